/*
 * Keeps subreddit banner bitmaps in a memory LRU bounded by bytes, backed by PNG files in a cache
 * subfolder, plus a persisted list of subreddits without a banner. getBanner tries memory first,
 * then decodes the file and promotes it to memory, while putBanner writes to both. getInstance
 * builds the single instance lazily, and every instance method synchronizes on it so memory, disk
 * and the list change together. Names are lowercased into keys, so lookups ignore case.
 */
package app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.resources.SettingsStore;

/**
 * Caches subreddit banners in memory and in the app's cache folder, and remembers the subreddits
 * that have no usable banner (in SettingsStore's header image ignore list), so they are not
 * fetched again.
 */
public class HeaderImageCache {

    /**
     * The budget is in bytes, because sizeOf counts each bitmap's byte count; a 1000x200 banner at
     * 4 bytes per pixel takes 800,000 bytes, so about ten fit.
     */
    private static final int MEMORY_CACHE_SIZE = 8 * 1024 * 1024;

    private static HeaderImageCache instance;

    private final Context context;
    private final File cacheDir;
    private final LruCache<String, Bitmap> memoryCache;
    private List<String> noBanner;

    private HeaderImageCache(Context context, File cacheDir) {
        this.context = context;
        this.cacheDir = cacheDir;
        this.memoryCache = new LruCache<String, Bitmap>(MEMORY_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };

        List<String> ignored = SettingsStore.getHeaderImageIgnore(context);
        // Falls back to an empty list when nothing is stored, so the lookups below never meet
        // null.
        noBanner = (ignored != null) ? ignored : new ArrayList<String>();
    }

    /**
     * Returns the cache, or null if its folder cannot be created.
     */
    public static synchronized HeaderImageCache getInstance(Context context) {
        if (instance == null && context != null) {
            // Uses the application context so the singleton holds no Activity; if mkdirs fails,
            // instance stays null and a later call tries again.
            File dir = new File(context.getApplicationContext().getCacheDir(), "subreddit_banners");
            if (dir.isDirectory() || dir.mkdirs()) {
                instance = new HeaderImageCache(context.getApplicationContext(), dir);
            }
        }
        return instance;
    }

    private static String key(String subreddit) {
        return subreddit.toLowerCase();
    }

    private File fileFor(String subreddit) {
        return new File(cacheDir, key(subreddit) + ".png");
    }

    /**
     * Returns the stored banner of a subreddit, or null.
     */
    public synchronized Bitmap getBanner(String subreddit) {
        Bitmap banner = memoryCache.get(key(subreddit));
        if (banner == null) {
            File file = fileFor(subreddit);
            if (file.exists()) {
                banner = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (banner != null) {
                    // Promoting the decoded file to memory spares the next call a disk read.
                    memoryCache.put(key(subreddit), banner);
                }
            }
        }
        return banner;
    }

    public synchronized void putBanner(String subreddit, Bitmap banner) {
        // Memory is filled first, so the banner can be served even if the file write fails.
        memoryCache.put(key(subreddit), banner);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileFor(subreddit));
            // PNG is lossless, so the quality argument does not change the output.
            banner.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            //the banner stays in memory only
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public synchronized boolean hasNoBanner(String subreddit) {
        return noBanner.contains(key(subreddit));
    }

    public synchronized void markNoBanner(String subreddit) {
        // The check keeps duplicates out of the list and persists it only when it actually
        // changes.
        if (!noBanner.contains(key(subreddit))) {
            noBanner.add(key(subreddit));
            SettingsStore.setHeaderImageIgnore(context, noBanner);
        }
    }
}
