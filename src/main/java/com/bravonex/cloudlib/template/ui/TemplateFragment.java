/*
 * Shows templates in a two-column staggered grid whose source, adapter and refresh behaviour are
 * chosen by an integer type fixed in newInstance. Loads are requested by posting messages to the
 * shared Handler, and results come back through onDataLoaded, which replaces, appends or handles a
 * failure while advancing the page counter. A static offset cache shared by every instance totals
 * scroll distance per class-and-type key, so saveScrollState and a later visible pass of
 * reportPageView can restore both the cached list and the position. Clicks lead to download,
 * unlock, rewarded-ad or bundle-dialog flows, and an RxBus subscription kept from onCreate to
 * onDestroy refreshes item states when a template resource changes.
 */
package com.bravonex.cloudlib.template.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravonex.ad.loader.ToponRewardedAdLoader;
import com.bravonex.baselib.bus.DisposableManager;
import com.bravonex.baselib.bus.RxBus;
import com.bravonex.baselib.common.AbstractFragment;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.m.codes.GridRankUtils;
import com.bravonex.baselib.gridlog.MaterialLog;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.pro.ProUtils;
import com.bravonex.baselib.resources.ResourceInfoHolder;
import com.bravonex.baselib.view.EndlessRecyclerView;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.ads.AdManager;
import com.bravonex.cloudlib.common.UIUtils;
import com.bravonex.cloudlib.sns.ShareCallbackHolder;
import com.bravonex.cloudlib.template.TemplateDialogFactory;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.adapter.CategoryTemplateAdapter;
import com.bravonex.cloudlib.template.adapter.CombinedTemplateAdapter;
import com.bravonex.cloudlib.template.adapter.DownloadedTemplateAdapter;
import com.bravonex.cloudlib.template.adapter.FavouriteTemplateAdapter;
import com.bravonex.cloudlib.template.adapter.HotTemplateAdapter;
import com.bravonex.cloudlib.template.adapter.TemplateBaseAdapter;
import com.bravonex.cloudlib.template.task.TemplateCallback;
import com.bravonex.cloudlib.template.task.TemplateHandler;
import com.bravonex.cloudlib.template.task.TemplateLoadResult;
import com.bravonex.cloudlib.template.task.TemplateLoadTask;
import com.bravonex.cloudlib.template.task.TemplateMessageFactory;
import com.bravonex.cloudlib.template.task.TemplateRequest;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.List;

/**
 * The fragment passes itself to its adapter twice, once as click listener and once as share
 * listener, and also serves as the swipe-refresh and load-more listener of its own views.
 */
public class TemplateFragment extends AbstractFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, EndlessRecyclerView.OnLoadMoreListener, ShareCallbackHolder.ShareListener {

    /**
     * Host hooks. onRetry fires on a failed first-page refresh, onItemReady receives this fragment
     * when a failed load leaves the list empty or when stopTiming finds a reload pending, and
     * onEmptyState fires on every setPendingState call made while the fragment is added.
     */
    public interface TemplateFragmentCallback {

        void onRetry();

        void onItemReady(ShareCallbackHolder.ShareListener shareListener);

        void onEmptyState();
    }

    /**
     * Static, so offsets outlive any single fragment instance; keys combine class name and type so
     * tabs do not mix their totals, and releaseAll empties it.
     */
    private static final ScrollOffsetCache offsetCache = new ScrollOffsetCache();

    private TemplateFragmentCallback listener;

    protected TemplateBaseAdapter adapter;

    protected Handler handler;

    private ToponRewardedAdLoader rewardedAdLoader;

    /**
     * Pixel value of 16dp, set in onCreate and used for item spacing, recycler padding and the
     * item width.
     */
    protected int padding;

    /**
     * Half the screen width minus one and a half paddings; for example 1080 px wide with padding
     * 48 gives 540 - 72 = 468.
     */
    protected int itemWidth;

    private boolean isProUser;

    /**
     * Updated only by handleAppendData and passed on to the list footer.
     */
    private boolean hasMore;

