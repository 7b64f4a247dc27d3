/*
 * Static helpers that draw small bitmaps with density-scaled sizes: a tab indicator bar with a
 * downward arrow in the entity's main color, a circle outline, and a solid circle holding a
 * white-tinted icon. The constructor is private, so the methods are reached only statically.
 */
package pt.beware.wdaa.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.utils.ImageUtils;

import pt.beware.wdaa.services.Entity;

public class IconMaker extends BaseIconMaker {

    private IconMaker() {
    /*
    Ensures no instances are created, to avoid abuse of instantiation
     */
    }

    @NonNull
    public static Bitmap drawTabSelectorBitmap(Resources res, int pWidthPx) {
        // At density 2 this gives an 18 px tall bitmap with the arrow top at y 9 and a half-width
        // of 10, so the triangle runs from (center-10, 9) down to (center, 18). The top bar stays
        // 4 px tall at any density.
        int pHeight = (int) (density * 9);
        int h = (int) (density * 4);
        int pArrWidth = (int) (density * 5);

        Bitmap resultBitmap = Bitmap.createBitmap(pWidthPx, pHeight, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(resultBitmap);

        final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Entity.getMainColor());

        mCanvas.drawRect(0, 0, pWidthPx, 4, fillPaint);

        int center = pWidthPx / 2;
        Path pArc = new Path();
        pArc.moveTo(center - pArrWidth, h + 1);
        pArc.lineTo(center, pHeight);
        pArc.lineTo(center + pArrWidth, h + 1);
        pArc.close();

        mCanvas.drawPath(pArc, fillPaint);
        return resultBitmap;
    }

    /**
     * Returns an image with a circle outline in the outside color.
     *
     * @param pointSizeDp  the size of the circle
     * @param colorOutside color of the circle outline
     * @param colorMiddle  currently unused
     * @param colorCenter  currently unused
     * @return the circle image
     */
    public static Bitmap getConcentricCircles(int pointSizeDp, int colorOutside, int colorMiddle, @Nullable Integer colorCenter) {
        final int pointSizePx = (int) (pointSizeDp * density);

        // A stroke is centered on the circle's edge, so the extra 3 dp around the circle leaves
        // room for the outer half of the 2 dp stroke.
        final int iconSize = pointSizePx + ImageUtils.dp2px(3);
        Bitmap result = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint outside = new Paint();
        outside.setStyle(Paint.Style.STROKE);
        outside.setStrokeWidth(ImageUtils.dp2px(2));
        outside.setAntiAlias(true);
        outside.setColor(colorOutside);
        canvas.drawCircle(result.getWidth() / 2, result.getHeight() / 2, pointSizePx / 2, outside);

        return result;
    }

    public static Bitmap wrapWithCircle(int mapCircleColor, @Nullable Bitmap bitmap, int circleSizeDP) {
        final Bitmap circle = ImageUtils.getCircleBitmap(ImageUtils.dp2px(circleSizeDP), mapCircleColor);

        // A null bitmap yields just the filled circle; otherwise the icon is tinted white and
        // drawn over the circle's center.
        if (bitmap != null) {
            ImageUtils.drawOnMiddle(circle, ImageUtils.tintBitmap(bitmap, Color.WHITE));
        }

        return circle;
    }


}
