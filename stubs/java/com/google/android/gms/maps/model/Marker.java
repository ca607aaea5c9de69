// Stand-in for the Google Maps SDK's Marker: a marker on a GoogleMap. It keeps its own position,
// texts and visibility, and reports every change that shows on screen to the map it belongs to.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MapHost map;
    private final String id;
    private final String title;
    private final String snippet;
    private LatLng position;
    private boolean visible;

    Marker(MapHost map, String id, MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position is set in the MarkerOptions");
        }
        this.map = map;
        this.id = id;
        this.title = options.title;
        this.snippet = options.snippet;
        this.position = options.position;
        this.visible = options.visible;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Only stores the point and tells the map nothing; in the SDK the marker moves on screen.
     */
    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        map.setIcon(this, icon);
    }

    public void setAlpha(float alpha) {
        map.setAlpha(this, alpha);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        map.setVisible(this, visible);
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        map.remove(this);
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }
}
