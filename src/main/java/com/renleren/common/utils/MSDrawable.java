/*
 * Builds a StateListDrawable through setters that return this, so calls can be chained. build()
 * works with any subset of states set. The context, which defaults to the application's, is used
 * only to load resources for the tinted-resource setters.
 */
package com.renleren.common.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.renleren.common.CFApp;

/**
 * Builds a StateListDrawable: disabled, pressed, selected (also used when checked), normal.
 */
public class MSDrawable {

    private final Context context;
    private Drawable normal;
    private Drawable pressed;
    private Drawable selected;
    private Drawable disabled;

    public MSDrawable() {
        this(CFApp.getContext());
    }

    public MSDrawable(Context context) {
        this.context = context;
    }

    public MSDrawable normal(Drawable d) {
        normal = d;
        return this;
    }

    public MSDrawable pressed(Drawable d) {
        pressed = d;
        return this;
    }

    public MSDrawable selected(Drawable d) {
        selected = d;
        return this;
    }

    public MSDrawable disabled(Drawable d) {
        disabled = d;
        return this;
    }

    public MSDrawable normalRes(int res, int tintColor) {
        return normal(ImageUtils.tint(context.getResources(), res, tintColor));
    }

    public MSDrawable selectedRes(int res, int tintColor) {
        return selected(ImageUtils.tint(context.getResources(), res, tintColor));
    }

    public StateListDrawable build() {
        StateListDrawable d = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, so disabled goes first and a
        // disabled pressed view shows disabled. normal's empty state set must go last, because it
        // matches every state.
        if (disabled != null) d.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        if (pressed != null) d.addState(new int[]{android.R.attr.state_pressed}, pressed);
        if (selected != null) {
            d.addState(new int[]{android.R.attr.state_selected}, selected);
            // The same drawable is added for checked, so views that use checked rather than
            // selected get it too.
            d.addState(new int[]{android.R.attr.state_checked}, selected);
        }
        // Without normal, a view in none of the listed states shows nothing.
        if (normal != null) d.addState(new int[]{}, normal);
        return d;
    }
}
