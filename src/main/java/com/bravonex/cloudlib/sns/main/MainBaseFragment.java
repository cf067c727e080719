/*
 * Base class for main-screen pages. It forwards page-shown reports to the host activity's
 * VisibilityListener, gated by the overridable canShow, and tracks detachment so isHostAlive can
 * tell whether UI work is still worthwhile. It also offers a network-error dialog whose first
 * action opens the Wi-Fi settings screen. Subclasses override canShow and onReload.
 */
package com.bravonex.cloudlib.sns.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.FragmentManager;

import com.bravonex.baselib.common.AbstractFragment;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.sns.event.SnsEventType;
import com.bravonex.baselib.util.CrashlyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class MainBaseFragment extends AbstractFragment {
    protected static boolean sFirstLoad;
		/**
		 * Set only when the host context implements VisibilityListener; otherwise it stays null
		 * and updateVisibility does nothing.
		 */
		protected VisibilityListener listener;
    private boolean detached;
    private boolean firstShow = true;
    private int selectedPosition = Integer.MIN_VALUE;
    private List<SnsEventType> eventTypes = new ArrayList<>();
    protected boolean loading = false;
    protected long lastLoadTime = 0L;
    private ExtraState hostHolder = null;

		@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // detached is cleared only in this branch, so it is reset only when the host implements
        // VisibilityListener.
        if (context instanceof VisibilityListener) {
            detached = false;
            listener = (VisibilityListener) context;
            fragmentManager = getFragmentManager();
        }
    }

    @Override
    protected void reportPageView(boolean isShown) {
        super.reportPageView(isShown);
        // After the base handling, the same shown flag is pushed to the listener.
        updateVisibility(isShown);
    }

    @Override
    public void onDetach() {
        hostHolder = null;
        detached = true;
        super.onDetach();
    }

    /**
     * Whether the fragment is still attached to an activity that is not finishing
     */
    protected boolean isHostAlive() {
        return !detached && getActivity() != null && !getActivity().isFinishing();
    }

    /** Closes the current shown-time span; the page still counts as shown. */
    public void stopTiming() {
        // Calling the superclass method directly skips updateVisibility, so the listener gets no
        // onVisibilityChanged(false).
        super.reportPageView(false);
    }

    protected void updateVisibility(boolean visible) {
        if (listener != null) {
            // A visible page whose canShow returns false is still reported to the listener as not
            // visible.
            if (visible && canShow()) {
                listener.onVisibilityChanged(true);
            } else {
                listener.onVisibilityChanged(false);
            }
        }
    }

    protected void showNetworkErrorDialog() {
        // The first listener opens the Wi-Fi settings; the second only dismisses the dialog.
        NetworkUtils.showNetworkDialog(getContext(), (dialog, which) -> openWifiSettings(dialog, which),
                (dialog, which) -> dismissDialog(dialog, which));
    }

    private void openWifiSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Any exception, for example no screen to handle the intent, is logged instead of thrown,
        // and the dialog is left as it is.
        try {
            startActivity(intent);
        } catch (Exception e) {
            CrashlyticsUtils.logException(e);
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Hook for subclasses to veto being reported as visible; the default never vetoes.
     */
    protected boolean canShow() {
        return true;
    }

    /**
     * Empty hook for subclasses to refresh their content.
     */
    public void onReload() {

    }

    public interface PageSelector {
        void select(Class<?> fragmentClass);
    }

    private FragmentManager fragmentManager = null;

    private class ExtraState { }
}
