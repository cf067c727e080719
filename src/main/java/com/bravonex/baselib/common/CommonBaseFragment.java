/*
 * A base fragment with two hooks that a host asks before acting, isBusy and onBackPressed; both
 * default to no, for subclasses to override. isUnavailable turns true as soon as the activity is
 * gone or finishing, or the fragment is off its host, leaving or detached.
 */
package com.bravonex.baselib.common;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class CommonBaseFragment extends Fragment {

    public boolean isUnavailable() {
        FragmentActivity activity = getActivity();
        return activity == null || activity.isFinishing() || activity.isDestroyed() || !isAdded() || isDetached()
                || isRemoving();
    }

    /** True while the fragment is working and its host should not switch away from it. */
    public boolean isBusy() {
        return false;
    }

    /** Lets the fragment consume a back press; true when it did. */
    public boolean onBackPressed() {
        return false;
    }
}
