/*
 * Builds main page feature events and sends each one through reportImmediately() right after
 * construction. Static helpers fix the kind: 2 for tools entries, 3 for hot entries, 5 for
 * support-us entries, and the caller's choice elsewhere. They also fix the operation: 1 for views
 * and list entries, 2 for opens, clicks and feature use. The extra bytes are then filled from item
 * data, preferences and network state. Only logFeature sets mode and layout, through the private
 * fluent setters, and only for feature 8.
 */
package com.bravonex.baselib.gridlog;

import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.sns.data.response.indexfeature.HotFeatureDetailData;
import com.bravonex.baselib.sns.data.response.indexfeature.IndexPageToolsFeatureDetailData;
import com.bravonex.baselib.sns.data.response.indexfeature.SupportUsFeatureDetailData;
import com.bravonex.baselib.support.VideoProfiles;

public class MainPageLog extends GuardedEvent {
    private final byte kind;
    private final byte feature;
    private final long id;
    private final byte operation;
    private final byte extra1;
    private final byte extra2;
    private final byte extra3;
    private final byte extra4;

    /**
     * mode and layout stay 0 unless setMode or setLayout runs; both setters return this, so calls
     * chain before reporting.
     */
    private byte mode = 0;
    private short layout;

    public MainPageLog(byte kind, byte feature, long id, byte operation,
            byte extra1, byte extra2, byte extra3, byte extra4) {
        this.kind = kind;
        this.feature = feature;
        this.id = id;
        this.operation = operation;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
        this.extra4 = extra4;
    }

    /**
     * Same as the full constructor with extra4 fixed at 1.
     */
    public MainPageLog(byte kind, byte feature, long id, byte operation,
            byte extra1, byte extra2, byte extra3) {
        this(kind, feature, id, operation, extra1, extra2, extra3, (byte) 1);
    }

    private MainPageLog setMode(byte mode) {
        this.mode = mode;
        return this;
    }

    private MainPageLog setLayout(short layout) {
        this.layout = layout;
        return this;
    }

    /**
     * Short form: feature, id and extra1 to extra3 are 0, and extra4 is 1.
     */
    public MainPageLog(byte kind, byte operation) {
        this(kind, (byte) 0, 0, operation, (byte) 0, (byte) 0, (byte) 0, (byte) 1);
    }

    @Override
    public String getEventName() {
        return "grid_main_feature_android";
    }

    @Override
    public String toString() {
        // Example: a tools entry of type 3 with operation 1 yields feature=4&operation=1.
        return "feature=" + feature + "&operation=" + operation;
    }

    public static void logToolsFeature(IndexPageToolsFeatureDetailData feature, int idx) {
        if (feature != null) {

            // getId() can return null, in which case the id falls back to 0.
            int id = 0;
            if (feature.getId() != null) {
                id = feature.getId();
            }

            int isNew = 0;
            // The entry counts as new only when it is flagged new and no home tool click of this
            // type is stored in preferences; extra1 then becomes 1 for new and 2 otherwise.
            if (feature.getIsNew() && !AppPreferences.getInstance().isHomeToolFeatureClick(feature.getType())) {
                isNew = 1;
            }
            // extra2 is a 1-based position, so idx 0 gives 1, while the byte cast wraps idx 127 to
            // -128. extra3 is 1 when the network is available and 2 otherwise.
            new MainPageLog((byte) 2, toFeatureCode(feature.getType()), id,
                    (byte) 1,
                    (byte) (isNew == 1 ? 1 : 2), (byte) (idx + 1),
                    (NetworkUtils.isNetworkAvailable() ? (byte) 1 : (byte) 2)
            ).reportImmediately();
        }
    }

    public static void logHotFeature(HotFeatureDetailData indexPageHotFeatureData, int idx) {
        if (indexPageHotFeatureData != null) {
            int id = 0;
            if (indexPageHotFeatureData.getId() != null) {
                id = indexPageHotFeatureData.getId();
            }
            // Hot entries report feature 0 and extra1 fixed at 2, with the same 1-based position
            // as tools entries.
            new MainPageLog((byte) 3,
                    (byte) 0, id, (byte) 1,
                    (byte) 2, (byte) (idx + 1), (byte) 0).reportImmediately();
        }
    }

    public static void logSupportUsFeature(SupportUsFeatureDetailData indexPageSupportUsFeatureData, int idx) {
        if (indexPageSupportUsFeatureData != null) {
            int id = 0;
            if (indexPageSupportUsFeatureData.getId() != null) {
                id = indexPageSupportUsFeatureData.getId();
            }
            new MainPageLog((byte) 5,
                    (byte) 0, id,
                    (byte) 1, (byte) 2, (byte) (idx + 1), (byte) 0).reportImmediately();
        }
    }

    public static void logFeatureOpen(byte kind) {
        new MainPageLog(kind,
                (byte) 0, 0, (byte) 2,
                (byte) 0, (byte) 0, (byte) 0).reportImmediately();
    }

    public static void logFeature(byte kind, byte feature, int id) {
        if (feature == 8) {
            // mode is 2 for full HD and 1 otherwise; the short side is narrowed to short, so
            // values above 32767 would wrap.
            byte mode = (byte) (VideoProfiles.isFullHd() ? 2 : 1);
            short layout = (short) VideoProfiles.getVideoShortSide();

            new MainPageLog(kind, feature, id, (byte) 2,
                    (byte) 0, (byte) 0, (byte) 0).setMode(mode).setLayout(layout).reportImmediately();
        } else {
            new MainPageLog(kind, feature, id, (byte) 2,
                    (byte) 0, (byte) 0, (byte) 0).reportImmediately();
        }
    }

    public static void logFeatureView(byte kind) {
        new MainPageLog(kind,
                (byte) 0, 0, (byte) 1,
                (byte) 0, (byte) 0, (byte) 0).reportImmediately();
    }

    /**
     * Builds exactly the same event as logFeatureOpen.
     */
    public static void logFeatureClick(byte kind) {
        new MainPageLog(kind,
                (byte) 0, 0, (byte) 2,
                (byte) 0, (byte) 0, (byte) 0).reportImmediately();
    }

    // Maps a tools feature type to the feature code reported in the log
    private static byte toFeatureCode(int idType) {
        // Types without a case, such as 9 or 13, stay 0; for example, type 4 maps to 8 and type 11
        // maps to 3.
        byte code = 0;
        switch (idType) {
            case 1:
                code = 1;
                break;
            case 2:
                code = 2;
                break;
            case 3:
                code = 4;
                break;
            case 4:
                code = 8;
                break;
            case 5:
                code = 7;
                break;
            case 6:
                code = 6;
                break;
            case 7:
                code = 12;
                break;
            case 8:
                code = 9;
                break;
            case 11:
                code = 3;
                break;
            case 12:
                code = 5;
                break;
            case 14:
                code = 14;
                break;
            case 16:
                code = 15;
                break;

        }
        return code;
    }

}
