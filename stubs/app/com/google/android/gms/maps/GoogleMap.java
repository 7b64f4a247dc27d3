// Stand-in for Google Maps' GoogleMap (Play services are not served here): keeps its markers, circles,
// polylines, camera, my-location state and listeners so the app's map code runs; its MapView draws them.
// Beyond the real API it lets a test read the shapes back (getMarkers/getPolylines) and tap an
// info window (clickInfoWindow).
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    static final float MAX_ZOOM = 21, MIN_ZOOM = 2;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private int nextMarkerId;

    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private CameraUpdate pendingUpdate;

    private LocationSource locationSource;
    private LocationSource deviceSource;
    private boolean myLocationEnabled;
    private Location myLocation;

    private OnInfoWindowClickListener infoWindowClickListener;

    private final Marker.Host markerHost = new Marker.Host() {
        @Override public void markerChanged(Marker marker) {
            view.invalidate();
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, markerHost);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    /** Removes every marker, circle and line. */
    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        // A fit of bounds needs the map's size; until it is laid out the fit waits (see sizeChanged).
        if (update.bounds != null && (view.getWidth() == 0 || view.getHeight() == 0)) {
            pendingUpdate = update;
            return;
        }
        pendingUpdate = null;
        if (update.bounds != null) {
            target = update.bounds.getCenter();
            zoom = zoomToFit(update.bounds, view.getWidth() - 2 * update.padding, view.getHeight() - 2 * update.padding);
        } else {
            target = update.target;
            if (update.zoom != null) zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        }
        view.invalidate();
    }

    /** Moves at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Moves the camera by a drag of dx, dy pixels, as the user's finger does. */
    void scrollBy(float dx, float dy) {
        double x = worldX(target.longitude) + dx / worldSize();
        double y = Math.max(0, Math.min(1, worldY(target.latitude) + dy / worldSize()));
        double longitude = ((x * 360 - 180) % 360 + 540) % 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        target = new LatLng(latitude, longitude);
        view.invalidate();
    }

    void sizeChanged() {
        if (pendingUpdate != null) moveCamera(pendingUpdate);
    }

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled) deactivateSource();
        locationSource = source;
        if (myLocationEnabled) activateSource();
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled != myLocationEnabled) {
            myLocationEnabled = enabled;
            if (enabled) activateSource();
            else deactivateSource();
        }
        view.invalidate();
    }

    /** The user's position on the my-location layer; null until a fix arrives or while the layer is off. */
    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    /** The source in use: the app's, else the device's own providers, as on a real map. */
    private LocationSource source() {
        if (locationSource != null) return locationSource;
        if (deviceSource == null) deviceSource = new DeviceLocationSource(view.getContext());
        return deviceSource;
    }

    private void activateSource() {
        source().activate(new LocationSource.OnLocationChangedListener() {
            @Override public void onLocationChanged(Location location) {
                myLocation = location;
                view.invalidate();
            }
        });
    }

    private void deactivateSource() {
        source().deactivate();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** The stand-in draws no info windows, so it keeps no adapter. */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    // ---- Test hooks of the stand-in (not in the real API) ----

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    /** What a tap on the marker's info window does: opens it and tells the click listener. */
    public void clickInfoWindow(Marker marker) {
        marker.showInfoWindow();
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    // ---- Web Mercator projection used by MapView ----

    /** World x of a longitude, 0..1. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** World y of a latitude, 0 (north) .. 1 (south). */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Size of the whole world in pixels at the current zoom. */
    double worldSize() {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    float screenX(LatLng p) {
        return (float) (view.getWidth() / 2.0 + (worldX(p.longitude) - worldX(target.longitude)) * worldSize());
    }

    float screenY(LatLng p) {
        return (float) (view.getHeight() / 2.0 + (worldY(p.latitude) - worldY(target.latitude)) * worldSize());
    }

    private float zoomToFit(LatLngBounds bounds, int width, int height) {
        double dx = Math.abs(worldX(bounds.northeast.longitude) - worldX(bounds.southwest.longitude));
        double dy = Math.abs(worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude));
        if (dx == 0 && dy == 0) return MAX_ZOOM;
        double pixels = Math.min(dx == 0 ? Double.MAX_VALUE : Math.max(1, width) / dx,
                dy == 0 ? Double.MAX_VALUE : Math.max(1, height) / dy);
        double z = Math.log(pixels / (256 * view.getResources().getDisplayMetrics().density)) / Math.log(2);
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
