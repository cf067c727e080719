/*
 * Tracks whether the page is really on screen by joining three signals into one pageShown state:
 * resume and pause, the user-visible hint, and the hidden flag. Every signal goes through
 * setPageShown, which ignores repeats, so reportPageView runs once per real change and the shown
 * time adds up across visits.
 */
package com.bravonex.baselib.common;

public abstract class AbstractFragment extends CommonBaseFragment {
    private boolean pageShown;
    private boolean visited;
    private long shownAt;
    private long shownDuration;

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint() && !isHidden()) {
            setPageShown(true);
        }
    }

    @Override
    public void onPause() {
        setPageShown(false);
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before resume the hint is only stored; onResume reads it later and catches up.
        if (isResumed()) {
            setPageShown(isVisibleToUser);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) {
            setPageShown(!hidden);
        }
    }

    private void setPageShown(boolean shown) {
        if (shown == pageShown) {
            return;
        }
        pageShown = shown;
        reportPageView(shown);
        if (shown) visited = true;
    }

    /**
     * A subclass that overrides this must call super, or the shown duration stops growing.
     */
    protected void reportPageView(boolean isShown) {
        if (isShown) {
            shownAt = System.currentTimeMillis();
        } else if (shownAt > 0) {
            shownDuration += System.currentTimeMillis() - shownAt;
            shownAt = 0;
        }
    }

    /** True until the page has been shown once. */
    public boolean isFirstVisit() {
        return !visited;
    }

    public boolean isPageShown() {
        return pageShown;
    }

    public long getPageShownDuration() {
        return shownDuration;
    }
}
