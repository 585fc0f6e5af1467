package app.core.data.forum;

import java.util.Date;
import java.util.Map;

/**
 * A private conversation. participants maps a user id to a HashMap&lt;String,Object&gt; with
 * "username" (byte[], sent as base64) and "icon_url" (String); author is one of those ids.
 */
public class Conversation {
    public String id;
    public String title;
    public String author;
    public Date date;
    public Map<String, Object> participants;
}
