package pt.beware.wdaa.common;

/**
 * Posted on the EventBus when connectivity changes.
 */
public class InternetStateEvent {
    public final boolean hasInternet;

    public InternetStateEvent(boolean hasInternet) {
        this.hasInternet = hasInternet;
    }
}
