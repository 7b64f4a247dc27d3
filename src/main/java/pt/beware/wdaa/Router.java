/*
 * Returns a new PlaceIntentBuilder aimed at the place detail activity for the given context.
 */
package pt.beware.wdaa;

import android.content.Context;

import pt.beware.wdaa.places.PlaceDetailActivity;
import pt.beware.wdaa.places.PlaceIntentBuilder;

public class Router {

    public static PlaceIntentBuilder getPlaceDetailIntent(Context context) {
        return new PlaceIntentBuilder(context, PlaceDetailActivity.class);
    }
}
