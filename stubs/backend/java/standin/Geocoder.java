// Part of the stand-in for the servers the app calls, which can't be had here: the Yandex geocoder
// (GET .../1.x/?geocode=...&format=json). It answers from the small address list "addresses" of
// backend-data.json: reverse geocoding (geocode="lon,lat", with ll, spn and rspn=1 limiting the
// answer to the span around the point) lists the addresses there, nearest first; forward geocoding
// (geocode=text) lists those whose name and description hold every word of the text. The answer
// has the geocoder's JSON shape: response.GeoObjectCollection.featureMember[].GeoObject.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Of the query this stub reads only geocode, ll, spn and rspn. Unlike the Yandex geocoder, it
 * needs no apikey and answers in JSON even without format=json, where the service's default is
 * XML. It also ignores lang, kind, results and skip, so every match comes back in one answer.
 */
final class Geocoder {
    static final String PATH = "/1.x/";

    private final JsonArray addresses;

    private Geocoder(JsonArray addresses) {
        this.addresses = addresses;
    }

    static Geocoder load() throws IOException {
        try (InputStream in = Geocoder.class.getResourceAsStream("/backend-data.json")) {
            if (in == null) {
                throw new IOException("backend-data.json is not on the class path");
            }
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return new Geocoder(data.has("addresses") ? data.getAsJsonArray("addresses") : new JsonArray());
        }
    }

    Answer answer(Map<String, String> query) {
        String geocode = query.get("geocode");
        if (geocode == null || geocode.trim().isEmpty()) {
            return Answer.http(400, error("Missing geocode parameter"));
        }
        double[] point = pair(geocode);
        List<JsonObject> found = new ArrayList<>();
        if (point != null) {
            double[] span = "1".equals(query.get("rspn")) ? pair(query.getOrDefault("spn", "")) : null;
            double[] centre = query.containsKey("ll") && pair(query.get("ll")) != null ? pair(query.get("ll")) : point;
            for (JsonElement item : addresses) {
                JsonObject address = item.getAsJsonObject();
                if (span == null || (Math.abs(address.get("lon").getAsDouble() - centre[0]) <= span[0] / 2
                        && Math.abs(address.get("lat").getAsDouble() - centre[1]) <= span[1] / 2)) {
                    found.add(address);
                }
            }
            found.sort(Comparator.comparingDouble(a -> Backend.distanceM(point[1], point[0],
                    a.get("lat").getAsDouble(), a.get("lon").getAsDouble())));
        } else {
            // The Yandex geocoder matches text loosely and, with rspn=1, searches only inside ll
            // and spn. This stub keeps just the addresses whose text holds each word as a
            // substring, and it applies no span to text queries.
            String[] words = geocode.toLowerCase(Locale.ROOT).split("[\\s,]+");
            for (JsonElement item : addresses) {
                String text = (name(item.getAsJsonObject()) + ", " + description(item.getAsJsonObject())).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : words) {
                    all &= text.contains(word);
                }
                if (all) {
                    found.add(item.getAsJsonObject());
                }
            }
        }
        return Answer.http(200, collection(geocode, found));
    }

    /** "a,b" as two numbers, or null. */
    private static double[] pair(String text) {
        String[] parts = text.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String name(JsonObject address) {
        return address.get("street").getAsString() + ", " + address.get("house").getAsString();
    }

    private static String description(JsonObject address) {
        return address.get("locality").getAsString() + ", " + address.get("country").getAsString();
    }

    private static JsonObject collection(String request, List<JsonObject> found) {
        JsonArray members = new JsonArray();
        for (JsonObject address : found) {
            JsonArray components = new JsonArray();
            for (String kind : new String[]{"country", "locality", "street", "house"}) {
                JsonObject component = new JsonObject();
                component.addProperty("kind", kind);
                component.addProperty("name", address.get(kind).getAsString());
                components.add(component);
            }
            JsonObject formatted = new JsonObject();
            formatted.addProperty("formatted", description(address) + ", " + name(address));
            formatted.add("Components", components);
            JsonObject meta = new JsonObject();
            meta.addProperty("kind", "house");
            meta.addProperty("text", formatted.get("formatted").getAsString());
            meta.addProperty("precision", "exact");
            meta.add("Address", formatted);
            JsonObject metaData = new JsonObject();
            metaData.add("GeocoderMetaData", meta);
            JsonObject pos = new JsonObject();
            pos.addProperty("pos", address.get("lon").getAsDouble() + " " + address.get("lat").getAsDouble());
            JsonObject geoObject = new JsonObject();
            geoObject.add("metaDataProperty", metaData);
            geoObject.addProperty("name", name(address));
            geoObject.addProperty("description", description(address));
            geoObject.add("Point", pos);
            JsonObject member = new JsonObject();
            member.add("GeoObject", geoObject);
            members.add(member);
        }
        JsonObject responseMeta = new JsonObject();
        responseMeta.addProperty("request", request);
        responseMeta.addProperty("found", String.valueOf(found.size()));
        responseMeta.addProperty("results", "10");
        JsonObject collectionMeta = new JsonObject();
        collectionMeta.add("GeocoderResponseMetaData", responseMeta);
        JsonObject collection = new JsonObject();
        collection.add("metaDataProperty", collectionMeta);
        collection.add("featureMember", members);
        JsonObject response = new JsonObject();
        response.add("GeoObjectCollection", collection);
        JsonObject body = new JsonObject();
        body.add("response", response);
        return body;
    }

    private static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("statusCode", 400);
        body.addProperty("error", "Bad Request");
        body.addProperty("message", message);
        return body;
    }
}
