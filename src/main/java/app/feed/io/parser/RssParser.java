/*
 * Reads an RSS 2.0 document whose root is rss with a channel child. The title and image come from
 * the channel. Each item element becomes a FeedItem with guid, link, description, pubDate, an
 * enclosure and a duration.
 */
package app.feed.io.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads RSS 2.0: the channel's items, their enclosures and iTunes durations.
 */
public class RssParser extends FeedParser {
    public RssParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected List<FeedItem> read(Element root, Feed feed) {
        Element channel = "rss".equals(root.getLocalName()) ? child(root, "channel") : null;
        if (channel == null)
            return null;
        if (feed.getTitle() == null)
            feed.setTitle(text(channel, "title"));
        // A channel without an image element clears the feed's image through text's null-parent
        // case.
        feed.setImageLink(text(child(channel, "image"), "url"));
        List<FeedItem> items = new ArrayList<>();
        for (Element element : children(channel, "item")) {
            FeedItem item = new FeedItem();
            item.setGuid(text(element, "guid"));
            item.setTitle(text(element, "title"));
            item.setLink(text(element, "link"));
            item.setDescription(text(element, "description"));
            item.setPubDate(parseDate(text(element, "pubDate")));
            // Only the first enclosure of an item is used.
            Element enclosure = child(element, "enclosure");
            if (enclosure != null)
                setEnclosure(feed, item, attribute(enclosure, "url"), attribute(enclosure, "type"), attribute(enclosure, "length"));
            // "duration" matches itunes:duration by local name; an item without one gets a null
            // duration.
            item.setEnclosureDuration(parseDuration(text(element, "duration")));
            items.add(item);
        }
        return items;
    }

    /** itunes:duration as seconds, minutes:seconds or hours:minutes:seconds. */
    private static Integer parseDuration(String text) {
        // Values that are not one to three colon-separated digit groups, such as "1.5" or
        // "1:2:3:4", give null.
        if (text == null || !text.matches("\\d+(:\\d+){0,2}"))
            return null;
        int seconds = 0;
        // Each group shifts the total by 60: "1:02:03" gives (1*60+2)*60+3 = 3723, "2:05" gives
        // 125, and "45" gives 45.
        for (String part : text.split(":"))
            seconds = seconds * 60 + Integer.parseInt(part);
        return seconds;
    }
}
