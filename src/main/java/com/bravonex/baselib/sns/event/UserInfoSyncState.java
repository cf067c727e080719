/*
 * Per-user profile values, held in memory and written to the sync file by Gson under the
 * serialized names. localAvatar and the inherited lock are transient and never written. Initial
 * values are -1 for gender and Integer.MIN_VALUE for the counts. saveTime is in epoch seconds and
 * drives the 24-hour expiry on reload.
 */
package com.bravonex.baselib.sns.event;

import com.google.gson.annotations.SerializedName;

public class UserInfoSyncState extends LockedState {
    @SerializedName("nickName")
    String nickName = null;
    @SerializedName("gender")
    int gender = -1;
    @SerializedName("avatar")
    String avatar = null;
    transient String localAvatar = null;
    @SerializedName("fansCount")
    int fansCount = Integer.MIN_VALUE;
    @SerializedName("postCount")
    int postCount = Integer.MIN_VALUE;
    @SerializedName("followCount")
    int followCount = Integer.MIN_VALUE;
    @SerializedName("saveTime")
    long saveTime;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserInfoSyncState that = (UserInfoSyncState) o;

        if (nickName != null ? !nickName.equals(that.nickName) : that.nickName != null)
            return false;
        // Two distinct states with gender -1 are never equal, though a state still equals itself
        // through the identity check. Counts and saveTime take no part in equality.
        if (gender == -1 || gender != that.gender) {
            return false;
        }
        if (avatar != null ? !avatar.equals(that.avatar) : that.avatar != null) return false;
        return localAvatar != null ? localAvatar.equals(that.localAvatar) : that.localAvatar == null;
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields that equals compares, so equal states give equal hashes.
        int result = 31 * (nickName != null ? nickName.hashCode() : 0) + Integer.valueOf(gender).hashCode();
        result = 31 * result + (avatar != null ? avatar.hashCode() : 0);
        result = 31 * result + (localAvatar != null ? localAvatar.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "UserInfoSyncState{" +
                ", nickName='" + nickName + '\'' +
                ", gender='" + gender + '\'' +
                ", avatar='" + avatar + '\'' +
                ", localAvatar='" + localAvatar + '\'' +
                ", fansCount=" + fansCount +
                ", postCount=" + postCount +
                ", followCount=" + followCount +
                ", saveTime=" + saveTime +
                "} ---------------------------";
    }
}
