/*
 * Callback that only keeps its owning GoogleMapView and declares no methods of its own.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import ru.zenrenix.taxophone.view.view.base.CallbackHost;

public final class MapViewListenerAdapter implements CallbackHost.Callback {
    public final GoogleMapView owner;

    public MapViewListenerAdapter(GoogleMapView owner) {
        this.owner = owner;
    }
}
