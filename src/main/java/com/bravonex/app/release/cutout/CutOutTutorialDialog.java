/*
 * Shows a frameless tutorial dialog whose header animation starts when the view is built; both the
 * OK and close buttons dismiss it, allowing state loss.
 */
package com.bravonex.app.release.cutout;

import android.app.Dialog;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.R;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.ui.PhotoGridDialogFragment;

public class CutOutTutorialDialog extends PhotoGridDialogFragment {

	@Override public Dialog onCreateDialog (Bundle savedInstanceState) {
		// The style is set before super.onCreateDialog so the created dialog picks it up.
		setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog);
		return super.onCreateDialog(savedInstanceState);
	}

	@Override public
	View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.dialog_cut_out_tutorial, container);

		view.findViewById(R.id.ok_btn).setOnClickListener(v -> onOkClicked(v));
        view.findViewById(R.id.close_btn).setOnClickListener(v -> onCloseClicked(v));


        // The header drawable must be Animatable, or the cast below throws.
        ImageView imageView = view.findViewById(R.id.headerImage);
        ((Animatable)imageView.getDrawable()).start();

		return view;
	}

    private void onOkClicked ( View v) {
       dismissAllowingStateLoss();
    }

    private void onCloseClicked ( View v) {
        dismissAllowingStateLoss();
    }

	/**
	 * Returns false without showing anything when either argument is null; otherwise the dialog is
	 * added with its simple class name as the tag.
	 */
	public static boolean show (FragmentActivity parent, CutOutTutorialDialog dialog) {
		if (parent == null || dialog == null) return false;
		DialogUtils.show(parent.getSupportFragmentManager(), dialog, CutOutTutorialDialog.class.getSimpleName());
		return true;
	}

}
