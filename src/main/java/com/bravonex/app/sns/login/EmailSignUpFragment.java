/*
 * Email sign-up screen that checks the email, password and retyped password while the user types
 * and again on submit, then sends the address and an encoded password through SnsLoginManager and
 * waits for a local broadcast with the outcome. The showErrors flag switches the fields from quiet
 * hints to live error checks once a submit has failed, and nothing clears it afterwards. Results
 * arrive through a LocalBroadcastManager receiver matched against this fragment's hashCode().
 * Success finishes the activity, failure maps an error code to a dialog or toast, and a verify
 * request opens EmailVerifyFragment. When the fragment is the first of a login flow, onDetach
 * clears the shared flow unless some login has succeeded.
 */
package com.bravonex.app.sns.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravonex.app.R;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.SimpleFragmentActivity;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.sns.login.LoginAdapter;
import com.bravonex.cloudlib.CloudUrls;
import com.bravonex.cloudlib.sns.SnsUtils;
import com.bravonex.cloudlib.sns.TitleBarView;

import java.util.regex.Pattern;

public class EmailSignUpFragment extends CommonBaseFragment implements View.OnClickListener, SnsLoginManager.LoginFlowListener, SimpleFragmentActivity.OnBackPressListener {
    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText passwordAgainEdit;
    private TextView emailTips;
    private TextView passwordTips;
    private TextView passwordAgainTips;
    private View progressView;
    private int errorColor;
    private int hintColor;
    /**
     * Set to true by the first submit that finds an error; from then on the email and
     * retyped-password watchers check on every keystroke, and the email focus listener stops
     * acting.
     */
    private boolean showErrors;

    private BroadcastReceiver loginReceiver;
    /**
     * Request id read from the host activity's intent in onAttach and passed to SnsLoginManager
     * with each sign-up.
     */
    private long sourceId = 0;
    /**
     * Only forwarded to EmailVerifyFragment; the receiver matches broadcasts against hashCode(),
     * not against this field.
     */
    private int requestCode;
    /**
     * Copied into the email field by bindViews when non-null.
     */
    private CharSequence prefillEmail;
    /**
     * Read from the "isInitFragment" argument; when true the receiver is registered as soon as the
     * fragment is created, not only after a submit.
     */
    private boolean initFragment;
    /**
     * Starts equal to initFragment. It is cleared when any flow reports a successful login, so
     * onDetach leaves the shared login flow alone.
     */
    private boolean initLoginPending;


    /**
     * Matches the whole string against ASCII letters, digits and the listed punctuation, so a
     * space or non-ASCII character fails it; the empty string matches, which is why length is
     * checked separately. For example "pass word" fails and "pa$$w0rd" matches.
     */
    private Pattern mPasswordPattern = Pattern.compile( "[a-zA-Z0-9,./<>?;':\"\\\\|~!@#$%^&*()_+`=\\-\\{\\}\\[\\]]*" );

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public EmailSignUpFragment setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    @Override
    public void onAttach(final Activity context) {
        super.onAttach(context);
        // Runs before onCreate, so initFragment is already known when onCreate decides whether to
        // register the receiver early; without arguments both flags stay false.
        sourceId = ShareFlowHandler.getRequestId(context.getIntent());
        Bundle bundle = getArguments();
        if (bundle != null) {
            initFragment = bundle.getBoolean("isInitFragment", false);
            initLoginPending = initFragment;
        }
    }

    @Override
    public void onDetach() {
        // Clears the shared login flow only when this fragment began it and no success broadcast
        // has arrived.
        if (initLoginPending)
            ShareFlowHandler.clearLoginFlow();
        super.onDetach();
    }

