/*
 * Wraps Glide for the app. Every static call resolves the application context set by init, so init
 * must run before any load, cache query or clear. The blocking helpers submit a Glide request and
 * wait on its future, turning every failure into null. A lazily created singleton holds an
 * LruCache of the app's bitmaps, sized in kilobytes. clearMemory, clearAll and the optional
 * component callbacks empty it together with Glide's memory cache, and trimDiskCache prunes old
 * files from Glide's cache folder directly.
 */
package app.fetch;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

/**
 * The app's image cache over Glide: Glide loads the images and keeps their original bytes in its
 * disk cache, and this class adds blocking loads for worker threads, disk cache look-ups and a
 * small memory cache of the app's own bitmaps (such as page snapshots) under its own keys.
 */
public class ImageLoader {
    /**
     * Cached files older than this are removed by trimDiskCache.
     */
    private static final long DISK_MAX_AGE = 7L * 24 * 60 * 60 * 1000;

    /**
     * Volatile so the double-checked creation in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile ImageLoader instance;
    /**
     * Set by init to the application context rather than an activity, so this static field never
     * keeps a screen alive.
     */
    private static Context appContext;

    private final LruCache<String, Bitmap> memoryCache;

    private ImageLoader() {
        // The budget is one eighth of the VM heap in kilobytes: a 256 MiB heap gives 262144 KB / 8
        // = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counted in kilobytes to match the budget, so a 1000×1000 ARGB_8888 bitmap
                // (4,000,000 bytes) weighs 3906.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Keeps the application context. With registerCallbacks the memory cache also follows the
     * system's low memory calls by itself; without it the app calls clearMemory.
     */
    public static void init(Context context, Settings settings) {
        appContext = context.getApplicationContext();
        // Null settings means no callbacks are registered.
        if (settings != null && settings.registerCallbacks) {
            appContext.registerComponentCallbacks(new ComponentCallbacks2() {
                @Override
                public void onTrimMemory(int level) {
                    // TRIM_MEMORY_RUNNING_LOW and every higher level empty the whole cache; milder
                    // levels such as TRIM_MEMORY_RUNNING_MODERATE leave it as it is.
                    if (level >= TRIM_MEMORY_RUNNING_LOW) {
                        getInstance().memoryCache.evictAll();
                    }
                }

                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                }

                @Override
                public void onLowMemory() {
                    getInstance().memoryCache.evictAll();
                }
            });
        }
    }

    public static ImageLoader getInstance() {
        // Double-checked locking: the unlocked read keeps later calls cheap, and the second check
        // inside the lock stops two threads from each building a cache.
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    private static Context context() {
        if (appContext == null) {
            throw new NullPointerException("ImageLoader not initialized, make sure to call ImageLoader.init first!");
        }
        return appContext;
    }

    public static Request createRequest(String url) {
        return new Request(url);
    }

    /**
     * Another name for createRequest.
     */
    public static Request load(String url) {
        return createRequest(url);
    }

    /**
     * Loads the image at its original size and waits for it, so call it off the main thread.
     * Null when it cannot be loaded.
     */
    public static Bitmap getBitmap(String url) {
        try {
            // Without a size the image loads at its original dimensions. get() blocks, and any
            // failure or interruption becomes null, including the NullPointerException from a
            // missing init.
            return Glide.with(context()).asBitmap().load(url).submit().get();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Downloads the original image into the disk cache and waits for it, so call it off the main
     * thread. Returns the cached file, or null when the download failed.
     */
    public static File downloadBitmapNoSize(String url) {
        try {
            // downloadOnly stores the source bytes in Glide's disk cache and returns that file
            // rather than a decoded bitmap.
            return Glide.with(context()).downloadOnly().load(url).submit().get();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Whether the original image is in the disk cache. Waits for the cache, so call it off the
     * main thread.
     */
    public static boolean isOnDisk(String url) {
        return getInstance().getFilePath(url) != null;
    }

    public static boolean isCached(String url) {
        return isOnDisk(url);
    }

    /**
     * Path of the cached original image, or null when it is not cached. Never downloads; waits for
     * the cache, so call it off the main thread.
     */
    public String getFilePath(String url) {
        try {
            // onlyRetrieveFromCache makes a cache miss fail instead of downloading, and that
            // failure ends in the catch as null.
            File file = Glide.with(context()).downloadOnly().load(url).onlyRetrieveFromCache(true).submit().get();
            // A file that was returned but has since gone from disk counts as not cached.
            return file != null && file.exists() ? file.getAbsolutePath() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keys are the caller's own and never reach Glide; putting under an existing key replaces the
     * older bitmap.
     */
    public void cacheInMemory(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    public Bitmap getFromMemory(String key) {
        return memoryCache.get(key);
    }

    /**
     * Empties the memory caches; call it on the main thread.
     */
    public static void clearMemory() {
        getInstance().memoryCache.evictAll();
        // Both caches are emptied, so images Glide holds in memory are decoded again on their next
        // load.
        Glide.get(context()).clearMemory();
    }

    /**
     * Empties the disk cache here and the memory caches on the main thread; call it off the main
     * thread.
     */
    public static void clearAll() {
        // Glide wants the disk cache cleared off the main thread and the memory cleared on it,
        // hence the post to the main looper.
        Glide.get(context()).clearDiskCache();
        new Handler(Looper.getMainLooper()).post(ImageLoader::clearMemory);
    }

    /**
     * Removes cached files that were not written for a week; call it off the main thread.
     */
    public static void trimDiskCache() {
        File dir = Glide.getPhotoCacheDir(context());
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) {
            return;
        }
        // With the current time T, a file last modified eight days before T is older than T minus
        // seven days and is deleted; one modified six days before T stays.
        long oldest = System.currentTimeMillis() - DISK_MAX_AGE;
        for (File file : files) {
            // Skips subfolders and files whose names start with journal, which leaves the disk
            // cache's bookkeeping files in place; the result of delete is not checked.
            if (file.isFile() && !file.getName().startsWith("journal") && file.lastModified() < oldest) {
                file.delete();
            }
        }
    }

    /**
     * One image load into a view; the callback, where set, hears of the outcome on the main
     * thread.
     */
    public static class Request {
        private final String url;
        private LoadCallback callback;

        Request(String url) {
            this.url = url;
        }

        public Request withCallback(LoadCallback callback) {
            this.callback = callback;
            return this;
        }

        public void into(ImageView imageView) {
            // Glide.with(imageView) ties the load to the view's lifecycle.
            RequestBuilder<Bitmap> builder = Glide.with(imageView).asBitmap().load(url);
            // Copied into a final local, so a later withCallback does not change a load already
            // started.
            final LoadCallback listener = callback;
            if (listener != null) {
                builder = builder.listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        listener.onFailed(imageView);
                        // Returning false lets Glide still show the error or image in the view
                        // itself, so the callback only observes the outcome.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        listener.onLoaded(resource, imageView);
                        return false;
                    }
                });
            }
            builder.into(imageView);
        }
    }

    public interface LoadCallback {
        void onFailed(ImageView imageView);

        void onLoaded(Bitmap bitmap, ImageView imageView);
    }

    public static class Settings {
        /**
         * Defaults to true, so a plain new Settings() registers the callbacks.
         */
        private boolean registerCallbacks = true;

        public Settings setRegisterCallbacks(boolean registerCallbacks) {
            this.registerCallbacks = registerCallbacks;
            return this;
        }
    }
}
