package ru.zenrenix.taxophone.core.order.data;

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

/**
 * The amount held on the client's card for the current order, as the last order state reported
 * it. OrderManager fills it and saves it with the order draft.
 */
public class HoldInfo {
    private double holdSum;
    private double totalSum;
    private CrewInfo crewInfo;
    private String currency;
    private String cardMask;
    private String paymentTime;
    private String statusText;
    private String statusId;
    private String statusTitle;

    public void setHoldSum(double holdSum) {
        this.holdSum = holdSum;
    }

    public void setTotalSum(double totalSum) {
        this.totalSum = totalSum;
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCardMask(String cardMask) {
        this.cardMask = cardMask;
    }

    public void setPaymentTime(String paymentTime) {
        this.paymentTime = paymentTime;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public void setStatusTitle(String statusTitle) {
        this.statusTitle = statusTitle;
    }
}
