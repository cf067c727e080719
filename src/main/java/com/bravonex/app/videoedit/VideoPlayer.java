/*
 * Minimal player contract for querying prepared and playing state and setting PlayState.
 */
package com.bravonex.app.videoedit;

public interface VideoPlayer {
    boolean isPrepared();

    boolean isPlaying();

    enum PlayState { PLAY, PAUSE, COMPLETED }

    void setPlayState(PlayState playState);
}
