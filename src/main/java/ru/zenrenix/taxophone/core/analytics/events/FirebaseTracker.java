/*
 * Sends events and user properties to Firebase Analytics and keeps four counters and one running
 * order total in the preferences, each stored with the time it last changed. The update methods
 * load a stored state, advance it, stamp it with the current time, save it through the
 * validity-checked save methods and publish the new value as a user property. The report methods
 * republish the stored value without changing it. init must run before getInstance returns
 * anything, and most calls do nothing until it has.
 */
package ru.zenrenix.taxophone.core.analytics.events;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.analytics.events.counters.AmountState;
import ru.zenrenix.taxophone.core.analytics.events.counters.CounterState;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;

/**
 * Логирование посылаемых событий в Firebase Analytics
 */
public class FirebaseTracker {

    /**
     * A format string whose only placeholder is %1$s; each %% becomes a single %, so formatting
     * with a code yields an inner link of the form
     * item%3Dpromo%26data%3D<code>%26content%3Dfblink, with its = and & percent-encoded so they
     * stay inside the outer link's link parameter.
     */
    public static final String promoLink = "https://" + TaxophoneApplication.instance().getString(R.string.associated_domain) + "/?link=" +
            "https://" + TaxophoneApplication.instance().getString(R.string.deep_link_domain) +
            "/?item%%3Dpromo%%26data%%3D%1$s%%26content%%3Dfblink&apn=" + getPackageName() + "&isi=" + TaxophoneApplication.instance().getString(R.string.itunes_connect_application_id) +
            "&ibi=" + getItunesBundleId();

    /**
     * Volatile, so the double-checked locking in init publishes a fully constructed tracker to
     * other threads.
     */
    private static volatile FirebaseTracker instance;
    private final FirebaseAnalytics firebaseAnalytics;

    private FirebaseTracker() {
        // Binds to the application context, so the tracker does not hold a reference to any
        // activity.
        firebaseAnalytics = FirebaseAnalytics.getInstance(TaxophoneApplication.instance());
    }

    private void saveGPayCounter(int val) {
        PreferenceStore.putInt("PromoApplyCounter", val);
    }

    private void saveGPayChangeTs(long val) {
        PreferenceStore.putLong("PromoApplyCounterChangeTs", val);
    }

    private void saveOrdersCounter(int val) {
        PreferenceStore.putInt("OrdersCounter", val);
    }

    private void saveOrdersChangeTs(long val) {
        PreferenceStore.putLong("OrdersCounterChangeTs", val);
    }

    /**
     * The total is stored as a float, so its precision narrows on every save; the double that is
     * read back carries only float precision.
     */
    private void saveOrdersTotalAmount(double val) {
        PreferenceStore.putFloat("OrdersTotalAmount", (float) val);
    }

    private void saveOrdersTotalAmountChangeTs(long val) {
        PreferenceStore.putLong("OrdersTotalAmountChangeTs", val);
    }

    private void savePromoApplyCounter(int val) {
        PreferenceStore.putInt("PromoApplyCounter", val);
    }

    private void savePromoApplyChangeTs(long val) {
        PreferenceStore.putLong("PromoApplyCounterChangeTs", val);
    }

    private void saveReferralShareCounter(int val) {
        PreferenceStore.putInt("ReferralShareCounter", val);
    }

