/*
 * Fetches crew lists and crew photos from the backend API and exposes the lists as one-shot or
 * polling RxJava streams. Request bodies are built from state held by the singleton managers: the
 * order draft or current order, the selected crew type and group, and the chosen requirements.
 * Every loader calls the API synchronously, reads the `code`/`data` envelope, and reports failure
 * by throwing `IOException`. Each stream then runs the result through `filterAvailableCrews`.
 * Track loading also writes the request duration and a last-update token into `CrewCache`. The
 * photo methods report their result by setting a field on the `Crew` they are given.
 */
package ru.zenrenix.taxophone.crewloading;

import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.c.c.auth.AuthCodeTimer.CodeLimitException;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.orders.json.OrderJsonUtils;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.AllCrewsType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crews_provider.models.AvailableCrewInfoRequest;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewEvent;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.DateFormatUtils;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.LocationUtils;

public class CrewLoader {
    /**
     * Wraps an order id as `{"order_id": id}`, the body that `loadCrewsInfoForOrder` sends; a null
     * return makes that caller skip the request.
     */
    @Nullable
    private static JsonObject buildOrderIdJson(long orderId) {
        try {
            JsonObject orderIdJson = new JsonObject();
            orderIdJson.addProperty("order_id", orderId);
            return orderIdJson;
        } catch (JsonSyntaxException e) { // Недостижимо
            Logger.getInstance().logException(e);
        }

        return null;
    }

    /**
     * Builds the body for the available-crews request. The draft fields (client id, addresses,
     * source time, now-flag, comment) are filled only when a draft exists. The group id is filled
     * only when `sendGroup` is true, `canSendCrewGroup` agrees, and a specific type rather than
     * `AllCrewsType` is selected. The object is serialized, re-parsed to a `JsonObject`, and then
     * extended with requirement attributes.
     */
    private static JsonObject buildAvailableCrewsRequest(boolean sendGroup) {
        CrewManager crewManager = CrewManager.getInstance();
        RequirementsManager requirementsManager = RequirementsManager.getInstance();
        AvailableCrewInfoRequest body = new AvailableCrewInfoRequest();

        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        CrewType crewType = crewManager.getSelectedCrewType();
        // The pattern gives 14 digits from year to second. `Locale.ENGLISH` keeps the digits ASCII
        // whatever the device locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        // With no draft, the body carries at most the group id and the attributes, because every
        // draft-derived field stays unset.
        if (orderDraft != null) {
            ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
            if (clientInfo != null) {
                body.clientId = clientInfo.getId();
            }
            body.addresses = buildAddresses();
            // `buildAddresses` prefers the current order's stops and reads the draft only when
            // there is no current order, so these addresses may not come from this draft.
            body.sourceTime = dateFormat.format(orderDraft.getSourceTime());
            body.sourceTimeIsNow = orderDraft.isSourceTimeNow();
            body.comment = orderDraft.getComment();
        }

        // Selecting `AllCrewsType` means no single group is chosen, so no group id is sent.
        if (crewType != null && !(crewType instanceof AllCrewsType)) {
            if (sendGroup && canSendCrewGroup()) {
                body.crewGroupId = crewType.getGroupId();
            }
        }

        // Passing modifiers replaces Gson's default transient/static exclusion, so final fields
        // are also left out of the JSON. The same configuration is used for every parse in this
        // class.
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        // The round trip through a string yields a mutable `JsonObject`, which `putRequirements`
        // needs so it can add keys that `AvailableCrewInfoRequest` does not declare.
        JsonElement jsonElement = JsonParser.parseString(gson.toJson(body));
        JsonObject jsonObject = jsonElement.getAsJsonObject();

        if (crewType != null && !(crewType instanceof AllCrewsType)) {
            // Добавляем атрибуты выбранной команды
            List<Requirement> requirements = requirementsManager.getSelectedRequirements(crewType, false, false);
            // Falls back to the type's default requirements when the user picked none, so the
            // attributes key is still filled.
            if (requirements == null || requirements.isEmpty()) {
                requirements = requirementsManager.getDefaultRequirements(crewType);
            }

            jsonObject = OrderJsonUtils.putRequirements(jsonObject, requirements, "attribute_values", null, false);
        }

        return jsonObject;
    }

