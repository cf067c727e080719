/*
 * Offers transition styles as a horizontal row, marks the style in use, and applies a new style
 * when an item is tapped. transitionItems is indexed by MvType ordinal, and each item view's id is
 * set to its position, so a tapped view's id maps straight to its array slot and MvType.
 * selectedIndex uses the same index. getView fills itemView and titleView on each TransitionItem,
 * and selectCurrentTransition, onItemClick and the styling methods read those fields.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bravonex.app.video.AdapterContainer;
import com.bravonex.app.video.HorizontalScrollViewEx;
import com.bravonex.app.video.HorizontalViewEx;
import com.bravonex.app.video.TransitionItem;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.videolib.core.MvTypeUtils;
import com.bravonex.videolib.model.MvType;

import java.lang.ref.WeakReference;

public class FragmentVideoTransitionList extends CommonBaseFragment
        implements AdapterView.OnItemClickListener {
    public static final String TAG = FragmentVideoTransitionList.class.getSimpleName();
	/**
	 * Filled in onCreate; slots with no entry stay null and getView returns null for them.
	 */
	protected TransitionItem[] transitionItems = null;

	/**
	 * Index of the selected style; -1 until selectCurrentTransition runs.
	 */
	protected int selectedIndex = -1;
	protected View contentView = null;
	protected LayoutInflater inflater = null;

	protected ActivityCleaner videoEditor;
	protected EditorActivity editorActivity;

	/**
	 * Display width in pixels, used to scroll a tapped item fully on screen.
	 */
	private int screenWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built in onCreate so the adapter has data when the view is created.
		initTransitions();
    }

	protected void initTransitions() {
		// Sized by the ordinal of MvType.Count, giving a slot to every type before it; only eight
		// slots are filled.
		transitionItems = new TransitionItem[MvType.Count.ordinal()];

		// Arguments: type, title string, icon, and an unmarked flag.
		transitionItems[MvType.OFF.ordinal()] = new TransitionItem(
				MvType.OFF,
				R.string.video_transition_title_off,
				R.drawable.icon_transition_off,
				false);

		transitionItems[MvType.SHUFFLE.ordinal()] = new TransitionItem(
				MvType.SHUFFLE,
				R.string.video_transition_title_shuffle,
				R.drawable.transition_shuffle,
				false);
		transitionItems[MvType.POP.ordinal()] = new TransitionItem(
				MvType.POP,
				R.string.video_transition_title_pop,
				R.drawable.transition_01,
				false);
		transitionItems[MvType.PUSH.ordinal()] = new TransitionItem(
				MvType.PUSH,
				R.string.video_transition_title_push,
				R.drawable.transition_02,
				false);
		transitionItems[MvType.FLOP.ordinal()] = new TransitionItem(
				MvType.FLOP,
				R.string.video_transition_title_flop,
				R.drawable.transition_03,
				false);
		transitionItems[MvType.COVER.ordinal()] = new TransitionItem(
				MvType.COVER,
				R.string.video_transition_title_cover,
				R.drawable.transition_04,
				false);

		transitionItems[MvType.DISSOLVE.ordinal()] = new TransitionItem(
				MvType.DISSOLVE,
				R.string.video_transition_title_dissolve,
				R.drawable.transition_05,
				false);
		transitionItems[MvType.FLICK.ordinal()] = new TransitionItem(
				MvType.FLICK,
				R.string.video_transition_title_flick,
				R.drawable.transition_06,
				false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (this.contentView != null) {
			if (this.contentView instanceof HorizontalScrollViewEx) {
				((HorizontalScrollViewEx) contentView).releaseViews();
				this.contentView = null;
			} else if (this.contentView instanceof HorizontalViewEx) {
				((HorizontalViewEx) contentView).releaseViews();
				this.contentView = null;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		editorActivity = (EditorActivity) getActivity();
		// Returns no view at all when the current editor is not an ActivityCleaner.
		if (!(editorActivity.currentEditor instanceof ActivityCleaner)) {
			return null;
		}
		videoEditor = ((ActivityCleaner) editorActivity.currentEditor);

		this.inflater = inflater;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		// The root of getLayoutId's layout is cast to AdapterContainer below, so it must implement
		// it.
		this.contentView = this.inflater.inflate(this.getLayoutId(), container, false);

		AdapterContainer adapterContainer = (AdapterContainer) contentView;

		adapterContainer.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return transitionItems == null ? 0 : transitionItems.length;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled view is returned unchanged, because each item's view is built once
				// and kept on its TransitionItem.
				View retView = convertView;
				if (retView != null) {
					return retView;
				}
				TransitionItem item = transitionItems[position];
				if (item == null) {
					return null;
				}
				item.itemView = inflater.inflate(getItemLayoutId(), null);
				item.titleView = (TextView) item.itemView.findViewById(R.id.video_transition_item_title);
				item.titleView.setText(item.titleResId);
				item.titleView.setCompoundDrawablesWithIntrinsicBounds(0, item.iconResId, 0, 0);
				item.markView = (ImageView) item.itemView.findViewById(R.id.video_transition_item_mark);
				item.markView.setVisibility(item.isMarked ? View.VISIBLE : View.GONE);
				// The id is the position, which onItemClick reads back as the transition index.
				item.itemView.setId(position);
				return item.itemView;
			}
		});
		adapterContainer.setOnItemClickListener(this);
		selectCurrentTransition(container);

		return contentView;
	}

	/**
	 * ONE_LOVE and CHRISTMAS show as OFF. Shuffle is never marked selected; instead its icon
	 * switches to the repeat icon.
	 */
	protected void selectCurrentTransition(ViewGroup parent) {
        boolean isShuffle = false;
		MvType actualMvType = ImageContainer.getInstance().getCurrentPhotoMVType();
		if (actualMvType == MvType.ONE_LOVE
				|| actualMvType == MvType.CHRISTMAS) {
			selectedIndex = transitionItems[MvType.OFF.ordinal()]
									.itemView.getId();
			actualMvType = MvType.OFF;

		} else {
			selectedIndex = transitionItems[actualMvType.ordinal()]
									.itemView.getId();
		}
		if (actualMvType != MvType.SHUFFLE) {
			transitionItems[actualMvType.ordinal()]
						.itemView.setSelected(true);
		}
		isShuffle = (actualMvType == MvType.SHUFFLE);

		updateShuffleIcon(isShuffle);
	}

	/**
	 * Takes an MvType ordinal; true only when the editor's item count is at most that type's
	 * maximum image count.
	 */
	protected boolean isTransitionAvailable(int selectedIndex) {
		return videoEditor != null && videoEditor.timelineItems != null &&
				videoEditor.timelineItems.length <= MvTypeUtils.getMaxImageCount(MvType.values()[selectedIndex]);
	}

	/**
	 * An unavailable style gets the faded text color and its icon at alpha 50 of 255; an available
	 * one gets full color and alpha 255.
	 */
	protected void updateItemStyle(int transitionItem) {
		Drawable drawable = getResources()
                .getDrawable(transitionItems[transitionItem].iconResId);
        if (!isTransitionAvailable(transitionItem)) {
        	transitionItems[transitionItem].titleView
					.setTextColor(getResources().getColor(R.color.text_white_alpha));
        	if (drawable != null) {
        		drawable.setAlpha(50);
        		transitionItems[transitionItem].titleView
                        .setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        	}
        } else {
        	transitionItems[transitionItem].titleView.setTextColor(getResources().getColor(R.color.text_white));
        	if (drawable != null) {
        		drawable.setAlpha(255);
        		transitionItems[transitionItem].titleView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        	}
        }
	}

	protected void updateShuffleIcon(boolean isShuffle) {
        final int index = MvType.SHUFFLE.ordinal();
        // Shows the repeat-shuffle icon while shuffle is active, otherwise the item's own icon.
        final Drawable shuffleIcon = getResources().getDrawable(isShuffle ?
                R.drawable.transition_shuffle_again : transitionItems[index].iconResId);
        if (shuffleIcon != null) {
            transitionItems[index].titleView
                    .setCompoundDrawablesWithIntrinsicBounds(null, shuffleIcon, null, null);
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// scroll the clicked item fully into view
		if (contentView instanceof HorizontalScrollViewEx) {
			int unitWidth = view.getWidth();
			// Space between the item's right edge and the screen's right edge. Example: screen
			// 1080, container left 0, item right 1100, scrollX 100 gives 80; with width 150 the
			// row scrolls right by 70.
			int totalToRight = screenWidth - contentView.getLeft() - (view.getRight() - contentView.getScrollX());
			if (totalToRight < unitWidth) {
				((HorizontalScrollViewEx) contentView).smoothScrollBy(unitWidth - totalToRight, 0);
			} else {
				// Item's left edge relative to the visible start; for example left 120 with
				// scrollX 100 gives 20, so the row scrolls by -130.
				int totalToLeft = view.getLeft() - contentView.getScrollX();
				if (totalToLeft < unitWidth) {
					((HorizontalScrollViewEx) contentView).smoothScrollBy(totalToLeft - unitWidth, 0);
				}
			}
		}

		//select new transition
		int selectingItem = view.getId();
		try {
			// Tapping the selected style again does nothing, except for shuffle, which is applied
			// again.
			if (selectedIndex == selectingItem && selectingItem != MvType.SHUFFLE.ordinal()) {
				return;
			}

            boolean isShuffle = false;
            // Styles with an image limit are refused, with a toast naming the maximum, when the
            // editor holds more items.
            if (MvTypeUtils.hasImageLimit(MvType.values()[selectingItem])) {
                if (!isTransitionAvailable(selectingItem)) {
                    ToastUtils.showToast(new WeakReference<Context>(getActivity()), getString(R.string
                            .transition_support_images_limit,
                            MvTypeUtils.getMaxImageCount(MvType.values()[selectingItem])));
                    return;
                }
			}

			// Clears the old mark; selectedIndex uses the same indexing as the view ids.
			transitionItems[selectedIndex].itemView.setSelected(false);

			selectedIndex = selectingItem;
			isShuffle = (MvType.SHUFFLE.ordinal() == selectingItem);
			if (!isShuffle) {
				transitionItems[selectingItem].itemView.setSelected(true);
			}

			updateShuffleIcon(isShuffle);

			if (videoEditor != null) {
				// Passes the chosen type to the editor before the activity is told.
				videoEditor.setTransitionType(MvType.values()[selectingItem], true);
			}

			((EditorActivity) getActivity()).onTransitionSelected();
		} catch (Exception e) {
		}

	}

	/**
	 * Layout ids are overridable so a subclass can supply another container or item layout.
	 */
	protected int getLayoutId() {
		return R.layout.fragment_video_transition_list;
	}

	protected int getItemLayoutId() {
		return R.layout.video_transition_item;
	}
}
