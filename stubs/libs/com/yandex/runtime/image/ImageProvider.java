// Stand-in for Yandex MapKit's runtime ImageProvider (no registry serves MapKit): holds the bitmap it was made from.
package com.yandex.runtime.image;

import android.graphics.Bitmap;

public class ImageProvider {

    private final Bitmap image;

    private ImageProvider(Bitmap image) {
        this.image = image;
    }

    public static ImageProvider fromBitmap(Bitmap image) {
        return new ImageProvider(image);
    }

    /** The cache flag and id only matter to a real renderer's image cache. */
    public static ImageProvider fromBitmap(Bitmap image, boolean cacheable, String id) {
        return new ImageProvider(image);
    }

    public Bitmap getImage() {
        return image;
    }
}
