/*
 * Builds one route-library configuration and reuses it for both plain configuration and setup from
 * a pre-populated database. The options read the server, app ID and customer ID when first built,
 * and both entry points get that same cached object.
 */
package pt.beware.wdaa;

import com.renleren.common.utils.CodeUtils;

import java.util.EnumSet;

import pt.beware.RouteCore.Multimedia;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.common.BewareApi;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.old_stuff.Config;
import pt.beware.wdaa.services.AppDatabaseHelper;

public final class RouteCoreSetupHelper {
    private static final String TAG = CodeUtils.getTag(RouteCoreSetupHelper.class);

    // <editor-fold desc="Configuration">
    public final static boolean CLEAN_SYNC = false;

    static RouteCoreHelper.RouteCoreConfigurationOptions options;

    /**
     * Built on the first call and kept in the static field. Later calls return the same object, so
     * a later change to the app ID is not picked up here.
     */
    static RouteCoreHelper.RouteCoreConfigurationOptions getRouteCoreConfiguration() {
        if (options == null) {
            options = new RouteCoreHelper.RouteCoreConfigurationOptions();
            options.helperClass = AppDatabaseHelper.class;
            options.mode = RouteCore.MODE.ROUTELISTING;
            options.typesToAutoDownload = EnumSet.of(Multimedia.Type.IMAGE);
            options.server = Config.SERVER;
            options.appId = Registry.getAppId();
            options.customerId = Config.CustomerID;
        }
        return options;
    }
    // </editor-fold>

    private RouteCoreSetupHelper() {

    }

    public static AppDatabaseHelper getHelper() {
        return AppDatabaseHelper.getHelper();
    }

    public static void setup() {
        RouteCoreHelper.Configure(getRouteCoreConfiguration());
    }

    public static RouteCoreHelper.DbState setupWithPrePopulatedDB() {
        // The staging server gets a "staging-" prefix, and any other server gets an empty prefix.
        // CLEAN_SYNC is passed as false.
        return RouteCoreHelper.setupWithPrePopulatedDB(Config.SERVER == BewareApi.ServerType.STAGING ? "staging-" : "", CLEAN_SYNC, getRouteCoreConfiguration());
    }

}