    /**
     * Next page to request: reset to 1 on reset loads, incremented after each appended result, and
     * overwritten from the cached page when a saved list is restored.
     */
    private int page = 1;

    private RecyclerView.LayoutManager layoutManager;

    protected TemplateCallback activityCallback;

    protected EndlessRecyclerView recyclerView;

    protected LinearLayout emptyView;

    protected TextView emptyText;

    protected Button getMoreButton;

    protected SwipeRefreshLayout swipeLayout;

    /**
     * Set only by newInstance, before onCreate runs; it drives the subclass choice, the adapter
     * choice, the request feature id and which views allow refresh.
     */
    private int fragmentType;

    /**
     * Sent as the request sub-type id only when the type is 4.
     */
    private int extra;

    private boolean loaded;

    /**
     * Set by markNeedsRefresh and consumed on the next visible reportPageView, where it selects
     * restore-from-cache over a fresh load.
     */
    private boolean pendingRefresh;

    /**
     * Becomes true when a failed load leaves the adapter empty; startTiming re-applies it and
     * stopTiming reads it to re-notify the host.
     */
    private boolean needsReload;

    private TemplateLoadTask loadTask;

    public void setListener(TemplateFragmentCallback listener) {
        this.listener = listener;
    }

    /**
     * Same as the full factory with extra set to 0.
     */
    public static TemplateFragment newInstance(final int type, final TemplateHandler handler,
            final ToponRewardedAdLoader rewardedAdLoader, final TemplateFragmentCallback listener) {
        return newInstance(type, 0, handler, rewardedAdLoader, listener);
    }

    /**
     * Types 3, 2 and 5 get subclasses and every other value gets this class; createAdapter throws
     * for any value outside 0 to 5, so a bad type fails in onCreate rather than here.
     */
    public static TemplateFragment newInstance(final int type, final int extra, final TemplateHandler handler,
            final ToponRewardedAdLoader rewardedAdLoader, final TemplateFragmentCallback listener) {
        TemplateFragment fragment = null;
        switch (type) {
            case 3:
                fragment = new FavouriteFragment();
                break;
            case 2:
                fragment = new LocalFragment();
                break;
            case 5:
                fragment = new FavouriteAndDownloadedFragment();
                break;
            default:
                fragment = new TemplateFragment();
                break;
        }

        // Fields are assigned directly on the new instance, and onCreate depends on fragmentType
        // already being set when it calls createAdapter.
        fragment.fragmentType = type;
        fragment.extra = extra;
        fragment.handler = handler;
        fragment.rewardedAdLoader = rewardedAdLoader;
        fragment.setListener(listener);
        return fragment;
    }

