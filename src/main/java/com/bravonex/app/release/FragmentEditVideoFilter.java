/*
 * A video-editing fragment that shows a filter list and a strength seek bar, and forwards the
 * chosen filter and strength (0–100) to the host's current editor when that editor is an
 * ActivityCleaner. onAttach picks the receiver. onCreateView builds the thumbnail cache and then
 * the list, restoring the group, filter and strength kept in the ImageContainer singleton. Each
 * onResume refreshes the list and fetches filter groups; onSuccess then selects, on the main
 * thread, the group whose package matches ImageConfig's filter package. onDestroy clears that
 * package and disposes any selection still pending.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.bravonex.app.R;
import com.bravonex.baselib.cache.LruMemoryCache;
import com.bravonex.baselib.release.ImageConfig;
import com.bravonex.baselib.resources.ResourceCallback2;
import com.bravonex.imagelib.loader.BitmapCache;
import com.bravonex.imagelib.loader.FilterCacheKey;
import com.bravonex.imagelib.filter.FilterListView;
import com.bravonex.imagelib.filter.FilterParentFragment;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupList;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

import java.io.FileInputStream;

public class FragmentEditVideoFilter extends FilterParentFragment implements
        SeekBar.OnSeekBarChangeListener,
        ResourceCallback2<FilterGroupList>
{

    private EditorActivity editorActivity;
    private RelativeLayout  filterBar;
    private FilterListView  filterListView;
    private SeekBar         alphaBar;


    /**
     * Stays null when the host's current editor is not an ActivityCleaner; every forwarding call
     * checks for null, so the list still works with nothing receiving the values.
     */
    private ActivityCleaner editorCallback  = null;
    /**
     * Strength on the seek bar's 0–100 scale; 100 is the default and the value restored after any
     * reset.
     */
    private int             alphaProgress   = 100;

    private FilterGroupInfo groupInfo       = null;
    private IFilterInfo     filterInfo      = null;
    private Disposable      disposable;

    @Override
    public void onAttach(Activity activity)
    {
        // Throws ClassCastException if the host activity is not an EditorActivity.
        editorActivity = (EditorActivity) activity;
        if(editorActivity.currentEditor instanceof ActivityCleaner)
        {
            editorCallback = (ActivityCleaner)editorActivity.currentEditor;
        }
        else
        {
            editorCallback = null;
        }
        super.onAttach(activity);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Forwards only real changes. For example, when onFilterSelected calls
        // setProgress(alphaProgress), the value is unchanged, so no second setVideoFilterAlpha
        // call is made; the field is still updated on every call.
        if (editorCallback != null && alphaProgress != progress)
        {
            editorCallback.setVideoFilterAlpha(progress);
        }
        alphaProgress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        if (editorCallback != null)
        {
            // Re-sends the final value when the drag ends, even if the last onProgressChanged call
            // already forwarded it.
            editorCallback.setVideoFilterAlpha(alphaProgress);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootview = inflater.inflate(R.layout.fragment_video_filter_list, null);

        filterBar = (RelativeLayout) rootview.findViewById(R.id.video_filter_list_bar);
        alphaBar = (SeekBar) rootview.findViewById(R.id.video_filter_alpha_bar);
        alphaBar.setOnSeekBarChangeListener(this);
        // This must run before setupFilterList, which hands imageCache to the list at its end.
        initImageCache();
        setupFilterList();
        return rootview;
    }

    private void setupFilterList()
    {
        filterListView = new FilterListView(getActivity(), "video", this);
        filterBar.addView(filterListView);
        // The bar stays hidden until a filter whose type is not 0 is selected, or until the
        // original effect is switched off.
        alphaBar.setVisibility(View.GONE);

        groupInfo = ImageContainer.getInstance().getVideoGroupInfo();
        filterInfo = ImageContainer.getInstance().getVideoFilterInfo();
        alphaProgress = ImageContainer.getInstance().getVideoAlphaProgress();

        // Drop a cloud filter group whose files are no longer available
        if (null != groupInfo && groupInfo.isCloudData() && !FilterFileUtils.isGroupReady(groupInfo))
        {
            groupInfo = null;
        }

        // With no usable group, the saved filter and strength are discarded and the container's
        // strength is reset to 100, so stale values are not restored later.
        if (null == groupInfo)
        {
            filterInfo = null;
            alphaProgress = 100;
            ImageContainer.getInstance().setVideoAlphProgree(100);
        }
        // Writing back clears a dropped cloud group from the container as well as from this
        // fragment.
        ImageContainer.getInstance().setVideoGroupInfo(groupInfo);
        ImageContainer.getInstance().setVideoFilterInfo(filterInfo);
        filterListView.setFilterListener(new FilterListView.FilterListListener()
        {
                @Override
                public void onFilterError(int i, String s)
                {

                }

                @Override
                public void onFilterSelected(FilterGroupInfo group, IFilterInfo info)
                {
                    // A filter of type 0 gets no strength bar, but it is still applied below with
                    // the current alphaProgress.
                    if (info.getType() == 0)
                    {
                        alphaBar.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (!alphaBar.isShown())
                        {
                            alphaBar.setVisibility(View.VISIBLE);
                        }
                        // This local shadows the field and reads the container's stored filter.
                        // Choosing a filter with a different id resets strength to 100; choosing
                        // the same id keeps the current strength.
                        IFilterInfo filterInfo = ImageContainer.getInstance().getVideoFilterInfo();
                        if (filterInfo != null && filterInfo.getId() != info.getId())
                        {
                            alphaProgress = 100;
                        }
                        alphaBar.setProgress(alphaProgress);
                    }

                    if (editorCallback != null)
                    {
                        editorCallback.applyVideoFilter(group, info, alphaProgress);
                    }
                }

                @Override
                public void onOriginalEffectChanged(boolean isOrigEffect)
                {
                    if (isOrigEffect)
                    {
                        alphaBar.setVisibility(View.GONE);
                    }
                    else
                    {
                        alphaBar.setVisibility(View.VISIBLE);
                        alphaProgress = 100;
                        alphaBar.setProgress(alphaProgress);
                    }
                }
        });

        // A selection is restored only when both the group and the filter survived the checks
        // above.
        if (null != groupInfo && null != filterInfo)
        {
            filterListView.setSelectedFilter(groupInfo, filterInfo);
        }

        filterListView.setThumbnailCache(imageCache, previewSource);
    }

    private void loadFilterGroups()
    {
        // Results arrive through onSuccess, onError or onFinish on this fragment.
        FilterGroupManager.getInstance().fetchResources(
                3, 0, 20, true, FilterGroupList.class, this);
    }

    @Override
    public void initImageCache()
    {
        // If the fragment is not added, imageCache is left as it was.
        if (!isAdded())
        {
            return;
        }
        // The memory cache is 15% of the maximum heap; for example, a 256 MB heap gives about 38.4
        // MB.
        float percent = 0.15f;
        imageCache = new BitmapCache(new LruMemoryCache(
                Math.round(percent * Runtime.getRuntime().maxMemory())
        ));

        imageCache.setLoadMode(3);

        imageCache.setBitmapSource((BitmapCache.BitmapLoader)(new BitmapCache.BitmapLoader() {

            @Override
            public FileInputStream openStream(FilterCacheKey key) {
                return null;
            }

            @Override
            public Bitmap loadBitmap(FilterCacheKey effectInfo) {
                // Thumbnails come from the filter's own bitmap. Any exception is printed and
                // yields null instead of propagating.
                IFilterInfo filterInfo = effectInfo.filterInfo;
                Bitmap bitmap = null;
                try
                {
                    bitmap = filterInfo.getBitmap(getContext());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return bitmap;
            }
        }));
    }


    @Override
    public void onResume()
    {
        super.onResume();
        filterListView.refresh();

        // This runs on every resume, so onSuccess can fire, and reselect a group, more than once
        // per fragment.
        loadFilterGroups();
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        releaseResources();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clearing the package means later fetch results have no group to auto-select.
        ImageConfig.setFilterPackage(null);
        if(disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    public void onSuccess(final FilterGroupList result)
    {
        if (null == result)
        {
            return;
        }

        // Without a requested package there is nothing to select.
        if (ImageConfig.getFilterPackage().isEmpty()) {
            return;
        }

        String filterPackage = ImageConfig.getFilterPackage();
        int len = result.size();
        for (int index = 0; index < len; index++)
        {
            final FilterGroupInfo group = result.get(index);
            // The first group that matches case-insensitively and whose files are ready wins; the
            // loop returns after scheduling it.
            if (filterPackage.equalsIgnoreCase(group.packageName) && FilterFileUtils.isGroupReady(group))
            {
                // The selection is posted through the main-thread scheduler so that selectGroup
                // touches the view on the UI thread, whichever thread delivers onSuccess. Each
                // match replaces the stored disposable.
                disposable = Completable.complete().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action() {
                    @Override
                    public void run() throws Exception {
                        filterListView.selectGroup(group);
                    }
                });
                return;
            }

        }
    }

    @Override
    public void onFinish()
    {
    }

    @Override
    public void onError(int code, Exception ex)
    {
    }
}
