/*
 * Drives video autoplay items for a scrolling list. The constructor turns the type flags into
 * SingleItem and PlayAllItem instances, asks the subclass for a position provider, and wraps the
 * view in a ScrollTarget. checkAndPlay registers the internal scroll callback, then plays at once
 * or after the next layout. From then on, each idle scroll state plays all items and each reported
 * scroll passes the last state to them. release stops the items and unregisters the scroll
 * listener.
 */
package com.bravonex.cloudlib.sns.videolist.autoplay;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.cloudlib.sns.videolist.autoplay.item.AutoPlayItem;
import com.bravonex.cloudlib.sns.videolist.autoplay.item.PlayAllItem;
import com.bravonex.cloudlib.sns.videolist.autoplay.item.SingleItem;
import com.bravonex.cloudlib.sns.videolist.autoplay.provider.PositionProvider;
import com.bravonex.cloudlib.sns.videolist.autoplay.provider.SizeProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AutoPlayHelper<V extends View> {
    private ScrollTarget target;
    private List<AutoPlayItem> listeners = new ArrayList<>();
    /**
     * Taken from the scrollY argument and used as a list position. Visible positions before it are
     * skipped when checkAndPlay picks the child to measure.
     */
    private int startPosition = 0;

    private PositionProvider positionProvider = null;
    private SizeProvider sizeProvider = null;
    private final int[] typeFlags;
		private ScrollCallback scrollCallback = new ScrollCallback() {
				// Stays -1 until the first state change, and onScrolled ignores the items until
				// then.
				private int lastState = -1;

				@Override
				public void onScrollStateChanged(ViewGroup viewGroup, int newState) {
					lastState = newState;
					// VideoScrollListener maps the RecyclerView idle state to 0, the same value as
					// this constant, so settling or stopping by hand both end in playAll.
					if (newState == RecyclerView.SCROLL_STATE_IDLE) {
						playAll();
					}
					if (externalCallback != null) {
						externalCallback.onScrollStateChanged(viewGroup, newState);
					}
				}

				@Override
				public void onScrolled(ViewGroup viewGroup, int firstIndex, int spanIndex, int totalCount) {
					if (externalCallback != null) {
						externalCallback.onScrolled(viewGroup, firstIndex, spanIndex, totalCount);
					}
					if (lastState == -1) {
						return;
					}
					// Each change in first index, span or count sends the last known scroll state
					// to every item.
					Iterator<? extends AutoPlayItem> iter = listeners.iterator();
					while (iter.hasNext()) {
						AutoPlayItem item = iter.next();
						item.onScrollStateChanged(lastState);
					}
				}
		};

    private ScrollCallback externalCallback = null;

    public interface ScrollCallback {
        void onScrollStateChanged(ViewGroup recyclerView, int newState);
        void onScrolled(ViewGroup recyclerView, int firstVisiblePosition, int visibleCount, int totalCount);
    }

    /**
     * setup calls the abstract createPositionProvider and createTarget while this superclass
     * constructor runs, so subclass implementations cannot rely on their own instance fields being
     * initialised yet.
     */
    public AutoPlayHelper(V target, SizeProvider sizeProvider, int scrollY, int... type) {
        super();
        this.typeFlags = type;
        setup(target, createPositionProvider(target), sizeProvider,
            scrollY);
    }

    private void setup(V listView, PositionProvider positionProvider, SizeProvider sizeProvider,
                       int scrollY) {
        startPosition = scrollY;
        listeners.clear();
        // If any of these is null, no items are built and the providers stay null, which makes
        // checkAndPlay do nothing; the target is still created.
        if (positionProvider != null && sizeProvider != null && typeFlags != null) {
            this.positionProvider = positionProvider;
            this.sizeProvider = sizeProvider;
            SingleItem singleItem = null;
            PlayAllItem playAllItem = null;
            // 2 builds one SingleItem, 1 builds a PlayAllItem without full mode, and 4 builds one
            // with full mode or switches the existing one to full. Repeats and other values add
            // nothing. Both {1, 4} and {4, 1} end with one PlayAllItem in full mode.
            for (int flag : typeFlags) {
                switch (flag) {
                    case 2:
                        if (singleItem == null) {
                            singleItem = new SingleItem(sizeProvider, positionProvider);
														listeners.add(singleItem);
                        }
                        break;
                    case 1:
                        if (playAllItem == null) {
                            playAllItem = new PlayAllItem(sizeProvider, positionProvider, false);
                            listeners.add(playAllItem);
                        }
                        break;
                    case 4:
                        if (playAllItem == null) {
                            playAllItem = new PlayAllItem(sizeProvider, positionProvider, true);
                            listeners.add(playAllItem);
                        } else {
                            playAllItem.setAllowFull(true);
                        }
                        break;
                }
            }
        }
        this.target = createTarget(listView);
    }

    public void checkAndPlay() {
        if (target != null && positionProvider != null && sizeProvider != null) {
            int first = positionProvider.getFirstVisiblePosition();
            int last = positionProvider.getLastVisiblePosition();
            boolean play = false;
            // With startPosition 1, first 0 and last 5, position becomes 2 and the child at index
            // 2 is measured. With first 3 or more, the child at index 0 is measured.
            if (last >= startPosition) {
                int position = first;
                if (position < startPosition) {
                    position = startPosition + 1;
                }
                View firstView = positionProvider.getChildAt(position - first);
                int threshold = sizeProvider.getThreshold();
                // A threshold of 0 plays at once. A positive threshold plays only once the chosen
                // child is laid out with non-zero height. Any other case waits for layout.
                if ((threshold == 0)
                        || (threshold > 0 && last >= 0 && firstView != null && firstView.getHeight() > 0)) {
                    play = true;
                }
            }

            // Registered on every call; RecyclerAutoPlayHelper's target removes before adding, so
            // repeated calls leave one registration.
            target.addScrollListener(scrollCallback);

            if (play) {
                playAll();
            } else {
                waitForLayout();
            }
        }
    }

    public void release() {
        stopAll();
        target.removeScrollListener();
    }

    public void stopAll() {
        Iterator<? extends AutoPlayItem> iter = listeners.iterator();
        while (iter.hasNext()) {
            AutoPlayItem item = iter.next();
            item.stop();
        }
    }

    public void waitForLayout() {
        // Plays once on the first layout pass after registration. laidOut stops later passes from
        // replaying on platforms where the listener is not removed.
        target.addLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean laidOut = false;

            @Override
            public void onGlobalLayout() {
                if (!laidOut) {
                    playAll();
                    if (target != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        target.removeLayoutListener(this);
                    }
                    laidOut = true;
                }
            }
        });
    }

    public void playAll() {
        Iterator<? extends AutoPlayItem> iter = listeners.iterator();
        while (iter.hasNext()) {
            AutoPlayItem item = iter.next();
            item.play(true);
        }
    }

    /**
     * Clear listeners
     */
    public void reset() {
        // setup runs only from the constructor, so once cleared the items are not rebuilt, and
        // playAll and stopAll then do nothing.
        listeners.clear();
        externalCallback = null;
    }

    protected abstract PositionProvider createPositionProvider(V view);

    public abstract ScrollTarget createTarget(V view);

    /**
     * Abstracts the scrolling view so this class only registers scroll and layout listeners
     * through it.
     */
    protected static interface ScrollTarget {
        void addScrollListener(ScrollCallback onScrollListener);

        void removeScrollListener();

        void addLayoutListener(ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener);

        void removeLayoutListener(ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener);
    }
}
