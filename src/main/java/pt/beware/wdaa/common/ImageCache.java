/*
 * Process-wide singleton holding an LruCache of bitmaps, sized to an eighth of the app memory
 * class and counted in kilobytes. init must run before getInstance, which otherwise returns null.
 * getBlurredLocationImage fills the cache's single fixed key with a blurred picture of the
 * selected location, while getIcon builds a theme-tinted drawable on each call without using the
 * cache.
 */
package pt.beware.wdaa.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import bolts.Task;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.UIL;

import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.LocationsB2C;

/**
 * Simple bitmap cache; icons are tinted on demand.
 */
public class ImageCache {

    /**
     * Each value is mapped to a drawable resource and a theme color in create.
     */
    public enum Icon {BACK, FAVORITE, FAVORITE_FILL, PIN, MAP_OPEN, MAP_CLOSE, MENU_HAM, CLOSE, TIME, SETTINGS};

    private static final String TAG = "ImageCache";
    /**
     * Created once by init; because init and getInstance are synchronized, the check and the
     * assignment are atomic across threads.
     */
    private static ImageCache instance;

    private LruCache<String, Bitmap> cache;
    /**
     * Resources of the context passed to init, used to load and tint icon drawables.
     */
    private Resources res;

    private ImageCache(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        // One eighth of the per-app memory class, which is in megabytes, expressed in kilobytes to
        // match sizeOf. For example, a class of 64 gives 8,192.
        int cacheKilobytes = (memoryClass * 1024) / 8;

        cache = new ClariceLruCache(cacheKilobytes);

        res = context.getResources();
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new ImageCache(context);
        }
    }

    public static synchronized ImageCache getInstance() {
        return instance;
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    public BitmapDrawable getIcon(Icon key) {
        return create(key);
    }

    /**
     * Returns null when the key was never stored or has been evicted.
     */
    public Bitmap getBitmapIfExists(String key) {
        return cache.get(key);
    }

    @Nullable
    public static Bitmap getCachedBlurredLocationImage() {
        return getInstance().getBitmapIfExists("blurred_city_image");
    }

    /**
     * A cached blur is returned as an already completed task. Otherwise the image URL is chosen
     * now on the calling thread, and the download and blur run on a background thread.
     */
    public static Task<Bitmap> getBlurredLocationImage(final Context context) {
        final ImageCache instance = getInstance();
        Bitmap bmp = instance.getBitmapIfExists("blurred_city_image");
        if (bmp == null) {
            final List<LocationsB2C> l = LocationsB2C.getByID(Registry.getLocationId());
            final String imageUrl;
            // With no LocationsB2C entry for the registry's location id, the entity's multimedia
            // background is blurred instead; with several entries, the first is used.
            if (l.isEmpty()) {
                String multimediaBackground = Entity.getEntity().getMultimediaBackground();
                imageUrl = multimediaBackground;
            } else {
                imageUrl = l.get(0).imageURL();
            }

            return Task.callInBackground(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {

                    Bitmap result = UIL.loadSync(imageUrl, 0);

                    // A failed load completes the task with null and caches nothing, so the next
                    // call tries again.
                    if (result == null) return null;

                    result = BlurBuilder.blur(context, result);

                    // Stored only after blurring, so later callers and
                    // getCachedBlurredLocationImage get the blurred bitmap.
                    instance.put("blurred_city_image", result);

                    return result;
                }
            });
        } else {
            return Task.forResult(bmp);
        }
    }

    private BitmapDrawable create(Icon key) {
        BitmapDrawable bmp = null;
        // Navigation, favorite and pin icons take the nav bar text color, map and clock icons take
        // colorOverImage, and settings takes the Colorizer TITLE_COLOR. The cast assumes the
        // tinted drawable is a BitmapDrawable and throws ClassCastException otherwise.
        switch (key) {
            case BACK: {
                int color = BaseApp.theme().getNavBarTextColor();
                bmp = (BitmapDrawable) ImageUtils.tint(res, R.drawable.back2x, color);
                break;
            }
            case MENU_HAM: {
                int color = BaseApp.theme().getNavBarTextColor();
                bmp = (BitmapDrawable) ImageUtils.tint(res, R.drawable.menu2x, color);
                break;
            }
            case CLOSE: {
                int color = BaseApp.theme().getNavBarTextColor();
                bmp = (BitmapDrawable) ImageUtils.tint(res, R.drawable.close2x, color);
                break;
            }
            case FAVORITE: {
                int color = BaseApp.theme().getNavBarTextColor();
                bmp = (BitmapDrawable) ImageUtils.tint(res, R.drawable.heart2x, color);
                break;
            }
            case FAVORITE_FILL: {
                int color = BaseApp.theme().getNavBarTextColor();
                bmp = (BitmapDrawable) ImageUtils.tint(res, R.drawable.heartsmall, color);
                break;
            }
            case MAP_CLOSE:
                bmp = (BitmapDrawable) ImageUtils.tint(res, R.drawable.list, BaseApp.theme().colorOverImage());
                break;
            case MAP_OPEN:
                bmp = (BitmapDrawable) ImageUtils.tint(res, R.drawable.map, BaseApp.theme().colorOverImage());
                break;
            case PIN:
                bmp = (BitmapDrawable) ImageUtils.tint(res, R.drawable.map_pin, BaseApp.theme().getNavBarTextColor());
                break;
            case TIME:
                bmp = (BitmapDrawable) ImageUtils.tint(res, R.drawable.ic_clock, BaseApp.theme().colorOverImage());
                break;
            case SETTINGS:
                bmp = (BitmapDrawable) ImageUtils.tint(res, R.drawable.ic_settings_2,
                        BaseApp.getColorizer().getColor(Colorizer.ColorTypes.TITLE_COLOR));
            default:
                break;
        }

        return bmp;
    }

    public void clear() {
        // Removes all entries, including the blurred location image, so the next
        // getBlurredLocationImage call reloads it.
        cache.evictAll();
    }

    private class ClariceLruCache extends LruCache<String, Bitmap> {
        public ClariceLruCache(int maxSize) {
            super(maxSize);
        }

        /**
         * Measure item size in kilobytes rather than units which is more practical
         * for a bitmap cache.
         */
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // A 100 by 100 ARGB_8888 bitmap is 40,000 bytes and counts as 39; bitmaps under 1,024
            // bytes count as 0.
            return bitmap.getByteCount() / 1024;
        }
    }

}
