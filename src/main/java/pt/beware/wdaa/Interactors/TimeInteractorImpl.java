/*
 * Passes the time lookup straight to API.getTime with both coordinate strings unchanged.
 */
package pt.beware.wdaa.Interactors;

import bolts.Task;

import pt.beware.wdaa.concierge.Pojos.Time;
import pt.beware.wdaa.services.API;

public class TimeInteractorImpl implements TimeInteractor {

    @Override
    public Task<Time> getTime(String lat, String lon) {
        return API.getTime(lat, lon);
    }
}
