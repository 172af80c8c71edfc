/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.LatLng (the maps library can't be had here):
 * a plain latitude/longitude pair in degrees, with the members the app uses.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
