/*
 * Remembers, for each face-sticker id and each camera facing, whether a hint has been shown, and
 * turns an effect's hint name into an Android string resource id only while no hint is recorded
 * for that facing. One shared instance holds two maps, one for the front camera and one for the
 * rear. markShown fills them, getHintStringResId reads them, and reset empties both.
 */
package com.bravonex.imagelib.camera;

import android.text.TextUtils;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.imagelib.resources.facesticker.FaceStickerInfo;

import java.util.HashMap;

public class CameraHintTracker {
    private HashMap<String, Boolean> frontShown;
    private HashMap<String, Boolean> rearShown;

    private static CameraHintTracker instance;

    /**
     * Creates the single instance lazily; synchronized so that two first calls at the same moment
     * still create only one.
     */
    public static synchronized CameraHintTracker getInstance() {
        if (instance == null) {
            instance = new CameraHintTracker();
        }
        return instance;
    }

    private CameraHintTracker() {
        reset();
    }

    /**
     * Clears existing maps rather than replacing them; the constructor relies on this to create
     * them, so neither map is null after construction.
     */
    public void reset() {
        if (frontShown == null) {
            frontShown = new HashMap<>();
        } else {
            frontShown.clear();
        }

        if (rearShown == null) {
            rearShown = new HashMap<>();
        } else {
            rearShown.clear();
        }
    }

    /**
     * A null effect is ignored. The front camera marks only the front map, while the rear camera
     * marks both maps, so a rear showing also suppresses the front hint for that id.
     */
    public void markShown(boolean frontCamera, FaceStickerInfo effect) {
        if (effect == null) {
            return;
        }

        if (frontCamera) {
            frontShown.put(effect.id, true);

        } else {
            frontShown.put(effect.id, true);
            rearShown.put(effect.id, true);
        }
    }

    /**
     * Returns 0 when the effect is null, its hint name for this facing is empty, or the id is
     * already marked; otherwise getIdentifier resolves the name in the app package, which itself
     * yields 0 if no such string exists. Example: front camera, no entry yet, so the id is
     * returned; after markShown(true, effect) the same call returns 0.
     */
    public int getHintStringResId(boolean frontCamera, FaceStickerInfo effect) {
        if (effect == null) {
            return 0;
        }

        if (frontCamera) {
            if (!TextUtils.isEmpty(effect.frontCameraHintStringID)) {
                if (!frontShown.containsKey(effect.id) || frontShown.get(effect.id) == false) {
                    return TheApplication.getAppContext().getResources().getIdentifier(effect.frontCameraHintStringID, "string", TheApplication.getAppContext().getPackageName());
                }
            }

        } else {
            if (!TextUtils.isEmpty(effect.rearCameraHintStringID)) {
                if (!rearShown.containsKey(effect.id) || rearShown.get(effect.id) == false) {
                    return TheApplication.getAppContext().getResources().getIdentifier(effect.rearCameraHintStringID, "string", TheApplication.getAppContext().getPackageName());
                }
            }
        }

        return 0;
    }
}
