/*
 * Declares the two operations callers use to check service availability and start a location
 * change.
 */
package pt.beware.wdaa.b2b.Model;

import android.content.Context;

public interface ChangeLocationInteractor {

    boolean isServiceUp(Context context);

    void changeLocation(Context context);
}
