/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (Play services can't be had here):
 * a camera move to a target, with a new zoom or (NaN) the current one.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
