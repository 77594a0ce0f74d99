/*
 * A process-wide cache of album art bitmaps keyed by URL. fetch downloads and decodes on one
 * background thread, then posts to the main thread, where the bitmap enters the cache and the
 * listener is called. So getBigImage finds an image only after that posted task has run.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps the large album art of recently played tracks by their URL.
 */
public class AlbumArtCache {

    private static final int MAX_ITEMS = 20;

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    /**
     * LruCache counts entries here, because sizeOf is not overridden: a 21st image evicts the
     * least recently used one.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<>(MAX_ITEMS);
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    public interface FetchListener {
        void onFetched(String artUrl, Bitmap bigImage);
    }

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /**
     * @return the cached image, or null while that URL is not cached yet.
     */
    public Bitmap getBigImage(String artUrl) {
        return mCache.get(artUrl);
    }

    /**
     * Fetches the image off the main thread into the cache, then tells the listener on the main
     * thread. An image that can't be fetched is left out and the listener isn't called.
     */
    public void fetch(final String artUrl, final FetchListener listener) {
        // The cache is not checked first, so fetching the same URL again downloads it again.
        mExecutor.execute(() -> {
            Bitmap bitmap;
            try (InputStream in = new URL(artUrl).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return;
            }
            if (bitmap == null) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                mCache.put(artUrl, bitmap);
                listener.onFetched(artUrl, bitmap);
            });
        });
    }
}
