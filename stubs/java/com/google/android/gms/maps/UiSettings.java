/*
 * Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (Play services can't be had here):
 * keeps the gesture and compass switches the app sets.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean compass = true;
    boolean rotateGestures = true;
    boolean tiltGestures = true;

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }
}
