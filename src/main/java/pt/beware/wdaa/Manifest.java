/*
 * Exposes the app's two custom permission names as string constants.
 */
package pt.beware.wdaa;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "example.cityguide.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "example.cityguide.permission.MAPS_RECEIVE";
  }
}
