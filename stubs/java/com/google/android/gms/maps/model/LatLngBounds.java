/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.LatLngBounds (Play services can't be
 * had here): the south-west and north-east corners of an area.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
