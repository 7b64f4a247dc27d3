/*
 * Marker event with no data; only its type tells it apart.
 */
package pt.beware.wdaa.agenda.Events;

public class FilterSelectedEvent {

    public FilterSelectedEvent() {
    }
}
