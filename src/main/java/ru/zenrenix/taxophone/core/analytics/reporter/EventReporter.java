/*
 * Sends the app's analytics events and user properties through the FirebaseTracker singleton. Each
 * public method goes through one of the two private log overloads or through the tracker's
 * property setters. Every path first checks FirebaseTracker.getInstance for null, so a call made
 * before FirebaseTracker.init is dropped quietly instead of throwing. Parameters travel in a fresh
 * Bundle built for each call, and the class keeps no state of its own.
 */
package ru.zenrenix.taxophone.core.analytics.reporter;

import android.os.Bundle;

import ru.zenrenix.taxophone.core.analytics.events.FirebaseTracker;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

/**
 * The user-action events of the app, each sent to Firebase Analytics under its own name
 * (logCarArrived as "car_arrived"...). Nothing is sent before FirebaseTracker is initialized.
 */
public final class EventReporter {

    /**
     * Private because the class is only a set of static methods.
     */
    private EventReporter() {
    }

    private static void log(String event) {
        // An event without data gets an empty Bundle, so every event reaches
        // FirebaseTracker.logEvent through the same overload.
        log(event, new Bundle());
    }

    private static void log(String event, Bundle params) {
        // getInstance is read twice. The shown code sets the tracker only in init and never clears
        // it, so the second read is non-null too. FirebaseTracker.logEvent still drops an event
        // whose name is empty.
        if (FirebaseTracker.getInstance() != null) {
            FirebaseTracker.getInstance().logEvent(event, params);
        }
    }

    private static Bundle param(String key, String value) {
        // Each call gets a new Bundle, so parameters never leak from one event into the next. A
        // null value is stored under the key as a null string.
        Bundle params = new Bundle();
        params.putString(key, value);
        return params;
    }

    public static void setUserId(String userId) {
        if (FirebaseTracker.getInstance() != null) {
            // Goes straight to FirebaseAnalytics, so the id is passed as it is, with no empty
            // check like the one setStringProperty makes.
            FirebaseTracker.getInstance().getFirebaseAnalytics().setUserId(userId);
        }
    }

    public static void setUserProperty(String key, String value) {
        if (FirebaseTracker.getInstance() != null) {
            // setStringProperty skips null or empty values, so passing "" here leaves an existing
            // property in place instead of clearing it.
            FirebaseTracker.getInstance().setStringProperty(key, value);
        }
    }

    /**
     * Whether the user agreed to the mailings, as a user property.
     */
    public static void setFlagEnabled(boolean mailingsEnabled) {
        // String.valueOf gives "true" or "false", never empty, so this value always passes the
        // empty check in setStringProperty.
        setUserProperty("mailings_enabled", String.valueOf(mailingsEnabled));
    }

    /**
     * Whether the destination was confirmed for the order being made, as a user property.
     */
    public static void setEventFlag(boolean destinationConfirmed) {
        setUserProperty("destination_confirmed", String.valueOf(destinationConfirmed));
    }

    /**
     * The catalogue loaded at start: the group's title.
     */
    public static void logVtmGroup(VtmGroupInfo vtmGroupInfo) {
        // A null group sends nothing. A group with a null title still sends the event, with a null
        // "title".
        if (vtmGroupInfo != null) {
            log("vtm_group", param("title", vtmGroupInfo.getTitle()));
        }
    }

    public static void logKeepHistory(int keepHistory) {
        Bundle params = new Bundle();
        // putInt keeps keep_history numeric, unlike the string values that param builds.
        params.putInt("keep_history", keepHistory);
        log("keep_history", params);
    }

    public static void logLinkOpened(String data) {
        log("link_opened", param("data", data));
    }

    public static void logPushOpened(String data) {
        log("push_opened", param("data", data));
    }

    /**
     * An error the app caught; only its class is sent.
     */
    public static void logError(Throwable throwable) {
        if (throwable != null) {
            // Only the simple class name is sent, never the message or the stack trace, so an
            // IllegalStateException arrives as "IllegalStateException". An anonymous class has an
            // empty simple name, so its error value is "".
            log("app_error", param("error", throwable.getClass().getSimpleName()));
        }
    }

    /**
     * From here on, each method logs a fixed event name with no parameters.
     */
    public static void logAboutOpened() {
        log("about_opened");
    }

    public static void logAddressFromSelected() {
        log("address_from_selected");
    }

