// Part of the stand-in for the company's backend (taxi_caller_api), which can't be had here: the
// special-transport calls (special_transport/...): the company's services and road events, the request being
// made (get_order: its machines, the vehicle types for it, an attribute out of its range), and the
// client's bundles (one request for machines) with one order per machine, kept in memory (none at
// first), each order done by one of the company's crews of its vehicle type. A bundle closes when all its orders
// do: one the client was following (read its orders while open) stays listed, not archived, so the app can tell
// how it ended; one that closes unseen is archived at once, out of the list. Runs under the lock of the Backend.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SpecialTransportDesk {
    private static final String PREFIX = "special_transport/";
    private static final List<String> STEPS = Arrays.asList("new_order", "driver_assigned", "car_at_place", "in_work", "finished");
    private static final long ROAD_EVENT_MS = 2 * 3600_000L;

    private static final class Bundle {
        final long id;
        final String tmKey;
        final String phone;
        final JsonObject json = new JsonObject();
        final Map<Long, JsonObject> orders = new LinkedHashMap<>();
        int callbacks;
        boolean followed; // the client has read its orders while it was open

        Bundle(long id, String tmKey, String phone) {
            this.id = id;
            this.tmKey = tmKey;
            this.phone = phone;
        }
    }

    private final Backend backend;
    private final Map<Long, Bundle> bundles = new LinkedHashMap<>();
    private final Map<String, JsonArray> roadEvents = new HashMap<>();
    private int nextRoadEventId = 1000;

    SpecialTransportDesk(Backend backend) {
        this.backend = backend;
    }

    Answer route(Call call) {
        if (!call.name.startsWith(PREFIX)) {
            return null;
        }
        switch (call.name.substring(PREFIX.length())) {
            case "check_order_available": return available(call);
            case "get_services": return services(call);
            case "get_order": return request(call);
            case "create_order_bundle": return create(call);
            case "get_order_bundles": return bundles(call);
            case "get_bundle_orders": return bundleOrders(call);
            case "get_order_statuses": return statuses(call);
            case "cancel_order": return cancel(call);
            case "request_callback": return callback(call);
            case "get_road_events": return roadEvents(call);
            case "create_road_event": return addRoadEvent(call);
            default: return null;
        }
    }

    private JsonArray services(String tmKey) {
        JsonObject company = backend.company(tmKey);
        return company != null && company.has("special_services") ? company.getAsJsonArray("special_services") : new JsonArray();
    }

    private JsonObject service(String tmKey, long id) {
        for (JsonElement service : services(tmKey)) {
            if (service.getAsJsonObject().get("id").getAsLong() == id) {
                return service.getAsJsonObject();
            }
        }
        return null;
    }

    private Answer available(Call call) {
        JsonObject client = backend.clientOfToken(call.str("phone"));
        if (client == null) {
            return Answer.error(Answer.UNKNOWN, "unknown auth token");
        }
        JsonObject data = new JsonObject();
        data.addProperty("available", Backend.isSet(client, "can_use_special_transport") && services(call.str("tm_key")).size() > 0);
        return Answer.ok(data);
    }

    private Answer services(Call call) {
        if (backend.company(call.str("tm_key")) == null) {
            return Answer.error(Answer.UNKNOWN, "unknown company " + call.str("tm_key"));
        }
        JsonObject data = new JsonObject();
        data.add("services", Backend.publicCopy(services(call.str("tm_key"))));
        return Answer.ok(data);
    }

    /**
     * The request as the backend completes it for the draft: the machines asked for (the app's extras, sent
     * back), the company's special vehicle types that can do the work, whether it can be sent (a service and
     * an address of work), and the first attribute whose value lies outside the service's range (_min/_max).
     */
    private Answer request(Call call) {
        if (backend.clientOfToken(call.str("phone")) == null) {
            return Answer.error(Answer.UNKNOWN, "unknown auth token");
        }
        String tmKey = call.str("tm_key");
        JsonObject service = service(tmKey, call.id("service_id"));
        JsonArray transports = new JsonArray();
        for (JsonElement type : backend.company(tmKey).getAsJsonArray("crew_types")) {
            if (Backend.isSet(type.getAsJsonObject(), "is_special_transport")) {
                transports.add(type.getAsJsonObject().get("id"));
            }
        }
        JsonObject data = new JsonObject();
        data.add("work_types", Backend.publicCopy(services(tmKey)));
        data.add("extras", call.array("extras").deepCopy());
        data.add("transports", transports);
        data.add("available_transport", transports.deepCopy());
        data.addProperty("transport_selection_enabled", true);
        data.addProperty("is_ready", service != null && call.array("addresses").size() > 0);
        data.addProperty("available_time", call.str("start_time") != null ? call.str("start_time") : Backend.time(new Date()));
        data.add("time_zone_offset", service != null ? service.get("time_zone") : null);
        data.addProperty("attribute_error", service != null ? attributeError(service, call.array("requirements")) : null);
        return Answer.ok(data);
    }

    private static String attributeError(JsonObject service, JsonArray chosen) {
        for (JsonElement item : chosen) {
            JsonObject attribute = item.getAsJsonObject();
            for (JsonElement known : service.getAsJsonArray("requirements")) {
                JsonObject rule = known.getAsJsonObject();
                JsonObject value = attribute.getAsJsonObject("value");
                if (rule.get("id").equals(attribute.get("id")) && value != null && value.has("num_value")) {
                    double number = value.get("num_value").getAsDouble();
                    if (rule.has("_min") && number < rule.get("_min").getAsDouble()
                            || rule.has("_max") && number > rule.get("_max").getAsDouble()) {
                        return String.format(java.util.Locale.US, "%s: from %s to %s", rule.get("name").getAsString(),
                                rule.get("_min"), rule.get("_max"));
                    }
                }
            }
        }
        return null;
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
        if (!Backend.isSet(client, "can_use_special_transport")) {
            return Answer.error(Answer.UNKNOWN, "special transport is not allowed for this client");
        }
        JsonObject service = service(tmKey, call.id("service_id"));
        if (service == null) {
            return Answer.error(Answer.UNKNOWN, "unknown service " + call.str("service_id"));
        }
        JsonArray machines = call.array("machines");
        if (machines.size() == 0) {
            return Answer.error(Answer.UNKNOWN, "no machines asked for");
        }
        JsonArray addresses = call.array("addresses");
        if (addresses.size() == 0) {
            return Answer.error(Answer.UNKNOWN, "no address of work");
        }
        Bundle bundle = new Bundle(backend.newOrderId(), tmKey, phone);
        String start = call.str("start_time") != null ? call.str("start_time") : Backend.time(new Date());
        bundle.json.addProperty("id", bundle.id);
        bundle.json.add("service_id", service.get("id"));
        bundle.json.addProperty("state", "new");
        bundle.json.addProperty("state_title", "New");
        bundle.json.addProperty("is_archived", false);
        bundle.json.addProperty("start_date", start);
        bundle.json.addProperty("duration", call.num("duration") != null ? (int) call.id("duration") : service.get("default_duration").getAsInt());
        bundle.json.add("time_offset", service.get("time_zone"));
        bundle.json.add("addresses", addresses.deepCopy());
        bundle.json.add("requirements", call.array("requirements").deepCopy());
        bundle.json.addProperty("comment", call.str("comment"));
        for (JsonElement machine : machines) {
            JsonObject order = new JsonObject();
            order.addProperty("id", backend.newOrderId());
            order.addProperty("state", "new_order");
            order.addProperty("status", "new_order");
            JsonObject asked = machine.getAsJsonObject();
            order.addProperty("start_time", asked.has("start_time") ? asked.get("start_time").getAsString() : start);
            order.add("end_time", asked.get("finish_time"));
            order.add("crew_type_id", asked.get("crew_type_id"));
            bundle.orders.put(order.get("id").getAsLong(), order);
        }
        bundles.put(bundle.id, bundle);
        JsonObject data = new JsonObject();
        data.addProperty("result", true);
        data.addProperty("order_bundle_id", bundle.id);
        return Answer.ok(data);
    }

    private List<Bundle> owned(Call call) {
        List<Bundle> list = new ArrayList<>();
        String phone = backend.phoneOfToken(call.str("phone"));
        for (Bundle bundle : bundles.values()) {
            if (bundle.phone.equals(phone) && bundle.tmKey.equals(call.str("tm_key"))) {
                list.add(bundle);
            }
        }
        return list;
    }

    private Answer bundles(Call call) {
        JsonArray list = new JsonArray();
        for (Bundle bundle : owned(call)) {
            if (!bundle.json.get("is_archived").getAsBoolean()) {
                list.add(bundle.json.deepCopy());
            }
        }
        JsonObject data = new JsonObject();
        data.add("order_bundles", list);
        return Answer.ok(data);
    }

    private JsonObject orderJson(JsonObject order) {
        JsonObject json = new JsonObject();
        json.add("id", order.get("id"));
        json.add("state", order.get("state"));
        json.add("status", order.get("status"));
        if (order.has("_crew_id")) { // the vehicle doing it, where it is now
            json.add("crew", backend.crewJson(backend.crews.get(order.get("_crew_id").getAsInt()), true, null));
        }
        return json;
    }

    /**
     * The driver's side moves the vehicle: the nearest free one of the order's vehicle type takes it, drives to the
     * (first) work address on arrival, and is free again when the order is closed.
     */
    private void moveVehicle(Bundle bundle, JsonObject order, String state) {
        JsonObject place = bundle.json.getAsJsonArray("addresses").get(0).getAsJsonObject();
        if ("driver_assigned".equals(state)) {
            JsonObject chosen = null;
            for (JsonObject crew : backend.crews.values()) {
                if ("free".equals(crew.get("state").getAsString()) && bundle.tmKey.equals(crew.get("_tm_key").getAsString())
                        && crew.get("crew_type_id").equals(order.get("crew_type_id"))
                        && (chosen == null || Backend.distanceTo(crew, place) < Backend.distanceTo(chosen, place))) {
                    chosen = crew;
                }
            }
            if (chosen != null) {
                chosen.addProperty("state", "busy");
                order.add("_crew_id", chosen.get("crew_id"));
            }
        } else if (order.has("_crew_id") && "car_at_place".equals(state)) {
            backend.moveCrew(order.get("_crew_id").getAsInt(), place.get("lat").getAsDouble(), place.get("lon").getAsDouble());
        } else if (order.has("_crew_id") && ("finished".equals(state) || "aborted".equals(state))) {
            backend.crews.get(order.get("_crew_id").getAsInt()).addProperty("state", "free");
        }
    }

    private Answer bundleOrders(Call call) {
        for (Bundle bundle : owned(call)) {
            if (bundle.id == call.id("order_bundle_id")) {
                bundle.followed |= !bundle.json.get("is_archived").getAsBoolean();
                JsonArray list = new JsonArray();
                for (JsonObject order : bundle.orders.values()) {
                    if (!"aborted".equals(order.get("state").getAsString())) { // a cancelled order leaves the bundle
                        list.add(orderJson(order));
                    }
                }
                JsonObject data = new JsonObject();
                data.add("orders", list);
                return Answer.ok(data);
            }
        }
        return Answer.error(Answer.NO_ORDER, "no such bundle");
    }

    /** The client's past bundles (all their orders closed), as the history lists them: one item per bundle. */
    private Answer statuses(Call call) {
        JsonArray list = new JsonArray();
        for (Bundle bundle : owned(call)) {
            if ("closed".equals(bundle.json.get("state").getAsString())) {
                JsonObject item = new JsonObject();
                item.addProperty("order_id", bundle.id);
                item.add("start_time", bundle.json.get("start_date"));
                item.add("end_time", bundle.json.get("end_date"));
                item.addProperty("passengers", 0);
                item.add("duration", bundle.json.get("duration"));
                item.add("service", service(bundle.tmKey, bundle.json.get("service_id").getAsLong()).deepCopy());
                item.add("time_zone_offset", bundle.json.get("time_offset"));
                item.add("addresses", bundle.json.get("addresses").deepCopy());
                item.add("requirements", bundle.json.get("requirements").deepCopy());
                list.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("orders", list);
        return Answer.ok(data);
    }

    /** The crews finish every open order of the bundle (the driver's side); false for an unknown bundle. */
    boolean finish(long bundleId) {
        Bundle bundle = bundles.get(bundleId);
        for (JsonObject order : bundle != null ? bundle.orders.values() : new ArrayList<JsonObject>()) {
            while (!"finished".equals(order.get("state").getAsString()) && !"aborted".equals(order.get("state").getAsString())) {
                advance(order.get("id").getAsLong());
            }
        }
        return bundle != null;
    }

    JsonObject bundle(long bundleId) {
        return bundles.containsKey(bundleId) ? bundles.get(bundleId).json.deepCopy() : null;
    }

    /** The work addresses of the client's (phone's) bundle order, which are its route; null for another's. */
    JsonArray addressesOf(long orderId, String phone) {
        Bundle bundle = bundleOf(orderId);
        return bundle != null && bundle.phone.equals(phone) ? bundle.json.getAsJsonArray("addresses") : null;
    }

    private Bundle bundleOf(long orderId) {
        for (Bundle bundle : bundles.values()) {
            if (bundle.orders.containsKey(orderId)) {
                return bundle;
            }
        }
        return null;
    }

    private static void setOrderState(Bundle bundle, JsonObject order, String state) {
        order.addProperty("state", state);
        order.addProperty("status", state);
        boolean allClosed = true;
        boolean working = false;
        for (JsonObject item : bundle.orders.values()) {
            String itemState = item.get("state").getAsString();
            allClosed &= "finished".equals(itemState) || "aborted".equals(itemState);
            working |= !"new_order".equals(itemState) && !"aborted".equals(itemState);
        }
        bundle.json.addProperty("state", allClosed ? "closed" : working ? "in_work" : "new");
        bundle.json.addProperty("state_title", allClosed ? "Closed" : working ? "In work" : "New");
        bundle.json.addProperty("is_archived", allClosed && !bundle.followed);
        bundle.json.addProperty("end_date", allClosed ? Backend.time(new Date()) : null);
    }

    private Answer cancel(Call call) {
        Bundle bundle = bundleOf(call.id("order_id"));
        if (bundle == null) {
            return Answer.error(Answer.NO_ORDER, "no such order");
        }
        JsonObject order = bundle.orders.get(call.id("order_id"));
        String state = order.get("state").getAsString();
        if ("finished".equals(state) || "aborted".equals(state) || "in_work".equals(state)) {
            return Answer.error(Answer.UNKNOWN, "the order can no longer be cancelled");
        }
        setOrderState(bundle, order, "aborted");
        moveVehicle(bundle, order, "aborted");
        return Answer.ok(null);
    }

    /**
     * The driver's side of a bundle order: new_order -> driver_assigned -> car_at_place -> in_work -> finished;
     * its vehicle is placed as it goes (moveVehicle).
     */
    String advance(long orderId) {
        Bundle bundle = bundleOf(orderId);
        if (bundle == null) {
            return null;
        }
        JsonObject order = bundle.orders.get(orderId);
        int step = STEPS.indexOf(order.get("state").getAsString());
        if (step >= 0 && step < STEPS.size() - 1) {
            setOrderState(bundle, order, STEPS.get(step + 1));
            moveVehicle(bundle, order, STEPS.get(step + 1));
        }
        return order.get("state").getAsString();
    }

    private Answer callback(Call call) {
        for (Bundle bundle : owned(call)) {
            if (bundle.id == call.id("order_bundle_id")) {
                bundle.callbacks++;
                return Answer.ok(null);
            }
        }
        return Answer.error(Answer.NO_ORDER, "no such bundle");
    }

    /** The company's road events that have not ended yet. */
    private JsonArray events(String tmKey) {
        JsonObject company = backend.company(tmKey);
        if (!roadEvents.containsKey(tmKey)) {
            roadEvents.put(tmKey, company.has("road_events") ? company.getAsJsonArray("road_events").deepCopy() : new JsonArray());
        }
        return roadEvents.get(tmKey);
    }

    private Answer roadEvents(Call call) {
        if (backend.company(call.str("tm_key")) == null) {
            return Answer.error(Answer.UNKNOWN, "unknown company " + call.str("tm_key"));
        }
        String now = Backend.time(new Date());
        JsonArray list = new JsonArray();
        for (JsonElement event : events(call.str("tm_key"))) {
            if (event.getAsJsonObject().get("end_time").getAsString().compareTo(now) > 0) {
                list.add(event.deepCopy());
            }
        }
        JsonObject data = new JsonObject();
        data.add("road_events", list);
        return Answer.ok(data);
    }

    private Answer addRoadEvent(Call call) {
        String tmKey = call.str("tm_key");
        if (backend.clientOfToken(call.str("phone")) == null) {
            return Answer.error(Answer.UNKNOWN, "unknown auth token");
        }
        if (backend.company(tmKey) == null || !Backend.isSet(backend.options(tmKey), "use_road_events")) {
            return Answer.error(Answer.UNKNOWN, "road events are not used here");
        }
        if (call.num("lat") == null || call.num("lon") == null) {
            return Answer.error(Answer.UNKNOWN, "no place given");
        }
        Date now = new Date();
        JsonObject event = new JsonObject();
        event.addProperty("id", nextRoadEventId++);
        event.addProperty("type", "client");
        event.addProperty("comment", call.str("comment"));
        event.addProperty("lat", call.num("lat"));
        event.addProperty("lon", call.num("lon"));
        event.addProperty("start_time", Backend.time(now));
        event.addProperty("end_time", Backend.time(new Date(now.getTime() + ROAD_EVENT_MS)));
        events(tmKey).add(event);
        return Answer.ok(null);
    }
}
