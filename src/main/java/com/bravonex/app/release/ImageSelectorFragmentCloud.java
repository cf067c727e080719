/*
 * Shows a list of cloud folders below a card that starts a photo-service connection. The host
 * configures it through setData, setClickListener, setItemClickListener and requestRefresh.
 * initViews reads these values only when the view is created, so they must be set before
 * onCreateView. The folder adapter shares bitmapCache, and onDestroy recycles the cached bitmaps.
 */
package com.bravonex.app.release;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.cardview.widget.CardView;

import com.bravonex.app.R;
import com.bravonex.app.cloud.CloudFolderAdapter;
import com.bravonex.baselib.common.CommonBaseFragment;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;

public class ImageSelectorFragmentCloud extends CommonBaseFragment {

    private CardView connectCard;
    private ListView folderList;
    private boolean hasData = false;
    private boolean refreshPending;
    private CloudFolderAdapter adapter;
    private String[] titles;
    private String[] labels;
    private Integer[] iconResIds;
    /**
     * Soft references let the garbage collector reclaim thumbnails under memory pressure; the map
     * is handed to the adapter only when data was set.
     */
    private HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<>();
    protected View.OnClickListener clickListener;
    private AdapterView.OnItemClickListener itemClickListener;

    public ImageSelectorFragmentCloud() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_white, null);
        initViews(view);
        return view;
    }

    protected void initViews(View rootView) {
        folderList = (ListView) rootView.findViewById(R.id.fold_list);
        connectCard = (CardView) rootView.findViewById(R.id.connect_google_photo_card);
        // The listener is read only here, so a later setClickListener call does not reach the
        // card.
        connectCard.setOnClickListener(clickListener);

        // Without valid data from setData, the adapter is built from the activity alone.
        if (hasData) {
            adapter = new CloudFolderAdapter(getActivity(), folderList, titles, labels, iconResIds, bitmapCache, true);
        } else {
            adapter = new CloudFolderAdapter(getActivity(), true);
        }
        // The flag is never reset, so every recreation of the view asks the adapter to refresh
        // again.
        if (refreshPending) {
            adapter.requestRefresh();
        }
        folderList.setAdapter(adapter);
        if (itemClickListener != null) {
            folderList.setOnItemClickListener(itemClickListener);
        }

    }

    /**
     * Only the first title and first label are checked for emptiness; for example, titles {"A"}
     * with labels {""} are rejected and any earlier data is kept.
     */
    protected void setData(String[] titles, String[] labels, Integer[] iconResIds) {
        if (titles != null && titles.length > 0 && !TextUtils.isEmpty(titles[0])
                && labels != null && labels.length > 0 && !TextUtils.isEmpty(labels[0])
                && iconResIds != null && iconResIds.length > 0) {
            hasData = true;
            this.titles = titles;
            this.labels = labels;
            this.iconResIds = iconResIds;
        }
    }

    public void requestRefresh() {
        refreshPending = true;
    }

    @Override
    public void onDestroy() {
        if (bitmapCache == null) {
            super.onDestroy();
            return;
        }
        SoftReference<Bitmap> softbitmap;
        Bitmap bitmap;
        // Removing through the iterator avoids ConcurrentModificationException; entries whose
        // bitmap was already reclaimed stay until clear() empties the map.
        for (Iterator<String> i = bitmapCache.keySet().iterator(); i.hasNext(); ) {
            softbitmap = bitmapCache.get(i.next());
            if (softbitmap != null) {
                bitmap = softbitmap.get();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    softbitmap.clear();
                    i.remove();
                }
            }
        }
        bitmapCache.clear();
        // With the map nulled, a repeated onDestroy takes the early return at the top.
        bitmapCache = null;
        super.onDestroy();
    }

    protected void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    protected void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }
}
