/*
 * Runs the sticker decoration panel of the retouch screen: a horizontal list of sticker packs, a
 * ViewPager of sticker pages, and an indicator for the pages within the current pack. onStart
 * loads the sticker list off the main thread and uses the cached response and pendingStickerId to
 * decide whether a network fetch is needed. Every path ends in applyStickerData, which rebuilds
 * the pages, the list and the empty state, then calls scrollToSelectedPage to move the pager.
 * Pager swipes reach selectPage, which syncs the indicator and highlights the matching pack in the
 * list through selectedPosition. Tapping a pack either opens a store detail dialog or jumps the
 * pager to it, and local broadcasts for downloads and deletions trigger a silent refetch.
 */
package com.bravonex.app.release.retouch;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bravonex.ad.loader.ToponRewardedAdLoader;
import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.iab.IabManager;
import com.bravonex.app.iab.IabPurchaseState;
import com.bravonex.app.infoc.InfocChecker;
import com.bravonex.app.release.ParentActivity;
import com.bravonex.app.release.PhotoView;
import com.bravonex.app.release.sticker.StickerIndicatorView;
import com.bravonex.app.release.sticker.StickerInfo2;
import com.bravonex.app.release.sticker.StickerListBuilder;
import com.bravonex.app.release.sticker.StickerViewPage;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerList;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.store.ui.BaseDetailDialog;
import com.bravonex.app.store.ui.DetailPreviewDlgFragment;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.app.store.ui.adapter.DetailItemAdapter;
import com.bravonex.baselib.BackgroundThread;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.hlistview.AdapterView;
import com.bravonex.baselib.hlistview.HListView;
import com.bravonex.baselib.resources.ResourceCallback2;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.sns.cache.SnsResponseCache;
import com.bravonex.baselib.util.AppLog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 模式装饰界面
 *
 */
public class DecorationFragment extends CommonBaseFragment implements View.OnClickListener {
    /**
     * Main-looper handler used to deliver fetch results and the delayed page scroll; onDetach
     * drops all of its pending callbacks so none run after the fragment leaves its activity.
     */
    private Handler handler;
    public PhotoView photoView;
    private RetouchController callback;
    public Activity activity;

    /**
     * Static, so the value is shared by every instance. While true, the next scrollToSelectedPage
     * jumps to the page of the last selected sticker and then resets the flag; a download from the
     * detail dialog sets it true again.
     */
    public static boolean selectLatest = true;

    /**
     * Source of the three sticker lists read by applyStickerData; it is created in onAttach, so it
     * already exists when onStart calls loadStickers.
     */
    private StickerSelector stickerRepository;
    private static final String ACTION_STICKER_DOWNLOADED = "ACTION_STICKER_DOWNLOADED";
    private static final String ACTION_STICKER_DELETE = "ACTION_STICKER_DELETE";

    /*********** 用于贴图显示的listSticker对象 *************/
    private StickerList stickers;
    /**
     * Taken from stickerRepository.getStickers() and handed to the detail dialog's item adapter.
     */
    private List<StickerInfo> bundledStickers;

    /*********** installed stickers **************/
    private List<StickerInfo> installedStickers;

    private HListView hlListView;
    private StickerIndicatorView indicator;
    /**
     * Builds the flattened StickerInfo2 pages shown by the pager. It is created in
     * onActivityCreated, and reloadStickers does nothing while it is still null.
     */
    private StickerListBuilder stickerPages;

    private StickerListAdapter adapter;


    /*********** variables for detailDialog *************/
    private List<StickerInfo> storeStickers;
    /**
     * Obtained only when the host is a ParentActivity; otherwise null. It is passed straight to
     * the detail dialog.
     */
    private ToponRewardedAdLoader rewardedAdLoader;
    private DetailPreviewDlgFragment detailDialog;

    /**
     * Shown instead of the indicator when the selected page has a negative type.
     */
    private View hiddenIndicatorLayout;

    private StickerPagerAdapter pagerAdapter;
    private ViewPager stickersLayout;

    /**
     * Package whose pages the indicator counts. It is set from AppConfig in applyStickerData, from
     * a page's path in selectPage, and cleared to an empty string by the delete broadcast.
     */
    private String targetPackageName;

