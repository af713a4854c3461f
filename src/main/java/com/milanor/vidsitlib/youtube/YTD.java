package com.milanor.vidsitlib.youtube;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * The application: keeps the shared settings and the factor that thumbnails are scaled down by
 * on this screen.
 */
public class YTD extends Application {

    public static SharedPreferences settings;
    public static double reduceFactor = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Thumbnail hints are laid out for a 1080 px wide screen; smaller screens scale them down.
        if (shortSide >= 1080) {
            reduceFactor = 1;
        } else if (shortSide >= 720) {
            reduceFactor = 1.44;
        } else if (shortSide >= 480) {
            reduceFactor = 2;
        } else {
            reduceFactor = 3;
        }
    }

    /** The private folder name of the thumbnails: sample lessons' when true, other downloads' when false. */
    public static String getThumbsFolder(boolean sampleLessons) {
        return sampleLessons ? "thumbs_samplelessons" : "thumbs_youtube";
    }
}
