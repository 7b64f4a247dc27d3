/*
 * Supplies the map bridge with the app's marker bitmaps. The user's location is a dot in the main
 * colour, POIs and the hotel are icons inside a circle, and route stops show their stop number.
 * Marker drawing is static, so other screens can draw the same marker with their own size, colours
 * and optional number. Every bitmap is returned as an AnchoredBitmap anchored at its centre.
 */
package pt.beware.wdaa;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.view.View;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.MapHelper;
import com.renleren.common.utils.TypeFaceManager;
import com.google.android.gms.maps.GoogleMap;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.IconMaker;
import pt.beware.wdaa.services.Configuration;

public class RouteCoreGoogleMapBridge extends BaseRouteCoreGoogleMapBridge {
    private static final String TAG = CodeUtils.getTag(RouteCoreGoogleMapBridge.class);


    public RouteCoreGoogleMapBridge(View bottomBar, GoogleMap mMap, RCMapOptions options) {
        super(bottomBar, mMap, options);
    }

    public RouteCoreGoogleMapBridge(View bottomBar, GoogleMap mMap, MapContentHandler contentProvider) {
        super(bottomBar, mMap, contentProvider);
    }

    public RouteCoreGoogleMapBridge(View bottomBar, GoogleMap mMap) {
        super(bottomBar, mMap);
    }

    @Override
    protected void setup() {
        super.setup();
        // The parent's setup runs first, and this then sets the default colour to a dark grey.
        defaultColor = Color.parseColor("#303030");
    }

    @Override
    protected Bitmap getLocationBitmap() {
        return IconMaker.drawLocationBitmap(22, Configuration.getMainColor());
    }

    @Override
    @Nullable
    protected MapHelper.AnchoredBitmap getPoiImage(MapItem point) {

        int iconSize = ImageUtils.dp2px(15);

        Bitmap icon;

        // Every type currently takes the default branch. The cast throws if the MapItem is not a
        // Point.
        switch (((Point) point).getType()) {
            default:
                icon = MySightPOI.iconForPOI((Point) point, iconSize);
        }

        // The circle uses the route's colour when a route is set, otherwise the theme colour for
        // use over white.
        Bitmap bitmap = IconMaker.wrapWithCircle(route != null ? route.getColor() : BaseApp.theme().colorOverWhite(), icon, 25);

        return new MapHelper.AnchoredBitmap(bitmap, MapHelper.AnchorPlacement.CENTER);
    }

