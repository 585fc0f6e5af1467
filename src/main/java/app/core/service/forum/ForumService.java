/*
 * Talks to each forum module's XML-RPC endpoint and keeps that module's state in a ForumData
 * object, created on first request from the module's JsonData and reused afterwards. The forum
 * tree and config come from a JSON file under files/forum. When that file gives no config, they
 * come from forum.get_forums and forum.get_config, are staged by saveConfig, applied and written
 * by loadServerForums, and then flattened into items by loadForums. Sign-in stores a session
 * token, which later calls pass as their first parameter. Replies are unpacked by str, bool, array
 * and topicList into Topic, TopicItem and Conversation objects.
 */
package app.core.service.forum;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.gson.Gson;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumData;
import app.core.data.forum.Topic;
import app.core.data.forum.TopicItem;
import app.core.util.ErrorLogger;

/**
 * The forum client (appContext.forumManager): XML-RPC calls to the forum module's endpoint
 * (the "Url" of the module's JsonData), the forum list and config kept in a local file, the
 * session made from the credentials ForumSignInActivity keeps. Pages are numbered from 0;
 * page p of size n asks the server for items p*n .. p*n+n-1.
 */
public class ForumService {
    /**
     * Supplies the module database, the files directory and the shared preferences that hold the
     * sign-in credentials.
     */
    private final ApplicationContext appContext;
    /**
     * Holds one ForumData per module id for the whole life of the service; entries are added only
     * by getForumData.
     */
    private final Map<Long, ForumData> forums = new HashMap<>();
    /** Config fetched by getForumList/getUserActionBits and saved, not yet applied to a module. */
    private String savedForumList;
    /**
     * A three-character string in the order that getUserActionBits writes it.
     */
    private String savedActionBits;
    /**
     * The key pair lives on the service, not on a module, so every module's calls use the pair set
     * by the first initialize.
     */
    private String publicKey;
    private String privateKey;
    /**
     * Set only by initialize; call uses the keys only once this is true.
     */
    private boolean initialized;

    public ForumService(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    // ---- module data -------------------------------------------------------------------

    public synchronized ForumData getForumData(long moduleId) {
        // The check and the put both run under the service's lock, so two threads asking for the
        // same module get the same object.
        ForumData data = forums.get(moduleId);
        if (data == null) {
            data = new ForumData();
            data.moduleId = moduleId;
            try {
                Module module = appContext.database.getModule(moduleId);
                // A module with no JsonData still gets a ForumData, with empty settings and a null
                // url; call then fails for it with IllegalStateException.
                if (module != null && module.getJsonData() != null) {
                    // Gson turns every JSON number into a Double, so settings hold Doubles, while
                    // Url and the keys stay Strings.
                    Map<?, ?> json = new Gson().fromJson(module.getJsonData(), Map.class);
                    for (Map.Entry<?, ?> e : json.entrySet()) data.settings.put(String.valueOf(e.getKey()), e.getValue());
                    data.url = (String) data.settings.get("Url");
                }
            } catch (Exception e) {
                // On a read or parse error the partly filled object is still cached, so later
                // requests do not go back to the database for this module.
                ErrorLogger.log(e);
            }
            forums.put(moduleId, data);
        }
        return data;
    }

    /** The forum tree node with this id (also looked up among subscribed forums), or null. */
    public TopicItem getForumItem(long moduleId, String forumId) {
        // Looks in the flattened tree first; a subscribed forum is returned only when the tree has
        // no node with this id.
        ForumData data = getForumData(moduleId);
        TopicItem item = find(data.items, forumId);
        return item != null ? item : find(data.subscribedForums, forumId);
    }

    private static TopicItem find(List<TopicItem> items, String forumId) {
        if (items == null) return null;
        for (TopicItem item : items) {
            // Ids are compared as exact strings, so "5" and "5.0" are different forums.
            if (item.id.equals(forumId)) return item;
        }
        return null;
    }

    // ---- forum list and config: local file, then server ----------------------------------

    private File localFile(long moduleId) {
        // For example, module 7 maps to files/forum/7.json.
        return new File(new File(appContext.getFilesDir(), "forum"), moduleId + ".json");
    }

    /** Reads the forum list and config saved for this module, if any. */
    public void loadLocalForums(long moduleId) throws Exception {
        ForumData data = getForumData(moduleId);
        File file = localFile(moduleId);
        // Without a file the data is left untouched, so config stays null and callers such as
        // loadConfig go on to the server.
        if (!file.exists()) return;
        // The file is a JSON object whose "forums" holds the forum tree text and whose "bits"
        // holds the action bits, as loadServerForums writes them.
        Map<?, ?> saved = new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Map.class);
        data.forumListJson = (String) saved.get("forums");
        data.config = ForumData.Config.fromBits((String) saved.get("bits"));
    }

