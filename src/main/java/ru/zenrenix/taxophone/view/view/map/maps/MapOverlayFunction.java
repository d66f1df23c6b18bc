/*
 * RxJava Function that takes an AddressBeforeCreating, runs the map controller's geocodeAndApply
 * with the stored GeocodeRequest, and passes the same address downstream. Input of any other type
 * throws ClassCastException at the cast.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.location.geocoding.GeocodeRequest;

public final class MapOverlayFunction implements Function {
    public final AbstractMapView mapController;
    public final GeocodeRequest mapData;

    public MapOverlayFunction(AbstractMapView mapController, GeocodeRequest mapData) {
        this.mapController = mapController;
        this.mapData = mapData;
    }

    @Override
    public final Object apply(Object obj) {
        AbstractMapView mapController = this.mapController;
        GeocodeRequest mapData = this.mapData;

        AddressBeforeCreating address = (AddressBeforeCreating) obj;
        mapController.geocodeAndApply(mapData, address);

        return address;
    }
}
