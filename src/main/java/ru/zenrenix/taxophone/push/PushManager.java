/*
 * Holds a process-wide snapshot of the latest push. Callers fill it through setPushType and
 * setData, and its queries answer from that state: which order or bundle the push concerns,
 * whether it should be acted on, whether it carries a new VTM key, and whether news or a referral
 * code in it was stored. Showing notifications is handed to NotificationFacade, and token reset is
 * handed to FcmTokenManager. The availability switch is kept in PushPreferences. Queries read the
 * fields exactly as last set, and the fields have no synchronization.
 */
package ru.zenrenix.taxophone.push;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.zenrenix.taxophone.news.NewsRepository;
import ru.zenrenix.taxophone.core.news.model.NewsItem;
import ru.zenrenix.taxophone.push.util.OrderBundleChecker;
import ru.zenrenix.taxophone.push.util.PushPreferences;
import ru.zenrenix.taxophone.push.notification.NotificationFacade;
import ru.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmTokenManager;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.referral.ReferralManager;

public class PushManager {

    /**
     * Volatile, so the double-checked lazy creation in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile PushManager instance;

    private PushManager() {
    }

    @Deprecated
    public static PushManager getInstance() {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each creating an instance.
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    private boolean vtmMismatch;

    private Map<String, String> data;
    private String pushType;
    private boolean dataPending;

    private final FcmTokenManager fcmTokenManager = new FcmTokenManager();
    private final NotificationFacade notifier = new NotificationFacade();

    /**
     * True when OrderBundleChecker finds no other unfinished order in the payload's bundle.
     * Callers must make sure data is non-null first.
     */
    private boolean isOrderInBundleMismatch() {
        String orderBundleId = data.get("order_bundle_id");
        String orderId = data.get("order_id");

        return !OrderBundleChecker.isOrderInBundle(orderBundleId, orderId);
    }

    private boolean isActiveOrderBundle() {
        String orderBundleId = data != null ? data.get("order_bundle_id") : null;
        // Active means the push names a bundle other than "0" and that bundle still holds another
        // unfinished order. A non-null bundle id implies data is non-null, so the mismatch check
        // can read data directly.
        return orderBundleId != null && !orderBundleId.equals("0") && !isOrderInBundleMismatch();
    }

    private boolean isOrderFinished() {
        if (data == null) {
            return false;
        }

        String orderState = data.get("state");
        return orderState != null && orderState.equals("finished");
    }

    public void setPushNotificationsAvailable(boolean value) {
        PushPreferences.setPushNotificationsAvailable(value);
    }

    public boolean isPushNotificationsAvailable() {
        return PushPreferences.isPushNotificationsAvailable();
    }

    public String getOrderId() {
        // Only these three push types are treated as order-bound. For any other type the result is
        // null even if the payload has an order_id.
        if ("orderState".equals(pushType) || "client_order_message".equals(pushType) || "chat_message".equals(pushType)) {
            return data != null ? data.get("order_id") : null;
        }

        return null;
    }

    public String getOrderBundleId() {
        if ("orderState".equals(pushType)) {
            return data != null ? data.get("order_bundle_id") : null;
        }
        return null;
    }

    public boolean isVtmMismatch() {
        return vtmMismatch;
    }

    public void setVtmMismatch(boolean vtmMismatch) {
        this.vtmMismatch = vtmMismatch;
    }

    /**
     * True only when the push carries a non-empty vtm_key that differs from the key GroupManager
     * holds. An absent or empty key counts as unchanged.
     */
    public boolean isVtmKeyChanged() {
        String newVtmKey = data != null ? data.get("vtm_key") : null;
        String prefVtmKey = GroupManager.getInstance().getVtmKey();

        boolean vtmKeyChanged = !TextUtils.isEmpty(newVtmKey) && !newVtmKey.equals(prefVtmKey);

        // Whenever the key is not new, the earlier mismatch flag is cleared, so calling this check
        // can also reset vtmMismatch.
        if (!vtmKeyChanged) {
            setVtmMismatch(false);
        }

        return vtmKeyChanged;
    }

    public String getVtmKey() {
        return data != null ? data.get("vtm_key") : null;
    }

    /**
     * Reads the map passed in rather than the stored payload, so an incoming message can be
     * classified before setData is called.
     */
    public boolean isClientNewsWithPicture(@Nullable Map<String, String> data) {
        if (data == null) {
            return false;
        }

        String type = data.get("type");
        String pictureUrl = data.get("picture_url");

        return type != null && type.equals("client_news") && !TextUtils.isEmpty(pictureUrl);
    }

    public Map<String, String> getData() {
        return data;
    }

    public boolean isNeedAuth() {
        return "needAuth".equals(this.pushType);
    }

    public boolean isChatMessage() {
        return data != null && "chat_message".equals(this.pushType);
    }

    public boolean isOrderMessageActionable() {
        if ("orderState".equals(this.pushType) || "client_order_message".equals(this.pushType) || "chat_message".equals(this.pushType)) {
            String orderId = data != null ? data.get("order_id") : null;
            // Needs an order id, a state other than "finished" and no active bundle. For example,
            // an orderState push whose bundle still has another open order returns false.
            return orderId != null && !isOrderFinished() && !isActiveOrderBundle();
        }

        return false;
    }

    public boolean isOrderStateActive() {
        if ("orderState".equals(this.pushType)) {
            return isActiveOrderBundle();
        }

        return false;
    }

    public boolean isDataPending() {
        return dataPending;
    }

    public void resetFcmToken() {
        fcmTokenManager.resetToken();
    }

    public void clearNotifications() {
        notifier.clearNotifications();
    }

    public void notifyLocal(@NonNull String messageType, @NonNull String text) {
        notifier.showLocalMessage(messageType, text);
    }

    public void handleFcmMessage(RemoteMessage message) {
        notifier.handleMessage(message);
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public void setDataPending(boolean dataPending) {
        this.dataPending = dataPending;
    }

    /**
     * Storing a payload also marks it as no longer pending.
     */
    public void setData(Map<String, String> data) {
        this.data = data;
        this.dataPending = false;
    }

    public boolean handleClientNews() {
        boolean handled = false;

        if ("client_news".equals(this.pushType)) {
            // Null data and a payload the repository cannot parse both give a null item, so
            // nothing is stored and false is returned.
            NewsItem news = data != null ? NewsRepository.getInstance().parseNews(data) : null;
            if (news != null) {
                NewsRepository.getInstance().addItem(news);
                // Records this item's ids as the latest news received.
                NewsRepository.getInstance().setLastIds(news.getItemId(), news.getTmKey());
            }

            handled = news != null;
        }

        return handled;
    }

    public boolean handleReferralCode() {
        boolean handled = false;

        if ("referralCode".equals(this.pushType)) {
            String promoCode = data != null ? data.get("referral_code") : null;

            if (promoCode != null) {
                ReferralManager.getInstance().setPromoCode(promoCode);
            }

            if (promoCode != null) {
                ReferralManager.getInstance().setPromoCodePending(true);
            }

            // True only when the payload had a referral code, in which case ReferralManager now
            // holds it and has it flagged as pending.
            handled = promoCode != null;
        }

        return handled;
    }
}
