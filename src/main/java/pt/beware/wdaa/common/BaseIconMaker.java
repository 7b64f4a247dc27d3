/*
 * Draws a round location marker: a solid circle in the given color topped by a white circle of
 * half its radius, on a transparent square bitmap sized from dp by the screen density.
 */
package pt.beware.wdaa.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.renleren.common.CFApp;

abstract class BaseIconMaker {
    protected static final float density = CFApp.getContext().getResources().getDisplayMetrics().density;

    public static Bitmap drawLocationBitmap(int dpSize, int color) {
        int pxSize = (int) (dpSize * density);
        int pinRadius = pxSize / 2;
        // The integer halving happens before the float widening: 25 dp at density 2 gives 50 px,
        // radius 25 and inner radius 12, not 12.5.
        float pinInnerCircleRadius = pinRadius / 2;

        Bitmap mBmpResult = Bitmap.createBitmap(pxSize, pxSize, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBmpResult);

        Paint mPaintCircle = new Paint();
        mPaintCircle.setAntiAlias(true);
        mPaintCircle.setColor(color);

        mCanvas.drawCircle(pinRadius, pinRadius, pinRadius, mPaintCircle);

        Paint mPaintPin = new Paint();
        mPaintPin.setAntiAlias(true);
        mPaintPin.setColor(Color.WHITE);

        mCanvas.drawCircle(pinRadius, pinRadius, pinInnerCircleRadius, mPaintPin);

        return mBmpResult;
    }
}
