/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (Play services can't be had here):
 * a map kept in memory, with no tiles. It keeps its camera, type, markers and listeners; a camera move is
 * reported to the camera-change listener after it (posted to the main thread, as a drawn map reports it).
 * Its plain view shows each marker as a label at its projected place: tapping a label is a marker click,
 * the shown info window (title and snippet) is clickable, and a tap elsewhere is a map click at that point.
 */
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap implements Marker.Host {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CameraPosition mCamera = new CameraPosition(new LatLng(0d, 0d), MIN_ZOOM);
    private int mMapType = MAP_TYPE_NORMAL;
    private int mNextMarker;
    private Marker mInfoWindowMarker;
    private OnCameraChangeListener mCameraChangeListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnMapClickListener mMapClickListener;
    private FrameLayout mView;
    private final float[] mLastTouch = new float[2];

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * The top zoom is fixed at 21 in this stub, while Google Play services reports a maximum that
     * depends on the map type and the place shown.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    /**
     * The type is only stored and the plain view looks the same for each type, unlike Google Play
     * services, which draws different tiles.
     */
    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        // this map lets no marker be dragged, so the listener is never called
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = Float.isNaN(update.zoom) ? mCamera.zoom : update.zoom;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        mCamera = new CameraPosition(update.target, zoom);
        redraw();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraChangeListener != null) {
                    mCameraChangeListener.onCameraChange(mCamera);
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        int w = mView != null ? mView.getWidth() : 0;
        int h = mView != null ? mView.getHeight() : 0;
        if (w <= 0 || h <= 0) {
            // Not laid out yet: the map fills the screen.
            DisplayMetrics dm = mView != null ? mView.getResources().getDisplayMetrics() : null;
            w = dm != null && dm.widthPixels > 0 ? dm.widthPixels : 1280;
            h = dm != null && dm.heightPixels > 0 ? dm.heightPixels : 800;
        }
        return new Projection(mCamera, w, h);
    }

    public void clear() {
        mMarkers.clear();
        mInfoWindowMarker = null;
        redraw();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + (mNextMarker++), options, this);
        mMarkers.add(marker);
        redraw();
        return marker;
    }

    @Override
    public void onMarkerChanged(Marker marker) {
        redraw();
    }

    @Override
    public void onShowInfoWindow(Marker marker) {
        mInfoWindowMarker = marker;
        redraw();
    }

    View createView(Context context) {
        mView = new FrameLayout(context) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                if (changed) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            redraw();
                        }
                    });
                }
            }
        };
        mView.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mLastTouch[0] = event.getX();
                mLastTouch[1] = event.getY();
                return false;
            }
        });
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap here leaves an open info window shown, while in Google Play services a tap
                // elsewhere on the map closes it.
                if (mMapClickListener != null) {
                    mMapClickListener.onMapClick(getProjection().fromScreenLocation(
                            new Point((int) mLastTouch[0], (int) mLastTouch[1])));
                }
            }
        });
        redraw();
        return mView;
    }

    private void redraw() {
        if (mView == null) {
            return;
        }
        mView.removeAllViews();
        Projection projection = getProjection();
        for (final Marker marker : mMarkers) {
            if (marker.getPosition() == null) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            TextView label = new TextView(mView.getContext());
            label.setText("\u25BC");
            label.setContentDescription(marker.getTitle());
            // The label's top-left corner sits on the projected point, whereas Google Play
            // services anchors a default marker at the middle of its bottom edge.
            label.setTranslationX(p.x);
            label.setTranslationY(p.y);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener or a false return this stub only opens the info window;
                    // Google Play services also moves the camera to centre the marker.
                    if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                        onShowInfoWindow(marker);
                    }
                }
            });
            mView.addView(label);
            if (marker == mInfoWindowMarker) {
                TextView window = new TextView(mView.getContext());
                window.setBackgroundColor(Color.WHITE);
                window.setText(marker.getSnippet() == null ? marker.getTitle()
                        : marker.getTitle() + "\n" + marker.getSnippet());
                window.setTranslationX(p.x);
                window.setTranslationY(Math.max(0, p.y - 60));
                window.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mInfoWindowClickListener != null) {
                            mInfoWindowClickListener.onInfoWindowClick(marker);
                        }
                    }
                });
                mView.addView(window);
            }
        }
    }
}
