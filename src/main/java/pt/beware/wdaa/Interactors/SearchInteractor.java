package pt.beware.wdaa.Interactors;

import bolts.Task;

import java.util.List;

import pt.beware.wdaa.services.EntityLocation;

/**
 * Searches the accommodations of a location on the server.
 */
public interface SearchInteractor {

    Task<List<EntityLocation>> search(String predicate, int locationId);
}
