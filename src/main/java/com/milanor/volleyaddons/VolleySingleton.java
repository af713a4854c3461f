/*
 * Holds one Volley request queue and one ImageLoader per application context. The constructor
 * builds a queue with an on-disk cache in cacheDir/volley over HurlStack and starts it. It backs
 * the ImageLoader with an in-memory LruCache of bitmaps. getInstance rebuilds both, stopping the
 * old queue, when it is given a different application context.
 */
package com.milanor.volleyaddons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * One Volley RequestQueue and one ImageLoader (with a memory cache of bitmaps) for the
 * application.
 */
public class VolleySingleton {

    private static VolleySingleton mInstance;

    private final Context mContext;
    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;

    private VolleySingleton(Context context) {
        // Kept only so getInstance can tell whether the instance belongs to the current
        // application context.
        mContext = context;
        // As Volley.newRequestQueue makes it on Android 2.3 and later (HttpURLConnection).
        mRequestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
        // Sizes are in kilobytes on both sides: an eighth of the maximum heap. For example, a 64
        // MB heap gives 65536 / 8 = 8192 KB, and a 100x100 ARGB_8888 bitmap of 40000 bytes counts
        // as 39.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
                (int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        // The ImageLoader looks up this cache by url before queueing a request and stores decoded
        // bitmaps in it.
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /** The instance of this application; a new application (process) gets a new one. */
    public static synchronized VolleySingleton getInstance(Context context) {
        // Keyed on the application context, so the instance does not hold an activity.
        Context app = context.getApplicationContext();
        if (mInstance == null || mInstance.mContext != app) {
            if (mInstance != null) {
                // Stops the old queue so its dispatcher threads end before the replacement starts
                // its own.
                mInstance.mRequestQueue.stop();
            }
            mInstance = new VolleySingleton(app);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
