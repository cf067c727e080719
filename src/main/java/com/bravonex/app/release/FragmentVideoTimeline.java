/*
 * Shows the editor's timeline items as a horizontally scrolling row of thumbnails under a progress
 * indicator, and keeps both in step with playback. Positions use a 0–1024 fixed-point scale.
 * Playback callbacks turn currentPosition/duration into that scale and scroll the row by
 * (scrollRange * progress) >> 10. Drags on the row or the progress bar pause the editor and seek
 * it. scrollRange is measured lazily, and scrollRatio holds a progress value until layout makes
 * the range known. onCreateView wires the listeners and registers as the editor's progress
 * listener, and onDestroyView undoes both.
 */
package com.bravonex.app.release;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bravonex.app.R;
import com.bravonex.app.video.HorizontalProgressViewEx;
import com.bravonex.app.video.HorizontalScrollViewEx;
import com.bravonex.app.video.ScrollImageViewEx;
import com.bravonex.app.video.VideoProgressListener;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.image.ImageLoadOptions;

public class FragmentVideoTimeline extends CommonBaseFragment
		implements AdapterView.OnItemClickListener, VideoProgressListener {

	/**
	 * Kept so the adapter's getView can inflate item views.
	 */
	protected LayoutInflater inflater = null;
	protected EditorActivity editorActivity;
	protected ActivityCleaner videoEditor;
	private HorizontalScrollViewEx timelineView = null;
	private TimelineAdapter timelineAdapter;
	private ScrollImageViewEx progressView = null;
	private HorizontalProgressViewEx timelineProgress = null;
	/**
	 * Container width minus viewport width, in pixels; 0 means not measured yet, so each callback
	 * re-measures while it is 0.
	 */
	private int scrollRange = 0;
	/**
	 * Progress (0–1024) that arrived before scrollRange was known; the global layout listener
	 * applies it, and 0 means nothing is pending.
	 */
	private int scrollRatio = 0;
	/**
	 * Used as both width and height of the thumbnail load size.
	 */
	private int itemHeight;
	/**
	 * Set by rebuildTimeline so the next onProgressChanged measures the indicator's screen width
	 * again.
	 */
	private boolean needsScreenWidth;

	/**
	 * Set in onPlayStateChanged; the next onProgressChanged passes false as setProgress's second
	 * argument and then clears it.
	 */
	boolean animateScroll = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		itemHeight = (int) getResources().getDimension(R.dimen.video_timeline_item_height);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregistering stops the editor from calling back into a fragment whose views are gone.
		if (videoEditor != null) {
			videoEditor.setProgressListener((VideoProgressListener) null);
			videoEditor = null;
		}
		editorActivity = null;
		if (this.timelineView != null) {
			this.timelineView.releaseViews();
			this.timelineView = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		//get video editor
        editorActivity = (EditorActivity) getActivity();
        // With any other editor type the activity is asked to remove this fragment, and a bare
        // layout is returned so nothing below runs with videoEditor unset.
        if (!(editorActivity.currentEditor instanceof ActivityCleaner)) {
            editorActivity.removeFragment("FragmentVideoTimeline");
            return inflater.inflate(R.layout.fragment_video_timeline, container, false);
		}
		videoEditor = ((ActivityCleaner) editorActivity.currentEditor);
		this.inflater = inflater;

		final View retview = inflater
				.inflate(R.layout.fragment_video_timeline, container, false);

		// Any exception while wiring is swallowed, and the possibly half-wired view is still
		// returned.
		try {
			this.timelineView = (HorizontalScrollViewEx) retview.findViewById(R.id.video_timeline);
			timelineAdapter = new TimelineAdapter();
			this.timelineView.setAdapter(timelineAdapter);
			this.timelineView.setOnItemClickListener(this);
			// Returns false, so the scroll view still handles the gesture itself.
			this.timelineView.setOnTouchListener(new View.OnTouchListener() {

				boolean isMoved = false;

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							this.isMoved = false;
							break;
						case MotionEvent.ACTION_MOVE:
							this.isMoved = true;
							break;
						case MotionEvent.ACTION_UP:
							if (this.isMoved) {
								this.isMoved = false;
							}
							break;
					}
					return false;
				}
			});

			this.timelineView.setOnTimelineSeekListener(new OnSeekListener() {

				@Override
				public void onSeek(float distance) {
					if (scrollRange == 0) {
						scrollRange = timelineView.getContainer().getWidth() - timelineView.getWidth();
					}

					// Screen width is the smaller of the container width and the viewport width; 0
					// means it was measured before layout.
					if (progressView != null && progressView.getScreenWidth() == 0) {
                        progressView.setScreenWidth(
                                timelineView.getContainer().getWidth() > timelineView.getWidth() ?
                                        timelineView.getWidth() :
												timelineView.getContainer().getWidth());
					}

					if (scrollRange == 0) {
						return;
					}

					// Example: scrollRange 2000 and distance 500 give ratio 0.25, which seeks
					// 10000 ms of a 40000 ms video and sets the indicator to 256; negative
					// distances clamp to 0.
					float ratio = distance / scrollRange;
					if (ratio < 0) {
						ratio = 0;
					}
					// Playback is stopped first so the seek is not overtaken by running progress.
					videoEditor.setPlayState(false, false);
					videoEditor.pause();
					videoEditor.seekTo((int) ((float) videoEditor.getDuration() * ratio));
					progressView.setProgress((int) (ratio * 1024), false);
				}
			});

			this.timelineView.setGlobalLayoutListener(new OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					if (timelineView.getContainer() != null) {
						if (scrollRange == 0) {
							scrollRange = timelineView.getContainer().getWidth() - timelineView.getWidth();
						}
						if (scrollRange > 0 && scrollRatio != 0) {
							// Example: scrollRange 1000 and pending scrollRatio 512 scroll the row
							// to 500 px.
							timelineView.scrollToPosition((scrollRange * scrollRatio) >> 10, 0);
						}
					}
				}
			});
			this.timelineProgress = (HorizontalProgressViewEx) retview.findViewById(R.id.video_timeline_view);
			this.progressView = (ScrollImageViewEx) retview.findViewById(R.id.video_timeline_progress);
			// Before layout these widths may be 0; the callbacks below detect a 0 screen width and
			// set it again.
			this.progressView.setScreenWidth(timelineView.getContainer().getWidth() > timelineView.getWidth() ?
					timelineView.getWidth() :
					timelineView.getContainer().getWidth());

			this.progressView.setGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					if (timelineView != null && progressView != null) {
						progressView.setScreenWidth(timelineView.getContainer().getWidth() > timelineView.getWidth() ?
								timelineView.getWidth() :
								timelineView.getContainer().getWidth());
					}
				}
			});

			// Links the progress bar to the indicator that getProgressAt reads from.
			this.timelineProgress.setScrrollImageViewEx(this.progressView);
			this.timelineProgress.setOnTimelineSeekListener(new OnSeekListener() {

				@Override
				public void onSeek(float distance) {
					// The indicator turns the touch distance into a 0–1024 progress value, and
					// negatives clamp to 0.
					int progress = progressView.getProgressAt(distance);
					if (progress < 0) {
						progress = 0;
					}
					videoEditor.setPlayState(false, false);
					videoEditor.pause();

					if (scrollRange == 0) {
						scrollRange = timelineView.getContainer().getWidth() - timelineView.getWidth();
					}

					if (progressView != null && progressView.getScreenWidth() == 0) {
						progressView.setScreenWidth(
								timelineView.getContainer().getWidth() > timelineView.getWidth() ?
										timelineView.getWidth() :
									timelineView.getContainer().getWidth());
					}

					// Example: progress 256 and scrollRange 2000 scroll the row to 500 px, and
					// with a 40000 ms duration the seek goes to 10000 ms.
					if (scrollRange > 0) {
						timelineView.scrollTo((scrollRange * progress) >> 10, 0);
					}
					videoEditor.seekTo((int) (progress / 1024f * videoEditor.getDuration()));
				}
			});
			if (videoEditor != null) {
				// Registered only after the views exist, because onProgressChanged dereferences
				// them.
				videoEditor.setProgressListener(this);
			}

		} catch (Exception e) {
		}

		return retview;
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, final View view, int position, long id) {

		try {
			// Taps are ignored while the activity is processing.
			if (editorActivity.isProcessing) {
				return;
			}

			// Maps the clip index onto the 1024 scale, for example clip 2 of 8 clips gives 256.
			int newPos = (position << 10) / videoEditor.clips.length;
			 videoEditor.pause();
			 if (scrollRange > 0) {
				 timelineView.smoothScrollTo((scrollRange * newPos) >> 10, 0);
			 }
			// Animates the indicator only when it is visible.
			this.progressView.setProgress(newPos, this.progressView.getVisibility() == View.VISIBLE);
			videoEditor.seekToItem(position);
		} catch (Exception e) {

		}

	}

	@Override
	public void onProgressChanged(int currentPosition, int duration) {
		// A zero duration would divide by zero below.
		if (duration == 0) {
			return;
		}

		// Example: 15000 ms of 60000 ms gives 256.
		int transProgress = (currentPosition << 10) / duration;
		if (this.timelineView != null && this.timelineView.getContainer() != null) {
			if (this.scrollRange == 0) {
				scrollRange = timelineView.getContainer().getWidth() - timelineView.getWidth();
			}
			if (scrollRange > 0) {
				timelineView.scrollToPosition((scrollRange * transProgress) >> 10, 0);
				// The pending ratio is cleared once a real scroll has happened.
				scrollRatio = 0;
			} else {
				// remember the progress until the scroll range is known
				scrollRatio = transProgress;
			}

			// needsScreenWidth forces a re-measure after rebuildTimeline() rebuilds the views.
			if ((this.progressView != null && this.progressView.getScreenWidth() == 0) || needsScreenWidth) {
				needsScreenWidth = false;
				this.progressView.setScreenWidth(
						this.timelineView.getContainer().getWidth() > this.timelineView.getWidth() ?
								this.timelineView.getWidth() :
								this.timelineView.getContainer().getWidth());
			}
		}
		if (this.progressView != null) {
			// Passes false once right after a play-state change that set animateScroll.
			this.progressView.setProgress(transProgress, !animateScroll);
			if (animateScroll) {
				animateScroll = false;
			}
		}
	}

	@Override
	public void onPlayStateChanged(boolean isPlaying, boolean needAdvanceDetect) {
		// When needAdvanceDetect is set, the indicator jumps to the end (1024) and the row scrolls
		// fully right.
		if (needAdvanceDetect) {
			if (this.progressView != null) {
				this.progressView.setProgress(1024, false);
			}

			if (this.timelineView != null) {
				if (scrollRange == 0) {
					scrollRange = timelineView.getContainer().getWidth() - timelineView.getWidth();
				}

				if (scrollRange > 0) {
					timelineView.scrollToPosition(scrollRange, 0);
				}

			}
			animateScroll = true;
		}

		if (this.timelineView != null) {
			// Manual scrolling is turned off while playing.
			this.timelineView.setScrollingEnabled(!isPlaying);
		}
	}

	/**
	 * Rebuilds the item views and resets scrollRange to 0, so the next callback measures the new
	 * widths.
	 */
	private void rebuildTimeline() {
		if (this.timelineView != null) {
			this.timelineView.rebuildViews();
		}
		this.needsScreenWidth = true;
		scrollRange = 0;
	}

	/**
	 * Registers again as the editor's progress listener before rebuilding.
	 */
	public void reattachAndRebuild() {
		if (this.videoEditor != null) {
			this.videoEditor.setProgressListener(this);
		}
		rebuildTimeline();
	}

	/**
	 * Reads the editor's timelineItems array directly and reports 0 items when there is no editor
	 * or no array.
	 */
	private class TimelineAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getTimelineItem(position);
		}

		@Override
		public int getCount() {
			if (videoEditor != null && videoEditor.timelineItems != null) {
				return videoEditor.timelineItems.length;
			}
			return 0;
		}

		public EditImage getTimelineItem(int index) {
			// No bounds or null check; positions come from the adapter view and stay below
			// getCount.
			return videoEditor.timelineItems[index];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			if (itemView == null) {
				itemView = inflater.inflate(R.layout.video_timeline_item, null);
			}
			EditImage item = getTimelineItem(position);

			// An item with a single video path loads that video's frame, otherwise its display
			// image.
			boolean isVideo = item.getVideoSinglePath() != null;

			boolean keepRatio = isVideo || (ImageContainer.getInstance().isFitVideoEdit());
			String path = isVideo ? item.getVideoSinglePath() : item.getDisplayPath();
            RequestBuilder<Drawable> requestBuilder = Glide.with(FragmentVideoTimeline.this).load(path);
            // Disables disk caching and loads at itemHeight square; the centerCrop here is
            // replaced by the fitCenter or centerCrop call below.
            RequestOptions opt = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop().placeholder(ImageLoadOptions.getPlaceholder()).dontAnimate().override(itemHeight, itemHeight);
            if (keepRatio) {
                opt.fitCenter();
            } else {
                opt.centerCrop();
            }

			requestBuilder.apply(opt).into((ImageView) com.bravonex.baselib.common.ViewUtil.findView(itemView, R.id.thumbnail));

			return itemView;
		}
	}

	/**
	 * Distance is the touch offset in pixels, passed by the scroll and progress views.
	 */
	public interface OnSeekListener {

		/**
		 * seek progress
		 * @param distance progressbar position
		 */
		void onSeek(float distance);
	}

	public interface OnGlobalLayoutListener {

		/**
		 * on global layout
		 */
		void onGlobalLayout();
	}
}
