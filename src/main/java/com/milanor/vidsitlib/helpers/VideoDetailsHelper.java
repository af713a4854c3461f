/*
 * Plain mutable record for one video: playlist name, display name, path, date added, duration,
 * thumbnail bitmap and list position.
 */
package com.milanor.vidsitlib.helpers;

import android.graphics.Bitmap;

public class VideoDetailsHelper {
    public String playlistname, dateadded;

    public String displayname, duration, videopath;

    public Bitmap image;

    public int position;

    public VideoDetailsHelper() {
        clear();
    }

    /**
     * Copies field by field; the Bitmap reference is shared, not duplicated.
     */
    public VideoDetailsHelper(VideoDetailsHelper cpy) {
        // Copy constructor
        playlistname = cpy.playlistname;
        dateadded = cpy.dateadded;
        displayname = cpy.displayname;
        duration = cpy.duration;
        videopath = cpy.videopath;
        image = cpy.image;
        position = cpy.position;
    }

    /**
     * Leaves playlistname untouched, so a reused instance keeps its playlist.
     */
    public void clear() {
        displayname = null;
        videopath = null;
        duration = null;
        dateadded = null;
        position = 0;
        image = null;
    }
}