    private View descriptionLayout;
    private TextView descriptionText;

    private View fontStoreRoot;
    private View coachView;
    private View loadingView;
    private View listView;

    /**
     * A controller passed in through setCallback takes precedence; otherwise the host is used if
     * it implements RetouchController. The controller is deactivated if it is enabled, its
     * PhotoView is kept, and it is reset before this panel works on it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;

        if (callback == null && context instanceof RetouchController) {
            callback = (RetouchController) context;
        }

        if (callback != null) {
            if (callback.isEnabled()) {
                callback.setActive(false);
            }

            photoView = callback.getPhotoView();
            callback.reset();
        }

        handler = new Handler(Looper.getMainLooper());

        stickerRepository = new StickerSelector();

        if (this.activity instanceof ParentActivity) {
            ParentActivity act = (ParentActivity) this.activity;
            rewardedAdLoader = act.getRewardedAdLoader("YOUR_TOPON_PLACEMENT_ID");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills storeStickers on a background thread so the adapter rarely has to load it on the
        // main thread; onDestroy cancels the task if it has not run yet.
        BackgroundThread.getInstance().post(refreshTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.sticker_hlview_layout, container, false);

        hlListView = layout.findViewById(R.id.sticker_data_list);

        stickersLayout = layout.findViewById(R.id.sticker_view_page);
        listView = layout.findViewById(R.id.root_sticker_data_list);

        // The store icon is hidden as soon as the view is built.
        fontStoreRoot = layout.findViewById(R.id.pg_store_icon_font_root);
        fontStoreRoot.setVisibility(View.GONE);

        indicator = layout.findViewById(R.id.indicator_layout);

        hiddenIndicatorLayout = layout.findViewById(R.id.hidden_indicator_layout);

        descriptionLayout = layout.findViewById(R.id.sticker_description_layout);
        descriptionText = layout.findViewById(R.id.sticker_description_text);

        coachView = layout.findViewById(R.id.sticker_coach);
        loadingView = layout.findViewById(R.id.sticker_loading_progress);

        // Registered here and unregistered in onDestroy. A broadcast can therefore arrive before
        // onActivityCreated has built stickerPages, which is why reloadStickers checks it for
        // null.
        registerStickerReceiver();

        return layout;
    }

    /**
     * Dismisses only a visible dialog and only while the activity is not finishing; any exception
     * from dismiss is swallowed. The reference is cleared only after a successful dismiss.
     */
    private void dismissDetailDialog() {
        try {
            if (detailDialog != null && detailDialog.isVisible()) {
                if (activity != null && !activity.isFinishing()) {
                    detailDialog.dismiss();

                    detailDialog = null;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the pack at a list position. A non-null result from findStickerByPackage is a pack
     * absent from the resource list, so a detail preview dialog opens for it. A null result covers
     * emoji, text, freeCrop and packs already in the list, and the pager then jumps to that pack's
     * first page through indexOfSticker.
     */
    private void showStickerAt(int position) {
        String sticker = getPackageAt(position);
        if (TextUtils.isEmpty(sticker))
            return;
        StickerInfo stickerInfo = findStickerByPackage(sticker);

        if (stickerInfo != null) {
            DetailItemAdapter adapter = new DetailItemAdapter(getContext());
            adapter.setItems(bundledStickers);
            detailDialog = DetailPreviewDlgFragment.newInstance(stickerInfo,
                    (byte) 14,
                    1, adapter, rewardedAdLoader,
                    new BaseDetailDialog.SelectListener<StickerInfo>() {
                        @Override
                        public void onUse(StickerInfo info) {
                            dismissDetailDialog();
                        }

                        @Override
                        public void onDownloaded(StickerInfo info, String filePath) {
                            // A download with no info is ignored, and the dialog stays open in
                            // that case.
                            if (info == null) {
                                return;
                            }
                            StickerResourceManager.markDownloaded(info, filePath);
                            // Storing the package name in AppConfig makes the next
                            // applyStickerData target the new pack. The old page data and views
                            // are cleared first so that no stale pages are reused, and
                            // selectLatest makes the scroll land on the newest selection.
                            if (!TextUtils.isEmpty(info.packageName)) {
                                AppConfig.setStickerPackageName(info.packageName);
                                if (stickerPages != null && stickerPages.getStickers() != null) {
                                    stickerPages.getStickers().clear();
                                }
                                if (pagerAdapter != null && pagerAdapter.getPageViews() != null) {
                                    pagerAdapter.getPageViews().clear();
                                }
                                selectLatest = true;
                                applyStickerData();

                                refreshPages();
                            }

                            dismissDetailDialog();
                        }
                    });
            DialogUtils
                    .showDialog(getChildFragmentManager(), detailDialog,
                            DetailPreviewDlgFragment.TAG);
        } else {
            // Reached only for packs without a detail dialog; the result of indexOfSticker is used
            // directly as the pager index.
            int index = stickerPages.indexOfSticker(sticker);
            stickersLayout.setCurrentItem(index);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // The list adapter, click handling and purchase observer are set up here, after
        // onCreateView has supplied hlListView.
        adapter = new StickerListAdapter();
        hlListView.setAdapter(adapter);
        hlListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showStickerAt(position);
            }
        });

        // The observer is bound to this fragment's lifecycle. Each purchase change redraws the
        // list so that the premium and download badges reflect the new state.
        PurchaseStatusLiveData.getInstance().observe(
                this, new Observer<IabPurchaseState>() {
            @Override
            public void onChanged(IabPurchaseState iabPurchaseInfo) {
                if (adapter != null) {
                    adapter.setPurchaseInfo(iabPurchaseInfo);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        stickerPages = new StickerListBuilder();

        // Starts from whatever the builder holds at this point, and the constructor turns null
        // into an empty list. The same adapter is also the page-change listener, which is how
        // swipes reach selectPage.
        pagerAdapter = new StickerPagerAdapter(stickerPages.getStickers());

        stickersLayout.setAdapter(pagerAdapter);
        stickersLayout.addOnPageChangeListener(pagerAdapter);
    }

    /**
     * Chooses one of three states: an offline error, a download prompt, or the normal pager. It
     * expects installedStickers and stickers to have been set by applyStickerData. For example,
     * with 0 installed and 5 listed stickers, it shows the download prompt and the coach view,
     * hides the pager, and keeps the pack list visible.
     */
    private void updateEmptyState() {
        if (isDetached() || getActivity() == null) {
            return;
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        listView.setVisibility(View.VISIBLE);

        // The offline message appears only when both lists are empty and there is no network; both
        // the pager and the list are hidden.
        if (installedStickers.size() == 0 && stickers.size() == 0 && !InfocChecker
                .isNetworkAvailable(getActivity())) {
            descriptionLayout.setVisibility(View.VISIBLE);
            descriptionText.setText(R.string.intl_pg_error_no_internet);

            stickersLayout.setVisibility(View.INVISIBLE);

            listView.setVisibility(View.INVISIBLE);

            coachView.setVisibility(View.GONE);
        } else if (installedStickers.size() == 0 && stickers.size() > 0) {
            descriptionLayout.setVisibility(View.VISIBLE);
            descriptionText.setText(R.string.retouch_click_to_download_sticker);

            stickersLayout.setVisibility(View.INVISIBLE);
            coachView.setVisibility(View.VISIBLE);
        } else {
            descriptionLayout.setVisibility(View.GONE);
            stickersLayout.setVisibility(View.VISIBLE);
            coachView.setVisibility(View.GONE);
        }
    }

    public void setCallback(RetouchController callback) {
        this.callback = callback;
    }

    /**
     * Sticker id requested by the caller before the panel starts. loadStickers uses it to decide
     * whether to fetch, and scrollToSelectedPage consumes it by setting it to null.
     */
    private String pendingStickerId;

    /**
     * Must be set before onStart for loadStickers and the first scroll to take it into account.
     */
    public void setPendingStickerId(String pendingStickerId) {
        this.pendingStickerId = pendingStickerId;
    }

    public RetouchController getCallback() {
        return callback;
    }

    static class StickerViewHolder {
        public ImageView iconView;
        public ImageView stateIconView;
        public LinearLayout freeCropRoot;
        public ImageView adIconView;
        public View selectedView;
    }

    /**
     * Creates one row per entry in stickers. getItem and getItemId return fixed values, so clicks
     * are resolved by position alone. The holder field is overwritten on every getView call.
     */
    private class StickerListAdapter extends BaseAdapter implements View.OnClickListener {
        StickerViewHolder holder;
        private IabPurchaseState purchaseInfo;

        @Override
        public int getCount() {
            return stickers == null ? 0 : stickers.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Once the fragment is unavailable, a blank or recycled view is returned without
            // binding, which avoids touching the activity or resources.
            if (isUnavailable()) {
                return convertView == null ? new View(TheApplication.getAppContext())
                        : convertView;
            }

            View view = convertView;

            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.slidingmenu_list_item, null);
            }

            // Rows keep their holder in the view tag, so the lookups and the hiding of the ad icon
            // happen only once per inflated row.
            if (view.getTag() != null) {
                holder = (StickerViewHolder) view.getTag();
            } else {
                holder = new StickerViewHolder();
                holder.iconView = view.findViewById(R.id.slidingmenu_image_icon);
                holder.stateIconView = view.findViewById(R.id.slidingmenu_image_state);

                holder.freeCropRoot = view.findViewById(R.id.pg_free_crop_root);
                holder.adIconView = view.findViewById(R.id.slidingmenu_image_ad);
                holder.selectedView = view.findViewById(R.id.selected_state);

                holder.adIconView.setVisibility(View.GONE);
                view.setTag(holder);
            }

            // selectedPosition is written by scrollToPackage, so the highlighted row follows the
            // pager's current pack.
            if (selectedPosition == position) {
                view.setBackgroundColor(Color.parseColor("#242D33"));
                holder.selectedView.setVisibility(View.VISIBLE);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
                holder.selectedView.setVisibility(View.INVISIBLE);
            }

            StickerInfo stickerInfo = stickers.get(position);
            // Entries in archieveState 3 use a native resource icon and never show a state badge.
            // The free-crop cell replaces the icon only when that entry sits at position 0.
            if (stickerInfo.archieveState == 3) {
                try {
                    if (stickerInfo.nativeIconId == R.string.iconfont_free_crop
                            && position == 0) {
                        holder.freeCropRoot.setVisibility(View.VISIBLE);
                        holder.iconView.setVisibility(View.GONE);
                    } else {
                        holder.freeCropRoot.setVisibility(View.GONE);
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconView.setImageResource(stickerInfo.nativeIconId);
                    }

                    holder.stateIconView.setVisibility(View.INVISIBLE);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            } else {
                // Loads the resource list on the main thread if the background refreshTask has not
                // filled it yet.
                if (storeStickers == null)
                    storeStickers = StickerResourceManager.getInstance().getResourceList();

                IabManager.PremiumPayInfo info = IabManager.getInstance().getPremiumPayInfo();

                // Membership in the resource list decides the installed flag and relies on
                // StickerInfo equality.
                boolean installed = storeStickers != null && storeStickers
                        .contains(stickerInfo);
                boolean unavailable = false;
                // For in-app-purchase resources, unavailable holds the result of isAccessible.
                // When that result is false and premium is required, installed is forced to false
                // so that a badge is shown.
                if (ResourceLockUtils.isIapResource(stickerInfo)) {

                    unavailable = ResourceLockUtils.isAccessible(stickerInfo, purchaseInfo, info);

                    if (!unavailable && info.isPremiumRequired()) {
                        installed = false;
                    }
                }

                // Badge choice: an installed row gets no badge. A row with lock state 3 and
                // unavailable false gets the premium icon, and every other row gets the download
                // icon. For example, an in-app-purchase pack with isAccessible false and premium
                // required becomes not installed and, if its lock state is 3, shows the premium
                // icon.
                if (installed) {
                    holder.stateIconView.setVisibility(View.INVISIBLE);
                } else {
                    if (stickerInfo.getLockState() == 3
                            && !unavailable) {
                        holder.stateIconView.setImageDrawable(
                                getResources().getDrawable(R.drawable.icon_premium));
                        holder.stateIconView.setVisibility(View.VISIBLE);
                    } else {
                        holder.stateIconView.setImageDrawable(
                                getResources().getDrawable(R.drawable.icon_download_s));
                        holder.stateIconView.setVisibility(View.VISIBLE);
                    }
                }

                holder.iconView.setVisibility(View.VISIBLE);
                holder.freeCropRoot.setVisibility(View.GONE);

                String url = stickerInfo.logoUrl;
                // The logo is loaded through the application context, with the default sticker
                // icon as both placeholder and error image. Exceptions and OutOfMemoryError are
                // only printed.
                if (!TextUtils.isEmpty(url) && getActivity() != null) {
                    try {
                        Glide.with(TheApplication.getAppContext()).asBitmap()
                                .load(url)
                                .placeholder(R.drawable.icon_sticker_default)
                                .error(R.drawable.icon_sticker_default).into(holder.iconView);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (OutOfMemoryError oom) {
                        oom.printStackTrace();
                    }
                }
            }

            return view;
        }

        private void setPurchaseInfo(IabPurchaseState purchaseInfo) {
            this.purchaseInfo = purchaseInfo;
        }
    }

    /**
     * Compares package names case-insensitively and keeps the last match, because the loop does
     * not break. The result becomes null again when the resource list contains it. For example, if
     * "abc" matches stickers[2] and the resource list holds that entry, null is returned and
     * showStickerAt scrolls the pager instead of opening the dialog.
     */
    private StickerInfo findStickerByPackage(String pkg) {
        if (storeStickers == null) {
            storeStickers = StickerResourceManager.getInstance().getResourceList();
        }

        if (pkg.equalsIgnoreCase("emoji") || pkg.equalsIgnoreCase("text") || pkg
                .equalsIgnoreCase("freeCrop"))
            return null;

        StickerInfo match = null;
        for (StickerInfo stickerInfo : stickers) {
            if (pkg.equalsIgnoreCase(stickerInfo.packageName)) {
                match = stickerInfo;
            }
        }

        if (storeStickers != null && storeStickers.size() > 0) {
            if (storeStickers.contains(match)) {
                match = null;
            }
        }

        return match;
    }

    /**
     * Does nothing before the first onStart, when the pages and the handler may not be ready for
     * scrolling.
     */
    public void refreshIfStarted() {
        if (started) {
            scrollToSelectedPage();
        }
    }

    private boolean started;

    /**
     * Reloads the stickers on every start. The started flag stays true afterwards.
     */
    @Override
    public void onStart() {
        super.onStart();

        loadStickers();

        started = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Picks up the PhotoView here if the controller had none at attach time.
        if (photoView == null && callback != null) {
            photoView = callback.getPhotoView();
        }

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        refreshPages();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Shows the loading view, then runs a callable on the io scheduler that reads the cached
     * sticker response and the local list. It returns true, meaning a fetch is needed, unless a
     * cached response exists and either no sticker is pending or the pending id is in the local
     * list. For example, with pending id "x", a cache present and "x" missing locally, it returns
     * true and a fetch follows if there is a network.
     */
    private void loadStickers() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        Observable.fromCallable((Callable<Boolean>) () -> {
            /*获取sticker缓存*/
            SnsResponseCache<StickerListResponse> cache = new SnsResponseCache<>(
                    StickerListResponse.class);
            StickerListResponse stickerListResponse = (StickerListResponse) cache.load();

            StickerList localCache = stickerRepository.loadStickers();
            boolean isFind = false;

            // The pending id is searched only when both the cached response and the local list
            // exist, and ids are compared case-insensitively.
            if (stickerListResponse != null && localCache != null) {
                for (int i = 0; i < localCache.size(); i++) {
                    StickerInfo stickerInfo = localCache.get(i);

                    if (!TextUtils.isEmpty(pendingStickerId)) {
                        if (stickerInfo.id.equalsIgnoreCase(pendingStickerId)) {
                            isFind = true;
                            break;
                        }
                    }
                }
            }

            // fetch when there is no cache or the pending sticker is not in it
            return !((TextUtils.isEmpty(pendingStickerId) || isFind) && stickerListResponse != null);
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new io.reactivex.Observer<Boolean>() {
              @Override
              public void onSubscribe(Disposable d) {
              }

              @Override
              public void onNext(Boolean needsRefresh) {
                  // Without a network, the locally available data is applied even when a refresh
                  // was wanted.
                  if (needsRefresh && InfocChecker.isNetworkAvailable(getContext())) {
                      fetchStickers(false);
                  } else {
                      applyStickerData();
                  }
              }

              @Override
              public void onError(Throwable e) {
                  e.printStackTrace();
              }

              @Override
              public void onComplete() {

              }
          });
    }

    /**
     * Reloads all three lists and rebuilds the pages before the view check, so the data is current
     * even when the views are not ready yet. The pager pages are replaced before
     * scrollToSelectedPage and updateEmptyState, which both read them.
     */
    private void applyStickerData() {
        stickers = stickerRepository.loadStickers();
        bundledStickers = stickerRepository.getStickers();
        installedStickers = stickerRepository.getSelectedStickers();

        stickerPages.buildStickerList(stickers);

        if (adapter == null || indicator == null) {
            return;
        }

        // A package name left in AppConfig by a download overrides the current target;
        // scrollToSelectedPage clears it afterwards.
        if (!AppConfig.getStickerPackageName().isEmpty()) {
            targetPackageName = AppConfig.getStickerPackageName();
        }

        if (isDetached()) {
            return;
        }

        adapter.notifyDataSetChanged();
        pagerAdapter.setStickerPages(stickerPages.getStickers());
        indicator.setIndicatorNumber(stickerPages.countById(targetPackageName));

        scrollToSelectedPage();
        updateEmptyState();
    }

    /**
     * -1 means no row is highlighted; only scrollToPackage changes it.
     */
    private int selectedPosition = -1;

    /**
     * The silent flag picks the source value passed to the resource manager: 3 when silent, 1
     * otherwise. The callbacks post to the main handler and check isUnavailable again, because the
     * fragment can go away between the callback and the posted run.
     */
    private void fetchStickers(boolean silent) {
        int source = silent ? 3 : 1;

        StickerResourceManager.getInstance().fetchResources(source, 0, 100,
                true, StickerList.class, new ResourceCallback2<StickerList>() {
                    @Override
                    public void onSuccess(StickerList stickerList) {
                        if (isUnavailable()) {
                            return;
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isUnavailable()) {
                                    return;
                                }

                                applyStickerData();

                                refreshPages();
                            }
                        });
                    }

                    @Override
                    public void onError(int code, Exception e) {
                        if (isUnavailable()) {
                            return;
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isUnavailable()) {
                                    return;
                                }

                                // On error, whatever the repository already holds is applied,
                                // without refreshing the pages.
                                applyStickerData();
                            }
                        });
                    }

                    @Override
                    public void onFinish() {
                    }
                });
    }

    /**
     * Picks a target page in this order of priority: the pending id through indexOfPackage, which
     * consumes the id; then, when selectLatest is set, the page of the last selected sticker or
     * page 0, which clears the flag; otherwise the pager's current page. The move is posted 100 ms
     * later so that it happens after the pager has taken the new adapter data.
     */
    private void scrollToSelectedPage() {
        // Captured before the field is cleared so that the delayed fallback can still search for
        // it.
        final String pending = pendingStickerId;
        int target = -1;

        if (!TextUtils.isEmpty(pendingStickerId)) {
            target = stickerPages.indexOfPackage(pendingStickerId);
            pendingStickerId = null;
        } else if (selectLatest) {
            if (stickerRepository.getSelectedStickers().size() > 0) {
                int index = stickerRepository.getSelectedStickers().size() - 1;
                target = stickerPages.indexOfSticker(
                        stickerRepository.getSelectedStickers().get(index).packageName);
            } else {
                target = 0;
            }

            selectLatest = false;
        } else {
            target = stickersLayout.getCurrentItem();
        }

        final int target_ = target;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A target of -1 means the pending id has no page. The list is then searched by
                // sticker id, keeping the last match, and a detail dialog is opened for that entry
                // instead.
                if (target_ == -1) {
                    int pagePosition = -1;;
                    if (stickers != null && stickers.size() > 0) {
                        for (int i = 0; i < stickers.size(); i++) {
                            StickerInfo stickerInfo = stickers.get(i);
                            if (!TextUtils.isEmpty(pending)) {
                                if (stickerInfo.id.equalsIgnoreCase(pending)) {
                                    pagePosition = i;
                                }
                            }
                        }

                        if (pagePosition >= 0 && pagePosition < stickers
                                .size()) {
                            showStickerAt(pagePosition);
                        }
                    }
                } else {
                    // setCurrentItem on the page already shown would not fire onPageSelected, so
                    // selectPage is called directly to refresh the indicator and the list
                    // highlight.
                    if (stickersLayout.getCurrentItem() == target_) {
                        selectPage(target_, null);
                    } else {
                        stickersLayout.setCurrentItem(target_);
                    }
                }
            }
        }, 100);

