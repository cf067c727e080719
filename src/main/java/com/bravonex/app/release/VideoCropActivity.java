/*
 * Hosts a VideoCropPreviewFragment for one video, choosing its source from the launching intent.
 * For the "video_grid_trim" entry, the source is an EditImage taken from the shared ImageContainer
 * at image_index, and a trim result is written back into that image's attachment. Otherwise the
 * source is the image_path extra. A trim, a cancel or the back key all go through returnToCaller,
 * which removes the fragment and opens an activity picked by the entry value.
 */
package com.bravonex.app.release;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.common.AlertHelper;
import com.bravonex.app.common.ErrorDialog;

public class VideoCropActivity extends ParentActivity {

	private String imagePath;
	private String entry;
	private int imageIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent() != null) {
			imagePath = getIntent().getStringExtra("image_path");
			entry = getIntent().getStringExtra("entry");
			// Stays at -1 when the intent has no image_index, and the grid-trim branch below
			// treats that as an error.
			imageIndex = getIntent().getIntExtra("image_index", -1);
		}

		try {
			setContentView(R.layout.activity_video_crop);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed layout inflation is flagged and reported in a dialog, but setup continues
			// afterwards.
			load_view_error = true;
			ErrorDialog errorDialog = new ErrorDialog(VideoCropActivity.this);
			errorDialog.show();
		}

		VideoCropPreviewFragment fragment = new VideoCropPreviewFragment();
		// Each of the three failure checks shows an alert and returns before the fragment is
		// added.
		if ("video_grid_trim".equals(entry)) {
			EditImage[] editImages = ImageContainer.getInstance().getImages();
			if (editImages == null) {
				AlertHelper.showAlert("", this, true);
				return;
			}
			if (imageIndex < 0) {
				AlertHelper.showAlert("", this, true);
				return;
			}
			fragment.setVideoPathWithState(editImages[imageIndex].path,
					editImages[imageIndex].attachment);
		} else {
			if (imagePath == null) {
				AlertHelper.showAlert("", this, true);
				return;
			}
			fragment.setVideoPath(imagePath);
		}
		fragment.setResultListener(new VideoCropPreviewFragment.ResultListener() {
			@Override
			public void onTrimmed(AttachmentInfo attachmentInfo) {
				// The trim result is copied field by field into the existing attachment and marked
				// trimmed. This only happens when the index is within the array and the attachment
				// exists; in every case the activity returns to the caller afterwards.
				if ("video_grid_trim".equals(entry)) {
					EditImage[] editImages = ImageContainer.getInstance().getImages();
					if (editImages != null && editImages.length > 0 && imageIndex >= 0 && imageIndex < editImages.length
							&& editImages[imageIndex].attachment != null) {
						editImages[imageIndex].attachment.path = attachmentInfo.path;
						editImages[imageIndex].attachment.trimStart = attachmentInfo.trimStart;
						editImages[imageIndex].attachment.trimEnd = attachmentInfo.trimEnd;
						editImages[imageIndex].attachment.duration = attachmentInfo.duration;
						editImages[imageIndex].attachment.rotation = attachmentInfo.rotation;
						editImages[imageIndex].attachment.cropLeft = attachmentInfo.cropLeft;
						editImages[imageIndex].attachment.cropTop = attachmentInfo.cropTop;
						editImages[imageIndex].attachment.cropRight = attachmentInfo.cropRight;
						editImages[imageIndex].attachment.cropBottom = attachmentInfo.cropBottom;
						editImages[imageIndex].attachment.trimmed = true;
					}
				}
				returnToCaller();
			}

			@Override
			public void onCancel() {
				returnToCaller();
			}
		});
		addFragmentByTag(R.id.layout_container, fragment, "VideoCropPreviewFragment");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first removes the fragment and starts the caller activity, then is still
		// passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToCaller();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Chooses the next activity from the entry value; null or any unknown entry goes to MainPage,
	 * and every branch finishes this activity.
	 */
	public void returnToCaller() {
		removeFragmentByTag("VideoCropPreviewFragment");
		if ("ImageSelector".equals(entry)) {
			startActivity(new Intent(this, ImageSelector.class));
			finish();
		} else if ("ImageSelectorWithLayout".equals(entry)) {
			startActivity(new Intent(this, ImageSelectorWithLayout.class));
			finish();
		} else if ("video_grid_trim".equals(entry)) {
			startActivity(new Intent(this, EditorActivity.class));
			finish();
		} else {
			startActivity(new Intent(this, MainPage.class));
			finish();
		}
	}

	/**
	 * 依tag移除fragment
	 */
	public boolean removeFragmentByTag(String tag) {
		// Does nothing once state may be lost or the activity is finishing. It returns true when a
		// fragment with that tag was found and its removal was submitted; a commit that throws
		// IllegalStateException is only logged.
		if (!checkStateLoss() && !isFinishing()) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
			if (fragment != null) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.remove(fragment);
				try {
					ft.commitAllowingStateLoss();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 添加fragment
	 */
	public void addFragmentByTag(int layoutId, Fragment fragment, String tag) {
		// Replaces whatever is in the container with the tagged fragment, under the same
		// state-loss and finishing checks; any exception is logged and not rethrown.
		if (!checkStateLoss() && !isFinishing()) {
			try {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(layoutId, fragment, tag);
				ft.commitAllowingStateLoss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