    /**
     * Returns the route as `AddressAfterCreating` objects. It uses the current order's stops if an
     * order exists, and otherwise converts the draft's addresses. A null or empty source list
     * yields one blank address, so the request still has a first point. Null entries are skipped,
     * so a list made up only of nulls gives an empty result.
     */
    private static List<AddressAfterCreating> buildAddresses() {
        OrderManager orderManager = OrderManager.getInstance();
        List<AddressAfterCreating> addresses = new ArrayList<>();

        Order order = orderManager.getCurrentOrder();
        if (order != null) {
            List<AddressAfterCreating> afterAddresses = order.getStops();
            // Here the blank is added straight to the result and the loop runs over a fresh empty
            // list.
            if (afterAddresses == null) {
                afterAddresses = new ArrayList<>(1);
                addresses.add(new AddressAfterCreating());
            } else if (afterAddresses.isEmpty()) {
                addresses.add(new AddressAfterCreating());
            }

            for (AddressAfterCreating address : afterAddresses) {
                if (address == null) {
                    continue;
                }

                addresses.add(address);
            }
        }
        else {
            OrderDraft orderDraft = orderManager.getOrderDraft();
            // There is no null check on the draft here; the only caller reaches this method only
            // after confirming the draft is non-null.
            List<AddressBeforeCreating> beforeAddresses = orderDraft.getAddresses();
            if (beforeAddresses == null) {
                beforeAddresses = new ArrayList<>(1);
                beforeAddresses.add(new AddressBeforeCreating());
            } else if (beforeAddresses.isEmpty()) {
                // An empty draft list gets a blank added to the list that `getAddresses()`
                // returned.
                beforeAddresses.add(new AddressBeforeCreating());
            }

            for (AddressBeforeCreating address : beforeAddresses) {
                if (address == null) {
                    continue;
                }

                AddressAfterCreating addressAfterCreating = new AddressAfterCreating(address);
                addresses.add(addressAfterCreating);
            }
        }

        return addresses;
    }

