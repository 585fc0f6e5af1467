package app.core.data.forum;

import java.util.ArrayList;
import java.util.List;

/** One page of private conversations. */
public class ConversationPage {
    public int total;
    public List<Conversation> conversations = new ArrayList<>();
}
