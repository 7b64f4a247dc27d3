package com.renleren.common.Events;

/**
 * Posted when the concierge goes active (takes messages) or offline.
 */
public class ConciergeStateChangedEvent {
    public final boolean isActive;

    public ConciergeStateChangedEvent(boolean isActive) {
        this.isActive = isActive;
    }
}
