package app.core.data.forum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the app holds about one forum module: address, config, session, forum tree and caches. */
public class ForumData {
    /** Server config, kept as the "user action bits" string: guest search, unread support, restricted forums. */
    public static class Config {
        public boolean guestSearch;
        public boolean unreadSupport;
        public boolean restrictedForums;

        public static Config fromBits(String bits) {
            Config c = new Config();
            c.guestSearch = bits.length() > 0 && bits.charAt(0) == '1';
            c.unreadSupport = bits.length() > 1 && bits.charAt(1) == '1';
            c.restrictedForums = bits.length() > 2 && bits.charAt(2) == '1';
            return c;
        }
    }

    /** A signed-in user's session. */
    public static class Session {
        public String token;
        public String userId;
        public String userName;
    }

    public long moduleId;
    /** XML-RPC endpoint and the module's settings (JsonData of the module). */
    public String url;
    public Map<String, Object> settings = new HashMap<>();
    public Config config;
    public Session session;
    /** The forum tree as fetched (JSON text), flattened into items by ForumService.loadForums. */
    public String forumListJson;
    public List<TopicItem> items;
    public List<TopicItem> subscribedForums;
    /** Sticky and announcement lists by forum id and kind (cleared by clearTopics). */
    public Map<String, List<Topic>> topicCache = new HashMap<>();

    public boolean isSignedIn() {
        return session != null && session.token != null;
    }

    /** Search is offered when guests may search; callers also allow it when signed in. */
    public boolean isSearchAllowedForGuests() {
        return config != null && config.guestSearch;
    }

    public boolean hasUnreadSupport() {
        return config != null && config.unreadSupport;
    }

    public boolean hasRestrictedForums() {
        return config != null && config.restrictedForums;
    }

    /** The web site of the forum: scheme, host and port of the endpoint. */
    public String getSiteUrl() {
        try {
            java.net.URL u = new java.net.URL(url);
            return u.getProtocol() + "://" + u.getAuthority() + "/";
        } catch (Exception e) {
            return "";
        }
    }
}
