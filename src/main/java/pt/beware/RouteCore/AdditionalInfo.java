package pt.beware.RouteCore;

import android.support.annotation.Nullable;

/**
 * One extra row of a point (JSON "additionalInfo" of a Point): a title with an optional text, an
 * optional image URL and an icon URL.
 */
public class AdditionalInfo {

    String name;
    @Nullable String description;
    @Nullable String multimedia;
    String icon;

    public String getName() {
        return name;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getMultimedia() {
        return multimedia;
    }

    public String getIcon() {
        return icon;
    }
}
