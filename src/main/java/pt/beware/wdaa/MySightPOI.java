/*
 * Finds the icon link for a route point and loads it through UIL as a square bitmap of the
 * requested pixel size. Nearby points take their multimedia subtype as the link, every other type
 * its icon_link field.
 */
package pt.beware.wdaa;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.utils.UIL;

import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Point;

public final class MySightPOI {

    /**
     * The private constructor keeps this static helper from being instantiated.
     */
    private MySightPOI() {}

    /* Warning! Do not reuse this method since this has special treatment for NearbyPoints! */
    public static String iconForPoint(@NonNull Point point) {
        switch (point.getType()) {
            case nearby:
                return ((NearByPoint) point).getSubTypeMultimedia();
            default:
                return point.icon_link;
        }
    }

    @Nullable
    public static Bitmap iconForPOI(@NonNull Point point, int sizePx) {
        final String img = iconForPoint(point);
        // A point without a link yields null without calling the image loader.
        return img == null ? null : UIL.getIcon(img, sizePx, sizePx);
    }

}
