package pt.beware.wdaa.concierge.Events;

/**
 * It's an empty class used to notify that the system language has changed.
 */
public class LanguageUpdatedEvent {
}
