/*
 * Loads typefaces from assets by enum name and caches them in a static map, so each font file is
 * read once. getTypeFace is synchronized because the plain HashMap is shared by every caller.
 * setTypeFace applies the result to several text views and does nothing when the font cannot be
 * loaded.
 */
package com.renleren.common.utils;

import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.renleren.common.CFApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces named by enum values: the value's name is the font file assets/fonts/<name>.ttf.
 */
public class TypeFaceManager {

    private static final Map<String, Typeface> cache = new HashMap<>();

    public static synchronized @Nullable Typeface getTypeFace(@Nullable Enum<?> key) {
        if (key == null) return null;
        String name = key.name();
        Typeface typeface = cache.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(CFApp.getContext().getAssets(), "fonts/" + name + ".ttf");
            } catch (RuntimeException e) {
                Log.w("TypeFaceManager", "No font fonts/" + name + ".ttf");
                return null;
            }
            cache.put(name, typeface);
        }
        return typeface;
    }

    public static void setTypeFace(@Nullable Enum<?> key, TextView... views) {
        Typeface typeface = getTypeFace(key);
        if (typeface == null) return;
        for (TextView view : views) {
            // Null entries in the varargs are skipped.
            if (view != null) view.setTypeface(typeface);
        }
    }
}
