/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.VisibleRegion (Play services can't be
 * had here): the area the map shows.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
