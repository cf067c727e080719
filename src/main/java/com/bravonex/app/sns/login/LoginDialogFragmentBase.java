/*
 * Shared behaviour for login dialogs: subclasses set requestId, dialogType, source, loginListener
 * and accountName, and onCreate applies the login_dialog style and reports the dialog as shown to
 * the cloud callback and InfocReporter. Each exit dismisses with state loss allowed and tells
 * loginListener something different: a system cancel calls onCancel, cancelDialog calls onFinish,
 * and loginWithProvider calls onStart.
 */
package com.bravonex.app.sns.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.bravonex.app.R;
import com.bravonex.baselib.common.SimpleFragmentActivity;
import com.bravonex.baselib.gridlog.InfocReporter;
import com.bravonex.baselib.sns.login.LoginAdapter;
import com.bravonex.baselib.ui.PhotoGridDialogFragment;
import com.bravonex.cloudlib.CloudUrls;
import com.bravonex.cloudlib.sns.SnsUtils;
import com.bravonex.cloudlib.sns.login.LoginType;

/**
 * All login dialogs should inherit from this base class.
 */
public abstract class LoginDialogFragmentBase extends PhotoGridDialogFragment {
    protected static long sessionId;

    protected long requestId;
    protected int dialogType;
    protected int source;
    protected LoginAdapter loginListener;
    protected String accountName;

    /**
     * Protected, so only subclasses create instances.
     */
    protected LoginDialogFragmentBase() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.login_dialog);
        CloudUrls.INSTANCE.getCallback().showLoginDialog(dialogType);
        InfocReporter.report(1, source, 0);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getDialog() != null) {
            // Every time the dialog is cancelled, the listener's onCancel is called.
            getDialog().setOnCancelListener(dialog -> onDialogCancel(dialog));
        }
    }

    private void onDialogCancel(DialogInterface dialog) {
        if (loginListener != null) {
            loginListener.onCancel();
        }
    }

    /**
     * @param cancelEvent cancel reason reported together with the dialog type
     */
    protected void cancelDialog(int cancelEvent) {
        // A plain dismiss does not fire the dialog's cancel listener, so this path reports
        // onFinish instead of onCancel.
        dismissAllowingStateLoss();

        if (loginListener != null)
            loginListener.onFinish();

        CloudUrls.INSTANCE.getCallback().cancelLoginDialog(dialogType, cancelEvent);
        InfocReporter.report(3, source, 0);
    }
    /**
     * Login with email
     */
    protected void openEmailLogin() {
        // The activity is started before the dialog is dismissed, while getActivity() still
        // returns the host; requestId travels in the arguments built by ShareFlowHandler.
        SimpleFragmentActivity.start(getActivity(), EmailLoginFragment.class.getName(),
                ShareFlowHandler.createArguments(requestId), source);
        dismissAllowingStateLoss();

        CloudUrls.INSTANCE.getCallback().clickLoginDialog(dialogType, LoginType.Email.INSTANCE.getId());
        InfocReporter.report(2, source, 3);
    }

    protected void loginWithProvider(LoginType loginType) {
        // The value returned by SnsUtils.startLogin is what gets reported as the clicked login
        // type.
        int result = SnsUtils.startLogin(getActivity(),accountName, loginType, requestId, source);

        CloudUrls.INSTANCE.getCallback().clickLoginDialog(dialogType, result);
        if (loginListener != null) {
            loginListener.onStart();
        }
        dismissAllowingStateLoss();
    }

}
