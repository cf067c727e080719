/*
 * ViewModel holding one BackgroundResourcesList; the setter and getter lock on the instance, so a
 * value set on one thread is seen by a later get on another.
 */
package com.bravonex.app.release.layoutstate;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bravonex.app.resources.bg.BackgroundResourcesList;

public class BackgroundViewModel extends ViewModel {
    private MutableLiveData<Boolean> loadingState = new MutableLiveData<>();
    private MutableLiveData<Boolean> errorState = new MutableLiveData<>();
    private BackgroundResourcesList background;

    public synchronized void setBackground(BackgroundResourcesList background) {
        this.background = background;
    }

    public synchronized BackgroundResourcesList getBackground() {
        return background;
    }

    @Override
    protected void onCleared() {
        // Runs when the owning scope ends; dropping the reference lets the list be collected.
        background = null;
    }
}
