package com.bravonex.baselib.state;

import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.prefs.AppSettings;
import com.bravonex.baselib.util.Singleton;

/**
 * Process-wide flag whose changes are also written to AppPreferences and AppSettings.
 */
public class StateManager {
    private static Singleton<StateManager> instance = new Singleton<StateManager>() {
        @Override
        protected StateManager create() {
            return new StateManager();
        }
    };

    private boolean enabled = false;

    public static StateManager getInstance() {
        return instance.get();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // The pg user type is recorded only while it is still 0, so the first setEnabled call
        // fixes it as 1 (enabled) or 2 (disabled). Later calls leave it alone.
        if (AppPreferences.getInstance().getPgUserType() == 0) {
            int pgUserType = this.enabled ? 1 : 2;
            AppPreferences.getInstance().setPgUserType(pgUserType);
        }
        // This is written on every call, including when the type was already set.
        AppSettings.INSTANCE.setFont_user_from_updated(!this.enabled);

    }

    public boolean isEnabled() {
        return enabled;
    }
}