    /**
     * Decides whether the selected group's id may be sent. It returns true when no group is
     * selected, when the type list is null or empty, or when the group has exactly one type. With
     * two or more types it returns false only if the first one `isAnyOfGroup()`. For example, a
     * group of three types whose first entry is any-of-group omits the group id.
     */
    private static boolean canSendCrewGroup() {
        CrewManager crewManager = CrewManager.getInstance();

        CrewTypeGroup group = crewManager.getSelectedCrewTypeGroup();
        if (group != null) {
            List<CrewType> crewTypes = group.getCrewTypes();

            if (crewTypes != null && crewTypes.isEmpty()) {
                return true;
            }

            if (crewTypes != null && crewTypes.size() == 1) {
                return true;
            }

            if (crewTypes != null) {
                CrewType nullableCrewType = crewTypes.get(0);
                if (nullableCrewType != null && nullableCrewType.isAnyOfGroup()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Performs a blocking call and returns the raw crew list. Code 0 returns the parsed
     * `crews_info` array, and code 109 throws `CodeLimitException`. Every other outcome ends in
     * `IOException`: an unsuccessful or null response, a null body, any other code, or a Gson or
     * `IllegalStateException` error, which is logged first.
     */
    @NonNull
    private static List<Crew> loadAvailableCrews(boolean sendGroup) throws IOException {
        ZenreNixApi zenreNixApi = ZenreNixApi.getInstance();

        String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        JsonObject body = buildAvailableCrewsRequest(sendGroup);

        Response<JsonObject> response = zenreNixApi.getCrewsInfo(phoneNumber, body);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseJson = response.body();
                // This `IOException` is not of a type the catch below handles, so it leaves the
                // method directly.
                if (responseJson == null) {
                    throw new IOException();
                }

                int code = responseJson.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = responseJson.get("data").getAsJsonObject();
                    JsonArray jsonCrews = data.get("crews_info").getAsJsonArray();
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();

                    // The anonymous `TypeToken` subclass keeps the generic element type, so Gson
                    // builds `Crew` objects instead of maps.
                    return gson.fromJson(jsonCrews, new TypeToken<ArrayList<Crew>>(){}.getType());
                } else if (code == 109) {
                    throw new CodeLimitException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * Stores, as the `CrewCache` token, the earliest of the crews' last-event update times. Take
     * two crews whose last events are at minute 10 and minute 5. The first iteration stores 10,
     * then `10.compareTo(5) > 0` replaces it with 5, and minute 5 is saved. Nothing is written if
     * no crew yields a time.
     */
    private static void saveLastUpdateTime(@Nullable List<Crew> crews) {
        if (crews == null) {
            return;
        }

        Date lastUpdateTime = null;
        for (Crew crew : crews) {
            if (crew == null) {
                // A null crew ends the scan, so crews after it are not considered.
                break;
            }

            Queue<CrewEvent> events = crew.getEvents();
            LinkedList<CrewEvent> eventsList;
            try {
                // Only `LinkedList` queues are read, because `getLast()` is needed; any other
                // `Queue` implementation is skipped through the `ClassCastException`.
                eventsList = (LinkedList<CrewEvent>) events;
            } catch (ClassCastException e) {
                continue;
            }

            if (eventsList.size() <= 0) {
                continue;
            }

            CrewEvent lastEvent = eventsList.getLast();
            if (lastEvent != null) {
                Date eventUpdateTime = lastEvent.getUpdateTime();

                if (lastUpdateTime == null || lastUpdateTime.compareTo(eventUpdateTime) > 0) {
                    lastUpdateTime = eventUpdateTime;
                }
            } else {
                continue;
            }
        }

        if (lastUpdateTime != null) {
            String token = DateFormatUtils.formatDate(lastUpdateTime);
            CrewCache.getInstance().setToken(token);
        }
    }

    /**
     * Returns a new, never-null list without null crews, without crews whose group id
     * `CrewManager` lists as excluded, and without crews in state `"on_break"`. A null input gives
     * an empty list.
     */
    @NonNull
    private static List<Crew> filterAvailableCrews(@Nullable List<Crew> crews) {
        List<Integer> lostCrews = CrewManager.getInstance().getExcludedCrewGroupIds();
        List<Crew> availableCrews = new ArrayList<>();

        if (crews != null) {
            for (Crew crew : crews) {
                if (crew == null) {
                    continue;
                }

                if (lostCrews.contains(crew.getCrewGroupId())) {
                    continue;
                }

                if (crew.getState().equals("on_break")) {
                    continue;
                }

                availableCrews.add(crew);
            }
        }

        return availableCrews;
    }

    /**
     * Emits a single filtered list. The blocking load runs on whatever thread subscribes, and any
     * exception from it arrives as `onError`.
     */
    @NonNull
    public static Single<List<Crew>> observeCrews() {
        return Single.fromCallable(() -> {
            return loadAvailableCrews(true);
        }).map(crews -> {
            return filterAvailableCrews(crews);
        });
    }

    /**
     * Ticks immediately and then every 30 s on RxJava's computation scheduler, reloading with the
     * group id allowed. An exception thrown by the load inside `map` ends the stream, so there are
     * no further polls after the first failure. `defer` builds a fresh timer for each subscriber.
     */
    @NonNull
    public static Flowable<List<Crew>> observeAvailableCrews() {
        return Flowable.defer(() ->
                Flowable.interval(0, 30000, TimeUnit.MILLISECONDS)
                        .map(ignored -> loadAvailableCrews(true)))
                .map(crews -> filterAvailableCrews(crews));
    }

    /**
     * Polls every 30 s for the crews of the current order. The loader throws when there is no
     * order with a positive id, so the stream errors out then.
     */
    @NonNull
    public static Flowable<List<Crew>> observeCrewsInfo() {
        return Flowable.defer(() ->
                Flowable.interval(0, 30000, TimeUnit.MILLISECONDS)
                        .map(ignored -> loadCrewsInfoForOrder()))
                .map(crews -> filterAvailableCrews(crews));
    }

    /**
     * Same as the 30 s poll, but at 60 s intervals and with `sendGroup` false, so the request
     * never carries a crew group id.
     */
    @NonNull
    public static Flowable<List<Crew>> observeCrewsEveryMinute() {
        return Flowable.defer(() ->
                Flowable.interval(0, 60000, TimeUnit.MILLISECONDS)
                        .map(ignored -> loadAvailableCrews(false)))
                .map(crews -> filterAvailableCrews(crews));
    }

    /**
     * The period is read from `CrewCache` once, when this method is called, because there is no
     * `defer`. A later change to the interval affects only streams created afterwards.
     */
    @NonNull
    public static Flowable<List<Crew>> observeCrewTracks() {
        return Flowable.interval(0, CrewCache.getInstance().getTracksUpdateInterval(), TimeUnit.MILLISECONDS)
                .map(ignored -> loadCrewTracks())
                .map(crews -> filterAvailableCrews(crews));
    }

    /**
     * Loads crew tracks since the cached last-update token, near the last known location and
     * within the cached radius when one is set. It records the request duration, and converts each
     * `CrewInfo` to a `Crew` while dropping duplicates. It stores the new last-update token before
     * returning. Any failure, including a nonzero code, ends in `IOException`.
     */
    @NonNull
    private static List<Crew> loadCrewTracks() throws IOException {
        ZenreNixApi zenreNixApi = ZenreNixApi.getInstance();

        String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        String groupToken = GroupManager.getInstance().getActiveSectionName();
        // A radius of zero or less is sent as null; latitude and longitude are likewise null when
        // no location is known.
        Double tracksRadius = CrewCache.getInstance().getTracksRadius() > 0 ? CrewCache.getInstance().getTracksRadius() : null;
        String lastUpdateToken = CrewCache.getInstance().getLastUpdateToken();
        Location location = LocationUtils.getLastLocation(false);
        Double latitude = location != null ? location.getLatitude() : null;
        Double longitude = location != null ? location.getLongitude() :  null;
        long requestStartTime = System.currentTimeMillis();

        String currentTime = DateUtils.getCurrentTime();
        Response<JsonObject> response = zenreNixApi.getCrewsTracks(groupToken, phoneNumber, lastUpdateToken, tracksRadius, longitude, latitude, currentTime);

        long requestEndTime = System.currentTimeMillis();
        // The duration is stored in milliseconds before the response is checked, so failed
        // responses also update it.
        CrewCache.getInstance().setTimeout(requestEndTime - requestStartTime);

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseJson = response.body();
                if (responseJson == null) {
                    throw new IOException("response или response.body null");
                }

                int code = responseJson.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = responseJson.get("data").getAsJsonObject();
                    JsonArray jsonCrews = data.get("crews_tracks").getAsJsonArray();
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                    List<CrewInfo> crewsInfo = gson.fromJson(jsonCrews, new TypeToken<ArrayList<CrewInfo>>(){}.getType());

                    List<Crew> crews = new ArrayList<>();
                    for (CrewInfo crewInfo : crewsInfo) {
                        Crew crew = new Crew(crewInfo);
                        // Duplicates are decided by `Crew.equals`. The check scans the list for
                        // each item, so the cost grows with the square of the crew count.
                        if (!crews.contains(crew)) {
                            crews.add(crew);
                        }
                    }

                    // `saveLastUpdateTime` receives a read-only view, while the caller gets the
                    // modifiable list.
                    List<Crew> unmodifiable = Collections.unmodifiableList(crews);
                    saveLastUpdateTime(unmodifiable);

                    return crews;
                }
            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }

        throw new IOException("response или response.body null");
    }

    /**
     * Loads crew info for the current order only. With no order, an order id of 0 or less, or a
     * null phone number, no request is made and the method throws `IOException`. Unlike
     * `loadAvailableCrews`, code 109 gets no special handling: every nonzero code ends in
     * `IOException`.
     */
    @NonNull
    private static List<Crew> loadCrewsInfoForOrder() throws IOException {
        ZenreNixApi zenreNixApi = ZenreNixApi.getInstance();

        String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        Order order = OrderManager.getInstance().getCurrentOrder();
        long orderId = order != null ? order.getOrderId() : 0;
        JsonObject body = null;
        if (orderId > 0) {
            body = buildOrderIdJson(orderId);
        }

        Response<JsonObject> response = null;
        if (phoneNumber != null && body != null) {
            response = zenreNixApi.getCrewsInfo(phoneNumber, body);
        }

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseJson = response.body();
                if (responseJson == null) {
                    throw new IOException();
                }

                int code = responseJson.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = responseJson.get("data").getAsJsonObject();
                    JsonArray jsonCrews = data.get("crews_info").getAsJsonArray();
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();

                    return gson.fromJson(jsonCrews, new TypeToken<ArrayList<Crew>>(){}.getType());
                }
            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * Requests a car photo keyed by the crew's own id, and sets it on the crew instead of
     * returning it. The crew's photo becomes the encoded image when the code is 0 and the image is
     * non-empty, or `"No photo"` when the code is 107. It becomes null in every other case,
     * including an empty image string or a parse error.
     */
    public static void loadCarPhotoAsync(@NonNull Crew crew, int width, int height) {
        ZenreNixApi zenreNixApi = ZenreNixApi.getInstance();

        String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        String crewId = String.valueOf(crew.getId());
        Response<JsonObject> response = zenreNixApi.getCrewCarPhoto(phoneNumber, crewId, width, height);

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseJson = response.body();
                if (responseJson == null) {
                    crew.setCarPhoto(null);
                    return;
                }

                int code = responseJson.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = responseJson.get("data").getAsJsonObject();
                    String encodedImage = data.get("car_photo").getAsString();

                    if (!TextUtils.isEmpty(encodedImage)) {
                        crew.setCarPhoto(encodedImage);
                        return;
                    }
                } else if (code == 107) {
                    // The `"No photo"` marker is distinct from null: it records that the server
                    // answered that there is no photo, while null covers failures and empty data.
                    crew.setCarPhoto("No photo");
                    return;
                }
            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }

        crew.setCarPhoto(null);
    }

    /**
     * Same flow as `loadCarPhotoAsync`, but it calls the car-photo endpoint with `getCarId()`
     * rather than `getId()`. It returns the same crew instance, so it can be used inside a `map`.
     */
    public static Crew loadCarPhoto(@NonNull Crew crew, int width, int height) {
        ZenreNixApi zenreNixApi = ZenreNixApi.getInstance();

        String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        String crewId = String.valueOf(crew.getCarId());
        Response<JsonObject> response = zenreNixApi.getCarPhoto(phoneNumber, crewId, width, height);

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseJson = response.body();
                if (responseJson == null) {
                    crew.setCarPhoto(null);
                    return crew;
                }

                int code = responseJson.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = responseJson.get("data").getAsJsonObject();
                    String encodedImage = data.get("car_photo").getAsString();

                    if (!TextUtils.isEmpty(encodedImage)) {
                        crew.setCarPhoto(encodedImage);
                        return crew;
                    }
                } else if (code == 107) {
                    crew.setCarPhoto("No photo");
                    return crew;
                }
            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }

