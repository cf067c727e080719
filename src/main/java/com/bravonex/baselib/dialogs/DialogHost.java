/*
 * Pairs a fragment tag with a callback that shows a dialog on an activity.
 */
package com.bravonex.baselib.dialogs;

import androidx.fragment.app.FragmentActivity;

public interface DialogHost {

    String getFragmentTag();

    void onDlgShow(FragmentActivity activity);
}
