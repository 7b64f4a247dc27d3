// Stand-in for Google Maps' Marker: a marker on the stand-in GoogleMap, made by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class Marker {
    /** The map that holds the marker: redraws on change. */
    public interface Host {
        void markerChanged(Marker marker);
    }

    private final String id;
    private final Host host;
    private final MarkerOptions options;
    private LatLng position;

    public Marker(String id, MarkerOptions options, Host host) {
        this.id = id;
        this.options = options;
        this.host = host;
        this.position = options.getPosition();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        host.markerChanged(this);
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public float getAnchorU() {
        return options.getAnchorU();
    }

    public float getAnchorV() {
        return options.getAnchorV();
    }

    /** The stand-in map draws no info windows. */
    public void showInfoWindow() {
    }

    @Override public String toString() {
        return "Marker{" + id + ", title=" + getTitle() + ", " + position + "}";
    }
}
