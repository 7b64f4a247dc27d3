/*
 * Small view setters: one side of padding, even padding, layout width or height, text size and
 * square drawable bounds. It also fills text and URL fields that hide themselves when empty. The
 * URL variant shows the short form from UrlUtils and opens the full url on click through
 * UrlUtils.tryAll.
 */
package com.renleren.common.utils;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewUtils {

    public static void setPaddingLeft(View view, int px) {
        // The other three sides are read back and kept.
        view.setPadding(px, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPaddingRight(View view, int px) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), px, view.getPaddingBottom());
    }

    public static void setPaddingTop(View view, int px) {
        view.setPadding(view.getPaddingLeft(), px, view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPadding(int px, View... views) {
        for (View view : views) {
            if (view != null) view.setPadding(px, px, px, px);
        }
    }

    /**
     * Detaches the view from its parent, if it has one.
     */
    public static void remove(View view) {
        // Only a ViewGroup parent can remove a child; with any other parent the view stays where
        // it is.
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    public static void setLayoutHeight(View view, int px) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Needs layout params to already exist, which means the view was added to a parent or
        // given params.
        params.height = px;
        // setLayoutParams is what makes the new size take effect in layout.
        view.setLayoutParams(params);
    }

    public static void setLayoutWidth(View view, int px) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = px;
        view.setLayoutParams(params);
    }

    public static <D extends Drawable> D setBounds(D drawable, int size) {
        // Sets square bounds from the origin; a null drawable is returned as null.
        if (drawable != null) drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    public static void setTextOrHideView(@Nullable String text, TextView view) {
        // Text that is only whitespace counts as empty, and the view goes GONE, so it takes no
        // space.
        boolean empty = text == null || text.trim().isEmpty();
        view.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (!empty) view.setText(text);
    }

    /**
     * Shows the url in short form; a click opens it.
     */
    public static void setUrlOrHideView(@Nullable final String url, final TextView view) {
        setTextOrHideView(UrlUtils.simplifyUrlForDisplay(url), view);
        // The click listener is attached only when there is a url.
        if (url == null || url.trim().isEmpty()) return;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click opens the full url, not the shortened text shown.
                UrlUtils.tryAll(v.getContext(), url);
            }
        });
    }

    public static void setTextSize(int sp, TextView... views) {
        for (TextView view : views) {
            if (view != null) view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
    }
}