        // always clear the package name set by external intent
        AppConfig.setStickerPackageName(null);
    }

    /**
     * Fills storeStickers in the background; it is posted in onCreate and cancelled in onDestroy.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            storeStickers = StickerResourceManager.getInstance().getResourceList();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (refreshTask != null) {
            BackgroundThread.getInstance().cancel(refreshTask);
        }
        unregisterStickerReceiver();
    }

    @Override
    public void onClick(View v) {
        // Only the store icon is handled; it opens the store with fixed flags.
        if (v.getId() == R.id.pg_store_icon_font_root) {
            StoreActivity.startWithPremiumSourceFlags(getActivity(), 0, 2, false, false, (byte) 0);
        }
    }

    /*
    * 刷新所有贴纸页
    * */
    public void refreshPages() {
        // Clears each page's recycled view pool so that its items rebind from scratch. It then
        // sets the same adapter again, which makes the ViewPager recreate its views, and restores
        // the previous position. It requires onCreateView to have run.
        if (stickersLayout.getAdapter() instanceof StickerPagerAdapter) {
            StickerPagerAdapter pagerAdapter = (StickerPagerAdapter) stickersLayout.getAdapter();
            int position = stickersLayout.getCurrentItem();

            for (View v : pagerAdapter.getPageViews()) {
                if (v instanceof StickerViewPage) {
                    StickerViewPage item = (StickerViewPage) v;

                    item.getRecyclerView().getRecycledViewPool().clear();
                    item.getRecyclerView().invalidate();
                    item.getRecyclerView().getAdapter().notifyDataSetChanged();
                }
            }

            stickersLayout.setAdapter(pagerAdapter);
            stickersLayout.setCurrentItem(position);
            stickersLayout.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Builds one view per page up front and hands those same views to the pager. getPageViews
     * exposes the live list, so clearing it from outside empties the pager until setStickerPages
     * runs again.
     */
    public class StickerPagerAdapter extends PagerAdapter
            implements ViewPager.OnPageChangeListener {
        private List<View> pageViews;
        private List<StickerInfo2> stickerPages;

        public StickerPagerAdapter(List<StickerInfo2> initPages) {
            setStickerPages(initPages == null ? new ArrayList<StickerInfo2>() : initPages);
        }

        public List<View> getPageViews() {
            return pageViews;
        }

        /**
         * Rebuilds every page view from the new list. If the fragment detaches partway through, it
         * returns with a partial list and without notifying the pager.
         */
        public void setStickerPages(List<StickerInfo2> stickerPages) {
            this.stickerPages = stickerPages;

            if (pageViews == null) {
                pageViews = new ArrayList<>();
            }

            pageViews.clear();

            for (StickerInfo2 page : stickerPages) {
                if (isDetached() || getContext() == null) {
                    return;
                }
                pageViews.add(new DecorationStickerViewPage(page, getFragment(), getContext()));
            }

            notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

        }

        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int position, float arg1, int arg2) {
        }

        /**
         * Passes the adapter's own page list so that selectPage reads the page type from the list
         * the pager is actually showing.
         */
        @Override
        public void onPageSelected(int position) {
            selectPage(position, stickerPages);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the pre-built view instead of inflating one, so each position always maps to
            // the same view object.
            container.addView(pageViews.get(position));

            return pageViews.get(position);
        }

        @Override
        public int getCount() {
            return pageViews == null ? 0 : pageViews.size();
        }
    }

    /**
     * Ignores positions beyond the builder's pages. When isDifferentAt reports a change, the
     * target switches to that page's path and the indicator count is recomputed. For example, with
     * pages [A0, A1, B0], selecting position 2 while A is the target moves the target to B's path
     * and the count to 1. The list highlight then follows through scrollToPackage.
     */
    private void selectPage(int position, List<StickerInfo2> pages) {
        if (stickerPages == null || stickerPages.getStickers() == null || position >= stickerPages
                .getStickers().size()) {
            return;
        }

        int pageType = stickerPages.getStickers().get(position).type;

        if (stickerPages.isDifferentAt(targetPackageName, position)) {
            targetPackageName = stickerPages.getStickers().get(position).path;
            indicator.setIndicatorNumber(stickerPages.countById(targetPackageName));
        }
        scrollToPackage(targetPackageName);

        StickerInfo2 page = (pages == null ? stickerPages.getStickers() : pages).get(position);
        indicator.setChecked(page.type);
        indicator.setIndicatorNumber(stickerPages.countById(targetPackageName));

        // A non-negative type checks that indicator slot and shows the indicator; a negative type
        // shows the hidden layout instead.
        if (pageType >= 0) {
            indicator.setChecked(pageType);
            indicator.setVisibility(View.VISIBLE);
            hiddenIndicatorLayout.setVisibility(View.GONE);
        } else {
            hiddenIndicatorLayout.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.GONE);
        }
    }

    /**
     * Compares package names exactly, with case mattering. When nothing matches, selectedPosition
     * keeps its previous value, and that row is still scrolled to and highlighted if it is in
     * range.
     */
    private void scrollToPackage(String packageName) {
        if (stickers == null || stickers.size() == 0) {
            return;
        }

        for (int i = 0; i < stickers.size(); i++) {
            if (packageName.equals(stickers.get(i).packageName)) {
                selectedPosition = i;
                break;
            }
        }

        if (selectedPosition >= 0 && selectedPosition < stickers.size()) {
            hlListView.scrollToItem(selectedPosition);
            AppLog.verbose("Robin setPositionByPackageName stickerInfoPosition: " + selectedPosition);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null while the stickers are not loaded, and showStickerAt returns early in that
     * case.
     */
    private String getPackageAt(int position) {
        return stickers == null ? null : stickers.get(position).packageName;
    }

    /**************** about broadcast ******************/

    BroadcastReceiver stickerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_STICKER_DOWNLOADED.equals(action)) {
                String pkg = intent.getStringExtra(ACTION_STICKER_DOWNLOADED);
                if (!TextUtils.isEmpty(pkg)) {
                    AppConfig.setStickerPackageName(pkg);
                }

                reloadStickers();
            } else if (ACTION_STICKER_DELETE.equals(action)) {
                targetPackageName = "";
                reloadStickers();
            }
        }
    };

    private void registerStickerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_STICKER_DOWNLOADED);
        intentFilter.addAction(ACTION_STICKER_DELETE);
        // Registered with the application-wide LocalBroadcastManager, so only broadcasts sent
        // within this app process reach it.
        LocalBroadcastManager.getInstance(TheApplication.getApplication())
                             .registerReceiver(stickerReceiver, intentFilter);
    }

    private void unregisterStickerReceiver() {
        LocalBroadcastManager.getInstance(TheApplication.getApplication())
                             .unregisterReceiver(stickerReceiver);
    }

    /**
     * Skips broadcasts received before onActivityCreated has created stickerPages.
     */
    private void reloadStickers() {
        if (stickerPages == null) {
            return;
        }

        fetchStickers(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request 10001 are forwarded to the detail dialog found by its tag, because
        // the result is delivered to this fragment rather than to the dialog.
        if (requestCode == 10001) {
            DetailPreviewDlgFragment fragment = (DetailPreviewDlgFragment) getChildFragmentManager()
                    .findFragmentByTag(DetailPreviewDlgFragment.TAG);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Gives inner classes, where this refers to the adapter, a reference to the fragment.
     */
    private  DecorationFragment getFragment() {
        return this;
    }

}
