package com.milanor.vidsitlib.rssreader;

/**
 * One item of an RSS feed: its title, its link and the url of its media:thumbnail.
 */
public class RssItem {

    /**
     * Package-private for RssReader to fill. Each field stays null when the item lacks that
     * element.
     */
    String title;
    String link;
    String thumbnail;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
