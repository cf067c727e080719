/*
 * Describes a premium plan event whose query string combines the raw operation, source, ma_cat and
 * stay time with a feature group and a position, both derived from source. The static helpers form
 * a chain that fills in defaults step by step: logOperation, then logOperationDefault, then
 * logOperationStayed, then logOperationEmpty. Each shorter signature therefore equals a longer one
 * with fixed arguments. The page source is static, shared across instances and replaced by each
 * setPageSource call.
 */
package com.bravonex.baselib.gridlog;

import com.bravonex.baselib.util.AppPrefUtils;

public class PremiumPlanLog extends GuardedEvent {
    private byte maType = 0;
    /**
     * Static, so the last value set is shared by every instance.
     */
    private static String pageSource;

    private byte operation;
    private byte source;
    private String maUid;
    private byte maCat;
    private byte buyType;
    private int  stayTime;
    private byte showMember;
    private String tag;
    private String note;
    private int extraCount;
    private byte extraFlag;

    /**
     * showMember is fixed here from current preferences: 2 when the member state is hidden, 1
     * otherwise.
     */
    public PremiumPlanLog(byte operation, byte source, String maUid, byte maCat, byte buyType,int stayTime,
                          String tag, String note, int extraCount, byte extraFlag, byte maType) {
        this.operation = operation;
        this.source = source;
        this.maUid = maUid;
        this.maCat = maCat;
        this.buyType = buyType;
        this.stayTime = stayTime;
        this.tag = tag;
        this.note = note;
        this.extraCount = extraCount;
        this.extraFlag = extraFlag;
        this.maType = maType;
        this.showMember = AppPrefUtils.isMemberHidden() ? (byte) 2 : (byte) 1;
    }

    @Override
    public String toString() {
        // Example: operation 1, source 2, maCat 3 and stayTime 0 give
        // operation=1&source=2&ma_cat=3&staytime=0&feature=1&position=2.
        return "operation=" + operation +
                "&source=" + source +
                "&ma_cat=" + maCat +
                "&staytime=" + stayTime +
                "&feature=" + toFeature(source) +
                "&position=" + toPosition(source);

    }

    public static void logOperation(byte operation, byte source, String maUid, byte maCat) {
        // Passes buyType -1, whereas the static report(...) below passes 0; both then take the
        // remaining defaults from logOperationDefault.
        logOperationDefault(operation, source, maUid, maCat, (byte) -1);
    }

    public static void report(byte operation, byte source, String maUid, byte maCat) {
        logOperationDefault(operation, source, maUid, maCat, (byte) 0);
    }

    public static void logOperationDefault(byte operation, byte source, String maUid, byte maCat, byte buyType) {
        // Defaults on this path: stay time 0, empty tag and note, and maType 0.
        logOperationStayed(operation, source, maUid, maCat, buyType,0,"","",(byte) 0);

    }

    public static void logOperationTagged(byte operation, byte source, String maUid, byte maCat, byte buyType, String tag, String note, byte maType) {
        logOperationStayed(operation, source, maUid, maCat, buyType ,0,tag,note, maType);
    }

    public static void logOperationWithCount(byte operation, byte source, String maUid, byte maCat, byte buyType,String tag, String note,int extraCount, byte maType) {
        // Bypasses logOperationStayed so that extraCount can be passed; stay time is still 0.
        logOperationEmpty(operation, source, maUid, maCat, buyType ,0,tag,note, extraCount, maType);
    }

    public static void logOperationStayed(byte operation, byte source, String maUid, byte maCat, byte buyType , int stayTime,String tag, String note , byte maType) {
        // extraCount is fixed at 0 on this path.
        logOperationEmpty(operation, source, maUid, maCat, buyType , stayTime ,tag,note,0, maType);
    }

    public static void logCategory(byte source, byte maCat, byte buyType) {
        // Uses operation 11 with an empty maUid; logCategoryPlan differs only by using operation
        // 1.
        logOperationDefault((byte) 11, source, "", maCat, buyType);
    }

