/*
 * Watches touches before the map handles them. On a finger down it tells the listener and asks the
 * chosen parent not to intercept, so a scrolling container does not take over map drags. On up or
 * cancel it lets the parent intercept again. Every event then goes on to the map unchanged.
 */
package com.renleren.common.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

/**
 * A MapView that reports the user's touches and, while it is being dragged, keeps a scrolling
 * parent (the view to disallow) from taking the gesture away.
 */
public class CFMapView extends MapView {

    public interface MapTouchListener {
        void onMapTouched(MotionEvent ev);
    }

    @Nullable private MapTouchListener mapTouchListener;
    @Nullable private ViewGroup viewToDisallowInterceptTouchEvent;

    public CFMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    public void setOnMapTouchListener(@Nullable MapTouchListener listener) {
        mapTouchListener = listener;
    }

    public ViewGroup getViewToDisallowInterceptTouchEvent() {
        return viewToDisallowInterceptTouchEvent;
    }

    public void setViewToDisallowInterceptTouchEvent(@Nullable ViewGroup viewGroup) {
        viewToDisallowInterceptTouchEvent = viewGroup;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mapTouchListener != null) mapTouchListener.onMapTouched(ev);
                // The parent is asked again on each finger down.
                if (viewToDisallowInterceptTouchEvent != null) viewToDisallowInterceptTouchEvent.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (viewToDisallowInterceptTouchEvent != null) viewToDisallowInterceptTouchEvent.requestDisallowInterceptTouchEvent(false);
                break;
        }
        // The map's own return value is passed back, so the listener cannot consume an event.
        return super.dispatchTouchEvent(ev);
    }
}