    @Override
    public boolean isProgressVisible() {
        // False until bindViews has run, and false while the overlay is hidden.
        return progressView != null && progressView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (initFragment) {
            registerLoginReceiver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cloudlib_email_sign_up, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Does nothing when no receiver was registered.
        unregisterLoginReceiver();
        super.onDestroy();
    }

    private View setupTitleBar(View parent) {
        View titleLo = parent.findViewById(R.id.title_lo);

        View backBtn = titleLo.findViewById(R.id.backBtn);
        TextView name = titleLo.findViewById(R.id.name);
        View line = titleLo.findViewById(R.id.line);

        TitleBarView titleBarView = new TitleBarView(getActivity());

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    hideSoftInputs();
                    getActivity().onBackPressed();
                }
            }
        });
        name.setText(R.string.sns_email_sign_up);
        backBtn.setVisibility(View.VISIBLE);
        line.setVisibility(View.VISIBLE);
        name.setVisibility(View.VISIBLE);
        return titleBarView;
    }

    private void bindViews(View contentView) {
        setupTitleBar(contentView);

        progressView = contentView.findViewById(com.bravonex.cloudlib.R.id.progress);
        emailTips = contentView.findViewById(R.id.email_tips);
        passwordTips = contentView.findViewById(R.id.password_tips);
        passwordAgainTips = contentView.findViewById(R.id.password_again_tips);
        emailEdit = contentView.findViewById(R.id.email_edit_text);
        passwordEdit = contentView.findViewById(R.id.password_edit_text);
        passwordAgainEdit = contentView.findViewById(R.id.password_again_edit_text);
        if(prefillEmail != null) {
            emailEdit.setText(prefillEmail);
        }
        contentView.findViewById(R.id.sign_up_btn).setOnClickListener(this);
        contentView.findViewById(R.id.login_email).setOnClickListener(this);

        // Must run before the tip is recolored below: the layout's own text color of passwordTips
        // is kept as the error color, and then the tip is switched to gray hint text.
        errorColor = passwordTips.getCurrentTextColor();
        hintColor = getResources().getColor(R.color.gray);
        // set default hint
        passwordTips.setText(R.string.sns_password_tips);
        passwordTips.setTextColor(hintColor);
        passwordTips.setVisibility(View.VISIBLE);

        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // After a failed submit the text watcher owns the email tip, so focus changes
                // leave it alone.
                if (showErrors)
                    return;
                // On losing focus, a non-empty address that fails the pattern shows the format
                // error; gaining focus, an empty field or a valid address hides the tip.
                if (!hasFocus) {
                    Editable email = emailEdit.getText();
                    if (!TextUtils.isEmpty(email) && !isValidEmail(email)) {
                        emailTips.setVisibility(View.VISIBLE);
                        emailTips.setText(R.string.sns_error_email_format);
                        return;
                    }
                }
                emailTips.setVisibility(View.GONE);
            }
        });

        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Before the first failed submit, the email is only checked on focus loss.
                if (!showErrors)
                    return;
                if (s.length() == 0) {
                    emailTips.setVisibility(View.VISIBLE);
                    emailTips.setText(R.string.sns_error_email_empty);
                    return;
                }

                if (!isValidEmail(s)) {
                    emailTips.setVisibility(View.VISIBLE);
                    emailTips.setText(R.string.sns_error_email_format);
                    return;
                }

                emailTips.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks run in the order format, too long, too short, so only one tip shows at a
                // time. "ab c" gets the format error, a valid 21-character string gets the length
                // error, and "abc12" (5 characters) gets only the gray hint, not an error, while
                // typing.
                if (!isValidPassword( s)) {
                    passwordTips.setVisibility(View.VISIBLE);
                    passwordTips.setText(R.string.sns_error_password_format);
                    passwordTips.setTextColor(errorColor);
                    return;
                } else if (s.length() > 20) {
                    passwordTips.setVisibility(View.VISIBLE);
                    passwordTips.setText(R.string.sns_error_password_too_long);
                    passwordTips.setTextColor(errorColor);
                    return;
                } else if (s.length() < 6) {
                    passwordTips.setVisibility(View.VISIBLE);
                    passwordTips.setText(R.string.sns_password_tips);
                    passwordTips.setTextColor(hintColor);
                    return;
                }

                // Editing the password can change whether the retyped one matches, so after a
                // failed submit the mismatch tip is recomputed here; an empty retyped field hides
                // it.
                if (showErrors && passwordAgainEdit != null) {
                    CharSequence s2 = passwordAgainEdit.getText();
                    if (s2.length() == 0 || TextUtils.equals(s2, passwordEdit.getText())) {
                        passwordAgainTips.setVisibility(View.GONE);
                    } else {
                        passwordAgainTips.setVisibility(View.VISIBLE);
                        passwordAgainTips.setText(R.string.sns_error_password_different);
                    }
                }

                passwordTips.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordAgainEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!showErrors)
                    return;
                // Empty retyped input hides the tip instead of flagging a mismatch.
                if (s.length() == 0 || TextUtils.equals(s, passwordEdit.getText())) {
                    passwordAgainTips.setVisibility(View.GONE);
                    return;
                }
                passwordAgainTips.setVisibility(View.VISIBLE);
                passwordAgainTips.setText(R.string.sns_error_password_different);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void hideSoftInputs() {
        SnsUtils.hideSoftInput(emailEdit);
        SnsUtils.hideSoftInput(passwordEdit);
        SnsUtils.hideSoftInput(passwordAgainEdit);
    }

    private boolean isValidEmail(CharSequence target) {
        return target != null && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private boolean isValidPassword(CharSequence password) {
        return password != null && mPasswordPattern.matcher(password).matches();
    }

    /**
     * Only login_email and sign_up_btn register this listener, so any id other than login_email is
     * handled as the sign-up button.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_email) {
            ShareFlowHandler.switchFragment(getActivity(), new EmailLoginFragment());
            return;
        }

        CharSequence email = emailEdit.getText();
        CharSequence password = passwordEdit.getText();
        Editable passwordAgain = passwordAgainEdit.getText();

        boolean error = false;

        // All three fields are checked before deciding, so every tip that applies appears in one
        // pass instead of stopping at the first error.
        if (email.length() == 0) {
            emailTips.setVisibility(View.VISIBLE);
            emailTips.setText(R.string.sns_error_email_empty);
            error = true;
        } else if (!isValidEmail(email)) {
            emailTips.setVisibility(View.VISIBLE);
            emailTips.setText(R.string.sns_error_email_format);
            error = true;
        }

        if (!isValidPassword( password)) {
            passwordTips.setVisibility(View.VISIBLE);
            passwordTips.setText(R.string.sns_error_password_format);
            passwordTips.setTextColor(errorColor);
            error = true;
        } else if (password.length() > 20) {
            passwordTips.setVisibility(View.VISIBLE);
            passwordTips.setText(R.string.sns_error_password_too_long);
            passwordTips.setTextColor(errorColor);
            error = true;
        } else if (password.length() < 6) {
            passwordTips.setVisibility(View.VISIBLE);
            passwordTips.setText(R.string.sns_error_password_too_short);
            passwordTips.setTextColor(errorColor);
            error = true;
        }

        // Unlike the watcher, an empty retyped password counts as a mismatch here whenever the
        // password is non-empty: "abc123" against "" fails, while two empty fields pass this
        // check.
        if (!TextUtils.equals(password, passwordAgain)) {
            passwordAgainTips.setVisibility(View.VISIBLE);
            passwordAgainTips.setText(R.string.sns_error_password_different);
            error = true;
        }

        if (error) {
            showErrors = true;
        }

        if (!error) {
            hideSoftInputs();
            // Checked after the keyboard is hidden; with no network only the error is shown and no
            // request is made, so the progress overlay stays hidden.
            if (!NetworkUtils.isNetworkAvailable(TheApplication.getApplication())) {
                NetworkUtils.showNetworkError(getActivity());
                return;
            }
            progressView.setVisibility(View.VISIBLE);
            // The receiver is in place before the request starts; a second call does nothing while
            // one is already registered.
            registerLoginReceiver();
            // hashCode() becomes the request code that the receiver checks, and the password is
            // sent only after StoragePaths.encodePassword.
            new SnsLoginManager(hashCode(), sourceId)
                    .setFlowListener(this).signUpWithCredentials("EmailSignUp",getActivity(),
                    email.toString(), StoragePaths.encodePassword(password.toString()) );
        }
    }

    private void registerLoginReceiver() {
        if (loginReceiver == null) {
            loginReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // This local shadows the requestCode field and is compared with hashCode(),
                    // the id used in onClick.
                    int requestCode = intent.getIntExtra("requestCode", -1);
                    if (requestCode != EmailSignUpFragment.this.hashCode()) {
                        if ("action_login_success".equals(intent.getAction())) {
                            // login finished by another flow; skip the cleanup in onDetach
                            initLoginPending = false;
                        }
                        return;
                    }
                    String action = intent.getAction();
                    if ("action_login_success".equals(action)) {
                        // Cleared before onLoginSuccess finishes the activity, so the onDetach
                        // that follows keeps the shared flow.
                        initLoginPending = false;
                        onLoginSuccess();
                    } else if ("action_login_failed".equals(action)) {
                        // A missing extra gives -1, which falls through to the generic toast.
                        int errCode = intent.getIntExtra("error_code", -1);
                        onLoginFailed(errCode);
                    } else if ("action_login_verify".equals(action)) {
                        showVerifyDialog();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_login_success");
            filter.addAction("action_login_failed");
            filter.addAction("action_login_verify");
            LocalBroadcastManager.getInstance(TheApplication.getApplication())
                    .registerReceiver(loginReceiver, filter);
        }
    }

    private void unregisterLoginReceiver() {
        if (loginReceiver != null) {
            LocalBroadcastManager.getInstance(TheApplication.getApplication())
                    .unregisterReceiver(loginReceiver);
            // Nulled so registerLoginReceiver can register a new receiver later.
            loginReceiver = null;
        }
    }

    private void onLoginSuccess() {
        if(getActivity() != null) {
            getActivity().finish();
        }
    }

    private void onLoginFailed(int errorCode) {
        // Does nothing when bindViews has not run yet.
        if(progressView == null)
            return;

        progressView.setVisibility(View.GONE);
        // 1008 goes to the callback's forbidden-user dialog, 1010 to the email-exists dialog, 1012
        // to ShareFlowHandler.handleAccountError, and any other code, including -1, to a
        // sign-up-failed toast.
        switch (errorCode) {
            case 1008:
                CloudUrls.INSTANCE.getCallback().showUserForbiddenDialog(getActivity(), true, null);
                break;
            case 1010:
                showEmailExistDialog();
                break;
            case 1012:
                ShareFlowHandler.handleAccountError(getActivity());
                break;
            default:
                ToastUtils.show2(TheApplication.getApplication(), R.string.sns_error_sign_up_failed);
        }
    }


    private void showVerifyDialog() {
        progressView.setVisibility(View.GONE);
        // The email and password are re-read from the fields, and the password is encoded the same
        // way as in onClick before being handed to the verify screen.
        CharSequence email = emailEdit.getText();
        CharSequence password = passwordEdit.getText();
        if(getFragmentManager() != null)
            EmailVerifyFragment.Companion.show(getFragmentManager(), email.toString(), StoragePaths.encodePassword(password.toString()), requestCode, new LoginAdapter() {
                @Override
                public void onFinish() {
                    if(getActivity() != null)
                        getActivity().finish();
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onCancel() {

                }
            });
    }


    private void showEmailExistDialog() {
        if(getActivity() == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.sns_email_sign_up_exist);
        builder.setPositiveButton(R.string.sns_login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The typed address becomes EmailLoginFragment's initial email, or null when the
                // field is gone.
                Editable email = emailEdit == null ? null : emailEdit.getText();
                ShareFlowHandler.switchFragment(getActivity(), new EmailLoginFragment().setInitialEmail(email));
            }
        });
        // The negative button has no listener, so it only closes the dialog.
        builder.setNegativeButton(R.string.base_cancel, null);
        builder.show();
    }
}
