/*
 * Robolectric tests start BrowseActivity from its launcher intent and check its toolbar, its
 * 71-cell emoji grid and the overlay that locks cells until a rewarded ad is watched. Unlock state
 * is kept as ad2, ad3 and ad4 flags in the package-named shared preferences. Tests either write
 * those flags directly or earn them through the stub ad, which loads LOAD_MILLIS after it is asked
 * for. A tap on an open cell must start an ACTION_SEND of a PNG served by FileProvider from the
 * files folder, with fully transparent pixels turned white.
 */
package com.zennevik.kittyemojikeyboardlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the activity reads its tier flags from, so a flag written here is
     * seen by the next start().
     */
    private final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

    /** FileProvider keeps its roots across tests, but each test has its own files folder. */
    @After
    public void forgetFileProviderRoots() throws Exception {
        // Reaches the private static sCache by reflection; if the support library stops having a
        // field of that name, getDeclaredField throws and every test fails in teardown.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private BrowseActivity start() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so the grid has
        // laid out its child cells before a test inspects them.
        return Robolectric.buildActivity(BrowseActivity.class, launch).setup().get();
    }

    private static void loadAd() {
        // Moves the main looper clock forward by the stub's load delay, so the posted runnable
        // marks the ad loaded and calls onRewardedVideoAdLoaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RewardedVideoAd.LOAD_MILLIS));
    }

    private static GridView grid(BrowseActivity activity) {
        return activity.findViewById(R.id.browseGrid);
    }

    private static void tap(BrowseActivity activity, int position) {
        // Calls the grid's item click listener for that position directly, with no cell view and
        // id 0, and skips any touch handling.
        grid(activity).performItemClick(null, position, 0);
    }

    private static boolean locked(BrowseActivity activity, int position) {
        // getChildAt counts from the first visible cell, so this reads the right cell only while
        // the grid is scrolled to the top and the position is on screen.
        View cell = grid(activity).getChildAt(position);
        return cell.findViewById(R.id.adView).getVisibility() == View.VISIBLE;
    }

    private static int center(Bitmap bitmap) {
        // Compares the middle pixel, for example (50, 50) of a 100x100 image, because the corners
        // of a shared image may have been whitened.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private int assetCenter(int n) throws Exception {
        // Asset names start at 1, so grid position p shows cat(p+1).png.
        return center(BitmapFactory.decodeStream(context.getAssets().open("cat" + n + ".png")));
    }

    /** Asserts that the activity shared cat(position+1).png as J2 describes. */
    private void assertShared(BrowseActivity activity, int position) throws Exception {
        // Takes the started intent off the shadow's queue, so a second call returns null unless
        // another activity was started.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.zennevik.kittyemojikeyboardlite.inputcontent/images/cat" + (position + 1) + ".png", uri.toString());
        File file = new File(context.getFilesDir(), "images/cat" + (position + 1) + ".png");
        Bitmap written = BitmapFactory.decodeFile(file.getPath());
        // Only holds while the asset's top-left pixel is fully transparent, so it becomes white.
        assertEquals(Color.WHITE, written.getPixel(0, 0));
        assertEquals(assetCenter(position + 1), center(written));
    }

    @Test
    public void launcherStartsScreen() throws Exception {
        BrowseActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Share Emoji", toolbar.getTitle());
        assertNotNull(toolbar.getNavigationIcon());
        GridView grid = grid(activity);
        // With no flags set, positions 0 to 11 are open and 12 to 70 are locked.
        assertEquals(71, grid.getCount());
        ImageView image = grid.getChildAt(1).findViewById(R.id.imageView);
        // Waits at most 100 rounds, about 2 s of real time and 20 s of looper time, before the
        // assertion below fails on a null drawable.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            // Picasso decodes on its own threads and batches its results for 200 ms of the clock.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(assetCenter(2), center(((BitmapDrawable) image.getDrawable()).getBitmap()));
        assertFalse(locked(activity, 11));
        assertTrue(locked(activity, 12));
    }

    @Test
    public void tapOnFreeEmojiSharesItAsPng() throws Exception {
        BrowseActivity activity = start();
        tap(activity, 0);
        assertShared(activity, 0);
    }

    @Test
    public void tapOnLockedEmojiBeforeAdLoadsAsksToWait() {
        BrowseActivity activity = start();
        tap(activity, 12);
        // Without a loaded ad the tap only shows a toast; nothing is shared and no flag is stored.
        assertEquals("Wait for the ad to be loaded.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs.getBoolean("ad2", false));
    }

    @Test
    public void rewardedAdUnlocksTappedTier() throws Exception {
        BrowseActivity activity = start();
        loadAd();
        // Position 13 lies in the tier from 12 to 27, so watching the ad sets ad2 alone.
        tap(activity, 13);
        assertShared(activity, 13);
        assertTrue(prefs.getBoolean("ad2", false));
        assertFalse(prefs.getBoolean("ad3", false) || prefs.getBoolean("ad4", false));
        // Runs the main-looper work queued by the reward before the grid cell is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(locked(activity, 12));

        // Position 27 is the last cell in the ad2 tier, so it is shared without another ad.
        tap(activity, 27);
        assertShared(activity, 27);
        // A fresh activity reads the stored flag, which shows that the unlock is persisted.
        assertFalse(locked(start(), 12));
    }

    @Test
    public void upArrowFinishesScreen() {
        BrowseActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The navigation icon is drawn by an ImageButton child of the Toolbar, so clicking every
        // ImageButton presses the up arrow.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tierBoundsMatchInClickHandlerAndAdapter() throws Exception {
        // Flags are never cleared inside the loop, so each tier also has all earlier flags set; in
        // tier 2, ad2 and ad3 are set, 44 is the last open cell and 45 is locked.
        String[] flags = {null, "ad2", "ad3", "ad4"};
        int[] firstLocked = {12, 28, 45, 71};
        for (int tier = 0; tier < 4; tier++) {
            if (flags[tier] != null) {
                prefs.edit().putBoolean(flags[tier], true).apply();
            }
            BrowseActivity activity = start();
            ListAdapter adapter = grid(activity).getAdapter();
            // Tier 3 opens all 71 cells, so it has no locked cell to check after the last one.
            int last = firstLocked[tier] - 1;
            tap(activity, last);
            assertShared(activity, last);
            // getView with no recycled view builds a fresh cell, which also works for positions
            // below the visible area, unlike locked().
            assertEquals(View.INVISIBLE, adapter.getView(last, null, null).findViewById(R.id.adView).getVisibility());
            if (tier < 3) {
                tap(activity, last + 1);
                assertNull(shadowOf(activity).getNextStartedActivity());
                assertEquals(View.VISIBLE, adapter.getView(last + 1, null, null).findViewById(R.id.adView).getVisibility());
            }
        }
    }

    @Test
    public void whitenTransparentPixelsChangesOnlyFullyTransparentOnes() {
        // Alpha 1 is almost transparent and must stay as it is; only alpha 0 turns white.
        int[] pixels = {Color.TRANSPARENT, Color.argb(1, 255, 0, 0), Color.BLUE};
        Bitmap result = BrowseActivity.whitenTransparentPixels(Bitmap.createBitmap(pixels, 3, 1, Bitmap.Config.ARGB_8888));
        assertEquals(Color.WHITE, result.getPixel(0, 0));
        assertEquals(1, Color.alpha(result.getPixel(1, 0)));
        assertEquals(Color.BLUE, result.getPixel(2, 0));
    }
}
