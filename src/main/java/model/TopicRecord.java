package model;

import java.util.Date;

/** A topic as a list answer of the forum server gives it. */
public class TopicRecord {
    public String forumId, topicId, title, authorName, authorUserName, authorId, shortContent;
    /** The author's avatar. */
    public String iconUrl;
    public boolean isSticky, isAnnouncement, isClosed, isDeleted, hasNewPost, isSubscribed, isApproved;
    public boolean canSubscribe, canClose, canDelete, canStick, canMove, canApprove, canRename;
    public int replyCount, viewCount, likeCount;
    public Date lastReplyDate, postDate;
}
