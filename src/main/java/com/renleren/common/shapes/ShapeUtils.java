package com.renleren.common.shapes;

import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

import java.util.Arrays;

public class ShapeUtils {

    /**
     * A rectangle with all four corners rounded by the same radius, in pixels.
     */
    public static Shape makeRoundRectShape(float radiusPx) {
        float[] radii = new float[8];
        Arrays.fill(radii, radiusPx);
        return new RoundRectShape(radii, null, null);
    }
}
