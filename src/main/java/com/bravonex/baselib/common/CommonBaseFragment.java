package com.bravonex.baselib.common;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class CommonBaseFragment extends Fragment {

    public boolean isUnavailable() {
        FragmentActivity activity = getActivity();
        return activity == null || activity.isFinishing() || activity.isDestroyed() || !isAdded() || isDetached()
                || isRemoving();
    }
}
