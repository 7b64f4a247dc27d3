// Stand-in for Google Maps' MapView (old API, synchronous getMap()): a plain view that paints a flat
// background with the GoogleMap's lines, circles, markers and my-location dot, and pans on a drag;
// no tiles, no network.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

public class MapView extends FrameLayout {
    private static final int LAND_COLOR = Color.rgb(0xE8, 0xE6, 0xDF);

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap(this);
        setWillNotDraw(false);
        setBackgroundColor(LAND_COLOR);
    }

    /**
     * The options are ignored here, whereas the library's MapView applies them to its map.
     */
    public MapView(Context context, GoogleMapOptions options) {
        this(context, (AttributeSet) null);
    }

    /**
     * Here this always returns the one map made in the constructor, never null; the library's
     * getMap can return null when the map is unavailable.
     */
    public GoogleMap getMap() {
        return map;
    }

    // Lifecycle calls the app forwards; the stand-in loads nothing, so there is nothing to start or stop.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /** A drag pans the map. */
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Only a one-finger drag pans here; the library's MapView also zooms by pinch and double
        // tap.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                map.scrollBy(lastX - event.getX(), lastY - event.getY());
                lastX = event.getX();
                lastY = event.getY();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.sizeChanged();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : map.polylines) {
            Path path = new Path();
            for (int i = 0; i < line.getPoints().size(); i++) {
                LatLng p = line.getPoints().get(i);
                if (i == 0) path.moveTo(map.screenX(p), map.screenY(p));
                else path.lineTo(map.screenX(p), map.screenY(p));
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        // Only the circle's stroke is drawn here; the library's map also paints its fill colour.
        for (Circle circle : map.circles) {
            // Metres to pixels: the earth's circumference is 40075 km at the equator, shrinking with cos(lat).
            double metresPerWorld = 40075016.686 * Math.cos(Math.toRadians(circle.getCenter().latitude));
            float radius = (float) (circle.getRadius() / metresPerWorld * map.worldSize());
            paint.setColor(circle.getStrokeColor());
            paint.setStrokeWidth(circle.getStrokeWidth());
            canvas.drawCircle(map.screenX(circle.getCenter()), map.screenY(circle.getCenter()), radius, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers) {
            if (marker.getPosition() == null) continue;
            float x = map.screenX(marker.getPosition()), y = map.screenY(marker.getPosition());
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            if (icon != null) {
                canvas.drawBitmap(icon, x - icon.getWidth() * marker.getAnchorU(), y - icon.getHeight() * marker.getAnchorV(), paint);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, paint);
            }
        }
        Location location = map.getMyLocation();
        if (location != null) {
            LatLng me = new LatLng(location.getLatitude(), location.getLongitude());
            paint.setColor(Color.rgb(0x42, 0x85, 0xF4));
            canvas.drawCircle(map.screenX(me), map.screenY(me), 6 * getResources().getDisplayMetrics().density, paint);
        }
    }
}
