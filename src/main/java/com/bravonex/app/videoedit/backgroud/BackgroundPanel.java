/*
 * Builds and drives a background picker: a tab strip paired with a pager whose pages come from
 * BgPagerAdapter. The constructor inflates the layout once with only the fixed leading pages.
 * loadBackgrounds then shows a progress bar, reads the local resource list on BackgroundThread,
 * and starts a fetch whose result WeakPanelListener delivers to onBackgroundsLoaded on the main
 * thread. That method filters the list, rebuilds the pages and tab views, and moves the pager back
 * to the remembered package. Pager positions are list indices plus two, since position 0 is the
 * off icon page and 1 the color page; mCurrentPackageName carries the selection across reloads.
 */
package com.bravonex.app.videoedit.backgroud;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.BgTabLayout;
import com.bravonex.app.R;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.resources.bg.BackgroundResourcesList;
import com.bravonex.app.resources.bg.BackgroundResourcesManager;
import com.bravonex.app.videoedit.backgroud.widget.BgViewPager;
import com.bravonex.baselib.BackgroundThread;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.resources.ResourceCallback2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.List;

public class BackgroundPanel {

    /**
     * Local resource list, set on BackgroundThread by loadTask or in onBackgroundsLoaded if still
     * null; createTabView uses it to decide whether a background counts as downloaded.
     */
    private List<BackgroundResourcesInfo> mResources;
    private Context                       mContext;
    private BgAdapter.Callback            mCallback;
    private BgTabLayout                    mTabLayout;
    private BgViewPager                   mViewPager;
    private View                          mRootView;
    private BgPagerAdapter                mBgAdapter;
    private ProgressBar                   mProgressBar;
    /**
     * Backgrounds shown as pages after the two fixed ones; it starts empty, so the first adapter
     * holds only the off and color pages.
     */
    private BackgroundResourcesList       mBgList = new BackgroundResourcesList();
    /**
     * Package of the selected background page, or empty for the first two pages;
     * onBackgroundsLoaded uses it to restore the position after a reload.
     */
    private String                        mCurrentPackageName = "";

