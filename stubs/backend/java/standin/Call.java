// Part of the stand-in for the company's backend (taxi_caller_api), which can't be had here: one
// request as the stand-in reads it, with its values looked up in the query first and then in the
// JSON body.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class Call {
    /** The path under /taxi_caller_api/v1/, e.g. "get_options" or "special_transport/get_services". */
    final String name;
    final Map<String, String> query;
    final JsonObject body;
    private final HttpExchange exchange;

    private Call(String name, Map<String, String> query, JsonObject body, HttpExchange exchange) {
        this.name = name;
        this.query = query;
        this.body = body;
        this.exchange = exchange;
    }

    /** A call made by a control call of the stand-in, as the app would make it. */
    static Call of(String name, Map<String, String> query, JsonObject body) {
        return new Call(name, query, body, null);
    }

    static Call read(HttpExchange exchange, String name) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        JsonElement parsed = text.isEmpty() ? null : JsonParser.parseString(text);
        JsonObject body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        return new Call(name, query, body, exchange);
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The value as text; null when absent or JSON null. */
    String str(String key) {
        String value = query.get(key);
        if (value != null) {
            return value;
        }
        JsonElement element = body.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    Double num(String key) {
        String value = str(key);
        try {
            return value == null || value.trim().isEmpty() ? null : Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    long id(String key) {
        Double value = num(key);
        return value != null ? value.longValue() : 0L;
    }

    boolean flag(String key) {
        String value = str(key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    JsonArray array(String key) {
        JsonElement element = body.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }
}
