// Stand-in for Yandex MapKit's Animation (no registry serves MapKit): a type and a duration in seconds.
package com.yandex.mapkit;

public class Animation {

    public enum Type { SMOOTH, LINEAR }

    private final float duration;

    /** The type only shapes a real renderer's easing; the stand-in keeps the duration. */
    public Animation(Type type, float duration) {
        this.duration = duration;
    }

    public float getDuration() {
        return duration;
    }
}
