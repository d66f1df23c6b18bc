/*
 * Maps one chat message to and from JSON with Gson. The two enums map their constants to the
 * lowercase strings the server uses. Every field except the text is filled by Gson or by the
 * setters after construction.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.google.gson.annotations.SerializedName;

/**
 * One chat line between the client and the driver, as the server sends it. A line typed here
 * starts as SENDING with a local id until the server returns it with its own id.
 */
public class ChatMessage {

    /**
     * Used for both the sender and the recipient field; with Gson, a JSON value other than client
     * or driver leaves the field null.
     */
    public enum SenderType {
        @SerializedName("client")
        CLIENT,
        @SerializedName("driver")
        DRIVER
    }

    public enum Status {
        @SerializedName("sending")
        SENDING,
        @SerializedName("sent")
        SENT,
        @SerializedName("delivered")
        DELIVERED,
        @SerializedName("read")
        READ
    }

    /**
     * Stays 0 after the constructor until setId or the server's JSON supplies one.
     */
    @SerializedName("id")
    private long id;

    @SerializedName("text")
    private String text;

    @SerializedName("time")
    private String time;

    @SerializedName("sender_type")
    private SenderType senderType;

    @SerializedName("recipient_type")
    private SenderType recipientType;

    @SerializedName("status")
    private Status status;

    /**
     * Only the text is set; time, sender, recipient and status stay null until set.
     */
    public ChatMessage(String text) {
        this.text = text;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public SenderType getSenderType() {
        return senderType;
    }

    public void setSenderType(SenderType senderType) {
        this.senderType = senderType;
    }

    public SenderType getRecipientType() {
        return recipientType;
    }

    public void setRecipientType(SenderType recipientType) {
        this.recipientType = recipientType;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
