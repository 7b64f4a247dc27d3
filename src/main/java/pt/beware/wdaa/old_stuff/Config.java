package pt.beware.wdaa.old_stuff;

import pt.beware.common.BewareApi;

/**
 * Holds process-wide settings as public static fields, so any code can reassign them and every
 * later reader sees the change.
 */
public final class Config {
    private Config() {
    }
    // To know which is the configuration in use, just check this
    public static BewareApi.ServerType SERVER = BewareApi.ServerType.PRODUCTION;

    public static int AppId = 1115;
    public static String CustomerID = "00000000-0000-0000-0000-000000000000";
    public static String GCM_PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
}
