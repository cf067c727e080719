/*
 * Asks a FragmentActivity for runtime permissions through RxPermissions and reports back through
 * PermissionCallback, without a screen of its own. Each requestPermissions call records the
 * current grants and prompts if every permission is new, or if the earlier-denied ones still allow
 * a rationale; otherwise it calls onDeniedNeverAsk at once. When every result of a prompt is in,
 * it calls one of three things: onPermissionGranted, onShowRequestPermissionRationale plus a
 * dialog whose grant button repeats the request, or onDeniedNeverAsk. The callback and permissions
 * are kept in fields so that the dialog can replay the last request.
 */
package com.bravonex.baselib.permission;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentActivity;

import com.bravonex.baselib.R;
import com.bravonex.baselib.gridlog.PermissionLog;
import com.bravonex.baselib.util.CrashlyticsUtils;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class PermissionRequester {

    private FragmentActivity activity;
    private RxPermissions rxPermissions;
    private String[] permissions;
    private PermissionCallback callback;
    /**
     * Number of results seen in the current prompt, compared with the length of the requested
     * array.
     */
    private int resultCount = 0;
    /**
     * Stays true only while every result of the current prompt is granted, and is reset after each
     * complete round.
     */
    private boolean allGranted = true;
    /**
     * Grant state of each permission before the current call, keyed by name and rebuilt on every
     * call. recordResult compares new results against it.
     */
    private ArrayMap grantMap = new ArrayMap();
    /**
     * Resolved once from the string resource passed to the constructor.
     */
    private String rationaleMessage = "";
    /**
     * First argument of the dialog's log events; the two-argument constructor passes 0.
     */
    private byte analyticsSource;

    public interface PermissionCallback {
        void onPermissionGranted();

        void onShowRequestPermissionRationale();

        void onDeniedNeverAsk();
    }

    public PermissionRequester(FragmentActivity activity, int rationale) {
        this(activity, rationale, (byte) 0);
    }

    /**
     * The rationale argument is a string resource id that is read right away, so the activity must
     * already be able to resolve resources.
     */
    public PermissionRequester(FragmentActivity activity, int rationale, byte analyticsSource) {
        this.activity = activity;
        rxPermissions = new RxPermissions(activity);
        rationaleMessage = this.activity.getString(rationale);
        this.analyticsSource = analyticsSource;
    }

    /**
     * Below Android M, or with a null or empty array, it returns without calling the callback. The
     * callback may be null: the prompt still runs and the results are still logged.
     */
    public void requestPermissions(PermissionCallback callback, String... permissions) {
        if (!PermissionUtils.isMarshmallowOrLater()) {
            return;
        }

        if (!isValidRequest(permissions)) {
            return;
        }

        this.callback = callback;
        this.permissions = permissions;

        grantMap.clear();
        for (String permission : permissions) {
            grantMap.put(permission, activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        // Order matters here. checkAndClear marks every permission as requested when all of them
        // are new, so the rationale check runs only for a mix. Example: CAMERA is new and STORAGE
        // was denied before with a rationale still allowed. checkAndClear returns false and marks
        // nothing; shouldShowRationale then marks CAMERA, returns true, and the prompt runs.
        if (checkAndClear(permissions)) {
            subscribeResults(callback, permissions);
        } else if (shouldShowRationale(permissions)) {
            subscribeResults(callback, permissions);
        } else {
            if (callback != null) {
                callback.onDeniedNeverAsk();
            }
        }
    }

    /**
     * Side effect: each never-asked permission is marked as requested. Returns true unless some
     * missing, previously requested permission no longer allows a rationale; below Android M it
     * returns false.
     */
    private boolean shouldShowRationale(String[] permissions) {
        if (!PermissionUtils.isMarshmallowOrLater()) {
            return false;
        }
        boolean shouldShow = true;
        for (String permission : permissions) {
            boolean needRequest = activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
            boolean needFirstRequest = PermissionUtils.isFirstRequest(permission);
            if (needFirstRequest) {
                PermissionUtils.markRequested(permission);
            }
            if (needRequest && !needFirstRequest) {
                shouldShow &= activity.shouldShowRequestPermissionRationale(permission);
            }
        }
        return shouldShow;
    }


    /**
     * Returns null and logs the exception to Crashlytics if subscribing throws.
     */
    private Disposable subscribeResults(PermissionCallback callback, String[] permissions) {
        try {
            return rxPermissions.requestEach(permissions).subscribe(new Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    handleResult((Permission) o);
                }

                public void handleResult(Permission result) throws Exception {
                    if (result.granted) {
                        allGranted &= true;
                    } else {
                        allGranted &= false;
                    }

                    resultCount++;
                    // Example: for two permissions, the second result triggers the decision. The
                    // rationale check here runs after the prompt, so a denial the system will not
                    // ask about again goes to onDeniedNeverAsk.
                    if (resultCount == permissions.length) {
                        if (callback == null) {
                            resultCount = 0;
                            allGranted = true;
                            recordResult(result);
                            return;
                        }

                        if (allGranted) {
                            callback.onPermissionGranted();
                        } else {
                            if (shouldShowRationale(permissions)) {
                                callback.onShowRequestPermissionRationale();
                                // The dialog's grant button calls requestPermissions again with
                                // the stored callback and permissions.
                                showRationaleDialog();
                            } else {
                                callback.onDeniedNeverAsk();
                            }
                        }
                        // When callback is null, the early return above performs the same reset.
                        resultCount = 0;
                        allGranted = true;
                    }

                    // Runs for every result, including the last one after the callback has been
                    // called.
                    recordResult(result);
                }
            }, new Consumer() {
                @Override
                public void accept(Object throwable) throws Exception {
                    handleError((Throwable) throwable);
                }

                public void handleError(Throwable throwable) throws Exception {

                }
            });
        } catch (Exception e) {
            CrashlyticsUtils.logException(e);
            return null;
        }
    }

    /**
     * Logs only permissions present in the record taken before this call. One that was not granted
     * before logs 1, then 3 if it is now granted. Any denial logs 2, plus 4 when the system will
     * no longer show a rationale.
     */
    private void recordResult(Permission result) {
        if (!grantMap.containsKey(result.name)) {
            return;
        }

        boolean lastGrant = (boolean) grantMap.get(result.name);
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

    /**
     * Public and not read-only. Returns true only if every permission is still marked as a first
     * request, and in that case marks all of them as requested. An empty array returns true.
     */
    public boolean checkAndClear(String[] permissions) {
        boolean needsFistRequest = true;
        for (String permission : permissions) {
            needsFistRequest &= PermissionUtils.isFirstRequest(permission);
        }

        if (needsFistRequest) {
            for (String permission : permissions) {
                PermissionUtils.markRequested(permission);
            }
        }

        return needsFistRequest;
    }


    /**
     * The buttons read the stored fields, so a later requestPermissions call changes what the
     * grant button replays. The negative button only logs, and the dialog's default dismissal
     * applies.
     */
    private void showRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setMessage(rationaleMessage);
        builder.setPositiveButton(R.string.permission_hint_grant, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    if (isValidRequest(permissions)) {
                        requestPermissions(callback, permissions);
                    }
                }
                PermissionLog.logPermissionRaw(analyticsSource, (byte) 11);
            }
        });

        builder.setNegativeButton(R.string.permission_hint_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionLog.logPermissionRaw(analyticsSource, (byte) 12);
            }
        });

        builder.show();
    }

    /**
     * Null and empty arrays are both rejected.
     */
    private boolean isValidRequest(String[] permissions) {
        return permissions != null && permissions.length > 0;
    }
}
