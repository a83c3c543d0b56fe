/*
 * Writes a two-item RSS 2.0 feed to a temporary file and reads it through its file URL. For the
 * first item it checks the unescaped title, the link, the creator from the dc namespace and the
 * pubDate. The second item must have no creator but a source.
 */
package ch.insign.rssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class RssReaderTest {

    @Test
    public void readsItemsWithCreatorOrSource() throws Exception {
        File feed = File.createTempFile("feed", ".xml");
        feed.deleteOnExit();
        Files.write(feed.toPath(), ("<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>"
                + "<title>Channel</title><link>http://news.example/</link>"
                + "<item><title>First &amp; best</title><link>http://news.example/1</link>"
                + "<pubDate>Tue, 15 Dec 2026 10:00:00 +0100</pubDate><dc:creator>Anna</dc:creator></item>"
                + "<item><title>Second</title><link>http://news.example/2</link>"
                + "<pubDate>Mon, 14 Dec 2026 08:30:00 +0000</pubDate><source url=\"http://wire.example/\">Wire</source></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));

        List<RssItem> items = RssReader.read(feed.toURI().toURL()).getRssItems();
        assertEquals(2, items.size());
        assertEquals("First & best", items.get(0).getTitle());
        assertEquals("http://news.example/1", items.get(0).getLink());
        assertEquals("Anna", items.get(0).getCreator());
        // The expected value is a fixed epoch-millisecond instant, so the feed's +0100 offset must
        // be applied whatever the JVM's default zone is.
        assertEquals(new Date(1797325200000L), items.get(0).getPubDate());
        assertNull(items.get(1).getCreator());
        assertEquals("Wire", items.get(1).getSource());
    }
}
