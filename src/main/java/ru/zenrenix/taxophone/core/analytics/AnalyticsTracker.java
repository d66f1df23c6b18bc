/*
 * Central entry point the app calls to record analytics, with no state of its own beyond the
 * singleton reference. Many methods forward straight to static EventReporter or FacebookEvents
 * calls. The rest go through the FirebaseTracker singleton and become no-ops, or return null,
 * whenever FirebaseTracker.getInstance() yields null. Monthly counters and the orders total amount
 * are kept as timestamped state: the reset*IfExpired methods compare that timestamp with midnight
 * of day 1 of the current month, replace the state and zero the matching user property, and the
 * report* methods push the stored values again. Custom events are built as Bundles and funnelled
 * through logEvent, which drops calls with a null name or Bundle.
 */
package ru.zenrenix.taxophone.core.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.List;

import ru.zenrenix.taxophone.core.analytics.events.FirebaseTracker;
import ru.zenrenix.taxophone.core.analytics.events.counters.AmountState;
import ru.zenrenix.taxophone.core.analytics.events.counters.CounterState;
import ru.zenrenix.taxophone.core.analytics.facebook.FacebookEvents;
import ru.zenrenix.taxophone.core.analytics.reporter.EventReporter;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

/**
 * Reads FirebaseTracker.getInstance() afresh on every call instead of caching it, so a tracker
 * that only becomes available later is picked up without recreating this object.
 */
public class AnalyticsTracker {

    /**
     * Marked volatile so that a thread reading a non-null reference in the unlocked first check
     * also sees a fully constructed object.
     */
    private static volatile AnalyticsTracker instance;

