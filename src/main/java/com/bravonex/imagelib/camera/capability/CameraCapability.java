/*
 * Lazily created singleton that reports which camera face features are available. Face detection
 * follows FeatureFlags, and face stickers need DialogUtils support and a GL config that is not
 * restricted. Face recognition and multi-face support are both fixed to false.
 */
package com.bravonex.imagelib.camera.capability;

import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.gl.GlConfig;
import com.bravonex.baselib.util.FeatureFlags;

public class CameraCapability {

    private static CameraCapability instance;

    public static CameraCapability getInstance(){
        if (instance == null) {
            synchronized (CameraCapability.class) {
                if (instance == null) {
                    instance = new CameraCapability();
                }
            }
        }
        return instance;
    }

    public boolean isFaceDetectSupported(){
        return FeatureFlags.isEnabled();
    }

    public boolean isFaceStickerAvailable() {
        return DialogUtils.isSupported() && !GlConfig.getInstance().isRestricted();
    }

    public boolean isFaceRecognitionSupported(){
        return false;
    }

    public boolean isMultiFaceSupported(){
        return false;
    }
}