        crew.setCarPhoto(null);
        return crew;
    }

    /**
     * Requests a driver photo by `getDriverId()` with only a width, and returns the same crew. The
     * crew's driver photo becomes the encoded image on code 0 with a non-empty string, or `"No
     * photo"` on code 119. It is null in every other case.
     */
    public static Crew loadDriverPhoto(@NonNull Crew crew, int width) {
        ZenreNixApi zenreNixApi = ZenreNixApi.getInstance();

        String phoneNumber = AuthManager.getInstance().getPhoneNumber();
        String crewId = String.valueOf(crew.getDriverId());
        Response<JsonObject> response = zenreNixApi.getDriverPhoto(phoneNumber, crewId, width);

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseJson = response.body();
                if (responseJson == null) {
                    crew.setDriverPhoto(null);
                    return crew;
                }

                int code = responseJson.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = responseJson.get("data").getAsJsonObject();
                    String encodedImage = data.get("driver_photo").getAsString();

                    if (!TextUtils.isEmpty(encodedImage)) {
                        crew.setDriverPhoto(encodedImage);
                        return crew;
                    }
                } else if (code == 119) {
                    crew.setDriverPhoto("No photo");
                    return crew;
                }
            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }

        crew.setDriverPhoto(null);
        return crew;
    }
}
