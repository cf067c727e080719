/*
 * Process-wide holder of the last store inventory, from which premium state is computed on demand.
 * refreshPurchases, or an outside caller, feeds updateInventory, and recordPurchase adds confirmed
 * purchases to the held inventory. getPremiumPayInfo builds a fresh PremiumPayInfo snapshot on
 * each call, and all its getters derive from four purchases picked out when it is built. Writes
 * are synchronized, while reads use the volatile field without a lock.
 */
package com.bravonex.app.iab;

import com.bravonex.app.iab.data.Purchase;
import com.bravonex.app.iab.factory.BillingHelperFactory;
import com.bravonex.app.iab.helper.BillingHelper;
import com.bravonex.app.iab.model.SkuDetails;
import com.bravonex.baselib.sns.login.Injector;

/**
 * Keeps the last inventory the store reported (plus purchases recorded until the next query) and
 * derives the premium state from it and from the locally stored premium result.
 */
public class IabManager {
    static final String REMOVE_AD_YEAR = "com.roidapp.photogrid.remove_ad_year";
    static final String REMOVE_AD_LIFELONG = "com.roidapp.photogrid.remove_ad_lifelong";
    /**
     * 86,400,000 ms. YEAR_MS is 365 of these, 31,536,000,000 ms, with no leap day.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final long YEAR_MS = 365 * DAY_MS;

    private static final IabManager instance = new IabManager();

    /**
     * Replaced whole by updateInventory, so purchases recorded with recordPurchase disappear
     * unless the next query also reports them.
     */
    private volatile Inventory inventory;
    private final BillingState billingState = new BillingState();

    public static IabManager getInstance() {
        return instance;
    }

    /**
     * A null inventory, as from a failed query, leaves the previous one and the setup flag
     * untouched.
     */
    public synchronized void updateInventory(Inventory inventory) {
        if (inventory == null) return;
        this.inventory = inventory;
        billingState.setup = true;
    }

    /**
     * Each call builds a new snapshot; one taken earlier keeps its purchases and its cached
     * premium value after the inventory changes.
     */
    public PremiumPayInfo getPremiumPayInfo() {
        return new PremiumPayInfo(inventory);
    }

    public PremiumPayInfo getPremiumPayInfo(Inventory inventory) {
        updateInventory(inventory);
        return getPremiumPayInfo();
    }

    public PremiumPayInfo getPayInfo() {
        return getPremiumPayInfo();
    }

    public BillingState getBillingState() {
        return billingState;
    }

    /** Asks the store for the user's purchases again. */
    public void refreshPurchases() {
        // A new helper per refresh. It is disposed inside the callback whether setup succeeded or
        // not.
        final BillingHelper helper = new BillingHelperFactory().create();
        helper.startSetup(result -> {
            billingState.ready = result.isSuccess();
            if (result.isSuccess()) {
                // Queries with the sku-details flag off and every sku from SkuLists;
                // updateInventory ignores a null result.
                updateInventory(helper.queryInventory(false, null, SkuLists.INSTANCE.getAllSkus()));
            }
            helper.dispose();
        });
    }

    /** Records a purchase the store has just confirmed, so later checks see it before the next query. */
    public synchronized void recordPurchase(com.bravonex.app.iab.model.Purchase purchase) {
        // The parameter is the model type, but only instances of the data Purchase are stored;
        // anything else, null included, is dropped.
        if (!(purchase instanceof Purchase)) return;
        // With no inventory yet, a new empty one is made so the purchase still counts. An existing
        // one is changed in place, replacing any purchase with the same sku.
        Inventory inv = inventory != null ? inventory : new Inventory();
        inv.addPurchase((Purchase) purchase);
        inventory = inv;
    }

    public void saveOwnedPurchase(com.bravonex.app.iab.model.Purchase purchase) {
        recordPurchase(purchase);
    }

