package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.appyet.context.ApplicationContext;

import org.json.JSONObject;

import java.util.*;
import java.util.function.Function;

import api.ApiResponses.ActionResult;
import api.ApiResponses.ApiResult;
import model.*;
import util.ErrorLogger;

/**
 * The app's forum data: one ForumModule per forum module, its server's answers through ForumApi, the forum list
 * kept in SharedPreferences, subscribed topics and forums kept in memory. Methods without a module id act on the
 * module in use, the last one getForumModule returned. Methods returning lists throw with the server's message
 * when a call fails; methods returning results report the failure in the result instead.
 */
public class ForumManager {
    private final ApplicationContext app;
    private final ForumApi api = new ForumApi();
    private final Map<Long, ForumModule> modules = new HashMap<>();
    /** Per module: pages of subscribed topics, keyed "page/pageSize". */
    private final Map<Long, Map<String, List<TopicRecord>>> subscribedTopics = new HashMap<>();
    private final Map<Long, List<ForumItem>> subscribedForums = new HashMap<>();
    private ForumModule current;

    public ForumManager(ApplicationContext app) {
        this.app = app;
    }

    /** One instance per module id; its url is the module's setting when first asked for. */
    public synchronized ForumModule getForumModule(long moduleId) {
        ForumModule forum = modules.get(moduleId);
        if (forum == null) {
            forum = new ForumModule();
            forum.moduleId = moduleId;
            forum.url = app.moduleManager.getModule(moduleId).url;
            modules.put(moduleId, forum);
        }
        current = forum;
        return forum;
    }

    public void loadConfig(long moduleId) {
        ForumModule forum = getForumModule(moduleId);
        forum.config = ForumApi.config(ForumApi.require(api.get(forum, "api/config")).optJSONObject("config"));
    }

    public boolean hasSession() {
        return current != null && current.session != null;
    }

    /** Signs in to the module in use; on success it holds the session and the current user. */
    public ActionResult login(String userName, String password) {
        ForumModule forum = current;
        ActionResult result = new ActionResult();
        JSONObject answer = ask(result, forum, true, "api/login", "user", userName, "password", password);
        if (result.success) {
            forum.session = answer.optString("session", null);
            forum.currentUser = ForumApi.user(answer.optJSONObject("user"));
            clearSubscribedTopics(forum.moduleId);
        }
        return result;
    }

    /** Reads the session's user; a session the server no longer knows is dropped. */
    public void loadCurrentUser(long moduleId) {
        ForumModule forum = getForumModule(moduleId);
        JSONObject answer = forum.session == null ? null : api.get(forum, "api/user");
        boolean known = answer != null && answer.optBoolean("success");
        forum.currentUser = known ? ForumApi.user(answer.optJSONObject("profile")) : null;
        if (!known) forum.session = null;
    }

    public ApiResult<UserProfileDetails> getUserProfile(long moduleId, String userName, String userId) {
        return result(moduleId, "api/user", answer -> ForumApi.profile(answer.optJSONObject("profile")), "user", userName, "userId", userId);
    }

    public ApiResult<ForumStatistics> getForumStatistics(long moduleId) {
        return result(moduleId, "api/statistics", answer -> ForumApi.statistics(answer.optJSONObject("statistics")));
    }

    private SharedPreferences forumLists(ForumModule forum) {
        return app.getSharedPreferences("forum_list_" + forum.moduleId, Context.MODE_PRIVATE);
    }

    /** True when a forum list of the module in use's server is stored. */
    public boolean hasForumList() {
        SharedPreferences lists = forumLists(current);
        return current.url != null && current.url.equals(lists.getString("url", null))
                && lists.contains("categories") && lists.contains("forums");
    }

    /** Stores the server's category and forum answers for the module in use. */
    public void saveForumList(String categories, String forums) {
        forumLists(current).edit().putString("url", current.url).putString("categories", categories)
                .putString("forums", forums).apply();
    }

    /** Parses the stored forum list (fetched first when none is stored) into ForumModule.forums. */
    public void loadForumList(long moduleId) {
        ForumModule forum = getForumModule(moduleId);
        if (!hasForumList()) saveForumList(api.getCategories(forum), api.getForums(forum));
        SharedPreferences lists = forumLists(forum);
        List<ForumItem> forums = ForumApi.forums(ForumApi.parse(lists.getString("categories", "")), "categories");
        forums.addAll(ForumApi.forums(ForumApi.parse(lists.getString("forums", "")), "forums"));
        forum.forums = forums;
    }

    public ForumItem getForum(long moduleId, String forumId) {
        ForumModule forum = getForumModule(moduleId);
        if (forum.forums == null) loadForumList(moduleId);
        for (ForumItem item : forum.forums) {
            if (item.forumId.equals(forumId)) return item;
        }
        return null;
    }

