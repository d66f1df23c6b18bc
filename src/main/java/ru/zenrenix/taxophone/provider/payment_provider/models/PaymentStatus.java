package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

/**
 * One payment of an order as the payment service reports it (filled by PaymentDeserializer).
 * A payment goes from "pending" to "waiting_confirm" when the bank asks for an authorisation
 * (confirmation is then its type, "amount" or "web_form", and confirmation_path the form URL),
 * and ends "confirmed", "declined" or "failed".
 */
@Keep
public class PaymentStatus {
    private static final String STATUS_PENDING = "pending";
    private static final String STATUS_WAITING_CONFIRM = "waiting_confirm";
    private static final String STATUS_CONFIRMED = "confirmed";
    private static final String STATUS_DECLINED = "declined";
    private static final String STATUS_FAILED = "failed";
    private static final String STATUS_NOT_FOUND = "not_found";

    private String id;
    private String amount;
    private String cardId;
    private String commission;
    private String currency;
    private String description;
    private String orderId;
    private String status;
    private String failedReason;
    private String created;
    private String finished;
    private String confirmation;
    private String confirmationPath;

    /**
     * The order has no payment yet.
     */
    public static PaymentStatus notFound() {
        PaymentStatus status = new PaymentStatus();
        status.setStatus(STATUS_NOT_FOUND);
        return status;
    }

    /**
     * True when the answer leaves no running or settled payment for the order, so a new one may
     * be created: none was found, or the last one failed or was declined.
     */
    public static boolean fromResponse(PaymentStatus status) {
        return status.isError() || status.isFailed() || status.isDeclined();
    }

    public boolean isError() {
        return status == null || STATUS_NOT_FOUND.equals(status);
    }

    public boolean isPending() {
        return STATUS_PENDING.equals(status);
    }

    public boolean isAuthRequired() {
        return STATUS_WAITING_CONFIRM.equals(status);
    }

    public boolean isConfirmed() {
        return STATUS_CONFIRMED.equals(status);
    }

    public boolean isDeclined() {
        return STATUS_DECLINED.equals(status);
    }

    public boolean isFailed() {
        return STATUS_FAILED.equals(status);
    }

    /**
     * Confirmed and declined payments are settled; a failed one is not, its id is dropped instead.
     */
    public boolean isCompleted() {
        return isConfirmed() || isDeclined();
    }

    public String getId() {
        return id;
    }

    public String getPaymentId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }

    public String getAuthType() {
        return confirmation;
    }

    public String getWebFormUrl() {
        return confirmationPath;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setCommission(String commission) {
        this.commission = commission;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setFinished(String finished) {
        this.finished = finished;
    }

    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    public void setConfirmationPath(String confirmationPath) {
        this.confirmationPath = confirmationPath;
    }
}
