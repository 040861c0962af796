package model;

/** One row of a topic list: a topic, or a forum shown above the topics. */
public class TopicItem extends TopicRecord {
    public enum ItemType {Forum, Topic}

    public ItemType type;
    public String forumName, forumDescription, forumIconUrl;
}
