/*
 * Keeps the favorite point ids as a JSON integer array under the "favorites" Metadata key. The
 * list is loaded lazily once, cached in a static field, and written back whole after every change
 * that alters it. The Point overloads work on getOriginalId and assert it is non-null.
 */
package pt.beware.wdaa.favorites;

import android.support.annotation.NonNull;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import junit.framework.Assert;

import pt.beware.RouteCore.Metadata;
import pt.beware.RouteCore.Point;

public final class FavoritesManager {
    private FavoritesManager() {
    }

    public static final String FAVORITES_METADATA_KEY = "favorites";
    private static final String TAG = CodeUtils.getTag(FavoritesManager.class);

    private static ArrayList<Integer> getFavoritesFromMetadata() {
        // A missing value makes Gson return null and malformed JSON is only logged, so both give
        // an empty list. Null entries are stripped, e.g. [3,null,7] becomes [3,7].
        final String json = (String) Metadata.getMetadata().get(FAVORITES_METADATA_KEY);
        ArrayList<Integer> favorites = null;
        try {
            favorites = new Gson().fromJson(json, new TypeToken<ArrayList<Integer>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            Log.w(TAG, "" + e.getMessage());
        }

        if (favorites == null) favorites = new ArrayList<>();
        else ListUtils.removeNullElements(favorites);

        return favorites;
    }

    /**
     * getFavorites returns this live list, so a caller that changes it alters the cache without
     * saving.
     */
    private static ArrayList<Integer> favorites;

    public static ArrayList<Integer> getFavorites() {
        if (favorites == null) favorites = getFavoritesFromMetadata();

        return favorites;
    }

    private static void save(ArrayList<Integer> favorites) {
        final String value = new Gson().toJson(favorites);
        Metadata.getMetadata().put(FAVORITES_METADATA_KEY, value);
    }

    /**
     * Adding an id already present, or removing one that is absent, changes nothing and skips the
     * save. remove gets an Integer, so it removes by value, not by index: with [5, 9], removing 9
     * leaves [5].
     */
    public static void setFavorite(@NonNull Integer pointId, boolean isFav) {
        final ArrayList<Integer> favorites = getFavorites();
        if (isFav) {
            if (!favorites.contains(pointId)) {
                favorites.add(pointId);
                save(favorites);
            }
        } else {
            if (favorites.remove(pointId)) {
                save(favorites);
            }
        }
    }

    public static void setFavorite(@NonNull Point point, boolean isFav){
        // Fails with an assertion error when the point has no original id.
        Assert.assertNotNull(point.getOriginalId());
        setFavorite(point.getOriginalId(), isFav);
    }

    public static void setFavorite(@NonNull Integer pointId) {
        setFavorite(pointId, true);
    }

    public static void setFavorite(@NonNull Point point) {
        Assert.assertNotNull(point.getOriginalId());
        setFavorite(point.getOriginalId(), true);
    }

    public static void setNotFavorite(Integer pointId) {
        setFavorite(pointId, false);
    }

    public static void setNotFavorite(@NonNull Point point) {
        Assert.assertNotNull(point.getOriginalId());
        setFavorite(point.getOriginalId(), false);
    }

    /**
     * contains compares with equals, so ids match by value.
     */
    public static boolean isFavorite(Integer id){
        return getFavorites().contains(id);
    }

    public static boolean isFavorite(Point point){
        return getFavorites().contains(point.getOriginalId());
    }
}
