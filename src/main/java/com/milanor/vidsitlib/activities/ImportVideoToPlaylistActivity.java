package com.milanor.vidsitlib.activities;

/**
 * The video converter app that AddItemsToPlayListActivity offers for .mov files: its package and
 * its store page.
 */
public class ImportVideoToPlaylistActivity {
    public static final String packageName = "roman10.media.converter";
    /**
     * Built from packageName, so the store link follows any change to the package.
     */
    public static final String VideoConverterAndroidURL = "https://play.google.com/store/apps/details?id=" + packageName;
}
