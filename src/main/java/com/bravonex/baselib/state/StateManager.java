package com.bravonex.baselib.state;

import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.prefs.AppSettings;
import com.bravonex.baselib.util.Singleton;

/**
 * Process-wide new-user flag whose changes are also written to AppPreferences and AppSettings.
 */
public class StateManager {
    private static Singleton<StateManager> instance = new Singleton<StateManager>() {
        @Override
        protected StateManager create() {
            return new StateManager();
        }
    };

    private boolean newUser = false;

    public static StateManager getInstance() {
        return instance.get();
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
        // The pg user type is recorded only while it is still 0, so the first setNewUser call
        // fixes it as 1 (new user) or 2 (not new). Later calls leave it alone.
        if (AppPreferences.getInstance().getPgUserType() == 0) {
            int pgUserType = this.newUser ? 1 : 2;
            AppPreferences.getInstance().setPgUserType(pgUserType);
        }
        // This is written on every call, including when the type was already set.
        AppSettings.INSTANCE.setFont_user_from_updated(!this.newUser);

    }

    public boolean isNewUser() {
        return newUser;
    }
}
