// Stand-in for the Google Maps SDK's GoogleMap: a plain renderer that keeps markers, listeners,
// camera, style, map type and indoor flag in memory. SupportMapFragment gives it a vertical list in
// which each marker shows as an ImageView (its icon; content description = title; tag = the
// Marker) and a slot for the one info window. Tapping a marker view does what a tap on a real
// marker does: close the open info window, ask the OnMarkerClickListener and, unless it consumed
// the tap, move the camera to the marker and show its info window. Tapping the info window calls
// the OnInfoWindowClickListener. Every camera move is followed, on the main looper, by
// OnCameraIdleListener.onCameraIdle. The map is WIDTH x HEIGHT pixels for Projection.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapHost;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike the SDK's map, this stub draws no map: markers appear as a list of images, so marker
 * positions and the camera only change stored values and Projection results.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    static final int WIDTH = 1080;
    static final int HEIGHT = 1920;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Context context;
    private final Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Marker, ImageView> markers = new LinkedHashMap<>();
    private LinearLayout markerList;
    private FrameLayout infoWindowSlot;
    private Marker infoWindowMarker;
    private Bitmap defaultIcon;
    private int markerCount;
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), 2.0f, 0.0f, 0.0f);
    private MapStyleOptions mapStyle;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean indoorEnabled = true;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener onCameraIdleListener;

    GoogleMap(Context context) {
        this.context = context;
        this.host = new Host(context);
    }

    /** Shows the map in the fragment's (new) views. */
    void attach(LinearLayout markerList, FrameLayout infoWindowSlot) {
        this.markerList = markerList;
        this.infoWindowSlot = infoWindowSlot;
        for (ImageView view : markers.values()) {
            detach(view);
            markerList.addView(view);
        }
        if (infoWindowMarker != null) {
            infoWindowMarker.showInfoWindow();
        }
    }

    public final Marker addMarker(MarkerOptions options) {
        return host.add(options);
    }

    public final void clear() {
        for (Marker marker : new ArrayList<>(markers.keySet())) {
            marker.remove();
        }
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final Projection getProjection() {
        return new Projection(camera);
    }

    public final void moveCamera(CameraUpdate update) {
        move(update, null);
    }

    /**
     * The SDK animates the camera over time; here the camera jumps at once, exactly as moveCamera
     * does.
     */
    public final void animateCamera(CameraUpdate update) {
        move(update, null);
    }

    /**
     * onCancel is never called here because no move can be interrupted; in the SDK a new camera
     * move or a stop cuts the animation short and calls it.
     */
    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        move(update, callback);
    }

    /**
     * Always returns true and never applies the style; the SDK returns false when it finds
     * problems in the style.
     */
    public final boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        return true;
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    /**
     * Always returns true and only stores the flag; the SDK can return false when indoor maps
     * could not be enabled.
     */
    public final boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** Kept for the SDK's sake: markers in this renderer cannot be dragged. */
    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /** The camera moves at once; the callback and the idle listener follow on the main looper. */
    private void move(CameraUpdate update, final CancelableCallback callback) {
        camera = update.apply(camera);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFinish();
                }
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    private void onMarkerTapped(Marker marker) {
        if (infoWindowMarker != null) {
            infoWindowMarker.hideInfoWindow();
        }
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private final class Host extends MapHost {
        Host(Context context) {
            super(context);
        }

        Marker add(MarkerOptions options) {
            final Marker marker = newMarker("m" + markerCount++, options);
            ImageView view = new ImageView(context);
            view.setTag(marker);
            view.setContentDescription(marker.getTitle());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMarkerTapped(marker);
                }
            });
            markers.put(marker, view);
            setIcon(marker, options.getIcon());
            setAlpha(marker, options.getAlpha());
            setVisible(marker, options.isVisible());
            if (markerList != null) {
                markerList.addView(view);
            }
            return marker;
        }

        @Override
        protected void setIcon(Marker marker, BitmapDescriptor icon) {
            ImageView view = markers.get(marker);
            if (view == null) {
                return;
            }
            if (icon == null && defaultIcon == null) {
                defaultIcon = Bitmap.createBitmap(24, 40, Bitmap.Config.ARGB_8888);
                defaultIcon.eraseColor(Color.RED);
            }
            view.setImageBitmap(icon != null ? bitmap(icon) : defaultIcon);
        }

        @Override
        protected void setAlpha(Marker marker, float alpha) {
            ImageView view = markers.get(marker);
            if (view != null) {
                view.setAlpha(alpha);
            }
        }

        @Override
        protected void setVisible(Marker marker, boolean visible) {
            ImageView view = markers.get(marker);
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (!visible) {
                hideInfoWindow(marker);
            }
        }

        @Override
        protected void remove(Marker marker) {
            hideInfoWindow(marker);
            ImageView view = markers.remove(marker);
            if (view != null) {
                detach(view);
            }
        }

        /** Like the real map: the adapter's window, else its contents, else title and snippet. */
        @Override
        protected void showInfoWindow(final Marker marker) {
            if (!markers.containsKey(marker) || !marker.isVisible()) {
                return;
            }
            View view = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
            if (view == null && infoWindowAdapter != null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
            if (view == null && marker.getTitle() != null) {
                TextView text = new TextView(context);
                text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
                view = text;
            }
            if (view == null) {
                return;
            }
            infoWindowMarker = marker;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onInfoWindowClickListener != null) {
                        onInfoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
            if (infoWindowSlot != null) {
                infoWindowSlot.removeAllViews();
                detach(view);
                infoWindowSlot.addView(view);
            }
        }

        @Override
        protected void hideInfoWindow(Marker marker) {
            if (marker != null && marker == infoWindowMarker) {
                infoWindowMarker = null;
                if (infoWindowSlot != null) {
                    infoWindowSlot.removeAllViews();
                }
            }
        }

        @Override
        protected boolean isInfoWindowShown(Marker marker) {
            return marker == infoWindowMarker;
        }
    }
}
