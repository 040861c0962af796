package model;

import java.util.List;

/** One page of conversations. */
public class ConversationPage {
    public List<Conversation> conversations;
}
