/*
 * Reads an RSS 1.0 document, where channel, image and item are siblings under the root. The root
 * loop dispatches each of them: readChannel takes only the title, and readItem fills an item
 * before addItem attaches it.
 */
package app.feed.parsing.feeds;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** RSS 1.0 (RDF): rdf:RDF > channel, item (siblings), dates and authors from Dublin Core. */
public class RdfFeedParser extends FeedParser {
    static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    public RdfFeedParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean accepts(XmlPullParser parser) {
        // Needs the root RDF element in the RDF namespace.
        return "RDF".equals(parser.getName()) && RDF_NS.equals(parser.getNamespace());
    }

    @Override
    protected void read(XmlPullParser parser, Feed feed) throws XmlPullParserException, IOException {
        // Loops until the root's end tag at depth 1; each child is read or skipped whole, so its
        // end tag never ends this loop.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == 1)) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) return;
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if ("item".equals(name)) {
                FeedItem item = new FeedItem();
                // rdf:about serves as the Guid; addItem falls back to the link or title when it is
                // missing or empty.
                item.setGuid(parser.getAttributeValue(RDF_NS, "about"));
                readItem(parser, item);
                addItem(feed, item);
            } else if ("channel".equals(name)) {
                readChannel(parser, feed);
            } else if ("image".equals(name)) {
                // The image's rdf:about is taken as its URL; the first one found is kept.
                if (feed.getImageLink() == null) feed.setImageLink(parser.getAttributeValue(RDF_NS, "about"));
                skip(parser);
            } else {
                skip(parser);
            }
        }
    }

    private void readChannel(XmlPullParser parser, Feed feed) throws XmlPullParserException, IOException {
        // Everything in channel except title is skipped.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == 2)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if ("title".equals(parser.getName())) feed.setTitle(readText(parser));
            else skip(parser);
        }
    }

    private void readItem(XmlPullParser parser, FeedItem item) throws XmlPullParserException, IOException {
        // Elements are matched by local name in any namespace, so dc:date and dc:creator fill the
        // date and author.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == 2)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            // A later element of the same name overwrites an earlier one.
            if ("title".equals(name)) item.setTitle(readText(parser));
            else if ("link".equals(name)) item.setLink(readText(parser));
            else if ("description".equals(name)) item.setDescription(readText(parser));
            else if ("date".equals(name)) item.setPubDate(parseDate(readText(parser)));
            else if ("creator".equals(name)) item.setAuthor(readText(parser));
            else skip(parser);
        }
    }
}
