/*
 * Builds and drives a result-page card that previews a finished share item (a still image, a GIF
 * or a video) in a square ViewPager and offers a "try again" button and a "remove ads" button. The
 * constructor sizes the preview from the card kind and the screen width, then seeds the item list
 * with the given item. bindView wires the views, the pager, tapping at the screen edges to change
 * page, and the button listeners. Page selection, the lifecycle callbacks and the premium dialog
 * play, pause or resume the video of the current page, which they look up by position in a map
 * that the pager adapter fills and empties. The try-again button picks a destination from the
 * global app mode and entry source, returns it as the activity result and finishes the activity.
 */
package com.bravonex.app.cloud.share.newshare.adcard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.cloud.share.newshare.NewShareActivity;
import com.bravonex.app.cloud.share.newshare.NewShareInfoItem;
import com.bravonex.app.cloud.share.newshare.ShareLightBoxActivity;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.infoc.gridplus.GridNewResultPage;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.GridGifSaver;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelector;
import com.bravonex.app.release.ImageSelectorBase;
import com.bravonex.app.release.PremiumDialogManager;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.baselib.common.BaseViewHolder;
import com.bravonex.baselib.common.Pair;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.gridlog.PremiumPlanLog;
import com.bravonex.baselib.image.ImageDimensions;
import com.bravonex.baselib.sns.card.stack.callback.ShareCallback;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.baselib.view.IconFontTextView;
import com.bravonex.cloudlib.sns.videolist.widget.TextureVideoView;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ResultPageController implements ShareCardItem, ShareCallback {

    /**
     * Icon and label of the try-again button. They stay null until bindView runs, so
     * updateTryAgainText does nothing before binding.
     */
    private IconFontTextView tryAgainIcon = null;

    private TextView tryAgainText = null;

    /**
     * Page type code read from GridNewResultPage.getDefaultPageType in bindView. It picks the
     * try-again icon and text and is passed on as the "try_again_fun" extra. A value of 8,
     * combined with entry from the store, sends try-again to the store.
     */
    private byte tryAgainFun = 0;

    /**
     * Told which item is shown after each page change, along with its pager position.
     */
    public interface OnShareItemSelectedListener {
        void onShareItemSelected(ItemCountProvider item, int pos);
    }

    /**
     * True for the second card. It selects the larger preview size and is the only case that gets
     * scaled to the screen width.
     */
    private boolean isLargeLayout;

    /**
     * Edge length in pixels of the square preview pager and of each page view added to it.
     */
    private int previewSize;

    private Context context;

    private NewShareInfoItem shareData;

    /**
     * Pager position of the page now shown, starting at 0. It is set only in onPageSelected. It is
     * read by getCurrentShareItem and by every path that pauses or resumes a video.
     */
    private int currentPosition = 0;

    /**
     * Views of pages the adapter has instantiated, keyed by pager position. destroyItem removes
     * the entry, so a missing key means that page is not live.
     */
    private Map<Integer, ImageView> previewImages = new HashMap<>();

    private Map<Integer, TextureVideoView> previewVideos = new HashMap<>();

    /**
     * Page shown before the latest selection. It is -1 until the first page change and is used to
     * pause the video that was just left.
     */
    private int previousPosition = -1;

    private Handler handler;

    private OnShareItemSelectedListener pageChangeListener;

    /**
     * Counter handed to items as their page version. The constructor pre-increments it once, so
     * the seeded item gets version 1.
     */
    private int pageVersion = 0;

    /**
     * Items backing the pager, one page each. An item whose getCount() is 0 is treated as a share
     * card and cast to NewShareInfoItem.
     */
    private ArrayList<ItemCountProvider> shareItems = new ArrayList<>();

    /**
     * Preview edges are 250dp for the large layout and 120dp for the small one. Both are converted
     * to pixels with the application context when the instance is created.
     */
    private final int largeSize = DensityUtils.dpToPx(TheApplication
            .getAppContext(), 250);

    private final int smallSize = DensityUtils.dpToPx(TheApplication
            .getAppContext(), 120);

    private boolean showPremiumHint = false;

    private boolean showWechatDesc = false;

    /**
     * Number of images in the ImageContainer at construction, shown as the batch count on image
     * pages. It stays 0 when the container holds no image array.
     */
    private int imageCount;

    /**
     * Width scale for the large preview. It is 1 on screens wider than 360dp and below 1 on
     * narrower ones.
     */
    private float scaleFactor;

    private PreviewPagerAdapter adapter;

    /**
     * Time of the last accepted preview tap. Taps within one second of it are dropped.
     */
    private long lastClickTime = 0;

    private ViewPager previewPager;

    private View tryAgainButton;

    private View removeAdsButton;

    /**
     * Blank margin of the preview pager in pixels, read from resources in bindView. 40% of it is
     * the width of the tap zone at each screen edge.
     */
    private int previewPagerBlank;

    /**
     * Screen width in pixels. The right-hand tap zone is measured back from this value.
     */
    private int screenWidth;

    /**
     * Stores the options, computes the preview size and adds the given item as the first page.
     * Example: the large layout on a 320dp screen gives scaleFactor 320/360 ≈ 0.889, so
     * previewSize = (int)(250dp in px × 0.889). The small layout is never scaled.
     */
    public ResultPageController(Context context, NewShareInfoItem shareItem, boolean isSecondCard
            , boolean showUnlockIcon, boolean showWechat
            , OnShareItemSelectedListener pageChangeListener, boolean showPremiumPageHint) {
        this.context = context;
        // Main-thread handler. onDestroy removes any pending pageSwitcher run from it.
        handler = new Handler(Looper.getMainLooper());

        isLargeLayout = isSecondCard;
        previewSize = isLargeLayout ? largeSize : smallSize;
        shareData = shareItem;
        this.pageChangeListener = pageChangeListener;
        showPremiumHint = showPremiumPageHint;
        showWechatDesc = showWechat;

        // When the container has no image array, imageCount keeps its default of 0.
        if(ImageContainer.getInstance().getImages() != null) {
            imageCount = ImageContainer.getInstance().getImages().length;
        }

        float screenWidthDp = DensityUtils.getScreenWidthDp(TheApplication.getAppContext());
        scaleFactor = 1f;
        // Only screens of 360dp or less shrink the preview. Wider screens keep scale 1, so the
        // preview never grows above its base size.
        if (screenWidthDp <= 360f) {
            scaleFactor = (float) (screenWidthDp / 360.0);
        }

        if (isLargeLayout) {
            previewSize = (int) (previewSize * scaleFactor);
        }

        // Pre-increment, so the first item's page version is 1, not 0.
        shareItem.setPageVersion(++pageVersion);
        addShareItem(shareItem);

        // The adapter is created after the item is added, so getCount already reports it when
        // bindView attaches the adapter to the pager.
        adapter = new PreviewPagerAdapter();
    }

    private void addShareItem(ItemCountProvider item) {
        shareItems.add(item);
    }

    /**
     * Card type code reported to the hosting card list. This controller always returns 1.
     */
    @Override
    public int getItemType() {
        return 1;
    }

    /**
     * Looks up the card's views from the holder, wires the listeners and sizes the pager. It must
     * run before any callback that touches previewPager, tryAgainButton or removeAdsButton,
     * because those fields are assigned only here. Each call adds one more page-change listener to
     * the pager it finds.
     */
    @Override
    public void bindView(BaseViewHolder holder, int position) {
        previewPager = (ViewPager) holder.getView(R.id.preview_card_viewpager);
        tryAgainButton = holder.getView(R.id.try_again_btn);
        tryAgainButton.setOnClickListener(tryAgainClickListener);

        tryAgainIcon = (IconFontTextView) holder.getView(R.id.try_again_icon);
        tryAgainText = (TextView) holder.getView(R.id.try_again_text);

        removeAdsButton = holder.getView(R.id.resultpage_remove_ads_btn);
        TextView removeAdsText = (TextView) holder.getView(R.id.resultpage_remove_ads);
        removeAdsText.setText(R.string.join_premium_cta);
        removeAdsButton.setOnClickListener(removeAdsClickListener);

        if(showWechatDesc) {
            holder.getView(R.id.wechat_des_layout).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.wechat_des_layout).setVisibility(View.GONE);
        }

        // Called only after both button fields are assigned, because each layout listener reads
        // both buttons.
        setupLayoutListeners();

        // Premium users get no remove-ads button. For everyone else the button is shown and its
        // display is logged through PremiumPlanLog.
        if (IabUtils.isPremiumUser()) {
            removeAdsButton.setVisibility(View.GONE);
        } else {
            removeAdsButton.setVisibility(View.VISIBLE);
            PremiumPlanLog.logOperation((byte) 1, (byte) 6,
                    "", (byte) 99);
        }

        View previewTouch = holder.getView(R.id.preview_touch);

        previewPagerBlank = context.getResources().getDimensionPixelSize(R.dimen.image_selector_preview_pager_blank);

        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        previewPager.setAdapter(adapter);

        // Forces the pager to a previewSize square. If the pager has no layout params yet, the
        // size from the layout file stays.
        ViewGroup.LayoutParams pagerLp = previewPager.getLayoutParams();
        if (pagerLp != null) {
            pagerLp.width = previewSize;
            pagerLp.height = previewSize;
            previewPager.setLayoutParams(pagerLp);
        }

        previewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The old position is saved before currentPosition changes, so the video left
                // behind can be paused below.
                previousPosition = currentPosition;
                currentPosition = position;

                // The listener comes straight from the constructor and is called without a null
                // check, so it must be non-null.
                pageChangeListener.onShareItemSelected(shareItems.get(position), position);

                // The newly selected page's video starts. It has an entry only if the adapter
                // built that page as a video page.
                final TextureVideoView currentVideo = previewVideos.get(position);
                if (currentVideo != null) {
                    currentVideo.play();
                }

                if (previousPosition != -1) {
                    TextureVideoView previousVideo = previewVideos.get(previousPosition);
                    if (previousVideo != null) {
                        previousVideo.pause();
                    }
                }

                // The report is sent only for share-card items, which are those whose count is 0.
                if (shareItems.get(position) != null && shareItems.get(position).getCount() == 0) {
                    //滑动预览卡片
                    GridNewResultPage.report((byte) 42, (NewShareInfoItem) shareItems.get(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Taps on the outer strips of the touch area page backward or forward. Example: with a
        // 100px blank the threshold is 40px. A press at x=30 queues the previous page, and a press
        // within 40px of the right screen edge queues the next one. The page changes on release.
        previewTouch.setOnTouchListener(new View.OnTouchListener() {

            int pendingPage = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (previewPager == null || adapter == null) {
                            return false;
                        }

                        final float x = event.getX();
                        final float previewPagerFlingThreshold = previewPagerBlank * 0.4f;

                        // A target outside the page range leaves pendingPage unchanged but still
                        // consumes the press.
                        if (x < previewPagerFlingThreshold) {
                            final int prevPage = previewPager.getCurrentItem() - 1;
                            if (prevPage >= 0) {
                                pendingPage = prevPage;
                            }
                        } else if (x >= screenWidth - previewPagerFlingThreshold) {
                            final int nextPage = previewPager.getCurrentItem() + 1;
                            if (nextPage < adapter.getCount()) {
                                pendingPage = nextPage;
                            }
                        } else {
                            // Presses in the middle are not consumed, so they reach the preview
                            // views underneath for clicks.
                            return false;
                        }

                        return true;
                    case MotionEvent.ACTION_UP:
                        if (previewPager == null || adapter == null) {
                            return false;
                        }

                        // The switch happens on release, and pendingPage resets to -1. A release
                        // after a press with no valid target therefore does nothing.
                        if (pendingPage >= 0) {
                            previewPager.setCurrentItem(pendingPage);
                            pendingPage = -1;
                        }
                        return true;
                }

                return false;
            }
        });

        // Read on every bind. updateTryAgainText needs the icon and text fields assigned above,
        // otherwise it returns early.
        tryAgainFun = GridNewResultPage.getDefaultPageType();
        updateTryAgainText();
    }

    /**
     * Runnable that moves viewPager to targetPage. It looks up ViewPager's declared
     * setCurrentItemInternal(item, smoothScroll true, always false, velocity 1). getDeclaredMethod
     * searches only the runtime class itself, so a subclass or a missing method ends in the catch,
     * which falls back to the public setCurrentItem. viewPager must be assigned before run,
     * because getClass is called before the try.
     */
    static class PageSwitchTask implements Runnable {
        public int targetPage;
        public ViewPager viewPager;

        @Override
        public void run() {
            Method method;
            final Class<?> viewPagerClass = viewPager.getClass();
            try {
                method = viewPagerClass.getDeclaredMethod("setCurrentItemInternal",
                        new Class[]{int.class,
                                boolean.class,
                                boolean.class,
                                int.class});
                method.setAccessible(true);
                method.invoke(viewPager, targetPage, true, false, 1);
            } catch (Exception e) {
                viewPager.setCurrentItem(targetPage);
            }
        }
    }

    @Override
    public void onPause() {
        if (getCurrentShareItem() != null && getCurrentShareItem().isVideoType() && previewVideos.get(currentPosition) != null) {
            try {
                previewVideos.get(currentPosition).pause();
            } catch (IllegalStateException e) {
            }
        }
    }

    @Override
    public void onResume() {
        if (getCurrentShareItem() != null && getCurrentShareItem().isVideoType() && previewVideos.get(currentPosition) != null) {
            previewVideos.get(currentPosition).resume();
        }
    }

    @Override
    public void onDestroy() {
        if(shareItems != null && !shareItems.isEmpty()) {
            shareItems.clear();
        }
        if(handler != null) {
            handler.removeCallbacks(pageSwitcher);
        }
    }

    /**
     * The single task instance that onDestroy removes from the handler.
     */
    private PageSwitchTask pageSwitcher = new PageSwitchTask();

    /**
     * Returns the item at currentPosition when it is a share card (count 0), cast to
     * NewShareInfoItem. It falls back to shareData when the list is empty or the current item is
     * not a share card.
     */
    private NewShareInfoItem getCurrentShareItem() {
        if(shareItems != null && !shareItems.isEmpty() && shareItems.get(currentPosition).getCount() == 0) {
            return (NewShareInfoItem)shareItems.get(currentPosition);
        }
        return shareData;
    }

    /**
     * Shows videoView, points it at path and fits the video inside the view. Only
     * MEDIA_INFO_VIDEO_RENDERING_START gets handled: 100 ms later the view is unmuted if it is
     * muted, and any exception is logged rather than thrown. Returning true marks that event
     * handled; every other info event and every error returns false.
     */
    private void loadVideo(String path, final TextureVideoView videoView) {
        if (videoView != null) {
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(path);
            //add MediaPlayerCallback for unMute
            videoView.setMediaPlayerCallback(new TextureVideoView.MediaPlayerCallback() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                }

                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {

                }

                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

                }

                @Override
                public void onCompletion(MediaPlayer mp) {

                }

                @Override
                public boolean onInfo(MediaPlayer player, int what, int extra) {
                    if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){
                        if (videoView != null) {
                            videoView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (videoView != null && videoView.isMuted()) {
                                            videoView.unMute();
                                        }
                                    } catch (Exception ex) {
                                        AppLog.verbose("TextureVideoView.unMute Error");
                                    }
                                }
                            }, 100L);
                        }
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
            videoView.setScaleType(TextureVideoView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * Loads the item's file into view on a later message-queue turn through post, while the scale
     * type is set at once. A GIF whose dimensions can be read loads at that size. Other GIFs go
     * through loadImageAsync. Non-GIF images load with a cross-fade.
     */
    private void loadImage(final NewShareInfoItem item, final ImageView view) {
        if (item != null && view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (view == null) {
                        return;
                    }

                    File targetFile = new File(item.getPath());

                    view.setVisibility(View.VISIBLE);

                    if (item.isGifType()) {
                        Pair<Integer, Integer> gifSize = ImageDimensions.getSize(targetFile);
                        if (gifSize != null) {
                            Glide.with(TheApplication.getAppContext())
                                    .asGif()
                                    .override(gifSize.first, gifSize.second)
                                    .load(targetFile)
                                    .into(view);
                        } else {
                            // Size unknown here, read it in the background first
                            loadImageAsync(targetFile, view, item);
                        }
                    } else {
                        AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
                        fadeInAnimation.setDuration(1000);
                        RequestOptions options = new RequestOptions();
                        // When AppConfig.mode is 21, the cache signature includes the file's
                        // last-modified time and disk caching is off. A file rewritten at the same
                        // path is then loaded again instead of served from the cache.
                        if (AppConfig.mode == 21) {
                            ObjectKey signature = new ObjectKey(Long.valueOf(targetFile.lastModified()));
                            options = options.signature(signature);
                            options = options.diskCacheStrategy(DiskCacheStrategy.NONE);
                        }

                        Glide.with(TheApplication.getAppContext())
                                .load(targetFile)
                                .apply(options)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(view);
                    }
                }

            });

            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * Decodes the GIF frames on an IO thread to learn the GIF's size, then loads it through Glide
     * at that size on the main thread. If decoding throws, onError loads it at 480x480 instead. A
     * null size also ends in onError, because RxJava does not let map emit null.
     */
    private void loadImageAsync(final File file, final ImageView view, final NewShareInfoItem item) {
        Observable.just(item.getPath())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(path -> {
                    GridGifSaver saver = new GridGifSaver(item.getPath(), null);
                    saver.decodeFrames();
                    return saver.getSize();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Pair<Integer, Integer>>() {
                    @Override
                    public void onNext(Pair<Integer, Integer> size) {
                        Glide.with(TheApplication.getAppContext())
                                .asGif()
                                .override(size.first, size.second)
                                .load(file)
                                .into(view);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Glide.with(TheApplication.getAppContext())
                                .asGif()
                                .override(480, 480)
                                .load(file)
                                .into(view);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }
                });
    }

    /**
     * One page per entry of shareItems, where each page is its own key object. Share-card items
     * inflate preview_card_view and fill either its video part or its image part. Items of any
     * other kind yield no view, and instantiateItem returns null for them.
     */
    class PreviewPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return shareItems.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View v = (View) object;
            // Entries are dropped by position, so later video or image lookups for a destroyed
            // page return null and their callers skip it.
            previewVideos.remove(position);
            previewImages.remove(position);
            container.removeView(v);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            ItemCountProvider item = getShareItem(position);

            View view = null;
            if (item != null) {
                // Only items with count 0 are share cards, and the NewShareInfoItem cast below
                // relies on that.
                if (item.getCount() == 0) { //share card
                    try {
                        view = LayoutInflater.from(context).inflate(R.layout.preview_card_view, null);
                    } catch (Exception ex) {
                        return null;
                    }

                    RelativeLayout imageLayout = view.findViewById(R.id.frame_image);
                    FrameLayout videoLayout = view.findViewById(R.id.texture_video_layout);

                    final TextureVideoView previewVideo = view.findViewById(R.id.preview_video);
                    TextView sizeTag = view.findViewById(R.id.tv_size_tag);
                    ImageView previewImage = view.findViewById(R.id.preview_image);
                    TextView batchCount = view.findViewById(R.id.batch_count);

                    previewImage.setOnClickListener(previewClickListener);
                    previewVideo.setOnClickListener(previewClickListener);

                    final NewShareInfoItem shareItem = (NewShareInfoItem) item;
                    // Video pages show the file-size tag and the video layout. The image layout
                    // and the batch count are hidden.
                    if (shareItem.isVideoType()) {
                        sizeTag.setVisibility(View.VISIBLE);
                        sizeTag.setText(shareItem.getFileSizeText());

                        imageLayout.setVisibility(View.GONE);
                        videoLayout.setVisibility(View.VISIBLE);
                        batchCount.setVisibility(View.GONE);

                        videoLayout.setBackgroundResource(R.drawable.photo_shadow);

                        loadVideo(shareItem.getPath(), previewVideo);

                        // Registered so page selection and the lifecycle callbacks can find this
                        // video by position.
                        previewVideos.put(position, previewVideo);
                    } else {
                        previewVideo.setVisibility(View.GONE);

                        videoLayout.setVisibility(View.GONE);
                        imageLayout.setVisibility(View.VISIBLE);
                        loadImage(shareItem, previewImage);

                        previewImages.put(position, previewImage);
                        // In batch mode, image pages show the image count captured at
                        // construction.
                        if (ImageContainer.getInstance().isBatchProcessingMode()) {
                            batchCount.setVisibility(View.VISIBLE);
                            batchCount.setText(String.valueOf(imageCount));
                        }
                    }
                }
            }

            if (view != null) {
                // Every page is added as a previewSize square, matching the pager set in bindView.
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(previewSize, previewSize);
                container.addView(view, lp);
            }
            return view;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page fills the pager's full width.
            return 1.0f;
        }
    }

    /**
     * Returns null only when the list itself is null. A position outside the list throws from
     * ArrayList.get.
     */
    private ItemCountProvider getShareItem(int position) {
        ArrayList<ItemCountProvider> items = shareItems;
        if (items == null) {
            return null;
        }

        return items.get(position);
    }

    /**
     * Opens the current item on a preview tap. A tap within 1000 ms of the last accepted tap is
     * ignored, and only accepted taps update lastClickTime. Example: taps at 0, 600 and 1200 ms
     * open at 0 and 1200, since 600 − 0 < 1000 but 1200 − 0 ≥ 1000.
     */
    private View.OnClickListener previewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //防止连续点击
            if (System.currentTimeMillis() - lastClickTime < 1000L) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            openShareItem();
        }
    };

    /**
     * True only when the app was entered from the store and the page type code is 8.
     */
    private boolean isStoreEntry() {
        return (AppConfig.entrySource == AppConfig.entrySourceStore)
                && (tryAgainFun == 8);
    }

    /**
     * Reports the click, then builds an intent from the first matching case. Mode 16 goes to the
     * editor and switches the mode to 5. Store entry goes to store tab 4. Mode 18 goes to the
     * image selector with CLEAR_TASK. Batch mode goes to the image selector for up to 10 images.
     * Anything else goes to MainPage with try-again extras. Modes 18 and batch also start their
     * activity directly. The intent is set as result 34833 and the activity finishes, only when
     * context is an Activity.
     */
    private View.OnClickListener tryAgainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Activity activity;
            Intent i;

            GridNewResultPage.report((byte) 24, getCurrentShareItem());

            // Cleared before any branch runs, so every destination sees it as false.
            AppConfig.allowDirectReturn = false;

            if (AppConfig.mode == 16) {
                AppConfig.mode = 5;
                AppConfig.entrySource = AppConfig.entrySourceEditor;
                i = new Intent(context, EditorActivity.class);
            } else if (isStoreEntry()) {
                i = new Intent(context, StoreActivity.class);
                i.putExtra("tab", 4);
            } else if (AppConfig.mode == 18) {
                i = new Intent();
                i.setClass(context, ImageSelector.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
            } else if (ImageContainer.getInstance().isBatchProcessingMode()) {
                // The flags are set after reset, so reset cannot undo them.
                ImageContainer.getInstance().reset();
                ImageContainer.getInstance().setMultiSelect(true);
                ImageContainer.getInstance().setImageCount(10);
                ImageContainer.getInstance().setBatchProcessingMode(true);
                i = new Intent();
                i.setClass(context, ImageSelector.class);
                i.putExtra("item_selection_mode", ImageSelectorBase.SelectionMode.SELECT_FOR_IMAGE_ITEMS);
                context.startActivity(i);
            } else {
                i = new Intent(context, MainPage.class);
                // The generic function extra is added only when it is non-empty.
                if (!TextUtils.isEmpty(shareData.getGenericFunc())) {
                    i.putExtra("extra_generic_func", shareData.getGenericFunc());
                }
                i.putExtra("try_again_fun", tryAgainFun);
                i.putExtra("try_again_filter", GridNewResultPage.getFilterCount(true));
                i.putExtra("try_again_filter_tab", GridNewResultPage.getEyefaceCount());

                // Carries forward the selection mode this activity was started with, defaulting to
                // all items. This branch reads the starting intent, so context must be an Activity
                // here.
                ImageSelectorBase.SelectionMode selectionMode =
                        (ImageSelectorBase.SelectionMode) ((Activity) context).getIntent().getSerializableExtra("item_selection_mode");
                if (selectionMode == null) {
                    selectionMode = ImageSelectorBase.SelectionMode.SELECT_FOR_ALL_ITEMS;
                }
                i.putExtra("item_selection_mode", selectionMode);

                boolean openWatermark =
                        ((Activity) context).getIntent().getBooleanExtra("extra_open_watermark", false);
                i.putExtra("extra_open_watermark", openWatermark);

                // The watermark flow overwrites the try_again_fun extra put above with 22.
                if (openWatermark) {
                    i.putExtra("try_again_fun", (byte) 22);
                }
            }

            if (context instanceof Activity) {
                activity = (Activity) context;
                activity.setResult(34833, i);
                activity.finish();
            }
        }
    };

    private NewShareActivity.ShareCallback shareCallback = null;

    /**
     * Logs and reports the click, then pauses the current video. When hosted in NewShareActivity
     * it opens that activity's premium dialog. A successful subscription hides the button, and
     * dismissing the dialog resumes the video if the current page is still a live video page.
     */
    private View.OnClickListener removeAdsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PremiumPlanLog.logOperation((byte) 11, (byte) 6,
                    "", (byte) 99);
            GridNewResultPage.report((byte) 35, shareData);

            final NewShareInfoItem item = getCurrentShareItem();

            if (item != null && item.isVideoType() && previewVideos.get(currentPosition) != null) {
                previewVideos.get(currentPosition).pause();
            }

            if (context instanceof NewShareActivity) {
                ((NewShareActivity) context).showPremiumDialog((byte) 6,
                        (byte) 99, "",
                        new PremiumDialogManager.PremiumDialogListener() {
                            @Override
                            public void OnSubScribeSuccess() {
                                if (removeAdsButton != null) {
                                    removeAdsButton.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onDialogDismiss() {
                                if (getCurrentShareItem() != null && getCurrentShareItem().isVideoType()
                                        && previewVideos.get(currentPosition) != null) {
                                    previewVideos.get(currentPosition).resume();
                                }
                            }

                            @Override
                            public void onSubscribeSuccessDialogDismiss() {

                            }
                        });
            }
        }
    };

    @Override
    public void onVisible(boolean initVisibility, int overScrollPercent) {
        if(!initVisibility) {
            GridNewResultPage.report((byte) 44, shareData);
        }
        if(getCurrentShareItem() != null && getCurrentShareItem().isVideoType() && previewVideos.get(currentPosition) != null) {
            previewVideos.get(currentPosition).resume();
        }
    }

    @Override
    public void onInvisible() {
        if(getCurrentShareItem() != null && getCurrentShareItem().isVideoType() && previewVideos.get(currentPosition) != null) {
            previewVideos.get(currentPosition).pause();
        }
    }

    /**
     * Videos and GIFs open in an external viewer through ACTION_VIEW with the item's URI and MIME
     * type; a missing viewer is printed and ignored. Still images open in ShareLightBoxActivity
     * with the current page's ImageView, which is null when that page is not live.
     */
    private void openShareItem() {
        if(getCurrentShareItem() != null && context instanceof Activity) {
            NewShareInfoItem item = getCurrentShareItem();
            if (item.isVideoType() || item.isGifType()) {
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                newIntent.setDataAndType(item.getUri(), item.getMimeType());
                try {
                    context.startActivity(newIntent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            } else {
                ShareLightBoxActivity.launch((Activity) context, previewImages.get(currentPosition), item);
            }
        }
    }

    /**
     * Maps tryAgainFun to an icon and a label. Codes 14 and 17 set only the label and keep the
     * layout's icon. Codes with no case hide the whole button. Example: code 18 shows the same
     * editor icon and edit-more text as code 5.
     */
    private void updateTryAgainText() {
        if (tryAgainIcon == null || tryAgainText == null) {
            return;
        }

        switch (tryAgainFun) {
            case 2:
                tryAgainIcon.setText(R.string.iconfont_venus_filter);
                tryAgainText.setText(R.string.resultpage_try_more_styles);
                break;
            case 1:
                tryAgainIcon.setText(R.string.iconfont_selfie_cam);
                tryAgainText.setText(R.string.resultpage_try_more_filters);
                break;
            case 3:
                tryAgainIcon.setText(R.string.iconfont_selfie_cam);
                tryAgainText.setText(R.string.resultpage_shoot_one_more);
                break;
            case 4:
                tryAgainIcon.setText(R.string.iconfont_grid);
                tryAgainText.setText(R.string.resultpage_grid_more);
                break;
            case 5:
                tryAgainIcon.setText(R.string.iconfont_photo_editor);
                tryAgainText.setText(R.string.resultpage_edit_more);
                break;
            case 18:
                tryAgainIcon.setText(R.string.iconfont_photo_editor);
                tryAgainText.setText(R.string.resultpage_edit_more);
                break;
            case 8:
                tryAgainIcon.setText(R.string.iconfont_template);
                tryAgainText.setText(R.string.resultpage_create_one_more_poster);
                break;
            case 7:
                tryAgainIcon.setText(R.string.iconfont_scrapbook);
                tryAgainText.setText(R.string.resultpage_design_one_more);
                break;
            case 6:
                tryAgainIcon.setText(R.string.iconfont_video_slide);
                tryAgainText.setText(R.string.resultpage_create_one_more_slide_show);
                break;
            case 14:
                tryAgainText.setText(R.string.resultpage_go_to_edit);
                break;
            case 9:
                tryAgainIcon.setText(R.string.iconfont_filmstrip);
                tryAgainText.setText(R.string.resultpage_make_one_more);
                break;
            case 12:
                tryAgainIcon.setText(R.string.iconfont_pattern);
                tryAgainText.setText(R.string.resultpage_pattern_create_more);
                break;
            case 13:
                tryAgainIcon.setText(R.string.iconfont_meme);
                tryAgainText.setText(R.string.resultpage_meme_create_more);
                break;
            case 11:
                tryAgainIcon.setText(R.string.iconfont_instant_share);
                tryAgainText.setText(R.string.resultpage_share_one_more);
                break;
            case 17:
                tryAgainText.setText(R.string.resultpage_edit_more);
                break;
            default:
                tryAgainButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Waits for the first layout of each button, then calls alignButtonWidths. Each listener
     * removes itself at once, so it fires only once per button. Widths are 0 before layout, so
     * measuring earlier would compare zeros.
     */
    private void setupLayoutListeners() {
        tryAgainButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tryAgainButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                alignButtonWidths();
            }
        });

        removeAdsButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                removeAdsButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                alignButtonWidths();
            }
        });
    }

    /**
     * Caps each button at 165dp, then widens the try-again button to match a wider remove-ads
     * button. Example: remove-ads at 200dp and try-again at 120dp gives remove-ads capped to
     * 165dp, then try-again set to 165dp. Equal widths change nothing beyond the caps.
     */
    private void alignButtonWidths() {
        int removeAdsWidth = removeAdsButton.getWidth();
        int tryAgainWidth = tryAgainButton.getWidth();
        int maxAllowedWidth = DensityUtils.dpToPx(context, 165);

        if (removeAdsWidth > maxAllowedWidth) {
            ViewGroup.LayoutParams params = removeAdsButton.getLayoutParams();
            params.width = maxAllowedWidth;
            removeAdsButton.setLayoutParams(params);
            removeAdsButton.requestLayout();
            removeAdsWidth = maxAllowedWidth;
        }

        if (tryAgainWidth > maxAllowedWidth) {
            ViewGroup.LayoutParams params = tryAgainButton.getLayoutParams();
            params.width = maxAllowedWidth;
            tryAgainButton.setLayoutParams(params);
            tryAgainButton.requestLayout();
            tryAgainWidth = maxAllowedWidth;
        }

        if (removeAdsWidth > tryAgainWidth) {
            ViewGroup.LayoutParams params = tryAgainButton.getLayoutParams();
            params.width = removeAdsWidth;
            tryAgainButton.setLayoutParams(params);
            tryAgainButton.requestLayout();
        }

        if (removeAdsWidth < tryAgainWidth) {
            ViewGroup.LayoutParams removeParams = removeAdsButton.getLayoutParams();
            removeParams.width = maxAllowedWidth;
            removeAdsButton.setLayoutParams(removeParams);
            removeAdsButton.requestLayout();
        }
    }

    /**
     * Activation changes need no work here; video playback follows onVisible and onInvisible
     * instead.
     */
    @Override
    public void setActive(View newActiveCard, int newActivePosition) {
    }

    @Override
    public void deactivate(View lastActiveCard, int lastActivePosition) {
    }

    /**
     * This card reports no unique tag.
     */
    @Override
    public String getUniqueTag() {
        return null;
    }
}
