package ru.zenrenix.taxophone.core.analytics.facebook;

import ru.zenrenix.taxophone.core.analytics.facebook.internal.FacebookEventLogger;

/**
 * Фасад для логированию событий в Facebook аналитике
 */
public class FacebookEvents {

    /**
     * Must run before any log call. Until then, and whenever no Facebook app id is configured,
     * every event below is silently dropped.
     */
    public static void init() {
        FacebookEventLogger.init();
    }

    /**
     * Событие запуска приложения
     */
    public static void logAppStart() {
        FacebookEventLogger.logAppStart();
    }

    /**
     * Событие добавления карты
     */
    public static void logAddCard() {
        FacebookEventLogger.logAddCard();
    }

    /**
     * Событие добавления GooglePay
     */
    public static void logAddGooglePay() {
        FacebookEventLogger.logAddGooglePay();
    }

    /**
     * Событие отмены заказа
     */
    public static void logOrderCancelled() {
        FacebookEventLogger.logOrderCancelled();
    }

    /**
     * Событие завершения заказа
     */
    public static void logOrderFinished() {
        FacebookEventLogger.logOrderFinished();
    }

    /**
     * Событие добавления промо-кода
     */
    public static void logAddPromoCodeComplete() {
        FacebookEventLogger.logAddPromoCodeComplete();
    }

    /**
     * Событие добавления реферального кода
     */
    public static void logAddReferralCodeComplete() {
        FacebookEventLogger.logAddReferralCodeComplete();
    }

    /**
     * Событие завершения регистрации
     */
    public static void logRegistrationCompleted() {
        FacebookEventLogger.logRegistrationCompleted();
    }

    /**
     * Событие создания заказа
     */
    public static void logOrderCreate() {
        FacebookEventLogger.logOrderCreate();
    }

    /**
     * Событие Завершение заказа
     */
    public static void logOrderProcessingState() {
        // Always sends the state "finished". Other order states have to go through
        // FacebookEventLogger directly. The state goes out as a parameter of a separate event, not
        // as Order_Finished.
        FacebookEventLogger.logOrderProcessingState("finished");
    }

}
