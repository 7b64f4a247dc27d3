package com.renleren.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the activity that owns it starts and stops.
 */
public class ActivityStateListener {

    private final List<SimpleInterface> listeners = new ArrayList<>();
    private boolean started;

    /**
     * Adds the listener; when the activity is already started, its onStart runs at once.
     */
    public void addListenerAndNotify(SimpleInterface listener) {
        listeners.add(listener);
        if (started) listener.onStart();
    }

    public void onStart() {
        started = true;
        for (SimpleInterface listener : new ArrayList<>(listeners)) listener.onStart();
    }

    public void onStop(boolean isFinishing) {
        started = false;
        for (SimpleInterface listener : new ArrayList<>(listeners)) listener.onStop(isFinishing);
    }

    public static class SimpleInterface {
        public void onStart() {
        }

        public void onStop(boolean isFinishing) {
        }
    }
}
