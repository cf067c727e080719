/*
 * Typed getters and setters over GlobalPref's string store, reached through one lazily created
 * instance.
 */
package com.bravonex.baselib.prefs;

/**
 * The named settings kept in GlobalPref, shared by every process.
 */
public class GlobalPrefManager extends GlobalPref {

    /**
     * The holder class loads on the first getInstance() call, so the instance is created then
     * without locking.
     */
    private static class Holder {
        static final GlobalPrefManager INSTANCE = new GlobalPrefManager();
    }

    public static GlobalPrefManager getInstance() {
        return Holder.INSTANCE;
    }

    /** "index#id" of the last layout picked while locked for premium. */
    public String getDecoyLocalLayoutIdForPremium() {
        // Null when never set.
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
        // Any key may be passed, so these keys share GlobalPref's namespace with the named
        // settings here.
        putString(key, value);
    }

    /** A random id kept for the GDPR consent logs, made on first use. */
    public String getGdprRandomUuid() {
        String uuid = getString("gdpr_random_uuid", null);
        // Once saved, the same uuid is returned on every later call.
        if (uuid == null) {
            uuid = java.util.UUID.randomUUID().toString();
            putString("gdpr_random_uuid", uuid);
        }
        return uuid;
    }
}
