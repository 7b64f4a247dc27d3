package pt.beware.wdaa.common;

/**
 * Posted on the EventBus when connectivity changes; its handler checks the connection itself.
 */
public class InternetStateEvent {
    public InternetStateEvent(boolean hasInternet) {
    }
}
