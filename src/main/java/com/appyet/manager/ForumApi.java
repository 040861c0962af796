/*
 * Sends requests for a forum module with HttpURLConnection and turns the JSON answers into the
 * app's model objects. get and post build the request from name/value pairs, send makes the round
 * trip and returns the body text, and parse turns that text into a JSONObject. The list readers
 * topics, forums and conversations run require first, so a failed answer throws instead of giving
 * an empty list. By contrast, config, user, profile and statistics map whatever object they are
 * handed. Missing fields become null, zero or false through the opt calls.
 */
package com.appyet.manager;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;

import api.ApiResponses;
import data.KeyValue;
import model.*;

/**
 * Talks to a forum server: JSON over HTTP under the module's url, the session token in the X-Session header.
 * Every answer is a JSON object with "success" and, on failure, the server's "message". A call that cannot be
 * made throws an unchecked exception; so do the readers below when the answer reports a failure.
 */
public class ForumApi {
    /**
     * Used for both the connect timeout and the read timeout; the read timeout applies to each
     * wait for data, not to the whole body.
     */
    private static final int TIMEOUT_MS = 15000;

    /** The server's answer listing the categories, as text. */
    public String getCategories(ForumModule forum) { return listText(forum, "api/categories"); }

    /** The server's answer listing the forums, as text. */
    public String getForums(ForumModule forum) { return listText(forum, "api/forums"); }

    /**
     * The checked answer is returned as raw text so ForumManager can store it and parse it again
     * later.
     */
    private String listText(ForumModule forum, String path) {
        String text = send(forum, "GET", path, null);
        require(parse(text));
        return text;
    }

    /** GET of path, with name/value pairs as query parameters (pairs with a null value left out). */
    public JSONObject get(ForumModule forum, String path, Object... params) {
        StringBuilder url = new StringBuilder(path);
        // Params are read as name, value pairs; a trailing name without a value is ignored.
        for (int i = 0; i + 1 < params.length; i += 2) {
            // The first kept pair starts the query with '?' and later pairs use '&'. Values are
            // encoded with Uri.encode but names are not. For example, "page", 2, "kind", null
            // gives "api/topics?page=2".
            if (params[i + 1] != null) url.append(url.indexOf("?") < 0 ? '?' : '&').append(params[i]).append('=')
                    .append(Uri.encode(String.valueOf(params[i + 1])));
        }
        return parse(send(forum, "GET", url.toString(), null));
    }

