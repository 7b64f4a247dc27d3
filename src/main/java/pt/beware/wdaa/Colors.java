package pt.beware.wdaa;

import android.support.v4.graphics.ColorUtils;

import com.renleren.common.utils.ResourceUtils;

import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.Registry;

/**
 * Factories for a chooser that picks between a default and an alternative color.
 */
public class Colors {

    /**
     * Create a Color Choose object.
     *
     * Ideally you should use the color constructor. Otherwise, you rely on the previous Colorizer configuration.
     */
    public static ColorChooser color(Colorizer.ColorTypes color) {
        return new ColorChooser(color);
    }

    public static ColorChooser color(int color) {
        return new ColorChooser(color);
    }

    public static class ColorChooser {

        /**
         * The alternative stays 0, transparent black, when orColor is never called.
         */
        private int defaultColor;
        private int alternativeColor;

        private ColorChooser(int color) {
            this.defaultColor = color;
        }

        private ColorChooser(Colorizer.ColorTypes color) {
            this.defaultColor = BaseApp.getColor(color);
        }

        public ColorChooser orColor(int color) {
            this.alternativeColor = color;
            return this;
        }

        public ColorChooser orColor(Colorizer.ColorTypes color) {
            this.alternativeColor = BaseApp.getColor(color);
            return this;
        }

        /**
         * Choose between the color and the alternative color if the contrast of the test color with the default is too
         * low.
         *
         * @param test an Android color int
         * @return the alternative color if the contrast of the test color with the default is too low, else the default color.
         */
        public int ifTooCloseTo(int test) {
            // Contrast below 4:1 selects the alternative. For example, white against white is 1:1,
            // so the alternative is chosen; black against white is 21:1, so the default is kept.
            return ColorUtils.calculateContrast(test, defaultColor) < 4 ?
                    alternativeColor : defaultColor;
        }

        /**
         * Choose the alternative color if the default color is bright and not darker than the alternative.
         *
         * @return the alternative color if the default color's brightness is at least 0.75 and not lower than the
         * alternative's, else the default color.
         */
        public int ifTooBright() {
            float brightness = new ResourceUtils.HSVColor(defaultColor).value();
            float brightness1 = new ResourceUtils.HSVColor(alternativeColor).value();
            // Uses the HSV value on a 0 to 1 scale. With a default of 0.9 and an alternative of
            // 0.5, the alternative wins. With an alternative of 0.95, the default is kept.
            return brightness < 0.75 || brightness < brightness1 ?
                    defaultColor : alternativeColor;
        }


        /**
         * Choose between the color and the alternative color if the contrast of the test color with the default is too
         * low.
         *
         * @param test a Colorizer constant
         * @return the alternative color if the contrast of the test color with the default is too low, else the default color.
         */
        public int ifTooCloseTo(Colorizer.ColorTypes test) {
            return ifTooCloseTo(BaseApp.getColor(test));
        }

        /**
         * Choose the alternative color for B2B apps.
         *
         * @return the alternative color if the app is B2B, else the default color.
         */
        public int ifB2B() {
            final boolean b2b = Registry.isB2B();
            return b2b ? alternativeColor : defaultColor;
        }

        /**
         * Returns a new chooser whose default is the picked color; its alternative starts again at
         * 0.
         */
        public ColorChooser _ifB2B() {
            return Colors.color(Registry.isB2B() ? alternativeColor : defaultColor);
        }


    }
}