    /**
     * Held in a field so release() can cancel this same Runnable if it is still queued.
     */
    private Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            mResources = BackgroundResourcesManager.getInstance().getResourceList();
        }
    };

    private final WeakPanelListener mListener;

    /**
     * Static and weakly referencing the panel, so a fetch still in flight does not keep the panel
     * reachable; once the panel is collected, results are dropped.
     */
    private static final class WeakPanelListener implements ResourceCallback2<BackgroundResourcesList> {
        private final WeakReference<BackgroundPanel> panelRef;

        private WeakPanelListener(BackgroundPanel panel) {
            panelRef = new WeakReference<>(panel);
        }

        @Override
        public void onSuccess(final BackgroundResourcesList list) {
            // Hands the loaded list to the panel on the main thread rather than
            // on the caller's thread.
            Completable.complete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onComplete() {
                        if (panelRef != null && panelRef.get() != null) {
                            panelRef.get().onBackgroundsLoaded(list);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onError(int taskId, Exception error) {
            // A null list only hides the progress bar on the main thread; current pages stay.
            onSuccess(null);
        }
    }

    /**
     * setupViews reads mContext and mCallback, so both are assigned before it runs.
     */
    public BackgroundPanel(Context context, BgAdapter.Callback callback, boolean fullScreenPreview) {
        mListener = new WeakPanelListener(this);
        mContext = context;
        mCallback = callback;
        setupViews(fullScreenPreview);
    }

    /**
     * Cancels a pending loadTask and drops the pager, tab and context references; mBgAdapter,
     * mRootView and mProgressBar stay, and the null checks in onBackgroundsLoaded then skip the
     * pager and tab work.
     */
    public void release() {
        if (loadTask != null) {
            BackgroundThread.getInstance()
            .cancel(loadTask);
        }
        if (mViewPager != null) {
            mViewPager = null;
        }
        if (mTabLayout != null) {
            mTabLayout.clearOnTabSelectedListeners();
            mTabLayout = null;
        }
        if (mContext != null) {
            mContext = null;
        }
    }

    public View getView() {
        return mRootView;
    }

    public void releasePages() {
        if (mBgAdapter != null) {
            mBgAdapter.releasePages();
        }
    }

    /**
     * A null or empty package keeps the previous selection. Both loads start together: loadTask
     * refreshes mResources in the background while fetchResources reports to mListener, and
     * onBackgroundsLoaded reads mResources itself if loadTask has not set it yet.
     */
    public void loadBackgrounds(String currentPackage) {
        if (!TextUtils.isEmpty(currentPackage)) {
            mCurrentPackageName = currentPackage;
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        BackgroundThread.getInstance()
                .post(loadTask);
        BackgroundResourcesManager.getInstance().fetchResources(
                                                        3,
                                                        0,
                                                        20,
                                                        true,
                                                        BackgroundResourcesList.class,
                                                        mListener);
    }

    /**
     * Runs once from the constructor; fullScreenPreview only stretches the pager to MATCH_PARENT
     * height.
     */
    private void setupViews(boolean fullScreenPreview) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.bg_fragment_layout, null, true);
        mViewPager = view.findViewById(R.id.bg_viewpager);
        if (fullScreenPreview) {
            mViewPager.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        mTabLayout = view.findViewById(R.id.bg_viewpager_tab);
        mProgressBar = view.findViewById(R.id.bg_progress);
        mTabLayout.setupWithViewPager(mViewPager);
        view.findViewById(R.id.bg_store)
                .setOnClickListener(v -> onStoreClicked(v));

        // With permission the title bar is hidden. Otherwise it gets a title, a check button that
        // calls onRefresh, and an invisible cancel button wired to onPageReady.
        if (mCallback != null && mCallback.hasPermission()) {
            view.findViewById(R.id.title_bar).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.title)).setText(R.string.background_text);
            view.findViewById(R.id.btn_check).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback != null) {
                        mCallback.onRefresh();
                    }
                }
            });
            View cancelButton = view.findViewById(com.bravonex.cloudlib.R.id.btn_cancel);
            cancelButton.setVisibility(View.INVISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback != null) {
                        mCallback.onPageReady();
                    }
                }
            });
        }

        // mBgList is still the empty initial list here, so the adapter starts with just the off
        // and color pages, and any tabs get views for those alone.
        mBgAdapter = new BgPagerAdapter(mContext, mBgList, mCallback);
        if (mTabLayout != null) {
            for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                mTabLayout.getTabAt(i).setCustomView(mBgAdapter.createTabView(mResources, i));
            }
        }
        mViewPager.setAdapter(mBgAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                if (mViewPager != null) {
                    mViewPager.setAllowedSwipeDirection(i == 1 ? BgViewPager.SwipeDirection.RIGHT : BgViewPager.SwipeDirection.ALL);
                }
                if (mBgAdapter != null) {
                    // Positions 0 and 1 map to an empty name, so selecting the off or color page
                    // clears the remembered package.
                    mCurrentPackageName = getPackageNameAt(i);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Opens on the color page.
        mViewPager.setCurrentItem(1);
        mRootView = view;
    }

    private void onStoreClicked(View v) {
        if (mCallback != null) {
            mCallback.onPreviewClicked();
        }
    }

    /**
     * Runs on the main thread when called through WeakPanelListener. The progress bar is hidden
     * before the null check, so a failed fetch also clears it.
     */
    public void onBackgroundsLoaded(BackgroundResourcesList list) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }

        if (list == null) {
            return;
        }
        if (mResources == null) {
            mResources = BackgroundResourcesManager.getInstance().getResourceList();
        }
        // When offline, type-2 items are dropped before pages are built, so page positions follow
        // the filtered list rather than the fetched one.
        mBgList = filterBackgrounds(list);
        if (mBgAdapter != null) {
            mBgAdapter.setBackgrounds(mBgList);
            if (mTabLayout != null) {
                // The tab layout's first child is taken as the tab strip, whose children line up
                // with the tabs; that is how each tab's padding is cleared.
                LinearLayout layout = (LinearLayout) mTabLayout.getChildAt(0);
                for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                    mTabLayout.getTabAt(i).setCustomView(mBgAdapter.createTabView(mResources, i));
                    View ll_tab = layout.getChildAt(i);
                    ll_tab.setPadding(0, 0, 0, 0);
                }
                layout.setEnabled(false);
                // Tab 0 is the off page: tapping it clears the selection on every page and then
                // tells the callback.
                layout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        releasePages();
                        if (mCallback != null) {
                            mCallback.onSelectionCleared();
                        }
                    }
                });
                mTabLayout.setTabMode(BgTabLayout.MODE_SCROLLABLE);
            }
        }

        // Example: if mCurrentPackageName matches mBgList index 3, target becomes 5; with no name
        // or no match it stays on the color page at 1.
        int target = 1;
        if (!TextUtils.isEmpty(mCurrentPackageName)) {
            target = findPagePosition(mCurrentPackageName);
        }

        if (mViewPager != null) {
            mViewPager.setCurrentItem(target);
        }
    }

    /**
     * Maps a package to its pager position as list index plus two, so index 0 becomes page 2; an
     * unknown or empty package falls back to 1, the color page.
     */
    private int findPagePosition(String currentPackage) {
        if (mBgList != null && !TextUtils.isEmpty(currentPackage)) {
            for (int i = 0; i < mBgList.size(); i++) {
                if (currentPackage.equals(mBgList.get(i).packageName)) {
                    // one offset for color page; one offset for none tab
                    return i + 1 + 1;
                }
            }
        }
        return 1;
    }

    /**
     * Inverse of findPagePosition: page 4 gives list index 2; pages 0 and 1, or any page past the
     * list, give an empty name.
     */
    private String getPackageNameAt(int pos) {
        int position = pos - 1 - 1;
        if (mBgList != null && position >= 0 && position < mBgList.size()) {
            return mBgList.get(position).packageName;
        }
        return "";
    }

    /**
     * Keeps the list's order. When NetworkUtils reports no network, each item with type 2 is
     * dropped; with a network nothing is. A null input returns null, but onBackgroundsLoaded
     * returns before calling this with null.
     */
    private BackgroundResourcesList filterBackgrounds(BackgroundResourcesList list) {
        if (list == null) {
            return null;
        }
        BackgroundResourcesList filterList = new BackgroundResourcesList();
        for (BackgroundResourcesInfo item : list) {
            if (!NetworkUtils.isNetworkAvailable() && item.type == 2) {
                continue;
            }
            filterList.add(item);
        }
        return filterList;
    }
}
