/*
 * Builds an Intent that opens a chosen activity for one place and reads that place back on the
 * receiving side. point() records the place's id and a Type tag taken from its runtime class,
 * while pointId() records only the id. build() writes them as the "point" and "content_type"
 * extras, plus "is_nearby" for nearby places, and start() launches the result. The static readers
 * turn the two extras back into a Point or a Content wrapper by looking the id up in the store
 * that matches the tag.
 */
package pt.beware.wdaa.places;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.util.List;

import pt.beware.RouteCore.AdditionalInfo;
import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.RouteCore;

public class PlaceIntentBuilder {

    private final static String TAG = CodeUtils.getTag(PlaceIntentBuilder.class);
    /**
     * Stays null until point() or pointId() is called; build() writes it as it is.
     */
    @Nullable private Integer pointId;
    private final Context context;
    private final Class activityClass;

    /**
     * Set only by point(); pointId() leaves it unchanged, so it stays null if point() was never
     * called.
     */
    Type type;

    public PlaceIntentBuilder(Context context, Class activityClass) {
        this.context = context;
        this.activityClass = activityClass;
    }

    public PlaceIntentBuilder point(Point point) {
        pointId = point.getId();
        // NearByPoint is tested before Event, so an object that matched both would be tagged
        // NEARBY; anything else falls back to POINT.
        if (point instanceof NearByPoint) {
            type = Type.NEARBY;
        } else if (point instanceof Event) {
            type = Type.EVENT;
        } else {
            type = Type.POINT;
        }
        return this;
    }

    /**
     * Changes only the id and keeps whatever type an earlier point() call set.
     */
    public PlaceIntentBuilder pointId(Integer point) {
        pointId = point;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("point", pointId);
        if (type == Type.NEARBY) {
            intent.putExtra("is_nearby", true);
        }
        // The enum is stored as a Serializable extra and read back by getTypeFromIntent.
        intent.putExtra("content_type", type);

        Log.d(TAG, "Point id: " + pointId);

        return intent;
    }

    public void start() {
        context.startActivity(build());
    }

    @Nullable
    public static Integer getPointIdFromIntent(Intent intent) {
        // -1 is the "absent" sentinel, so a stored id of -1 also reads back as null.
        int intExtra = intent.getIntExtra("point", -1);
        return (intExtra == -1) ? null : intExtra;
    }

    public static Point getPointFromIntent(Intent intent) {
        Integer id = getPointIdFromIntent(intent);
        Type type = getTypeFromIntent(intent);

        // With either extra missing there is nothing to look up, so this returns null instead of
        // throwing.
        if (id == null || type == null) return null;

        switch (type) {
            case POINT:
                return RouteCore.getPointById(id);
            case EVENT:
                return Event.getById(id);
            case NEARBY:
                return NearByPoint.getById(id);
        }
        return null;
    }

    public static Content<?> getContentFromIntent(Intent intent) throws MissingDataException {
        Integer id = getPointIdFromIntent(intent);
        Type type = getTypeFromIntent(intent);

        // Unlike getPointFromIntent, missing data is reported by throwing, so callers must handle
        // the checked exception.
        if (id == null || type == null) throw new MissingDataException();

        return Content.build(id, type);
    }

    @Nullable
    public static Type getTypeFromIntent(Intent intent) {
        return (Type) (intent.getSerializableExtra("content_type"));
    }

    enum Type {
        POINT, EVENT, NEARBY
    }


    static class MissingDataException extends Exception {
    }

    /**
     * This class exists just to make it easier to tell if a Point is a point, a NearByPoint or an Event.
     */
    static class Content<T extends Point> {
        /**
         * The looked-up point; every getter below delegates to it, so a null lookup result makes
         * them throw.
         */
        T original;

        boolean isPoint() {
            return type == Type.POINT;
        }

        boolean isNearBy() {
            return type == Type.NEARBY;
        }

        boolean isEvent() {
            return type == Type.EVENT;
        }

        Type type;

        public Content(T original, Type type) {
            this.original = original;
            this.type = type;
        }

        public static Content<?> build(Integer id, Type type) {
            // Returns null for a missing id or type, while getContentFromIntent rejects that case
            // before calling here.
            if (id == null || type == null) return null;

            switch (type) {
                case POINT:
                    return new Content<>(RouteCore.getPointById(id), type);
                case EVENT:
                    return new Content<>(Event.getById(id), type);
                case NEARBY:
                    return new Content<>(NearByPoint.getById(id), type);
            }
            return null;
        }

        // Getters

        public String getName() {
            return original.getName();
        }

        public String getDescription() {
            return original.getDescription();
        }

        public List<String> getImageUrls() {
            // Goes through getMultimedia(), so it needs the point's multimedia object to be
            // non-null.
            return original.getMultimedia().getAllImageUrls();
        }

        public List<AdditionalInfo> getAdditionalInfos() {
            return original.getAdditionalInfo();
        }

        public RCLocation getLocation() {
            return original.getLocation();
        }
    }
}