    public boolean isConfigLoaded() {
        // Both values must be staged; saveConfig always sets the two together.
        return savedForumList != null && savedActionBits != null;
    }

    public void saveConfig(String forumListJson, String userActionBits) {
        // Nothing is applied here; the values wait for loadServerForums and stay shared across
        // modules until then.
        savedForumList = forumListJson;
        savedActionBits = userActionBits;
    }

    /** Applies the saved server config to the module and writes it to the local file. */
    public void loadServerForums(long moduleId) throws Exception {
        // With nothing staged this is a no-op, and the module keeps whatever config it had.
        if (!isConfigLoaded()) return;
        ForumData data = getForumData(moduleId);
        Map<String, String> saved = new HashMap<>();
        saved.put("forums", savedForumList);
        saved.put("bits", savedActionBits);
        File file = localFile(moduleId);
        // Creates the forum directory on the first write.
        file.getParentFile().mkdirs();
        // The file is written before the data is changed, so a failed write leaves both the module
        // and the staged values as they were.
        Files.write(file.toPath(), new Gson().toJson(saved).getBytes(StandardCharsets.UTF_8));
        data.forumListJson = savedForumList;
        data.config = ForumData.Config.fromBits(savedActionBits);
        // Clearing the staged values makes isConfigLoaded false again, so one fetched config is
        // applied to one module only.
        savedForumList = null;
        savedActionBits = null;
    }

    /** Flattens the forum tree into items (each node with its parent's id, "-1" at the root). */
    public void loadForums(long moduleId) {
        ForumData data = getForumData(moduleId);
        // A fresh list replaces the old one. With no forum JSON the list is empty rather than
        // null, and loadSubscribedForums treats that as already loaded.
        List<TopicItem> items = new ArrayList<>();
        if (data.forumListJson != null) {
            flatten(new Gson().fromJson(data.forumListJson, List.class), "-1", items);
        }
        data.items = items;
    }

    /**
     * Walks the tree depth first, so each parent comes before its children. For example, category
     * A holding forum B yields [A with parent "-1", B with parent A's id].
     */
    private static void flatten(List<?> nodes, String parentId, List<TopicItem> out) {
        if (nodes == null) return;
        for (Object o : nodes) {
            // Every node must be a JSON object; any other element throws ClassCastException.
            Map<?, ?> m = (Map<?, ?>) o;
            TopicItem item = toTopicItem(m);
            // The parent from the walk replaces any parent_id stored in the node.
            item.parentId = parentId;
            out.add(item);
            flatten((List<?>) m.get("children"), item.id, out);
        }
    }

    private static TopicItem toTopicItem(Map<?, ?> m) {
        TopicItem item = new TopicItem();
        item.id = str(m, "id");
        // parent_id counts only when toTopicItem is used directly, as for subscribed forums; nodes
        // from flatten get their parent overwritten.
        item.parentId = m.containsKey("parent_id") ? str(m, "parent_id") : "-1";
        item.name = str(m, "name");
        item.description = str(m, "description");
        item.url = str(m, "url");
        item.isCategory = bool(m, "is_category");
        // A missing can_access means accessible; only an explicit false blocks access.
        item.canAccess = !m.containsKey("can_access") || bool(m, "can_access");
        item.hasNewPost = bool(m, "new_post");
        item.isProtected = bool(m, "is_protected");
        return item;
    }

    /** Drops the module's forum list and config, here and in the local file. */
    public void clearForums(long moduleId) {
        ForumData data = getForumData(moduleId);
        data.items = null;
        data.forumListJson = null;
        data.config = null;
        // The file is removed as well, so the next loadConfig fetches from the server again.
        localFile(moduleId).delete();
    }

    /** Drops the cached sticky and announcement lists. */
    public void clearTopics(long moduleId) {
        // Empties the cache for every forum and page of the module at once.
        getForumData(moduleId).topicCache.clear();
    }

