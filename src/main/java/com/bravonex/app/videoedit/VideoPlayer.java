package com.bravonex.app.videoedit;

public interface VideoPlayer {
    boolean isPrepared();

    boolean isPlaying();

    enum PlayState { PLAY, PAUSE, COMPLETED }

    void bindItem(PlayState playState);
}
