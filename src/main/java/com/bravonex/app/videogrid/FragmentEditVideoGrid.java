/*
 * Runs the bottom panel for the grid video currently selected in the hosting EditorActivity. Each
 * button click reads the activity's selected GridVideoView and acts on it. Trim opens
 * VideoCropActivity and finishes the editor. Swap sets activity flags and swaps the button row for
 * a tip. Rotate, fit and sound change the view itself, while replace and delete hand off to the
 * activity. Every action reports a numeric id through GridEditClickReport. The same ids are
 * reported once per child position when buttons first become visible, after the first layout or on
 * scroll, and these shown records reset on each resume. Swap mode lives in the activity's
 * swapPending and inSwapMode fields, which exitSwapMode and closePanel clear together with
 * restoring the row.
 */
package com.bravonex.app.videogrid;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravonex.app.R;
import com.bravonex.app.infoc.gridplus.GridEditClickReport;
import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.FragmentBottomMain;
import com.bravonex.app.release.GridVideoView;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.VideoCropActivity;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.view.IconFontTextView;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Bottom panel for editing a selected video grid item.
 * Actions: Trim, Swap, Rotate, Fit, Sound, Replace, Delete.
 */
public class FragmentEditVideoGrid extends CommonBaseFragment implements View.OnClickListener {
    /**
     * Set in onAttach, which must run before onCreateView because initViews reads the selected
     * video from it; a host that is not an EditorActivity fails the cast with ClassCastException.
     */
    private EditorActivity activity;
    private LinearLayout gridLayout;
    private TextView swapTipView;
    private View swapLayout;
    private View deleteLayout;
    private IconFontTextView fitIcon;
    private IconFontTextView soundIcon;
    private TextView soundText;

    // Child positions already reported as shown
    private final Set<Integer> shownPositions = new HashSet<>();
    /**
     * Scratch rectangle reused by reportVisibleItems for every child, so no Rect is allocated per
     * scroll event.
     */
    private Rect hitRect = new Rect();
    /**
     * Kept in a field so the same instance can be removed from the observer in onDestroy; it
     * reaches the fragment only through a weak reference.
     */
    private GridScrollListener scrollListener = new GridScrollListener(this);

