/*
 * Runs each feed parser against documents that a local FeedServer serves on a free port, so the
 * parsers fetch over real HTTP. Each test builds a bare Feed whose link is the served file, then
 * checks the ParseResult: its status, the feed-level fields and the parsed items by index.
 * Expected enclosure links are built from base, because the server's port is known only at run
 * time.
 */
package app.feed.io.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.stub.FeedServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    private HttpServer server;
    private ApplicationContext appContext;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address
        // just below.
        server = FeedServer.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Uses a new Feed on every call, so nothing recorded by an earlier parse can turn the result
     * into NoChange, as the reused Feed in the last test does.
     */
    private ParseResult parse(FeedParser parser, String file) {
        Feed feed = new Feed();
        feed.setLink(base + file);
        return parser.parse(feed);
    }

    /**
     * Instant.parse takes an ISO-8601 instant with its zone, so the expected dates are exact and
     * do not depend on the host's time zone.
     */
    private static Date date(String iso) {
        return Date.from(Instant.parse(iso));
    }

    @Test
    public void rssReadsItemsWithEnclosuresAndDurations() {
        ParseResult result = parse(new RssParser(appContext), "podcast.rss");
        assertEquals(ParseResult.Status.Success, result.getStatus());
        assertEquals("Weekly Podcast", result.getFeed().getTitle());
        List<FeedItem> items = result.getFeed().getFeedItems();
        assertEquals(3, items.size());
        FeedItem item = items.get(1);
        assertEquals("Episode 2: The release party", item.getTitle());
        assertEquals("https://podcast.example.org/episodes/2", item.getLink());
        assertEquals("podcast-episode-2", item.getGuid());
        assertEquals(date("2025-01-10T06:00:00Z"), item.getPubDate());
        assertEquals(base + "episode.wav?e=2", item.getEnclosureLink());
        // The same URL must also come back as the media URL, an object whose toString gives the
        // link.
        assertEquals(base + "episode.wav?e=2", item.getMediaUrl().toString());
        // The length and duration are boxed, so the expected values are boxed too, for the Object
        // overload of assertEquals.
        assertEquals(Long.valueOf(844), item.getEnclosureLength());
        assertEquals(Integer.valueOf(3725), item.getEnclosureDuration());
        assertEquals(Integer.valueOf(1530), items.get(0).getEnclosureDuration());

        // an image enclosure is the item's image, not a medium
        FeedItem park = parse(new RssParser(appContext), "news.rss").getFeed().getFeedItems().get(0);
        assertNull(park.getEnclosureLink());
        assertEquals("https://news.example.org/img/park.jpg", park.getImageLink());
    }

    @Test
    public void atomReadsEntries() {
        ParseResult result = parse(new AtomParser(appContext), "science.atom");
        assertEquals(ParseResult.Status.Success, result.getStatus());
        // The feed-level logo must be read as the feed's image link, as well as the entries.
        assertEquals("https://science.example.org/logo.png", result.getFeed().getImageLink());
        List<FeedItem> items = result.getFeed().getFeedItems();
        assertEquals(3, items.size());
        assertEquals("Why bees build hexagons", items.get(1).getTitle());
        assertEquals("https://science.example.org/notes/hexagons", items.get(1).getLink());
        assertEquals(date("2025-01-07T13:20:00Z"), items.get(1).getPubDate());
        FeedItem glacier = items.get(2);
        assertEquals("https://science.example.org/notes/glacier-sounds", glacier.getLink());
        assertEquals(date("2025-01-08T16:45:00Z"), glacier.getPubDate());
        // The entry's enclosure link must carry this run's server address in base.
        assertEquals(base + "episode.wav", glacier.getEnclosureLink());
        assertEquals("Recordings from sensors frozen into the ice.", glacier.getDescription());
    }

    @Test
    public void rdfReadsItems() {
        ParseResult result = parse(new RdfParser(appContext), "digest.rdf");
        assertEquals(ParseResult.Status.Success, result.getStatus());
        List<FeedItem> items = result.getFeed().getFeedItems();
        assertEquals(3, items.size());
        assertEquals("Old maps, new eyes", items.get(1).getTitle());
        assertEquals("https://digest.example.org/picks/old-maps", items.get(1).getLink());
        assertEquals("https://digest.example.org/picks/old-maps", items.get(1).getGuid());
        assertEquals(date("2025-01-06T08:00:00Z"), items.get(1).getPubDate());
    }

    @Test
    public void otherDocumentsFailAndAnUnchangedFeedGivesNoChange() {
        // Every parser must return Failed, not throw, for a body that is audio rather than XML and
        // for missing.rss.
        for (FeedParser parser : new FeedParser[]{new RssParser(appContext), new AtomParser(appContext), new RdfParser(appContext)}) {
            assertEquals(ParseResult.Status.Failed, parse(parser, "episode.wav").getStatus());
            assertEquals(ParseResult.Status.Failed, parse(parser, "missing.rss").getStatus());
        }
        // Each parser also rejects a well-formed document of another format: RSS given Atom, Atom
        // given RDF, and RDF given RSS.
        assertEquals(ParseResult.Status.Failed, parse(new RssParser(appContext), "science.atom").getStatus());
        assertEquals(ParseResult.Status.Failed, parse(new AtomParser(appContext), "digest.rdf").getStatus());
        assertEquals(ParseResult.Status.Failed, parse(new RdfParser(appContext), "news.rss").getStatus());

        // Here a single Feed is reused: the first parse leaves enough on it that the second parse
        // of an unchanged document gives NoChange instead of Success.
        Feed feed = new Feed();
        feed.setLink(base + "news.rss");
        assertEquals(ParseResult.Status.Success, new RssParser(appContext).parse(feed).getStatus());
        assertEquals(ParseResult.Status.NoChange, new RssParser(appContext).parse(feed).getStatus());
    }
}
