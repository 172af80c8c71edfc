/*
 * Stand-in for the Google Maps add-on's com.google.android.maps.GeoPoint (the add-on can't be had here):
 * a point in integer microdegrees, built as the app builds it.
 */
package com.google.android.maps;

public class GeoPoint {
    private final int mLatitudeE6;
    private final int mLongitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        mLatitudeE6 = latitudeE6;
        mLongitudeE6 = longitudeE6;
    }
}
