package com.appyet.context;

import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumListItem;

/**
 * What the forum screens selected last, for the screen that opens next.
 */
public class ForumState {
    /** The topic tapped last in a topic list. */
    public ForumListItem selectedItem;
    /** The conversation tapped last in the conversation list. */
    public ForumConversation conversation;
}
