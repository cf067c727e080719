/*
 * Keeps the signed-in user's profile as a single process-wide instance. It loads the Gson JSON
 * from the global preferences once, at creation; after that, reads are served from memory and
 * saves update both memory and preferences. The first getInstance call also installs the instance
 * as the Injector's profile when none is set. Sign-in state, user id and premium status are all
 * worked out from the in-memory profile.
 */
package com.bravonex.cloudlib.sns.data;

import android.content.Context;
import android.text.TextUtils;

import com.bravonex.baselib.prefs.GlobalPref;
import com.bravonex.baselib.sns.data.ProfileInfo;
import com.bravonex.baselib.sns.login.IUserSnsProfile;
import com.bravonex.baselib.sns.login.Injector;
import com.google.gson.Gson;

/** The signed-in user's profile, kept in the global preferences; it is the profile the Injector hands out. */
public class ProfileManager implements IUserSnsProfile {
    private static final String KEY_PROFILE = "sns_profile";
    private static ProfileManager instance;
    private final Gson gson = new Gson();
    private ProfileInfo profile;

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            if (Injector.getInstance().getProfile() == null) Injector.getInstance().setProfile(instance);
        }
        return instance;
    }

    private ProfileManager() {
        String json = GlobalPref.getInstance().getString(KEY_PROFILE, null);
        // A missing or empty stored value, as left by clear, means no profile.
        if (!TextUtils.isEmpty(json)) {
            try {
                profile = gson.fromJson(json, ProfileInfo.class);
            } catch (RuntimeException e) {
                profile = null;
            }
        }
    }

    public synchronized ProfileInfo currentProfile() {
        return profile;
    }

    public ProfileInfo getProfile() {
        return currentProfile();
    }

    public ProfileInfo getProfileInfo() {
        return currentProfile();
    }

    public synchronized void saveProfile(ProfileInfo info) {
        profile = info;
        // A null profile is stored as an empty string, which the constructor reads back as no
        // profile.
        GlobalPref.getInstance().putString(KEY_PROFILE, info == null ? "" : gson.toJson(info));
    }

    public void updateProfile(ProfileInfo info) {
        saveProfile(info);
    }

    public void clear() {
        saveProfile(null);
    }

    @Override
    public long getUserId() {
        ProfileInfo p = profile;
        return p == null || p.getUid() == null ? 0L : p.getUid();
    }

    @Override
    public String getAccessToken() {
        ProfileInfo p = profile;
        return p == null ? null : p.getToken();
    }

    @Override
    public boolean isLoggedIn() {
        // Signed in means having a non-empty access token, so a profile without a token counts as
        // signed out.
        return !TextUtils.isEmpty(getAccessToken());
    }

    @Override
    public boolean isPremium() {
        ProfileInfo p = profile;
        // The expiry is in seconds and becomes milliseconds before the comparison, so 2,000
        // becomes 2,000,000; a profile with no expiry is not premium.
        return p != null && p.getPremiumExpireAt() != null && p.getPremiumExpireAt() * 1000L > System.currentTimeMillis();
    }
}
