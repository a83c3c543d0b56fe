package ch.insign.rssreader;

import java.util.ArrayList;

/**
 * The items of an RSS feed in document order.
 */
public class RssFeed {
    private ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

    public ArrayList<RssItem> getRssItems() {
        return rssItems;
    }
}
