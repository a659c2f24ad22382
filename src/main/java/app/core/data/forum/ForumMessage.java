/*
 * Plain data; ForumService decodes author and text from the reply's bytes.
 */
package app.core.data.forum;

import java.util.Date;

/**
 * A message of a conversation or of the user's inbox.
 */
public class ForumMessage {
    public String author;
    public Date date;
    public String text;
}
