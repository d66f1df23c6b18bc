/*
 * Delegates to Location.distanceBetween and returns the distance it writes, in metres.
 */
package ru.zenrenix.taxophone.managers.address.distance;

import android.location.Location;

/**
 * Ground distance between two coordinates.
 */
public class DistanceCalculator {

    /**
     * Distance in metres.
     */
    public static double calculate(double latitude1, double longitude1, double latitude2, double longitude2) {
        // distanceBetween fills result[0] as a float. The return widens it to double without
        // gaining precision.
        float[] result = new float[1];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, result);
        return result[0];
    }
}