    @Override protected MapHelper.AnchoredBitmap getHotelImage(MapItem position) {
        int iconSize = ImageUtils.dp2px(15);
        // The resource is decoded at full size, then scaled with filtering to a 15dp square.
        Bitmap icon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.hotel_address), iconSize, iconSize, true);
        icon = IconMaker.wrapWithCircle(BaseApp.theme().colorOverWhite(), icon, 25);
        return new MapHelper.AnchoredBitmap(icon, MapHelper.AnchorPlacement.CENTER);
    }

    @Override
    protected MapHelper.AnchoredBitmap getRoutePointImage(RoutePoint routePoint) {
        return new MapHelper.AnchoredBitmap(drawNumberedMySightMarker(routePoint.getStopNumber(true), Configuration.getMainColor()), MapHelper.AnchorPlacement.CENTER);
    }

    /**
     * Loaded once, when the class is initialised, and shared by every numbered marker.
     */
    public static Typeface MARKER_TYPEFACE = TypeFaceManager.getTypeFace(EntityTheme.TYPEFACE_MEDIUM);

    /**
     * Instance shortcut that uses the configured subtitle colour as the fill colour and the shared
     * marker typeface.
     */
    public Bitmap drawNumberedMySightMarker(int number, int color) {
        return drawNumberedMySightMarker(number, color, Configuration.getSubtitleColor(), MARKER_TYPEFACE, getResources());
    }

    /**
     * Uses the same dark grey as setup for the inner colour.
     */
    public static Bitmap drawMySightMarker(int color, Resources resources) {
        return drawMySightMarker(color, Color.parseColor("#303030"), resources);
    }

    /**
     * Draws with no number and no typeface, at the default width of 30dp.
     */
    public static Bitmap drawMySightMarker(int color, int innerColor, Resources resources) {
        return drawNumberedMySightMarker(null, color, innerColor, null, resources);
    }

    public static Bitmap drawMySightMarker(int color, int innerColor, int size, Resources resources) {
        return drawNumberedMySightMarker(null, color, innerColor, null, resources, size);
    }

    public static Bitmap drawNumberedMySightMarker(@Nullable Integer number, int borderColor, int fillColor, @Nullable Typeface typeface, Resources resources) {
        return drawNumberedMySightMarker(number, borderColor, fillColor, typeface, resources, 30);
    }

    /** Give null number to remove number drawing.
     */
    public static Bitmap drawNumberedMySightMarker(@Nullable Integer number, int borderColor, int fillColor, @Nullable Typeface typeface, Resources resources, int _w) {
        // Sizes scale with display density. Example: at density 2 with _w 30, w=60, h=90,
        // circleSize=(int)28.8=28, innerCircleSize=22.4 and borderWStroke=4.
        final float dp = 1 * ImageUtils.getDisplayMetrics().density;
        final int w = (int) (dp * _w); // 30dp
        final int h = (int) (w * 1.5); // 45dp, 1.5x
        final int borderWStroke = (int)(2*dp);
        final int topHalf = (int) (h*.5);
        final int circleSize = (int) (h * .32);
        final float innerCircleSize = (float) (circleSize*.8);
        final float borderW = 1 * dp;
        float fontSize = 0f;
        // Numbers above 99 use 7dp text instead of 12dp, which at density 2 means 14px instead of
        // 24px.
        if(number != null) fontSize = (number > 99 ? 7 : 12)*dp;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        // Stroke contour
        Paint paintColor = new Paint();
        paintColor.setAntiAlias(true);
        paintColor.setStyle(Paint.Style.STROKE);
        paintColor.setStrokeWidth(borderWStroke*2);
        paintColor.setColor(borderColor);

        int strokeW = w-borderWStroke*2;
        int sw2 = strokeW/2;
        int x = sw2+borderWStroke;

        // Fill top circle
        paintColor = new Paint();
        paintColor.setAntiAlias(true);
        paintColor.setColor(borderColor);
        // The circle is centred horizontally, and its centre y equals its radius, so it touches
        // the top edge. With h=90 it covers y 0 to 56, and the rest of the bitmap stays
        // transparent.
        canvas.drawCircle(w/2, circleSize, circleSize, paintColor);

        // Fill inner circle
        paintColor = new Paint();
        paintColor.setAntiAlias(true);
        paintColor.setColor(borderColor);
        // Drawn at 80% of the outer circle's radius.
        canvas.drawCircle(w/2, circleSize, innerCircleSize, paintColor);

        if(number != null) {
            // Draw number
            Paint textPaint = new Paint();
            // The text colour comes from configuration, not from the method's parameters.
            textPaint.setColor(Configuration.getSubtitleColor());
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(fontSize);
            textPaint.setTextAlign(Paint.Align.CENTER);
            if (typeface != null) textPaint.setTypeface(typeface);
            Rect bounds = new Rect();
            String ntxt = "" + number;
            textPaint.getTextBounds(ntxt, 0, ntxt.length(), bounds);
            // Text is centre-aligned slightly left of the middle, with its baseline at 1.25 times
            // circleSize. With w=60 and circleSize 28 that puts it at x=28.5, y=35.
            canvas.drawText(ntxt, (float) (w * .475), (float) (circleSize * 1.25), textPaint);
        }

        // Convert to BitmapDrawable
        BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);

        return bitmap;
    }
}
