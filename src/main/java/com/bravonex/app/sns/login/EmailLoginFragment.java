package com.bravonex.app.sns.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravonex.app.R;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.cloudlib.sns.SnsUtils;

/** Email sign-in screen; its sign-up link leads to EmailSignUpFragment. */
public class EmailLoginFragment extends CommonBaseFragment implements View.OnClickListener, SnsLoginManager.LoginFlowListener {
    private CharSequence initialEmail;
    private EditText emailEdit;
    private EditText passwordEdit;
    private TextView tips;
    private View progressView;
    private BroadcastReceiver loginReceiver;

    public EmailLoginFragment setInitialEmail(CharSequence email) {
        initialEmail = email;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cloudlib_email_login, container, false);
        emailEdit = view.findViewById(R.id.email_edit_text);
        passwordEdit = view.findViewById(R.id.password_edit_text);
        tips = view.findViewById(R.id.email_tips);
        progressView = view.findViewById(com.bravonex.cloudlib.R.id.progress);
        if (initialEmail != null) emailEdit.setText(initialEmail);
        view.findViewById(R.id.login_btn).setOnClickListener(this);
        view.findViewById(R.id.sign_up_email).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sign_up_email) {
            ShareFlowHandler.switchFragment(getActivity(), new EmailSignUpFragment());
            return;
        }
        String email = emailEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tips.setVisibility(View.VISIBLE);
            tips.setText(TextUtils.isEmpty(email) ? R.string.sns_error_email_empty : R.string.sns_error_email_format);
            return;
        }
        if (password.length() < 6) {
            tips.setVisibility(View.VISIBLE);
            tips.setText(R.string.sns_error_password_too_short);
            return;
        }
        tips.setVisibility(View.GONE);
        SnsUtils.hideSoftInput(emailEdit);
        SnsUtils.hideSoftInput(passwordEdit);
        if (!NetworkUtils.isNetworkAvailable(TheApplication.getApplication())) {
            NetworkUtils.showNetworkError(getActivity());
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        registerLoginReceiver();
        new SnsLoginManager(hashCode(), ShareFlowHandler.getRequestId(getActivity().getIntent()))
                .setFlowListener(this)
                .loginWithCredentials("EmailLogin", getActivity(), email, StoragePaths.encodePassword(password));
    }

    private void registerLoginReceiver() {
        if (loginReceiver != null) return;
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("requestCode", -1) != EmailLoginFragment.this.hashCode()) return;
                progressView.setVisibility(View.GONE);
                if ("action_login_success".equals(intent.getAction())) {
                    if (getActivity() != null) getActivity().finish();
                } else {
                    ToastUtils.show(TheApplication.getApplication(), R.string.sns_error_login_failed);
                }
            }
        };
        IntentFilter filter = new IntentFilter("action_login_success");
        filter.addAction("action_login_failed");
        LocalBroadcastManager.getInstance(TheApplication.getApplication()).registerReceiver(loginReceiver, filter);
    }

    @Override
    public void onDestroy() {
        if (loginReceiver != null) {
            LocalBroadcastManager.getInstance(TheApplication.getApplication()).unregisterReceiver(loginReceiver);
            loginReceiver = null;
        }
        super.onDestroy();
    }
}