    /** POST to path, with name/value pairs as a JSON object body. */
    public JSONObject post(ForumModule forum, String path, Object... params) {
        JSONObject body = new JSONObject();
        try {
            // Names must be Strings or the cast throws. On Android a null value makes put remove
            // the key, so such pairs are left out of the body.
            for (int i = 0; i + 1 < params.length; i += 2) body.put((String) params[i], params[i + 1]);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
        return parse(send(forum, "POST", path, body.toString()));
    }

    private String send(ForumModule forum, String method, String path, String body) {
        HttpURLConnection connection = null;
        try {
            // The path is appended directly to the site text, with no separator added here.
            connection = (HttpURLConnection) new URL(ApiResponses.site(forum) + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The session header is sent only once a session is held; before that, calls go out
            // without it.
            if (forum.session != null) connection.setRequestProperty("X-Session", forum.session);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Statuses of 400 and up are read from the error stream, so the server's failure JSON
            // still reaches parse and require. A null stream, as when there is no body, becomes an
            // IOException.
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) throw new IOException("HTTP " + code + " from " + path);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            try (InputStream stream = in) {
                for (int n; (n = stream.read(chunk)) > 0; ) text.write(chunk, 0, n);
            }
            // The bytes are decoded as UTF-8 only after the whole body is read, so characters
            // split across chunks stay intact.
            return text.toString("UTF-8");
        } catch (IOException ex) {
            // I/O failures, timeouts included, leave as UncheckedIOException; the finally block
            // disconnects in either case.
            throw new UncheckedIOException(ex);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException ex) {
            // Text that is not a JSON object, such as an HTML error page, becomes an
            // IllegalStateException.
            throw new IllegalStateException("Not a forum answer: " + ex.getMessage(), ex);
        }
    }

    /** The answer, or an exception with the server's message when the answer reports a failure. */
    public static JSONObject require(JSONObject answer) {
        // A missing success counts as failure, and the message falls back to a fixed text when the
        // server gives none.
        if (!answer.optBoolean("success")) throw new IllegalStateException(answer.optString("message", "The forum call failed"));
        return answer;
    }

    public static List<TopicRecord> topics(JSONObject answer) {
        List<TopicRecord> topics = new ArrayList<>();
        for (JSONObject o : objects(require(answer).optJSONArray("topics"))) {
            TopicRecord t = new TopicRecord();
            // Server keys differ from the field names: id fills topicId and authorAvatar fills
            // iconUrl.
            t.topicId = o.optString("id", null); t.forumId = o.optString("forumId", null); t.title = o.optString("title", null);
            t.authorId = o.optString("authorId", null); t.authorUserName = o.optString("authorUserName", null);
            t.authorName = o.optString("authorName", null); t.iconUrl = o.optString("authorAvatar", null);
            t.shortContent = o.optString("shortContent", null);
            t.postDate = date(o, "postDate"); t.lastReplyDate = date(o, "lastReplyDate");
            t.replyCount = o.optInt("replyCount"); t.viewCount = o.optInt("viewCount"); t.likeCount = o.optInt("likeCount");
            t.isSticky = o.optBoolean("sticky"); t.isAnnouncement = o.optBoolean("announcement");
            t.isClosed = o.optBoolean("closed"); t.isDeleted = o.optBoolean("deleted"); t.isApproved = o.optBoolean("approved");
            t.hasNewPost = o.optBoolean("newPost"); t.isSubscribed = o.optBoolean("subscribed");
            t.canSubscribe = o.optBoolean("canSubscribe");
            // One moderator flag grants all six moderation permissions at once.
            t.canClose = t.canDelete = t.canStick = t.canMove = t.canApprove = t.canRename = o.optBoolean("moderator");
            topics.add(t);
        }
        return topics;
    }

    /** The forums under key in the answer (categories come as forums of sub-forums only). */
    public static List<ForumItem> forums(JSONObject answer, String key) {
        List<ForumItem> forums = new ArrayList<>();
        for (JSONObject o : objects(require(answer).optJSONArray(key))) {
            ForumItem f = new ForumItem();
            // A forum without parentId gets "-1" as its parent.
            f.forumId = o.optString("id", null); f.parentId = o.optString("parentId", "-1"); f.name = o.optString("name", null);
            f.description = o.optString("description", null); f.iconUrl = o.optString("iconUrl", null);
            f.isSubOnly = o.optBoolean("subOnly"); f.hasNewPost = o.optBoolean("hasNewPost");
            forums.add(f);
        }
        return forums;
    }

    public static ForumConfig config(JSONObject o) {
        ForumConfig config = new ForumConfig();
        config.name = o.optString("name", null); config.version = o.optString("version", null);
        config.guestSearch = o.optBoolean("guestSearch"); config.unreadSupported = o.optBoolean("unreadSupported");
        return config;
    }

    public static ForumModule.CurrentUser user(JSONObject o) {
        ForumModule.CurrentUser user = new ForumModule.CurrentUser();
        user.userId = o.optString("id", null); user.userName = o.optString("userName", null);
        return user;
    }

    public static UserProfileDetails profile(JSONObject o) {
        UserProfileDetails p = new UserProfileDetails();
        p.displayName = o.optString("displayName", null); p.avatarUrl = o.optString("avatarUrl", null);
        // online, like the count fields, is null when the key is absent, so an unknown value is
        // kept apart from false or zero.
        p.online = o.has("online") ? o.optBoolean("online") : null;
        p.lastActivity = date(o, "lastActivity"); p.registeredOn = date(o, "registered");
        p.postCount = count(o, "postCount"); p.followingCount = count(o, "followingCount"); p.followerCount = count(o, "followerCount");
        p.customFields = new ArrayList<>();
        for (JSONObject field : objects(o.optJSONArray("fields"))) {
            KeyValue keyValue = new KeyValue();
            keyValue.key = field.optString("key", null); keyValue.value = field.optString("value", null);
            p.customFields.add(keyValue);
        }
        return p;
    }

    public static ForumStatistics statistics(JSONObject o) {
        ForumStatistics s = new ForumStatistics();
        s.totalThreads = count(o, "threads"); s.totalPosts = count(o, "posts"); s.totalMembers = count(o, "members");
        s.activeMembers = count(o, "activeMembers"); s.totalOnline = count(o, "online"); s.guestOnline = count(o, "guests");
        return s;
    }

    public static ConversationPage conversations(JSONObject answer) {
        ConversationPage page = new ConversationPage();
        page.conversations = new ArrayList<>();
        for (JSONObject o : objects(require(answer).optJSONArray("conversations"))) {
            Conversation c = new Conversation();
            c.id = o.optString("id", null); c.title = o.optString("title", null);
            c.authorKey = o.optString("authorId", null); c.date = date(o, "date");
            c.authors = new HashMap<>();
            for (JSONObject member : objects(o.optJSONArray("participants"))) {
                HashMap<String, Object> author = new HashMap<>();
                author.put("icon_url", member.optString("avatarUrl", ""));
                // Participants are keyed by their id, and a missing id reads as an empty string,
                // so such members overwrite one another. The user name is stored as UTF-8 bytes
                // and the avatar as text.
                author.put("username", member.optString("userName", "").getBytes(StandardCharsets.UTF_8));
                c.authors.put(member.optString("id"), author);
            }
            page.conversations.add(c);
        }
        return page;
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> objects = new ArrayList<>();
        // A missing array reads as empty, and entries that are not objects are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) objects.add(array.optJSONObject(i));
        }
        return objects;
    }

    /** Dates come as milliseconds since 1970; none (or 0) is null. */
    private static Date date(JSONObject o, String key) {
        long millis = o.optLong(key);
        // optLong gives 0 for a missing or non-numeric value, so zero and negative values both
        // give null.
        return millis > 0 ? new Date(millis) : null;
    }

    private static Integer count(JSONObject o, String key) {
        // A key that is present but not a number reads as 0, not null.
        return o.has(key) ? o.optInt(key) : null;
    }
}
