/*
 * Tile map view whose overlay uses a CacheableTileProvider named "osm" with 512 by 512 tiles. A
 * new provider is built on each request.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import com.google.android.gms.maps.model.TileProvider;

import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;

public class OsmTileMapView extends TileMapView {
    public OsmTileMapView(Context context) {
        super(context);
    }

    @Override
    protected TileProvider getTileProvider() {
        return new CacheableTileProvider("osm", 512, 512);
    }
}