    public void addPurchase(com.bravonex.app.iab.model.Purchase purchase) {
        recordPurchase(purchase);
    }

    public void savePurchase(com.bravonex.app.iab.model.Purchase purchase) {
        recordPurchase(purchase);
    }

    /** The purchase that gives premium now, or null. */
    public Purchase getPurchase() {
        // May return an unpaid subscription when nothing is paid, so a non-null result alone does
        // not prove premium.
        return getPremiumPayInfo().getActiveSubscription();
    }

    public Purchase getPayType() {
        return getPurchase();
    }

    public static class BillingState {
        /**
         * Set from the result of each refreshPurchases setup, so a later failed setup turns it off
         * again.
         */
        volatile boolean ready;
        /**
         * Raised by the first non-null inventory and never cleared here.
         */
        volatile boolean setup;

        public boolean isReady() {
            return ready;
        }

        public boolean isSetup() {
            return setup;
        }
    }

    /**
     * Premium state derived from one inventory. A subscription or remove-ad purchase counts only in
     * state purchased; the remove-ad year lapses a year after purchase. Premium is also on when the
     * stored result or the account says so (IabUtils.isPremiumUser).
     */
    public static class PremiumPayInfo {
        private final Inventory inventory;
        /**
         * These four are picked once, at construction; later changes to the inventory do not
         * update them.
         */
        private final Purchase yearly;
        private final Purchase monthly;
        private final Purchase removeAdYear;
        private final Purchase removeAdLifelong;
        /**
         * Null until isPremium first runs or setPremium is called; after that the value is kept
         * for this snapshot.
         */
        private Boolean premium;

        PremiumPayInfo(Inventory inventory) {
            this.inventory = inventory;
            yearly = inventory != null ? IabUtils.getAnyYearPremiumPurchase(inventory) : null;
            monthly = inventory != null ? IabUtils.getAnyMonthPremiumPurchase(inventory) : null;
            removeAdYear = inventory != null ? inventory.getPurchase(REMOVE_AD_YEAR) : null;
            removeAdLifelong = inventory != null ? inventory.getPurchase(REMOVE_AD_LIFELONG) : null;
        }

        private static boolean paid(Purchase p) {
            // Pending and any other state except purchased count as unpaid.
            return p != null && p.getPurchaseState() == Purchase.STATE_PURCHASED;
        }

        public boolean isReady() {
            return inventory != null;
        }

        public boolean isYearlySubscriber() {
            return yearly != null;
        }

        public boolean isMonthlySubscriber() {
            // Checks presence, not state: an unpaid yearly purchase still hides a paid monthly one
            // here.
            return monthly != null && yearly == null;
        }

        public boolean hasSubscription() {
            return yearly != null || monthly != null;
        }

        /**
         * Picks by priority: paid yearly, then paid monthly, then paid lifelong remove-ad, then
         * paid remove-ad year within 365 days. If none qualifies, it returns whichever
         * subscription exists, paid or not. With a pending yearly and a paid lifelong it returns
         * the lifelong; with only a pending yearly, the yearly.
         */
        public Purchase getActiveSubscription() {
            if (paid(yearly)) return yearly;
            if (paid(monthly)) return monthly;
            if (paid(removeAdLifelong)) return removeAdLifelong;
            if (paid(removeAdYear) && !isRemoveAdYearLapsed()) return removeAdYear;
            return yearly != null ? yearly : monthly;
        }

        /** The purchase the premium state rests on (see getActiveSubscription). */
        public Purchase getPremiumPurchase() {
            return getActiveSubscription();
        }

        public boolean hasRemoveAdYear() {
            return removeAdYear != null;
        }

        public boolean hasRemoveAdLifelong() {
            return removeAdLifelong != null;
        }

