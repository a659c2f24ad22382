/*
 * Plain data that ForumService.getConversationPage fills from one reply entry.
 */
package app.core.data.forum;

import java.util.Date;
import java.util.Map;

/**
 * A conversation between forum users as the forum service returns it.
 */
public class ForumConversation {
    /**
     * Read from conv_id as a plain string.
     */
    public String id;
    /** The user id of the one who started it, a key of extras. */
    public String author;
    /** The last message's date. */
    public Date date;
    /**
     * Decoded from the reply's bytes as UTF-8; null when the reply has none.
     */
    public String title;
    /**
     * The participants by user id, each a HashMap holding "username" (the name's bytes) and
     * "icon_url" (the avatar's address, may be empty).
     */
    public Map<String, Object> extras;
}
