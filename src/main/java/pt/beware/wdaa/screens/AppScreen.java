/*
 * Holds one app screen read from serialized data, together with the views it contains. Its type is
 * worked out lazily from the code string the first time it is asked for. The name and header are
 * stored as keys and turned into text through Localization each time they are read. Equality and
 * hash codes ignore the views list, so two screens with equal fields but different views compare
 * equal.
 */
package pt.beware.wdaa.screens;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import pt.beware.common.Localization;

@EqualsAndHashCode(exclude = "views")
public class AppScreen implements Serializable {

    @Getter private int id;
    @Getter @Nullable String icon;
    @Getter @Nullable private String image;

    /** Resolved lazily from the screen's code. */
    @Getter(lazy = true) @SerializedName("_a") private final ScreenType type = ScreenType.fromCode(getCode());

    private int displayOrder;
    private boolean isSystemScreen;
    private String timeChange;
    @SerializedName("name") @Nullable private String nameCode;
    @Nullable String headerText;
    @Getter private ArrayList<AppView> views;

    @Override
    public String toString() {
        return "AppScreen(" + getId() + ", " + getType() + ")";
    }

    /**
     * Linear search over the views. Returns the first view whose id matches, or null when none
     * does.
     */
    @Nullable public AppView getView(int viewId) {
        for (AppView view : getViews()) {
            if (view.getId() == viewId) return view;
        }
        return null;
    }

    @Nullable private String code;

    /**
     * Code for the type of the screen
     */
    @Nullable
    public String getCode() {
        return code;
    }

    public String getName() {
        // Reads the stored name key through Localization on every call, so the result follows the
        // current language.
        return Localization.tf(nameCode);
    }

    public String getHeader() {
        return Localization.tOrNull(headerText);
    }
}
