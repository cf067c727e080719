/*
 * Process-wide entry point for SNS events. Profile and avatar changes are written into the user's
 * sync state under that state's lock. The repository then schedules a save, and a Profile event is
 * announced. Login and re-login only announce their events through the dispatcher.
 */
package com.bravonex.baselib.sns.event;

import com.bravonex.baselib.sns.data.ProfileInfo;

public class SnsEventManager {
    private final EventDispatcher dispatcher = new EventDispatcher();
    private final UserInfoSyncRepository syncRepository = new UserInfoSyncRepository();

    public interface EventListener {
        void onEvent(SnsEventType type, Object param);
    }

    private static SnsEventManager instance = null;

    /**
     * Created on first call, with creation guarded by the class lock.
     */
    public static SnsEventManager getInstance() {
        if (instance == null) {
            synchronized (SnsEventManager.class) {
                if (instance == null) {
                    instance = new SnsEventManager();
                }
            }
        }

        return instance;
    }

    private SnsEventManager() {
    }


    /**
     * Fields change under the state's lock; markUpdated then stamps saveTime and queues the save,
     * which runs later on the repository's threads while listeners are notified here at once.
     */
    public void updateProfile(ProfileInfo info, String nickname, int gender) {
        UserInfoSyncState syncState = syncRepository.getOrCreate(info.getUid());
        synchronized (syncState.lock) {
            syncState.nickName = nickname;
            syncState.gender = gender;
        }
        syncRepository.markUpdated("changeUserProfile - " + info.getUid(), syncState);
        dispatcher.dispatch(new SnsEventType[]{SnsEventType.Profile});
    }

    /**
     * localPath stays in memory only, because localAvatar is transient and not written to the sync
     * file.
     */
    public void updateAvatar(ProfileInfo info, String newUrl, String localPath) {
        UserInfoSyncState syncState = syncRepository.getOrCreate(info.getUid());
        synchronized (syncState.lock) {
            syncState.avatar = newUrl;
            syncState.localAvatar = localPath;
        }
        syncRepository.markUpdated("changeAvatar - " + info.getUid(), syncState);
        dispatcher.dispatch(new SnsEventType[]{SnsEventType.Profile});
    }

    /**
     * Also synchronized on the manager, on top of the dispatcher's own lock.
     */
    synchronized public void notifyLogin() {
        dispatcher.dispatch(new SnsEventType[]{SnsEventType.Login});
    }

    synchronized public void notifyReLoginRefresh() {
        dispatcher.dispatch(new SnsEventType[]{SnsEventType.ReLoginRefresh});
    }
}
