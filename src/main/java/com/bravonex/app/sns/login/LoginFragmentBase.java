/*
 * Base for login fragments: onCreate tells the cloud callback that a login screen of dialogType
 * was shown and reports it with source. Both fields are package-private and stay 0 unless they are
 * set before onCreate.
 */
package com.bravonex.app.sns.login;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bravonex.baselib.gridlog.InfocReporter;
import com.bravonex.cloudlib.CloudUrls;

/**
 * All login fragments should inherit from this base class.
 */

public abstract class LoginFragmentBase extends Fragment {

    protected static long sessionId;

    int dialogType;
    int source;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CloudUrls.INSTANCE.getCallback().showLoginDialog(dialogType);
        InfocReporter.report(1, source, 0);
    }

}
