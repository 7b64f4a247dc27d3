/*
 * Maps each ColorTypes value to a getter on Entity when Registry.isB2B is true, and on
 * Configuration otherwise, with a fixed palette as fallback. The instance keeps no state, so every
 * instance from init gives the same answers.
 */
package pt.beware.wdaa.common;

import android.graphics.Color;

import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

/**
 * Reads the theme colours of the loaded entity (B2B) or configuration (B2C) at each call, since it is
 * created before the Registry and before anything is synced; until then the entity defaults apply.
 */
public class ColorizerImpl implements Colorizer {

    public static Colorizer init() {
        return new ColorizerImpl();
    }

    @Override
    public int getColor(ColorTypes type) {
        final boolean b2b = Registry.isB2B();
        // The loaded check targets the same source the switch reads: in B2B mode, a loaded
        // Configuration alone still yields the defaults.
        final boolean loaded = b2b ? Entity.getEntity() != null : Configuration.getConfiguration() != null;
        if (!loaded) return defaultColor(type);
        switch (type) {
            case MAIN_COLOR:
                return b2b ? Entity.getMainColor() : Configuration.getMainColor();
            case SUBTITLE_COLOR:
                return b2b ? Entity.getSubtitleColor() : Configuration.getSubtitleColor();
            case MAIN_TEXT:
                return b2b ? Entity.getMainTextColor() : Configuration.getMainTextColor();
            case BACKGROUND:
                return b2b ? Entity.getBackgroundColor() : Configuration.getBackgroundColor();
            case INACTIVE_COLOR:
                return b2b ? Entity.getInactiveColor() : Configuration.getInactiveColor();
            case TITLE_COLOR:
            // TITLE_COLOR and any type not listed above share the secondary colour.
            case SECONDARY:
            default:
                return b2b ? Entity.getSecondaryColor() : Configuration.getSecondaryColor();
        }
    }

    private static int defaultColor(ColorTypes type) {
        switch (type) {
            case MAIN_COLOR:
                return Color.parseColor("#EB645B");
            case SUBTITLE_COLOR:
                return Color.parseColor("#878585");
            case MAIN_TEXT:
                return Color.parseColor("#808080");
            case BACKGROUND:
                return Color.parseColor("#242325");
            // INACTIVE_COLOR, TITLE_COLOR and SECONDARY are all white before loading, although
            // they may differ once a source is loaded.
            default:
                return Color.WHITE;
        }
    }
}
