// Part of the stand-in for the company's backend (taxi_caller_api), which can't be had here: the
// state in memory, seeded from backend-data.json on the class path, and the answers about the
// catalogue, company settings, sign-in, clients, news, crews and promo codes, each computed from
// the request and the state. Every call runs under the lock of this object (BackendStandIn takes
// it), so nothing here synchronizes on its own.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class Backend {
    private static final long CODE_LIFETIME_MS = 5 * 60_000L;
    /** At most CODES_PER_WINDOW SMS codes are sent to one phone within CODE_WINDOW_MS. */
    private static final long CODE_WINDOW_MS = 10 * 60_000L;
    private static final int CODES_PER_WINDOW = 3;
    private static final int CODE_ATTEMPTS = 5;
    private static final double DEFAULT_TRACKS_RADIUS_M = 3000;
    private static final double CREWS_NEAR_ADDRESS_M = 5000;

    /** An SMS code sent to a phone, as the stand-in keeps it. */
    private static final class SmsCode {
        final String code;
        final long sentAt;
        int failedAttempts;

        SmsCode(String code, long sentAt) {
            this.code = code;
            this.sentAt = sentAt;
        }
    }

    final Random random = new SecureRandom();
    private final JsonObject catalogue;
    final JsonObject commonOptions;
    private final Map<String, JsonObject> companies = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> clients = new LinkedHashMap<>();
    final Map<Integer, JsonObject> crews = new LinkedHashMap<>();
    private final JsonArray news;
    private final JsonArray promoCodes;

    private final Map<String, String> phoneByToken = new HashMap<>();
    private final Map<String, SmsCode> codes = new HashMap<>();
    private final Map<String, List<Long>> codeRequests = new HashMap<>();
    private final Map<String, String> phoneByDevice = new HashMap<>();
    /** "phone device" pairs whose SMS code was confirmed. */
    private final Set<String> confirmedDevices = new HashSet<>();
    private int nextClientId;
    /** Taxi orders, special-transport bundles and their orders share one id sequence. */
    private long nextOrderId = 5001;

    final OrderDesk orders = new OrderDesk(this);
    final SpecialTransportDesk specialTransport = new SpecialTransportDesk(this);
    final PaymentDesk payments = new PaymentDesk(this);

    private Backend(JsonObject data) {
        catalogue = data.getAsJsonObject("catalogue");
        commonOptions = data.getAsJsonObject("options_common");
        for (Map.Entry<String, JsonElement> company : data.getAsJsonObject("companies").entrySet()) {
            companies.put(company.getKey(), company.getValue().getAsJsonObject());
        }
        for (JsonElement client : data.getAsJsonArray("clients")) {
            JsonObject object = client.getAsJsonObject();
            clients.put(object.get("id").getAsInt(), object);
            nextClientId = Math.max(nextClientId, object.get("id").getAsInt() + 1);
        }
        String now = time(new Date());
        for (JsonElement crew : data.getAsJsonArray("crews")) {
            JsonObject object = crew.getAsJsonObject();
            object.add("events", new JsonArray());
            addEvent(object, object.get("lat").getAsDouble(), object.get("lon").getAsDouble(), now);
            crews.put(object.get("crew_id").getAsInt(), object);
        }
        news = data.getAsJsonArray("news");
        for (JsonElement order : data.has("orders") ? data.getAsJsonArray("orders") : new JsonArray()) {
            synchronized (this) { // the chat lines it adds wake waiting calls
                orders.seed(order.getAsJsonObject());
            }
        }
        promoCodes = data.getAsJsonArray("promo_codes");
    }

    static Backend load() throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("/backend-data.json")) {
            if (in == null) {
                throw new IOException("backend-data.json is not on the class path");
            }
            return new Backend(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        }
    }

    Answer route(Call call) {
        switch (call.name) {
            case "get_vtm_group_info": return Answer.ok(catalogue.deepCopy());
            case "get_options": return companyPart(call, "options");
            case "get_taxi_info": return companyPart(call, "taxi_info");
            case "get_crew_types": return companyPart(call, "crew_types");
            case "get_requirements": return companyPart(call, "requirements");
            case "get_cancel_reasons": return companyPart(call, "reasons");
            case "confirm_code": return requestCode(call);
            case "check_auth_code": return checkCode(call);
            case "sign_up": return signIn(call, true);
            case "sign_in": return signIn(call, false);
            case "get_client_info": return clientInfo(call);
            case "update_client_info": return updateClient(call);
            case "get_news_version": return newsVersion();
            case "get_news": return news();
            case "get_crews_tracks": return crewsTracks(call);
            case "get_crews_info": return crewsInfo(call);
            case "get_crew_car_photo": return photo(call, "crew_id", "crew_id", Answer.NO_CAR_PHOTO);
            case "get_car_photo": return photo(call, "car_id", "car_id", Answer.NO_CAR_PHOTO);
            case "get_driver_photo": return photo(call, "driver_id", "driver_id", Answer.NO_DRIVER_PHOTO);
            case "get_promo_status": return promoStatus(call);
            default:
                Answer answer = orders.route(call);
                if (answer == null) {
                    answer = specialTransport.route(call);
                }
                if (answer == null) {
                    answer = payments.route(call);
                }
                return answer != null ? answer : Answer.notFound();
        }
    }

    // Companies.

    JsonObject company(String tmKey) {
        return tmKey != null ? companies.get(tmKey) : null;
    }

    /** The company's options: the common ones with the company's own on top. */
    JsonObject options(String tmKey) {
        JsonObject options = commonOptions.deepCopy();
        for (Map.Entry<String, JsonElement> option : company(tmKey).getAsJsonObject("options").entrySet()) {
            options.add(option.getKey(), option.getValue());
        }
        return options;
    }

    private Answer companyPart(Call call, String part) {
        String tmKey = call.str("tm_key");
        JsonObject company = company(tmKey);
        if (company == null) {
            return Answer.error(Answer.UNKNOWN, "unknown company " + tmKey);
        }
        JsonObject data = new JsonObject();
        switch (part) {
            case "options":
                data.add("options", options(tmKey));
                return Answer.ok(data);
            case "taxi_info":
                return Answer.ok(company.getAsJsonObject("taxi_info").deepCopy());
            case "reasons":
                data.add("reasons", company.getAsJsonArray("cancel_reasons").deepCopy());
                return Answer.ok(data);
            default:
                data.add(part, publicCopy(company.getAsJsonArray(part)));
                return Answer.ok(data);
        }
    }

    // Sign-in: an SMS code per phone, checked for the device that asked for it; a confirmed
    // device signs in and gets a token.

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    JsonObject clientByPhone(String phone) {
        String digits = digits(phone);
        for (JsonObject client : clients.values()) {
            if (!digits.isEmpty() && client.has("phone") && digits.equals(digits(client.get("phone").getAsString()))) {
                return client;
            }
        }
        return null;
    }

    /** The refusals that hold for a phone whatever the request: 121 and 117. */
    Answer refusal(String phone) {
        JsonObject client = clientByPhone(phone);
        if (client != null && isSet(client, "_app_not_allowed")) {
            return Answer.error(Answer.APP_NOT_ALLOWED, "ordering from the app is not allowed for this phone");
        }
        if (client != null && isSet(client, "_blocked")) {
            return Answer.error(Answer.BLOCKED, "the client is blocked");
        }
        return null;
    }

    /**
     * Sends an SMS code to the phone. The app's request carries the phone digits in "code"
     * (AuthManager passes them to ZenreNixApi.confirmCode(deviceId, code)); "phone" is read first.
     */
    private Answer requestCode(Call call) {
        String phone = digits(call.str("phone") != null ? call.str("phone") : call.str("code"));
        if (phone.length() < 10) {
            return Answer.error(Answer.UNKNOWN, "no phone number");
        }
        Answer refusal = refusal(phone);
        if (refusal != null) {
            return refusal;
        }
        long now = System.currentTimeMillis();
        List<Long> requests = codeRequests.computeIfAbsent(phone, key -> new ArrayList<>());
        requests.removeIf(time -> now - time > CODE_WINDOW_MS);
        if (requests.size() >= CODES_PER_WINDOW) {
            return Answer.error(Answer.CODE_LIMIT, "too many code requests, try again later");
        }
        requests.add(now);
        codes.put(phone, new SmsCode(String.format(Locale.US, "%04d", random.nextInt(10000)), now));
        if (call.str("device_id") != null) {
            phoneByDevice.put(call.str("device_id"), phone);
        }
        return Answer.ok(null);
    }

    /**
     * Checks an SMS code. The phone is the one of the token given as "phone", else those digits,
     * else the phone the device asked a code for.
     */
    private Answer checkCode(Call call) {
        String device = call.str("device_id");
        String phone = phoneOfToken(call.str("phone"));
        if (phone == null) {
            phone = digits(call.str("phone"));
        }
        if (!codes.containsKey(phone) && device != null && phoneByDevice.containsKey(device)) {
            phone = phoneByDevice.get(device);
        }
        Answer refusal = refusal(phone);
        if (refusal != null) {
            return refusal;
        }
        SmsCode sent = codes.get(phone);
        if (sent == null) {
            return Answer.error(Answer.WRONG_CODE, "no code was sent to this phone");
        }
        if (System.currentTimeMillis() - sent.sentAt > CODE_LIFETIME_MS) {
            return Answer.error(Answer.CODE_EXPIRED, "the code has expired");
        }
        if (sent.failedAttempts >= CODE_ATTEMPTS) {
            return Answer.error(Answer.TOO_MANY_ATTEMPTS, "too many wrong codes");
        }
        if (!sent.code.equals(call.str("code"))) {
            sent.failedAttempts++;
            return Answer.error(Answer.WRONG_CODE, "wrong code");
        }
        codes.remove(phone);
        confirmedDevices.add(phone + " " + device);
        return Answer.ok(null);
    }

    /**
     * sign_up and sign_in: a phone confirmed by SMS code on this device gets a token; sign_up also
     * registers a new phone as a client and takes the name and e-mail given.
     */
    private Answer signIn(Call call, boolean signUp) {
        String phone = digits(call.str("phone"));
        Answer refusal = refusal(phone);
        if (refusal != null) {
            return refusal;
        }
        if (!confirmedDevices.contains(phone + " " + call.str("device_id"))) {
            return Answer.error(Answer.WRONG_CODE, "the phone is not confirmed on this device");
        }
        JsonObject client = clientByPhone(phone);
        if (client == null && !signUp) {
            return Answer.error(Answer.UNKNOWN, "no client with this phone");
        }
        if (client == null) {
            client = new JsonObject();
            client.addProperty("id", nextClientId++);
            client.addProperty("phone", phone);
            client.addProperty("client_type", "individual");
            client.addProperty("can_use_promo_codes", true);
            clients.put(client.get("id").getAsInt(), client);
        }
        if (signUp) {
            putText(client, "name", call.str("name"));
            putText(client, "email", call.str("mail"));
            putText(client, "birthday", call.str("birth"));
        }
        String token = newToken(phone);
        JsonObject data = new JsonObject();
        data.addProperty("auth_token", token);
        return Answer.ok(data);
    }

    /** A new token for the phone, as a sign-in gives it. */
    String newToken(String phone) {
        String token;
        do {
            token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        } while (phoneByToken.containsKey(token));
        phoneByToken.put(token, digits(phone));
        return token;
    }

    /** The lowest app versionCode the company still serves (the option min_android_version_code). */
    void setMinAppVersion(long versionCode) {
        commonOptions.addProperty("min_android_version_code", versionCode);
    }

    /** The latest SMS code sent to the phone and not yet used, or null. */
    String smsCode(String phone) {
        SmsCode sent = codes.get(digits(phone));
        return sent != null ? sent.code : null;
    }

    String phoneOfToken(String token) {
        return token != null ? phoneByToken.get(token) : null;
    }

    /** The client whose token is given (the app sends it as "phone"), or null. */
    JsonObject clientOfToken(String token) {
        String phone = phoneOfToken(token);
        return phone != null ? clientByPhone(phone) : null;
    }

    long newOrderId() {
        return nextOrderId++;
    }

    // Clients.

    JsonObject client(int id) {
        return clients.get(id);
    }

    private Answer clientInfo(Call call) {
        JsonObject client = clientOfToken(call.str("phone"));
        if (client == null) {
            return Answer.error(Answer.UNKNOWN, "unknown auth token");
        }
        Answer refusal = refusal(client.get("phone").getAsString());
        if (refusal != null) {
            return refusal;
        }
        JsonArray list = new JsonArray();
        list.add(publicCopy(client));
        if (client.has("_pays_with")) {
            for (JsonElement id : client.getAsJsonArray("_pays_with")) {
                JsonObject payer = clients.get(id.getAsInt());
                if (payer != null) {
                    list.add(publicCopy(payer));
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("clients", list);
        return Answer.ok(data);
    }

    private Answer updateClient(Call call) {
        JsonObject client = clientOfToken(call.query.get("phone"));
        if (client == null) {
            return Answer.error(Answer.UNKNOWN, "unknown auth token");
        }
        putText(client, "name", call.body.has("name") ? call.str("name") : null);
        putText(client, "email", call.body.has("email") ? call.str("email") : null);
        putText(client, "birthday", call.body.has("birthday") ? call.str("birthday") : null);
        if (call.body.has("use_email_informing")) {
            client.addProperty("use_email_informing", call.flag("use_email_informing"));
        }
        return Answer.ok(null);
    }

    // News: those still valid today, newest first; the version changes with the list.

    private JsonArray currentNews() {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        JsonArray list = new JsonArray();
        for (JsonElement item : news) {
            JsonElement valid = item.getAsJsonObject().get("valid_date");
            if (valid == null || valid.isJsonNull() || valid.getAsString().compareTo(today) >= 0) {
                list.add(item.deepCopy());
            }
        }
        List<JsonElement> newestFirst = new ArrayList<>();
        list.forEach(newestFirst::add);
        newestFirst.sort((a, b) -> b.getAsJsonObject().get("create_time").getAsString()
                .compareTo(a.getAsJsonObject().get("create_time").getAsString()));
        list = new JsonArray();
        for (JsonElement item : newestFirst) {
            list.add(item);
        }
        return list;
    }

    private Answer newsVersion() {
        JsonObject data = new JsonObject();
        data.addProperty("version", version(currentNews()));
        return Answer.ok(data);
    }

    private static int version(JsonArray news) {
        int version = 1;
        for (JsonElement item : news) {
            version = 31 * version + item.getAsJsonObject().get("id").getAsInt();
        }
        return version;
    }

    /** The list with its version, which the app keeps with it. */
    private Answer news() {
        JsonObject data = new JsonObject();
        JsonArray news = currentNews();
        data.addProperty("version", version(news));
        data.add("news", news);
        return Answer.ok(data);
    }

    /** A news item published now, with no end date; returns its id. */
    long addNews(String header, String body, boolean action, String pictureUrl) {
        long id = 1;
        for (JsonElement item : news) {
            id = Math.max(id, item.getAsJsonObject().get("id").getAsLong() + 1);
        }
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("header", header);
        item.addProperty("body", body);
        item.addProperty("create_time", time(new Date()));
        item.addProperty("is_action", action);
        item.addProperty("picture_url", pictureUrl);
        news.add(item);
        return id;
    }

    // Crews.

    static double distanceM(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String time(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
    }

    static Date parseTime(String text) {
        try {
            return text != null ? new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(text) : null;
        } catch (ParseException e) {
            return null;
        }
    }

    private static void addEvent(JsonObject crew, double lat, double lon, String time) {
        JsonObject event = new JsonObject();
        event.addProperty("lat", lat);
        event.addProperty("lon", lon);
        event.addProperty("time", time);
        event.addProperty("update_time", time);
        crew.getAsJsonArray("events").add(event);
    }

    void moveCrew(int crewId, double lat, double lon) {
        JsonObject crew = crews.get(crewId);
        if (crew == null) {
            throw new IllegalArgumentException("no crew " + crewId);
        }
        crew.addProperty("lat", lat);
        crew.addProperty("lon", lon);
        addEvent(crew, lat, lon, time(new Date()));
        JsonArray events = crew.getAsJsonArray("events");
        while (events.size() > 20) {
            events.remove(0);
        }
    }

    /**
     * The crew as the app reads it; events only when asked for: the track from the last point at or before the
     * token (where the app last saw the crew) on, or without a token the crew's last point.
     */
    JsonObject crewJson(JsonObject crew, boolean withEvents, String sinceToken) {
        JsonObject copy = publicCopy(crew).getAsJsonObject();
        copy.remove("events");
        if (withEvents) {
            JsonArray events = crew.getAsJsonArray("events");
            int from = events.size() - 1;
            if (sinceToken != null && sinceToken.matches("\\d{14}")) {
                from = 0;
                for (int i = 0; i < events.size(); i++) {
                    if (events.get(i).getAsJsonObject().get("update_time").getAsString().compareTo(sinceToken) <= 0) {
                        from = i;
                    }
                }
            }
            JsonArray sent = new JsonArray();
            for (int i = from; i < events.size(); i++) {
                sent.add(events.get(i).deepCopy());
            }
            copy.add("events", sent);
        }
        return copy;
    }

    /** The company's crews within the radius (metres) of the point; without a point, all of them. */
    private Answer crewsTracks(Call call) {
        String tmKey = call.str("tm_key");
        if (company(tmKey) == null) {
            return Answer.error(Answer.UNKNOWN, "unknown company " + tmKey);
        }
        Double lat = call.num("lat");
        Double lon = call.num("lon");
        Double radius = call.num("radius");
        double limit = radius != null && radius > 0 ? radius : DEFAULT_TRACKS_RADIUS_M;
        JsonArray list = new JsonArray();
        for (JsonObject crew : crews.values()) {
            if (!tmKey.equals(crew.get("_tm_key").getAsString())) {
                continue;
            }
            if (lat == null || lon == null
                    || distanceM(lat, lon, crew.get("lat").getAsDouble(), crew.get("lon").getAsDouble()) <= limit) {
                list.add(crewJson(crew, true, call.str("last_update_token")));
            }
        }
        JsonObject data = new JsonObject();
        data.add("crews_tracks", list);
        return Answer.ok(data);
    }

    /**
     * With an order id, the crew of that order. Otherwise the free crews of the crew group asked
     * for (any group when none) near the first address, the nearest first; without an address, the
     * crews of the company of each of the client's orders waiting for a crew, near its pickup.
     */
    private Answer crewsInfo(Call call) {
        JsonArray list = new JsonArray();
        if (call.body.has("order_id")) {
            JsonObject crew = orders.crewOf(call.id("order_id"), phoneOfToken(call.query.get("phone")));
            if (crew != null) {
                list.add(crewJson(crew, false, null));
            }
        } else {
            Long group = call.num("crew_group_id") != null ? call.id("crew_group_id") : null;
            JsonArray addresses = call.array("addresses");
            JsonObject sent = addresses.size() > 0 ? addresses.get(0).getAsJsonObject() : null;
            boolean given = sent != null && sent.has("lat") && sent.has("lon")
                    && (sent.get("lat").getAsDouble() != 0 || sent.get("lon").getAsDouble() != 0);
            // for a placed order the app sends no pickup: the client's orders waiting for a crew have theirs
            List<JsonObject> near = given ? Collections.singletonList(sent) : orders.waitingPickups(phoneOfToken(call.query.get("phone")));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject crew : crews.values()) {
                if ("free".equals(crew.get("state").getAsString())
                        && (group == null || group == crew.get("crew_group_id").getAsLong())
                        && (near.isEmpty() || nearest(crew, near) <= CREWS_NEAR_ADDRESS_M)) {
                    found.add(crew);
                }
            }
            found.sort((a, b) -> Double.compare(nearest(a, near), nearest(b, near)));
            for (JsonObject crew : found) {
                list.add(crewJson(crew, false, null));
            }
        }
        JsonObject data = new JsonObject();
        data.add("crews_info", list);
        return Answer.ok(data);
    }

    /** The crew's distance to the nearest of the points of its company (a point with no tm_key is of any). */
    private static double nearest(JsonObject crew, List<JsonObject> points) {
        double nearest = Double.MAX_VALUE;
        for (JsonObject point : points) {
            if (!point.has("tm_key") || point.get("tm_key").getAsString().equals(crew.get("_tm_key").getAsString())) {
                nearest = Math.min(nearest, distanceTo(crew, point));
            }
        }
        return nearest;
    }

    static double distanceTo(JsonObject crew, JsonObject point) {
        return distanceM(crew.get("lat").getAsDouble(), crew.get("lon").getAsDouble(),
                point.get("lat").getAsDouble(), point.get("lon").getAsDouble());
    }

    /**
     * A known crew, car or driver has a photo: a small PNG of the size asked for (at most 128 px a
     * side), drawn here in a colour of its id, sent as Base64 under "car_photo" or "driver_photo".
     */
    private Answer photo(Call call, String param, String field, int noPhotoCode) {
        long id = call.id(param);
        for (JsonObject crew : crews.values()) {
            if (crew.get(field).getAsLong() == id) {
                int width = (int) Math.max(1, Math.min(128, call.id("width")));
                int height = call.num("height") != null ? (int) Math.max(1, Math.min(128, call.id("height"))) : width;
                java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        image.setRGB(x, y, (int) (id * 0x2F4F7B) & 0xFFFFFF);
                    }
                }
                java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
                try {
                    javax.imageio.ImageIO.write(image, "png", png);
                } catch (java.io.IOException e) {
                    return Answer.error(noPhotoCode, "no photo");
                }
                JsonObject data = new JsonObject();
                data.addProperty(noPhotoCode == Answer.NO_DRIVER_PHOTO ? "driver_photo" : "car_photo",
                        java.util.Base64.getEncoder().encodeToString(png.toByteArray()));
                return Answer.ok(data);
            }
        }
        return Answer.error(Answer.UNKNOWN, "unknown " + param + " " + id);
    }

    // Promo codes: a known code still valid today gives its kind and bonus; others give no kind.

    private Answer promoStatus(Call call) {
        if (clientOfToken(call.str("phone")) == null) {
            return Answer.error(Answer.UNKNOWN, "unknown auth token");
        }
        String code = call.str("promo_code");
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        for (JsonElement item : promoCodes) {
            JsonObject promo = item.getAsJsonObject();
            if (promo.get("code").getAsString().equalsIgnoreCase(code)
                    && promo.get("valid_date").getAsString().compareTo(today) >= 0
                    && promo.get("trips_left").getAsInt() > 0) {
                JsonObject data = promo.deepCopy();
                data.remove("code");
                return Answer.ok(data);
            }
        }
        return Answer.ok(null);
    }

    // Helpers.

    static boolean isSet(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsBoolean();
    }

    private static void putText(JsonObject object, String key, String value) {
        if (value != null && !value.trim().isEmpty() && !"null".equals(value)) {
            object.addProperty(key, value.trim());
        }
    }

    /** A copy without the keys that begin with "_" (the stand-in's own). */
    static JsonElement publicCopy(JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                copy.add(publicCopy(item));
            }
            return copy;
        }
        if (!element.isJsonObject()) {
            return element.deepCopy();
        }
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            if (!entry.getKey().startsWith("_")) {
                copy.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return copy;
    }

    List<JsonObject> crewTypes(String tmKey) {
        List<JsonObject> list = new ArrayList<>();
        JsonObject company = company(tmKey);
        if (company != null) {
            for (JsonElement type : company.getAsJsonArray("crew_types")) {
                list.add(type.getAsJsonObject());
            }
        }
        return Collections.unmodifiableList(list);
    }

    JsonObject requirement(String tmKey, int id) {
        for (JsonElement item : company(tmKey).getAsJsonArray("requirements")) {
            if (item.getAsJsonObject().get("id").getAsInt() == id) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }
}
