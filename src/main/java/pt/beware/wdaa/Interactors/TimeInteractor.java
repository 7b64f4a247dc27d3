package pt.beware.wdaa.Interactors;

import bolts.Task;

import pt.beware.wdaa.concierge.Pojos.Time;

/**
 * Looks up the time zone of a place.
 */
public interface TimeInteractor {

    Task<Time> getTime(String lat, String lon);
}
