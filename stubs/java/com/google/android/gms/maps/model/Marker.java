/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (Play services can't be had
 * here): a marker of the in-memory map (see GoogleMap), which redraws it when it changes.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    /** The map that draws the marker. */
    public interface Host {
        void onMarkerChanged(Marker marker);

        void onShowInfoWindow(Marker marker);
    }

    private final String mId;
    private final Host mHost;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private final boolean mDraggable;

    public Marker(String id, MarkerOptions options, Host host) {
        mId = id;
        mHost = host;
        mPosition = options.position;
        mTitle = options.title;
        mSnippet = options.snippet;
        mDraggable = options.draggable;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mHost.onMarkerChanged(this);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        mHost.onMarkerChanged(this);
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
        mHost.onMarkerChanged(this);
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public void showInfoWindow() {
        mHost.onShowInfoWindow(this);
    }
}
