/*
 * Converts dp to pixels and offers bitmap and drawable helpers for tinting, compositing, cropping
 * and fitting sizes. Tinting uses SRC_IN colour filters, which keep each pixel's alpha and replace
 * its colour, so an icon becomes a one-colour silhouette. The resource overloads load the drawable
 * and then either tint it in place after mutate() or render it to a bitmap and tint a copy.
 * scaleRectToFit holds the aspect-ratio maths that setBoundsThatFit relies on.
 */
package com.renleren.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.renleren.common.CFApp;

public class ImageUtils {

    public static DisplayMetrics getDisplayMetrics() {
        return CFApp.getContext().getResources().getDisplayMetrics();
    }

    public static int dp2px(float dp) {
        // Rounds to the nearest pixel: at density 0.75, 2 dp is 1.5 and becomes 2 px.
        return Math.round(dp * getDisplayMetrics().density);
    }

    /**
     * Paints the drawable in the colour, keeping its alpha; returns it.
     */
    public static <D extends Drawable> D tint(D drawable, int color) {
        if (drawable != null) drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return drawable;
    }

    public static void tint(ImageView imageView, int color) {
        if (imageView != null) imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static Drawable tint(Resources res, Bitmap bitmap, int color) {
        return new BitmapDrawable(res, tintBitmap(bitmap, color));
    }

    /**
     * A tinted copy of the resource's drawable; bitmaps come back as a BitmapDrawable.
     */
    @SuppressWarnings("deprecation")
    public static Drawable tint(Resources res, @DrawableRes int resId, int color) {
        // mutate() gives this drawable its own state, so the colour filter does not spread to
        // other drawables loaded from the same resource.
        return tint(res.getDrawable(resId).mutate(), color);
    }

    public static Drawable createRecoloredDrawable(Context context, @DrawableRes int resId, int color) {
        return tint(context.getResources(), resId, color);
    }

    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        // The result is a new ARGB_8888 bitmap of the same size, and the input bitmap is not drawn
        // on.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    @SuppressWarnings("deprecation")
    public static Bitmap tintBitmap(Resources res, @DrawableRes int resId, int color) {
        Drawable d = res.getDrawable(resId);
        Bitmap bitmap;
        if (d instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) d).getBitmap();
        } else {
            // Drawables with no fixed size report -1 or 0, so the bitmap is at least 1x1;
            // createBitmap would throw on a size below 1.
            bitmap = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
        }
        return tintBitmap(bitmap, color);
    }

    public static Bitmap getCircleBitmap(int diameterPx, int color) {
        Bitmap bitmap = Bitmap.createBitmap(diameterPx, diameterPx, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // Centre and radius are both half the diameter, so an odd diameter such as 9 gives 4.5.
        new Canvas(bitmap).drawCircle(diameterPx / 2f, diameterPx / 2f, diameterPx / 2f, paint);
        return bitmap;
    }

    /**
     * A copy of base with over drawn on its centre.
     */
    public static Bitmap drawOnMiddle(Bitmap base, Bitmap over) {
        Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
        // An offset goes negative when over is larger: with base 100 wide and over 120 wide, x is
        // -10, so over is clipped evenly on both sides.
        new Canvas(result).drawBitmap(over, (base.getWidth() - over.getWidth()) / 2f,
                (base.getHeight() - over.getHeight()) / 2f, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * The bitmap, unscaled, centred on a transparent canvas of the given size.
     */
    public static Bitmap resizeBitmapCanvas(Bitmap bitmap, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, (width - bitmap.getWidth()) / 2f, (height - bitmap.getHeight()) / 2f, null);
        return result;
    }

    /**
     * The largest centred square of the bitmap.
     */
    public static Bitmap cropSquare(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Offsets are halved with integer division: a 101x60 bitmap gives side 60 and x offset 20,
        // so the odd pixel is dropped on the right.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    }

    /**
     * Scales src in place, keeping its aspect ratio, to the largest size that fits in bounds;
     * without scaleUp a src that already fits keeps its size.
     */
    public static Rect scaleRectToFit(Rect src, Rect bounds, boolean scaleUp) {
        // A src with no area would divide by zero, so it comes back unchanged.
        if (src.width() <= 0 || src.height() <= 0) return src;
        // The smaller ratio is the one that makes both sides fit: a 200x100 src in 100x100 bounds
        // gives min(0.5, 1.0) = 0.5, which makes it 100x50.
        float scale = Math.min((float) bounds.width() / src.width(), (float) bounds.height() / src.height());
        // A scale of 1 or more means src already fits, so it grows only when scaleUp is set. Left
        // and top never move.
        if (scale < 1 || scaleUp) {
            src.set(src.left, src.top, src.left + Math.round(src.width() * scale), src.top + Math.round(src.height() * scale));
        }
        return src;
    }

    /**
     * Sets bounds at the origin with the drawable's aspect ratio, as large as fits in width x height.
     */
    public static void setBoundsThatFit(Drawable drawable, int width, int height) {
        Rect rect = new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // A drawable with no intrinsic size fills the whole area.
        if (rect.isEmpty()) rect.set(0, 0, width, height);
        scaleRectToFit(rect, new Rect(0, 0, width, height), true);
        drawable.setBounds(rect);
    }
}
