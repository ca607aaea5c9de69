// Stand-in for the Google Maps SDK's Projection: a snapshot of the camera (safe to read on any
// thread, as maps-utils does) that gives the visible region of a map of GoogleMap.WIDTH x
// GoogleMap.HEIGHT pixels in Web Mercator with 256-pixel tiles. The static helpers convert between
// degrees and world coordinates, where the whole world spans 0..1 on each axis.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112877980659;

    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        double world = 256.0 * Math.pow(2.0, camera.zoom);
        double halfWidth = GoogleMap.WIDTH / 2.0 / world;
        double halfHeight = GoogleMap.HEIGHT / 2.0 / world;
        double x = x(camera.target.longitude);
        double y = y(camera.target.latitude);
        double north = latitude(Math.max(0.0, y - halfHeight));
        double south = latitude(Math.min(1.0, y + halfHeight));
        boolean wholeWorld = halfWidth >= 0.5;
        double west = wholeWorld ? -180.0 : longitude(x - halfWidth);
        double east = wholeWorld ? Math.nextAfter(180.0, 0.0) : longitude(x + halfWidth);
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }
}
