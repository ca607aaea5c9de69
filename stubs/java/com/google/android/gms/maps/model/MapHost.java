// Part of the stand-in for the Google Maps SDK, with no counterpart in its API (the real SDK wires
// this through internal delegates): the map side that a Marker reports its changes to, which
// GoogleMap implements, and the application context the maps runtime was initialised with (the
// real MapsInitializer's job), which BitmapDescriptorFactory.fromResource decodes with. Not for app
// code.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class MapHost {
    static volatile Context context;

    protected MapHost(Context context) {
        Context application = context.getApplicationContext();
        MapHost.context = application != null ? application : context;
    }

    protected final Marker newMarker(String id, MarkerOptions options) {
        return new Marker(this, id, options);
    }

    protected static Bitmap bitmap(BitmapDescriptor descriptor) {
        return descriptor.bitmap;
    }

    protected abstract void setIcon(Marker marker, BitmapDescriptor icon);

    protected abstract void setAlpha(Marker marker, float alpha);

    protected abstract void setVisible(Marker marker, boolean visible);

    protected abstract void remove(Marker marker);

    protected abstract void showInfoWindow(Marker marker);

    protected abstract void hideInfoWindow(Marker marker);

    protected abstract boolean isInfoWindowShown(Marker marker);
}
