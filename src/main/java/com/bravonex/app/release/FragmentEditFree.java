/*
 * Gives the editor two hooks on this panel, clearing its child back stack and making its view
 * visible; each does nothing while the fragment is detached or has no view.
 */
package com.bravonex.app.release;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * The free-collage panel for the photo selected on the canvas (tag "FragmentFreeEdit"); a tap on a
 * free photo resets it and shows it again.
 */
public class FragmentEditFree extends Fragment {

    /** Closes the sub-panels opened inside this panel, back to its first page. */
    public void resetPanel() {
        if (isAdded()) {
            // A null name with the inclusive flag pops every child entry at once, before the call
            // returns.
            getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void showPanel() {
        View view = getView();
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
