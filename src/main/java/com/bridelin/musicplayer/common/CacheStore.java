package com.bridelin.musicplayer.common;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Album art kept in memory for the song rows and the notification, keyed by the album id times
 * three as text, e.g. album 7 is "21". Safe to use from worker threads. Least recently used
 * bitmaps are dropped once the store holds an eighth of the app's memory, so a miss (null) must
 * always be expected.
 */
public class CacheStore {

    private static CacheStore instance;

    private final LruCache<String, Bitmap> cache;

    private CacheStore() {
        // sizes in kilobytes
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        cache = new LruCache<String, Bitmap>(maxMemory / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024 + 1;
            }
        };
    }

    public static synchronized CacheStore getInstance() {
        if (instance == null) {
            instance = new CacheStore();
        }
        return instance;
    }

    //stores or replaces the bitmap of the key; a null bitmap is not stored
    public void saveCacheFile(String key, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        cache.put(key, bitmap);
    }

    //the bitmap of the key, null when there is none
    public Bitmap getCacheFile(String key) {
        return cache.get(key);
    }
}
