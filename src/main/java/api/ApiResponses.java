package api;

import android.net.Uri;

import model.ForumModule;

/** Results of forum calls, and the web addresses of forum pages. */
public class ApiResponses {

    /** Outcome of a call; message is the server's text (null when the server could not be reached). */
    public static class ActionResult {
        public boolean success;
        public String message;
    }

    /** Outcome of a call that returns data. */
    public static class ApiResult<T> extends ActionResult {
        public T data;
    }

    /** The topic's web page on the forum's site. */
    public static String getTopicUrl(ForumModule forum, String topicId, String title, String forumId, boolean isAnnouncement) {
        return site(forum) + "topic/" + Uri.encode(topicId);
    }

    /** The conversation's web page on the forum's site. */
    public static String getConversationUrl(ForumModule forum, String conversationId) {
        return site(forum) + "conversation/" + Uri.encode(conversationId);
    }

    /** The forum site's address, ending in "/". */
    public static String site(ForumModule forum) {
        return forum.url.endsWith("/") ? forum.url : forum.url + "/";
    }
}
