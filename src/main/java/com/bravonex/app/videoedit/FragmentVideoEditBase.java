/*
 * Gives VideoPlayer defaults to a plain fragment: setPlayState does nothing, and isPlaying and
 * isPrepared always return false.
 */
package com.bravonex.app.videoedit;

import androidx.fragment.app.Fragment;

public class FragmentVideoEditBase extends Fragment implements VideoPlayer {
    @Override
    public void setPlayState(VideoPlayer.PlayState playState) {

    }

    @Override
    public boolean isPlaying() {
        return false;
    }


    @Override
    public boolean isPrepared() {
        return false;
    }

}
