/*
 * Gson fills each field from its serialized name. uid and premiumExpireAt are boxed, so a missing
 * key reads as null rather than 0, and gender keeps -1 when absent. Only uid and token have
 * setters, so the other fields change only through deserialization.
 */
package com.bravonex.baselib.sns.data;

import com.google.gson.annotations.SerializedName;

/** The signed-in user as the account server returns it in "data". */
public class ProfileInfo {
    @SerializedName("uid")
    private Long uid;
    @SerializedName("token")
    private String token;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("gender")
    private int gender = -1;
    @SerializedName("email")
    private String email;
    @SerializedName("premium_expire_at")
    private Long premiumExpireAt;

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getGender() {
        return gender;
    }

    public String getEmail() {
        return email;
    }

    public Long getPremiumExpireAt() {
        return premiumExpireAt;
    }
}
