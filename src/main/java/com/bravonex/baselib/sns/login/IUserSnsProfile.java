/*
 * Read-only view of a user's id, token, login state and premium status.
 */
package com.bravonex.baselib.sns.login;

public interface IUserSnsProfile {
    long getUserId();

    String getAccessToken();

    boolean isLoggedIn();

    boolean isPremium();
}
