/*
 * Reads an RSS 1.0 document. The root must be named RDF and hold a channel, which supplies the
 * title. The image and item elements are read as siblings of the channel under the root.
 */
package app.feed.io.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads RDF (RSS 1.0): the items beside the channel, dated by dc:date.
 */
public class RdfParser extends FeedParser {
    /**
     * rdf:about is looked up by this namespace, not by prefix, so any prefix bound to it works.
     */
    private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    public RdfParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected List<FeedItem> read(Element root, Feed feed) {
        Element channel = "RDF".equals(root.getLocalName()) ? child(root, "channel") : null;
        if (channel == null)
            return null;
        if (feed.getTitle() == null)
            feed.setTitle(text(channel, "title"));
        // When there is no image element, text gets a null parent and the feed's image is cleared.
        feed.setImageLink(text(child(root, "image"), "url"));
        List<FeedItem> items = new ArrayList<>();
        for (Element element : children(root, "item")) {
            FeedItem item = new FeedItem();
            String about = element.getAttributeNS(RDF_NS, "about");
            // getAttributeNS returns an empty string when about is absent; that case becomes a
            // null guid.
            item.setGuid(about.isEmpty() ? null : about);
            item.setTitle(text(element, "title"));
            item.setLink(text(element, "link"));
            item.setDescription(text(element, "description"));
            // Matches dc:date through children's local-name match and is parsed as ISO 8601.
            item.setPubDate(parseDate(text(element, "date")));
            items.add(item);
        }
        return items;
    }
}
