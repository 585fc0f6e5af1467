/*
 * Reads an Atom document into the feed. The root loop walks the root's children, and readEntry
 * turns each entry into a FeedItem that addItem attaches. Unwanted nested elements are consumed
 * whole by skip or readText, which keeps the depth checks in both loops on the right end tag.
 */
package app.feed.parsing.feeds;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** Atom 1.0: feed > entry, links by rel (alternate = article, enclosure = media). */
public class AtomFeedParser extends FeedParser {
    static final String ATOM_NS = "http://www.w3.org/2005/Atom";

    public AtomFeedParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean accepts(XmlPullParser parser) {
        // Namespace processing is on in parse, so the root must be feed in the Atom namespace; a
        // feed element without that namespace is refused.
        return "feed".equals(parser.getName()) && ATOM_NS.equals(parser.getNamespace());
    }

    @Override
    protected void read(XmlPullParser parser, Feed feed) throws XmlPullParserException, IOException {
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == 1)) {
            // A document that ends before the root's end tag stops the loop instead of reading
            // past the end.
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) return;
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if ("entry".equals(name)) {
                addItem(feed, readEntry(parser));
            } else if ("title".equals(name)) {
                feed.setTitle(readText(parser));
            } else if ("logo".equals(name) || "icon".equals(name) && feed.getImageLink() == null) {
                feed.setImageLink(readText(parser));
            } else {
                skip(parser);
            }
        }
    }

    private FeedItem readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        FeedItem item = new FeedItem();
        String updated = null;
        // Ends on the entry's own end tag at depth 2. author is not skipped, so its name child is
        // read here at depth 3.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == 2)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if (RssFeedParser.MEDIA_NS.equals(parser.getNamespace()) && "thumbnail".equals(name)) {
                item.setImageLink(parser.getAttributeValue(null, "url"));
                skip(parser);
            } else if ("title".equals(name)) {
                item.setTitle(readText(parser));
            } else if ("id".equals(name)) {
                item.setGuid(readText(parser));
            } else if ("link".equals(name)) {
                String rel = parser.getAttributeValue(null, "rel");
                String href = parser.getAttributeValue(null, "href");
                String type = parser.getAttributeValue(null, "type");
                if ("enclosure".equals(rel)) {
                    // An image enclosure becomes the item image; any other enclosure sets link and
                    // type, the last one winning.
                    if (type != null && type.startsWith("image/")) item.setImageLink(href);
                    else {
                        item.setEnclosureLink(href);
                        item.setEnclosureType(type);
                    }
                } else if (rel == null || "alternate".equals(rel)) {
                    item.setLink(href);
                }
                skip(parser);
            } else if ("published".equals(name)) {
                item.setPubDate(parseDate(readText(parser)));
            } else if ("updated".equals(name)) {
                updated = readText(parser);
            } else if ("summary".equals(name) || "content".equals(name)) {
                String text = readText(parser);
                // content replaces an earlier summary, but a summary after content keeps the
                // content.
                if (item.getDescription() == null || "content".equals(name)) item.setDescription(text);
            } else if ("name".equals(name)) {
                item.setAuthor(readText(parser));
            } else if (!"author".equals(name)) {
                skip(parser);
            }
        }
        // updated is the fallback when published is missing or cannot be parsed.
        if (item.getPubDate() == null) item.setPubDate(parseDate(updated));
        return item;
    }
}
