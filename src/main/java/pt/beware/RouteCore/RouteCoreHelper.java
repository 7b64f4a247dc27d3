package pt.beware.RouteCore;

import com.renleren.common.CFApp;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.BewareApi;

/**
 * Starts the core for an app and answers its route lists.
 */
public final class RouteCoreHelper {

    /** Translation keys, handed over by the app. */
    public static String SHOULD_UPDATE, YES, NO;

    private RouteCoreHelper() {
    }

    /** Points the API client at the configured server and account, then starts the core. */
    public static void Configure(RouteCoreConfigurationOptions options) {
        MySightApi2 api = MySightApi2.Get();
        api.setServer(options.server);
        api.setCustomerId(options.customerId);
        api.setAppId(options.appId);

        RouteCore.setHelperClass(options.helperClass);
        // Creates the configured helper, which the static DAO getters rely on.
        RouteCore.getHelper();
        RouteCore core = RouteCore.init(CFApp.getContext(), options.mode);
        core.limitAutoDownloadTo = options.typesToAutoDownload;
    }

    /**
     * Puts the bundled database (prefix + routeCore.db in the assets) in place before starting
     * the core; cleanSync replaces an existing one.
     */
    public static DbState setupWithPrePopulatedDB(String dbNamePrefix, boolean cleanSync, RouteCoreConfigurationOptions options) {
        int placed = DatabaseHelper.placePrePopulatedDatabase(DatabaseHelper.getDbName(dbNamePrefix), cleanSync);
        Configure(options);
        return placed > 0 ? DbState.PLACED : DbState.KEPT;
    }

    /** Collections valid today with a name in the current language, by num_order. */
    public static List<Route> getRegularRoutesSorted() {
        return getValidRoutesOfSections(EnumSet.of(Route.AppSectionCode.COLLECTIONS, Route.AppSectionCode.COLLECTIONS_PLACES));
    }

    public static List<Route> getLocalExpertRoutes() {
        return getValidRoutesOfSections(EnumSet.of(Route.AppSectionCode.LOCAL_EXPERT));
    }

    private static List<Route> getValidRoutesOfSections(EnumSet<Route.AppSectionCode> sections) {
        List<Route> result = new ArrayList<>();
        for (Route r : RouteCore.getValidRoutesForLanguage()) {
            if (sections.contains(r.getAppSectionCode())) result.add(r);
        }
        return result;
    }

    /** PLACED: the bundled database was copied; KEPT: the database in place was left as it was. */
    public enum DbState {PLACED, KEPT}

    public static class RouteCoreConfigurationOptions {
        public Class<? extends DatabaseHelper> helperClass = DatabaseHelper.class;
        public RouteCore.MODE mode = RouteCore.MODE.ROUTELISTING;
        public EnumSet<Multimedia.Type> typesToAutoDownload;
        public BewareApi.ServerType server = BewareApi.ServerType.PRODUCTION;
        public int appId;
        public String customerId;
    }
}
