package com.milanor.vidsitlib.youtube;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.milanor.vidsitlib.helpers.YoutubeListItemHelper;
import com.parse.Parse;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the shared settings and the factor that thumbnails are scaled down by
 * on this screen, and the two download lists: the sample lessons' (flag true) and the other YouTube
 * downloads' (flag false), each a JSON array of YoutubeListItemHelper entries in a private file.
 */
public class YTD extends Application {

    /**
     * The default shared preferences, set in onCreate; null until the application has been
     * created.
     */
    public static SharedPreferences settings;
    /**
     * Stays 1 until onCreate runs. A 800 x 1280 screen has a short side of 800, which falls in the
     * 720 to 1079 band, so its factor is 1.44.
     */
    public static double reduceFactor = 1;
    private static boolean parseStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The short side is used so the factor is the same in portrait and landscape.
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
        // Push messages come through Parse, set up once a process from the manifest's keys.
        if (!parseStarted) {
            Parse.initialize(this);
            // The flag is static, so a second onCreate in the same process does not initialize
            // Parse again.
            parseStarted = true;
        }
    }

    /** The private folder name of the thumbnails: sample lessons' when true, other downloads' when false. */
    public static String getThumbsFolder(boolean sampleLessons) {
        return sampleLessons ? "thumbs_samplelessons" : "thumbs_youtube";
    }

    private static File listFile(Context context, boolean sampleLessons) {
        return new File(context.getFilesDir(),
                sampleLessons ? "downloads_samplelessons.json" : "downloads_youtube.json");
    }

    /** The entries of a download list, newest first; empty when there is none yet. */
    public static synchronized List<YoutubeListItemHelper> getList(Context context,
                                                                   boolean sampleLessons) {
        // Returned as is when the file is missing. On a read or JSON error it holds the entries
        // parsed before the failure.
        List<YoutubeListItemHelper> list = new ArrayList<YoutubeListItemHelper>();
        File file = listFile(context, sampleLessons);
        if (!file.exists()) {
            return list;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            // The loop fills the whole buffer, sized from the file length cast to int.
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                n += in.read(data, n, data.length - n);
            }
            in.close();
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                list.add(YoutubeListItemHelper.fromJson(array.getJSONObject(i)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /** Replaces the entry with the same ytId, or adds the item at the top of the list. */
    public static synchronized void putListItem(Context context, boolean sampleLessons,
                                                YoutubeListItemHelper item) {
        // The methods are synchronized on the class, so this read-modify-write is not interleaved
        // with another list change in this process. The nested getList call reuses the same lock.
        List<YoutubeListItemHelper> list = getList(context, sampleLessons);
        int i = indexOf(list, item.getYtId());
        if (i >= 0) {
            list.set(i, item);
        } else {
            // New entries go to index 0, which keeps the list newest first.
            list.add(0, item);
        }
        saveList(context, sampleLessons, list);
    }

    /** Removes the entry with this ytId, if there is one. */
    public static synchronized void removeListItem(Context context, boolean sampleLessons,
                                                   String ytId) {
        List<YoutubeListItemHelper> list = getList(context, sampleLessons);
        int i = indexOf(list, ytId);
        if (i >= 0) {
            list.remove(i);
            // The file is rewritten only when an entry was removed; an unknown ytId leaves it
            // untouched.
            saveList(context, sampleLessons, list);
        }
    }

    private static int indexOf(List<YoutubeListItemHelper> list, String ytId) {
        for (int i = 0; i < list.size(); i++) {
            // The first match wins. putListItem replaces an existing entry rather than adding it,
            // so one ytId has at most one entry.
            if (list.get(i).getYtId().equals(ytId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This method is not synchronized itself and is called only from the synchronized methods. It
     * rewrites the whole file, and an empty list is saved as "[]".
     */
    private static void saveList(Context context, boolean sampleLessons,
                                 List<YoutubeListItemHelper> list) {
        try {
            JSONArray array = new JSONArray();
            for (YoutubeListItemHelper item : list) {
                array.put(item.toJson());
            }
            FileOutputStream out = new FileOutputStream(listFile(context, sampleLessons));
            out.write(array.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
