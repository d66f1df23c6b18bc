// Part of the stand-in for the company's backend (taxi_caller_api), which can't be had here: taxi
// orders kept in memory (at first only the past ones of the data's "orders") with their cost,
// route, crew, chat and history. The driver
// is represented by the stand-in's control calls (BackendStandIn.advanceOrder, driverSays,
// moveCrew). Runs under the lock of the Backend.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class OrderDesk {
    private static final List<String> OPEN = Arrays.asList("new", "crew_assigned", "crew_at_place", "client_inside", "calc_completed");
    private static final List<String> EDITABLE = Arrays.asList("new", "crew_assigned", "crew_at_place");
    private static final long LONGEST_CHAT_WAIT_MS = 25_000L;
    private static final double KM_PER_HOUR = 30;

    private static final class Order {
        final long id;
        final String tmKey;
        final String phone;
        Date created = new Date();
        int clientId;
        String state = "new";
        Date stateTime = created;
        Date finished;
        boolean prior;
        String sourceTime;
        JsonArray addresses;
        String comment;
        String phoneToDial;
        Integer crewGroupId;
        int crewId;
        int wantedCrewId;
        JsonArray attributes = new JsonArray();
        String paymentType;
        /** The bonuses the client chose to pay with (at most the balance when the order was made). */
        double bonus;
        /** A card order is charged when it ends; the charge fails (billing) unless a test's own call set it paid. */
        boolean paid;
        String requestId;
        String flightNumber;
        boolean hidden;
        boolean flag;
        final List<JsonObject> chat = new ArrayList<>();
        int chatGiven;
        final List<JsonObject> updates = new ArrayList<>();
        final JsonArray track = new JsonArray();
        /** The client's rating and comment of a past order (the seed's "feedback"), as the history gives them. */
        JsonObject feedback;

        Order(long id, String tmKey, String phone) {
            this.id = id;
            this.tmKey = tmKey;
            this.phone = phone;
        }
    }

    private final Backend backend;
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private long nextMessageId = 1;

    OrderDesk(Backend backend) {
        this.backend = backend;
    }

    /** A closed past order from the seed data ("orders"), with its route, track and chat. */
    void seed(JsonObject data) {
        Order order = new Order(data.get("order_id").getAsLong(), data.get("_tm_key").getAsString(), data.get("_phone").getAsString());
        order.created = Backend.parseTime(data.get("create_time").getAsString());
        order.sourceTime = Backend.time(order.created);
        order.state = data.get("state").getAsString();
        order.stateTime = order.finished = Backend.parseTime(data.get("finish_time").getAsString());
        order.crewId = data.get("crew_id").getAsInt();
        order.crewGroupId = data.get("crew_group_id").getAsInt();
        order.clientId = data.has("client_id") ? data.get("client_id").getAsInt() : backend.clientByPhone(order.phone).get("id").getAsInt();
        order.paymentType = data.get("payment_type").getAsString();
        order.addresses = data.getAsJsonArray("addresses").deepCopy();
        order.track.addAll(data.getAsJsonArray("order_track"));
        order.feedback = data.has("feedback") ? data.getAsJsonObject("feedback").deepCopy() : null;
        for (JsonElement line : data.getAsJsonArray("chat")) {
            JsonObject message = line.getAsJsonObject();
            String sender = message.get("sender_type").getAsString();
            addMessage(order, message.get("text").getAsString(), message.get("time").getAsString(), sender,
                    "driver".equals(sender) ? "client" : "driver", "read");
        }
        orders.put(order.id, order);
    }

    Answer route(Call call) {
        switch (call.name) {
            case "calc_order_cost": return calcCost(call);
            case "get_order_cost": return orderCost(call);
            case "create_order": return create(call);
            case "update_order":
            case "save_order": return edit(call);
            case "cancel_order": return cancel(call);
            case "get_order_route": return orderRoute(call);
            case "set_order_requirements": return setRequirements(call);
            case "get_order_state": return state(call);
            case "get_orders_states": return states(call);
            case "get_orders_history": return history(call);
            case "delete_order_from_history": return hide(call);
            case "get_chat_messages": return chat(call);
            case "send_chat_message": return sendMessage(call);
            case "mark_chat_message_delivered":
            case "mark_chat_messages_read": return markMessages(call);
            case "mark_chat_opened":
            case "mark_chat_closed":
            case "push_order_update": return knownOrder(call);
            case "get_last_chat_message_id": return lastMessageId(call);
            case "get_order_flag": return flag(call, false);
            case "set_order_flag": return flag(call, true);
            case "send_order_update": return update(call);
            default: return null;
        }
    }

    // Cost: the crew type's minimal cost, its price per km along the located addresses, and the
    // prices of the options chosen.

    private static boolean located(JsonElement address) {
        JsonObject object = address.getAsJsonObject();
        return object.has("lat") && object.has("lon")
                && (object.get("lat").getAsDouble() != 0 || object.get("lon").getAsDouble() != 0);
    }

    private static JsonArray routeOf(JsonArray addresses) {
        JsonArray route = new JsonArray();
        for (JsonElement address : addresses) {
            if (located(address)) {
                JsonObject point = new JsonObject();
                point.add("lat", address.getAsJsonObject().get("lat"));
                point.add("lon", address.getAsJsonObject().get("lon"));
                route.add(point);
            }
        }
        return route;
    }

    private static double km(JsonArray addresses) {
        JsonArray route = routeOf(addresses);
        double metres = 0;
        for (int i = 1; i < route.size(); i++) {
            metres += Backend.distanceTo(route.get(i - 1).getAsJsonObject(), route.get(i).getAsJsonObject());
        }
        return metres / 1000;
    }

    private JsonObject crewType(String tmKey, Integer group) {
        for (JsonObject type : backend.crewTypes(tmKey)) {
            if (group == null ? Backend.isSet(type, "is_default") : group == type.get("crew_group_id").getAsInt()) {
                return type;
            }
        }
        return null;
    }

    private double cost(String tmKey, JsonObject type, JsonArray addresses, JsonArray attributes) {
        double cost = type.get("min_cost").getAsDouble() + type.get("_per_km").getAsDouble() * km(addresses);
        for (JsonElement attribute : attributes) {
            JsonObject value = attribute.getAsJsonObject();
            JsonObject requirement = backend.requirement(tmKey, value.get("id").getAsInt());
            if (requirement != null && requirement.has("_price") && Backend.isSet(value, "bool_value")) {
                cost += requirement.get("_price").getAsDouble();
            }
        }
        return Math.round(cost);
    }

    private static JsonObject costItem(JsonObject type, double cost) {
        JsonObject item = new JsonObject();
        item.add("crew_group_id", type.get("crew_group_id"));
        item.addProperty("cost", cost);
        item.addProperty("tariff_kind", "normal");
        return item;
    }

    private Answer calcCost(Call call) {
        String tmKey = call.str("tm_key");
        if (backend.company(tmKey) == null) {
            return Answer.error(Answer.UNKNOWN, "unknown company " + tmKey);
        }
        JsonArray addresses = call.array("addresses");
        if (addresses.size() == 0 || !located(addresses.get(0))) {
            return Answer.error(Answer.UNKNOWN, "the departure address has no coordinates");
        }
        List<Integer> groups = new ArrayList<>();
        for (JsonElement id : call.array("crew_groups_ids")) {
            groups.add(id.getAsInt());
        }
        if (groups.isEmpty() && call.num("crew_group_id") != null) {
            groups.add((int) call.id("crew_group_id"));
        }
        JsonArray costs = new JsonArray();
        for (JsonObject type : backend.crewTypes(tmKey)) {
            if (groups.isEmpty() || groups.contains(type.get("crew_group_id").getAsInt())) {
                costs.add(costItem(type, cost(tmKey, type, addresses, call.array("attribute_values"))));
            }
        }
        JsonObject data = new JsonObject();
        data.add("costs", costs);
        if (call.flag("need_route")) {
            data.add("route", routeOf(addresses));
        }
        return Answer.ok(data);
    }

    // Orders of the client whose token is given as "phone".

    private Order owned(Call call) {
        Order order = orders.get(call.id("order_id"));
        String phone = backend.phoneOfToken(call.str("phone"));
        return order != null && order.phone.equals(phone) ? order : null;
    }

    private Answer create(Call call) {
        JsonObject client = backend.clientOfToken(call.str("phone"));
        if (client == null) {
            return Answer.error(Answer.UNKNOWN, "unknown auth token");
        }
        String phone = Backend.digits(client.get("phone").getAsString());
        Answer refusal = backend.refusal(phone);
        if (refusal != null) {
            return refusal;
        }
        String tmKey = call.str("tm_key");
        if (backend.company(tmKey) == null) {
            return Answer.error(Answer.UNKNOWN, "unknown company " + tmKey);
        }
        String requestId = call.str("request_id");
        for (Order order : orders.values()) {
            if (requestId != null && requestId.equals(order.requestId) && order.phone.equals(phone)) {
                return created(order);
            }
        }
        JsonArray addresses = call.array("addresses");
        if (addresses.size() == 0 || !located(addresses.get(0))) {
            return Answer.error(Answer.UNKNOWN, "the departure address has no coordinates");
        }
        Integer group = call.num("crew_group_id") != null ? (int) call.id("crew_group_id") : null;
        if (crewType(tmKey, group) == null) {
            return Answer.error(Answer.UNKNOWN, "unknown crew group " + group);
        }
        JsonArray attributes = call.array("attribute_values");
        for (JsonElement attribute : attributes) {
            if (backend.requirement(tmKey, attribute.getAsJsonObject().get("id").getAsInt()) == null) {
                return Answer.error(Answer.UNKNOWN, "unknown option " + attribute.getAsJsonObject().get("id"));
            }
        }
        int payer = call.num("client_id") != null ? (int) call.id("client_id") : client.get("id").getAsInt();
        if (!mayPay(client, payer)) {
            return Answer.error(Answer.UNKNOWN, "client " + payer + " may not pay for this order");
        }
        JsonObject options = backend.options(tmKey);
        int limit = Backend.isSet(options, "use_multiple_orders") ? Math.max(1, options.get("max_active_orders_count").getAsInt()) : 1;
        int active = 0;
        for (Order order : orders.values()) {
            if (order.phone.equals(phone) && order.tmKey.equals(tmKey) && OPEN.contains(order.state)) {
                active++;
            }
        }
        if (active >= limit) {
            return Answer.error(Answer.UNKNOWN, "too many active orders");
        }
        Order order = new Order(backend.newOrderId(), tmKey, phone);
        order.clientId = payer;
        order.requestId = requestId;
        order.addresses = addresses.deepCopy();
        order.prior = !call.flag("source_time_is_now");
        order.sourceTime = order.prior && call.str("source_time") != null ? call.str("source_time") : Backend.time(order.created);
        order.comment = call.str("comment");
        order.flightNumber = call.str("flight_number");
        order.phoneToDial = call.str("phone_to_dial");
        order.crewGroupId = group;
        order.wantedCrewId = (int) call.id("crew_id");
        order.attributes = attributes.deepCopy();
        order.paymentType = call.str("payment_type") != null ? call.str("payment_type") : "cash";
        double balance = client.has("bonus_balance") ? client.get("bonus_balance").getAsDouble() : 0;
        double sum = call.num("bonus_sum") != null ? call.num("bonus_sum") : 0;
        order.bonus = call.flag("use_bonus") ? (sum > 0 ? Math.min(sum, balance) : balance) : 0; // 0: as much as possible
        orders.put(order.id, order);
        return created(order);
    }

    private boolean mayPay(JsonObject client, int payer) {
        if (payer == client.get("id").getAsInt()) {
            return true;
        }
        if (client.has("_pays_with")) {
            for (JsonElement id : client.getAsJsonArray("_pays_with")) {
                if (id.getAsInt() == payer) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Answer created(Order order) {
        JsonObject data = new JsonObject();
        data.addProperty("order_id", order.id);
        return Answer.ok(data);
    }

    private double cost(Order order) {
        return cost(order.tmKey, crewType(order.tmKey, order.crewGroupId), order.addresses, order.attributes);
    }

    private Answer orderCost(Call call) {
        Order order = owned(call);
        if (order == null) {
            return Answer.error(Answer.NO_ORDER, "no such order");
        }
        JsonArray costs = new JsonArray();
        costs.add(costItem(crewType(order.tmKey, order.crewGroupId), cost(order)));
        JsonObject data = new JsonObject();
        data.add("costs", costs);
        data.add("route", routeOf(order.addresses));
        return Answer.ok(data);
    }

    private Answer edit(Call call) {
        Order order = owned(call);
        if (order == null) {
            return Answer.error(Answer.NO_ORDER, "no such order");
        }
        if (!EDITABLE.contains(order.state)) {
            return Answer.error(Answer.UNKNOWN, "the order can no longer be changed");
        }
        JsonArray addresses = call.array("addresses");
        if (addresses.size() > 0) {
            if (!located(addresses.get(0))) {
                return Answer.error(Answer.UNKNOWN, "the departure address has no coordinates");
            }
            order.addresses = addresses.deepCopy();
        }
        if (call.num("crew_group_id") != null && call.id("crew_group_id") != 0) {
            int group = (int) call.id("crew_group_id");
            if (crewType(order.tmKey, group) == null) {
                return Answer.error(Answer.UNKNOWN, "unknown crew group " + group);
            }
            if (order.crewId != 0 && (order.crewGroupId == null || group != order.crewGroupId)) {
                return Answer.error(Answer.UNKNOWN, "the crew is already assigned");
            }
            order.crewGroupId = group;
        }
        if (call.body.has("comment")) {
            order.comment = call.str("comment");
        }
        if (call.body.has("phone_to_dial")) {
            order.phoneToDial = call.str("phone_to_dial");
        }
        if (call.body.has("crew_id") && "new".equals(order.state)) {
            order.wantedCrewId = (int) call.id("crew_id"); // the crew the client chose, 0 for any
        }
        return Answer.ok(null);
    }

    private Answer cancel(Call call) {
        Order order = owned(call);
        if (order == null) {
            return Answer.error(Answer.NO_ORDER, "no such order");
        }
        if (!EDITABLE.contains(order.state)) {
            return Answer.error(Answer.UNKNOWN, "the order can no longer be cancelled");
        }
        releaseCrew(order);
        setState(order, "aborted");
        order.finished = order.stateTime;
        return Answer.ok(null);
    }

    private Answer orderRoute(Call call) {
        Order order = owned(call);
        JsonArray special = order == null ? backend.specialTransport.addressesOf(call.id("order_id"), backend.phoneOfToken(call.str("phone"))) : null;
        if (order == null && special == null) {
            return Answer.error(Answer.NO_ORDER, "no such order");
        }
        JsonObject data = new JsonObject();
        data.add("route", routeOf(order != null ? order.addresses : special));
        return Answer.ok(data);
    }

    private Answer setRequirements(Call call) {
        Order order = owned(call);
        if (order == null) {
            return Answer.error(Answer.NO_ORDER, "no such order");
        }
        if (!EDITABLE.contains(order.state)) {
            return Answer.error(Answer.UNKNOWN, "the order can no longer be changed");
        }
        JsonElement values = call.body.get("requirements");
        if (values != null && values.isJsonPrimitive()) {
            values = JsonParser.parseString(values.getAsString());
        }
        JsonArray attributes = values != null && values.isJsonArray() ? values.getAsJsonArray() : new JsonArray();
        for (JsonElement attribute : attributes) {
            if (!attribute.isJsonObject() || !attribute.getAsJsonObject().has("id")
                    || backend.requirement(order.tmKey, attribute.getAsJsonObject().get("id").getAsInt()) == null) {
                return Answer.error(Answer.UNKNOWN, "unknown option " + attribute);
            }
        }
        order.attributes = attributes.deepCopy();
        return Answer.ok(null);
    }

    // States.

    private void setState(Order order, String state) {
        order.state = state;
        order.stateTime = new Date();
        backend.notifyAll();
    }

    private void releaseCrew(Order order) {
        JsonObject crew = backend.crews.get(order.crewId);
        if (crew != null) {
            crew.addProperty("state", "free");
        }
    }

    private JsonObject stateJson(Order order) {
        JsonObject json = new JsonObject();
        json.addProperty("order_id", order.id);
        json.addProperty("state", order.state);
        json.addProperty("state_time", Backend.time(order.stateTime));
        json.addProperty("create_time", Backend.time(order.created));
        json.addProperty("source_time", order.sourceTime);
        json.addProperty("is_prior", order.prior);
        JsonObject client = backend.clientByPhone(order.phone);
        json.addProperty("phone", order.phoneToDial != null ? order.phoneToDial : order.phone);
        json.addProperty("client_name", client != null && client.has("name") ? client.get("name").getAsString() : null);
        json.addProperty("client_id", order.clientId);
        json.add("addresses", order.addresses.deepCopy());
        json.addProperty("comment", order.comment);
        json.addProperty("flight_number", order.flightNumber);
        json.add("attribute_values", order.attributes.deepCopy());
        double cost = cost(order);
        json.addProperty("cost", cost);
        JsonObject type = crewType(order.tmKey, order.crewGroupId);
        json.add("crew_group_id", type.get("crew_group_id"));
        json.add("crew_type_id", type.get("id"));
        json.addProperty("crew_id", order.crewId);
        JsonObject crew = backend.crews.get(order.crewId);
        if (crew != null) {
            json.add("crew", backend.crewJson(crew, true, Backend.time(new Date(0)))); // with its track, as the car moves
            json.add("driver_name", crew.get("name"));
        }
        double km = km(order.addresses);
        JsonObject trip = new JsonObject();
        trip.addProperty("distance", Math.round(km * 10) / 10.0);
        trip.addProperty("duration", Math.round(km / KM_PER_HOUR * 3600));
        trip.addProperty("price", cost);
        json.add("trip_info", trip);
        json.addProperty("payment_type", order.paymentType);
        // The cost split between the ways of paying: the bonuses chosen, the rest the order's way.
        JsonObject payment = new JsonObject();
        String way = order.paymentType.startsWith("card") ? "card" : order.paymentType.startsWith("cashless") ? "cashless" : "cash";
        double bonus = Math.min(order.bonus, cost);
        payment.addProperty("total_amount", cost);
        payment.addProperty("limit_amount", bonus);
        payment.addProperty(way + "_amount", cost - bonus);
        payment.addProperty("card_enabled", Backend.isSet(backend.options(order.tmKey), "use_card_payment"));
        payment.addProperty("cashless_enabled", "cashless".equals(way));
        json.add("payment_state", payment);
        if ("card".equals(way) && "finished".equals(order.state)) {
            JsonObject charge = new JsonObject();
            charge.addProperty("status", order.paid ? "success" : "failed");
            json.add("auto_payment", charge);
        }
        json.add("currency", backend.options(order.tmKey).get("currency"));
        json.add("order_track", order.track.deepCopy());
        json.addProperty("update_time", order.stateTime.getTime() / 1000);
        return json;
    }

    private Answer state(Call call) {
        Order order = owned(call);
        return order != null ? Answer.ok(stateJson(order)) : Answer.error(Answer.NO_ORDER, "no such order");
    }

    private Answer states(Call call) {
        String phone = backend.phoneOfToken(call.str("phone"));
        if (phone == null) {
            return Answer.error(Answer.UNKNOWN, "unknown auth token");
        }
        JsonArray list = new JsonArray();
        String ids = call.str("order_ids");
        for (String id : ids != null ? ids.split(",") : new String[0]) {
            Order order = id.trim().matches("\\d+") ? orders.get(Long.parseLong(id.trim())) : null;
            if (order != null && order.phone.equals(phone)) {
                list.add(stateJson(order));
            }
        }
        JsonObject data = new JsonObject();
        data.add("orders", list);
        return Answer.ok(data);
    }

    /**
     * The driver's side: new -> crew_assigned (the wanted crew or the nearest free one of the
     * group) -> crew_at_place (the crew drives up) -> client_inside -> calc_completed (the crew reaches
     * the last address, the cost is computed and waits for payment) -> finished (the crew is free again).
     * With no free crew, or a closed order, nothing changes.
     */
    String advance(long orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            return null;
        }
        JsonObject from = order.addresses.get(0).getAsJsonObject();
        switch (order.state) {
            case "new":
                JsonObject chosen = null;
                for (JsonObject crew : backend.crews.values()) {
                    boolean fits = "free".equals(crew.get("state").getAsString())
                            && order.tmKey.equals(crew.get("_tm_key").getAsString())
                            && (order.crewGroupId == null || order.crewGroupId == crew.get("crew_group_id").getAsInt());
                    if (fits && crew.get("crew_id").getAsInt() == order.wantedCrewId) {
                        chosen = crew;
                        break;
                    }
                    if (fits && (chosen == null || Backend.distanceTo(crew, from) < Backend.distanceTo(chosen, from))) {
                        chosen = crew;
                    }
                }
                if (chosen != null) {
                    chosen.addProperty("state", "busy");
                    order.crewId = chosen.get("crew_id").getAsInt();
                    setState(order, "crew_assigned");
                }
                break;
            case "crew_assigned":
                backend.moveCrew(order.crewId, from.get("lat").getAsDouble(), from.get("lon").getAsDouble());
                order.track.add(routeOf(order.addresses).get(0));
                setState(order, "crew_at_place");
                break;
            case "crew_at_place":
                setState(order, "client_inside");
                break;
            case "client_inside":
                JsonArray route = routeOf(order.addresses);
                JsonObject last = route.get(route.size() - 1).getAsJsonObject();
                backend.moveCrew(order.crewId, last.get("lat").getAsDouble(), last.get("lon").getAsDouble());
                for (int i = 1; i < route.size(); i++) {
                    order.track.add(route.get(i));
                }
                setState(order, "calc_completed");
                break;
            case "calc_completed":
                releaseCrew(order);
                setState(order, "finished");
                order.finished = order.stateTime;
                break;
            default:
                break;
        }
        return order.state;
    }

    JsonObject stateOf(long orderId) {
        Order order = orders.get(orderId);
        return order != null ? stateJson(order) : null;
    }

    /** A test's own call: the card charge of the order went through. */
    boolean setPaid(long orderId) {
        Order order = orders.get(orderId);
        if (order != null) {
            order.paid = true;
        }
        return order != null;
    }

    /** A test's own call: the order pays the sum with bonuses. */
    boolean setBonus(long orderId, double sum) {
        Order order = orders.get(orderId);
        if (order != null) {
            order.bonus = sum;
        }
        return order != null;
    }

    boolean paid(long orderId) {
        return orders.containsKey(orderId) && orders.get(orderId).paid;
    }

    boolean belongsTo(long orderId, String phone) {
        Order order = orders.get(orderId);
        return order != null && order.phone.equals(phone);
    }

    /** The pickups (first addresses) of the client's orders waiting for a crew, each with its tm_key. */
    List<JsonObject> waitingPickups(String phone) {
        List<JsonObject> pickups = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.phone.equals(phone) && "new".equals(order.state) && order.addresses != null && order.addresses.size() > 0) {
                JsonObject pickup = order.addresses.get(0).getAsJsonObject().deepCopy();
                pickup.addProperty("tm_key", order.tmKey);
                pickups.add(pickup);
            }
        }
        return pickups;
    }

    JsonObject crewOf(long orderId, String phone) {
        Order order = orders.get(orderId);
        return order != null && order.phone.equals(phone) ? backend.crews.get(order.crewId) : null;
    }

    // History: the client's closed orders of the company, less those removed from it.

    private Answer history(Call call) {
        String phone = backend.phoneOfToken(call.str("phone"));
        if (phone == null) {
            return Answer.error(Answer.UNKNOWN, "unknown auth token");
        }
        JsonArray list = new JsonArray();
        List<Order> newestFirst = new ArrayList<>(orders.values());
        newestFirst.sort((a, b) -> b.created.compareTo(a.created));
        for (Order order : newestFirst) {
            if (order.phone.equals(phone) && order.tmKey.equals(call.str("tm_key")) && !order.hidden && !OPEN.contains(order.state)) {
                JsonObject item = new JsonObject();
                item.addProperty("order_id", order.id);
                item.addProperty("create_time", Backend.time(order.created));
                item.addProperty("finish_time", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(order.finished)); // ISO 8601, as the app reads it
                item.add("addresses", order.addresses.deepCopy());
                item.addProperty("total_sum", "finished".equals(order.state) ? cost(order) : 0);
                JsonObject state = stateJson(order);
                item.add("client_name", state.get("client_name"));
                item.add("crew_group_id", state.get("crew_group_id"));
                if (state.has("crew")) {
                    item.add("crew", state.get("crew"));
                }
                item.addProperty("comment", order.comment);
                if (order.feedback != null) {
                    item.add("feedback", order.feedback.deepCopy());
                }
                item.add("payment_options", paymentOptions(order, item.get("total_sum").getAsDouble(), state.getAsJsonObject("trip_info")));
                list.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("orders", list);
        return Answer.ok(data);
    }

    /** What was paid and how: the whole sum in cash, by card or on the payer's account (cashless). */
    private static JsonObject paymentOptions(Order order, double sum, JsonObject trip) {
        JsonObject options = new JsonObject();
        options.addProperty("cost", sum);
        String kind = order.paymentType.startsWith("card") ? "card" : order.paymentType.startsWith("cashless") ? "cashless" : "cash";
        options.addProperty(kind + "_amount", sum);
        long minutes = Math.max(0, order.finished.getTime() - order.created.getTime()) / 60000;
        options.addProperty("trip_time", minutes + " min");
        options.addProperty("trip_distance", trip.get("distance").getAsDouble() + " km");
        return options;
    }

    private Answer hide(Call call) {
        Order order = owned(call);
        if (order == null || order.hidden) {
            return Answer.error(Answer.NO_ORDER, "no such order");
        }
        if (OPEN.contains(order.state)) {
            return Answer.error(Answer.UNKNOWN, "the order is not closed yet");
        }
        order.hidden = true;
        return Answer.ok(null);
    }

    // Chat with the driver. get_chat_messages waits up to "wait" seconds for a line the client
    // has not been given yet.

    private Answer chat(Call call) {
        Order order = owned(call);
        if (order == null) {
            return Answer.error(Answer.NO_ORDER, "no such order");
        }
        long waitMs = Math.min(LONGEST_CHAT_WAIT_MS, Math.max(0, call.id("wait")) * 1000);
        long deadline = System.currentTimeMillis() + waitMs;
        while (!call.flag("history") && order.chatGiven >= order.chat.size() && OPEN.contains(order.state)
                && System.currentTimeMillis() < deadline) {
            try {
                backend.wait(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        JsonArray messages = new JsonArray();
        for (JsonObject message : order.chat) {
            messages.add(message.deepCopy());
        }
        order.chatGiven = order.chat.size();
        JsonObject data = new JsonObject();
        data.add("messages", messages);
        return Answer.ok(data);
    }

    private JsonObject addMessage(Order order, String text, String time, String sender, String recipient, String status) {
        JsonObject message = new JsonObject();
        message.addProperty("id", nextMessageId++);
        message.addProperty("text", text);
        message.addProperty("time", time != null ? time : Backend.time(new Date()));
        message.addProperty("sender_type", sender);
        message.addProperty("recipient_type", recipient);
        message.addProperty("status", status);
        order.chat.add(message);
        backend.notifyAll();
        return message;
    }

    private Answer sendMessage(Call call) {
        Order order = owned(call);
        if (order == null) {
            return Answer.error(Answer.NO_ORDER, "no such order");
        }
        if (!OPEN.contains(order.state) || order.crewId == 0) {
            return Answer.error(Answer.UNKNOWN, "there is no driver to write to");
        }
        String text = call.str("text");
        if (text == null || text.trim().isEmpty()) {
            return Answer.error(Answer.UNKNOWN, "empty message");
        }
        JsonObject data = new JsonObject();
        data.add("message_id", addMessage(order, text, call.str("time"), "client", "driver", "delivered").get("id"));
        return Answer.ok(data);
    }

    /** The order's chat as "sender: text" lines, oldest first (empty for an unknown order). */
    List<String> chatLines(long orderId) {
        List<String> lines = new ArrayList<>();
        for (JsonObject message : orders.containsKey(orderId) ? orders.get(orderId).chat : new ArrayList<JsonObject>()) {
            lines.add(message.get("sender_type").getAsString() + ": " + message.get("text").getAsString());
        }
        return lines;
    }

    /** A line from the driver's device (a control call); false when the order has no driver. */
    boolean driverSays(long orderId, String text) {
        Order order = orders.get(orderId);
        if (order == null || order.crewId == 0 || !OPEN.contains(order.state)) {
            return false;
        }
        addMessage(order, text, null, "driver", "client", "sent");
        return true;
    }

    private Answer markMessages(Call call) {
        Order order = orders.get(call.id("order_id"));
        if (order == null) {
            return Answer.error(Answer.NO_ORDER, "no such order");
        }
        boolean all = "mark_chat_messages_read".equals(call.name);
        for (JsonObject message : order.chat) {
            if ("driver".equals(message.get("sender_type").getAsString())
                    && (all || message.get("id").getAsLong() == call.id("message_id"))) {
                message.addProperty("status", all ? "read" : "delivered");
            }
        }
        return Answer.ok(null);
    }

    private Answer knownOrder(Call call) {
        return orders.containsKey(call.id("order_id")) ? Answer.ok(null) : Answer.error(Answer.NO_ORDER, "no such order");
    }

    private Answer lastMessageId(Call call) {
        Order order = owned(call);
        if (order == null) {
            return Answer.error(Answer.NO_ORDER, "no such order");
        }
        JsonObject data = new JsonObject();
        data.add("message_id", order.chat.isEmpty() ? null : order.chat.get(order.chat.size() - 1).get("id"));
        return Answer.ok(data);
    }

    private Answer flag(Call call, boolean set) {
        Order order = orders.get(call.id("order_id"));
        if (order == null) {
            return Answer.error(Answer.NO_ORDER, "no such order");
        }
        if (set) {
            order.flag = call.flag("flag");
        }
        JsonObject data = new JsonObject();
        data.addProperty("flag", order.flag);
        return Answer.ok(data);
    }

    /** The updates the client's app sent for the order (type 3, the rating, also once it is finished). */
    List<JsonObject> updates(long orderId) {
        Order order = orders.get(orderId);
        return order != null ? new ArrayList<>(order.updates) : new ArrayList<>();
    }

    /** send_order_update: the order's update (its type and text) is kept with the order. */
    private Answer update(Call call) {
        Order order = owned(call);
        if (order == null) {
            return Answer.error(Answer.NO_ORDER, "no such order");
        }
        if (!OPEN.contains(order.state) && !("finished".equals(order.state) && "3".equals(call.str("update_type")))) {
            return Answer.error(Answer.UNKNOWN, "the order is closed");
        }
        JsonObject update = new JsonObject();
        update.addProperty("update_type", call.str("update_type"));
        update.addProperty("content", call.str("content"));
        update.addProperty("time", Backend.time(new Date()));
        order.updates.add(update);
        return Answer.ok(null);
    }
}