    public static void logCategoryPlan(byte source, byte maCat, byte buyType) {
        logOperationDefault((byte) 1, source, "", maCat, buyType);
    }


    public static void logOperationEmpty(byte operation, byte source, String maUid, byte maCat, byte buyType,int stayTime,String tag, String note, int extraCount, byte maType) {
    }

    public static void setPageSource(String pageSource) {
        PremiumPlanLog.pageSource = pageSource;
    }

    @Override
    public String getEventName() {
        return "gridcn_premiumplan";
    }


    /**
     * source is a byte, so every case label must lie within -128..127; the highest one used is
     * 111.
     */
    private byte toFeature(byte source) {
        // Sources without a case keep -1, which appears as feature=-1 in the output.
        byte feature = -1;

        // Examples: source 56 gives 6, source 60 gives 8, and sources 61, 62 and 111 give 11.
        switch (source) {
            case 2:
            case 4:
            case 9:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 25:
            case 27:
            case 30:
            case 32:
            case 34:
            case 66:
            case 67:
            case 74:
            case 75:
            case 86:
            case 87:
                feature = 1;
                break;

            case 1:
            case 22:
            case 23:
            case 24:
            case 26:
            case 28:
            case 29:
            case 33:
            case 38:
            case 39:
            case 42:
            case 43:
            case 44:
            case 47:
            case 48:
            case 53:
            case 54:
            case 55:
            case 68:
            case 70:
            case 71:
            case 72:
            case 73:
            case 88:
            case 89:
                feature = 2;
                break;

            case 3:
            case 5:
            case 7:
            case 35:
            case 37:
            case 50:
            case 52:
            case 57:
            case 84:
            case 91:
                feature = 3;
                break;

            case 36:
            case 45:
            case 63:
            case 64:
                feature = 4;
                break;

            case 6:
            case 10:
            case 11:
                feature = 5;
                break;

            case 56:
                feature = 6;
                break;

            case 58:
            case 59:
                feature = 7;
                break;

            case 60:
                feature = 8;
                break;

            case 65:
                feature = 9;
                break;

            case 90:
                feature = 10;
                break;

            case 61:
            case 62:
            case 111:
                feature = 11;
                break;

        }

        return feature;
    }


    private byte toPosition(byte source) {
        // Unmatched sources also stay -1 here. The two tables group sources differently, so source
        // 2, for instance, lands in feature 1 and position 2.
        byte position = -1;

        switch (source) {
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 27:
                position = 1;
                break;

            case 2:
            case 12:
            case 30:
            case 32:
            case 66:
            case 67:
            case 70:
            case 71:
            case 72:
            case 73:
                position = 2;
                break;

            case 10:
            case 44:
            case 57:
            case 60:
                position = 3;
                break;

            case 3:
            case 5:
            case 9:
            case 11:
            case 24:
            case 28:
            case 29:
            case 33:
            case 36:
            case 42:
            case 45:
            case 47:
            case 48:
            case 50:
            case 53:
            case 54:
            case 55:
            case 56:
            case 58:
            case 59:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 68:
            case 74:
            case 84:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 111:
                position = 4;
                break;

            case 6:
            case 13:
            case 14:
            case 35:
                position = 5;
                break;

            case 1:
            case 22:
            case 23:
            case 43:
                position = 6;
                break;

            case 4:
            case 7:
            case 52:
            case 91:
                position = 7;
                break;

            case 25:
                position = 8;
                break;

            case 37:
            case 38:
            case 39:
                position = 9;
                break;

            case 34:
            case 75:
                position = 10;
                break;

            // Source 26 is the only case that also reads the instance's maCat: values 1, 3, 5 or 7
            // give position 4, and anything else, 0 included, gives 6.
            case 26:
                switch (maCat){
                    case 1 :
                    case 3 :
                    case 5 :
                    case 7 :
                        position = 4;
                        break;
                    case 0 :
                        position = 6;
                        break;
                    default:
                        position = 6;
                }
            // This break ends the outer case 26; the inner default needs no break of its own
            // because it is the last label.
            break;
        }

        return position;
    }
}