    @Deprecated
    public static AnalyticsTracker getInstance() {
        // Double-checked locking: the unsynchronized check keeps later calls lock-free, and the
        // second check inside the lock stops two threads that both saw null from each creating an
        // instance.
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                if (instance == null) {
                    instance = new AnalyticsTracker();
                }
            }
        }
        return instance;
    }

    // Midnight on the first day of the current month.
    private long getNextDayMillis() {
        Calendar calendar = Calendar.getInstance();
        // The lenient Calendar resolves day 0 as the last day of the previous month; for example,
        // on the 15th it moves back to the last day of last month.
        calendar.set(Calendar.DATE, 0);
        // Clearing the hour, minute, second and millisecond makes the result midnight, so it does
        // not depend on the time of day of the call.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // One day after the previous month's last day is day 1 of the current month, which is the
        // boundary that every reset*IfExpired method compares against.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    public CounterState getGPayInfo() {
        // Callers must handle null, which is returned when FirebaseTracker is unavailable; the
        // other load-style getters below behave the same way, and the reset methods treat null as
        // nothing to reset.
        if (FirebaseTracker.getInstance() != null) {
            return FirebaseTracker.getInstance().loadGPayCounterState();
        }
        return null;
    }

    public void logLanguageChanged() {
        // Pure EventReporter forwards like this one never look at FirebaseTracker, so they still
        // run when it is unavailable.
        EventReporter.logLanguageChanged();
    }

    public CounterState getOrdersInfo() {
        if (FirebaseTracker.getInstance() != null) {
            return FirebaseTracker.getInstance().loadOrdersCounterState();
        }
        return null;
    }

    public void logCityChanged() {
        EventReporter.logCityChanged();
    }

    public CounterState getPromoApplyInfo() {
        if (FirebaseTracker.getInstance() != null) {
            return FirebaseTracker.getInstance().loadPromoApplyCounterState();
        }
        return null;
    }

    public void setHasBankCard(int cardsCount) {
        if (FirebaseTracker.getInstance() != null) {
            // Only a positive count yields "true"; zero and any negative count both report
            // "false". The value is sent as a string property, not a number.
            String value = (cardsCount > 0) ? "true" : "false";
            FirebaseTracker.getInstance().setStringProperty("has_bank_card", value);
        }
    }

    public CounterState getReferralShareInfo() {
        if (FirebaseTracker.getInstance() != null) {
            return FirebaseTracker.getInstance().loadReferralShareCounterState();
        }
        return null;
    }

    public void setUserId(String phone) {
        EventReporter.setUserId(phone);
    }

    public void logScreen(Context context, String screenName, Class<?> screen, Bundle params) {
        // If any argument is null or FirebaseTracker is unavailable, nothing is recorded.
        if (screenName != null && screen != null && params != null && FirebaseTracker.getInstance() != null) {
            FirebaseAnalytics firebaseAnalytics = FirebaseTracker.getInstance().getFirebaseAnalytics();
            // The screen is set only when the Context really is an AppCompatActivity, so an
            // application Context records nothing. The class name sent is the simple name without
            // its package.
            if (firebaseAnalytics != null && context instanceof AppCompatActivity) {
                firebaseAnalytics.setCurrentScreen((AppCompatActivity) context, screenName,
                        screen.getSimpleName());
            }
        }
    }

    public void setUserProperty(String key, String value) {
        EventReporter.setUserProperty(key, value);
    }

    public AmountState getOrdersTotalInfo() {
        if (FirebaseTracker.getInstance() != null) {
            return FirebaseTracker.getInstance().loadOrdersTotalAmountState();
        }
        return null;
    }

    public void logOrderStarted() {
        if (FirebaseTracker.getInstance() != null) {
            FirebaseTracker.getInstance().reportAuthorized();
        }
    }

    public void logCarArrived() {
        EventReporter.logCarArrived();
    }

    public void logOrderFinished() {
        if (FirebaseTracker.getInstance() != null) {
            FirebaseTracker.getInstance().reportUnauthorized();
        }
    }

    public void logDriverCalled() {
        EventReporter.logDriverCalled();
    }

    public void setOrderAmount(double amount) {
        // Zero and negative amounts are ignored, and so is NaN, because any comparison with NaN is
        // false; only positive amounts reach the stored total.
        if (FirebaseTracker.getInstance() != null && amount > 0.0) {
            FirebaseTracker.getInstance().updateOrdersTotalAmount(amount);
        }
    }

    public void logDriverChatOpened() {
        EventReporter.logDriverChatOpened();
    }

    public void logPaymentStarted() {
        if (FirebaseTracker.getInstance() != null) {
            FirebaseTracker.getInstance().logPaymentStarted();
        }
    }

    public void logOrderRated() {
        EventReporter.logOrderRated();
    }

    public void logPaymentFinished() {
        if (FirebaseTracker.getInstance() != null) {
            FirebaseTracker.getInstance().logPaymentFinished();
        }
    }

    public void logTipsSent() {
        EventReporter.logTipsSent();
    }

    public void logCardAdded() {
        if (FirebaseTracker.getInstance() != null) {
            FirebaseTracker.getInstance().logCardAdded();
        }
    }

    public void logReceiptOpened() {
        EventReporter.logReceiptOpened();
    }

    public void logCardRemoved() {
        if (FirebaseTracker.getInstance() != null) {
            FirebaseTracker.getInstance().logCardRemoved();
        }
    }

    public void logHistoryOpened() {
        EventReporter.logHistoryOpened();
    }

    public void logOrderCompleted() {
        // Order completion goes to both EventReporter and FacebookEvents, in that order.
        EventReporter.logOrderCompleted();
        FacebookEvents.logOrderFinished();
    }

    public void logProfileOpened() {
        EventReporter.logProfileOpened();
    }

    public void logTripStarted() {
        EventReporter.logTripStarted();
    }

    public void logSettingsOpened() {
        EventReporter.logSettingsOpened();
    }

    public void logTripEnded() {
        EventReporter.logTripEnded();
    }

    public void logSupportOpened() {
        EventReporter.logSupportOpened();
    }

    public void logWaitingStarted() {
        EventReporter.logWaitingStarted();
    }

    public void logFacebookAddCard() {
        // The logFacebook* methods call FacebookEvents only, with no EventReporter counterpart.
        FacebookEvents.logAddCard();
    }

    public void logWaitingEnded() {
        EventReporter.logWaitingEnded();
    }

    public void logFacebookPurchase() {
        FacebookEvents.logAddGooglePay();
    }

    public void logRouteChanged() {
        EventReporter.logRouteChanged();
    }

    public void logFacebookInitiatedCheckout() {
        FacebookEvents.logOrderCreate();
    }

    public void logStopAdded() {
        EventReporter.logStopAdded();
    }

    public void logFacebookRegistration() {
        FacebookEvents.logRegistrationCompleted();
    }

    public void logPreorderCreated() {
        EventReporter.logPreorderCreated();
    }

    public void logFacebookSearch() {
        FacebookEvents.logAddPromoCodeComplete();
    }

    public void logPreorderCancelled() {
        EventReporter.logPreorderCancelled();
    }

    public void logFacebookRating() {
        FacebookEvents.logOrderCancelled();
    }

    public void logFacebookShare() {
        FacebookEvents.logAddReferralCodeComplete();
    }

    public void logNewsOpened() {
        EventReporter.logNewsOpened();
    }

    public void logNewsItemOpened() {
        EventReporter.logNewsItemOpened();
    }

    public void logAppResumed() {
        EventReporter.logAppResumed();
    }

    public void logAppStarted() {
        EventReporter.logAppStarted();
        // Facebook initialisation is triggered only here, after the EventReporter start event; no
        // other FacebookEvents call in this class initialises it.
        FacebookEvents.init();
    }

    public void logVtmGroup(VtmGroupInfo vtmGroupInfo) {
        EventReporter.logVtmGroup(vtmGroupInfo);
        // The Facebook app-start event is sent from this path, not from logAppStarted.
        FacebookEvents.logAppStart();
    }

    public void logPromoScreenOpened() {
        EventReporter.logPromoScreenOpened();
    }

    public void logAuthStarted() {
        EventReporter.logAuthStarted();
    }

    public void logKeepHistory(int keepHistory) {
        EventReporter.logKeepHistory(keepHistory);
    }

    public void logAuthCodeRequested() {
        EventReporter.logAuthCodeRequested();
    }

    public void logPromoCodeEntered() {
        EventReporter.logPromoCodeEntered();
    }

    public void logAuthCodeEntered() {
        EventReporter.logAuthCodeEntered();
    }

    public void logOrderProcessing() {
        // Both reporters are called every time the processing state is logged.
        EventReporter.logOrderProcessing();
        FacebookEvents.logOrderProcessingState();
    }

    public void logAuthCompleted() {
        EventReporter.logAuthCompleted();
    }

    public void logReferralScreenOpened() {
        EventReporter.logReferralScreenOpened();
    }

    public void logAuthFailed() {
        EventReporter.logAuthFailed();
    }

    public void logReferralLinkShared() {
        EventReporter.logReferralLinkShared();
    }

    public void logLogout() {
        EventReporter.logLogout();
    }

    public void logBonusesOpened() {
        EventReporter.logBonusesOpened();
    }

    public void syncPaymentCardCount() {
        if (FirebaseTracker.getInstance() != null) {
            // The card list is read only when FirebaseTracker exists. A null list leaves
            // has_bank_card unchanged, while an empty list sets it to "false" through
            // setHasBankCard.
            List<SavedCard> cards = PaymentManager.getInstance().getCardList();
            if (cards != null) {
                setHasBankCard(cards.size());
            }
        }
    }

    public void logCardsScreenOpened() {
        EventReporter.logCardsScreenOpened();
    }

    public void incrementGPayCounter() {
        // The increment methods do no month check of their own; calling the matching
        // reset*IfExpired method first is what starts a new month from zero.
        if (FirebaseTracker.getInstance() != null) {
            FirebaseTracker.getInstance().updateGPayCounter();
        }
    }

    public void logCardAddStarted() {
        EventReporter.logCardAddStarted();
    }

    public void incrementOrdersCounter() {
        if (FirebaseTracker.getInstance() != null) {
            FirebaseTracker.getInstance().updateOrdersCounter();
        }
    }

    public void logCardAddFailed() {
        EventReporter.logCardAddFailed();
    }

    public void incrementPromoApplyCounter() {
        if (FirebaseTracker.getInstance() != null) {
            FirebaseTracker.getInstance().updatePromoApplyCounter();
        }
    }

    public void logCardDeleted() {
        EventReporter.logCardDeleted();
    }

    public void incrementReferralShareCounter() {
        if (FirebaseTracker.getInstance() != null) {
            FirebaseTracker.getInstance().updateReferralShareCounter();
        }
    }

    public void setFlagEnabled(boolean mailingsFlag) {
        EventReporter.setFlagEnabled(mailingsFlag);
    }

    public void incrementAppLaunchCounter() {
        if (FirebaseTracker.getInstance() != null) {
            // Unlike the other counters, no reset method in this class covers the app launch
            // counter.
            FirebaseTracker.getInstance().incrementAppLaunchCounter();
        }
    }

    public void logGPaySelected() {
        EventReporter.logGPaySelected();
    }

    public void logAddressFromSelected() {
        EventReporter.logAddressFromSelected();
    }

    public void logGPayFailed() {
        EventReporter.logGPayFailed();
    }

    public void logAddressToSelected() {
        EventReporter.logAddressToSelected();
    }

    public void logFavoritesOpened() {
        EventReporter.logFavoritesOpened();
    }

    public void logMapMoved() {
        EventReporter.logMapMoved();
    }

    public void logLinkOpened(String data) {
        // The data string goes to EventReporter unchanged, without the null check that logEvent
        // applies; logPushOpened below does the same.
        EventReporter.logLinkOpened(data);
    }

    public void setEventFlag(boolean destinationConfirmed) {
        EventReporter.setEventFlag(destinationConfirmed);
    }

    public void logShareAppClicked() {
        EventReporter.logShareAppClicked();
    }

    public void logTariffSelected() {
        EventReporter.logTariffSelected();
    }

    public void logPushOpened(String data) {
        EventReporter.logPushOpened(data);
    }

    public void logPaymentMethodSelected() {
        EventReporter.logPaymentMethodSelected();
    }

    public void logEvent(String eventName, Bundle params) {
        // A null name or a null Bundle drops the event. The fixed-name wrappers further down each
        // pass a new empty Bundle, so they pass this check.
        if (eventName != null && params != null && FirebaseTracker.getInstance() != null) {
            FirebaseTracker.getInstance().logEvent(eventName, params);
        }
    }

    public void logOrderOptionsOpened() {
        EventReporter.logOrderOptionsOpened();
    }

    public void logAboutOpened() {
        EventReporter.logAboutOpened();
    }

    public void logOrderCommentAdded() {
        EventReporter.logOrderCommentAdded();
    }

    public void resetGPayCounterIfExpired() {
        if (FirebaseTracker.getInstance() != null) {
            // Reads through getGPayInfo, so a missing state skips the reset entirely rather than
            // creating one.
            CounterState counterState = getGPayInfo();
            if (counterState != null) {
                // Resets only when the stored timestamp is strictly before midnight of day 1 of
                // this month. A state stamped on the 28th of last month is reset on any day of
                // this month, while one stamped on the 2nd of this month is kept.
                if (getNextDayMillis() > counterState.getTimestamp()) {
                    // Saving the new state and zeroing g_pay_counter together keeps the stored
                    // state and the user property in step. Without the property write, last
                    // month's count would stay on the property until it is next set.
                    FirebaseTracker.getInstance().saveGPayCounterState(CounterState.create());
                    FirebaseTracker.getInstance().setIntProperty("g_pay_counter", 0);
                }
            }
        }
    }

    public void logOrderCreated() {
        EventReporter.logOrderCreated();
    }

    public void resetOrdersCounterIfExpired() {
        if (FirebaseTracker.getInstance() != null) {
            CounterState counterState = getOrdersInfo();
            if (counterState != null) {
                // Same monthly test and two-step reset as the GPay counter, applied to the orders
                // counter and its property.
                if (getNextDayMillis() > counterState.getTimestamp()) {
                    FirebaseTracker.getInstance().saveOrdersCounterState(CounterState.create());
                    FirebaseTracker.getInstance().setIntProperty("orders_counter", 0);
                }
            }
        }
    }

    public void logError(Throwable throwable) {
        EventReporter.logError(throwable);
    }

    public void resetPromoApplyCounterIfExpired() {
        if (FirebaseTracker.getInstance() != null) {
            CounterState counterState = getPromoApplyInfo();
            if (counterState != null) {
                // Same monthly reset, applied to the promo-apply counter.
                if (getNextDayMillis() > counterState.getTimestamp()) {
                    FirebaseTracker.getInstance().savePromoApplyCounterState(CounterState.create());
                    FirebaseTracker.getInstance().setIntProperty("promo_apply_counter", 0);
                }
            }
        }
    }

    public void logOrderCancelled() {
        EventReporter.logOrderCancelled();
    }

    public void resetReferralShareCounterIfExpired() {
        if (FirebaseTracker.getInstance() != null) {
            CounterState counterState = getReferralShareInfo();
            if (counterState != null) {
                // Same monthly reset, applied to the referral-share counter.
                if (getNextDayMillis() > counterState.getTimestamp()) {
                    FirebaseTracker.getInstance().saveReferralShareCounterState(CounterState.create());
                    FirebaseTracker.getInstance().setIntProperty("referral_share_counter", 0);
                }
            }
        }
    }

    public void logOrderAccepted() {
        EventReporter.logOrderAccepted();
    }

    public void resetOrdersTotalAmountIfExpired() {
        if (FirebaseTracker.getInstance() != null) {
            AmountState amountState = getOrdersTotalInfo();
            if (amountState != null) {
                // Amount version of the monthly reset. The property is written as a double 0.0,
                // matching the double amounts accepted by setOrderAmount.
                if (getNextDayMillis() > amountState.getTimestamp()) {
                    FirebaseTracker.getInstance().saveOrdersTotalAmountState(AmountState.create());
                    FirebaseTracker.getInstance().setDoubleProperty("orders_total_amount", 0.0);
                }
            }
        }
    }

    /**
     * Sends the stored monthly counters again as user properties (at every start).
     */
    public void reportGPayCounter() {
        // The report methods do no timestamp check, so running the reset*IfExpired methods before
        // them keeps a previous month's value from being reported again.
        if (FirebaseTracker.getInstance() != null) {
            FirebaseTracker.getInstance().reportGPayCounter();
        }
    }

    public void reportOrdersCounter() {
        if (FirebaseTracker.getInstance() != null) {
            FirebaseTracker.getInstance().reportOrdersCounter();
        }
    }

    public void reportPromoApplyCounter() {
        if (FirebaseTracker.getInstance() != null) {
            FirebaseTracker.getInstance().reportPromoApplyCounter();
        }
    }

    public void reportReferralShareCounter() {
        if (FirebaseTracker.getInstance() != null) {
            FirebaseTracker.getInstance().reportReferralShareCounter();
        }
    }

    public void reportOrdersTotalAmount() {
        if (FirebaseTracker.getInstance() != null) {
            FirebaseTracker.getInstance().reportOrdersTotalAmount();
        }
    }

    /**
     * The calls below are the names the screens use; each either forwards to the matching event
     * above or sends its own event through logEvent.
     */
    public void logEventBc(String eventName, Bundle params) {
        // logEventBc and logEventWithParams are plain aliases of logEvent(String, Bundle) and
        // apply the same null checks.
        logEvent(eventName, params);
    }

    public void logEventWithParams(String eventName, Bundle params) {
        logEvent(eventName, params);
    }

    public void logRateAppAction(String action) {
        Bundle params = new Bundle();
        // The single value travels under the "action" key. A null action is still stored in the
        // Bundle, so logEvent does not drop the event; setSelectionSource uses the "source" key
        // the same way.
        params.putString("action", action);
        logEvent("rate_app_action", params);
    }

    public void setSelectionSource(String source) {
        Bundle params = new Bundle();
        params.putString("source", source);
        logEvent("crew_selection_source", params);
    }

    public void trackRating(int rating) {
        logOrderRated();
    }

    public void logAppLoaded() {
        // Because it goes through logAppStarted, logAppLoaded also triggers FacebookEvents.init().
        logAppStarted();
    }

    public void logFavoriteAddressesOpened() {
        logFavoritesOpened();
    }

    public void logPaymentOptionsOpened() {
        logCardsScreenOpened();
    }

    public void logReferralCodeOpened() {
        logReferralScreenOpened();
    }

    public void logGooglePaySelected() {
        logGPaySelected();
    }

    public void logCrewTypeSelected() {
        logTariffSelected();
    }

    public void logStopAddedFromTrack() {
        // Both stop methods end in the same EventReporter call, so the reported data cannot tell
        // them apart.
        logStopAdded();
    }

    public void trackStopAdded() {
        logStopAdded();
    }

    public void trackOrderCreated() {
        logOrderCreated();
    }

    public void trackOrderCancelled() {
        logOrderCancelled();
    }

    public void trackOrderCount() {
        // The three track*Order/Count methods here record nothing as an event; they only raise the
        // monthly counters through FirebaseTracker.
        incrementOrdersCounter();
    }

    public void trackPromoOrder() {
        incrementPromoApplyCounter();
    }

    public void trackGooglePayOrder() {
        incrementGPayCounter();
    }

    public void trackOrderConversion() {
        // This reaches FacebookEvents.logOrderCreate through logFacebookInitiatedCheckout, and
        // logPaymentConfirmation below reaches FacebookEvents.logAddGooglePay the same way.
        logFacebookInitiatedCheckout();
    }

    public void logPaymentConfirmation() {
        logFacebookPurchase();
    }

    public void logEventT() {
        logPromoCodeEntered();
    }

    public void onOrderStatusChanged() {
        // Status changes go through logOrderProcessing, so every call reports to both
        // EventReporter and FacebookEvents.
        logOrderProcessing();
    }

    public void logGuidesShown() {
        // The fixed-name events from here on carry no parameters. A new empty Bundle is made on
        // each call only so that logEvent's null check passes.
        logEvent("guides_shown", new Bundle());
    }

    public void logGuidesOpened() {
        logEvent("guides_opened", new Bundle());
    }

    public void logMenuScreenOpened() {
        logEvent("menu_screen_opened", new Bundle());
    }

    public void logCompanyScreenOpened() {
        logEvent("company_screen_opened", new Bundle());
    }

    public void logTariffsOpened() {
        logEvent("tariffs_opened", new Bundle());
    }

    public void logPaymentOptionsShown() {
        logEvent("payment_options_shown", new Bundle());
    }

    public void logReferralSharingOpened() {
        logEvent("referral_sharing_opened", new Bundle());
    }

    public void logAddressesClosed() {
        logEvent("addresses_closed", new Bundle());
    }

    public void logAllAddressesEdited() {
        logEvent("all_addresses_edited", new Bundle());
    }

    public void logTrackListOpened() {
        logEvent("track_list_opened", new Bundle());
    }

    public void logOrderTrackOpened() {
        logEvent("order_track_opened", new Bundle());
    }

    public void logOrderPaid() {
        logEvent("order_paid", new Bundle());
    }

    public void logEvent(String eventName) {
        // With this overload, only a null eventName or a missing FirebaseTracker drops the call.
        logEvent(eventName, new Bundle());
    }

    public void logTrackListClosed() {
        logEvent("track_list_closed", new Bundle());
    }

    public void logPreOrderTabSelected() {
        logEvent("pre_order_tab_selected", new Bundle());
    }

    public void logRequirementsTabSelected() {
        logEvent("requirements_tab_selected", new Bundle());
    }

    public void logPartnerOpened() {
        logEvent("partner_opened", new Bundle());
    }

    public void logPartnerSelected() {
        logEvent("partner_selected", new Bundle());
    }

    public void logFramePartnerSelected() {
        logEvent("frame_partner_selected", new Bundle());
    }

    public void trackAcceleration() {
        logEvent("order_acceleration", new Bundle());
    }

    public void trackArrivalRemoved() {
        logEvent("arrival_removed", new Bundle());
    }

    public void trackAutoSearch() {
        logEvent("auto_search", new Bundle());
    }

    public void trackBlacklistAdded() {
        // Several sent names differ from the method names; this one sends crew_blacklisted, and
        // trackFinishButtonClick sends finish_order_button. Search by the string, not the method.
        logEvent("crew_blacklisted", new Bundle());
    }

    public void trackClientComing() {
        logEvent("client_coming", new Bundle());
    }

    public void trackCrewSelection() {
        logEvent("crew_selected", new Bundle());
    }

    public void trackFavoriteAdded() {
        logEvent("crew_favorite_added", new Bundle());
    }

    public void trackFinishButtonClick() {
        logEvent("finish_order_button", new Bundle());
    }

    public void trackOrderSession() {
        logEvent("order_session", new Bundle());
    }

    public void logEventAf() {
        // Each letter-suffixed method sends one fixed event name, and that string is the only
        // thing identifying the event passed to FirebaseTracker.
        logEvent("favorite_address_added", new Bundle());
    }

    public void logEventU() {
        logEvent("menu_first_step", new Bundle());
    }

    public void logEventBe() {
        logEvent("menu_third_step", new Bundle());
    }

    public void logEventV() {
        logEvent("referral_code_entered", new Bundle());
    }
}
