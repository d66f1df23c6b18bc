package ru.zenrenix.taxophone.view.view.mapping.factory;

import android.content.Context;

import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;
import ru.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import ru.zenrenix.taxophone.view.view.map.maps.CustomTileMapView;
import ru.zenrenix.taxophone.view.view.map.maps.GisTileMapView;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.OsmTileMapView;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;

/**
 * Creates the map of the provider the company chose (server option map_type), ready to be added
 * to a screen.
 */
public class MapViewFactory {

    /**
     * The listener may be null for maps that only show things. A screen that edits a favourite
     * address picks it under the pin, so its map geocodes the camera position; so does the main
     * screen's map, where the pin sets the order's addresses.
     */
    public AbstractMapView create(Context context, AbstractMapView.MapListener listener) {
        MapSettings.MapProvider provider = MapSettings.getInstance().getMapProvider();
        AbstractMapView mapView;
        switch (provider) {
            case GOOGLE:
            case GOOGLE_SATELLITE:
                mapView = new GoogleMapView(context);
                break;
            case OSM:
                mapView = new OsmTileMapView(context);
                break;
            case DOUBLE_GIS:
                mapView = new GisTileMapView(context);
                break;
            case CUSTOM:
                mapView = new CustomTileMapView(context);
                break;
            default:
                mapView = new YandexMapView(context);
                break;
        }
        mapView.setMapType(provider);
        mapView.setListener(listener);
        if (listener instanceof SuggestedAddressesView.FavoriteAddressEditListener) {
            mapView.setDisplayType(AbstractMapView.DisplayType.FAVORITE_ADDRESS);
            mapView.setShouldUseGeocoding(true);
        } else {
            mapView.setDisplayType(AbstractMapView.DisplayType.CREATE_ORDER);
            mapView.setShouldUseGeocoding(listener instanceof MainMenuView.MainMenuListener);
        }
        mapView.initMapViews();
        mapView.markUserInteracted();
        return mapView;
    }
}
