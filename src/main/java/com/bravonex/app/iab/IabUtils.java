/*
 * Keeps purchase state in the private "iab" SharedPreferences file and answers premium and
 * subscription questions. Plain results are stored under literal key names. Premium results are
 * stored under hashed key names made by getUniqueSafeKey. isPremiumUser combines the local premium
 * result, the backend profile flag and a free-event flag. The subscription helpers check an
 * Inventory against the annual and monthly SKU lists in SkuLists.
 */
package com.bravonex.app.iab;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bravonex.app.iab.data.Purchase;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.prefs.AppSettings;
import com.bravonex.baselib.prefs.LayoutIdStore;
import com.bravonex.baselib.sns.login.Injector;

import java.security.MessageDigest;
import java.util.UUID;

public class IabUtils {

    /**
     * Stored result values. isPayingUser treats only RESULT_SUCCESS as paid, and the premium
     * checks treat only RESULT_PREMIUM_SUCCESS as premium. An absent key reads as RESULT_FAILED.
     */
    public static final int RESULT_FAILED = 0;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_PREMIUM_SUCCESS = 4097;

    /**
     * These are the fallback inputs to getUniqueSafeKey, used only when the MD5 of the key name
     * comes out empty. Each one pairs with one premium key name.
     */
    private static final String IAB_DEFAULT_KEY = "e5f123851ed2e02c1ca36e85e9255835";
    private static final String IAB_DEFAULT_KEY_PREMIUM_YEAR = "f7106fb7f062209a9770a33c09aeb160";
    private static final String IAB_DEFAULT_KEY_PREMIUM_MONTH = "41a0fbaa4179820a5930d113e73dd0a4";

    public static SharedPreferences getSharedPreferences() {
        return TheApplication.getAppContext().getSharedPreferences("iab",
                Context.MODE_PRIVATE);
    }

    /**
     * Opens the same "iab" file in multi-process mode, which reloads it when fetched so that
     * writes from another process can be seen. Only the general premium result uses this handle.
     */
    public static SharedPreferences getMultiProcessSharedPreferences() {
        return TheApplication.getAppContext().getSharedPreferences("iab",
                Context.MODE_MULTI_PROCESS);
    }

    public static int getIabResult() {
        return getSharedPreferences().getInt("iab_result", RESULT_FAILED);
    }

    public static void setIabResult(int result) {
        getSharedPreferences().edit().putInt("iab_result", result).apply();
    }

    public static int getIabYearResult() {
        return getSharedPreferences().getInt("iab_year_result", RESULT_FAILED);
    }

    public static void setIabYearResult(int result) {
        getSharedPreferences().edit().putInt("iab_year_result", result).apply();
    }

    public static int getIabLifeLongResult() {
        return getSharedPreferences().getInt("iab_lifelong_result", RESULT_FAILED);
    }

    public static void setIabLifeLongResult(int result) {
        getSharedPreferences().edit().putInt("iab_lifelong_result", result).apply();
    }

    public static int getIabH5LiveMeCoinResult() {
        return getSharedPreferences().getInt("iab_h5_liveme_coin_result", RESULT_FAILED);
    }

    public static void setIabH5LiveMeCoinResult(int result) {
        getSharedPreferences().edit().putInt("iab_h5_liveme_coin_result", result).apply();
    }

    /**
     * The year and month premium results use hashed keys but go through the single-process handle,
     * unlike the general premium result.
     */
    public static void setIabPremiumYearResult(int result) {
        String key = getUniqueSafeKey("iab_premium_year_result", IAB_DEFAULT_KEY_PREMIUM_YEAR);
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(key, result).apply();
    }

    public static int getIabPremiumYearResult() {
        String key = getUniqueSafeKey("iab_premium_year_result", IAB_DEFAULT_KEY_PREMIUM_YEAR);
        return getSharedPreferences().getInt(key, RESULT_FAILED);
    }

    public static void setIabPremiumMonthResult(int result) {
        String key = getUniqueSafeKey("iab_premium_month_result", IAB_DEFAULT_KEY_PREMIUM_MONTH);
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(key, result).apply();
    }

    public static int getIabPremiumMonthResult() {
        String key = getUniqueSafeKey("iab_premium_month_result", IAB_DEFAULT_KEY_PREMIUM_MONTH);
        return getSharedPreferences().getInt(key, RESULT_FAILED);
    }

    public static int getIabPremiumResult() {
        String key = getUniqueSafeKey("iab_premium_result", IAB_DEFAULT_KEY);
        return getMultiProcessSharedPreferences().getInt(key, RESULT_FAILED);
    }

    public static void setIabPremiumResult(int result) {
        String key = getUniqueSafeKey("iab_premium_result", IAB_DEFAULT_KEY);
        getMultiProcessSharedPreferences().edit().putInt(key, result).apply();
    }

    /**
     * Hashes the key name with MD5 into uppercase hex and lowercases it. It then builds a
     * name-based UUID from those characters and drops the dashes, leaving 32 hex characters. The
     * mapping is deterministic, so set and get calls with the same name hit the same entry.
     * Renaming a key or changing this algorithm leaves the old values unreachable.
     */
    private static String getUniqueSafeKey(String key, String defaultKey) {
        String md5 = getMd5ByString(key).toLowerCase();
        return UUID.nameUUIDFromBytes((TextUtils.isEmpty(md5) ? defaultKey : md5).getBytes()).toString()
                .replace("-", "");
    }

