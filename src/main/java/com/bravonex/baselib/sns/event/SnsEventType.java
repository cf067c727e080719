/*
 * Event kinds by which the dispatcher keys its listener lists.
 */
package com.bravonex.baselib.sns.event;

public enum SnsEventType {
    Follow,
    Post,
    PostDeleted,
    Profile,
    Logout,
    Login,
    PostUpdate,
    PostTypeUpdate,
    ReLoginRefresh,
    SelfPostUpdate,
    Block,
}
