package com.milanor.vidsitlib.helpers;

/**
 * One playlist row: its name and its place in the playlists' order.
 */
public class PlayListHelper {
    private String title;

    public int position;

    public PlayListHelper(String title, int position) {
        this.title = title;
        this.position = position;
    }

    /**
     * Copies both fields. position is public, so the copy can be reordered without touching the
     * original.
     */
    public PlayListHelper(PlayListHelper cpy) {
        title = cpy.title;
        position = cpy.position;
    }

    public String getTitle() {
        return title;
    }
}