    /** The forum tree from the server, as JSON text. */
    public String getForumList(ForumData data) throws Exception {
        // plain turns the reply's arrays, structs and base64 values into lists, maps and strings,
        // so the JSON text can later be read back by flatten.
        return new Gson().toJson(plain(call(data, "forum.get_forums", token(data))));
    }

    /** The server's config as bits: guest search, unread support, restricted forums ("1" = yes). */
    public String getUserActionBits(ForumData data) throws Exception {
        Map<?, ?> c = (Map<?, ?>) call(data, "forum.get_config");
        // For example, guest_search true, unread_support false and restricted_forums true give
        // "101". A missing key counts as "0". Config.fromBits reads the characters in the same
        // order.
        return (bool(c, "guest_search") ? "1" : "0") + (bool(c, "unread_support") ? "1" : "0") + (bool(c, "restricted_forums") ? "1" : "0");
    }

    /** The config with the forum list: from the local file, else from the server (kept as ForumBrowseFragment keeps it). */
    public void loadConfig(long moduleId) throws Exception {
        ForumData data = getForumData(moduleId);
        loadLocalForums(moduleId);
        // The server is asked only when the local file supplied no config.
        if (data.config == null) {
            // Java evaluates arguments left to right, so the forum list is fetched before the
            // config; if either call throws, nothing is staged.
            saveConfig(getForumList(data), getUserActionBits(data));
            loadServerForums(moduleId);
        }
    }

    // ---- app key and sign-in -----------------------------------------------------------

    public String getPublicKey(ForumData data) {
        // Both keys come from the module's JsonData settings, under "PublicKey" and "PrivateKey".
        return (String) data.settings.get("PublicKey");
    }

    public String getPrivateKey(ForumData data) {
        return (String) data.settings.get("PrivateKey");
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Sets the app's key pair, sent with every later call (HTTP basic auth); the server asks for it at sign-in. */
    public void initialize(String privateKey, String publicKey) {
        // Calling this again replaces the pair for every module.
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        initialized = true;
    }

    /** Signs in with the credentials ForumSignInActivity keeps; without credentials nothing is sent. */
    public ServiceResult<Void> signIn(long moduleId) throws Exception {
        ForumData data = getForumData(moduleId);
        // The preference keys carry the module id as a suffix, so each module keeps its own user
        // and password.
        SharedPreferences prefs = appContext.getSharedPreferences(ForumSignInActivity.PREFS, Context.MODE_PRIVATE);
        String user = prefs.getString(ForumSignInActivity.KEY_USER + moduleId, null);
        String password = prefs.getString(ForumSignInActivity.KEY_PASSWORD + moduleId, null);
        // Without stored credentials no call is made, the current session is kept, and the result
        // carries no message.
        if (user == null || password == null) return new ServiceResult<>(false, null, null);
        // The first sign-in on any module sets the keys from that module's settings.
        if (!isInitialized()) initialize(getPrivateKey(data), getPublicKey(data));
        Map<?, ?> r = (Map<?, ?>) call(data, "forum.login", user, password);
        if (!bool(r, "result")) {
            // A rejected login drops any earlier session, so isSignedIn becomes false.
            data.session = null;
            return new ServiceResult<>(false, str(r, "result_text"), null);
        }
        ForumData.Session session = new ForumData.Session();
        session.token = str(r, "token");
        session.userId = str(r, "user_id");
        session.userName = str(r, "username");
        data.session = session;
        // Subscribed forums belong to a user, so they are dropped here and fetched again for the
        // new session.
        data.subscribedForums = null;
        return new ServiceResult<>(true, null, null);
    }

    private void ensureSession(ForumData data) throws Exception {
        // Signs in only when there is no session. Whatever signIn returns, the caller goes on, and
        // token then sends an empty string if no session was made.
        if (data.session == null) signIn(data.moduleId);
    }

    // ---- topics ------------------------------------------------------------------------

    /** Topics of a forum; kind "TOP" = stickies, "ANN" = announcements (both cached), "" = the others. */
    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String kind) throws Exception {
        ForumData data = getForumData(moduleId);
        // For example, forum "12", kind "TOP", page 0 and size 20 give the key "12|TOP|0|20".
        String key = forumId + "|" + kind + "|" + page + "|" + pageSize;
        // kind must not be null. The empty kind, used for ordinary topics, is never cached.
        boolean cached = kind.length() > 0;
        // A copy is returned, so a caller that changes its list does not change the cache.
        if (cached && data.topicCache.containsKey(key)) return new ArrayList<>(data.topicCache.get(key));
        // Page 2 with size 20 asks for items 40 to 59.
        List<Topic> topics = topicList(call(data, "forum.get_topics", token(data), orEmpty(forumId), page * pageSize, page * pageSize + pageSize - 1, kind));
        if (cached) data.topicCache.put(key, new ArrayList<>(topics));
        return topics;
    }

