/*
 * Builds the "grid_ad_presave" event through chained setters, each returning the same object, so
 * fields left unset are sent as 0. mapScene converts a scene number into a page-type byte for this
 * event.
 */
package com.bravonex.baselib.gridlog;

public class AdPreSaveReport extends BaseEvent {
    private byte operation = 0;
    private byte adType = 0;
    private byte noshowType = 0;
    private byte pageType = 0;
    private byte format = 0;
    /**
     * Has no initializer like the byte fields, but as an int field it still starts at 0.
     */
    private int staytime;
    public static int count = 0;

    @Override
    public String getEventName() {
        return "grid_ad_presave";
    }

    public AdPreSaveReport setOperation(byte operation) {
        this.operation = operation;
        return this;
    }

    public AdPreSaveReport setAdType(byte adType) {
        this.adType = adType;
        return this;
    }

    public AdPreSaveReport setNoshowType(byte noshowType) {
        this.noshowType = noshowType;
        return this;
    }

    public AdPreSaveReport setPageType(byte pageType) {
        this.pageType = pageType;
        return this;
    }

    public AdPreSaveReport setFormat(byte format) {
        this.format = format;
        return this;
    }

    public AdPreSaveReport setStaytime(int staytime) {
        this.staytime = staytime;
        return this;
    }

    @Override
    public String toString() {
        // Fields appear in this fixed order with their numeric values, so an untouched object
        // prints operation=0&ad_type=0&noshow_type=0&pagetype=0&format=0&staytime=0.
        return "operation=" + operation +
                "&ad_type=" + adType +
                "&noshow_type=" + noshowType +
                "&pagetype=" + pageType +
                "&format=" + format +
                "&staytime=" + staytime;
    }

    /**
     * Scenes 2 and 3 share code 9, and scene 0 depends on backAd (true gives 5, false gives 4).
     * Scene 5 also gives 5, so the mapping cannot be reversed. Any scene not listed, such as 7,
     * maps to 0.
     */
    public static byte mapScene(int scene, boolean backAd) {
        switch (scene) {
            case 0:
                return (byte) (backAd ? 5 : 4);
            case 1:
                return 7;
            case 2:
            case 3:
                return 9;
            case 4:
                return 8;
            case 5:
                return 5;
            case 6:
                return 6;
            case 11:
                return 11;
            case 14:
                return 12;
            case 15:
                return 13;
            case 16:
                return 14;
            case 17:
                return 15;
            case 18:
                return 17;
            default:
                return 0;
        }
    }
}
