// Part of the stand-in for the company's backend (taxi_caller_api), which can't be had here: an
// HTTP answer, mostly the company envelope {"code", "descr", "data"} where code 0 is success.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Answer {
    /** Codes of the envelope that the app tells apart. */
    static final int UNKNOWN = 100;
    static final int CODE_EXPIRED = 101;
    static final int WRONG_CODE = 102; // the code screen shows its error and offers a new code for it
    static final int TOO_MANY_ATTEMPTS = 103;
    static final int NO_ORDER = 104;
    static final int NO_CAR_PHOTO = 107;
    static final int CODE_LIMIT = 109;
    static final int BLOCKED = 117;
    static final int NO_DRIVER_PHOTO = 119;
    static final int APP_NOT_ALLOWED = 121;

    final int status;
    final JsonElement json;

    private Answer(int status, JsonElement json) {
        this.status = status;
        this.json = json;
    }

    static Answer ok(JsonObject data) {
        return envelope(0, "OK", data != null ? data : new JsonObject());
    }

    static Answer error(int code, String descr) {
        return envelope(code, descr, new JsonObject());
    }

    static Answer http(int status, JsonElement json) {
        return new Answer(status, json);
    }

    /** HTTP 404 with the reason phrase "Not Found": an unknown path, or a payment that does not exist. */
    static Answer notFound() {
        JsonObject error = new JsonObject();
        error.addProperty("status", "404");
        error.addProperty("title", "Not Found");
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return new Answer(404, body);
    }

    private static Answer envelope(int code, String descr, JsonObject data) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("descr", descr);
        body.add("data", data);
        return new Answer(200, body);
    }
}
