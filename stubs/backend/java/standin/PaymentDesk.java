// Part of the stand-in for the company's backend (taxi_caller_api), which can't be had here: the
// payment calls. Card payments are billing, so this stand-in takes no money: a payment asked for
// is recorded and declined, an order without one answers 404 "Not Found", and a payment token or
// Google Pay are refused. Binding a card is refused too, until a test allows it (allowCardBinding):
// then a card number that passes the Luhn check is kept for the client, with its last four digits
// and its brand, listed by get_cards and removed by confirm_card. Every call carries the session
// token in the Authorization header. Runs under the lock of the Backend. The split of an order's
// cost the client sends is kept, but one with a card share only once a test set the order paid.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class PaymentDesk {
    private static final String NOT_TAKEN = "card payments are not taken by this stand-in";

    private final Backend backend;
    private final Map<String, JsonObject> payments = new LinkedHashMap<>();
    private final Map<String, String> paymentByKey = new HashMap<>();
    private int nextPaymentId = 1;
    final Map<Long, JsonObject> amountsByOrder = new HashMap<>();
    private final Map<String, JsonArray> cardsByPhone = new HashMap<>();
    private int nextCardId = 1;
    boolean bindingAllowed;

    PaymentDesk(Backend backend) {
        this.backend = backend;
    }

    Answer route(Call call) {
        switch (call.name) {
            case "get_payment":
            case "confirm_payment": return payment(call);
            case "get_order_payment": return orderPayment(call);
            case "create_payment":
            case "create_payment_v2": return create(call);
            case "get_cards": return cards(call);
            case "set_order_payment_amounts": return amounts(call);
            case "bind_card": return bindingAllowed ? bind(call) : refuse(call);
            case "confirm_card": return removeCard(call);
            case "request_card_binding":
            case "get_payment_token":
            case "set_order_payment_card":
            case "set_default_payment_card":
            case "create_gpay_transaction": return refuse(call);
            default: return null;
        }
    }

    private String phone(Call call) {
        return backend.phoneOfToken(call.header("Authorization"));
    }

    private static Answer unauthorized() {
        return error(401, "Unauthorized");
    }

    private static Answer error(int status, String title) {
        JsonObject error = new JsonObject();
        error.addProperty("status", String.valueOf(status));
        error.addProperty("title", title);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return Answer.http(status, body);
    }

    private static JsonObject document(JsonObject payment) {
        JsonObject data = new JsonObject();
        data.add("id", payment.get("id"));
        data.addProperty("type", "order_payments");
        JsonObject attributes = payment.deepCopy();
        attributes.remove("id");
        attributes.remove("_phone");
        data.add("attributes", attributes);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return body;
    }

    private Answer payment(Call call) {
        JsonObject payment = payments.get(call.str("payment_id"));
        if (phone(call) == null) {
            return unauthorized();
        }
        if (payment == null || !payment.get("_phone").getAsString().equals(phone(call))) {
            return Answer.notFound();
        }
        return Answer.http(200, document(payment));
    }

    private Answer orderPayment(Call call) {
        if (phone(call) == null) {
            return unauthorized();
        }
        JsonObject last = null;
        for (JsonObject payment : payments.values()) {
            if (payment.get("order_id").getAsString().equals(call.str("order_id"))
                    && payment.get("_phone").getAsString().equals(phone(call))) {
                last = payment;
            }
        }
        return last != null ? Answer.http(200, document(last)) : Answer.notFound();
    }

    private Answer create(Call call) {
        String phone = phone(call);
        if (phone == null) {
            return unauthorized();
        }
        String key = call.header("Idempotency-Key");
        if (key != null && paymentByKey.containsKey(key)) {
            return Answer.http(200, document(payments.get(paymentByKey.get(key))));
        }
        JsonElement data = call.body.get("data");
        JsonObject attributes = data != null && data.isJsonObject() && data.getAsJsonObject().has("attributes")
                ? data.getAsJsonObject().getAsJsonObject("attributes") : new JsonObject();
        JsonElement orderId = attributes.get("order_id");
        JsonElement amount = attributes.get("amount");
        if (orderId == null || orderId.isJsonNull() || !backend.orders.belongsTo(orderId.getAsLong(), phone)) {
            return error(422, "Unknown order");
        }
        if (amount == null || amount.isJsonNull() || amount.getAsDouble() <= 0) {
            return error(422, "Wrong amount");
        }
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date());
        JsonObject payment = new JsonObject();
        payment.addProperty("id", String.valueOf(nextPaymentId++));
        payment.addProperty("amount", amount.getAsString());
        payment.add("card_id", null);
        payment.addProperty("comission", "0");
        payment.add("currency", attributes.has("currency") ? attributes.get("currency") : null);
        payment.add("description", attributes.has("description") ? attributes.get("description") : null);
        payment.addProperty("order_id", orderId.getAsString());
        payment.addProperty("status", "declined");
        payment.addProperty("failed_reason", NOT_TAKEN);
        payment.addProperty("created", now);
        payment.addProperty("finished", now);
        payment.addProperty("_phone", phone);
        payments.put(payment.get("id").getAsString(), payment);
        if (key != null) {
            paymentByKey.put(key, payment.get("id").getAsString());
        }
        return Answer.http(200, document(payment));
    }

    private Answer cards(Call call) {
        if (phone(call) == null) {
            return Answer.error(Answer.UNKNOWN, "unknown auth token");
        }
        JsonObject data = new JsonObject();
        data.add("cards", cardsByPhone.getOrDefault(phone(call), new JsonArray()).deepCopy());
        return Answer.ok(data);
    }

    private Answer bind(Call call) {
        String phone = phone(call);
        String number = call.str("card_number") == null ? "" : call.str("card_number").replaceAll("\\D", "");
        if (phone == null) {
            return Answer.error(Answer.UNKNOWN, "unknown auth token");
        }
        if (number.length() < 13 || !luhn(number)) {
            return Answer.error(Answer.UNKNOWN, "wrong card number");
        }
        JsonObject card = new JsonObject();
        card.addProperty("id", String.valueOf(nextCardId++));
        card.addProperty("number", "****" + number.substring(number.length() - 4));
        card.addProperty("brand", number.startsWith("4") ? "visa" : number.matches("5[1-5].*") ? "mastercard" : "other");
        cardsByPhone.computeIfAbsent(phone, key -> new JsonArray()).add(card);
        return Answer.ok(card.deepCopy());
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    /** confirm_card removes the client's saved card. */
    private Answer removeCard(Call call) {
        JsonArray cards = cardsByPhone.getOrDefault(phone(call), new JsonArray());
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getAsJsonObject().get("id").getAsString().equals(call.str("card_id"))) {
                cards.remove(i);
                return Answer.ok(null);
            }
        }
        return phone(call) == null ? Answer.error(Answer.UNKNOWN, "unknown auth token") : Answer.error(Answer.UNKNOWN, "no such card");
    }

    /** The client's split of the order's cost (limit, cash, cashless, card, whether bonuses pay), kept with the order; no money moves. */
    private Answer amounts(Call call) {
        String phone = phone(call);
        if (phone == null) {
            return Answer.error(Answer.UNKNOWN, "unknown auth token");
        }
        if (!backend.orders.belongsTo(call.id("order_id"), phone)) {
            return Answer.error(Answer.NO_ORDER, "no such order");
        }
        JsonObject split = new JsonObject();
        for (String key : new String[] {"limit_amount", "cash_amount", "cashless_amount", "card_amount"}) {
            split.addProperty(key, call.num(key) != null ? call.num(key) : 0);
        }
        split.addProperty("use_bonuses", call.flag("use_bonuses"));
        if (split.get("card_amount").getAsDouble() > 0 && !backend.orders.paid(call.id("order_id"))) {
            return Answer.error(Answer.UNKNOWN, NOT_TAKEN); // billing: a card share is taken only once paid
        }
        amountsByOrder.put(call.id("order_id"), split);
        return Answer.ok(null);
    }

    private Answer refuse(Call call) {
        if (phone(call) == null) {
            return Answer.error(Answer.UNKNOWN, "unknown auth token");
        }
        return Answer.error(Answer.UNKNOWN, NOT_TAKEN);
    }
}
