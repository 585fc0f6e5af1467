/*
 * Reads an RSS 2.0 document with one flat loop to the end of the document, using element depth to
 * tell channel-level tags apart. Each item goes to readItem, which fills a FeedItem that addItem
 * attaches.
 */
package app.feed.parsing.feeds;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** RSS 2.0: rss > channel > item, with enclosures, media:thumbnail and itunes:duration. */
public class RssFeedParser extends FeedParser {
    static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

    public RssFeedParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean accepts(XmlPullParser parser) {
        // Only the local name is checked, so an rss root in any namespace is accepted.
        return "rss".equals(parser.getName());
    }

    @Override
    protected void read(XmlPullParser parser, Feed feed) throws XmlPullParserException, IOException {
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event != XmlPullParser.START_TAG) continue;
            switch (parser.getName()) {
                case "channel":
                // channel and image are not skipped, so the loop goes on into their children.
                case "image":
                    break;
                case "item":
                    addItem(feed, readItem(parser));
                    break;
                case "title":
                    // Depth 3 is rss > channel > title without a namespace; the title inside
                    // image, at depth 4, is ignored.
                    if (parser.getDepth() == 3 && "".equals(parser.getNamespace())) feed.setTitle(readText(parser));
                    break;
                case "url":
                    // Depth 4 url is channel > image > url; the first one is kept.
                    if (parser.getDepth() == 4 && feed.getImageLink() == null) feed.setImageLink(readText(parser));
                    break;
                default:
                    // Other channel children are skipped whole; unmatched tags deeper in image are
                    // passed over one event at a time.
                    if (parser.getDepth() == 3) skip(parser);
            }
        }
    }

    private FeedItem readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        FeedItem item = new FeedItem();
        // The item's depth marks its own end tag, however deeply it is nested.
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String ns = parser.getNamespace();
            String name = parser.getName();
            if (MEDIA_NS.equals(ns) && ("thumbnail".equals(name) || "content".equals(name))) {
                String url = parser.getAttributeValue(null, "url");
                String medium = parser.getAttributeValue(null, "medium");
                // thumbnail always qualifies, and content only with medium image; the first image
                // found is kept.
                if (item.getImageLink() == null && ("thumbnail".equals(name) || "image".equals(medium))) item.setImageLink(url);
                skip(parser);
            } else if ("duration".equals(name)) {
                // Matched by local name in any namespace, as with itunes:duration; e.g. 1:02:03
                // gives 1*3600 + 2*60 + 3 = 3723 seconds.
                item.setEnclosureDuration(parseDuration(readText(parser)));
            } else if ("creator".equals(name) || "author".equals(name)) {
                item.setAuthor(readText(parser));
            } else if (!"".equals(ns)) {
                skip(parser);
            } else if ("title".equals(name)) {
                item.setTitle(readText(parser));
            } else if ("link".equals(name)) {
                item.setLink(readText(parser));
            } else if ("guid".equals(name)) {
                item.setGuid(readText(parser));
            } else if ("description".equals(name)) {
                item.setDescription(readText(parser));
            } else if ("pubDate".equals(name)) {
                item.setPubDate(parseDate(readText(parser)));
            } else if ("enclosure".equals(name)) {
                String type = parser.getAttributeValue(null, "type");
                String url = parser.getAttributeValue(null, "url");
                // An image enclosure only fills a missing image; any other enclosure overwrites
                // link and type, the last one winning.
                if (type != null && type.startsWith("image/")) {
                    if (item.getImageLink() == null) item.setImageLink(url);
                } else {
                    item.setEnclosureLink(url);
                    item.setEnclosureType(type);
                }
                skip(parser);
            } else {
                skip(parser);
            }
        }
        return item;
    }
}
