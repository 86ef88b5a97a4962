/*
 * Supplies the cells of the share grid: position i shows asset cat(i+1).png, loaded and scaled to
 * 100x100 by Picasso, with a badge view left visible while that band's unlock flag is unset. It
 * reads the same "ad2", "ad3" and "ad4" preferences BrowseActivity writes, with the same position
 * bands, so the badges mark the cells whose taps need an ad.
 */
package com.zennevik.kittyemojikeyboardlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class BrowseAdapter extends BaseAdapter {
    int min;
    int max;
    SharedPreferences prefs;
    private Context mContext;
    private static LayoutInflater inflater = null;

    public BrowseAdapter(Context c){
        mContext = c;
        min = 1;
        max = 71;
        prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        // min and max are inclusive asset numbers, so 71 - 1 + 1 = 71 cells.
        return max-min+1;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = view;
        ViewHolder holder = new ViewHolder();
        if (view == null) {
            // The holder is stored as the view's tag so a recycled view reuses its looked-up
            // children.
            v = inflater.inflate(R.layout.single_image, null);
            holder.imageView = v.findViewById(R.id.imageView);
            holder.ad = v.findViewById(R.id.adView);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        Picasso.with(mContext)
                .load("file:///android_asset/cat" + (min+i) + ".png")
                .resize(100, 100)
                .into(holder.imageView);

        // The badge is reset to visible first because a recycled view may still be INVISIBLE from
        // another cell; each branch then hides it only for free or unlocked positions.
        holder.ad.setVisibility(View.VISIBLE);
        if (i < 12) {
            holder.ad.setVisibility(View.INVISIBLE);
        } else if (i < 28) {
            if (prefs.getBoolean("ad2", false)) {
                holder.ad.setVisibility(View.INVISIBLE);
            }
        } else if (i < 45) {
            if (prefs.getBoolean("ad3", false)) {
                holder.ad.setVisibility(View.INVISIBLE);
            }
        } else if (i < 71) {
            if (prefs.getBoolean("ad4", false)) {
                holder.ad.setVisibility(View.INVISIBLE);
            }
        }
        return v;
    }
    public class ViewHolder {
        ImageView imageView;
        ImageView ad;
    }
}
