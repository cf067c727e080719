/*
 * Relays choices from the background panel it extends to the host activity through BgListener,
 * while reporting itself as a VideoPlayer that never plays. Color, pattern and file selections
 * pass straight on. Clearing a selection becomes onCancelled and a refresh becomes onConfirmed. A
 * picked resource info opens the process dialog instead, and the other relays are dropped when the
 * host doesn't implement BgListener.
 */
package com.bravonex.app.videoedit;

import android.content.Context;

import com.bravonex.app.resources.bg.BackgroundResourcesInfo;

public class FragmentVideoEditBg extends BaseBgViewFragment implements VideoPlayer {
    private BgListener listener;

    public static FragmentVideoEditBg newInstance() {
        return new FragmentVideoEditBg();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without a BgListener host, listener stays null and each selection is silently dropped.
        if (context instanceof BgListener) {
            this.listener = (BgListener)context;
        }

    }

    @Override
    public void onPageReady() {

    }

    @Override
    public void onColorSelected(int color) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }

    @Override
    public void onResourceSelected(int bgType, int id) {
        if (listener != null) {
            listener.onPatternSelected(bgType, id);
        }
    }

    @Override
    public void onFileSelected(int bgType, String path) {
        if (listener != null) {
            listener.onFileSelected(bgType, path);
        }
    }

    @Override
    public void onInfoSelected(BackgroundResourcesInfo item) {
        // Not forwarded to the listener; the item goes to openProcessDialog instead.
        openProcessDialog(item);
    }

    @Override
    public void onSelectionCleared() {

        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void onRefresh() {
        if (listener != null) {
            listener.onConfirmed();
        }
    }

    @Override
    public void setPlayState(VideoPlayer.PlayState playState) {

    }


    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean hasPermission() {
        // Always false, like the player queries below it.
        return false;
    }

    @Override
    public boolean isPrepared() {
        return false;
    }

    public interface BgListener {
        void onFileSelected(int sourceType, String path);

        void onPatternSelected(int mainType, int subType);

        void onColorSelected(int color);

        void onCancelled();

        void onConfirmed();
    }
}
