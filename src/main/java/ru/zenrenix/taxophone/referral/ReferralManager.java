/*
 * Keeps referral and promo-code state for the whole process, mostly by passing calls to
 * PromoCodeStorage, ReferralBonusFormatter, ReferralHelper, RideState and AppNotice. It also owns
 * four helpers that handle link parsing, server loading, notice timing and list parsing. Stored
 * codes are a set of JSON strings; getReferrals parses them afresh on each call, and the add,
 * remove, update and find methods all work on that new list. The "chosen" code is the string
 * getPromoType reads from storage, looked up in that list and split by its kind: "promo" or
 * anything else. The only state held in memory is the opened flag and the link code that
 * getLinkSource captures.
 */
package ru.zenrenix.taxophone.referral;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;

import io.reactivex.Single;

import java.util.List;
import java.util.Set;

import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.referral.store.PromoActivationChecker;
import ru.zenrenix.taxophone.referral.store.PromoListParser;
import ru.zenrenix.taxophone.referral.store.ReferralLinkHandler;
import ru.zenrenix.taxophone.referral.store.ReferralLoader;
import ru.zenrenix.taxophone.referral2.PromoCodeStorage;
import ru.zenrenix.taxophone.referral2.ReferralBonusFormatter;
import ru.zenrenix.taxophone.referral2.ReferralHelper;
import ru.zenrenix.taxophone.promocode.AppNotice;
import ru.zenrenix.taxophone.promocode.PromoCode;
import ru.zenrenix.taxophone.promocode.PromoCodeStatus;
import ru.zenrenix.taxophone.promocode.RideState;

public class ReferralManager {

    /**
     * The constructor is private and getInstance builds it only once, so the process has a single
     * instance of each helper.
     */
    private final ReferralLinkHandler linkHandler = new ReferralLinkHandler();
    private final ReferralLoader loader = new ReferralLoader();
    private final PromoActivationChecker activationChecker = new PromoActivationChecker();
    private final PromoListParser promoListParser = new PromoListParser();

    /**
     * Kept in memory only: setOpened writes it and isOpened reads it.
     */
    private boolean opened;

    /** The code of the link last checked: the check clears the link, the already-used warning names it. */
    private String checkedLinkCode = "";

    /**
     * Drops the route taken from a link, the stored link type and the order draft; refresh calls
     * it before clearing the chosen code.
     */
    private void resetState() {
        RideState.clearInstance();
        PromoCodeStorage.clearLinkType();
        OrderManager.getInstance().setOrderDraft(null);
    }

    /**
     * volatile makes a thread that skips the lock see a fully built instance, which the
     * double-checked locking in getInstance needs.
     */
    private static volatile ReferralManager instance;

    public static ReferralManager getInstance() {
        if (instance == null) {
            synchronized (ReferralManager.class) {
                if (instance == null) {
                    instance = new ReferralManager();
                }
            }
        }
        return instance;
    }

    //Constructor

    private ReferralManager() {
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean hasRideState() {
        return RideState.hasInstance();
    }

    public boolean hasAppNotice() {
        return AppNotice.hasInstance();
    }

    /**
     * Usable promo codes give access on their own; usable referral codes give it only while
     * ReferralHelper reports no referral available. With no client info both flags are false.
     * Example: promo false, referral true and a referral already available gives false.
     */
    public boolean hasReferralAccess() {
        final ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        final boolean clientCanUsePromoCodes = clientInfo != null && clientInfo.isPromoCodesUsable();
        final boolean clientCanUseReferralCodes = clientInfo != null && clientInfo.isReferralCodesUsable();

        final boolean promoEnabled = getInstance().isPromoEnabled();

        return clientCanUsePromoCodes || (clientCanUseReferralCodes && !promoEnabled);
    }

    public boolean shouldShowRateApp() {
        return PromoCodeStorage.needToShowRateApp();
    }

    public void handleIntent(final Intent intent) {
        // The flag is reset before anything else, so a launch without a link does not inherit the
        // last link's flag; for "r" links the handler sets it back to true.
        PromoCodeStorage.setOpenedFromLink(false);

        if (intent == null) {
            return;
        }

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            linkHandler.handleLink(intent);
        }
    }

