package com.appyet.context;

import model.Conversation;
import model.TopicItem;

/**
 * The forum row last opened, read by the screen that shows it.
 */
public class ForumState {
    public TopicItem selectedTopic;
    public Conversation conversation;
}
