/*
 * Sends named analytics events to the Facebook SDK through one AppEventsLogger kept in a static
 * field. init must run first to create that logger. Until then, or when no app id is configured,
 * every log call does nothing.
 */
package ru.zenrenix.taxophone.core.analytics.facebook.internal;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Логирование событий в аналитике Facebook
 */
public class FacebookEventLogger {

    private static AppEventsLogger logger;

    /**
     * Leaves logger null when the facebook_app_id string is empty or the SDK is not yet
     * initialized; calling it again later replaces the logger.
     */
    public static void init() {
        if (TextUtils.isEmpty(TaxophoneApplication.instance().getString(R.string.facebook_app_id))) {
            return;
        }
        if (FacebookSdk.isInitialized()) {
            logger = AppEventsLogger.newLogger(TaxophoneApplication.instance());
        }
    }

    public static void logAppStart() {
        logEvent("App_Start");
    }

    public static void logAddCard() {
        logEvent("Add_card");
    }

    public static void logAddGooglePay() {
        logEvent("Add_GooglePay");
    }

    public static void logOrderCancelled() {
        logEvent("Order_cancelled");
    }

    public static void logOrderFinished() {
        logEvent("Order_Finished");
    }
    
    public static void logAddPromoCodeComplete() {
        logEvent("Add_code_promo_complite");
    }
    
    public static void logAddReferralCodeComplete() {
        logEvent("Add_code_ref_complite");
    }
    
    public static void logRegistrationCompleted() {
        logEvent("Registration_completed");
    }
    
    public static void logOrderCreate() {
        logEvent("Order_Create");
    }

    /**
     * Puts value under order_state, so the facade's call logs OrderProcessing_State_Changed with
     * order_state=finished.
     */
    public static void logOrderProcessingState(String value) {
        Bundle params = new Bundle();
        params.putString("order_state", value);
        logEventWithParams("OrderProcessing_State_Changed", params);
    }

    private static void logEvent(String event) {
        // A null logger means init never created one, so the event is dropped without error.
        if (FacebookSdk.isInitialized() && logger != null) {
            logger.logEvent(event);
        }
    }

    private static void logEventWithParams(String event, Bundle params) {
        if (FacebookSdk.isInitialized() && logger != null) {
            logger.logEvent(event, params);
        }
    }
}
