/*
 * Wraps the chat and per-order calls of TaxiCallerApi for the current order. loadMessages takes
 * the order from AppState's history selection or from OrderCache's selected order, depending on
 * the work mode set with setWorkMode. It also updates the message limit from the answer. Sending
 * and loading throw on failure, while the mark, push and flag calls go through report and the
 * value getters go through read. The object also remembers whether this device opened the chat,
 * which markChatOpened and markChatClosed set.
 */
package ru.zenrenix.taxophone.core.order.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.core.state.AppState;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderCache;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

/**
 * The chat of the current order with its driver, and the small per-order values the backend keeps
 * next to it. Message loading is a long poll: the server answers as soon as there is something
 * new, or after waitSeconds. Calls that only report or read a value log failures and give the
 * default value instead of throwing.
 */
public class ChatRepository {
    /**
     * A start delay of 0 ms and a period of 5000 ms, that is, polling at once and then every five
     * seconds.
     */
    public static final long POLL_DELAY_MS = 0L;
    public static final long POLL_PERIOD_MS = 5000L;

    /**
     * Used until an answer carries message_limit; after that, the last limit the server sent is
     * kept.
     */
    private static final int DEFAULT_MESSAGE_LIMIT = 100;

    private final Gson gson = new Gson();
    /**
     * Starts as STATE until setWorkMode changes it, so by default loadMessages reads the order
     * selected in OrderCache.
     */
    private ChatView.WorkMode workMode = ChatView.WorkMode.STATE;
    private int messageLimit = DEFAULT_MESSAGE_LIMIT;
    private boolean chatOpened;

    private TaxiCallerApi api() {
        return TaxiCallerApi.Client.get();
    }

    /**
     * The chat of the selected order; in HISTORY mode the whole stored chat of the past order
     * selected in the history, read at once without waiting for new lines.
     */
    public List<ChatMessage> loadMessages(String phone, String groupId, long waitSeconds) throws IOException {
        boolean history = workMode == ChatView.WorkMode.HISTORY;
        // -1 is sent when neither source has an order, and the request is still made.
        long orderId = -1L;
        if (history) {
            OrdersHistoryItem item = AppState.getInstance().getHistoryItem();
            orderId = item != null ? item.getOrderId() : -1L;
        } else if (OrderCache.getInstance().getSelectedOrder() != null) {
            orderId = OrderCache.getInstance().getSelectedOrder().getOrderId();
        }
        JsonElement data = TaxiCallerApi.Client.execute(
                api().getChatMessages(phone, groupId, orderId, history ? 0 : waitSeconds, history));
        // Data that is not an object, such as null or an array, gives an empty list instead of an
        // error.
        if (!data.isJsonObject()) {
            return new ArrayList<>();
        }
        JsonObject object = data.getAsJsonObject();
        if (object.has("message_limit")) {
            messageLimit = object.get("message_limit").getAsInt();
        }
        List<ChatMessage> messages = object.has("messages")
                ? gson.fromJson(object.get("messages"), new TypeToken<ArrayList<ChatMessage>>() {}.getType())
                : null;
        // Gson gives null for a JSON null value of messages, and that becomes an empty list too.
        return messages != null ? messages : new ArrayList<>();
    }

    public Boolean sendMessage(String phone, String groupId, ChatMessage message, long orderId) throws IOException {
        JsonObject body = TaxiCallerApi.Client.body("phone", phone, "group_id", groupId,
                "order_id", orderId, "local_id", message.getId(), "text", message.getText(),
                "time", message.getTime());
        TaxiCallerApi.Client.execute(api().sendChatMessage(body));
        // The result is always true; the content of the answer is not read.
        return true;
    }

    public void markMessageDelivered(long messageId, long orderId, String groupId) {
        report(api().markChatMessageDelivered(TaxiCallerApi.Client.body(
                "message_id", messageId, "order_id", orderId, "group_id", groupId)));
    }

    public void markChatOpened(long orderId, String groupId) {
        // The flag is set before the request, so it changes even when reporting the opening fails.
        chatOpened = true;
        report(api().markChatOpened(TaxiCallerApi.Client.body("order_id", orderId, "group_id", groupId)));
    }

    public void markChatClosed(long orderId, String groupId) {
        chatOpened = false;
        report(api().markChatClosed(TaxiCallerApi.Client.body("order_id", orderId, "group_id", groupId)));
    }

    public void markMessagesRead(long orderId, String groupId) {
        report(api().markChatMessagesRead(TaxiCallerApi.Client.body("order_id", orderId, "group_id", groupId)));
    }

    public void pushOrderUpdate(long timestamp, long orderId, String groupId) {
        report(api().pushOrderUpdate(TaxiCallerApi.Client.body(
                "timestamp", timestamp, "order_id", orderId, "group_id", groupId)));
    }

    public void setOrderFlag(long orderId, String groupId, boolean flag) {
        report(api().setOrderFlag(TaxiCallerApi.Client.body("order_id", orderId, "group_id", groupId, "flag", flag)));
    }

    /**
     * Id of the newest chat line of the order, waiting up to timeout seconds for one; 0 without.
     */
    public long loadLastMessageId(String phone, String groupId, long orderId, long timeout) {
        JsonElement value = read(api().getLastChatMessageId(phone, groupId, orderId, timeout), "message_id");
        // Example: an answer of {"message_id": 17} gives 17. A missing, null or failed answer
        // gives 0.
        return value != null ? value.getAsLong() : 0L;
    }

    public long getOrderFee(long orderId, String groupId) {
        JsonElement value = read(api().getOrderFee(orderId, groupId), "fee");
        return value != null ? value.getAsLong() : 0L;
    }

    public long getOrderTime(long orderId, String groupId) {
        JsonElement value = read(api().getOrderTime(orderId, groupId), "time");
        return value != null ? value.getAsLong() : 0L;
    }

    public boolean checkOrderFlag(long orderId, String groupId) {
        JsonElement value = read(api().getOrderFlag(orderId, groupId), "flag");
        // A missing, null or failed flag counts as false.
        return value != null && value.getAsBoolean();
    }

    /**
     * True while the chat of the order is open on this device.
     */
    public boolean isOrderOpen() {
        return chatOpened;
    }

    public int getMessageLimit() {
        return messageLimit;
    }

    public void setWorkMode(ChatView.WorkMode workMode) {
        this.workMode = workMode;
    }

    private void report(retrofit2.Call<JsonObject> call) {
        try {
            TaxiCallerApi.Client.execute(call);
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
        }
    }

    private JsonElement read(retrofit2.Call<JsonObject> call, String key) {
        try {
            JsonElement data = TaxiCallerApi.Client.execute(call);
            // The key must be present and not JSON null. Otherwise null is returned, and the
            // callers fall back to 0 or false.
            if (data.isJsonObject() && data.getAsJsonObject().has(key)
                    && !data.getAsJsonObject().get(key).isJsonNull()) {
                return data.getAsJsonObject().get(key);
            }
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
        }
        return null;
    }
}