    private void saveReferralShareChangeTs(long val) {
        PreferenceStore.putLong("ReferralShareCounterChangeTs", val);
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating a tracker.
     */
    public static void init() {
        if (instance == null) {
            synchronized (FirebaseTracker.class) {
                if (instance == null) {
                    instance = new FirebaseTracker();
                }
            }
        }
    }

    private int loadGPayCounter() {
        return PreferenceStore.getInt("PromoApplyCounter", 0);
    }

    private long loadGPayChangeTs() {
        return PreferenceStore.getLong("PromoApplyCounterChangeTs", 0);
    }

    private int loadOrdersCounter() {
        return PreferenceStore.getInt("OrdersCounter", 0);
    }

    private long loadOrdersChangeTs() {
        return PreferenceStore.getLong("OrdersCounterChangeTs", 0);
    }

    private double loadOrdersTotalAmount() {
        return PreferenceStore.getDouble("OrdersTotalAmount", 0.0);
    }

    private long loadOrdersTotalAmountChangeTs() {
        return PreferenceStore.getLong("OrdersTotalAmountChangeTs", 0);
    }

    private int loadPromoApplyCounter() {
        return PreferenceStore.getInt("PromoApplyCounter", 0);
    }

    private long loadPromoApplyChangeTs() {
        return PreferenceStore.getLong("PromoApplyCounterChangeTs", 0);
    }

    private int loadReferralShareCounter() {
        return PreferenceStore.getInt("ReferralShareCounter", 0);
    }

    private long loadReferralShareChangeTs() {
        return PreferenceStore.getLong("ReferralShareCounterChangeTs", 0);
    }

    /**
     * Returns null until init has run, so callers that use the result directly need init to have
     * been called first.
     */
    public static FirebaseTracker getInstance() {
        return FirebaseTracker.instance;
    }

    /**
     * Uses the fourth dot-separated segment of the package name: a package a.b.c.d gives
     * ru.zenrenix.TaxoPhone.d, while a name with three or five segments gives the fixed id0000
     * form.
     */
    private static String getItunesBundleId() {
        String[] appIdParts = TaxophoneApplication.instance().getPackageName().split("\\.");
        if (appIdParts.length != 4 || appIdParts[3] == null) {
            return "ru.zenrenix.TaxoPhone.id0000";
        }
        return String.format("ru.zenrenix.TaxoPhone.%s", appIdParts[3]);
    }

    private static String getPackageName() {
        return TaxophoneApplication.instance().getPackageName();
    }

    /**
     * Writes nothing for a null state or one with a negative count or time, so the stored value
     * and time stay as they were. The same rule holds for the other save-state methods.
     */
    public void saveGPayCounterState(CounterState val) {
        if (val != null && val.isValid()) {
            saveGPayCounter(val.getCount());
            saveGPayChangeTs(val.getChangeTs());
        }
    }

    public void saveOrdersCounterState(CounterState val) {
        if (val != null && val.isValid()) {
            saveOrdersCounter(val.getCount());
            saveOrdersChangeTs(val.getChangeTs());
        }
    }

    public void saveOrdersTotalAmountState(AmountState val) {
        if (val != null && val.isValid()) {
            saveOrdersTotalAmount(val.getAmount());
            saveOrdersTotalAmountChangeTs(val.getChangeTs());
        }
    }

    public void savePromoApplyCounterState(CounterState val) {
        if (val != null && val.isValid()) {
            savePromoApplyCounter(val.getCount());
            savePromoApplyChangeTs(val.getChangeTs());
        }
    }

    public void saveReferralShareCounterState(CounterState val) {
        if (val != null && val.isValid()) {
            saveReferralShareCounter(val.getCount());
            saveReferralShareChangeTs(val.getChangeTs());
        }
    }

    /**
     * Sets a string user property rather than logging an event, so it stays attached to this
     * user's later events until it is changed.
     */
    public void reportAuthorized() {
        if (instance != null) {
            firebaseAnalytics.setUserProperty("tm_authorized", "true");
        }
    }

    public void reportUnauthorized() {
        if (instance != null) {
            firebaseAnalytics.setUserProperty("tm_authorized", "false");
        }
    }

    /**
     * Negative values are sent as "0.0", and others as Java's double text, so 12.5 is sent as
     * "12.5".
     */
    public void setDoubleProperty(String name, double val) {
        String value = String.valueOf(Math.max(val, 0.0));
        firebaseAnalytics.setUserProperty(name, value);
    }

    /**
     * Negative counts are clamped to zero: -3 is sent as "0" and 7 as "7".
     */
    public void setIntProperty(String name, int val) {
        String value = String.valueOf(Math.max(val, 0));
        firebaseAnalytics.setUserProperty(name, value);
    }

    /**
     * Null or empty values are skipped, so an earlier value of the property remains in effect.
     */
    public void setStringProperty(String name, String value) {
        if (value != null && !value.isEmpty()) {
            firebaseAnalytics.setUserProperty(name, value);
        }
    }

    /**
     * Load, increment, stamp, save, publish: a stored count of 4 becomes 5, is saved with the
     * current time and is sent as "5". The other counter update methods follow the same order.
     */
    public void updateGPayCounter() {
        if (instance != null) {
            CounterState counter = loadGPayCounterState();
            if (counter != null) {
                counter.increment();
                counter.setChangeTs(System.currentTimeMillis());
                saveGPayCounterState(counter);
                setIntProperty("g_pay_counter", counter.getCount());
            }
        }
    }

    public void updateOrdersCounter() {
        if (instance != null) {
            CounterState counter = loadOrdersCounterState();
            if (counter != null) {
                counter.increment();
                counter.setChangeTs(System.currentTimeMillis());
                saveOrdersCounterState(counter);
                setIntProperty("orders_counter", counter.getCount());
            }
        }
    }

    public void updatePromoApplyCounter() {
        if (instance != null) {
            CounterState counter = loadPromoApplyCounterState();
            if (counter != null) {
                counter.increment();
                counter.setChangeTs(System.currentTimeMillis());
                savePromoApplyCounterState(counter);
                setIntProperty("promo_apply_counter", counter.getCount());
            }
        }
    }

    public void updateReferralShareCounter() {
        if (instance != null) {
            CounterState counter = loadReferralShareCounterState();
            if (counter != null) {
                counter.increment();
                counter.setChangeTs(System.currentTimeMillis());
                saveReferralShareCounterState(counter);
                setIntProperty("referral_share_counter", counter.getCount());
            }
        }
    }

    /**
     * Adds val to the stored total, for example 100.0 plus 250.5 gives 350.5, which is saved and
     * sent as "350.5". If the sum is negative the save is skipped by the validity check, and the
     * property is sent as "0.0".
     */
    public void updateOrdersTotalAmount(double val) {
        if (instance != null) {
            AmountState amount = loadOrdersTotalAmountState();
            if (amount != null) {
                amount.add(val);
                amount.setChangeTs(System.currentTimeMillis());
                saveOrdersTotalAmountState(amount);
                setDoubleProperty("orders_total_amount", amount.getAmount());
            }
        }
    }

    /**
     * Publishes the stored count as it is, for example to bring a user property back after the
     * analytics state was reset.
     */
    public void reportGPayCounter() {
        if (instance != null) {
            CounterState counter = loadGPayCounterState();
            if (counter != null) {
                setIntProperty("g_pay_counter", counter.getCount());
            }
        }
    }

    public void reportOrdersCounter() {
        if (instance != null) {
            CounterState counter = loadOrdersCounterState();
            if (counter != null) {
                setIntProperty("orders_counter", counter.getCount());
            }
        }
    }

    public void reportPromoApplyCounter() {
        if (instance != null) {
            CounterState counter = loadPromoApplyCounterState();
            if (counter != null) {
                setIntProperty("promo_apply_counter", counter.getCount());
            }
        }
    }

    public void reportReferralShareCounter() {
        if (instance != null) {
            CounterState counter = loadReferralShareCounterState();
            if (counter != null) {
                setIntProperty("referral_share_counter", counter.getCount());
            }
        }
    }

    public void reportOrdersTotalAmount() {
        if (instance != null) {
            AmountState amount = loadOrdersTotalAmountState();
            if (amount != null) {
                setDoubleProperty("orders_total_amount", amount.getAmount());
            }
        }
    }

    /**
     * Builds a state from the two stored preferences; both default to 0 when nothing was saved, so
     * a first load gives count 0 with time 0.
     */
    public CounterState loadOrdersCounterState() {
        int counter = loadOrdersCounter();
        long changeTs = loadOrdersChangeTs();
        return new CounterState(counter, changeTs);
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public CounterState loadGPayCounterState() {
        int counter = loadGPayCounter();
        long changeTs = loadGPayChangeTs();
        return new CounterState(counter, changeTs);
    }

    public CounterState loadPromoApplyCounterState() {
        int counter = loadPromoApplyCounter();
        long changeTs = loadPromoApplyChangeTs();
        return new CounterState(counter, changeTs);
    }

    public CounterState loadReferralShareCounterState() {
        int counter = loadReferralShareCounter();
        long changeTs = loadReferralShareChangeTs();
        return new CounterState(counter, changeTs);
    }

    /**
     * The total and its time are read separately, so they match only because every save path
     * writes both together.
     */
    public AmountState loadOrdersTotalAmountState() {
        double amount = loadOrdersTotalAmount();
        long changeTs = loadOrdersTotalAmountChangeTs();
        return new AmountState(amount, changeTs);
    }

    /**
     * Logs the event with an empty parameter bundle; only the event name tells these events apart.
     */
    public void logPaymentStarted() {
        logEvent("payment_started", new Bundle());
    }

    public void logPaymentFinished() {
        logEvent("payment_finished", new Bundle());
    }

    public void logCardAdded() {
        logEvent("card_added", new Bundle());
    }

    public void logCardRemoved() {
        logEvent("card_removed", new Bundle());
    }

    /**
     * Despite the name, nothing is stored or counted here; each launch is logged as a separate
     * app_launch event.
     */
    public void incrementAppLaunchCounter() {
        logEvent("app_launch", new Bundle());
    }

    /**
     * Events are dropped before init and when the name is empty; a null name throws, because
     * isEmpty is called on it.
     */
    public void logEvent(String eventName, Bundle params) {
        if (instance != null) {
            if (!eventName.isEmpty()) {
                firebaseAnalytics.logEvent(eventName, params);
            }
        }
    }

}
