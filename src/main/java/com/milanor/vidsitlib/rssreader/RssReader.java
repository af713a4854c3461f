/*
 * Parses an RSS or Atom document from a string in one SAX pass and collects an RssItem for each
 * item or entry element. The anonymous handler keeps two pieces of state: the item being filled,
 * which is null outside any item, and a text buffer that startElement clears. Elements are matched
 * by local name, so the namespace prefix does not matter. For each field, the first value found in
 * an item is kept, except for href links.
 */
package com.milanor.vidsitlib.rssreader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads an RSS feed with SAX: each item (or Atom entry, as a channel's video feed has) gives its
 * first title, its link (the text, or the href of an Atom link) and the url of its first
 * media:thumbnail.
 */
public class RssReader {

    public static RssFeed read(String xml) throws SAXException, IOException {
        final RssFeed feed = new RssFeed();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Needed for localName to be filled in; the name checks below rely on it.
        factory.setNamespaceAware(true);
        try {
            factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
                private RssItem item;
                private final StringBuilder text = new StringBuilder();

                @Override
                public void startElement(String uri, String localName, String qName,
                                         Attributes attributes) {
                    // Clearing here means that at an end tag the buffer holds only the text since
                    // the most recent start tag.
                    text.setLength(0);
                    if (localName.equals("item") || localName.equals("entry")) {
                        item = new RssItem();
                    } else if (item != null && localName.equals("thumbnail")
                            && item.thumbnail == null) {
                        item.thumbnail = attributes.getValue("url");
                    } else if (item != null && localName.equals("link")
                            && attributes.getValue("href") != null) {
                        item.link = attributes.getValue("href");
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    // Elements outside any item, such as the channel's own title and link, are
                    // ignored.
                    if (item == null) {
                        return;
                    }
                    if (localName.equals("item") || localName.equals("entry")) {
                        feed.getRssItems().add(item);
                        item = null;
                    } else if (localName.equals("title") && item.title == null) {
                        item.title = text.toString().trim();
                    } else if (localName.equals("link") && item.link == null) {
                        item.link = text.toString().trim();
                    }
                }
            });
        } catch (ParserConfigurationException e) {
            // Configuration failures are wrapped so callers handle only SAXException and
            // IOException.
            throw new SAXException(e);
        }
        // Items are in document order. A feed without items gives an empty list, not null.
        return feed;
    }
}