        public boolean isRemoveAdYearLapsed() {
            // Lapsed when unpaid, or when more than YEAR_MS has passed since purchase. Bought 366
            // days ago, the elapsed 31,622,400,000 ms exceeds 31,536,000,000, so it has lapsed.
            return removeAdYear != null && (!paid(removeAdYear) || System.currentTimeMillis() - removeAdYear.getPurchaseTime() > YEAR_MS);
        }

        public boolean isRemoveAdLifelongLapsed() {
            return removeAdLifelong != null && !paid(removeAdLifelong);
        }

        public boolean isSubscriptionLapsed() {
            // True only when some subscription exists and neither one is paid.
            return hasSubscription() && !paid(yearly) && !paid(monthly);
        }

        public boolean hasPurchaseRecord() {
            // Reads the live inventory, so it sees purchases that recordPurchase added after this
            // snapshot was built.
            return inventory != null && !inventory.isEmpty();
        }

        private int trialDays(Purchase sub) {
            SkuDetails details = inventory != null && sub != null ? inventory.getSkuDetails(sub.getSku()) : null;
            // Without sku details for the purchase, the trial length is 0 days, which makes
            // isWithinFreetrialPeriod false.
            return details != null ? details.getFreeTrialDays() : 0;
        }

        public boolean isWithinFreetrialPeriod() {
            Purchase sub = paid(yearly) ? yearly : paid(monthly) ? monthly : null;
            // Elapsed time is compared with trial days times DAY_MS. With a 7-day trial bought 3
            // days ago, 259,200,000 < 604,800,000, so it is a trial.
            return sub != null && System.currentTimeMillis() - sub.getPurchaseTime() < trialDays(sub) * DAY_MS;
        }

        public boolean isUnsubscribedWithinFreetrialPeriod() {
            Purchase sub = getActiveSubscription();
            // Within the trial the active subscription is that same paid one, so this only adds
            // the check that auto-renew is off.
            return isWithinFreetrialPeriod() && sub != null && !sub.isAutoRenewing();
        }

        public boolean isTrial() {
            return isWithinFreetrialPeriod();
        }

        public boolean isSubscribed() {
            return paid(yearly) || paid(monthly);
        }

        public boolean isPaid() {
            return isSubscribed() || paid(removeAdLifelong) || (paid(removeAdYear) && !isRemoveAdYearLapsed());
        }

        public boolean isPurchased() {
            return isPaid();
        }

        public boolean hasPurchase() {
            return isPaid();
        }

        public boolean isPending() {
            // Checks all four purchases, so a pending remove-ad purchase also counts.
            for (Purchase p : new Purchase[]{yearly, monthly, removeAdYear, removeAdLifelong}) {
                if (p != null && p.getPurchaseState() == Purchase.STATE_PENDING) return true;
            }
            return false;
        }

        public boolean isExpired() {
            // A remove-ad year purchase older than a year makes the snapshot expired, even
            // alongside a paid subscription.
            return isSubscriptionLapsed() || isRemoveAdYearLapsed() || isRemoveAdLifelongLapsed();
        }

        public boolean isValid() {
            return !isExpired();
        }

        public boolean isPremium() {
            // Computed once per snapshot from the purchases or the stored result. A later change
            // in IabUtils.isPremiumUser shows only in a new snapshot.
            if (premium == null) premium = isPaid() || IabUtils.isPremiumUser();
            return premium;
        }

        public void setPremium(boolean premium) {
            // Overrides the cached value, whether or not isPremium has already run.
            this.premium = premium;
        }

        public boolean isPremiumUnlocked() {
            return isPremium();
        }

        public boolean isPremiumAvailable() {
            // True as soon as any inventory has arrived, even when the user is not premium.
            return isReady() || isPremium();
        }

        public boolean isPremiumRequired() {
            return !isPremium();
        }

        public boolean isPayRequired() {
            return !isPremium();
        }

        /** Paying with points needs a signed-in account. */
        public boolean isPointPayAvailable() {
            return Injector.getInstance() != null && Injector.getInstance().getProfile() != null;
        }
    }
}
