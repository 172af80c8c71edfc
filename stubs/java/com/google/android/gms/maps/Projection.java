/*
 * Stand-in for Google Play services' com.google.android.gms.maps.Projection (Play services can't be had here):
 * converts between the in-memory map's screen pixels and degrees (256 px show 360 degrees at zoom 0, each
 * zoom level doubles that, latitude kept within +-85).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    private double degreesPerPixel() {
        return 360d / (256d * Math.pow(2, mCamera.zoom));
    }

    public LatLng fromScreenLocation(Point point) {
        double d = degreesPerPixel();
        double lat = mCamera.target.latitude + (mHeight / 2d - point.y) * d;
        double lng = mCamera.target.longitude + (point.x - mWidth / 2d) * d;
        return new LatLng(Math.max(-85d, Math.min(85d, lat)), lng);
    }

    public Point toScreenLocation(LatLng location) {
        double d = degreesPerPixel();
        int x = (int) Math.round(mWidth / 2d + (location.longitude - mCamera.target.longitude) / d);
        int y = (int) Math.round(mHeight / 2d - (location.latitude - mCamera.target.latitude) / d);
        return new Point(x, y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng sw = fromScreenLocation(new Point(0, mHeight));
        LatLng ne = fromScreenLocation(new Point(mWidth, 0));
        return new VisibleRegion(new LatLngBounds(sw, ne));
    }
}
