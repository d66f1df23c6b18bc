/*
 * Shows a trip summary card with time, distance and cost, plus up to three invoice lines that
 * split the payment into bonuses, card, cash and cashless amounts. A string display type set by
 * the host (payment, completion or history) decides where the values come from. Payment and
 * completion read the current order from PaymentManager and OrderManager, while history reads a
 * supplied OrdersHistoryItem. refreshView reads that type, fills the header texts and builds an
 * InvoiceParams snapshot. The inner InvoiceFiller then picks labels and lines by which amounts are
 * positive, and refreshView ends by setting background and padding. Set the display type before
 * calling refreshView; setCurrentHistoryItem triggers a refresh itself.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrderHistoryPaymentOptions;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class OrderStatisticsView extends BaseViewSwapLayout {
    private View statisticsRoot;
    private TextView titleText;
    private TextView timeText;
    private TextView costText;
    private TextView distanceText;
    private TextView firstLineText;
    private TextView secondLineText;
    private TextView thirdLineText;
    private TextView firstLineValue;
    private TextView secondLineValue;
    private TextView thirdLineValue;
    /**
     * Expected values are payment, completion or history; refreshView's default branch covers any
     * other value by hiding the invoice lines.
     */
    private String currentDisplayType = "payment";
    /**
     * Used only in history mode; when it is null, refreshView leaves the header texts untouched
     * and getInvoiceParams returns null.
     */
    private OrdersHistoryItem historyItem;

    /**
     * Snapshot of the amounts and labels the invoice lines need; paySystem is set only in history
     * mode and cardCommission only for the current order.
     */
    public static class InvoiceParams {
        public double bonuses;
        public double cashAmount;
        public double cashlessAmount;
        public double cardAmount;
        public double cardCommission;
        public String clientName;
        public OrdersHistoryItem.PaySystem paySystem;

        public InvoiceParams(double bonuses,
                             double cashAmount,
                             double cashlessAmount,
                             double cardAmount,
                             double cardCommission,
                             String clientName,
                             OrdersHistoryItem.PaySystem paySystem) {
            this.bonuses = bonuses;
            this.cashAmount = cashAmount;
            this.cashlessAmount = cashlessAmount;
            this.cardAmount = cardAmount;
            this.cardCommission = cardCommission;
            this.clientName = clientName;
            this.paySystem = paySystem;
        }
    }

    public OrderStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    /**
     * Picks the cost text: formatAmount when the options are ready to pay, otherwise formatPrice
     * when price formatting is enabled, otherwise getNonHoldCostAmountValue. The completion branch
     * and the other branch take the same steps.
     */
    private String getAmountString() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        String result;
        if (currentDisplayType.equals("completion")) {
            if (paymentManager.getPaymentOptions().isReadyToPay()) {
                result = paymentManager.formatAmount(paymentManager.getOptionsAmountObject());
            } else {
                if (OrderManager.getInstance().isPriceFormatEnabled()) {
                    result = PaymentManager.getInstance().formatPrice(paymentManager.getOptionsAmountObject());
                } else {
                    result = getNonHoldCostAmountValue();
                }
            }
        } else {
            if (paymentManager.getPaymentOptions().isReadyToPay()) {
                result = paymentManager.formatAmount(paymentManager.getOptionsAmountObject());
            } else {
                if (OrderManager.getInstance().isPriceFormatEnabled()) {
                    result = PaymentManager.getInstance().formatPrice(paymentManager.getOptionsAmountObject());
                } else {
                    result = getNonHoldCostAmountValue();
                }
            }
        }
        return result;
    }

    /**
     * Payment and completion read the shared payment options and the current order; history reads
     * the history item. A missing history item returns null, and updateInvoice then hides all
     * lines.
     */
    private InvoiceParams getInvoiceParams() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        double bonuses = 0.0;
        double cardAmount = 0.0;
        double cashAmount = 0.0;
        double cashlessAmount = 0.0;
        double cardCommission = 0.0;
        String clientName = null;
        OrdersHistoryItem.PaySystem paySystem = null;

        if (currentDisplayType.equals("completion") || currentDisplayType.equals("payment")) {
            PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
            bonuses = paymentOptions.getBonusAmount();
            cashAmount = paymentOptions.getCashAmount();
            cashlessAmount = paymentOptions.getCashlessAmount();
            cardAmount = paymentOptions.getCardAmount();
            cardCommission = paymentOptions.getCardCommission();

            // The order's remark is used as the client name, which becomes the label for cashless
            // amounts.
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                clientName = order.getRemark();
            }
        } else if (currentDisplayType.equals("history")) {
            if (historyItem == null){
                return null;
            }

            OrderHistoryPaymentOptions paymentOptions = historyItem.getPaymentOptions();
            // History items without payment options keep zero amounts but still supply the client
            // name and pay system.
            if (paymentOptions != null) {
                bonuses = paymentOptions.getBonusAmount();
                cashAmount = paymentOptions.getCashAmount();
                cashlessAmount = paymentOptions.getCashlessAmount();
                cardAmount = paymentOptions.getCardAmount();
            }
            clientName = historyItem.getClientName();
            // The checks run in the order card, Google Pay, Apple Pay, so the first flag that is
            // set wins. If none is set, paySystem stays null and card amounts get the generic card
            // label.
            if (historyItem.isCardPayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.CARD;
            } else if (historyItem.isGooglePayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY;
            } else if (historyItem.isApplePayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.APPLE_PAY;
            }
        }

        return new InvoiceParams(bonuses, cashAmount, cashlessAmount, cardAmount, cardCommission, clientName, paySystem);
    }

    /**
     * Completion mode with card payment shows the total amount; every other case shows the options
     * amount.
     */
    private String getNonHoldCostAmountValue() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        double fare;
        if (currentDisplayType.equals("completion") && paymentManager.getPaymentOptions().isCardPayment()) {
            fare = paymentManager.getTotalAmount();
        } else {
            fare = paymentManager.getOptionsAmountObject();
        }

        return paymentManager.formatAmount(fare);
    }

    /**
     * Adds a colon to a non-empty label, so a remark Office becomes "Office:"; an empty or null
     * label falls back to the generic cashless string.
     */
    private String formatLabel(String label) {
        String result;
        if (!TextUtils.isEmpty(label)) {
            result = label + ":";
        } else {
            result = getResources().getString(R.string.order_statistics_cashless);
        }

        return result;
    }

    private void hideInvoiceLines() {
        setLinesVisibility(firstLineText, firstLineValue, GONE);
        setLinesVisibility(secondLineText, secondLineValue, GONE);
        setLinesVisibility(thirdLineText, thirdLineValue, GONE);
    }

    /**
     * Writes invoice text into the three label/value pairs. updateInvoice makes all pairs visible
     * first, and some fill branches then hide or blank the pairs they do not use.
     */
    private class InvoiceFiller {
        /**
         * Returns an empty label when there is no positive card amount; otherwise a label for the
         * pay system, with the generic card string as the default.
         */
        private String getPaySystemLabel(InvoiceParams params) {
            String result = "";
            if (params.cardAmount > 0.0) {
                if (params.paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY) {
                    result = "Google Pay:";
                } else if (params.paySystem == OrdersHistoryItem.PaySystem.APPLE_PAY) {
                    result = "Apple Pay:";
                } else {
                    result = getResources().getString(R.string.order_statistics_card);
                }
            }
            return result;
        }

        private void setFirstLineResource(int labelResId, String value) {
            String label = getResources().getString(labelResId);
            setFirstLine(label, value);
        }

        private void setFirstLine(String label, String value) {
            setLine(firstLineText, firstLineValue, label, value);
        }

        private void setLine(TextView label, TextView value, String labelText, String valueText) {
            label.setText(labelText);
            value.setText(valueText);
        }

        /**
         * Bonuses always take the first line, formatted with the payment tag pattern. Lines two
         * and three then show, in priority order: card plus optional commission, cash and cashless
         * together, cashless alone, or cash alone. With bonuses 100, cash 200 and cashless 300,
         * the lines are bonuses 100, cash 200 and the client label with 300.
         */
        private void fillBonusInvoice(InvoiceParams params) {
            PaymentManager paymentManager = PaymentManager.getInstance();

            setFirstLineResource(R.string.order_statistics_bonuses,
                                 String.format(paymentManager.getPaymentTag(), params.bonuses));

            if (params.cardAmount > 0.0) {
                String paySystemLabel = getPaySystemLabel(params);
                String cardAmount = paymentManager.formatAmount(params.cardAmount);
                setSecondLine(paySystemLabel, cardAmount);

                if (params.cardCommission > 0.0) {
                    setThirdLineResource(R.string.order_statistics_card_commission,
                                         paymentManager.formatAmount(params.cardCommission));
                }
            } else if (params.cashAmount > 0.0 && params.cashlessAmount > 0.0) {
                setSecondLineResource(R.string.order_statistics_cash,
                                      paymentManager.formatAmount(params.cashAmount));
                // In the mixed case cash goes on line two and cashless, labeled with the client
                // name, on line three.
                setThirdLine(formatLabel(params.clientName),
                             paymentManager.formatAmount(params.cashlessAmount));
            } else if (params.cashlessAmount > 0.0) {
                setSecondLine(formatLabel(params.clientName),
                              paymentManager.formatAmount(params.cashlessAmount));
            } else if (params.cashAmount > 0.0) {
                setSecondLineResource(R.string.order_statistics_cash,
                                      paymentManager.formatAmount(params.cashAmount));
            } else {
                // Bonuses only: the second line is blanked, and the third is made INVISIBLE, which
                // keeps its space in the layout.
                setSecondLine(null, null);
                setLinesVisibility(thirdLineText, thirdLineValue, INVISIBLE);
            }
        }

        /**
         * Without bonuses the payment parts start on the first line, with card taking priority
         * over mixed cash and cashless, then cashless, then cash. The card and cash-only cases
         * hide the lines below them explicitly.
         */
        private void fillPlainInvoice(InvoiceParams params) {
            PaymentManager paymentManager = PaymentManager.getInstance();

            if (params.cardAmount > 0.0) {
                String paySystemLabel = getPaySystemLabel(params);
                String cardAmount = paymentManager.formatAmount(params.cardAmount);
                setFirstLine(paySystemLabel, cardAmount);

                if (params.cardCommission > 0.0) {
                    setSecondLineResource(R.string.order_statistics_card_commission,
                                         paymentManager.formatAmount(params.cardCommission));
                } else {
                    setLinesVisibility(secondLineText, secondLineValue, GONE);
                }
                setLinesVisibility(thirdLineText, thirdLineValue, GONE);
            } else if (params.cashAmount > 0.0 && params.cashlessAmount > 0.0) {
                    // With price formatting enabled, the mixed and cashless amounts use
                    // formatPrice; the card and cash-only amounts always use formatAmount.
                    if (OrderManager.getInstance().isPriceFormatEnabled()) {
                        String cashAmount = paymentManager.formatPrice(params.cashAmount);
                        setFirstLine(getResources().getString(R.string.order_statistics_cash), cashAmount);
                        String cashlessAmount = paymentManager.formatPrice(params.cashlessAmount);
                        setSecondLine(formatLabel(params.clientName), cashlessAmount);
                    } else {
                        setFirstLineResource(R.string.order_statistics_cash,
                                             paymentManager.formatAmount(params.cashAmount));
                        setSecondLine(formatLabel(params.clientName),
                                      paymentManager.formatAmount(params.cashlessAmount));
                    }
            } else if (params.cashlessAmount > 0.0) {
               if (OrderManager.getInstance().isPriceFormatEnabled()) {
                   String cashlessAmount = paymentManager.formatPrice(params.cashlessAmount);
                   setFirstLine(formatLabel(params.clientName), cashlessAmount);
               } else {
                   setFirstLine(formatLabel(params.clientName),
                                paymentManager.formatAmount(params.cashlessAmount));
               }
            } else if (params.cashAmount > 0.0) {
                setFirstLineResource(R.string.order_statistics_cash,
                                      paymentManager.formatAmount(params.cashAmount));
                // INVISIBLE keeps the second line's space, while GONE removes the third line from
                // the layout.
                setLinesVisibility(secondLineText, secondLineValue, INVISIBLE);
                setLinesVisibility(thirdLineText, thirdLineValue, GONE);
            }
        }

        private void setSecondLineResource(int labelResId, String value) {
            String label = getResources().getString(labelResId);
            setSecondLine(label, value);
        }

        private void setSecondLine(String label, String value) {
            setLine(secondLineText, secondLineValue, label, value);
        }

        private void setThirdLineResource(int labelResId, String value) {
            String label = getResources().getString(labelResId);
            setThirdLine(label, value);
        }

        private void setThirdLine(String label, String value) {
            setLine(thirdLineText, thirdLineValue, label, value);
        }

        /**
         * Null params fill nothing; a positive bonus selects the bonus layout, and a zero or
         * negative bonus gives a plain invoice.
         */
        void fill(InvoiceParams params) {
            if (params == null) {
                return;
            }

            if (params.bonuses > 0.0) {
               fillBonusInvoice(params);
            } else {
                fillPlainInvoice(params);
            }
        }
    }

    /**
     * Called from the constructor, so all child view fields are bound before any refresh.
     */
    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.layout_order_statistics, this, true);
        bindViews(rootView);
    }

    private void bindViews(View rootView) {
        statisticsRoot = rootView.findViewById(R.id.statistics_root);
        titleText = rootView.findViewById(R.id.order_statistics_title);
        timeText = rootView.findViewById(R.id.order_statistics_time);
        costText = rootView.findViewById(R.id.order_statistics_cost);
        distanceText = rootView.findViewById(R.id.order_statistics_distance);
        firstLineText = rootView.findViewById(R.id.order_statistics_first_line_text);
        secondLineText = rootView.findViewById(R.id.order_statistics_second_line_text);
        thirdLineText = rootView.findViewById(R.id.order_statistics_third_line_text);
        firstLineValue = rootView.findViewById(R.id.order_statistics_first_line_value);
        secondLineValue = rootView.findViewById(R.id.order_statistics_second_line_value);
        thirdLineValue = rootView.findViewById(R.id.order_statistics_third_line_value);
    }

    private void setLinesVisibility(TextView text, TextView value, int visibility) {
        text.setVisibility(visibility);
        value.setVisibility(visibility);
    }

    private void setTexts(String timeSpentText, String distanceText, String costText) {
        timeText.setText(timeSpentText);
        // The cost text is cleared, not hidden, when OrderManager says costs are not shown.
        this.costText.setText(OrderManager.getInstance().isCostShown() ? costText : null);
        this.distanceText.setText(distanceText);
    }

    /**
     * Shows all three pairs before filling so that lines hidden by an earlier fill can reappear.
     * Without params, or when cost is not shown, all lines are hidden instead.
     */
    private void updateInvoice() {
        InvoiceParams invoiceParams = getInvoiceParams();
        if (invoiceParams != null && OrderManager.getInstance().isCostShown()) {
            setLinesVisibility(firstLineText, firstLineValue, VISIBLE);
            setLinesVisibility(secondLineText, secondLineValue, VISIBLE);
            setLinesVisibility(thirdLineText, thirdLineValue, VISIBLE);
            new InvoiceFiller().fill(invoiceParams);
        } else {
            hideInvoiceLines();
        }
    }

    /**
     * Payment and completion get a bottom-sided shadow with normal side padding and smallest
     * vertical padding. History gets an all-round shadow, with a larger bottom padding when the
     * third value is visible and not empty. Other display types keep their current background and
     * padding.
     */
    private void updatePadding() {
        switch (currentDisplayType) {
            case "completion":
            case "payment":
                statisticsRoot.setBackground(ContextCompat.getDrawable(getContext(),
                                                                       R.drawable.bottom_sided_rect_shadow_background));
                statisticsRoot.setPadding((int) getResources().getDimension(R.dimen.normal_margin),
                                          (int) getResources().getDimension(R.dimen.smallest_margin),
                                          (int) getResources().getDimension(R.dimen.normal_margin),
                                          (int) getResources().getDimension(R.dimen.smallest_margin));
                break;
            case "history":
                statisticsRoot.setBackground(ContextCompat.getDrawable(getContext(),
                        R.drawable.universal_rect_shadow_background));
                float bottomPadding;
                if (thirdLineValue.getVisibility() == VISIBLE && !thirdLineValue.getText().equals("")) {
                    bottomPadding = getResources().getDimension(R.dimen.medium_margin);
                } else {
                    bottomPadding = getResources().getDimension(R.dimen.small_margin);
                }
                statisticsRoot.setPadding((int) getResources().getDimension(R.dimen.large_icon_size),
                        (int) getResources().getDimension(R.dimen.small_margin),
                        (int) getResources().getDimension(R.dimen.large_icon_size),
                        (int) bottomPadding);
                break;
        }
    }

    private void applyTextSize(boolean isSecondaryTextSize) {
        // History uses the secondary size and other types use the medium size. The dimension is
        // read in pixels, hence COMPLEX_UNIT_PX below; the title and cost texts keep their own
        // sizes.
        int textSize =  isSecondaryTextSize ? (int) getResources().getDimension(R.dimen.secondary_text_size) : (int) getResources().getDimension(R.dimen.medium_text_size);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        distanceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        firstLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        secondLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        thirdLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        firstLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        secondLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        thirdLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    public void refreshView() {
        OrderManager orderManager = OrderManager.getInstance();
        switch (currentDisplayType) {
            case "payment":
                titleText.setVisibility(VISIBLE);
                titleText.setText(R.string.finish_order_payment_options_title);
                applyTextSize(false);
                setTexts(orderManager.getTripTime(), orderManager.getTripDistance(), getAmountString());
                updateInvoice();
                break;
            case "completion":
                titleText.setVisibility(VISIBLE);
                titleText.setText(R.string.order_state_finished_desc);
                applyTextSize(false);
                setTexts(orderManager.getTripTime(), orderManager.getTripDistance(), getAmountString());
                updateInvoice();
                break;
            case "history":
                titleText.setVisibility(GONE);
                titleText.setText(null);
                applyTextSize(true);

                // Until the item's details are loaded and its payment options exist, the previous
                // header texts and invoice lines stay as they were.
                if (historyItem != null && historyItem.isDetailsLoaded()) {
                    OrderHistoryPaymentOptions paymentOptions = historyItem.getPaymentOptions();
                    if (paymentOptions != null) {
                        PaymentManager paymentManager = PaymentManager.getInstance();

                        double fare = paymentOptions.getCost();
                        if (OrderManager.getInstance().isPriceFormatEnabled()) {
                           String cost = PaymentManager.getInstance().formatPrice(fare);
                           setTexts(paymentOptions.getTripTime(),
                                    paymentOptions.getTripDistance(),
                                    cost);
                           updateInvoice();
                        } else {
                            String cost = paymentManager.formatAmount(fare);
                            setTexts(paymentOptions.getTripTime(),
                                    paymentOptions.getTripDistance(),
                                    cost);
                            updateInvoice();
                        }
                    }
                }
                break;
            // Any other display type shows the current order's texts and hides the invoice.
            default:
                setTexts(orderManager.getTripTime(), orderManager.getTripDistance(), getAmountString());
                hideInvoiceLines();
                break;
        }

        updatePadding();
    }

    /**
     * The new type takes effect only on the next refreshView.
     */
    public void setCurrentDisplayType(String value) {
        currentDisplayType = value;
    }

    /**
     * Refreshes at once with the current display type, so set the type to history before calling
     * this.
     */
    public void setCurrentHistoryItem(OrdersHistoryItem currentHistoryItem) {
        this.historyItem = currentHistoryItem;
        refreshView();
    }
}
