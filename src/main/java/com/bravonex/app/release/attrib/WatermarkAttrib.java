/*
 * Keeps an item's placement (centre, position, relative position, scale, rotation, flip, alpha)
 * and change flags, and hands itself to one listener when changes are applied. apply and both save
 * methods mark the values recorded and call the listener at once, unless a beginUpdate is open, in
 * which case the call waits for the outermost endUpdate. The listener and batching state are
 * transient, so Gson leaves them out of JSON and deepCopy gives a copy with no open batch.
 */
package com.bravonex.app.release.attrib;

import com.google.gson.Gson;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class WatermarkAttrib {
    private float centerX;
    private float centerY;
    private float positionX;
    private float positionY;
    private float relativeX;
    private float relativeY;
    private float scale = 1f;
    private float rotation;
    private int flip = 1;
    private int alphaValue = 255;
    /**
     * recorded has no setter. Only apply, and through it both save methods, sets it, and nothing
     * here clears it.
     */
    private boolean recorded;
    private boolean saved;
    private boolean modifed;
    private transient Function1<? super WatermarkAttrib, Unit> onChanged;
    /**
     * Depth of open beginUpdate calls. For example, begin, begin, apply, end leaves 1 with pending
     * true, and the second end brings the depth to 0 and notifies once.
     */
    private transient int updateDepth;
    private transient boolean pending;

    public float getCenterX() { return centerX; }
    public void setCenterX(float v) { centerX = v; }
    public float getCenterY() { return centerY; }
    public void setCenterY(float v) { centerY = v; }
    public float getPositionX() { return positionX; }
    public void setPositionX(float v) { positionX = v; }
    public float getPositionY() { return positionY; }
    public void setPositionY(float v) { positionY = v; }
    public float getRelativeX() { return relativeX; }
    public void setRelativeX(float v) { relativeX = v; }
    public float getRelativeY() { return relativeY; }
    public void setRelativeY(float v) { relativeY = v; }
    public float getScale() { return scale; }
    public void setScale(float v) { scale = v; }
    public float getRotation() { return rotation; }
    public void setRotation(float v) { rotation = v; }
    public int getFlip() { return flip; }
    public void setFlip(int v) { flip = v; }
    public int getAlphaValue() { return alphaValue; }
    public void setAlphaValue(int v) { alphaValue = v; }
    public boolean isRecorded() { return recorded; }
    public boolean isSaved() { return saved; }
    public void setSaved(boolean v) { saved = v; }
    public boolean isModifed() { return modifed; }
    public void setModifed(boolean v) { modifed = v; }
    public Function1<? super WatermarkAttrib, Unit> getOnChanged() { return onChanged; }
    public void setOnChanged(Function1<? super WatermarkAttrib, Unit> l) { onChanged = l; }

    /** Changes made between beginUpdate and the matching endUpdate reach the listener once, at the end. */
    public void beginUpdate() { updateDepth++; }

    public void endUpdate() {
        // An endUpdate at depth 0 does nothing, so the depth never goes negative, and a batch with
        // no apply ends without a call.
        if (updateDepth > 0 && --updateDepth == 0 && pending) notifyChanged();
    }

    /** Marks the current values as recorded and hands them to the listener. */
    public void apply() {
        recorded = true;
        if (updateDepth > 0) pending = true; else notifyChanged();
    }

    public void save() { apply(); }

    /** Makes client the listener that stores this attrib, then stores the current values. */
    public void save(Function1<? super WatermarkAttrib, Unit> client) {
        onChanged = client;
        apply();
    }

    private void notifyChanged() {
        // pending is cleared before the listener runs, so a later endUpdate does not repeat this
        // call.
        pending = false;
        if (onChanged != null) onChanged.invoke(this);
    }

    /** A copy through JSON: same values, no listener. */
    public <T extends WatermarkAttrib> T deepCopy(Class<T> type) {
        Gson gson = new Gson();
        // toJson writes the fields of the runtime class, so a TextAttrib copied as
        // WatermarkAttrib.class keeps only the base fields.
        return gson.fromJson(gson.toJson(this), type);
    }
}