    /**
     * activityCallback stays null when the host activity does not implement TemplateCallback;
     * onClick checks for that before using it.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof TemplateCallback) {
            activityCallback = (TemplateCallback) activity;
        }
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters: padding and itemWidth must exist before the adapter is built, and the
        // adapter must exist before onCreateView, because setupRecyclerView attaches it.
        super.onCreate(savedInstanceState);
        final float width = getResources().getDisplayMetrics().widthPixels;
        padding = UIUtils.dpToPx(getResources(), 16.0F);
        // Subtracting 1.5 paddings per column matches the spacing built in setupRecyclerView: one
        // full padding at each outer edge plus one between the two columns, shared by both.
        itemWidth = ((int) width / 2) - padding * 3 / 2;
        isProUser = ProUtils.isProUser();
        adapter = createAdapter();
        // Paired with unsubscribeEvents in onDestroy, so the subscription spans the whole fragment
        // lifetime, not just the view lifetime.
        subscribeEvents();
    }

    protected TemplateBaseAdapter createAdapter() {
        switch (fragmentType) {
            case 5:
                return new CombinedTemplateAdapter(this, this);
            case 3:
                return new FavouriteTemplateAdapter(this, this);
            case 2:
                return new DownloadedTemplateAdapter(this, this);
            case 1:
            case 4:
                return new HotTemplateAdapter(this, this);
            case 0:
                return new CategoryTemplateAdapter(this, this);
            default:
                throw new IllegalArgumentException("Unknown fragment type!");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Initialize views, layout manager, adapter.
        final View view = inflater.inflate(R.layout.cloudlib_template_fragment, container, false);

        // 48dp pushes the refresh spinner down so it appears below the top edge instead of at it.
        final int offset = UIUtils.dpToPx(getResources(), 48.0F);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.template_swipe_layout);
        swipeLayout.setColorSchemeColors(0xff008000, 0xffff0000, 0xffffa500, 0xffffff00);
        swipeLayout.setProgressViewOffset(false, 0, offset);
        swipeLayout.setOnRefreshListener(this);

        recyclerView = view.findViewById(R.id.template_recyclerview);
        emptyView = view.findViewById(R.id.template_empty_view);
        getMoreButton = view.findViewById(R.id.template_get_more_btn);
        emptyText = view.findViewById(R.id.template_text);
        getMoreButton.setOnClickListener(this);
        // Types 2 and 3 get neither the refresh icon nor a click listener on the empty text, so
        // tapping it there does nothing; other types reload through onClick.
        if (fragmentType != 2 && fragmentType != 3) {
            emptyText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_uploadrefresh);
            emptyText.setCompoundDrawablePadding(UIUtils.dpToPx(getResources(), 5.0F));
            emptyText.setOnClickListener(this);
        }

        // setupRecyclerView re-assigns recyclerView from the view it is given, which here is the
        // same view just found.
        setupRecyclerView(recyclerView);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // For type 4 on the first visit as reported by isFirstVisit, the fragment marks itself
        // user-visible without waiting for a tab switch.
        if (fragmentType == 4 && isFirstVisit()) {
            setUserVisibleHint(true);
        }
    }

    @Override
    protected void reportPageView(final boolean isTrackVisible) {
        // When visible, either restores a saved list or starts a fresh load. For example, with
        // pendingRefresh set, type 0 and a non-empty cache, the cached page and templates go back
        // into the adapter and the list scrolls by the saved offset; with an empty cache, or types
        // 4 and 5, startRefresh runs instead, and that method does nothing for type 5.
        super.reportPageView(isTrackVisible);

        if (!loaded) {
            loaded = true;
        }

        if (isTrackVisible) {
            if (pendingRefresh) {
                List<TemplateInfo> infos = null;
                if (fragmentType == 0 || fragmentType == 1) {
                    // Using cached
                    infos = TemplateManager.getInstance().getCachedTemplates();
                }
                // Types 2 and 3 take this branch without a cached list, so for them only the page
                // number and the scroll position are restored.
                if ((infos != null && !infos.isEmpty())
                        || fragmentType == 2
                        || fragmentType == 3) {
                    page = TemplateManager.getInstance().getCachedPage();
                    if (fragmentType == 0 || fragmentType == 1) {
                        adapter.addTemplates(infos);
                        adapter.notifyDataSetChanged();
                    }
                    // Posting defers the scroll until the newly added items have been laid out;
                    // restoreOffset removes the saved entry, so a second restore would scroll by
                    // 0.
                    if (!DialogUtils.isPostOnAnimationSupported()) {
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollBy(0, offsetCache.restoreOffset(TemplateFragment.this));
                            }
                        });
                    } else {
                        recyclerView.postOnAnimation(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollBy(0, offsetCache.restoreOffset(TemplateFragment.this));
                            }
                        });
                    }
                } else {
                    startRefresh();
                }
            } else {
                startRefresh();
            }
            // Cleared after every visible pass, so the next visible pass loads fresh unless
            // markNeedsRefresh is called again.
            pendingRefresh = false;
        }
    }

    /**
     * Only types 0, 1 and 4 load from the network; for other types this method does nothing.
     * setPendingState(false) clears needsReload and notifies the host before the request goes out.
     */
    private void startRefresh() {
        if (fragmentType == 0
                || fragmentType == 1
                || fragmentType == 4) {
            setPendingState(false);
            requestTemplates(true, false);
            swipeLayout.setEnabled(true);
            swipeLayout.setRefreshing(true);
        }
    }

