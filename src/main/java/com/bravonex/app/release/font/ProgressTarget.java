/*
 * Describes one font by name and key, and carries its download state plus weak links to the list
 * item showing it. attach binds a holder, remembers its progress bar and hands this target back
 * through setFont. Equality and hashing use only the key, so two targets with the same key count
 * as one in maps and sets.
 */
package com.bravonex.app.release.font;

import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

public class ProgressTarget {

    private String name;
    private String key;
    private transient volatile int state;
    /**
     * Weak references keep a recycled item view from being held alive; the getters return null
     * when nothing was attached or it has been collected.
     */
    private transient volatile WeakReference<FontItemHolder> listenerRef;
    private transient volatile WeakReference<ProgressBar> progressBarRef;

    public ProgressTarget(String name, String key) {
        this.state = 0;
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void attach(FontItemHolder listener) {
        this.listenerRef = new WeakReference(listener);
        FontItemHolder holder = this.listenerRef.get();
        if (holder != null) {
            // The progress bar is taken from the holder at attach time, so a later change to
            // holder.progressBar is not seen here.
            this.progressBarRef = new WeakReference(holder.progressBar);
            listener.setFont(this);
        }
    }

    public ProgressBar getProgressBar() {
        if (this.progressBarRef == null)
            return null;
        return this.progressBarRef.get();
    }

    public void setState(int state) {
        this.state = state;
    }

    public FontItemHolder getListener() {
        if (this.listenerRef == null) return null;
        return this.listenerRef.get();
    }

    public int getState() {
        return this.state;
    }

    public String getKey() {
        return this.key;
    }

    public int hashCode() {
        return 465 + this.key.hashCode();
    }

    public boolean equals(Object obj) {
        return this == obj || (obj instanceof ProgressTarget && (this.key == null ? ((ProgressTarget) obj).key == null : this.key.equals(((ProgressTarget) obj).key)));
    }
}
