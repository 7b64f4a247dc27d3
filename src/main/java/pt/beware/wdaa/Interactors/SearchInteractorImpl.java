/*
 * Runs a location search through API.search and hands back only the entity list, unwrapped from
 * the answer's data object inside a continuation.
 */
package pt.beware.wdaa.Interactors;

import bolts.Continuation;
import bolts.Task;

import java.util.List;

import pt.beware.wdaa.services.API;
import pt.beware.wdaa.services.EntityLocation;

/**
 * The hits are returned as the answer holds them, and are not stored.
 */
public class SearchInteractorImpl implements SearchInteractor {

    @Override
    public Task<List<EntityLocation>> search(String predicate, int locationId) {
        // API.search takes the location id before the predicate. onSuccess runs only on success; a
        // faulted or cancelled request passes straight to the returned task.
        return API.search(locationId, predicate).onSuccess(new Continuation<EntityLocation.LocationEntitiesData, List<EntityLocation>>() {
            @Override
            public List<EntityLocation> then(Task<EntityLocation.LocationEntitiesData> task) throws Exception {
                return task.getResult().getEntities();
            }
        });
    }
}