    public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        ForumData data = getForumData(moduleId);
        return topicList(call(data, "forum.get_subscribed_topics", token(data), page * pageSize, page * pageSize + pageSize - 1));
    }

    /** Fetches the subscribed forums (and the forum tree, which opening one of them needs). */
    public void loadSubscribedForums(long moduleId) throws Exception {
        ForumData data = getForumData(moduleId);
        // A null items list means the tree was never loaded. Here it is loaded the same way
        // loadConfig does, then flattened, so getForumItem can find the forum that a subscription
        // refers to.
        if (data.items == null) {
            loadLocalForums(moduleId);
            if (data.config == null) {
                saveConfig(getForumList(data), getUserActionBits(data));
                loadServerForums(moduleId);
            }
            loadForums(moduleId);
        }
        // The list is fetched once and kept until signIn or clearSubscriptions sets it back to
        // null.
        if (data.subscribedForums != null) return;
        List<TopicItem> list = new ArrayList<>();
        // Each entry keeps the parent_id the server sent, because toTopicItem is called directly.
        for (Object o : array(call(data, "forum.get_subscribed_forums", token(data)))) list.add(toTopicItem((Map<?, ?>) o));
        data.subscribedForums = list;
    }

    public List<TopicItem> getSubscribedForums(long moduleId) {
        // Returns null until loadSubscribedForums has run.
        return getForumData(moduleId).subscribedForums;
    }

    public void clearSubscriptions(long moduleId) {
        getForumData(moduleId).subscribedForums = null;
    }

    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        ForumData data = getForumData(moduleId);
        // Either the name or the id may be empty; both are always sent.
        return topicList(call(data, "forum.get_participated_topics", token(data), orEmpty(userName), orEmpty(userId), page * pageSize, page * pageSize + pageSize - 1));
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        ForumData data = getForumData(moduleId);
        return topicList(call(data, "forum.get_unread_topics", token(data), page * pageSize, page * pageSize + pageSize - 1));
    }

    public List<Topic> getLatestTopics(long moduleId, int page, int pageSize) throws Exception {
        ForumData data = getForumData(moduleId);
        return topicList(call(data, "forum.get_latest_topics", token(data), page * pageSize, page * pageSize + pageSize - 1));
    }

    public ServiceResult<List<Topic>> getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
        return userTopics(moduleId, userName, userId, "started");
    }

    public ServiceResult<List<Topic>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
        return userTopics(moduleId, userName, userId, "replied");
    }

    private ServiceResult<List<Topic>> userTopics(long moduleId, String userName, String userId, String kind) throws Exception {
        ForumData data = getForumData(moduleId);
        // This reply must be a struct; it is not paged, and its topics sit under "topics".
        Map<?, ?> r = (Map<?, ?>) call(data, "forum.get_user_topics", token(data), orEmpty(userName), orEmpty(userId), kind);
        // A failure is returned as a result here, whereas topicList would throw for the same
        // reply.
        if (!bool(r, "result")) return new ServiceResult<>(false, str(r, "result_text"), null);
        // r already carries result true, so topicList only reads its "topics" array.
        return new ServiceResult<>(true, null, topicList(r));
    }

    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        ForumData data = getForumData(moduleId);
        return topicList(call(data, "forum.search_topics", token(data), orEmpty(query), page * pageSize, page * pageSize + pageSize - 1));
    }

    public ServiceResult<Void> subscribeTopic(long moduleId, String topicId) throws Exception {
        return topicAction(moduleId, "forum.subscribe_topic", topicId);
    }

    public ServiceResult<Void> unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return topicAction(moduleId, "forum.unsubscribe_topic", topicId);
    }

    private ServiceResult<Void> topicAction(long moduleId, String method, String topicId) throws Exception {
        ForumData data = getForumData(moduleId);
        // Subscribing needs a session, so signing in is tried first.
        ensureSession(data);
        Map<?, ?> r = (Map<?, ?>) call(data, method, token(data), orEmpty(topicId));
        // On success result_text may be null; callers get both values as the server sent them.
        return new ServiceResult<>(bool(r, "result"), str(r, "result_text"), null);
    }

    /** Posts a new topic; data = the new topic's id. */
    public ServiceResult<String> newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        ForumData data = getForumData(moduleId);
        ensureSession(data);
        Map<?, ?> r = (Map<?, ?>) call(data, "forum.new_topic", token(data), orEmpty(forumId), orEmpty(subject), orEmpty(body));
        // The new topic's id is null when the reply has no topic_id.
        return new ServiceResult<>(bool(r, "result"), str(r, "result_text"), str(r, "topic_id"));
    }

    // ---- private conversations ---------------------------------------------------------

    public ServiceResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
        ForumData data = getForumData(moduleId);
        ensureSession(data);
        // Page 1 with size 10 asks for conversations 10 to 19.
        Map<?, ?> r = (Map<?, ?>) call(data, "forum.get_conversations", token(data), page * pageSize, page * pageSize + pageSize - 1);
        if (!bool(r, "result")) return new ServiceResult<>(false, str(r, "result_text"), null);
        ConversationPage result = new ConversationPage();
        // total is 0 when the reply has none, or when it is not an Integer.
        result.total = r.get("total") instanceof Integer ? (Integer) r.get("total") : 0;
        for (Object o : array(r.get("conversations"))) {
            Map<?, ?> m = (Map<?, ?>) o;
            Conversation c = new Conversation();
            c.id = str(m, "id");
            c.title = str(m, "title");
            c.author = str(m, "author");
            // The cast expects an XML-RPC dateTime, which arrives as a Date.
            c.date = (Date) m.get("date");
            c.participants = new HashMap<>();
            Map<?, ?> participants = (Map<?, ?>) m.get("participants");
            if (participants != null) {
                for (Map.Entry<?, ?> e : participants.entrySet()) {
                    // Each participant's struct is copied into a new HashMap; its values, such as
                    // the base64 username, stay in the form the server sent.
                    c.participants.put(String.valueOf(e.getKey()), new HashMap<String, Object>((Map<String, Object>) e.getValue()));
                }
            }
            result.conversations.add(c);
        }
        return new ServiceResult<>(true, null, result);
    }

    /** Starts a conversation with the given usernames; data = the new conversation's id. */
    public ServiceResult<String> newConversation(long moduleId, List<String> recipients, String title, String body) throws Exception {
        ForumData data = getForumData(moduleId);
        ensureSession(data);
        // The list goes out as an Object[], which XML-RPC sends as an array of usernames.
        Map<?, ?> r = (Map<?, ?>) call(data, "forum.new_conversation", token(data), recipients.toArray(), orEmpty(title), orEmpty(body));
        return new ServiceResult<>(bool(r, "result"), str(r, "result_text"), str(r, "conversation_id"));
    }

    // ---- web addresses -----------------------------------------------------------------

    public static String getTopicUrl(ForumData data, String topicId, String title, String forumId, boolean isAnnouncement) {
        // For example, forum "5", topic "42" and title "Hi there" give the site URL followed by
        // forum/5/topic/42?title=Hi%20there. If getSiteUrl returns "", the result is a relative
        // path.
        return data.getSiteUrl() + "forum/" + Uri.encode(forumId == null ? "" : forumId)
                + (isAnnouncement ? "/announcement/" : "/topic/") + Uri.encode(topicId)
                + (title == null ? "" : "?title=" + Uri.encode(title));
    }

    public static String getConversationUrl(ForumData data, String conversationId) {
        return data.getSiteUrl() + "conversation/" + Uri.encode(conversationId);
    }

    // ---- XML-RPC -----------------------------------------------------------------------

    private Object call(ForumData data, String method, Object... params) throws Exception {
        // A module without a Url fails here, before any network call.
        if (data.url == null) throw new IllegalStateException("Forum module " + data.moduleId + " has no Url");
        // A new client is built for every call, so no connection state is carried from one call to
        // the next.
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(data.url));
        // Times out after 10 seconds when connecting and after 20 seconds when waiting for a
        // reply.
        config.setConnectionTimeout(10000);
        config.setReplyTimeout(20000);
        // The key pair goes out as HTTP basic credentials only after initialize has run and both
        // keys are non-null.
        if (initialized && publicKey != null && privateKey != null) {
            config.setBasicUserName(publicKey);
            config.setBasicPassword(privateKey);
        }
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // The reply comes back as plain Java values: a struct as a Map, an array as Object[],
        // base64 as byte[] and dateTime as Date.
        return client.execute(method, params);
    }

    private static String token(ForumData data) {
        // Guests and signed-out users send an empty token.
        return data.session == null || data.session.token == null ? "" : data.session.token;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static Object[] array(Object value) {
        // Anything other than an array, null included, becomes an empty array, so loops over a
        // missing list run zero times.
        return value instanceof Object[] ? (Object[]) value : new Object[0];
    }

    /** Topics of a reply: either {result, result_text, topics} or the plain array. */
    private static List<Topic> topicList(Object reply) throws Exception {
        Object list = reply;
        // A struct whose result is false raises an Exception with the server's text. A struct
        // without a result key is read for its topics.
        if (reply instanceof Map) {
            Map<?, ?> r = (Map<?, ?>) reply;
            if (r.containsKey("result") && !bool(r, "result")) throw new Exception(str(r, "result_text"));
            list = r.get("topics");
        }
        List<Topic> topics = new ArrayList<>();
        // Each element must be a struct; toTopic reads it key by key.
        for (Object o : array(list)) topics.add(toTopic((Map<?, ?>) o));
        return topics;
    }

    private static Topic toTopic(Map<?, ?> m) {
        Topic t = new Topic();
        t.forumId = str(m, "forum_id");
        t.topicId = str(m, "topic_id");
        t.title = str(m, "title");
        t.authorName = str(m, "author_name");
        t.authorDisplayName = str(m, "author_display_name");
        t.authorUserName = str(m, "author_username");
        t.shortContent = str(m, "short_content");
        t.iconUrl = str(m, "icon_url");
        t.isSticky = bool(m, "is_sticky");
        t.isAnnouncement = bool(m, "is_announcement");
        t.isDeleted = bool(m, "is_deleted");
        t.isClosed = bool(m, "is_closed");
        t.hasNewPost = bool(m, "new_post");
        t.isSubscribed = bool(m, "is_subscribed");
        t.canSubscribe = bool(m, "can_subscribe");
        t.canReply = bool(m, "can_reply");
        t.replyCount = m.get("reply_count") instanceof Integer ? (Integer) m.get("reply_count") : 0;
        t.viewCount = m.get("view_count") instanceof Integer ? (Integer) m.get("view_count") : 0;
        t.likeCount = m.get("like_count") instanceof Integer ? (Integer) m.get("like_count") : 0;
        t.lastReplyTime = (Date) m.get("last_reply_time");
        t.postTime = (Date) m.get("post_time");
        return t;
    }

    /** Text of a value; base64 values (byte[]) are decoded as UTF-8. */
    private static String str(Map<?, ?> m, String key) {
        Object v = m.get(key);
        if (v == null) return null;
        if (v instanceof byte[]) return new String((byte[]) v, StandardCharsets.UTF_8);
        // Gson reads JSON numbers as Doubles, so whole values are printed without the fraction:
        // 12.0 gives "12", while 12.5 stays "12.5".
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return String.valueOf(v);
    }

    private static boolean bool(Map<?, ?> m, String key) {
        // Only Boolean.TRUE counts as true; a missing key, null, 1 or "1" all give false.
        return Boolean.TRUE.equals(m.get(key));
    }

    /** XML-RPC values as lists, maps and strings (for JSON). */
    private static Object plain(Object value) {
        // Converts values recursively: arrays become lists, struct keys become strings, base64
        // becomes UTF-8 text, and Integer, Boolean and Date values pass through unchanged.
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Object[]) value) list.add(plain(o));
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(String.valueOf(e.getKey()), plain(e.getValue()));
            return map;
        }
        if (value instanceof byte[]) return new String((byte[]) value, StandardCharsets.UTF_8);
        return value;
    }
}
