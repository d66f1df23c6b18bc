/*
 * Shows the end-of-trip payment screen, made of a statistics panel, a list of payment options, a
 * bonus editor and a pay button, and switches between a payment mode and a bonus mode. Opening
 * bonuses from the options list hides the list and statistics and turns off the pay button.
 * Pressing the button in bonus mode, or going back, restores the payment layout and works out the
 * fare split again. distributePayment computes the split from the shared PaymentManager state and
 * reports it through PaymentStateListener, which also hears about confirmation, cancellation and
 * mode changes. The pay button reacts to clicks only after refreshView has run, because
 * refreshView attaches its click handler.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Keep;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.utils.animation.ViewUtils2;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import ru.zenrenix.taxophone.view.view.order_edit_state.PaymentScreen;

public class FinishOrderPaymentOptionsView extends BaseViewSwapLayout implements PaymentOptionsListView.PaymentOptionsListener, MenuBonusView.BonusListener {
    /**
     * Receiver of state callbacks, set through setListener; it may stay null, and then the
     * null-checked notifications are skipped.
     */
    private PaymentStateListener listener;
    /**
     * Starts in payment mode. onBonusOpened switches it to BONUS_OPTIONS and onBackPressed2
     * switches it back; isBonusMode reads it to decide what the pay button does.
     */
    private DisplayMode displayMode = DisplayMode.PAYMENT_OPTION;

    private PaymentOptionsListView paymentOptionsList;
    private FooterButtonView payButton;
    private MenuBonusView bonusView;
    private OrderStatisticsView statisticsView;

    public FinishOrderPaymentOptionsView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View rootView = inflater.inflate(
                R.layout.layout_finish_order_activity_payment_options_view, this, true);

        statisticsView = rootView.findViewById(R.id.finish_order_statistics);
        payButton = rootView.findViewById(R.id.pay_button);
        paymentOptionsList = rootView.findViewById(R.id.finish_order_payment_options);
        paymentOptionsList.setListener(this);
        paymentOptionsList.setViewState(PaymentScreen.FINISH_ORDER_SCREEN);
        bonusView = rootView.findViewById(R.id.finish_order_bonus_view);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.CREATED_ORDER);
        bonusView.setListener(this);
    }

    /**
     * In bonus mode the button first returns to the payment layout, which also recomputes the
     * split, and then reports the bonus as confirmed. Otherwise it reports payment confirmation
     * and logs two analytics events.
     */
    private void onPayButtonClick(View view) {
        if (isBonusMode()) {
            onBackPressed2();

            if (listener != null) {
                listener.onBonusConfirmed();
            }
        } else {
            if (listener != null) {
                listener.onPaymentConfirmed();
            }

            AnalyticsTracker.getInstance().logPaymentConfirmation();
            sendPaymentConfirmation();
        }
    }

    private void sendPaymentConfirmation() {
        AnalyticsTracker.getInstance().logEvent("on_payment_confirmation_click", new Bundle());
    }

    @Override
    public void onPaymentOptionsChanged() {
    }

    /**
     * Reads the amount, tip value and selected payment type from PaymentManager and passes the
     * amount minus the tip value to distributePayment. For example, an amount of 500 with a tip
     * value of 50 and type cash reports 450 as cash.
     */
    private void updatePaymentAmounts() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        double amount = paymentManager.getOptionsAmountObject();
        double tipAmount = paymentManager.getPaymentOptions().getTipPercent();
        String selectedPaymentType = paymentManager.getPaymentOptions().getPaymentType();
        distributePayment(selectedPaymentType, (amount - tipAmount));
    }

    @Override
    public void onPaymentOptionsUpdated() {
        // Commits the selection held in the shared payment options each time the options list
        // reports an update.
        PaymentManager.getInstance().getPaymentOptions().applySelection();
    }

    @Override
    public void onReferralOpened() {
    }

    @Override
    public void onAddCardCancelled() {
        listener.onCancel();
    }

    @Override
    public void onBonusChanged() {
    }

    /**
     * Marks the list's user data as not loaded before telling it that payment info changed.
     */
    public void refreshData() {
        paymentOptionsList.setUserDataLoadComplete(false);
        paymentOptionsList.onPaymentInfoChanged();
    }

    @Override
    public void refreshView() {
        statisticsView.setCurrentDisplayType("payment");
        if (displayMode == DisplayMode.PAYMENT_OPTION) {
            paymentOptionsList.refreshOptions();
            payButton.setText(R.string.finish_order_pay_button_text);
        }
        payButton.setClickListener(this::onPayButtonClick);
    }

    public void resetPaymentOptions() {
        paymentOptionsList.startAddCardFlow();
    }

    public boolean isBonusMode() {
        return (displayMode == DisplayMode.BONUS_OPTIONS);
    }

    /**
     * Restores the payment layout: shows statistics and options, hides the bonus view after
     * applying its limit and closing its keyboard, and turns the pay button back on. Then it
     * notifies the listener and recomputes the fare split.
     */
    @Override
    public void onBackPressed2() {
        statisticsView.setVisibility(VISIBLE);
        paymentOptionsList.setVisibility(VISIBLE);
        bonusView.setVisibility(GONE);
        bonusView.applyBonusLimit();
        bonusView.scheduleHideValueKeyboard();
        hideSoftKeyboard(bonusView);
        displayMode = DisplayMode.PAYMENT_OPTION;
        payButton.setText(R.string.finish_order_pay_button_text);
        ViewUtils2.setActive(payButton, true, null);
        if (listener != null) {
            listener.onPaymentOptionsShown();
        }
        updatePaymentAmounts();
    }

    /**
     * Marks user data as loaded and tells the list its options dialog closed; reloadPaymentOptions
     * runs the same two steps.
     */
    public void showPaymentOptions() {
        paymentOptionsList.setUserDataLoadComplete(true);
        paymentOptionsList.onOptionsDialogClosed();
    }

    public void reloadPaymentOptions() {
        paymentOptionsList.setUserDataLoadComplete(true);
        paymentOptionsList.onOptionsDialogClosed();
    }

    /**
     * Enters bonus mode: the bonus view replaces the options and statistics, and the pay button
     * stays off until onBackPressed2 runs.
     */
    @Override
    public void onBonusOpened() {
        displayMode = DisplayMode.BONUS_OPTIONS;
        bonusView.setVisibility(VISIBLE);
        bonusView.refreshView();
        paymentOptionsList.setVisibility(GONE);
        statisticsView.setVisibility(GONE);
        if (listener != null) {
            listener.onBonusMenuShown();
            listener.onBonusMenuHidden();
        }

        ViewUtils2.setActive(payButton, false, null);
    }

    /**
     * Splits fare into card, cash and cashless parts by payment type and reports them with the tip
     * value. card and gPay count as cash when the selection is local or the sandbox flag is set,
     * and as card otherwise. A type matching no case leaves all three parts at zero but still
     * notifies the listener.
     */
    public void distributePayment(String paymentType, double fare) {
        double cardAmount = 0;
        double cashAmount = 0;
        double cashlessAmount = 0;
        PaymentManager paymentManager = PaymentManager.getInstance();
        double tipAmount = paymentManager.getPaymentOptions().getTipPercent();
        switch (paymentType) {
            case "card":
            case "gPay":
                if (paymentManager.isSelectedLocal() || paymentManager.isSandboxFlag()) {
                    cashAmount = fare;
                } else {
                    cardAmount = fare;
                }
                // Both card-type types select card payment in the shared options, even when the
                // amount is booked as cash.
                paymentManager.getPaymentOptions().selectCardPayment();
                break;
            case "cash":
                cashAmount = fare;
                break;
            case "cashless":
                paymentManager.getPaymentOptions().selectCashlessPayment();
                cashlessAmount = fare;
                break;
            case "cashless_n_cash":
                // Cashless is capped at the commission rate. With a rate of 200, a fare of 500
                // gives cashless 200 and cash 300, while a fare of 150 gives cashless 150 and cash
                // 0.
                if(fare <= paymentManager.getCommissionRate()){
                    cashlessAmount = fare;
                }else {
                    cashlessAmount = paymentManager.getCommissionRate();
                    cashAmount = fare - cashlessAmount;
                }
                paymentManager.getPaymentOptions().selectCashlessPayment();
                break;
        }
        if (listener != null) {
            listener.onPaymentCalculated(tipAmount, cashAmount, cashlessAmount, cardAmount);
        }
    }

    public void setListener(PaymentStateListener listener) {
        this.listener = listener;
    }

    public void setPayButtonState(boolean isEnabled) {
        payButton.setEnabled(isEnabled);
    }

    public void refreshStatistics() {
        statisticsView.refreshView();
    }

    /**
     * The Keep annotation tells shrinking tools to leave the enum constants in place.
     */
    @Keep
    private enum DisplayMode {
        PAYMENT_OPTION,
        BONUS_OPTIONS
    }

    /**
     * Callbacks from this view to its host; onPaymentCalculated receives the tip value and the
     * three parts from distributePayment.
     */
    public interface PaymentStateListener {
        void onBonusMenuShown();
        void onBonusMenuHidden();
        void onPaymentOptionsShown();
        void onBonusConfirmed();
        void onPaymentConfirmed();
        void onPaymentCalculated(double tip, double cashAmount, double cashlessAmount, double cardAmount);
        void onCancel();
    }
}
