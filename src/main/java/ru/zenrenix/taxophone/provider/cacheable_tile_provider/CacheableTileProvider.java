/*
 * Serves map tiles to a Google Maps tile overlay, backed by a disk cache. Each source name, zoom,
 * x and y maps to one file under the app's cache directory. getTile reads that file when it
 * exists; otherwise it downloads the tile from the source's URL pattern, writes the bytes to the
 * file and returns them. A missing pattern, a failed response or an IOException yields NO_TILE. A
 * single lazily built OkHttpClient with 10-second timeouts is shared by every instance.
 */
package ru.zenrenix.taxophone.provider.cacheable_tile_provider;

import android.text.TextUtils;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.map.MapSettings;

/**
 * Tiles of a tile server for the Google map, kept in the app's cache directory once loaded. The
 * source is named: "osm" (OpenStreetMap), "gis" (2GIS) or "custom" (the custom_map_source
 * option, a URL with {x}, {y} and {z}).
 */
public class CacheableTileProvider implements TileProvider {

    private static final String OSM_URL = "https://tile.openstreetmap.org/{z}/{x}/{y}.png";

    private static final String GIS_URL = "https://tile2.maps.2gis.com/tiles?x={x}&y={y}&z={z}";

    private static OkHttpClient httpClient;

    private final String name;

    private final int width;

    private final int height;

    public CacheableTileProvider(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Example: name "osm", zoom 12, x 2475, y 1283 gives tiles/osm/12/2475/1283. Nothing here
        // refreshes or deletes these files, so a cached tile keeps being served.
        File file = new File(TaxophoneApplication.instance().getCacheDir(),
                "tiles/" + name + "/" + zoom + "/" + x + "/" + y);
        try {
            byte[] data = file.exists() ? read(file) : download(x, y, zoom, file);
            return data != null ? new Tile(width, height, data) : NO_TILE;
        } catch (IOException e) {
            Logger.getInstance().logException(e);
            return NO_TILE;
        }
    }

    private String getUrlPattern() {
        switch (name) {
            case "osm":
                return OSM_URL;
            case "gis":
                return GIS_URL;
            default:
                // Any other name, "custom" included, uses the configured custom source. If that
                // source is empty, download returns null.
                return MapSettings.getInstance().getCustomMapSource();
        }
    }

    private byte[] download(int x, int y, int zoom, File file) throws IOException {
        String pattern = getUrlPattern();
        if (TextUtils.isEmpty(pattern)) {
            return null;
        }
        // The placeholders are replaced as plain text. For example, {z}/{x}/{y} with x 5, y 3 and
        // zoom 7 becomes 7/5/3.
        String url = pattern.replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y))
                .replace("{z}", String.valueOf(zoom));
        try (Response response = getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // A failed status is not written to disk, so the next request for that tile tries the
            // network again.
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            byte[] data = response.body().bytes();
            File dir = file.getParentFile();
            // If the directory can be neither found nor created, the bytes are still returned,
            // just not cached.
            if (dir != null && (dir.isDirectory() || dir.mkdirs())) {
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
            }
            return data;
        }
    }

    private static byte[] read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0;
            // The loop is needed because one read may return fewer bytes than asked for. It stops
            // early at the end of the stream.
            while (offset < data.length) {
                int count = in.read(data, offset, data.length - offset);
                if (count < 0) {
                    break;
                }
                offset += count;
            }
        }
        return data;
    }

    /**
     * The method is synchronized so that concurrent tile requests build only one client.
     */
    private static synchronized OkHttpClient getClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }
}
