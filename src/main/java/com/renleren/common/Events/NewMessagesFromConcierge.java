package com.renleren.common.Events;

/**
 * Posted when new concierge messages were stored, with their number.
 */
public class NewMessagesFromConcierge {
    public final Integer count;

    public NewMessagesFromConcierge(Integer count) {
        this.count = count;
    }
}
