/*
 * Stand-in for the Google Maps add-on's com.google.android.maps.MapActivity (the add-on can't be had here):
 * an Activity that may hold a map view; the app's subclasses use only the Activity's own members.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
}