    public double getReferralBonus() {
        return ReferralBonusFormatter.getReferralBonusSum();
    }

    /**
     * Entries are removed by their JSON text, so a code is removed only when its toJson output
     * equals the stored string.
     */
    public void removeReferral(final PromoCode promoCode) {
        if (promoCode == null || promoCode.isCodeEmpty()) {
            return;
        }

        final Gson gson = new Gson();
        final String promoCodeSerialized = promoCode.toJson(gson);
        if (promoCodeSerialized != null && !promoCodeSerialized.isEmpty()) {
            PromoCodeStorage.removePromoCode(promoCodeSerialized);
        }
    }


    /**
     * Removes all stored referrals, keeping promo codes
     */
    public void removeAllReferrals() {
        // getReferrals runs once, before the loop, so removing entries from storage does not
        // disturb the iteration.
        for (PromoCode promoCode : getReferrals()) {
            if (promoCode == null || "promo".equals(promoCode.getKind())) {
                continue;
            }

            final Gson gson = new Gson();
            final String promoCodeSerialized = promoCode.toJson(gson);
            PromoCodeStorage.removePromoCode(promoCodeSerialized);
        }
    }

    public void clearCurrent() {
        PromoCodeStorage.clearNeedToShowRateApp();
    }

    public void setLastShownByPush(boolean value) {
        PromoCodeStorage.setLastShownByPush(value);
    }

    /**
     * This and the next two setters write different storage keys: the chosen code, the code for
     * sharing and the invite code, in that order.
     */
    public void setReferralId(String value) {
        PromoCodeStorage.setPromoCode(value);
    }

    public void setPromoCode(String value) {
        PromoCodeStorage.saveRefCodeForSharing(value);
    }

    public void setPromoType(String value) {
        PromoCodeStorage.setInvitePromoCode(value);
    }

    public void setOpened(boolean value) {
        opened = value;
    }

    public void setTimestamp(long value) {
        PromoCodeStorage.setLastSharedDate(value);
    }

    public boolean isAppRatingEnabled() {
        return ReferralBonusFormatter.isAppRatingEnabled();
    }

    public void saveRefCode() {
        PromoCodeStorage.saveRefCodeForSharing(ReferralHelper.getReferralCode());
    }

    /**
     * An empty link leaves the stored invite code as it was.
     */
    public void saveInvitePromo() {
        final String link = ReferralHelper.getReferralLink();
        if (!TextUtils.isEmpty(link)) {
            PromoCodeStorage.setInvitePromoCode(link);
        }
    }

    /**
     * Replaces the first stored entry that PromoCode.equals matches. Nothing is added when no
     * entry matches.
     */
    public void updateReferral(final PromoCode promoCode) {
        if (promoCode == null) {
            return;
        }

        for (final PromoCode rc : getReferrals()) {
            if (rc != null && rc.equals(promoCode)) {
                PromoCodeStorage.replacePromoCode(rc, promoCode);
                return;
            }
        }
    }

    /**
     * Before client info has loaded, the server flag alone decides. Afterwards, referral codes
     * must also be usable. When client info is reported present but reads as null, the result is
     * false.
     */
    public boolean isReferralEnabled() {
        boolean isReferralEnabledOnServer = ReferralBonusFormatter.isReferralSystemEnabled();

        if (!ClientInfoProvider.getInstance().hasClientInfo()) {
            return isReferralEnabledOnServer;
        }

        final ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo != null) {
            isReferralEnabledOnServer = isReferralEnabledOnServer && clientInfo.isReferralCodesUsable();
        } else {
            isReferralEnabledOnServer = false;
        }

