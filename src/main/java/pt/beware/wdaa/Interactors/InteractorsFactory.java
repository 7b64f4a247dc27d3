/*
 * Lazily created singleton that hands out interactor implementations. Each getter builds a new
 * object on every call instead of caching one, so callers share no interactor state beyond what
 * the implementations keep in statics.
 */
package pt.beware.wdaa.Interactors;

import pt.beware.wdaa.b2b.Model.ChangeLocationInteractor;
import pt.beware.wdaa.b2b.Model.ChangeLocationInteractorImpl;

public class InteractorsFactory {
    private static InteractorsFactory instance;

    private InteractorsFactory() {
    }

    /**
     * Synchronized so that concurrent first calls create only one factory.
     */
    public static synchronized InteractorsFactory getInstance() {
        if (instance == null) {
            instance = new InteractorsFactory();
        }
        return instance;
    }

    public ConciergeDbInteractor getConciergeDbInteractor() {
        return ConciergeDbInteractorImpl.newInstance();
    }

    public ConciergeServerInteractor getConciergeServerInteractor() {
        return ConciergeServerInteractorImpl.newInstance();
    }

    public RouteInteractor getRouteInteractor() {
        return new RouteInteractorImpl();
    }

    public ChangeLocationInteractor getChangeLocationInteractor() {
        return new ChangeLocationInteractorImpl();
    }

    public SearchInteractor getSearchInteractor() {
        return new SearchInteractorImpl();
    }

    public TimeInteractor getTimeInteractor() {
        return new TimeInteractorImpl();
    }
}
