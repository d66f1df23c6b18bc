package ru.zenrenix.taxophone.core.address;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import retrofit2.Call;
import retrofit2.Response;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.yandex.YandexGeocoder;
import ru.zenrenix.taxophone.core.address.model.AddressModel;
import ru.zenrenix.taxophone.core.address.provider.AddressProvider;
import ru.zenrenix.taxophone.core.config.CostEstimateRepository;
import ru.zenrenix.taxophone.core.location.geocoding.GeocodeRequest;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.map.prefs.MapPrefs;

/**
 * State of the address search: the text typed, the results of the geocoder for it, the address
 * picked from them, and the reverse geocoding of the map pin.
 */
public class AddressStore {

    /**
     * Server option with "host:port" of a separate address service (see ServiceAddressInterceptor).
     */
    private static final String HOST_PORT_OPTION = "address_service_host_port";

    /**
     * Searches start from this many characters.
     */
    private static final int MIN_SEARCH_LENGTH = 3;

    /**
     * Span of the reverse-geocoding area around the point, degrees of longitude and latitude.
     */
    private static final String REVERSE_SPAN = "0.005,0.005";

    private static AddressStore instance;

    private final BehaviorSubject<List<AddressModel>> searchResults =
            BehaviorSubject.createDefault(Collections.<AddressModel>emptyList());

    private String searchText;

    private AddressModel selectedAddress;

    private volatile boolean requesting;

    private volatile boolean searching;

    private Call<JsonObject> trackedCall;

    private Disposable searchDisposable;

    public static synchronized AddressStore getInstance() {
        if (instance == null) {
            instance = new AddressStore();
        }
        return instance;
    }

    /**
     * While an address picked from the search is kept, the map leaves the camera alone.
     */
    public boolean isLocked() {
        return selectedAddress != null;
    }

    /**
     * The address comes from the map pin: nothing typed and nothing picked.
     */
    public boolean isReady() {
        return TextUtils.isEmpty(searchText) && selectedAddress == null;
    }

    /**
     * A geocoding of the pin or a search is running.
     */
    public boolean isBusy() {
        return requesting || searching;
    }

    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    /**
     * Geocoding needs the geocoder key.
     */
    public boolean isEnabled() {
        return !TextUtils.isEmpty(getApiKey());
    }

    public String getApiKey() {
        return TaxophoneApplication.instance().getString(R.string.yandex_map_key);
    }

    public String getHostPort() {
        String hostPort = CostEstimateRepository.getInstance().getString(HOST_PORT_OPTION);
        return hostPort != null ? hostPort : "";
    }

    public boolean isHostPortEnabled() {
        return !TextUtils.isEmpty(getHostPort());
    }

    /**
     * The point lies within radius_of_taxi_service (km) of the map's default position; a radius of
     * 0 or less means no limit.
     */
    public boolean isInServiceArea(LatLng point) {
        if (point == null) {
            return false;
        }
        int radius = MapPrefs.getTaxiServiceRadius();
        if (radius <= 0) {
            return true;
        }
        float[] distance = new float[1];
        Location.distanceBetween(MapSettings.getInstance().getLatitude(), MapSettings.getInstance().getLongitude(),
                point.latitude, point.longitude, distance);
        return distance[0] <= radius * 1000f;
    }

    public boolean containsLocation(LatLng point) {
        return isInServiceArea(point);
    }

    /**
     * Keeps the reverse-geocoding call in flight, so a newer request can cancel it.
     */
    public synchronized void trackCall(Call<JsonObject> call) {
        if (trackedCall != null && trackedCall != call) {
            trackedCall.cancel();
        }
        trackedCall = call;
    }

    /**
     * The text is about to change: the running search and geocoding are dropped.
     */
    public synchronized void beforeSearchTextChange() {
        if (trackedCall != null) {
            trackedCall.cancel();
            trackedCall = null;
        }
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }
        searching = false;
    }

    /**
     * A new query: an address picked before is dropped, and from three characters on the geocoder
     * is asked. null or "" clears the results.
     */
    public synchronized void setSearchText(String text) {
        searchText = text;
        selectedAddress = null;
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }
        if (text == null || text.trim().length() < MIN_SEARCH_LENGTH) {
            searching = false;
            searchResults.onNext(Collections.<AddressModel>emptyList());
            return;
        }
        searching = true;
        final String query = text.trim();
        searchDisposable = Single.fromCallable(() -> parse(YandexGeocoder.getInstance().forwardGeocode(query)))
                .subscribeOn(Schedulers.io())
                .subscribe(this::onSearchResults, this::onSearchError);
    }

    public String getSearchText() {
        return searchText;
    }

    public Observable<List<AddressModel>> observeSearchResults() {
        return searchResults;
    }

    public AddressModel getSelectedAddress() {
        return selectedAddress;
    }

    public void setSelectedAddress(AddressModel selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    /**
     * Reverse geocoding of a map point; the nearest address comes first. Emits an empty list when
     * the geocoder finds nothing.
     */
    public Single<List<AddressModel>> geocode(GeocodeRequest request) {
        return Single.fromCallable(() -> {
            String point = String.format(Locale.US, "%f,%f", request.getLongitude(), request.getLatitude());
            return parse(YandexGeocoder.getInstance().reverseGeocode(point, point, REVERSE_SPAN));
        });
    }

    private void onSearchResults(List<AddressModel> results) {
        searching = false;
        searchResults.onNext(results);
    }

    private void onSearchError(Throwable throwable) {
        searching = false;
        Logger.getInstance().logException(throwable);
        searchResults.onNext(Collections.<AddressModel>emptyList());
    }

    /**
     * Reads response.GeoObjectCollection.featureMember[].GeoObject of a geocoder answer: name,
     * description, Point.pos ("lon lat") and the house from the address components.
     */
    private static List<AddressModel> parse(Response<JsonObject> response) {
        List<AddressModel> result = new ArrayList<>();
        if (response == null || !response.isSuccessful() || response.body() == null) {
            return result;
        }
        try {
            JsonArray members = response.body().getAsJsonObject("response")
                    .getAsJsonObject("GeoObjectCollection")
                    .getAsJsonArray("featureMember");
            for (JsonElement member : members) {
                JsonObject geoObject = member.getAsJsonObject().getAsJsonObject("GeoObject");
                String name = getString(geoObject, "name");
                String description = getString(geoObject, "description");
                String[] pos = geoObject.getAsJsonObject("Point").get("pos").getAsString().split(" ");
                double longitude = Double.parseDouble(pos[0]);
                double latitude = Double.parseDouble(pos[1]);
                result.add(new AddressModel(name, description, findHouse(geoObject), latitude, longitude,
                        AddressProvider.ProviderType.YANDEX));
            }
        } catch (RuntimeException e) {
            Logger.getInstance().logException(e);
        }
        return result;
    }

    private static String findHouse(JsonObject geoObject) {
        try {
            JsonArray components = geoObject.getAsJsonObject("metaDataProperty")
                    .getAsJsonObject("GeocoderMetaData")
                    .getAsJsonObject("Address")
                    .getAsJsonArray("Components");
            for (JsonElement component : components) {
                JsonObject item = component.getAsJsonObject();
                if ("house".equals(getString(item, "kind"))) {
                    return getString(item, "name");
                }
            }
        } catch (RuntimeException ignored) {
            // No address components: the house stays unknown.
        }
        return null;
    }

    private static String getString(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && !element.isJsonNull() ? element.getAsString() : null;
    }
}
