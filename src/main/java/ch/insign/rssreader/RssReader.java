package ch.insign.rssreader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an RSS 2.0 feed with the platform's SAX parser.
 */
public class RssReader {

    /**
     * Downloads and parses the feed at url. The stream is closed even when parsing fails.
     */
    public static RssFeed read(URL url) throws SAXException, IOException {
        RssHandler handler = new RssHandler();
        InputStream is = url.openStream();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(is, handler);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        } finally {
            is.close();
        }
        return handler.feed;
    }

    /**
     * Collects the items; elements are matched by qualified name, so dc:creator needs no namespace
     * setup. Elements outside an item, such as the channel's own title, are skipped.
     */
    private static class RssHandler extends DefaultHandler {
        // RFC 822 dates as RSS 2.0 gives them, e.g. "Tue, 15 Dec 2026 10:00:00 +0000".
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        private final RssFeed feed = new RssFeed();
        private final StringBuilder text = new StringBuilder();
        private RssItem item;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if ("item".equals(qName)) {
                item = new RssItem();
            }
            text.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (item == null) {
                return;
            }
            String value = text.toString().trim();
            if ("item".equals(qName)) {
                feed.getRssItems().add(item);
                item = null;
            } else if ("title".equals(qName)) {
                item.setTitle(value);
            } else if ("link".equals(qName)) {
                item.setLink(value);
            } else if ("dc:creator".equals(qName)) {
                item.setCreator(value);
            } else if ("source".equals(qName)) {
                item.setSource(value);
            } else if ("pubDate".equals(qName)) {
                try {
                    item.setPubDate(dateFormat.parse(value));
                } catch (ParseException e) {
                    // An unreadable date leaves pubDate null.
                }
            }
            text.setLength(0);
        }
    }
}
