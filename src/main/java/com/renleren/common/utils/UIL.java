/*
 * Wraps the Universal Image Loader singleton with app-wide options and a name resolver. Every load
 * and display method first passes its argument through getUri. getUri keeps URIs with a known
 * scheme, maps a bare name to a bundled asset when one exists, and otherwise maps it to the
 * downloaded-files path. initUIL must run before the loader is used. Results arrive through loader
 * listeners or, for loadTask, a Bolts task; loadSync and getIcon block the caller.
 */
package com.renleren.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.renleren.common.CFApp;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * Universal Image Loader with the app's options. Besides URLs it takes bare file names: a file
 * bundled in the assets, else the downloaded copy in the external files directory.
 */
public class UIL {

    /**
     * Turns on memory and disk caching. This set is the loader's default and the base that every
     * other option set clones.
     */
    private static final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /**
     * The same caching, plus a 300 ms fade-in for photos.
     */
    private static final DisplayImageOptions photoOptions = new DisplayImageOptions.Builder()
            .cloneFrom(options)
            .displayer(new FadeInBitmapDisplayer(300))
            .build();

    /**
     * Null until existsOnPackage first reads the asset listing; after that the set is reused.
     */
    private static Set<String> assetNames;

    public static void initUIL(Context context) {
        // Later calls are ignored, so the configuration from the first call stays.
        if (ImageLoader.getInstance().isInited()) return;
        // The configuration is built from the application context rather than the passed-in one.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Whether a file of that name is bundled at the root of the assets.
     */
    public static synchronized boolean existsOnPackage(String name) {
        // Being synchronized stops two threads from building the set at once; the assets are
        // listed only on the first call.
        if (assetNames == null) assetNames = new HashSet<>(FileUtils.assetsFileList(CFApp.getContext().getResources(), null));
        return assetNames.contains(name);
    }

    public static String getUri(File file) {
        return ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath());
    }

    /**
     * A URI as given; a bare file name becomes an assets:// or file:// URI.
     */
    public static @Nullable String getUri(@Nullable String nameOrUrl) {
        if (nameOrUrl == null || nameOrUrl.isEmpty()) return null;
        // A string whose scheme the loader recognises is returned untouched.
        if (ImageDownloader.Scheme.ofUri(nameOrUrl) != ImageDownloader.Scheme.UNKNOWN) return nameOrUrl;
        if (existsOnPackage(nameOrUrl)) return ImageDownloader.Scheme.ASSETS.wrap(nameOrUrl);
        return getUri(ResourceUtils.getFullPath(nameOrUrl));
    }

    public static void displayIcon(@Nullable String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(getUri(url), imageView, options);
    }

    public static void displayPhoto(@Nullable String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(getUri(url), imageView, photoOptions);
    }

    public static void display(@Nullable String url, ImageView imageView, int placeholder, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(getUri(url), imageView, withPlaceholder(placeholder), listener);
    }

    /**
     * Loads the image (at about w x h when both are set) and hands it to the listener.
     */
    public static void load(@Nullable String uri, int w, int h, int placeholder, ImageLoadingListener listener) {
        // size gives null unless both w and h are positive, and then no target size is passed.
        ImageLoader.getInstance().loadImage(getUri(uri), size(w, h), withPlaceholder(placeholder), listener);
    }

    /**
     * Blocking load, at about size x size when size is set; null on failure.
     */
    public static @Nullable Bitmap loadSync(@Nullable String nameOrUrl, int size) {
        return getIcon(nameOrUrl, size);
    }

    /**
     * The loaded image; when the load fails, the placeholder (if set) or the failure.
     */
    public static Task<Bitmap> loadTask(@Nullable String url, final int placeholder, int w, int h) {
        final TaskCompletionSource<Bitmap> source = new TaskCompletionSource<>();
        ImageLoader.getInstance().loadImage(getUri(url), size(w, h), options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                source.trySetResult(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A placeholder of 0 means none, the same rule withPlaceholder uses.
                if (placeholder != 0) {
                    // The placeholder is decoded into a bitmap so the task still completes with a
                    // result instead of an error.
                    source.trySetResult(BitmapFactory.decodeResource(CFApp.getContext().getResources(), placeholder));
                } else {
                    // The try-set calls do not throw if the source has already completed.
                    source.trySetError(new IOException("Could not load " + imageUri + ": " + failReason.getType(), failReason.getCause()));
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // Cancellation shows up as a cancelled task, which is distinct from a faulted one.
                source.trySetCancelled();
            }
        });
        return source.getTask();
    }

    public static @Nullable Bitmap getIcon(@Nullable String url, int w, int h) {
        return ImageLoader.getInstance().loadImageSync(getUri(url), size(w, h), options);
    }

    public static @Nullable Bitmap getIcon(@Nullable String url, int size) {
        return getIcon(url, size, size);
    }

    private static @Nullable ImageSize size(int w, int h) {
        // Example: (200, 0) gives null, while (200, 100) gives a 200×100 target.
        return w > 0 && h > 0 ? new ImageSize(w, h) : null;
    }

    private static DisplayImageOptions withPlaceholder(int placeholder) {
        // With no placeholder the shared base options are returned. Otherwise a copy is built that
        // shows the placeholder while loading, on failure, and for an empty URI, which is what
        // getUri returns for a null or empty name.
        if (placeholder == 0) return options;
        return new DisplayImageOptions.Builder().cloneFrom(options)
                .showImageOnLoading(placeholder).showImageOnFail(placeholder).showImageForEmptyUri(placeholder).build();
    }
}
