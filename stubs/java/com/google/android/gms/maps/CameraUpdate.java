// Stand-in for the Google Maps SDK's CameraUpdate: a camera move made by CameraUpdateFactory and
// applied by GoogleMap.moveCamera/animateCamera. Zoom stays within the map's 2..21 range.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    /** A null target or NaN zoom keeps the camera's own; bounds, when set, decide both. */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition camera) {
        LatLng newTarget = target != null ? target : camera.target;
        double newZoom = Float.isNaN(zoom) ? camera.zoom : zoom;
        if (bounds != null) {
            double west = Projection.x(bounds.southwest.longitude);
            double east = Projection.x(bounds.northeast.longitude);
            if (east < west) {
                east += 1.0;
            }
            double north = Projection.y(bounds.northeast.latitude);
            double south = Projection.y(bounds.southwest.latitude);
            double width = Math.max(1, GoogleMap.WIDTH - 2 * padding) / 256.0;
            double height = Math.max(1, GoogleMap.HEIGHT - 2 * padding) / 256.0;
            newZoom = Math.log(Math.min(width / (east - west), height / (south - north))) / Math.log(2.0);
            newTarget = new LatLng(Projection.latitude((north + south) / 2.0), Projection.longitude((west + east) / 2.0));
        }
        return new CameraPosition(newTarget, (float) Math.max(2.0, Math.min(21.0, newZoom)), camera.tilt, camera.bearing);
    }
}
