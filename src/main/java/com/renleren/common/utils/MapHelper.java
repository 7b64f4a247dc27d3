package com.renleren.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Camera logic shared by the map bridges. Subclasses include every point they place in
 * latLngBoundsBuilder; this class fits the camera to them, follows the user, or follows the user
 * together with one point.
 */
public abstract class MapHelper {
    private static final int BOUNDS_PADDING_DP = 40;

    protected GoogleMap gMap;
    protected View parentView;
    protected LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
    /** Bounds of the placed points; null when points changed since it was built. */
    protected LatLngBounds latLngBounds;
    /** Camera move that shows all placed points; null when points changed since it was built. */
    protected CameraUpdate cameraUpdateWithAllPoints;
    protected Marker myLocationMarker;
    /** Zoom used when the camera goes to a single place. */
    protected int userZoom = 18;

    /**
     * While true, the first location fix fits the camera to all points and the user. Cleared by
     * that fix, or by the owner when the user is not tracked.
     */
    public boolean waitingToFocusOnAll = true;

    private boolean followingUser;
    @Nullable private LatLng followedPoint;
    @Nullable private Location lastLocation;
    @Nullable private Runnable onInitialState;
    private boolean initialStateReached;

    public MapHelper(View parentView, GoogleMap gMap) {
        this.parentView = parentView;
        this.gMap = gMap;
    }

    public Context getContext() {
        return parentView.getContext();
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    // Lifecycle hooks; subclasses start and stop their location tracking here.
    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Back on screen while following the user: the camera goes to where the user is now.
     */
    public void onResume() {
        if (followingUser && lastLocation != null) moveCameraToUser();
    }

    /**
     * Removes everything drawn on the map and forgets the placed points.
     */
    public void clearMarkers() {
        if (gMap != null) gMap.clear();
        myLocationMarker = null;
        latLngBoundsBuilder = new LatLngBounds.Builder();
        latLngBounds = null;
        cameraUpdateWithAllPoints = null;
    }

    /**
     * Called by subclasses once the content is on the map: runs the runnable given to
     * setInitialState, or else shows all points.
     */
    protected void initialState() {
        initialStateReached = true;
        if (onInitialState != null) onInitialState.run();
        else showAllPoints();
    }

    /**
     * What to do once the content is on the map; runs at once if it already is.
     */
    public void setInitialState(Runnable runnable) {
        onInitialState = runnable;
        if (initialStateReached) runnable.run();
    }

    public void updateMyLocation(Location location) {
        lastLocation = location;
        LatLng me = LL(location);
        if (myLocationMarker != null) myLocationMarker.setPosition(me);

        if (followingUser) {
            moveCameraToUser();
        } else if (waitingToFocusOnAll) {
            waitingToFocusOnAll = false;
            fit(boundsWith(me));
        }
    }

    public void zoomOnLocation(LatLng latLng) {
        if (gMap != null) gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, userZoom));
    }

    /**
     * Follows the user and keeps the point in view with them; null stops following.
     */
    public void setFollowingUserAndPoint(@Nullable LatLng point) {
        followedPoint = point;
        followingUser = point != null;
        if (point != null) moveCameraToUser();
    }

    public void setFollowingUser(boolean following) {
        followingUser = following;
        followedPoint = null;
        if (following) moveCameraToUser();
    }

    /**
     * Fits the camera to every placed point; with none, goes to the user if known.
     */
    public void showAllPoints() {
        if (gMap == null) return;
        if (cameraUpdateWithAllPoints == null) {
            latLngBounds = boundsWith(null);
            if (latLngBounds == null) {
                if (lastLocation != null) zoomOnLocation(LL(lastLocation));
                return;
            }
            cameraUpdateWithAllPoints = cameraUpdateFor(latLngBounds);
        }
        gMap.animateCamera(cameraUpdateWithAllPoints);
    }

    private void moveCameraToUser() {
        if (lastLocation == null) {
            // No fix yet: show the followed point until the user's position arrives.
            if (followedPoint != null) zoomOnLocation(followedPoint);
            return;
        }
        LatLng me = LL(lastLocation);
        if (followedPoint != null) {
            fit(new LatLngBounds.Builder().include(me).include(followedPoint).build());
        } else {
            zoomOnLocation(me);
        }
    }

    /**
     * The placed points' bounds, widened to hold the extra point if given; null when there is
     * nothing to show.
     */
    @Nullable private LatLngBounds boundsWith(@Nullable LatLng extra) {
        LatLngBounds points;
        try {
            points = latLngBoundsBuilder.build();
        } catch (IllegalStateException e) {
            points = null; // no point placed yet
        }
        if (extra == null) return points;
        LatLngBounds.Builder builder = new LatLngBounds.Builder().include(extra);
        if (points != null) builder.include(points.southwest).include(points.northeast);
        return builder.build();
    }

    private void fit(@Nullable LatLngBounds bounds) {
        if (gMap != null && bounds != null) gMap.animateCamera(cameraUpdateFor(bounds));
    }

    private CameraUpdate cameraUpdateFor(LatLngBounds bounds) {
        // A single place has no extent to fit, so it gets the usual zoom instead of the closest.
        if (bounds.southwest.equals(bounds.northeast)) {
            return CameraUpdateFactory.newLatLngZoom(bounds.southwest, userZoom);
        }
        int padding = (int) (BOUNDS_PADDING_DP * getResources().getDisplayMetrics().density);
        return CameraUpdateFactory.newLatLngBounds(bounds, padding);
    }

    public static LatLng LL(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * A marker image with the point of it that sits on the marker's position.
     */
    public static class AnchoredBitmap {
        private final Bitmap bitmap;
        private final AnchorPlacement placement;

        public AnchoredBitmap(Bitmap bitmap, AnchorPlacement placement) {
            this.bitmap = bitmap;
            this.placement = placement;
        }

        public MarkerOptions set(MarkerOptions options) {
            return options.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(placement.u, placement.v);
        }
    }

    public enum AnchorPlacement {
        CENTER(0.5f, 0.5f), CENTER_BOTTOM(0.5f, 1f);

        final float u;
        final float v;

        AnchorPlacement(float u, float v) {
            this.u = u;
            this.v = v;
        }
    }
}
