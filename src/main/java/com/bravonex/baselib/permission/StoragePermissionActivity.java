/*
 * Permission screen that asks only for WRITE_EXTERNAL_STORAGE and supplies the storage texts for
 * the two pages that BasePermissionActivity shows. It also offers static launch helpers. The
 * denied page's button runs the system prompt again. The never-ask page's button opens app
 * settings with code 20480, which the base onActivityResult handles by checking the grant again.
 * Each page logs one event when shown and another when its button is tapped.
 */
package com.bravonex.baselib.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bravonex.baselib.R;
import com.bravonex.baselib.gridlog.PermissionLog;

public class StoragePermissionActivity extends BasePermissionActivity {

    /**
     * Does nothing when the activity is null; the result is delivered to that activity's
     * onActivityResult.
     */
    public static void startForResult(Activity activity, int requestCode) {
        if (activity == null) {
            return;
        }
        Intent statementIntent = new Intent();
        statementIntent.setClass(activity, StoragePermissionActivity.class);
        activity.startActivityForResult(statementIntent, requestCode);
    }

    /**
     * The result is delivered to the fragment, which must be attached because its activity is the
     * launch context.
     */
    public static void startFromFragment(Fragment fragment, int requestCode) {
        if (fragment == null) {
            return;
        }
        Intent statementIntent = new Intent();
        statementIntent.setClass(fragment.getActivity(), StoragePermissionActivity.class);
        fragment.startActivityForResult(statementIntent, requestCode);
    }

    /**
     * The given extras are put on the launch intent, and BasePermissionActivity returns them with
     * result code 10 when storage is granted.
     */
    public static void startWithExtras(Activity activity, int requestCode, Bundle extras) {
        if (activity == null) {
            return;
        }
        Intent statementIntent = new Intent();
        statementIntent.putExtras(extras);
        statementIntent.setClass(activity, StoragePermissionActivity.class);
        activity.startActivityForResult(statementIntent, requestCode);
    }

    /**
     * There is a single permission, so the base decides after exactly one result.
     */
    @Override
    protected String[] getPermissions() {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Override
    protected void showDeniedPage() {
        contentView.setText(R.string.permission_stroage_denied_page_detail);
        ctaButton.setText(R.string.permission_detail_page_btn);
        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionLog.logPermissionRaw((byte) 1, (byte) 6);
                requestPermissions();
            }
        });
        PermissionLog.logPermissionRaw((byte) 1, (byte) 5);
    }

    @Override
    protected void showNeverAskPage() {
        contentView.setText(R.string.permission_stroage_never_ask_page_detail);
        ctaButton.setText(R.string.permission_detail_page_btn);
        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionLog.logPermissionRaw((byte) 1, (byte) 8);
                PermissionUtils.openAppSettingsForResult(StoragePermissionActivity.this, 20480);
            }
        });
        PermissionLog.logPermissionRaw((byte) 1, (byte) 7);
    }
}
