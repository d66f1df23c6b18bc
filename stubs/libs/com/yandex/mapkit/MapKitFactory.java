// Stand-in for Yandex MapKit's MapKitFactory (no registry serves MapKit): keeps the API key, loads nothing.
package com.yandex.mapkit;

import android.content.Context;

public class MapKitFactory {

    private static final MapKit instance = new MapKit();
    private static String apiKey;

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static void initialize(Context context) {
    }

    public static MapKit getInstance() {
        return instance;
    }
}