    @Override
    public void onAttach(Activity activity) {
        this.activity = (EditorActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainPanel = inflater.inflate(R.layout.video_grid_edit_panel, container, false);
        initViews(mainPanel);
        return mainPanel;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first makes every resume report the currently visible buttons again, not only
        // those never seen before.
        shownPositions.clear();
        reportVisibleItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // gridLayout stays null when onCreateView never ran, so the listener is removed only if it
        // could have been added.
        if (gridLayout != null && gridLayout.getViewTreeObserver() != null) {
            gridLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
    }

    private void initViews(View view) {
        ImageView btnHide = (ImageView) view.findViewById(R.id.btn_hide_video_grid_edit);

        gridLayout = (LinearLayout) view.findViewById(R.id.video_grid_edit);
        swapTipView = (TextView) view.findViewById(R.id.video_swap_tip);

        View trimLayout = view.findViewById(R.id.trim_layout);
        swapLayout = view.findViewById(R.id.swap_layout);
        View rotateLayout = view.findViewById(R.id.rotate_layout);
        View fitLayout = view.findViewById(R.id.fit_layout);
        View soundLayout = view.findViewById(R.id.sound_layout);
        deleteLayout = view.findViewById(R.id.delete_layout);
        View replaceLayout = view.findViewById(R.id.replace_layout);

        // Icons
        fitIcon = (IconFontTextView) view.findViewById(R.id.fit_icon);
        soundIcon = (IconFontTextView) view.findViewById(R.id.sound_icon);
        soundText = (TextView) view.findViewById(R.id.sound_text);

        // Set click listeners
        btnHide.setOnClickListener(this);
        trimLayout.setOnClickListener(this);
        swapLayout.setOnClickListener(this);
        rotateLayout.setOnClickListener(this);
        fitLayout.setOnClickListener(this);
        soundLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        replaceLayout.setOnClickListener(this);

        // Update fit/sound icons based on current state
        GridVideoView selectedVideo = activity.getSelectedVideoView();
        // With no selected video the icons keep their layout defaults.
        if (selectedVideo != null) {
            updateFitIcon(selectedVideo.isFitting());
            updateSoundIcon(selectedVideo.isMuted());
        }

        // Hide delete for a single video item, and swap when fewer than 2 items are all videos
        updateDeleteVisibility();
        updateSwapVisibility();

        // Report items that become visible on scroll and after the first layout
        gridLayout.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        // Visibility can only be measured after layout, so this one-shot listener reports once
        // sizes exist and then unregisters itself; the older removeGlobalOnLayoutListener name is
        // used below Jelly Bean.
        gridLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                reportVisibleItems();
                if (gridLayout != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        gridLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        gridLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        GridVideoView selectedVideo = activity.getSelectedVideoView();
        // Every action, hide included, needs a selected video; with none, clicks do nothing.
        if (selectedVideo == null) return;

        switch (view.getId()) {
            case R.id.btn_hide_video_grid_edit:
                closePanel();
                break;

            case R.id.trim_layout:
                // Open VideoCropActivity with entry=video_grid_trim
                Intent intent = new Intent(getActivity(), VideoCropActivity.class);
                intent.putExtra("entry", "video_grid_trim");
                intent.putExtra("image_path", selectedVideo.clip.path);
                intent.putExtra("image_index", selectedVideo.imageIndex);
                // The editor is prepared and finished after starting the crop screen, which gets
                // the clip path and imageIndex along with the entry value naming the trim case.
                activity.prepareToLeave(true, false);
                startActivity(intent);
                activity.finish();
                GridEditClickReport.reportImageAction(901);
                break;

            case R.id.swap_layout:
                // Both flags stay set, and the tip replaces the button row, until exitSwapMode or
                // closePanel clears them.
                activity.swapPending = true;
                activity.inSwapMode = true;
                gridLayout.setVisibility(View.GONE);
                swapTipView.setVisibility(View.VISIBLE);
                GridEditClickReport.reportImageAction(902);
                break;

            case R.id.rotate_layout:
                // Each click adds 90 degrees, so four clicks return the video to its starting
                // angle.
                selectedVideo.rotateBy(90);
                GridEditClickReport.reportImageAction(906);
                break;

            case R.id.fit_layout:
                // Grid mode 2 is the blur grid, where fit cannot be toggled
                boolean isBlurGrid = ImageContainer.getInstance().getGridMode() == 2;
                boolean isFit = selectedVideo.isFitting();
                // In the blur grid the branch below is skipped, so the view and icon stay
                // unchanged and only the click is reported.
                if (isBlurGrid) {
                    isFit = true;
                }
                if (!isBlurGrid) {
                    // Flips the mode: a fitting video gets setFitMode(false) and the scale glyph,
                    // otherwise fit mode and the expand glyph; the content is refreshed and the
                    // view invalidated so it redraws.
                    if (isFit) {
                        selectedVideo.setFitMode(false);
                        selectedVideo.refreshContent(true);
                        updateFitIcon(false);
                    } else {
                        selectedVideo.setFitMode(true);
                        selectedVideo.refreshContent(true);
                        updateFitIcon(true);
                    }
                    selectedVideo.invalidate();
                }
                GridEditClickReport.reportImageAction(903);
                break;

            case R.id.sound_layout:
                // The icon is set from the negated mute state before setVolume runs: when
                // isMuted() is true, the volume-on glyph and text are shown and setVolume receives
                // true.
                updateSoundIcon(!selectedVideo.isMuted());
                selectedVideo.setVolume(selectedVideo.isMuted());
                GridEditClickReport.reportImageAction(904);
                break;

            case R.id.replace_layout:
                GridEditClickReport.reportImageAction(907);
                activity.replaceSelectedVideo();
                break;

            case R.id.delete_layout:
                // Deletion happens only on the positive button, passing the activity's
                // currentGridIndex minus one; the negative button and cancel just dismiss. The 905
                // report is sent when the dialog opens, whatever the answer.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getResources().getString(R.string.free_delete_item));
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The answer arrives later, so the activity field is checked again at that
                        // point.
                        if (activity != null) {
                            activity.deleteGridItem(activity.currentGridIndex - 1);
                        }
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                builder.create().show();
                GridEditClickReport.reportImageAction(905);
                break;
        }
    }

    /**
     * Update the fit and sound icons from the given video view.
     */
    public void updateIcons(GridVideoView videoView) {
        // Lets callers resync both icons when another video becomes selected.
        updateFitIcon(videoView.isFitting());
        updateSoundIcon(videoView.isMuted());
    }

    /**
     * Update the fit icon to reflect current state.
     */
    public void updateFitIcon(boolean isFit) {
        // true selects the expand glyph and false the scale glyph, the same mapping the fit click
        // uses.
        if (isFit) {
            fitIcon.setText(getResources().getString(R.string.iconfont_expand));
        } else {
            fitIcon.setText(getResources().getString(R.string.iconfont_scale));
        }
    }

    /**
     * Update the sound icon and text to reflect current sound state.
     */
    public void updateSoundIcon(boolean isSoundOn) {
        if (isSoundOn) {
            soundIcon.setText(getResources().getString(R.string.iconfont_volume_on));
            soundText.setText(getResources().getString(R.string.video_grid_volume_on));
        } else {
            soundIcon.setText(getResources().getString(R.string.iconfont_volume_off));
            soundText.setText(getResources().getString(R.string.video_grid_volume_off));
        }
    }

    /**
     * Leaves swap mode if the swap tip is showing; returns whether it did.
     */
    public boolean exitSwapMode() {
        // The visible tip marks swap mode; returning false tells the caller nothing was undone.
        if (swapTipView.getVisibility() == View.VISIBLE) {
            swapTipView.setVisibility(View.GONE);
            gridLayout.setVisibility(View.VISIBLE);
            activity.swapPending = false;
            activity.inSwapMode = false;
            return true;
        }
        return false;
    }

    public void resetEditorPage() {
        // No reset once the activity is finishing, for example after trim has called finish.
        if (activity != null && !activity.isFinishing()) {
            activity.resetEditorPage(0, false);
        }
    }

    private void closePanel() {
        // In swap mode the hide button only leaves swap mode and restores the row; a second press
        // resets the editor page and brings back the main bottom panel.
        if (activity.inSwapMode) {
            activity.swapPending = false;
            activity.inSwapMode = false;
            gridLayout.setVisibility(View.VISIBLE);
            swapTipView.setVisibility(View.GONE);
        } else {
            resetEditorPage();
            showBottomMain();
        }
    }

    /**
     * Shows the main bottom panel.
     */
    private void showBottomMain() {
        if (activity != null && !activity.isFinishing()) {
            // The new panel takes over the fragment_bottom container under the FragmentBottomMain
            // tag.
            FragmentBottomMain bottomMain = new FragmentBottomMain();
            activity.replaceFragment(R.id.fragment_bottom, bottomMain, "FragmentBottomMain");
            activity.setBottomPanelState(2, 0);
        }
    }

    /**
     * Hides the delete button when the grid holds at most one item and it is a video.
     */
    private void updateDeleteVisibility() {
        EditImage[] images = ImageContainer.getInstance().getImages();
        int videoCount = ImageContainer.getInstance().getVideoCount();
        // Example: one video item with videoCount 1 hides delete; one photo with videoCount 0
        // keeps it; an empty array, with length 0 and videoCount 0, also hides it. Nothing here
        // shows the button again.
        if (images != null && images.length <= 1 && images.length == videoCount) {
            if (deleteLayout != null) {
                deleteLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the swap button when there are fewer than 2 items and all are videos.
     */
    private void updateSwapVisibility() {
        EditImage[] images = ImageContainer.getInstance().getImages();
        int videoCount = ImageContainer.getInstance().getVideoCount();
        // For an int, length < 2 matches the same cases as length <= 1 in updateDeleteVisibility,
        // so swap and delete hide together.
        if (images != null && images.length < 2 && images.length == videoCount) {
            if (swapLayout != null) {
                swapLayout.setVisibility(View.GONE);
            }
        }
    }

    // Reports each visible panel item once
    private void reportVisibleItems() {
        if (gridLayout != null) {
            // Positions already in shownPositions are skipped, so each button is reported at most
            // once between resumes.
            for (int position = 0; position < gridLayout.getChildCount(); position++) {
                if (!shownPositions.contains(position)) {
                    View editItemView = gridLayout.getChildAt(position);
                    // getHitRect fills hitRect in parent coordinates, then getLocalVisibleRect
                    // overwrites it with the child's visible part and returns whether any of it is
                    // on screen.
                    editItemView.getHitRect(hitRect);
                    if (editItemView.getLocalVisibleRect(hitRect)) {
                        int reportId = getStatIdForView(editItemView);
                        if (reportId != -1) {
                            // A position is recorded only when its id maps to a stat, so unmapped
                            // children are checked again each time but never reported.
                            shownPositions.add(position);
                            GridEditClickReport.reportImageClick(reportId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the same numbers onClick reports for each button, so shown and clicked events share
     * ids; null or any other view gives -1.
     */
    private int getStatIdForView(View v) {
        if (v == null) {
            return -1;
        } else {
            switch (v.getId()) {
                case R.id.trim_layout:
                    return 901;
                case R.id.fit_layout:
                    return 903;
                case R.id.sound_layout:
                    return 904;
                case R.id.rotate_layout:
                    return 906;
                case R.id.replace_layout:
                    return 907;
                case R.id.swap_layout:
                    return 902;
                case R.id.delete_layout:
                    return 905;
                default:
                    return -1;
            }
        }
    }

    /**
     * Static and weakly referenced so the observer, which outlives callbacks, never keeps the
     * fragment alive.
     */
    private static class GridScrollListener implements ViewTreeObserver.OnScrollChangedListener {
        private WeakReference<FragmentEditVideoGrid> gridRef;

        public GridScrollListener(FragmentEditVideoGrid fragment) {
            gridRef = new WeakReference<>(fragment);
        }

        @Override
        public void onScrollChanged() {
            // Once the fragment has been collected, scroll events are ignored.
            FragmentEditVideoGrid fragment = gridRef.get();
            if (fragment == null) {
                return;
            }
            fragment.reportVisibleItems();
        }
    }
}
