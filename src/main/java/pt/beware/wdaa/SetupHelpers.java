package pt.beware.wdaa;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.renleren.common.utils.UIL;

import pt.beware.wdaa.old_utils.LanguageUtils;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

/**
 * Setup shared by the start screens: the entity logo and the language choice.
 */
public final class SetupHelpers {
    private static int lastLogoHeight;

    private SetupHelpers() {
    }

    /**
     * Shows the entity's logo and remembers the fixed height its layout gives it, which the
     * screens below it use as their header height.
     */
    public static void setupLogoView(final ImageView logoView) {
        Entity entity = Entity.getEntity();
        if (entity != null) UIL.displayIcon(entity.getLogoBC(), logoView);
        ViewGroup.LayoutParams lp = logoView.getLayoutParams();
        if (lp != null && lp.height > 0) lastLogoHeight = lp.height;
    }

    public static int getLastLogoHeight() {
        return lastLogoHeight;
    }

    /**
     * Keeps the current language when the configuration offers it, else picks the closest one.
     */
    public static void chooseBestLanguageConfig() {
        LanguageUtils.checkLanguages(Configuration.getConfiguration().getLanguages());
    }
}
