/*
 * Turns an Atom document's root into FeedItems for FeedParser.parse. It returns null for any root
 * not named feed, so parse reports Failed. Otherwise it fills the feed's title and image, then
 * builds one item per entry element.
 */
package app.feed.io.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads Atom: the feed's entries, their alternate links and enclosure links.
 */
public class AtomParser extends FeedParser {
    public AtomParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected List<FeedItem> read(Element root, Feed feed) {
        if (!"feed".equals(root.getLocalName()))
            return null;
        if (feed.getTitle() == null)
            feed.setTitle(text(root, "title"));
        // Uses logo when the feed has one and icon otherwise; when neither exists, text returns
        // null and the image is cleared.
        feed.setImageLink(text(root, child(root, "logo") != null ? "logo" : "icon"));
        List<FeedItem> items = new ArrayList<>();
        for (Element entry : children(root, "entry")) {
            FeedItem item = new FeedItem();
            item.setGuid(text(entry, "id"));
            item.setTitle(text(entry, "title"));
            String summary = text(entry, "summary");
            // An entry with no summary falls back to its content; with neither, the description is
            // null.
            item.setDescription(summary != null ? summary : text(entry, "content"));
            String published = text(entry, "published");
            // The published date is preferred and updated is the fallback; parseDate takes both as
            // ISO 8601.
            item.setPubDate(parseDate(published != null ? published : text(entry, "updated")));
            for (Element link : children(entry, "link")) {
                String rel = attribute(link, "rel");
                // A link with no rel counts as alternate, and any other rel is ignored; with
                // several alternate links, the last one read wins.
                if ("enclosure".equals(rel))
                    setEnclosure(feed, item, attribute(link, "href"), attribute(link, "type"), attribute(link, "length"));
                else if (rel == null || "alternate".equals(rel))
                    item.setLink(attribute(link, "href"));
            }
            items.add(item);
        }
        return items;
    }
}
