package app.feed.parsing.feeds;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import app.core.util.ErrorLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Fetches feed.getLink() over HTTP and reads it with an XmlPullParser. A document whose root is
 * not this parser's format is Failed; one whose content hash equals feed.getContentHash() is
 * NoChange; otherwise the feed gets its title, image, items and new hash (Success).
 */
public abstract class FeedParser {
    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

    protected final ApplicationContext appContext;

    protected FeedParser(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** True when the root element (parser on it) is this parser's format. */
    protected abstract boolean accepts(XmlPullParser parser);

    /** Reads the document from its root element into feed (title, image, items). */
    protected abstract void read(XmlPullParser parser, Feed feed) throws XmlPullParserException, IOException;

    public FeedParseResult parse(Feed feed) {
        try {
            byte[] body = fetch(feed.getLink());
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new ByteArrayInputStream(body), null);
            while (parser.next() != XmlPullParser.START_TAG) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) return new FeedParseResult(FeedParseResult.Status.Failed, feed);
            }
            if (!accepts(parser)) return new FeedParseResult(FeedParseResult.Status.Failed, feed);
            String hash = hash(body);
            if (hash.equals(feed.getContentHash())) return new FeedParseResult(FeedParseResult.Status.NoChange, feed);
            feed.setFeedItems(new ArrayList<>());
            read(parser, feed);
            feed.setContentHash(hash);
            return new FeedParseResult(FeedParseResult.Status.Success, feed);
        } catch (IOException | XmlPullParserException | RuntimeException ex) {
            ErrorLogger.log(ex);
            return new FeedParseResult(FeedParseResult.Status.Failed, feed);
        }
    }

    private static byte[] fetch(String link) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static String hash(byte[] body) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The text of the current element, child elements' text included; leaves the parser on its end tag. */
    protected static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
            else if (event == XmlPullParser.TEXT) sb.append(parser.getText());
            else if (event == XmlPullParser.END_DOCUMENT) break;
        }
        return sb.toString().trim();
    }

    /** Skips the current element and its children. */
    protected static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        readText(parser);
    }

    protected static Date parseDate(String text) {
        if (text == null) return null;
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /** "HH:MM:SS", "MM:SS" or seconds, as seconds; null when unreadable. */
    protected static Integer parseDuration(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            int seconds = 0;
            for (String part : text.trim().split(":")) seconds = seconds * 60 + Integer.parseInt(part);
            return seconds;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** Adds an item, its Guid falling back to its link, then its title. */
    protected static void addItem(Feed feed, FeedItem item) {
        if (item.getGuid() == null || item.getGuid().isEmpty()) {
            item.setGuid(item.getLink() != null ? item.getLink() : item.getTitle());
        }
        item.setFeed(feed);
        feed.getFeedItems().add(item);
    }
}
