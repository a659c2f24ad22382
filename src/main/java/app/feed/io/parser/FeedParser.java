/*
 * Base of the format readers. parse opens the feed's link, sends the stored Last-Modified and
 * builds a namespace-aware DOM. It passes the root to the subclass's read, which returns null for
 * a document not of its format. On Success, the items and the new Last-Modified are written onto
 * the Feed passed in, so that object is both input and result. The static helpers return null for
 * anything absent, so the readers can chain them without checks.
 */
package app.feed.io.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Downloads a feed's link over HTTP and hands the XML document to the format's reader. The
 * feed's Last-Modified goes back as If-Modified-Since, so an unchanged feed gives NoChange.
 */
public abstract class FeedParser {
    protected final ApplicationContext appContext;

    protected FeedParser(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public ParseResult parse(Feed feed) {
        try {
            // A link that is not HTTP or HTTPS fails the cast, and the catch below turns that into
            // Failed.
            HttpURLConnection connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            // Connecting and reading may each take up to 15 seconds before the timeout exception
            // ends in Failed.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (feed.getLastModified() != null)
                connection.setRequestProperty("If-Modified-Since", feed.getLastModified());
            try {
                // With 304, the feed is returned untouched, keeping its items and Last-Modified.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
                    return new ParseResult(ParseResult.Status.NoChange, feed);
                // Any status other than 200, including other 2xx codes, counts as a failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return new ParseResult(ParseResult.Status.Failed, feed);
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Without namespace awareness, DOM elements have a null local name, and every
                // getLocalName test in the readers would fail.
                factory.setNamespaceAware(true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                // DefaultHandler ignores warnings and recoverable errors, while a fatal error
                // still throws and ends in Failed.
                builder.setErrorHandler(new DefaultHandler());
                Element root;
                try (InputStream in = connection.getInputStream()) {
                    root = builder.parse(in).getDocumentElement();
                }
                List<FeedItem> items = read(root, feed);
                // Null from read means the root is not this reader's format.
                if (items == null)
                    return new ParseResult(ParseResult.Status.Failed, feed);
                feed.setFeedItems(items);
                // Stored only after a success; a server that sends no Last-Modified sets it to
                // null, so the next request sends no If-Modified-Since.
                feed.setLastModified(connection.getHeaderField("Last-Modified"));
                return new ParseResult(ParseResult.Status.Success, feed);
            } finally {
                // Runs on every return path inside the try, including NoChange and Failed.
                connection.disconnect();
            }
        } catch (Exception ex) {
            // not reachable, or no XML: not a feed of this format
            return new ParseResult(ParseResult.Status.Failed, feed);
        }
    }

    /**
     * Reads the feed's title (when it has none), image and items from the document, or returns
     * null when the document is not of this format.
     */
    protected abstract List<FeedItem> read(Element root, Feed feed);

    /**
     * Looks at direct children only and matches the local name in any namespace, so "date" also
     * finds dc:date and "duration" finds itunes:duration.
     */
    protected static List<Element> children(Element parent, String localName) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName()))
                children.add((Element) node);
        }
        return children;
    }

    protected static Element child(Element parent, String localName) {
        List<Element> children = children(parent, localName);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * A null parent gives null, so an optional element such as image can be passed straight in; an
     * empty element gives an empty string, not null.
     */
    protected static String text(Element parent, String localName) {
        Element child = parent == null ? null : child(parent, localName);
        return child == null ? null : child.getTextContent().trim();
    }

    /**
     * DOM's getAttribute returns an empty string for a missing attribute, and this maps that case
     * to null.
     */
    protected static String attribute(Element element, String name) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? null : value;
    }

    /**
     * An image enclosure becomes the item's image; any other fills EnclosureLink, its type and
     * its length in bytes. A relative address is taken relative to the feed's link.
     */
    protected static void setEnclosure(Feed feed, FeedItem item, String url, String type, String length) {
        if (url == null)
            return;
        try {
            // Resolves against the feed's link: a path ep1.mp3 against a link ending in /feed/rss
            // becomes one ending in /feed/ep1.mp3, while an absolute address stays as it is.
            url = new URL(new URL(feed.getLink()), url).toString();
        } catch (MalformedURLException ex) {
            // kept as given
        }
        if (type != null && type.startsWith("image/")) {
            item.setImageLink(url);
            return;
        }
        item.setEnclosureLink(url);
        item.setEnclosureType(type);
        // Only a plain run of digits is stored, so a value such as "12,345" or "-1" leaves the
        // length unset.
        if (length != null && length.matches("\\d+"))
            item.setEnclosureLength(Long.parseLong(length));
    }

    /**
     * An RFC 822 date (RSS) or an ISO 8601 one (Atom, Dublin Core), or null.
     */
    protected static Date parseDate(String text) {
        if (text == null)
            return null;
        try {
            // Locale.US makes the English day and month names parse whatever the device language
            // is.
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text);
        } catch (ParseException ex) {
            // not RFC 822
        }
        // Strips fractional seconds, turns a trailing Z into +0000 and removes the colon in the
        // offset: 12:30:45.250Z becomes 12:30:45+0000, and +05:30 becomes +0530.
        String iso = text.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(iso);
        } catch (ParseException ex) {
            // A date-only value or any other form gives null.
            return null;
        }
    }
}