    /** mode: "TOP" sticky topics, "ANN" announcements, "" the others. */
    public List<TopicRecord> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) {
        return topics(moduleId, "api/topics", "forumId", forumId, "kind", mode, "page", page, "pageSize", pageSize);
    }

    /** Pages are kept until clearSubscribedTopics. */
    public synchronized List<TopicRecord> getSubscribedTopics(long moduleId, int page, int pageSize) {
        Map<String, List<TopicRecord>> pages = subscribedTopics.computeIfAbsent(moduleId, id -> new HashMap<>());
        String key = page + "/" + pageSize;
        if (!pages.containsKey(key)) pages.put(key, topics(moduleId, "api/topics/subscribed", "page", page, "pageSize", pageSize));
        return new ArrayList<>(pages.get(key));
    }

    public synchronized void clearSubscribedTopics(long moduleId) {
        subscribedTopics.remove(moduleId);
    }

    public void loadSubscribedForums(long moduleId) {
        subscribedForums.put(moduleId, ForumApi.forums(api.get(getForumModule(moduleId), "api/forums/subscribed"), "forums"));
    }

    /** The forums of the last loadSubscribedForums, or null. */
    public List<ForumItem> getSubscribedForums(long moduleId) {
        return subscribedForums.get(moduleId);
    }

    /** Topics the given user (the signed-in one when neither name nor id is given) started or replied to. */
    public List<TopicRecord> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) {
        return topics(moduleId, "api/topics/participated", "page", page, "pageSize", pageSize, "user", userName, "userId", userId);
    }

    public List<TopicRecord> getUnreadTopics(long moduleId, int page, int pageSize) {
        return topics(moduleId, "api/topics/unread", "page", page, "pageSize", pageSize);
    }

    public List<TopicRecord> getLatestTopics(long moduleId, int page, int pageSize) {
        return topics(moduleId, "api/topics/latest", "page", page, "pageSize", pageSize);
    }

    public ApiResult<List<TopicRecord>> getTopicsStartedBy(long moduleId, String userName, String userId) {
        return result(moduleId, "api/topics/started-by", ForumApi::topics, "user", userName, "userId", userId);
    }

    public ApiResult<List<TopicRecord>> getTopicsRepliedBy(long moduleId, String userName, String userId) {
        return result(moduleId, "api/topics/replied-by", ForumApi::topics, "user", userName, "userId", userId);
    }

    public List<TopicRecord> searchTopics(long moduleId, int page, int pageSize, String query) {
        return topics(moduleId, "api/search", "q", query, "page", page, "pageSize", pageSize);
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) {
        return subscription(moduleId, "api/subscribe", topicId);
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) {
        return subscription(moduleId, "api/unsubscribe", topicId);
    }

    public ApiResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        return result(moduleId, "api/conversations", ForumApi::conversations, "page", page, "pageSize", pageSize);
    }

    /** Posts a topic; the module's signature setting, when set, ends the body after a blank line. */
    public ActionResult newTopic(long moduleId, String forumId, String subject, String body) {
        String signature = PreferenceManager.getDefaultSharedPreferences(app).getString("FORUM_SETTINGS_SIGNATURE_" + moduleId, "").trim();
        if (!signature.isEmpty()) body = body + "\n\n" + signature;
        ActionResult result = new ActionResult();
        ask(result, getForumModule(moduleId), true, "api/topics/new", "forumId", forumId, "subject", subject, "body", body);
        return result;
    }

    /** recipient: one user name, or several separated by commas. */
    public ActionResult newConversation(long moduleId, String recipient, String subject, String body) {
        ActionResult result = new ActionResult();
        ask(result, getForumModule(moduleId), true, "api/conversations/new", "recipient", recipient, "subject", subject, "body", body);
        return result;
    }

    private List<TopicRecord> topics(long moduleId, String path, Object... params) {
        return ForumApi.topics(api.get(getForumModule(moduleId), path, params));
    }

    /** GET whose successful answer becomes the result's data through read. */
    private <T> ApiResult<T> result(long moduleId, String path, Function<JSONObject, T> read, Object... params) {
        ApiResult<T> result = new ApiResult<>();
        JSONObject answer = ask(result, getForumModule(moduleId), false, path, params);
        if (result.success) result.data = read.apply(answer);
        return result;
    }

    private ActionResult subscription(long moduleId, String path, String topicId) {
        ActionResult result = new ActionResult();
        ask(result, getForumModule(moduleId), true, path, "topicId", topicId);
        if (result.success) clearSubscribedTopics(moduleId);
        return result;
    }

    /**
     * Makes the call and copies the answer's success and message into result. A call that cannot be made is
     * logged and leaves success false with no message.
     */
    private JSONObject ask(ActionResult result, ForumModule forum, boolean post, String path, Object... params) {
        try {
            JSONObject answer = post ? api.post(forum, path, params) : api.get(forum, path, params);
            result.success = answer.optBoolean("success");
            result.message = answer.optString("message", null);
            return answer;
        } catch (RuntimeException ex) {
            ErrorLogger.log(ex);
            return new JSONObject();
        }
    }
}
