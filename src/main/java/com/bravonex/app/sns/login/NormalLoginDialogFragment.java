/*
 * Entry point for opening the login dialog: showLoginDialog forwards to launchLoginDialog, which
 * shows NewLoginDialogFragment through its companion and returns true.
 */
package com.bravonex.app.sns.login;

import androidx.fragment.app.FragmentActivity;

import com.bravonex.baselib.sns.login.LoginAdapter;
import com.bravonex.baselib.util.AppPrefUtils;

public class NormalLoginDialogFragment extends LoginDialogFragmentBase {

    /**
     * Launch new login dialog.
     * @return true if new dialog have been launched
     */
    public static boolean showLoginDialog(FragmentActivity context, LoginAdapter listener, String account,
                                           long requestId, int dialogType, int source) {

        // Both branches make the same call, so neither the preference nor dialogType 8 changes
        // what is shown, and the result is always true.
        if (AppPrefUtils.isNewLoginDialogEnabled()
                && (dialogType != 8)) {
            return launchLoginDialog(context, listener, account, requestId, dialogType, source);
        } else {
            return launchLoginDialog(context, listener, account, requestId, dialogType, source);
        }
    }

    public static boolean launchLoginDialog(FragmentActivity context, LoginAdapter listener,
                                            String account, long requestId, int dialogType, int source) {
        NewLoginDialogFragment.Companion.show(context, listener, account, requestId, dialogType, source);
        return true;
    }

}
