/*
 * Stand-in for Google Play services' com.google.android.gms.maps.MapsInitializer (Play services can't be had
 * here): the in-memory map of this stand-in needs no set-up, so initialising always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
        if (context == null) {
            throw new GooglePlayServicesNotAvailableException(1);
        }
    }
}
