/*
 * Holds a deserialized route description and post-processes it after deserialization. Each route
 * point and point of interest runs its own step, then the map geometry text is rewritten. A single
 * LINESTRING becomes its bare coordinate list, while a GEOMETRYCOLLECTION becomes a JSON array
 * string of coordinate lists, so readers of mapPoint must handle both forms.
 */
package pt.beware.RouteCore.Sync;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;

import java.util.ArrayList;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.common.TranslationsJSON;

public class RouteDescriptionJSON implements JSONDeserializable {
    private static final String TAG = CodeUtils.getTag(RouteDescriptionJSON.class);
    public String baseMultimediaUrl;

    public ArrayList<Point> pois;
    public ArrayList<RoutePoint> routePoints;

    // LINESTRING(24.82596 52.92699,24.8035 52.96251,24.80566 52.95335)
    public String mapPoint;

    public TranslationsJSON translations;

    /**
     * The original String looks like this:
     * "LINESTRING(24.82596 52.92699,24.8035 52.96251,24.80566 52.95335)"
     * And now looks like this:
     * "24.82596 52.92699,24.8035 52.96251,24.80566 52.95335"
     */
    private String convertLineString(String s) {
        // Text that does not start with LINESTRING yields an empty string, and so does any failure
        // while cutting. For example, "LINESTRING(" alone makes substring throw, which is logged,
        // and "" is returned.
        String l = "";
        try {
            if (s.startsWith("LINESTRING")) l = s.substring("LINESTRING(".length(), s.length() - 1);
        } catch (Exception e) {
            Log.e(TAG, s);
            Log.e(TAG,"Exception", e);
        }
        return l;
    }

    @Override
    public void afterDeserialization() {
        // routePoints and pois must both be present as lists, even empty ones, before mapPoint is
        // handled.
        for (RoutePoint routePoint : routePoints) {
            routePoint.performAfterJSONSerialization();
        }
        for (Point poi : pois) {
            poi.performAfterJSONSerialization();
        }
        if (mapPoint.length() > 0) {
            if (mapPoint.startsWith("GEOMETRYCOLLECTION(")) {
                // For "GEOMETRYCOLLECTION(LINESTRING(1 2,3 4),LINESTRING(5 6,7 8))", the opening
                // match, the "),LINESTRING(" match and the closing "))" split the text into "", "1
                // 2,3 4" and "5 6,7 8". The match at the very start gives the empty first element,
                // while commas between coordinates stay because no capital letters follow them.
                final String regex = "(\\)?\\(?,?[A-Z]+\\(?|\\)\\))+";
                String[] ls = mapPoint.split(regex);
                mapPoint = new Gson().toJson(ls);
            } else {
                mapPoint = convertLineString(mapPoint);
            }
        }
    }


}
