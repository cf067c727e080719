/*
 * Permission screen that asks for a set of runtime permissions supplied by a subclass, and
 * finishes with result code 10 when all are granted or 11 otherwise. onCreate first records
 * whether each permission is already granted, then takes one of three paths. It prompts through
 * RxPermissions when every missing permission has never been requested. It shows the subclass's
 * denied page when the system still allows a rationale. Otherwise it shows the never-ask page. In
 * the shown subclasses, the never-ask button opens app settings with code 20480, and
 * onActivityResult checks the grants again on return. The persisted first-request flags in
 * PermissionUtils drive each of these choices.
 */
package com.bravonex.baselib.permission;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;

import com.bravonex.baselib.R;
import com.bravonex.baselib.gridlog.PermissionLog;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class BasePermissionActivity extends AppCompatActivity {

    private RxPermissions rxPermissions;
    protected View rootView;
    protected TextView contentView;
    protected TextView ctaButton;
    protected View closeButton;
    private String[] permissions;
    /**
     * Records, keyed by permission name, whether each permission was granted before this screen
     * prompted. It is filled only on Android M and later, so recordResult logs nothing below M.
     */
    private ArrayMap grantResults = new ArrayMap();
    /**
     * Set to true at the start of each prompt, then combined with each emitted result.
     */
    private boolean allGranted = true;
    /**
     * Counts the results of the current prompt, and goes back to zero once it reaches the number
     * of permissions.
     */
    private int resultCount = 0;
    /**
     * The launch extras, which are handed back in the result intent when everything is granted.
     */
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked only below Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_permissions);
        rxPermissions = new RxPermissions(this);
        permissions = getPermissions();
        for (String permission : permissions) {
            if (PermissionUtils.isMarshmallowOrLater()) {
                grantResults.put(permission, checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            }
        }
        extras = getIntent().getExtras();
        initViews();

        // Example: if CAMERA is granted and WRITE_EXTERNAL_STORAGE is missing and has never been
        // requested, needsFirstRequest is true and the prompt runs. Once storage has been asked
        // for and denied, the rationale check picks the denied page if the system still allows
        // asking, and the never-ask page if not. Below Android M, or with no permissions, both
        // checks return false, so the never-ask page is shown.
        if (needsFirstRequest()) {
            requestPermissions();
        } else {
            if (needsRationale()) {
                showDeniedState();
            } else {
                showNeverAskState();
            }
        }
    }

    protected abstract String[] getPermissions();

    protected abstract void showDeniedPage();

    protected abstract void showNeverAskPage();

    /**
     * The root view starts hidden and becomes visible only through showDeniedState or
     * showNeverAskState.
     */
    protected void initViews() {
        rootView = findViewById(R.id.rootView);
        rootView.setVisibility(View.GONE);
        contentView = findViewById(R.id.content);
        ctaButton = findViewById(R.id.cta_btn);
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(view -> onCloseClicked(view));
    }

    private void onCloseClicked(View view) {
        finish();
    }

    /**
     * The subclass hook runs first, so the page text and button listener are set before the page
     * becomes visible.
     */
    private void showDeniedState() {
        showDeniedPage();
        rootView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.VISIBLE);
        ctaButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    private void showNeverAskState() {
        showNeverAskPage();
        rootView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.VISIBLE);
        ctaButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    private void hideRootView() {
        rootView.setVisibility(View.GONE);
    }

    /**
     * Called only after returning from settings. Returns true below Android M or when there is
     * nothing to check; otherwise it is true only if every permission is now granted.
     */
    private boolean areAllGranted() {
        if (!PermissionUtils.isMarshmallowOrLater()) {
            return true;
        }

        if (hasNoPermissions()) {
            return true;
        }

        boolean allGranted = true;
        for (String permission : permissions) {
            allGranted &= checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        return allGranted;
    }

    /**
     * True when every permission that is not yet granted has never been requested. Granted
     * permissions are skipped, so if all are granted the result is also true.
     */
    private boolean needsFirstRequest() {
        if (!PermissionUtils.isMarshmallowOrLater()) {
            return false;
        }

        if (hasNoPermissions()) {
            return false;
        }

        boolean needFirstRequest = true;
        for (String permission : permissions) {
            boolean isNotGranted = checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
            if (isNotGranted) {
                needFirstRequest &= PermissionUtils.isFirstRequest(permission);
            }
        }
        return needFirstRequest;
    }

    /**
     * True when each missing permission that was requested before still allows the system
     * rationale. Permissions that were never requested or are already granted don't count, so with
     * none left to check the result is true.
     */
    private boolean needsRationale() {
        if (!PermissionUtils.isMarshmallowOrLater()) {
            return false;
        }

        if (hasNoPermissions()) {
            return false;
        }

        boolean shouldShow = true;
        for (String permission : permissions) {
            boolean needRequest = checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
            boolean needFirstRequest = PermissionUtils.isFirstRequest(permission);
            if (needRequest && !needFirstRequest) {
                shouldShow &= shouldShowRequestPermissionRationale(permission);
            }
        }
        return shouldShow;
    }

    /**
     * Never-asked permissions are marked as requested before the prompt, so the next launch of
     * this screen takes the rationale or never-ask path from onCreate. With no permissions, the
     * screen finishes without setting a result.
     */
    protected void requestPermissions() {
        if (hasNoPermissions()) {
            finish();
            return;
        }

        for (String permission : permissions) {
            if (PermissionUtils.isFirstRequest(permission)) {
                PermissionUtils.markRequested(permission);
            }
        }
        // Reset for each round, so a denial from an earlier prompt started from the denied page's
        // button does not carry over.
        allGranted = true;
        // The page stays hidden while the system dialog is showing.
        hideRootView();
        rxPermissions.requestEach(permissions).subscribe(new Observer() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(Object value) {
                handleResult((Permission) value);
            }

            // Null emissions are ignored and do not count toward resultCount.
            public void handleResult(Permission result) {
                if (result == null) {
                    return;
                }

                if (result.granted) {
                    allGranted &= true;
                } else {
                    allGranted &= false;
                }

                // Example: with two permissions, the second emission brings the count to 2. That
                // resets the count and chooses granted or denied. recordResult still runs for that
                // last emission, after the finish call.
                resultCount++;
                if (resultCount == permissions.length) {
                    resultCount = 0;
                    onAllResultsReceived();
                }
                recordResult(result);
            }
        });
    }

    /**
     * Logs only permissions present in the onCreate record. A permission that was not granted
     * before logs 1, then 3 if it is now granted. Any denial logs 2, plus 4 when the system will
     * no longer show a rationale.
     */
    private void recordResult(Permission result) {
        if (!grantResults.containsKey(result.name)) {
            return;
        }

        boolean lastGrant = (boolean) grantResults.get(result.name);
        if (!lastGrant) {
            PermissionLog.logPermissionAct(result.name, (byte) 1);
        }

        if (result.granted) {
            if (!lastGrant) {
                PermissionLog.logPermissionAct(result.name, (byte) 3);
            }
        } else {
            PermissionLog.logPermissionAct(result.name, (byte) 2);
            if (!result.shouldShowRequestPermissionRationale) {
                PermissionLog.logPermissionAct(result.name, (byte) 4);
            }
        }
    }

    private void onAllResultsReceived() {
        if (allGranted) {
            finishWithGranted();
        } else {
            finishWithDenied();
        }
    }

    /**
     * Other request codes are left to the superclass only.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // returning from the app details settings screen
        if (requestCode == 20480) {
            if (areAllGranted()) {
                finishWithGranted();
            } else {
                finishWithDenied();
            }
        }
    }

    // result code 10: all permissions granted
    protected void finishWithGranted() {
        // The launch extras are copied into the result intent, so the caller gets back what it
        // passed in.
        if (extras != null) {
            Intent intent = new Intent();
            intent.putExtras(extras);
            setResult(10, intent);
        } else {
            setResult(10);
        }
        finish();
    }

    // result code 11: at least one permission denied
    protected void finishWithDenied() {
        setResult(11);
        finish();
    }

    /**
     * Null and empty arrays are treated the same.
     */
    private boolean hasNoPermissions() {
        return permissions == null || permissions.length == 0;
    }

    /**
     * Overridden so every exit, including finishWithGranted and finishWithDenied, runs with no
     * transition animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