    /**
     * isReset restarts at page 1 before the request is built, so the first-page flag is true for
     * every reset. Types other than 0, 1 and 4 send feature and sub-type id 0, and the page size
     * is fixed at 20.
     */
    private void requestTemplates(final boolean isReset, final boolean showNetError) {
        if (isReset) {
            page = 1;
        }

        int featureId = 0;
        int subTypeId = 0;
        switch (fragmentType) {
            case 0:
                featureId = 160;
                break;
            case 1:
                featureId = 161;
                break;
            case 4:
                featureId = 163;
                subTypeId = extra;
                break;
        }
        // Posted through sendMessage, so nothing is sent when handler is null.
        sendMessage(handler, 8960,
                TemplateRequest.create(featureId, subTypeId, page, 20,
                        page == 1, true, isReset, showNetError));
    }

    protected void setupRecyclerView(View view) {
        recyclerView = (EndlessRecyclerView) view;
        // Each item gets half a padding on both sides plus a full padding below; added to the
        // recycler's half-padding sides, a padding of 48 gives 24 + 24 = 48 at each outer edge and
        // 24 + 24 = 48 between the columns.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = outRect.right = padding / 2;
                outRect.bottom = padding;
            }
        });
        recyclerView.setPadding(padding / 2, padding, padding / 2, 0);
        // Lets items scroll under the top padding instead of being clipped at it.
        recyclerView.setClipToPadding(false);
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Every vertical scroll delta is added to this fragment's running total, which is
                // clamped at zero; that total is what a later restore scrolls back by.
                offsetCache.addOffset(TemplateFragment.this, dy);
            }
        });
        recyclerView.setOnLadingMoreListener(this);
        recyclerView.setLoadMoreSlop(10);
        recyclerView.setNoMoreText(R.string.cloud_no_more_templates);
        recyclerView.setLoadFailedText(R.string.cloud_common_load_failed);
        recyclerView.setLoadFailedDrawables(0, 0, R.drawable.cloud_lib_loading_gray, 0);
    }

    public TemplateBaseAdapter getTemplateAdapter() {
        return adapter;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    /**
     * A downloaded template posts message 177. Otherwise a gated template (user not pro, value
     * type 0, ads not removed) posts 178 if already unlocked, hands off to the activity if a
     * rewarded ad is cached, shows the no-network dialog when offline, or shows loading and
     * schedules message 9218. Any template that is not gated posts 178 and is logged.
     */
    private void handleTemplateClick(final TemplateInfo template) {
        if (TemplateManager.getInstance().isDownloaded(template)) {
            sendMessage(handler, 8977, TemplateMessageFactory.create(177, template));
        } else {
            if (!isProUser && template.getValueType() == 0 && !AdManager.isAdRemoved()) {
                if (TemplateManager.getInstance().isUnlocked(template)) {
                    sendMessage(handler, 8977, TemplateMessageFactory.create(178, template));
                } else {
                    if (rewardedAdLoader != null && rewardedAdLoader.hasAdInCache()) {
                        activityCallback.onTemplateLoaded(template);
                    } else if (!NetworkUtils.isNetworkConnected(TheApplication.getAppContext())) {
                        NetworkUtils.showNoNetworkDialog(getActivity());
                    } else if (handler != null) {
                        activityCallback.onLoadingChanged(true);
                        final Message message = Message.obtain();
                        message.what = 9218;
                        message.obj = template;
                        // The template rides along as msg.obj and the message is delivered after
                        // 10 seconds unless the handler removes it first.
                        handler.sendMessageDelayed(message, 10000L);
                    }
                }
            } else {
                sendMessage(handler, 8977, TemplateMessageFactory.create(178, template));
                MaterialLog.logResource(2, (byte) 9, template);
            }
        }
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == R.id.template_image_group) {
            // The tag must hold the adapter position as an Integer; a tap whose position no longer
            // maps to a template is ignored.
            final int position = (int) view.getTag();
            TemplateInfo templateInfo = adapter.getTemplate(position);
            if (templateInfo == null) {
                return;
            }

            if (templateInfo.isBundle()) {
                openTemplateGroup(templateInfo);
            } else {
                handleTemplateClick(templateInfo);
            }
        } else if (viewId == R.id.template_favourite_btn
                || viewId == R.id.template_local_btn
                || viewId == R.id.template_get_more_btn) {
            if (activityCallback != null) {
                activityCallback.clickTemplateButton(view);
            }
        } else if (viewId == R.id.template_text) {
            // Reloads from page 1 with network errors shown, and hides the text while the spinner
            // runs.
            if (NetworkUtils.isNetworkConnected(getActivity())) {
                requestTemplates(true, true);
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(true);
                }
                emptyText.setVisibility(View.GONE);
            } else {
                NetworkUtils.showNoNetworkDialog(getActivity());
            }
        }
    }

    private void openTemplateGroup(TemplateInfo info) {
        // A downloaded group opens the bundle screen directly; otherwise a detail dialog is shown
        // under the tag that onActivityResult later looks up, and its use is logged.
        if (TemplateManager.getInstance().isDownloaded(info)) {
            // The group has been downloaded, open bundle.
            openTemplateBundle(info);
        } else {
            // Show a dialog.
            final DialogFragment dialog = TemplateDialogFactory.createGroupDialog(getContext(), info, (byte) 9,
                    new TemplateBundleFragment.OnTemplateClickListener() {
                        @Override
                        public void onTemplateClick(TemplateInfo newInfo) {
                            // A null selection is dropped; a valid one posts message 177, the same
                            // message the downloaded-template click path sends.
                            if (newInfo == null) {
                                return;
                            }
                            sendMessage(handler, 8977, TemplateMessageFactory.create(177, newInfo));
                        }
                    });
            DialogUtils.showDialog(getChildFragmentManager(), dialog, "PostGroupDetaildialog");
            // Material log
            MaterialLog.logUse(2, 9, info.id,
                    GridRankUtils.Resolver.getResourceCategory(info));
        }
    }

    /**
     * Shown under its own tag; a template picked inside it posts the same message 177 as the
     * dialog path.
     */
    private void openTemplateBundle(TemplateInfo info) {
        // Open a bundle screen.
        final TemplateBundleFragment fragment = TemplateBundleFragment.newInstance(info,
                new TemplateBundleFragment.OnTemplateClickListener() {
                    @Override
                    public void onTemplateClick(TemplateInfo newInfo) {
                        if (newInfo == null) {
                            return;
                        }
                        sendMessage(handler, 8977, TemplateMessageFactory.create(177, newInfo));
                    }
                });

        DialogUtils.showDialog(getChildFragmentManager(), fragment, "TemplateBundleFragment");
    }

    @Override
    public void onRetryRequested() {
        // Retries the first page only when a network connection is present; otherwise shows the
        // no-network dialog.
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            startRefresh();
        } else {
            NetworkUtils.showNoNetworkDialog(getActivity());
        }
    }

    public void startTiming() {
        // Re-applies the current needsReload value, which also re-fires onEmptyState on the host.
        setPendingState(needsReload);
    }

    public void stopTiming() {
        // Asks the host to treat this fragment as ready only while a reload is pending from an
        // earlier failed, empty load.
        if (isAdded() && listener != null) {
            if (needsReload) {
                listener.onItemReady(this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clean up views, adapters.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        // Clears needsReload so a recreated view does not inherit a stale reload request.
        setPendingState(false);
    }

    @Override
    public void onDestroy() {
        // Stops the handler, which is cast to TemplateHandler, then posts messages 8999 and 8998
        // to it.
        if (handler != null) {
            ((TemplateHandler) handler).stop();
            sendMessage(handler, 8999, null);
            sendMessage(handler, 8998, null);
        }
        rewardedAdLoader = null;

        // Adapter is released and nulled; onDataLoaded handlers and the event consumer check for
        // null before touching it.
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        unsubscribeEvents();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        requestTemplates(true, true);
    }

    @Override
    public boolean onLoadMore() {
        // Ends the footer's loading state at once, reporting more items available, while no
        // refresh is running; no page request is sent, and it returns false.
        if (recyclerView != null && !swipeLayout.isRefreshing()) {
            recyclerView.onLoadComplete(true);
        }
        return false;
    }

    /**
     * Takes a pooled Message from Message.obtain and does nothing for a null handler.
     */
    protected void sendMessage(Handler handler, int type, Object obj) {
        if (handler != null) {
            final Message msg = Message.obtain();
            msg.what = type;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Removes ad heights from the running offset for ads up to the visible area. It walks ad
     * positions in order and stops at the first one past the last visible item of both columns, or
     * when ad views run out. Example: last visible [10, 11], ads at [4, 14] with views 300 px
     * tall; ad 4 subtracts 300, and ad 14 stops the loop. Type 1 is skipped.
     */
    private void adjustScrollOffset() {
        if (adapter != null && fragmentType != 1) {
            final List<View> adViews = adapter.getAdViews();
            // Adjust the scroll position.
            final int[] lastVisibleItemPostions = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager())
                    .findLastVisibleItemPositions(null);
            final int[] adPositions = adapter.getAdPositions();
            if (adPositions != null && adPositions.length != 0) {
                for (int i = 0; i < adPositions.length; i++) {
                    if (adViews.size() <= i) {
                        break;
                    }
                    if (lastVisibleItemPostions[0] < adPositions[i] &&
                            lastVisibleItemPostions[1] < adPositions[i]) {
                        break;
                    }
                    final View view = adViews.get(i);
                    offsetCache.addOffset(this, -view.getHeight());
                }
            }
        }
    }

    /**
     * Makes the next visible reportPageView restore from cache instead of reloading.
     */
    public void markNeedsRefresh() {
        pendingRefresh = true;
    }

    public void saveScrollState() {
        // For types 0 and 1, saves the page number and list for a later restore. Ad heights are
        // then taken out before saving, so the saved offset excludes them.
        if (adapter != null &&
                (fragmentType == 0
                        || fragmentType == 1)) {
            TemplateManager.getInstance().saveCache(page, adapter.getTemplateList());
        }

        adjustScrollOffset();
        // saveOffset also clears the running totals of every key, not just this fragment's.
        offsetCache.saveOffset(this);
    }

    public static void releaseAll() {
        // Static, so it clears saved scroll state for all fragments as well as the template cache.
        offsetCache.clearAll();
        TemplateManager.getInstance().clearCache();
    }

    public void onDataLoaded(final TemplateLoadResult result) {
        // Results reaching a detached fragment are ignored; replace is checked before success, so
        // a replace result never takes the append path even when it succeeded.
        if (isDetached()) {
            return;
        }

        if (result.replace) {
            handleReplaceData(result);
        } else if (result.success) {
            handleAppendData(result);

        } else {
            handleLoadError(result);
        }
    }

    /**
     * Unlike append, this leaves page, hasMore, the footer and the refresh spinner unchanged.
     */
    private void handleReplaceData(final TemplateLoadResult result) {
        if (adapter != null && result.data instanceof List) {
            if (result.clearOld) {
                adapter.clear();
            }
            adapter.addTemplates((List) result.data);
            adapter.notifyDataSetChanged();
        }
    }

    private void handleAppendData(final TemplateLoadResult result) {
        // hasMore is updated even when data is not a List, but page advances only when an adapter
        // exists and the data is a List.
        hasMore = result.hasMore;
        if (adapter != null && result.data instanceof List) {
            if (result.clearOld) {
                adapter.clear();
            }
            adapter.addTemplates((List) result.data);
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(View.GONE);
            page += 1;
        }
        if (recyclerView != null) {
            recyclerView.onLoadComplete(hasMore);
        }
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * If the adapter is empty and a host is attached, the host takes over: the spinner stops,
     * swipe-refresh is disabled, needsReload is set and the method returns. Otherwise a failure
     * during refresh tells the host to retry when it was for page 1, and a failure while paging
     * marks the footer as failed.
     */
    private void handleLoadError(final TemplateLoadResult result) {
        if (adapter != null) {
            if (adapter.getItemCount() == 0) {
                if (isAdded() && listener != null) {
                    listener.onItemReady(TemplateFragment.this);
                    swipeLayout.setRefreshing(false);
                    swipeLayout.setEnabled(false);

                    needsReload = true;
                    return;
                }
            } else {
                emptyText.setVisibility(View.GONE);
            }
        }
        if (swipeLayout.isRefreshing()) {
            if (isAdded() && listener != null && page == 1) {
                listener.onRetry();
            }
            swipeLayout.setRefreshing(false);
        } else if (recyclerView != null) {
            // recyclerView is null after onDestroyView, so this path runs only with a live view.
            recyclerView.onLoadFailed();
        }
    }

    // Keeps scroll offsets per fragment class and type so the list position can be restored.
    private static class ScrollOffsetCache {
        /**
         * offsets holds running totals per key; savedOffsets holds one snapshot per key, taken by
         * saveOffset and consumed by restoreOffset.
         */
        private final HashMap<String, Integer> offsets = new HashMap<>();
        private final HashMap<String, Integer> savedOffsets = new HashMap<>();

        private String keyOf(final TemplateFragment fragment) {
            // For example the base class with type 0 gives "TemplateFragment-0", and a
            // FavouriteFragment with type 3 gives "FavouriteFragment-3".
            return fragment.getClass().getSimpleName() + "-" + fragment.fragmentType;
        }

        /**
         * Starts from 0 for an unseen key and clamps at zero, so scrolling up past the top cannot
         * go negative: 100 followed by -150 stores 0.
         */
        private void addOffset(final TemplateFragment fragment, final int interval) {
            final String key = keyOf(fragment);
            Integer offset = offsets.get(key);
            if (offset == null) {
                offset = 0;
            }
            offset += interval;
            if (offset < 0) {
                offset = 0;
            }
            offsets.put(key, offset);
        }

        private void saveOffset(final TemplateFragment fragment) {
            final String key = keyOf(fragment);
            // Stores null when no scroll was recorded; restoreOffset treats that the same as a
            // missing entry.
            savedOffsets.put(key, offsets.get(key));
            offsets.clear();
        }

        /**
         * One-shot: the entry is removed when read, and 0 is returned when nothing was saved.
         */
        private int restoreOffset(final TemplateFragment fragment) {
            final String key = keyOf(fragment);
            Integer offset = savedOffsets.remove(key);
            if (offset != null) {
                return offset;
            }
            return 0;
        }

        private void clearAll() {
            offsets.clear();
            savedOffsets.clear();
        }
    }

    public int getFragmentType() {
        return fragmentType;
    }

    /**
     * Held from subscribeEvents in onCreate until unsubscribeEvents in onDestroy.
     */
    private Disposable subscription;

    private void subscribeEvents() {
        // Events are delivered on the main thread; only holders carrying a TemplateInfo make the
        // adapter refresh its item states, and the error and completion handlers ignore their
        // signals.
        subscription = RxBus.getInstance().observe(ResourceInfoHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResourceInfoHolder>() {
                    @Override
                    public void accept(ResourceInfoHolder infoHolder) throws Exception {
                        if (infoHolder.getResourceInfo() instanceof TemplateInfo) {
                            // Ask adapter to refresh states.
                            if (adapter != null) {
                                adapter.refresh();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {

                    }
                });
    }

    private void unsubscribeEvents() {
        // The null guard makes a second call do nothing; the subscription is handed to
        // DisposableManager before it is disposed and cleared.
        if (subscription == null) {
            return;
        }
        DisposableManager.add(subscription);
        subscription.dispose();
        subscription = null;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable Intent data) {
        // Request code 10001 is forwarded to the group dialog found by the tag used in
        // openTemplateGroup, if it is still shown, before the normal handling.
        if (requestCode == 10001) {
            final Fragment fragment = getChildFragmentManager().findFragmentByTag("PostGroupDetaildialog");
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setPendingState(boolean needsReload) {
        // Does nothing unless the fragment is added and a host is set; in that case needsReload is
        // left unchanged.
        if (isAdded() && listener != null) {
            this.needsReload = needsReload;
            listener.onEmptyState();
        }
    }
}
