/*
 * Serves a fixed two-item RSS 2.0 feed from a local HttpServer and reads it with RssReader.read,
 * passing UTF-8 and one custom header. The handler records the header value it received, so the
 * test checks both the request sent and the parsed items. For the items it checks title, link,
 * description, image and enclosure, and how the two compare by date.
 */
package com.selsaria.viewerplus.core.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A news feed fetched over HTTP (with the caller's headers) and parsed into items. */
@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {

    /**
     * The first item has a CDATA description with an escaped ampersand and a media thumbnail; the
     * second has a plain description and an enclosure. The channel title appears before both
     * items, which the title check relies on.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Zed news</title>"
            + "<item><title>Older</title><link>http://localhost/older</link>"
            + "<description><![CDATA[<p>First &amp; older</p>]]></description>"
            + "<pubDate>Mon, 01 Jun 2026 08:00:00 +0000</pubDate>"
            + "<media:thumbnail url=\"http://localhost/older.jpg\"/></item>"
            + "<item><title>Newer</title><link>http://localhost/newer</link><description>Second</description>"
            + "<pubDate>Tue, 02 Jun 2026 08:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://localhost/newer.jpg\" type=\"image/jpeg\" length=\"1\"/></item>"
            + "</channel></rss>";

    @Test
    public void feedIsParsedIntoItems() throws Exception {
        final String[] receivedKey = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // Set on the server thread during the request and read after read returns.
                receivedKey[0] = ex.getRequestHeaders().getFirst("X-Key");
                byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
                // The exact body length is declared, so the feed is not sent chunked.
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            Map<String, String> headers = Collections.singletonMap("X-Key", "abc");
            RssFeed feed = RssReader.read(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/feed"),
                    RssReader.UTF8, headers);

            assertEquals("abc", receivedKey[0]);
            List<RssItem> items = feed.getRssItems();
            assertEquals(2, items.size());
            RssItem older = items.get(0);
            RssItem newer = items.get(1);
            assertEquals("Older", older.getTitle());
            assertEquals("http://localhost/older", older.getLink());
            // The CDATA text comes back as written, entity included, with no unescaping.
            assertEquals("<p>First &amp; older</p>", older.getDescription());
            // The media thumbnail fills the image and leaves the enclosure null, while the second
            // item's enclosure element fills getEnclosure.
            assertEquals("http://localhost/older.jpg", older.getImage());
            assertNull(older.getEnclosure());
            assertEquals("http://localhost/newer.jpg", newer.getEnclosure());
            // the channel title is not taken for an item's
            assertEquals("Newer", newer.getTitle());
            // The item with the later pubDate compares greater than the earlier one.
            assertTrue(newer.compareTo(older) > 0);
        } finally {
            server.stop(0);
        }
    }
}
