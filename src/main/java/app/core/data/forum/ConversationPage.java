/*
 * A holder that ForumService.getConversationPage fills with a fresh list.
 */
package app.core.data.forum;

import java.util.List;

/**
 * One page of the signed-in user's conversations, the latest first.
 */
public class ConversationPage {
    public List<ForumConversation> conversations;
}
