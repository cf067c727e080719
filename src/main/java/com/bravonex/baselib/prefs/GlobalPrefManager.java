package com.bravonex.baselib.prefs;

/**
 * The named settings kept in GlobalPref, shared by every process.
 */
public class GlobalPrefManager extends GlobalPref {

    private static class Holder {
        static final GlobalPrefManager INSTANCE = new GlobalPrefManager();
    }

    public static GlobalPrefManager getInstance() {
        return Holder.INSTANCE;
    }

    /** "index#id" of the last layout picked while locked for premium. */
    public String getDecoyLocalLayoutIdForPremium() {
        return getString("decoy_local_layout_id_for_premium", null);
    }

    public void setDecoyLocalLayoutIdForPremium(String value) {
        putString("decoy_local_layout_id_for_premium", value);
    }

    /** The serialized map that a PrefMapStore keeps under key; empty when none was saved. */
    public String getDataStoreData(String key) {
        return getString(key, "");
    }

    public void setDataStoreData(String key, String value) {
        putString(key, value);
    }
}
