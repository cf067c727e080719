/*
 * Keeps one shared slideshow editor state: the selected item, ready, saved and looping flags, and
 * an index, all plain fields with no synchronization, so callers see whatever was last set.
 */
package com.bravonex.app.slideshow.core;

/**
 * Singleton that holds slideshow editor state.
 */
public class SlideshowSession {

    private SlideshowItem item;
    private boolean ready;
    private boolean saved;
    private boolean looping;
    private int index;

    public static SlideshowSession getInstance() {
        return Holder.INSTANCE;
    }

    public SlideshowItem getItem() {
        return item;
    }

    public void setItem(SlideshowItem item) {
        this.item = item;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The nested holder is initialized only on the first getInstance call, so the single instance
     * is created lazily and JVM class initialization ensures that creation happens once.
     */
    private static class Holder {
        static final SlideshowSession INSTANCE = new SlideshowSession();
    }

}
