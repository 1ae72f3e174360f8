/*
 * Reads an RSS 2.0 feed from a local HTTP server through ReadXML and checks every field mapped
 * into Feed objects, in document order.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import entities.Feed;
import utility.ReadXML;

/** J26 feed RSS letto da un server su localhost. */
class FeedTest {

    @TempDir
    Path dir;

    @Test
    void ogniNotiziaConGuidTitoloDescrizioneAutoreLinkEData() throws Exception {
        Files.writeString(dir.resolve("feed.xml"), "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<channel><title>Novità</title>"
                + "<item><guid>n1</guid><title>Nuovo foglio di stile</title><description><![CDATA[<b>Disponibile</b>]]></description>"
                + "<dc:creator>Redazione</dc:creator><link>http://localhost/n1</link><pubDate>Tue, 03 Jun 2008 11:05:30 GMT</pubDate></item>"
                + "<item><guid>n2</guid><title>Seconda</title><description>Testo</description><link>http://localhost/n2</link>"
                + "<pubDate>Wed, 04 Jun 2008 09:00:00 +0200</pubDate></item></channel></rss>");
        // Port 0 lets the system pick a free port, which is read back from the server address.
        HttpServer server = Programma.server(0, dir, new ArrayList<>());
        try {
            List<Feed> feeds = new ReadXML("http://localhost:" + server.getAddress().getPort() + "/feed.xml").readFeed();

            assertEquals(2, feeds.size());
            Feed primo = feeds.get(0);
            assertEquals("n1", primo.getGuid());
            assertEquals("Nuovo foglio di stile", primo.getTitle());
            // The CDATA section comes back as its raw markup, not parsed.
            assertEquals("<b>Disponibile</b>", primo.getDescription());
            // The author comes from dc:creator; the second item has none and gets an empty string.
            assertEquals("Redazione", primo.getAuthor());
            assertEquals("http://localhost/n1", primo.getLink());
            // The expected instants are in milliseconds; the second item's pubDate carries a +0200
            // offset that the parsing must honour.
            assertEquals(new Date(1212491130000L), primo.getPubDate());
            assertEquals("", feeds.get(1).getAuthor());
            assertEquals(new Date(1212562800000L), feeds.get(1).getPubDate());
        } finally {
            // Stopped in finally so the server thread does not outlive a failing assertion.
            server.stop(0);
        }
    }
}
