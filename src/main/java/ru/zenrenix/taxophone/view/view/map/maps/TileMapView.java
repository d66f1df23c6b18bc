/*
 * Base for GoogleMapView variants that draw the map from a tile overlay supplied by the subclass's
 * getTileProvider. When the map is configured, it applies the raw map style and adds the overlay
 * at z-index 0, keeping its handle. On reattach, the old overlay's tile cache is cleared and the
 * handle dropped before the parent hook runs. Style failures and errors while clearing are logged,
 * not rethrown.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging.Logger;

/**
 * MapView на основе тайлов, например, OSM, Gis и т.д.
 */
public abstract class TileMapView extends GoogleMapView {
    protected TileOverlay tileOverlay;

    public TileMapView(Context context) {
        super(context);
    }

    protected void applyStyle(GoogleMap googleMap) {
        try {
            // setMapStyle returns false when the style cannot be parsed. A missing raw resource
            // throws NotFoundException instead.
            boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_map_style));
            if (!success) {
                final Logger logger = Logger.getInstance();
                logger.debug(TileMapView.class, "Style parsing failed");
            }
        } catch (Resources.NotFoundException e) {
            final Logger logger = Logger.getInstance();
            logger.logException(e);
        }
    }

    @Override
    public void onAttachedToWindowHook() {
        try {
            // Locks on the class object, so all tile map instances share one lock.
            synchronized (TileMapView.class) {
                if (tileOverlay != null) {
                    tileOverlay.clearTileCache();
                    tileOverlay = null;
                }
            }
        } catch (Throwable error) {
            final Logger logger = Logger.getInstance();
            logger.logException(error);
        }
        super.onAttachedToWindowHook();
    }

    @Override
    protected void onMapConfigured(GoogleMap googleMap) {
        applyStyle(googleMap);

        // The handle is kept so the next attach can clear this overlay's tile cache.
        tileOverlay = googleMap.addTileOverlay(
                new TileOverlayOptions()
                        .tileProvider(getTileProvider())
                        .zIndex(0.0f));
    }

    protected abstract TileProvider getTileProvider();
}
