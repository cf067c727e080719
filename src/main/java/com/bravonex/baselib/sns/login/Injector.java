/*
 * Lazy singleton holding one externally set IUserSnsProfile; getProfile returns null until
 * setProfile runs, and a later setProfile replaces it.
 */
package com.bravonex.baselib.sns.login;

public class Injector {
    private static class LazyHolder {
        static final Injector INSTANCE = new Injector();
    }

    public static Injector getInstance() {
        return Injector.LazyHolder.INSTANCE;
    }

    private IUserSnsProfile profile;

    public void setProfile(IUserSnsProfile profile) {
        this.profile = profile;
    }

    public IUserSnsProfile getProfile() {
        return profile;
    }
}
