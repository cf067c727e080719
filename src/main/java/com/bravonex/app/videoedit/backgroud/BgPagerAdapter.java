/*
 * Supplies the pages and tab views of the background picker. setBackgrounds rebuilds the page list
 * as a fixed off icon page, a color page built from BgResources.colors, and one BgViewPage per
 * background, then notifies the pager. Pages are views themselves, so instantiateItem adds the
 * stored page to the container and isViewFromObject compares by identity. createTabView builds the
 * tab for one page index: it picks an icon by page type, and for background pages it adds a badge
 * from download and purchase state plus a thumbnail loaded with Glide.
 */
package com.bravonex.app.videoedit.backgroud;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravonex.app.R;
import com.bravonex.app.iab.IabManager;
import com.bravonex.app.iab.IabManager.PremiumPayInfo;
import com.bravonex.app.iab.IabPurchaseState;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.resources.bg.BackgroundResourcesList;
import com.bravonex.app.utils.PurchaseCache;
import com.bravonex.app.videoedit.backgroud.view.BgBasePage;
import com.bravonex.app.videoedit.backgroud.view.BgColorPage;
import com.bravonex.app.videoedit.backgroud.view.BgViewPage;
import com.bravonex.app.videoedit.backgroud.view.IconPage;
import com.bravonex.baselib.common.BgResources;
import com.bravonex.baselib.image.ImageLoadOptions;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.view.IconFontTextView;

import java.util.ArrayList;
import java.util.List;

public class BgPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    private BgAdapter.Callback  mCallback         = null;
    private Context             mContext          = null;
    private List<BgBasePage>    mPages;
    /**
     * Square pixel size Glide resizes thumbnails to, read once from folder_bg_item_size.
     */
    private int                 mThumbSize        = 0;

    public BgPagerAdapter(Context context, BackgroundResourcesList bgList, BgAdapter.Callback callback) {
        this.mContext = context;
        mThumbSize = context.getResources().getDimensionPixelSize(R.dimen.folder_bg_item_size);
        mCallback = callback;
        setBackgrounds(bgList);
    }

    /**
     * Clears the selection on each page without removing any page from the pager.
     */
    public void releasePages() {
        if (mPages != null) {
            for (BgBasePage pageView : mPages) {
                pageView.clearSelection();
            }
        }
    }

    /**
     * The list is cleared and refilled in place. Even a null bgList leaves the two fixed pages, so
     * getCount is at least 2 after this.
     */
    public void setBackgrounds(BackgroundResourcesList bgList) {
        if (mPages == null) {
            mPages = new ArrayList<>();
        }
        mPages.clear();
        mPages.add(new IconPage(mContext, IconPage.IconType.ICON_FONT, R.string.iconfont_vid_background_off, mCallback));
        mPages.add(new BgColorPage(mContext, BgResources.colors, mCallback));
        if (bgList != null) {
            for (BackgroundResourcesInfo info : bgList) {
                mPages.add(new BgViewPage(mContext, info, mCallback));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A view can have only one parent, so destroyItem must remove the page before the same
        // view is added here again.
        container.addView(mPages.get(position));

        return mPages.get(position);
    }

    @Override
    public int getCount() {
        if (mPages == null) {
            return 0;
        }
        return mPages.size();
    }

    /**
     * pos indexes mPages and must be below getCount(); the tab's square size comes from
     * grid_thumbnail_bg_item, separate from the thumbnail size.
     */
    public View createTabView(List<BackgroundResourcesInfo> resourceList, int pos) {
        final Resources res = mContext.getResources();

        View tab = LayoutInflater.from(mContext).inflate(
                R.layout.bg_folder_item, null);

        final int dimen = res.getDimensionPixelSize(R.dimen.grid_thumbnail_bg_item);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dimen, dimen);
        tab.setLayoutParams(layoutParams);

        ImageView imageView = (ImageView) tab.findViewById(R.id.bgthumb);
        IconFontTextView iconImg = (IconFontTextView)tab.findViewById(R.id.iconfont_bgthumb);
        ImageView state = (ImageView) tab.findViewById(R.id.bgthumb_state);

        View view = mPages.get(pos);
        if (view instanceof IconPage) {
            IconPage iconPage = (IconPage)view;
            if(iconPage.getIconType() == IconPage.IconType.ICON_FONT){
                iconImg.setVisibility(View.VISIBLE);
                iconImg.setText(iconPage.getIconId());
                imageView.setVisibility(View.GONE);
            }
            else {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(iconPage.getIconId());
                iconImg.setVisibility(View.GONE);
            }
        }
        else if (view instanceof BgColorPage) {
            imageView.setImageResource(R.drawable.background_tabbar_colors);
        }
        else if (view instanceof BgViewPage) {
            BackgroundResourcesInfo bgInfo = ((BgViewPage)view).getResourcesInfo();
            if (bgInfo == null) {
                return tab;
            }
            PremiumPayInfo payInfo = IabManager.getInstance().getPremiumPayInfo();
            // A background counts as downloaded when the local list holds an equal entry; a null
            // list means not downloaded.
            boolean isDownloaded = resourceList != null && resourceList.contains(bgInfo);
            boolean isPurchased = false;
            IabPurchaseState skuInfo = PurchaseStatusLiveData.getInstance().getValue();
            // For paid resources, a cached purchase of product_id or access granted by
            // ResourceLockUtils counts as purchased; an unpurchased one whose premium info is
            // expired is treated as not downloaded even when it is in the local list.
            if (ResourceLockUtils.isIapResource(bgInfo)) {
                isPurchased = PurchaseCache.containsItem(bgInfo.product_id)
                        || ResourceLockUtils.isAccessible(bgInfo, skuInfo, payInfo);
                if (!isPurchased && payInfo.isExpired()) {
                    isDownloaded = false;
                }
            }

            // Badge examples: bg_p1, bg_p2 or a downloaded item shows no badge; an undownloaded
            // item with lock state 3 and no purchase shows the store icon; any other undownloaded
            // item shows the download icon.
            if ("bg_p1".equals(bgInfo.packageName)
                    || "bg_p2".equals(bgInfo.packageName)
                    || isDownloaded) {
                state.setVisibility(View.INVISIBLE);
            } else {
                if (bgInfo.getLockState() == 3
                        && !isPurchased) {
                    state.setImageResource(R.drawable.sticker_tabbar_store);
                } else {
                    state.setImageResource(R.drawable.sticker_tabbar_download);
                }
                state.setVisibility(View.VISIBLE);
            }

            // bg_p1 and bg_p2 load app drawables instead of logoUrl; all three branches use the
            // same size, center crop and caching options, and each skips the memory cache.
            if ("bg_p1".equals(bgInfo.packageName)) {
                Glide.with(mContext)
                        .load(Integer.valueOf(R.drawable.folder_s3))
                        .override(mThumbSize, mThumbSize)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .apply(ImageLoadOptions.getDefault())
                        .centerCrop().skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(imageView);
            } else if ("bg_p2".equals(bgInfo.packageName)) {
                Glide.with(mContext)
                        .load(Integer.valueOf(R.drawable.folder_s2))
                        .override(mThumbSize, mThumbSize)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .apply(ImageLoadOptions.getDefault())
                        .centerCrop().skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(imageView);
            } else {
                Glide.with(mContext)
                        .load(bgInfo.logoUrl)
                        .override(mThumbSize, mThumbSize)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .apply(ImageLoadOptions.getDefault())
                        .centerCrop().skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(imageView);
            }
        }

        return tab;

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces every page to be re-created on notifyDataSetChanged
        return POSITION_NONE;
    }
}