    public static void logAddressToSelected() {
        log("address_to_selected");
    }

    public static void logAppResumed() {
        log("app_resumed");
    }

    public static void logAppStarted() {
        log("app_started");
    }

    public static void logAuthCodeEntered() {
        log("auth_code_entered");
    }

    public static void logAuthCodeRequested() {
        log("auth_code_requested");
    }

    public static void logAuthCompleted() {
        log("auth_completed");
    }

    public static void logAuthFailed() {
        log("auth_failed");
    }

    public static void logAuthStarted() {
        log("auth_started");
    }

    public static void logBonusesOpened() {
        log("bonuses_opened");
    }

    public static void logCarArrived() {
        log("car_arrived");
    }

    public static void logCardAddFailed() {
        log("card_add_failed");
    }

    public static void logCardAddStarted() {
        log("card_add_started");
    }

    /**
     * "card_deleted" is a different event name from the "card_removed" that
     * FirebaseTracker.logCardRemoved sends.
     */
    public static void logCardDeleted() {
        log("card_deleted");
    }

    public static void logCardsScreenOpened() {
        log("cards_screen_opened");
    }

    public static void logCityChanged() {
        log("city_changed");
    }

    public static void logDriverCalled() {
        log("driver_called");
    }

    public static void logDriverChatOpened() {
        log("driver_chat_opened");
    }

    public static void logFavoritesOpened() {
        log("favorites_opened");
    }

    /**
     * Only logs the event. The g_pay_counter user property changes only through
     * FirebaseTracker.updateGPayCounter, which this class never calls.
     */
    public static void logGPayFailed() {
        log("gpay_failed");
    }

    public static void logGPaySelected() {
        log("gpay_selected");
    }

    public static void logHistoryOpened() {
        log("history_opened");
    }

    public static void logLanguageChanged() {
        log("language_changed");
    }

    public static void logLogout() {
        log("logout");
    }

    public static void logMapMoved() {
        log("map_moved");
    }

    public static void logNewsItemOpened() {
        log("news_item_opened");
    }

    public static void logNewsOpened() {
        log("news_opened");
    }

    public static void logOrderAccepted() {
        log("order_accepted");
    }

    public static void logOrderCancelled() {
        log("order_cancelled");
    }

    public static void logOrderCommentAdded() {
        log("order_comment_added");
    }

    /**
     * Leaves the orders_counter and orders_total_amount properties as they are. Those are updated
     * only by the matching update methods of FirebaseTracker.
     */
    public static void logOrderCompleted() {
        log("order_completed");
    }

    public static void logOrderCreated() {
        log("order_created");
    }

    public static void logOrderOptionsOpened() {
        log("order_options_opened");
    }

    public static void logOrderProcessing() {
        log("order_processing");
    }

    public static void logOrderRated() {
        log("order_rated");
    }

    public static void logPaymentMethodSelected() {
        log("payment_method_selected");
    }

    public static void logPreorderCancelled() {
        log("preorder_cancelled");
    }

    public static void logPreorderCreated() {
        log("preorder_created");
    }

    public static void logProfileOpened() {
        log("profile_opened");
    }

    public static void logPromoCodeEntered() {
        log("promo_code_entered");
    }

    public static void logPromoScreenOpened() {
        log("promo_screen_opened");
    }

    public static void logReceiptOpened() {
        log("receipt_opened");
    }

    /**
     * Logs the share only as an event. referral_share_counter is not incremented here.
     */
    public static void logReferralLinkShared() {
        log("referral_link_shared");
    }

    public static void logReferralScreenOpened() {
        log("referral_screen_opened");
    }

    public static void logRouteChanged() {
        log("route_changed");
    }

    public static void logSettingsOpened() {
        log("settings_opened");
    }

    public static void logShareAppClicked() {
        log("share_app_clicked");
    }

    public static void logStopAdded() {
        log("stop_added");
    }

    public static void logSupportOpened() {
        log("support_opened");
    }

    public static void logTariffSelected() {
        log("tariff_selected");
    }

    public static void logTipsSent() {
        log("tips_sent");
    }

    public static void logTripEnded() {
        log("trip_ended");
    }

    public static void logTripStarted() {
        log("trip_started");
    }

    public static void logWaitingEnded() {
        log("waiting_ended");
    }

    public static void logWaitingStarted() {
        log("waiting_started");
    }
}
