package com.milanor.vidsitlib.rssreader;

import java.util.ArrayList;

/**
 * The items of an RSS feed, in the order of the feed.
 */
public class RssFeed {

    private final ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

    /**
     * This is the live list, not a copy. RssReader adds items to it while parsing.
     */
    public ArrayList<RssItem> getRssItems() {
        return rssItems;
    }
}
