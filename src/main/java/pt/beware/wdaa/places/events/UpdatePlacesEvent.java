package pt.beware.wdaa.places.events;

/** Tells the places list to reload its points. */
public class UpdatePlacesEvent {
}
