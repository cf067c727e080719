/*
 * Binds AutoPlayHelper to a RecyclerView. The raw-typed View overrides cast to RecyclerView and
 * delegate to typed overloads. The position provider is chosen by layout manager type. The scroll
 * target wraps one lazily built VideoScrollListener plus the view tree observer's global layout
 * listeners.
 */
package com.bravonex.cloudlib.sns.videolist.autoplay;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bravonex.cloudlib.sns.videolist.autoplay.provider.LinearPositionProvider;
import com.bravonex.cloudlib.sns.videolist.autoplay.provider.PositionProvider;
import com.bravonex.cloudlib.sns.videolist.autoplay.provider.SizeProvider;
import com.bravonex.cloudlib.sns.videolist.autoplay.provider.StaggeredPositionProvider;

public class RecyclerAutoPlayHelper
		extends com.bravonex.cloudlib.sns.videolist.autoplay.AutoPlayHelper {
	@Override
	public ScrollTarget createTarget(View view) {
		// The cast throws for any other view, but this class's constructor only accepts a
		// RecyclerView.
		return createTarget((RecyclerView) view);
	}

	@Override
	protected PositionProvider createPositionProvider(View view) {
		return createPositionProvider((RecyclerView) view);
	}

	public RecyclerAutoPlayHelper(SizeProvider sizeProvider, RecyclerView recyclerView, int scrollY, int... type) {
		super(recyclerView, sizeProvider, scrollY, type);
	}

	protected PositionProvider createPositionProvider(RecyclerView view) {
		PositionProvider provider = null;
		RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
		// Layout managers that are neither linear nor staggered give no provider, which leaves the
		// helper inert. The layout manager must be set before construction, since it is read
		// during the superclass constructor.
		if (layoutManager instanceof LinearLayoutManager) {
			provider = new LinearPositionProvider(
					(LinearLayoutManager) layoutManager, view);
		} else if (layoutManager instanceof StaggeredGridLayoutManager) {
			provider = new StaggeredPositionProvider(
					(StaggeredGridLayoutManager) layoutManager, view);
		}
		return provider;
	}

	public ScrollTarget createTarget(final RecyclerView recyclerView) {
		return new ScrollTarget() {
			VideoScrollListener scrollListener;

			@Override
			public void addScrollListener(ScrollCallback onScrollListener) {
				// The staggered flag is read once, so the layout manager's type must not change
				// after the first registration, or the listener's cast in onScrolled fails.
				if (scrollListener == null) {
					// Built to match the current layout manager, and bound to the first callback passed in;
					// later callbacks are ignored.
					scrollListener = new VideoScrollListener(
							recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager,
							onScrollListener);
				}
				// Removing before adding keeps exactly one registration when checkAndPlay runs
				// more than once.
				recyclerView.removeOnScrollListener(scrollListener);
				recyclerView.addOnScrollListener(scrollListener);
			}

			@Override
			public void removeScrollListener() {
				if (scrollListener != null) {
					recyclerView.removeOnScrollListener(scrollListener);
				}
			}

			@Override
			public void addLayoutListener(ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
			}

			@Override
			public void removeLayoutListener(
					ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
				// Below JELLY_BEAN the listener stays registered; AutoPlayHelper's laidOut flag
				// keeps it from replaying.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					recyclerView.getViewTreeObserver()
							.removeOnGlobalLayoutListener(onGlobalLayoutListener);
				}
			}

		};
	};
}
