/*
 * Shows a grid of cat images and shares a tapped one as a PNG through a send intent. Grid
 * positions fall into bands: the first twelve share at once, while each later band shares only
 * after its preference flag ("ad2", "ad3" or "ad4") is true. A locked tap saves the position under
 * "tempPos" and shows a rewarded video, and onRewarded reads that position back, sets the band's
 * flag, refreshes the grid and shares. Sharing decodes the asset, whitens its transparent pixels,
 * writes it under the app's files directory and sends a FileProvider content URI with a read
 * grant.
 */
package com.zennevik.kittyemojikeyboardlite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BrowseActivity extends AppCompatActivity implements RewardedVideoAdListener {

    GridView catGrid;
    SharedPreferences prefs;
    Context context;
    BrowseAdapter adapter;
    /**
     * Authority given to FileProvider.getUriForFile; it must match a FileProvider registered by
     * the app whose paths cover the images folder, or that call throws IllegalArgumentException.
     */
    private static final String AUTHORITY = "com.zennevik.kittyemojikeyboardlite.inputcontent";

    private static final String TAG = "check";
    private RewardedVideoAd mAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);

        context = this;

        // Same preferences file BrowseAdapter opens, so the unlock flags written here are the ones
        // the grid reads when deciding which badges to show.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Share Emoji");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        catGrid = findViewById(R.id.browseGrid);
        adapter = new BrowseAdapter(this);
        catGrid.setAdapter(adapter);

        // The listener is registered before the load so the reward callback reaches onRewarded,
        // which finishes the pending share.
        mAd = MobileAds.getRewardedVideoAdInstance(this);
        mAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();

        catGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Bands match BrowseAdapter's: 0–11 are free, 12–27 need "ad2", 28–44 need "ad3",
                // 45–70 need "ad4"; for example, tapping position 30 checks "ad3".
                if (position < 12) {
                    share(position);
                } else if (position < 28) {
                    if (prefs.getBoolean("ad2", false)) {
                        share(position);
                    } else {
                        if (mAd.isLoaded()) {
                            // The position is saved before the ad opens because onRewarded
                            // receives no position of its own and reads "tempPos" back to pick
                            // both the flag and the image.
                            prefs.edit().putInt("tempPos", position).apply();
                            mAd.show();
                        } else {
                            // With no ad loaded, the tap only shows a toast and the band stays
                            // locked.
                            Toast.makeText(context, "Wait for the ad to be loaded.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (position < 45) {
                    if (prefs.getBoolean("ad3", false)) {
                        share(position);
                    } else {
                        if (mAd.isLoaded()) {
                            prefs.edit().putInt("tempPos", position).apply();
                            mAd.show();
                        } else {
                            Toast.makeText(context, "Wait for the ad to be loaded.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (position < 71) {
                    if (prefs.getBoolean("ad4", false)) {
                        share(position);
                    } else {
                        if (mAd.isLoaded()) {
                            prefs.edit().putInt("tempPos", position).apply();
                            mAd.show();
                        } else {
                            Toast.makeText(context, "Wait for the ad to be loaded.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }
        });

    }

    /**
     * Grid position p maps to asset "cat(p+1).png", so position 0 shares cat1.png. The image is
     * re-encoded into the images folder on each share, overwriting an earlier copy with the same
     * name.
     */
    private void share(int position) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        File imagesFolder = new File(getFilesDir(), "images");
        // mkdirs returns false when the folder already exists; the result is not checked, so
        // repeated shares carry on.
        imagesFolder.mkdirs();
        Bitmap pngBitmap = getBitmapFromAsset(context, "cat"+(position+1)+".png");
        File pngFile = storeImage(context, pngBitmap, imagesFolder, "cat"+(position+1)+".png");
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), AUTHORITY, pngFile);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the content URI without any file permission
        // of its own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(shareIntent);
    }

    private void loadRewardedVideoAd() {
        mAd.loadAd(getString(R.string.rewardedAd_unit_id),
                new AdRequest.Builder().build());
    }

    /**
     * Opens the named file from the APK's assets, decodes it, and returns a white-backed copy made
     * by whitenTransparentPixels.
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();
        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
            // Marks the decoded bitmap as having transparency before whitenTransparentPixels
            // reads its alpha values.
            bitmap.setHasAlpha(true);
        } catch (IOException e) {
        }

        return whitenTransparentPixels(bitmap);
    }

    // Copies the bitmap and turns fully transparent pixels white
    public static Bitmap whitenTransparentPixels(Bitmap bit) {
        int width =  bit.getWidth();
        int height = bit.getHeight();
        Bitmap myBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
        // Pixels are copied row by row with stride equal to width, so index i is row * width +
        // col; a 100x80 image gives 8000 entries.
        int [] allpixels = new int [ myBitmap.getHeight()*myBitmap.getWidth()];
        bit.getPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());
        myBitmap.setPixels(allpixels, 0, width, 0, 0, width, height);
        for(int i =0; i<myBitmap.getHeight()*myBitmap.getWidth();i++){
            int alpha = Color.alpha(allpixels[i]);
            // Only alpha exactly 0 is replaced. Partly transparent edge pixels keep their colour
            // and alpha, and replaced pixels become opaque white.
            if(alpha==0)
                allpixels[i] = Color.WHITE;
        }

        // This second write is what puts the whitened pixels into the new bitmap; the first write
        // copies them unchanged.
        myBitmap.setPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());
        return myBitmap;
    }

    /**
     * Writes the bitmap as PNG, where the quality of 100 is ignored because PNG is lossless, and
     * returns the File. Write errors are only logged, and the path is still returned.
     */
    private  File storeImage(Context context, Bitmap bitmap, File folder, String filename){
        Log.d(TAG, "storing "+filename);
        File pictureFile = new File(folder, filename);
        if (pictureFile == null) {
            Log.d(TAG,
                    "Error creating media file, check storage permissions: ");
            return  null;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
        return pictureFile;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and is handled as a back press; the
        // event still goes on to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d(TAG,"not good");
                this.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The load, open, start, close, leave and failure callbacks do nothing; only onRewarded
     * changes state.
     */
    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewarded(RewardItem reward) {
        // The thresholds mirror the click handler's bands, so the flag set here belongs to the
        // band of the stored position.
        int position = prefs.getInt("tempPos", 0);
        if (position < 28) {
            prefs.edit().putBoolean("ad2", true).apply();
        } else if (position < 45) {
            prefs.edit().putBoolean("ad3", true).apply();
        } else if (position < 71) {
            prefs.edit().putBoolean("ad4", true).apply();
        }
        // Invalidating the data makes the grid rebind its cells, so BrowseAdapter rereads the
        // flags and hides the badges of the band just unlocked.
        adapter.notifyDataSetInvalidated();
        share(position);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }
}