    /**
     * true if the user is a premium user, locally, from the backend or by a free event.
     */
    public static boolean isPremiumUser() {
        // The checks run in order and stop at the first true, so the backend profile and the
        // free-event flag are consulted only when the local result is not premium.
        return getIabPremiumResult() == RESULT_PREMIUM_SUCCESS || isPremiumUserFromBackend() || AppSettings.INSTANCE.isFreeEventPremiumActive();
    }

    /**
     * true only if the locally stored result marks the user as premium.
     */
    public static boolean isPremiumUserWithoutBackend() {
        return getIabPremiumResult() == RESULT_PREMIUM_SUCCESS;
    }


    /**
     * true if the user is paying user
     */
    public static boolean isPayingUser() {
        return getIabResult() == RESULT_SUCCESS;
    }

    /**
     * Keeps the hashed premium result and the AppPreferences role flag in step; setCommonRoleRules
     * reverses both.
     */
    public static void setPremiumRoleRules() {
        setIabPremiumResult(RESULT_PREMIUM_SUCCESS);
        AppPreferences.getInstance().setPremiumRoleState(true);
    }

    public static void setCommonRoleRules() {
        // This write sits outside the try, so the premium result is cleared even if a later call
        // throws NoSuchMethodError. That error is swallowed, and any steps after the failing call
        // are skipped.
        setIabPremiumResult(RESULT_FAILED);
        try{
            AppPreferences.getInstance().isPremiumRoleState();
            AppPreferences.getInstance().setPremiumRoleState(false);
            LayoutIdStore.INSTANCE.clearLayoutIds();
        }catch (NoSuchMethodError e){
        }
    }


    public static boolean hadEverBoughtMaterial() {
        // Reads as true when the flag has never been written.
        return getSharedPreferences().getBoolean("HAD_EVER_BOUGHT_MATERIAL", true);
    }

    public static void setHadEverBoughtMaterial(boolean bought) {
        getSharedPreferences().edit().putBoolean("HAD_EVER_BOUGHT_MATERIAL", bought).apply();
    }

    // MD5算法
    private static String getMd5ByString(String sourceStr) {
        try {
            return getMd5ByByte(sourceStr.getBytes("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    private static String getMd5ByByte(byte[] b) {
        if (b == null) {
            return null;
        }
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(b);

            return toHexString(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uppercase digits; getUniqueSafeKey lowercases the result.
     */
    final static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private static String toHexString(byte[] b) {
        return bufferToHex(b, 0, b.length);
    }

    /**
     * Converts n bytes starting at index m into 2n characters.
     */
    private static String bufferToHex(byte bytes[], int m, int n) {
        StringBuffer stringbuffer = new StringBuffer(2 * n);
        int k = m + n;
        for (int l = m; l < k; l++) {
            appendHexPair(bytes[l], stringbuffer);
        }
        return stringbuffer.toString();
    }

    private static void appendHexPair(byte bt, StringBuffer stringbuffer) {
        // Masking before the shift keeps the sign of a negative byte from leaking into the index.
        // For example, 0xA7 is -89 as a byte: -89 & 0xf0 is 0xA0, shifted it is 10, giving 'A';
        // -89 & 0xf is 7, giving '7'.
        char c0 = hexDigits[(bt & 0xf0) >> 4];
        char c1 = hexDigits[bt & 0xf];
        stringbuffer.append(c0);
        stringbuffer.append(c1);
    }

    public static boolean isPremiumUserFromBackend() {
        // Returns false when there is no Injector or no profile, so a logged-out user counts as
        // non-premium from the backend.
        if (Injector.getInstance() != null && null != Injector.getInstance().getProfile()) {
            return Injector.getInstance().getProfile().isPremium();
        } else {
            return false;
        }
    }


    public static boolean isMonthlySubscription(String sku) {
        return SkuLists.INSTANCE.getMonthlySkus().contains(sku);
    }

    public static boolean isYearlySubscription(String sku) {
        return SkuLists.INSTANCE.getAnnualSkus().contains(sku);
    }

    /**
     * Returns true on the first annual SKU the inventory holds, and false for a null inventory.
     */
    public static boolean hasYearlySubscription(Inventory inventory) {
        if (inventory == null) return false;

        for (String sku : SkuLists.INSTANCE.getAnnualSkus()) {
            if (inventory.hasPurchase(sku))
                return true;
        }
        return false;
    }

    public static boolean hasMonthlySubscription(Inventory inventory) {
        if (inventory == null) return false;

        for (String sku : SkuLists.INSTANCE.getMonthlySkus()) {
            if (inventory.hasPurchase(sku))
                return true;
        }
        return false;
    }

    /**
     * Returns the purchase for the first annual SKU, in SkuLists order, that has one. Unlike
     * hasYearlySubscription, it expects a non-null inventory.
     */
    public static Purchase getAnyYearPremiumPurchase(Inventory inventory) {
        for (String sku : SkuLists.INSTANCE.getAnnualSkus()) {
            if (inventory.getPurchase(sku) != null)
                return inventory.getPurchase(sku);
        }
        return null;
    }

    public static Purchase getAnyMonthPremiumPurchase(Inventory inventory) {
        for (String sku : SkuLists.INSTANCE.getMonthlySkus()) {
            if (inventory.getPurchase(sku) != null)
                return inventory.getPurchase(sku);
        }
        return null;
    }



    /**
     * Known SKUs get a fixed price string. Any other SKU gets the text "UNKNOWN SKU - " followed
     * by the SKU, which is not a number.
     */
    public static String getSkuPrice(String sku) {
        if ("com.elmevia.collagemaker.annual".equals(sku)) {
            return "29.99";
        } else if ("com.elmevia.collagemaker.monthly".equals(sku)) {
            return "3.99";
        }

        return "UNKNOWN SKU - " + sku;
    }
}
