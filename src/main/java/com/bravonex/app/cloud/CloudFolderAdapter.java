/*
 * Binds three parallel arrays to list rows. The titles set the row count; labels and icon ids may
 * be shorter, which gives an empty label or no icon for rows past their end. iconBitmap decodes
 * icons from resources on demand and stores each in the cache, keyed by the resource id as a
 * string. It decodes again when a reference was cleared or the bitmap recycled. The cache map
 * comes from the caller, so adapters given the same map share decoded icons.
 */
package com.bravonex.app.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravonex.app.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Rows of the cloud folder list: each row's title, its label beside it and its icon. The icons are
 * decoded once and kept in the caller's cache, keyed by resource id, until memory runs short.
 */
public class CloudFolderAdapter extends BaseAdapter {
    private final Context context;
    private final String[] titles;
    private final String[] labels;
    private final Integer[] iconResIds;
    private final HashMap<String, SoftReference<Bitmap>> bitmapCache;
    /** Rows on the white list background get the white ripple. */
    private final boolean whiteStyle;

    public CloudFolderAdapter(Context context, ListView listView, String[] titles, String[] labels,
                              Integer[] iconResIds, HashMap<String, SoftReference<Bitmap>> bitmapCache,
                              boolean whiteStyle) {
        this.context = context;
        this.titles = titles;
        this.labels = labels;
        this.iconResIds = iconResIds;
        this.bitmapCache = bitmapCache;
        this.whiteStyle = whiteStyle;
    }

    /** A list with no folders. */
    public CloudFolderAdapter(Context context, boolean whiteStyle) {
        // Empty arrays give zero rows. A fresh map means iconBitmap never sees a null cache from
        // this constructor.
        this(context, null, new String[0], new String[0], new Integer[0], new HashMap<>(), whiteStyle);
    }

    /** The folders may have changed: the rows are drawn again. */
    public void requestRefresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Its texts, the font icon's visibility and the bitmap
        // icon are all set again below, so no value from an earlier position carries over.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.image_selector_list_item_white, parent, false);
        if (whiteStyle) {
            row.setBackgroundResource(R.drawable.selector_white_ripple_cloud);
        }
        ((TextView) row.findViewById(R.id.slidingmenu_content)).setText(titles[position]);
        ((TextView) row.findViewById(R.id.slidingmenu_state)).setText(position < labels.length ? labels[position] : "");
        // The font icon is always hidden, and the bitmap icon below is shown in its place.
        row.findViewById(R.id.slidingmenu_iconfont).setVisibility(View.GONE);
        ImageView icon = row.findViewById(R.id.slidingmenu_icon);
        icon.setImageBitmap(position < iconResIds.length ? iconBitmap(iconResIds[position]) : null);
        return row;
    }

    private Bitmap iconBitmap(Integer resId) {
        // A null id gives no icon. So does a null cache, which only the first constructor can pass
        // in.
        if (resId == null || bitmapCache == null) {
            return null;
        }
        // The key is the id in decimal text, e.g. resource id 42 is stored under "42".
        String key = String.valueOf(resId);
        SoftReference<Bitmap> ref = bitmapCache.get(key);
        Bitmap bitmap = ref != null ? ref.get() : null;
        // A cleared soft reference and a recycled bitmap both lead to a fresh decode. A failed
        // decode returns null and caches nothing, so the next bind tries again.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            if (bitmap != null) {
                bitmapCache.put(key, new SoftReference<>(bitmap));
            }
        }
        return bitmap;
    }
}
