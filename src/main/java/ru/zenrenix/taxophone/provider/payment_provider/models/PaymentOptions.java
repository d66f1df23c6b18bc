/*
 * Holds the amounts and the payment choice for one order. The server's order state fills the
 * amounts and "fixed" flags through applyOrderState, and updateFromState records the server's
 * payment type and status. The chosen payment type, card id and bonus flag live in PaymentCache,
 * so the select and set methods write there and most checks read back from it. getPaymentType,
 * isCashlessPayment, isCashlessNCash and isAutoPaymentEnabled first run refreshCashless or
 * refreshAutoPayment, which can rewrite the cached choice, so reading can change state. The bonus
 * caps in calculateMaxPayable and calculateDiscount combine client info with referral and promo
 * data.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.util.List;

import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.payment.cache.PaymentCache;
import ru.zenrenix.taxophone.payment.cache.PaymentFlags;
import ru.zenrenix.taxophone.payment.network.AmountFormatter;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.promocode.PromoCode;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderPaymentState;

public class PaymentOptions {

    private double totalAmount;
    private double cashAmount;
    private double cashlessAmount;
    private double cardAmount;

    private double limitAmount;
    private double tipAmount;
    /**
     * Starts at -1 rather than 0 and keeps that value until setTipPercent is called; getTipPercent
     * returns it unchanged.
     */
    private double tipPercent = -1;

    /**
     * The three fixed flags are only ever set to true here, by the setters, recalculateAmounts and
     * applyOrderState; nothing in this class clears them.
     */
    private boolean cardEnabled;
    private boolean cashlessFixed;
    private boolean cardFixed;
    private boolean limitFixed;

    private String status;
    private String holdStatus;
    /**
     * The initializers read the cache when the object is built; applyOrderState reloads both
     * values later.
     */
    private String paymentCardId = PaymentCache.getSelectedCardId();
    private boolean autoPaymentEnabled = PaymentCache.isBonusesSelectedForOrder();
    private GpayTransaction gpayTransaction;

    private String cardToken;

    /**
     * The payment type the order has on the server; it differs from the chosen one when the
     * server changed it (a failed hold falls back to cash, for instance).
     */
    private String orderPaymentType;

    private GpayCardInfo gpayCardInfo;

    /**
     * setAutoPaymentEnabled writes through to PaymentCache, so building an instance also clears
     * the cached bonus selection and overrides the value read on the field initializer.
     */
    public PaymentOptions() {
        setAutoPaymentEnabled(false);
    }

    /**
     * True only when the referral link was opened and the promo for the current promo type exists
     * with a positive value.
     */
    private boolean hasWalletBalance() {
        ReferralManager referralManager = ReferralManager.getInstance();
        String promoType = referralManager.getPromoType();
        PromoCode code = referralManager.findReferral(promoType);

        return referralManager.isLinkOpened() && code != null && code.getValue() > 0;
    }

    /**
     * Uses the same condition as the first branch of getCardBalance: a promo that was used, is not
     * enabled, and has a non-empty code.
     */
    private boolean hasCardBalance() {
        ReferralManager referralManager = ReferralManager.getInstance();
        String referralCode = referralManager.getPromoCode();

        return referralManager.isPromoUsed() && !referralManager.isPromoEnabled() && !TextUtils.isEmpty(referralCode);
    }

    /**
     * Reads the Google Pay transaction JSON cached under the current order's id and keeps it only
     * if parsing gives an object. With no current order or an empty cache entry, nothing changes.
     */
    private void loadGpayTransaction() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            try {
                String gPayTransaction = PaymentCache.getGpayTransaction(String.valueOf(order.getOrderId()));
                if (!TextUtils.isEmpty(gPayTransaction)) {
                    // getAsJsonObject throws IllegalStateException when the text is not a JSON
                    // object; the catch below logs it and leaves gpayTransaction as it was.
                    JsonObject jsonObject = new JsonParser().parse(gPayTransaction).getAsJsonObject();
                    GpayTransaction transaction = new GsonBuilder()
                            .excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC)
                            .create().fromJson(jsonObject, new TypeToken<GpayTransaction>() {
                            }.getType());

                    if (transaction != null) {
                        gpayTransaction = transaction;
                    }
                }
            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }
    }

    private boolean isSuccessHold() {
        return "success".equals(holdStatus);
    }

    /**
     * Bonuses are turned off, and the change is persisted through toggleAutoPayment, when the card
     * method is not enabled.
     */
    private void refreshAutoPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        boolean isCardMethodAvailable = paymentManager.isCardMethodEnabled();

        if (autoPaymentEnabled && !isCardMethodAvailable) {
            toggleAutoPayment();
        }
    }

    /**
     * Cashless is kept only for entity-mode clients; anyone else is switched to cash in the cache.
     */
    private void refreshCashless() {
        boolean isCashlessPayment = PaymentCache.getSelectedPaymentTypeName().equals("cashless");
        boolean isEntityClient = PaymentManager.getInstance().isEntityMode();

        if (isCashlessPayment && !isEntityClient) {
            setPaymentCash();
        }
    }

    /**
     * With bonuses on and no limit chosen yet (limitAmount 0), the whole payable maximum is used.
     * Otherwise the limit is capped by bonusMax or by the bonus balance. For example, bonusMax 300
     * and limit 500 give 300. Without client info the result is 0.
     */
    private double calculateCardPart() {
        ClientInfoProvider provider = ClientInfoProvider.getInstance();
        ClientInfo clientInfo = provider.getClientInfo();
        if (clientInfo != null) {
            if (clientInfo.isUseMaxBonusSum()) {
                double maxBonus = clientInfo.getBonusMax();
                return autoPaymentEnabled && limitAmount == 0
                        ? calculateMaxPayable()
                        : Math.min(maxBonus, this.limitAmount);
            } else {
                return autoPaymentEnabled && limitAmount == 0
                        ? calculateMaxPayable()
                        : Math.min(clientInfo.getBonusBalance(), this.limitAmount);
            }
        }

        return 0;
    }

    /**
     * Works out how much bonuses and promo can cover. The wallet is checked before the promo
     * balance, so when both apply, only the wallet is added. Example: bonusMax 200, balance 150
     * and wallet 100 give min(200, 250) = 200.
     */
    private double calculateMaxPayable() {
        ClientInfoProvider provider = ClientInfoProvider.getInstance();
        ClientInfo clientInfo = provider.getClientInfo();
        if (clientInfo != null) {
            if (clientInfo.isUseMaxBonusSum()) {
                if(clientInfo.getBonusMax() > 0) {
                    if (hasWalletBalance()) {
                        return Math.min(clientInfo.getBonusMax(), clientInfo.getBonusBalance() + getWalletBalance());
                    }

                    if (hasCardBalance()) {
                        return Math.min(clientInfo.getBonusMax(), clientInfo.getBonusBalance() + getBonusBalance());
                    }

                    return Math.min(clientInfo.getBonusMax(), clientInfo.getBonusBalance());
                } else if(clientInfo.getBonusBalance() >= 0) {
                    if (hasWalletBalance()) {
                        return clientInfo.getBonusBalance() + getWalletBalance();
                    }

                    if (hasCardBalance()) {
                        return clientInfo.getBonusBalance() + getBonusBalance();
                    }

                    return clientInfo.getBonusBalance();
                } else {
                    if (hasWalletBalance()) {
                        return getWalletBalance();
                    }

                    if (hasCardBalance()) {
                        return getBonusBalance();
                    }

                    return 0;
                }
            } else {
                // In this branch the wallet and promo sums add the balance as is; only the last
                // return clamps the balance at 0.
                if (hasWalletBalance()) {
                    return getWalletBalance() + clientInfo.getBonusBalance();
                }

                if (hasCardBalance()) {
                    return getBonusBalance() + clientInfo.getBonusBalance();
                }

                return clientInfo.getBonusBalance() > 0 ? clientInfo.getBonusBalance() : 0;
            }

        }
        return 0;
    }

    /**
     * Sums the bonus part (only when bonuses are on) and the promo part, each formatted against
     * maxPay and floored at 0, then caps the sum at maxPay. If the parts come out as 150 and 100
     * and maxPay is 200, the discount is 200.
     */
    private double calculateDiscount() {
        double maxPay = Math.max(0d, calculateMaxPayable());
        double bonusesSum = autoPaymentEnabled ? Math.max(0d, AmountFormatter.format(calculateCardPart(), maxPay)) : 0;
        double promoSum = hasWalletBalance() || hasCardBalance()
                ? Math.max(0d, AmountFormatter.format(getCardBalance(), maxPay))
                : 0;
        return Math.min(maxPay, bonusesSum + promoSum);
    }

    private double getWalletBalance() {
        String promoType = ReferralManager.getInstance().getPromoType();
        PromoCode code = ReferralManager.getInstance().findReferral(promoType);

        return code != null ? code.getValue() : 0;
    }

    /**
     * Entity clients get 0. For a used but disabled promo, the code string itself is parsed as the
     * amount. After an opened referral link, the promo's raw value is parsed. Text that does not
     * parse is logged and gives 0.
     */
    private double getCardBalance() {
        String promoForCard;

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        if(clientInfo != null && clientInfo.getType() == ClientInfo.ClientType.ENTITY){
            return 0;
        }

        ReferralManager referralManager = ReferralManager.getInstance();
        String referralCode = referralManager.getPromoCode();

        if (referralManager.isPromoUsed() && !referralManager.isPromoEnabled() && !TextUtils.isEmpty(referralCode)) {
            promoForCard = referralCode;
            try {
                return Double.parseDouble(promoForCard);
            } catch (Exception e) {
                Logger.getInstance().logException(e);
                return 0;
            }

        } else if (referralManager.isLinkOpened()) {
            PromoCode code = referralManager.findReferral(referralManager.getPromoType());

            if (code == null) return 0;

            String rawValue = code.getRawValue();
            if (TextUtils.isEmpty(rawValue)) return 0;
            try {
                return Double.parseDouble(rawValue);
            } catch (Exception e) {
                Logger.getInstance().logException(e);
                return 0;
            }
        } else {
            return 0;
        }
    }
    private double getBonusBalance() {
        return ReferralManager.getInstance().getPromoDiscount();
    }

    public String getPaymentCardId() {
        return paymentCardId;
    }

    /**
     * Searches the PaymentManager card list for the stored card id; returns null when the list is
     * null or empty, no card is selected, or no id matches.
     */
    @Nullable
    public SavedCard findSelectedCard() {
        List<SavedCard> cardList = PaymentManager.getInstance().getCardList();
        String selectedCardId = getPaymentCardId();

        if (cardList != null && !cardList.isEmpty() && !TextUtils.isEmpty(selectedCardId)) {
            for (SavedCard item : cardList) {
                if (item != null && item.getId().equals(selectedCardId)) {
                    return item;
                }
            }
        }
        return null;
    }

    public GpayCardInfo getGpayCardInfo() {
        return gpayCardInfo;
    }

    public String getCardToken() {
        return cardToken;
    }

    public boolean isLimitFixed() {
        return limitFixed;
    }

    public boolean isCardFixed() {
        return cardFixed;
    }

    public boolean isCashlessFixed() {
        return cashlessFixed;
    }

    public boolean isCardEnabled() {
        return cardEnabled;
    }

    /**
     * Both status and holdStatus must be "success", and both the cash and card parts must be
     * positive.
     */
    public boolean isReadyToPay() {
        return isStatusSuccess() && isSuccessHold() && getCashAmount() > 0 && getCardAmount() > 0;
    }

    public boolean hasHoldStatus() {
        return holdStatus != null;
    }

    public boolean hasPayableAmount() {
        return isAutoPaymentEnabled() || getLimitAmount() > 0;
    }

    /**
     * Copies the type, card id, bonus flag and Google Pay transaction stored under the key "0"
     * into the current selection. The transaction is saved before the "0" entry is cleared;
     * reversing the two lines would copy an already cleared value.
     */
    public void resetPaymentSettings() {
        String paymentType = PaymentCache.getPaymentTypeFor("0");
        PaymentCache.setSelectedPaymentType(paymentType);
        PaymentCache.setSelectedCardId(PaymentCache.getSelectedCardIdFor("0"));
        PaymentCache.setBonusesSelected(PaymentCache.isBonusesSelected("0"));
        PaymentCache.saveGpayTransaction(PaymentCache.getGpayTransaction("0"));
        PaymentCache.clearGpayTransaction("0");
    }

    public void clearPaymentSettings() {
        PaymentCache.clearBonusesSelection();
    }

    /**
     * Every bonus setter in this class ends up here, so choosing a bonus amount also fixes the
     * limit.
     */
    public void setLimitAmount(double limitAmount) {
        this.limitAmount = limitAmount;
        this.limitFixed = true;
    }

    public void setCardAmount(double cardAmount) {
        this.cardAmount = cardAmount;
    }

    public void setCardFixed() {
        this.cardFixed = true;
    }

    public void setCashAmount(double cashAmount) {
        this.cashAmount = cashAmount;
    }

    public void setCashlessAmount(double cashlessAmount) {
        this.cashlessAmount = cashlessAmount;
    }

    public void setCashlessFixed() {
        this.cashlessFixed = true;
    }

    public void setTipPercent(double tipPercent) {
        this.tipPercent = tipPercent;
    }

    public void setPaymentType(String paymentType) {
        PaymentCache.setSelectedPaymentType(paymentType);
    }

    public void setGpayTransaction(GpayTransaction gpayTransaction) {
        this.gpayTransaction = gpayTransaction;
    }

    public void setCashlessAndCardFixed() {
        this.cashlessFixed = true;
        this.cardFixed = true;
    }

    public boolean isFailed() {
        return "failed".equals(holdStatus);
    }

    public void setAutoPaymentEnabled(boolean useBonus) {
        this.autoPaymentEnabled = useBonus;
        PaymentCache.setBonusesSelected(useBonus);
    }

    /**
     * The id is stored both locally and in the cache, so isCardSelected and findSelectedCard agree
     * with the cached choice.
     */
    public void setPaymentCard(String cardId) {
        PaymentCache.setSelectedPaymentType("card");
        this.paymentCardId = cardId;
        PaymentCache.setSelectedCardId(cardId);
    }

    public boolean isWaitingConfirm() {
        return "waiting_confirm".equals(holdStatus);
    }

    public void setPaymentCash() {
        PaymentCache.setSelectedPaymentType("cash");
    }

    public boolean isStatusEmpty() {
        return TextUtils.isEmpty(status);
    }

    public void setPaymentCashless() {
        PaymentCache.setSelectedPaymentType("cashless");
    }

    public boolean isStatusFailed() {
        return "failed".equals(status);
    }

    /**
     * If Google Pay is not supported or no card is available, the previous selection stays.
     */
    public void setPaymentGpay() {
        PaymentManager pm = PaymentManager.getInstance();

        if (pm.isPaymentSupported() && pm.isCardAvailable()) {
            PaymentCache.setSelectedPaymentType("gPay");
        }
    }

    public boolean isStatusSuccess() {
        return "success".equals(status);
    }

    /**
     * Clears all three parts and puts total minus limit into the one that matches the cached type.
     * For example, total 500, limit 120 and "card" give cardAmount 380 and mark the card part
     * fixed. "cashless_n_cash", "gPay" and unknown types leave all three at 0. This reads the
     * cache directly, so the cashless and bonus corrections do not run first.
     */
    public void recalculateAmounts() {
        this.cashAmount = 0;
        this.cashlessAmount = 0;
        this.cardAmount = 0;

        String paymentType = PaymentCache.getSelectedPaymentTypeName();
        switch (paymentType) {
            case "cash":
                this.cashAmount = this.totalAmount - this.limitAmount;
                break;
            case "cashless":
                this.cashlessAmount = this.totalAmount - this.limitAmount;
                setCashlessFixed();
                break;
            case "card":
                this.cardAmount = this.totalAmount - this.limitAmount;
                setCardFixed();
                break;
            default:
                break;
        }
    }

    public boolean isStatusWaitingConfirm() {
        return "waiting_confirm".equals(status);
    }

    public void setGpayCardInfo(GpayCardInfo gpayCardInfo) {
        this.gpayCardInfo = gpayCardInfo;
    }

    /**
     * True only when the draft has at least two addresses and both the start and finish addresses
     * have coordinates.
     */
    public boolean hasTwoCompanyPoints() {
        OrderManager orderManager = OrderManager.getInstance();
        OrderDraft draft = orderManager.getOrderDraft();
        if (draft != null) {
            List<AddressBeforeCreating> addresses = draft.getAddresses();
            if (addresses != null && addresses.size() >= 2) {
                AddressBeforeCreating start = draft.getStartAddress();
                AddressBeforeCreating finish = draft.getFinishAddress();
                return start != null && start.hasCoordinates() && finish != null && finish.hasCoordinates();
            }
        }
        return false;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    /**
     * Flips the flag and persists it; refreshAutoPayment relies on this to turn bonuses off.
     */
    public void toggleAutoPayment() {
        this.autoPaymentEnabled = !autoPaymentEnabled;
        PaymentCache.setBonusesSelected(autoPaymentEnabled);
    }

    public void resetCashlessState() {
        PaymentCache.clearPaymentSelection();
        PaymentCache.clearOrderBonus();
    }

    public void setTipAmount(double tipAmount) {
        this.tipAmount = tipAmount;
    }

    /**
     * Refreshes the amounts from the server state, then adjusts them for the local choice.
     * paymentVariant is not read here.
     */
    public void applyOrderState(OrderPaymentState orderState,
                                @Nullable AutoPaymentForState autoPaymentForState,
                                String paymentVariant) {

        this.totalAmount = orderState.getTotalAmount();
        this.cashAmount = orderState.getCashAmount();
        this.cashlessAmount = orderState.getCashlessAmount();
        this.cardAmount = orderState.getCardAmount();

        boolean isOrderReady = !OrderManager.getInstance().isFinished();
        // While the order is not finished, and card or Google Pay is chosen with card enabled, a
        // server split that puts everything in cash is moved to the card. For example, cash 450
        // and card 0 become cash 0 and card 450.
        if (isOrderReady && (isCardPayment() && orderState.isCardEnabled() || isGpayPayment() && orderState.isCardEnabled())
                && orderState.getCashAmount() != 0 && orderState.getCardAmount() == 0) {
            this.cashAmount = 0;
            this.cardAmount = orderState.getCashAmount();
        }

        this.limitAmount = orderState.getLimitAmount();

        // A part the server disables is marked fixed, so it is not offered for change.
        if (!orderState.isCashlessEnabled()) {
            setCashlessFixed();
        }

        if (!orderState.isCardEnabled()) {
            setCardFixed();
        }

        if (!orderState.isLimitEnabled()) {
            this.limitFixed = true;
        }

        // Without an autopayment block, the previous status and hold status are kept.
        if (autoPaymentForState != null) {
            this.status = autoPaymentForState.getStatus();
            this.holdStatus = autoPaymentForState.getHoldStatus();
        }

        this.cardEnabled = orderState.isCardEnabled();
        // The local card id and bonus flag are replaced by the cached values, undoing any unsaved
        // local change.
        this.paymentCardId = PaymentCache.getSelectedCardId();
        this.autoPaymentEnabled = PaymentCache.isBonusesSelectedForOrder();

        double bonusBalance = PaymentFlags.getCashlessBalance();
        // getPaymentType may switch a non-entity client from cashless to cash before the checks
        // below.
        String paymentType = getPaymentType();

        // With cashless plus cash and a balance that covers only part of the order, the balance
        // becomes the cashless part. For example, balance 300 and total 800 give cashlessAmount
        // 300, and the cashless part is fixed.
        if (paymentType.equals("cashless_n_cash") &&
                bonusBalance < getTotalAmount() &&
                this.cashlessAmount == 0d &&
                bonusBalance > 0d) {
            this.cashlessAmount = bonusBalance;
            setCashlessAmount(bonusBalance);
            setCashlessFixed();
        }

        // Tips are kept only for card payment; any other type resets them to 0.
        if (!getPaymentType().equals("card")) {
            setTipAmount(0);
        }

        // The Google Pay transaction is loaded from the cache only when none is held yet.
        if (getPaymentType().equals("gPay") && gpayTransaction == null) {
            loadGpayTransaction();
        }
    }

    public double getLimitAmount() {
        return limitAmount;
    }

    /**
     * Calling this can turn bonuses off in the cache when the card method is disabled.
     */
    public boolean isAutoPaymentEnabled() {
        refreshAutoPayment();
        return autoPaymentEnabled;
    }

    public double getTipAmount() {
        return tipAmount;
    }

    public boolean isLimitEqualsTotal() {
        return this.limitAmount == this.totalAmount;
    }

    public double getCardAmount() {
        return cardAmount;
    }

    public boolean isCardPayment() {
        return PaymentCache.getSelectedPaymentTypeName().equals("card");
    }

    public double getCashAmount() {
        return cashAmount;
    }

    /**
     * Compares against the local paymentCardId, which applyOrderState and updateFromState refresh.
     */
    public boolean isCardSelected(String cardId) {
        return PaymentCache.getSelectedPaymentTypeName().equals("card")
                && cardId.equals(paymentCardId);
    }

    public double getCashlessAmount() {
        return cashlessAmount;
    }

    public boolean isCashPayment() {
        return PaymentCache.getSelectedPaymentTypeName().equals("cash");
    }

    public double getTipPercent() {
        return tipPercent;
    }

    public boolean isCashlessPayment() {
        refreshCashless();
        return PaymentCache.getSelectedPaymentTypeName().equals("cashless");
    }

    /**
     * Runs both corrections before reading, so the returned type may differ from what was stored a
     * moment before.
     */
    public String getPaymentType() {
        refreshCashless();
        refreshAutoPayment();
        return PaymentCache.getSelectedPaymentTypeName();
    }

    public boolean isCashlessNCash() {
        refreshCashless();
        return PaymentCache.getSelectedPaymentTypeName().equals("cashless_n_cash");
    }

    public boolean isGpayPayment() {
        return PaymentCache.getSelectedPaymentTypeName().equals("gPay");
    }

    /**
     * Subtracts the discount and never returns below 0. For example, slider 500 and discount 200
     * give 300, while slider 100 and discount 200 give 0.
     */
    public double getRemainingAfterDiscount(double sliderValue) {
        return Math.max(sliderValue - calculateDiscount(), 0d);
    }

    public GpayTransaction getGpayTransaction() {
        return gpayTransaction;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    /**
     * Records the server's payment type for isPaymentTypeChanged. An empty card id keeps the
     * current one.
     */
    public void updateFromState(String paymentType, @Nullable AutoPaymentForState autoPayment, String cardId) {
        this.orderPaymentType = paymentType;
        if (autoPayment != null) {
            this.status = autoPayment.getStatus();
            this.holdStatus = autoPayment.getHoldStatus();
        }
        if (!TextUtils.isEmpty(cardId)) {
            this.paymentCardId = cardId;
        }
    }

    /**
     * Stays false until updateFromState has been called with a non-null type.
     */
    public boolean isPaymentTypeChanged() {
        return orderPaymentType != null && !orderPaymentType.equals(PaymentCache.getSelectedPaymentTypeName());
    }

    public boolean isPaid() {
        return isStatusSuccess();
    }

    public boolean isPaymentFailed() {
        return isStatusFailed();
    }

    public boolean isWaitingConfirmation() {
        return isStatusWaitingConfirm();
    }

    public double getCost() {
        return totalAmount;
    }

    /**
     * What is left to pay after bonuses, with the tip.
     */
    public double getOrderAmount() {
        // For example, total 500, limit 600 and tip 50 give 0 + 50 = 50, because the remainder is
        // clamped before the tip is added.
        return Math.max(totalAmount - limitAmount, 0) + tipAmount;
    }

    /**
     * The part of the cost paid otherwise than in cash.
     */
    public double getDistributionAmount() {
        return cashlessAmount + cardAmount;
    }

    public double getBonusAmount() {
        return limitAmount;
    }

    /**
     * The bonus amount and sum getters and setters are aliases of limitAmount; setting either one
     * also marks the limit fixed.
     */
    public void setBonusAmount(double amount) {
        setLimitAmount(amount);
    }

    public double getBonusSum() {
        return limitAmount;
    }

    public void setBonusSum(double sum) {
        setLimitAmount(sum);
    }

    /**
     * The most bonuses and promo can cover for the order.
     */
    public double getOrderBonusLimit() {
        return calculateMaxPayable();
    }

    public boolean isBonusSelected() {
        return isAutoPaymentEnabled();
    }

    public boolean isBonusUsed() {
        return isAutoPaymentEnabled();
    }

    public void setBonusUsed(boolean used) {
        setAutoPaymentEnabled(used);
    }

    public void setUseBonuses(boolean use) {
        setAutoPaymentEnabled(use);
    }

    /**
     * True when bonuses are on and the limit equals the total exactly.
     */
    public boolean isBonusOnlyPayment() {
        return isAutoPaymentEnabled() && isLimitEqualsTotal();
    }

    public boolean isGooglePay() {
        return isGpayPayment();
    }

    public boolean isCorporatePayment() {
        return isCashlessPayment();
    }

    /**
     * Cashless and the rest in cash, which the driver takes by terminal or in cash.
     */
    public boolean isTerminalPayment() {
        return isCashlessNCash();
    }

    public boolean isNonCashPayment() {
        // Any type except cash counts, including cashless plus cash.
        return !isCashPayment();
    }

    /**
     * The app itself pays: by a saved card or Google Pay.
     */
    public boolean isLocalSelected() {
        return isCardPayment() || isGpayPayment();
    }

    public String getCardId() {
        return paymentCardId;
    }

    @Nullable
    public SavedCard getSelectedCard() {
        return findSelectedCard();
    }

    public void selectCash() {
        setPaymentCash();
    }

    public void selectCashless() {
        setPaymentCashless();
    }

    public void selectCashlessPayment() {
        setPaymentCashless();
    }

    public void selectCardPayment() {
        setPaymentType("card");
    }

    public void applySelection() {
        recalculateAmounts();
    }

    /**
     * The bank's fee for the card part, when the company charges one.
     */
    public double getCardCommission() {
        // Treats the rate as a percent: cardAmount 1000 at rate 2.5 gives 25. With commission
        // disabled, the result is 0.
        PaymentManager pm = PaymentManager.getInstance();
        return pm.isCommissionEnabled() ? cardAmount * pm.getCommissionRate() / 100 : 0;
    }

    public double getCommissionAmount() {
        return getCardCommission();
    }

    /**
     * Card details that Gson fills from the Google Pay response under the keys given.
     */
    @Keep
    public static class GpayCardInfo {
        @SerializedName("cardDetails")
        public String cardDetails;

        @SerializedName("cardNetwork")
        public String cardNetwork;
    }
}
