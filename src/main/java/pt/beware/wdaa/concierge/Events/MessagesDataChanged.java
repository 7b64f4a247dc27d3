package pt.beware.wdaa.concierge.Events;

/**
 * Posted when the stored chat messages changed, so the chat reloads them.
 */
public class MessagesDataChanged {
}
