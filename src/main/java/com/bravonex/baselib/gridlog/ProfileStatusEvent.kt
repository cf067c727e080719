/*
 * Records the profile screen's login status and the action taken, under grid_plus_profile_android.
 */
package com.bravonex.baselib.gridlog

data class ProfileStatusEvent(
    val status: LoginStatus, val act: ProfileAction,
) : BaseEvent() {

    /**
     * Emits each enum's value field rather than its name or ordinal, so LOGIN with CLICK_LOGOUT
     * gives status=2&act=10.
     */
    override fun toString(): String {
        return "status=${status.value}&act=${act.value}"
    }

    override fun getEventName(): String = "grid_plus_profile_android"

    enum class LoginStatus(val value: Byte) {
        NOT_LOGIN(1),
        LOGIN(2)
    }

    enum class ProfileAction(val value: Byte) {
        DISPLAY(1),
        CLICK_LOGIN(2),
        CLICK_AVATAR(3),
        CLICK_INVITE_FRIEND(4),
        CLICK_PREMIUM_PLAN(5),
        CLICK_DOWNLOADED_MATERIAL(6),
        CLICK_SUBSCRIPTION_DETAIL(7),
        CLICK_PREMIUM_PLAN_MANAGE(8),
        CLICK_MEMBER_FEEDBACK(9),
        CLICK_LOGOUT(10)
    }
}