        return isReferralEnabledOnServer;
    }

    public PromoCode registerReferral(final PromoCode promoCode) {
        return loader.refreshPromo(promoCode);
    }

    public String getLinkSource() {
        // Captured before the check, because checkReferralStatus may clear the stored link code on
        // the wrong-company, already-used and applied paths.
        checkedLinkCode = PromoCodeStorage.getRefLinkCode();
        return linkHandler.checkReferralStatus();
    }

    public boolean isFromLink() {
        return PromoCodeStorage.wasOpenedFromLink();
    }

    /**
     * Skips codes that are empty, that serialize to nothing, or that equal an entry already
     * stored.
     */
    public void addReferral(final PromoCode promoCode) {
        if (promoCode == null || promoCode.isCodeEmpty()) {
            return;
        }
        final List<PromoCode> referrals = getReferrals();
        final Gson gson = new Gson();
        final String promoCodeSerialized = promoCode.toJson(gson);
        if (promoCodeSerialized != null && !promoCodeSerialized.isEmpty()) {
            if (!referrals.contains(promoCode)) {
                PromoCodeStorage.addPromoCode(promoCodeSerialized);
            }
        }
    }

    /**
     * Deferred: the request runs only when the Single is subscribed, on the subscribing thread.
     */
    public Single<PromoCodeStatus> loadReferral(final String code) {
        return loader.loadPromo(code);
    }

    public void refresh() {
        getInstance().resetState();
        getInstance().clearReferralId();
    }

    public void clearReferralId() {
        PromoCodeStorage.setPromoCode("");
    }

    /**
     * The match ignores case and returns the first hit in the list's sorted order. Entries with an
     * empty or null code are skipped.
     */
    public PromoCode findReferral(String code) {
        if (code == null || code.isEmpty()) {
            return null;
        }
        List<PromoCode> promoCodes = getReferrals();
        if (promoCodes == null || promoCodes.isEmpty()) {
            return null;
        }
        for (PromoCode promoCode : promoCodes) {
            if (promoCode == null || promoCode.isCodeEmpty()) {
                continue;
            }
            if (promoCode.getCode() == null) {
                continue;
            }
            if (promoCode.getCode().equalsIgnoreCase(code)) {
                return promoCode;
            }
        }
        return null;
    }

    /**
     * Returns a new parsed list on each call, so changes to it do not reach storage.
     */
    public List<PromoCode> getReferrals() {
        final Set<String> promoCodes = PromoCodeStorage.getStoredPromoCodes();
        final Gson gson = new Gson();
        return promoListParser.parsePromos(promoCodes, gson);
    }

    public RideState getCurrentReferral() {
        return RideState.getInstance();
    }

    public String getPromoCode() {
        return ReferralBonusFormatter.getReferralBonusText();
    }

    public String getReferralId() {
        return PromoCodeStorage.getLinkType();
    }

    public AppNotice getAppNotice() {
        return AppNotice.getInstance();
    }

    public String getPromoType() {
        return PromoCodeStorage.getPromoCode();
    }

    public String getPromoCodeName() {
        return ReferralBonusFormatter.getInstructionsText();
    }

    public String getLinkSource2() {
        return PromoCodeStorage.getRefCodeForSharing();
    }

    public String getInvitePromoCode() {
        return PromoCodeStorage.getInvitePromoCode();
    }

    public String getVtmName() {
        return ReferralHelper.getReferralLink();
    }

    public String getReferralText() {
        final String refCode = getLinkSource2();
        // Without a sharing code the text is "", not formatted.
        if (refCode != null) {
            return ReferralBonusFormatter.getShareText(refCode);
        }
        return "";
    }

    public String getLinkText() {
        return ReferralBonusFormatter.getReferrerBonusText();
    }

    public String getWrongVtmMessage(final Context context) {
        return linkHandler.buildWrongVtmMessage(context);
    }

    public void clearState() {
        // Raises the orders counter that PromoActivationChecker uses for its per-order notice
        // interval.
        PromoCodeStorage.incrementOrdersCounter();
    }

    public boolean isReferralPaid() {
        // The order id is passed as a string, or as "" with no current order. The checker records
        // that id, so a second call for the same order returns false.
        final Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        final String orderId = currentOrder != null ? String.valueOf(currentOrder.getOrderId()) : "";
        return activationChecker.canActivatePromo(orderId);
    }

    public boolean isLinkOpened() {
        return PromoCodeStorage.hasPromoCode();
    }

    public boolean isPromoActive() {
        return PromoCodeStorage.hasRefCodeForSharing();
    }

    public boolean isPromoUsed() {
        return PromoCodeStorage.hasInvitePromoCode();
    }

    public boolean isPromoEnabled() {
        return ReferralHelper.isReferralAvailable();
    }

    /**
     * The chosen code when it is a referral code (a friend's code), else the code of the link last checked.
     */
    public String getReferralCode() {
        // Example: chosen "ABC" stored with kind "referral" gives "ABC"; if it is stored as
        // "promo", or not stored at all, the captured link code is returned.
        return hasReferralCode() ? getChosenReferralCode() : checkedLinkCode;
    }

    /**
     * The chosen code when it is a referral code (a friend's code), "" otherwise.
     */
    private String getChosenReferralCode() {
        final PromoCode code = findReferral(getPromoType());
        // Both a null code string and the "promo" kind give "".
        return code != null && !"promo".equals(code.getKind()) && code.getCode() != null ? code.getCode() : "";
    }

    /**
     * The friend's code the server has recorded for this client, "" while none is.
     */
    public String getAppliedReferralCode() {
        final ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        // The server must report the invite code as used and also supply it.
        if (clientInfo == null || !clientInfo.isInviteReferralCodeUsed() || clientInfo.getInviteReferralCode() == null) {
            return "";
        }
        return clientInfo.getInviteReferralCode();
    }

    public boolean hasReferralCode() {
        return !getChosenReferralCode().isEmpty();
    }

    public boolean isReferralApplied() {
        return hasReferralCode();
    }

    public boolean isReferralConfirmed() {
        return !getAppliedReferralCode().isEmpty();
    }

    public boolean isReferralActivated() {
        // True only when the server has recorded a code and a referral code is also chosen on the
        // device.
        return isReferralConfirmed() && hasReferralCode();
    }

    /**
     * True also when the chosen referral code is no longer stored.
     */
    public boolean isReferralCodeExpired() {
        final PromoCode code = findReferral(getReferralCode());
        return code == null || code.isExpired();
    }

    /**
     * The first order with a friend's code makes the server record it; the client info is
     * reloaded to get that record.
     */
    public void applyReferral() {
        ClientInfoProvider.getInstance().refresh();
    }

    /**
     * A promo code serves one order: once the order is created it is dropped. Referral codes stay.
     */
    public void clearPromoCode() {
        // Both the stored entry and the chosen code are cleared, and only when the chosen code has
        // kind "promo".
        final PromoCode code = findReferral(getPromoType());
        if (code != null && "promo".equals(code.getKind())) {
            removeReferral(code);
            clearReferralId();
        }
    }

    public boolean isPromoCodeUsed() {
        final PromoCode code = findReferral(getPromoType());
        return code != null && "promo".equals(code.getKind());
    }

    /**
     * The value of the chosen code as stored, "" when none is chosen.
     */
    public String getBonusValue() {
        final PromoCode code = findReferral(getPromoType());
        return code != null && code.getRawValue() != null ? code.getRawValue() : "";
    }

    public double getPromoDiscount() {
        final PromoCode code = findReferral(getPromoType());
        // Gives 0 when no chosen code is stored.
        return code != null ? code.getValue() : 0;
    }

    /**
     * A route from a link waits to be applied to the order.
     */
    public boolean hasReferral() {
        // A route counts only once a pickup position has been set on it. hasInstance is checked
        // before getInstance.
        return RideState.hasInstance() && RideState.getInstance().getPosition() != null;
    }

    public boolean isEnabled() {
        return hasReferral();
    }

    /**
     * The pickup comes from the link, so the device location is not asked for.
     */
    public boolean isLocationRequestSkipped() {
        return hasReferral();
    }

    public boolean isPaymentSubtitleEnabled() {
        // Either the server-side referral switch or client access turns the subtitle on.
        return isReferralEnabled() || hasReferralAccess();
    }

    public boolean isReferralShown() {
        return shouldShowRateApp();
    }

    public boolean canShowRateApp() {
        return isAppRatingEnabled();
    }

    /**
     * A pending code makes the next order check show the sharing screen again.
     */
    public void setPromoCodePending(boolean pending) {
        // Storing "not shown" makes canActivatePromo return true at the next new order, unless the
        // last showing came from a push.
        PromoCodeStorage.setWasShown(!pending);
    }
}
