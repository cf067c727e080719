/*
 * Shows the account screen with delete, download-data and back actions, and dismisses itself at
 * creation when SnsUtils reports no logged-in user. Each click handler first checks
 * isInvalidState. The two account actions then also check DialogUtils.isNetworkUnavailable, so a
 * tap does nothing while the host is gone or the network check fails. Deletion opens
 * DeleteAccountActivity from the fragment, while download goes through startDownloadActivity.
 */
package com.bravonex.app.sns.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bravonex.app.R;
import com.bravonex.app.sns.deleteaccount.activity.DeleteAccountActivity;
import com.bravonex.app.sns.downloadaccount.activity.DownloadAccountDataActivity;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.cloudlib.sns.SnsUtils;

public class EditAccountDialogFragment extends DialogFragment {
    private View deleteAccountButton;
    private View downloadAccountButton;
    private View backButton;
    private boolean active = true;

    public EditAccountDialogFragment() {
        // The style is set in the constructor so it is already in place when the dialog is built.
        setStyle(STYLE_NORMAL, 2);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A logged-out user gets no account actions: the dialog is dismissed right after creation.
        if (!SnsUtils.isLoggedIn(getActivity())) {
            dismiss();
        }
    }

    /**
     * Launches from the fragment's context with FLAG_ACTIVITY_NEW_TASK. With no context the intent
     * is built but never started. Any exception from the launch is dropped, so a failure leaves
     * the dialog open with no message.
     */
    private void startDownloadActivity() {
        try {
            Intent intent = new Intent(getContext(), DownloadAccountDataActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (getContext() != null) {
                getContext().startActivity(intent);
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cloudlib_sns_edit_account, container, false);

        deleteAccountButton = view.findViewById(R.id.delete_account);
        downloadAccountButton = view.findViewById(R.id.download_account);
        backButton = view.findViewById(R.id.backBtn);

        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInvalidState()) {
                    return;
                }

                if (DialogUtils.isNetworkUnavailable(getContext())) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(getActivity(), DeleteAccountActivity.class);
                startActivity(intent);

            }
        });

        downloadAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInvalidState()) {
                    return;
                }

                if (DialogUtils.isNetworkUnavailable(getContext())) {
                    return;
                }

                startDownloadActivity();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInvalidState()) {
                    return;
                }

                if (getFragmentManager() != null) {
                    // commitAllowingStateLoss lets the removal go through even after the activity
                    // has saved its state, where a plain commit would throw.
                    getFragmentManager().beginTransaction().remove(EditAccountDialogFragment.this).commitAllowingStateLoss();
                }
            }
        });

        return view;
    }

    protected boolean isInvalidState() {
        Activity activity = getActivity();
        // True when there is no host activity, the activity is finishing, or this fragment is not
        // added. Every click handler returns early on true.
        return activity == null || activity.isFinishing() || !isAdded();
    }
}
