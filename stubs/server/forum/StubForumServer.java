// Stand-in for the forum server the app talks to: a small forum (users, forums, topics, posts, subscriptions, read
// marks, conversations) kept in memory, seeded from a JSON file and served as plain JSON over HTTP on 127.0.0.1.
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Every answer is a JSON object with "success" and, on failure, "message". Calls are under /api/ (see route); the
 * session token from /api/login goes back in the X-Session header. GET and POST parameters come as query
 * parameters or as a JSON object body. /topic/ID and /conversation/ID are the web pages the app opens.
 */
public class StubForumServer {
    /** A user or guest counts as online this long after its last call. */
    static final long ONLINE_MS = 15 * 60 * 1000L;
    static final Set<String> WRITES = Set.of("login", "subscribe", "unsubscribe", "topics/new", "conversations/new");
    static final Set<String> SIGNED_IN = Set.of("topics/unread", "topics/subscribed", "forums/subscribed",
            "subscribe", "unsubscribe", "topics/new", "conversations", "conversations/new");

    static class User {
        String id, name, password, displayName, avatarUrl;
        long registered, lastActivity, readUntil;
        boolean moderator;
        final Map<String, String> fields = new LinkedHashMap<>();
        final Set<String> following = new LinkedHashSet<>(), topicSubs = new LinkedHashSet<>(), forumSubs = new LinkedHashSet<>();
        /** Per topic: posts up to this time are read. Topics without a mark use readUntil. */
        final Map<String, Long> readMarks = new HashMap<>();
    }

    static class Forum { String id, parentId, name, description, iconUrl; boolean subOnly, category; }

    static class Post {
        final String authorId, content; final long date;
        Post(String authorId, String content, long date) { this.authorId = authorId; this.content = content; this.date = date; }
    }

    static class Topic {
        String id, forumId, title; boolean sticky, announcement, closed, deleted; int views, likes;
        /** The opening post, then the replies by date. */
        final List<Post> posts = new ArrayList<>();
        long lastPostDate() { return posts.get(posts.size() - 1).date; }
    }

    static class Conv { String id, title, authorId, body; long date; final List<String> members = new ArrayList<>(); }

    private final Map<String, User> users = new LinkedHashMap<>();
    /** Categories and forums, one id space. */
    private final Map<String, Forum> forums = new LinkedHashMap<>();
    private final List<Topic> topics = new ArrayList<>();
    private final List<Conv> convs = new ArrayList<>();
    /** Session token -> user id. */
    private final Map<String, String> sessions = new HashMap<>();
    /** Session token, or "guest:" + address + agent -> time of its last call. */
    private final Map<String, Long> seen = new HashMap<>();
    private JSONObject config = new JSONObject();
    private HttpServer server;
    private int nextId = 1000;
    private String guestKey;
    private long now;

    public StubForumServer(File dataJson) throws IOException {
        this(Files.readString(dataJson.toPath()));
    }

    public StubForumServer(String json) {
        try {
            seed(new JSONObject(json));
        } catch (JSONException ex) {
            throw new IllegalArgumentException("Bad forum data: " + ex.getMessage(), ex);
        }
    }

    /** Listens on 127.0.0.1; port 0 takes a free port. */
    public StubForumServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Args: data file (default stubs/forum-data.json), port (default 8080). */
    public static void main(String[] args) throws IOException {
        StubForumServer s = new StubForumServer(new File(args.length > 0 ? args[0] : "stubs/forum-data.json"));
        s.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Stub forum server at " + s.url() + " (Ctrl+C stops it)");
    }

    private void seed(JSONObject d) throws JSONException {
        if (d.optJSONObject("config") != null) config = d.getJSONObject("config");
        for (JSONObject o : list(d, "users")) {
            User u = new User();
            u.id = o.getString("id"); u.name = o.getString("userName"); u.password = o.getString("password");
            u.displayName = o.optString("displayName", u.name); u.avatarUrl = o.optString("avatarUrl", "");
            u.moderator = o.optBoolean("moderator"); u.registered = date(o, "registered");
            u.lastActivity = date(o, "lastActivity"); u.readUntil = date(o, "readUntil");
            JSONObject fields = o.optJSONObject("fields"), marks = o.optJSONObject("readMarks");
            for (String key : keys(fields)) u.fields.put(key, fields.getString(key));
            for (String key : keys(marks)) u.readMarks.put(key, date(marks, key));
            strings(o, "following", u.following); strings(o, "subscribedTopics", u.topicSubs); strings(o, "subscribedForums", u.forumSubs);
            users.put(u.id, u);
        }
        List<JSONObject> all = list(d, "categories");
        int categories = all.size();
        all.addAll(list(d, "forums"));
        for (int i = 0; i < all.size(); i++) {
            JSONObject o = all.get(i);
            Forum f = new Forum();
            f.id = o.getString("id"); f.parentId = o.optString("parentId", "-1"); f.name = o.getString("name");
            f.description = o.optString("description", ""); f.iconUrl = o.optString("iconUrl", "");
            f.category = i < categories; f.subOnly = f.category || o.optBoolean("subOnly");
            forums.put(f.id, f);
        }
        for (JSONObject o : list(d, "topics")) {
            Topic t = new Topic();
            t.id = o.getString("id"); t.forumId = o.getString("forumId"); t.title = o.getString("title");
            t.sticky = o.optBoolean("sticky"); t.announcement = o.optBoolean("announcement");
            t.closed = o.optBoolean("closed"); t.deleted = o.optBoolean("deleted");
            t.views = o.optInt("views"); t.likes = o.optInt("likes");
            List<JSONObject> posts = list(o, "replies");
            posts.add(0, o); // the opening post
            for (JSONObject p : posts) t.posts.add(new Post(p.getString("authorId"), p.optString("content", ""), date(p, "date")));
            t.posts.subList(1, t.posts.size()).sort(Comparator.comparingLong(p -> p.date));
            topics.add(t);
        }
        for (JSONObject o : list(d, "conversations")) {
            Conv c = new Conv();
            c.id = o.getString("id"); c.title = o.optString("title", ""); c.authorId = o.getString("authorId");
            c.body = o.optString("body", ""); c.date = date(o, "date");
            strings(o, "participants", c.members);
            convs.add(c);
        }
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (Iterator<String> k = o == null ? null : o.keys(); k != null && k.hasNext(); ) out.add(k.next());
        return out;
    }

    private static List<JSONObject> list(JSONObject o, String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static void strings(JSONObject o, String key, Collection<String> into) throws JSONException {
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) into.add(a.getString(i));
    }

    private static long date(JSONObject o, String key) {
        String s = o.optString(key, "");
        return s.isEmpty() ? 0 : Instant.parse(s).toEpochMilli();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = HttpURLConnection.HTTP_OK;
        String path = exchange.getRequestURI().getPath(), text;
        boolean webPage = path.startsWith("/topic/") || path.startsWith("/conversation/");
        try {
            now = System.currentTimeMillis();
            String token = exchange.getRequestHeaders().getFirst("X-Session");
            User me = token == null ? null : users.get(sessions.get(token));
            guestKey = "guest:" + exchange.getRemoteAddress().getAddress().getHostAddress() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
            seen.put(me != null ? token : guestKey, now);
            if (me != null) me.lastActivity = now;
            JSONObject r = webPage ? null : route(exchange.getRequestMethod(), path.substring(1), params(exchange), me);
            text = webPage ? page(path) : r != null ? r.toString() : fail("Unknown call: " + path).toString();
            if (text == null || r == null && !webPage) code = HttpURLConnection.HTTP_NOT_FOUND;
            if (text == null) text = "<h1>Not found</h1>";
        } catch (Exception e) {
            code = e instanceof JSONException ? HttpURLConnection.HTTP_BAD_REQUEST : HttpURLConnection.HTTP_INTERNAL_ERROR;
            text = "{\"success\":false,\"message\":\"" + (code == HttpURLConnection.HTTP_BAD_REQUEST ? "Bad request" : "Server error") + "\"}";
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (webPage ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Query parameters, plus the members of a JSON object body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        JSONObject o = body.isEmpty() ? null : new JSONObject(body);
        for (String key : keys(o)) if (!o.isNull(key)) q.put(key, o.get(key).toString());
        return q;
    }

    private JSONObject route(String method, String path, Map<String, String> q, User me) throws JSONException {
        if (!path.startsWith("api/")) return null;
        String call = path.substring(4);
        if (WRITES.contains(call) && !"POST".equals(method)) return fail("Use POST for " + call + ".");
        if (SIGNED_IN.contains(call) && me == null) return fail("Please sign in.");
        int page = num(q.get("page"), 0), size = num(q.get("pageSize"), 20);
        switch (call) {
            case "login": {
                User u = byName(q.get("user"));
                if (u == null || !u.password.equals(q.get("password"))) return fail("Incorrect user name or password.");
                String token = UUID.randomUUID().toString();
                sessions.put(token, u.id); seen.put(token, now); seen.remove(guestKey); u.lastActivity = now;
                return ok().put("session", token).put("user", userRef(u));
            }
            case "config": return ok().put("config", config);
            case "categories": return ok().put("categories", forumArray(f -> f.category, me));
            case "forums": return ok().put("forums", forumArray(f -> !f.category, me));
            case "forums/subscribed": return ok().put("forums", forumArray(f -> me.forumSubs.contains(f.id), me));
            case "topics": {
                Forum f = forums.get(q.get("forumId"));
                if (f == null || f.category) return fail("No such forum.");
                String kind = q.getOrDefault("kind", "");
                return topicPage(live(t -> t.forumId.equals(f.id) && ("TOP".equals(kind) ? t.sticky
                        : "ANN".equals(kind) ? t.announcement : !t.sticky && !t.announcement)), page, size, me);
            }
            case "topics/latest": return topicPage(live(t -> true), page, size, me);
            case "topics/unread": return topicPage(live(t -> unread(t, me)), page, size, me);
            case "topics/subscribed": return topicPage(live(t -> me.topicSubs.contains(t.id)), page, size, me);
            case "topics/participated":
            case "topics/started-by":
            case "topics/replied-by": {
                User u = who(q, me);
                if (u == null) return fail(noUser(q));
                int from = call.endsWith("replied-by") ? 1 : 0, to = call.endsWith("started-by") ? 1 : Integer.MAX_VALUE;
                List<Topic> found = live(t -> t.posts.stream().skip(from).limit(to - from).anyMatch(p -> p.authorId.equals(u.id)));
                return call.endsWith("participated") ? topicPage(found, page, size, me) : topicPage(found, 0, found.size(), me);
            }
            case "search": {
                String s = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
                if (s.isEmpty()) return fail("Enter something to search for.");
                if (me == null && !config.optBoolean("guestSearch")) return fail("Please sign in to search.");
                return topicPage(live(t -> t.title.toLowerCase(Locale.ROOT).contains(s)
                        || t.posts.stream().anyMatch(p -> p.content.toLowerCase(Locale.ROOT).contains(s))), page, size, me);
            }
            case "user": {
                User u = who(q, me);
                return u == null ? fail(noUser(q)) : ok().put("profile", profile(u));
            }
            case "statistics": {
                List<Topic> live = live(t -> true);
                return ok().put("statistics", new JSONObject().put("threads", live.size())
                        .put("posts", live.stream().mapToInt(t -> t.posts.size()).sum())
                        .put("members", users.size())
                        .put("activeMembers", users.values().stream().filter(u -> postCount(u) > 0).count())
                        .put("online", users.values().stream().filter(this::online).count())
                        .put("guests", seen.entrySet().stream().filter(e -> e.getKey().startsWith("guest:") && now - e.getValue() < ONLINE_MS).count()));
            }
            case "subscribe":
            case "unsubscribe": {
                Topic t = topic(q.get("topicId"));
                if (t == null) return fail("No such topic.");
                if (call.equals("subscribe")) me.topicSubs.add(t.id);
                else me.topicSubs.remove(t.id);
                return ok();
            }
            case "topics/new": {
                Forum f = forums.get(q.get("forumId"));
                String title = q.getOrDefault("subject", "").trim(), body = q.getOrDefault("body", "").trim();
                if (f == null || f.subOnly) return fail("New topics cannot be posted here.");
                if (title.isEmpty() || body.isEmpty()) return fail("Please enter a subject and a message.");
                Topic t = new Topic();
                t.id = String.valueOf(nextId++); t.forumId = f.id; t.title = title;
                t.posts.add(new Post(me.id, body, now));
                topics.add(t);
                me.readMarks.put(t.id, now);
                return ok().put("topicId", t.id);
            }
            case "conversations": {
                List<Conv> mine = convs.stream().filter(c -> c.members.contains(me.id))
                        .sorted((a, b) -> Long.compare(b.date, a.date)).collect(Collectors.toList());
                JSONArray arr = new JSONArray();
                for (Conv c : slice(mine, page, size)) arr.put(convJson(c));
                return ok().put("conversations", arr).put("total", mine.size());
            }
            case "conversations/new": {
                Conv c = new Conv();
                c.members.add(me.id);
                for (String n : q.getOrDefault("recipient", "").split(",")) {
                    User u = byName(n);
                    if (u == null && !n.trim().isEmpty()) return fail("No member named \"" + n.trim() + "\".");
                    if (u != null && !c.members.contains(u.id)) c.members.add(u.id);
                }
                c.title = q.getOrDefault("subject", "").trim(); c.body = q.getOrDefault("body", "").trim();
                if (c.members.size() < 2) return fail("Please enter a recipient.");
                if (c.title.isEmpty() || c.body.isEmpty()) return fail("Please enter a subject and a message.");
                c.id = String.valueOf(nextId++); c.authorId = me.id; c.date = now;
                convs.add(c);
                return ok().put("conversationId", c.id);
            }
            default: return null;
        }
    }

    private static JSONObject ok() throws JSONException { return new JSONObject().put("success", true); }

    private static JSONObject fail(String message) throws JSONException { return ok().put("success", false).put("message", message); }

    private static int num(String s, int fallback) { return s != null && s.trim().matches("\\d{1,9}") ? Integer.parseInt(s.trim()) : fallback; }

    private User byName(String name) {
        return users.values().stream().filter(u -> u.name.equalsIgnoreCase(name == null ? "" : name.trim())).findFirst().orElse(null);
    }

    private Topic topic(String id) {
        return topics.stream().filter(t -> t.id.equals(id) && !t.deleted).findFirst().orElse(null);
    }

    /** The user given by "userId" or "user", or the fallback when neither is given. */
    private User who(Map<String, String> q, User fallback) {
        String name = q.getOrDefault("user", ""), id = q.getOrDefault("userId", "");
        if (name.isEmpty() && id.isEmpty()) return fallback;
        return users.containsKey(id) ? users.get(id) : byName(name);
    }

    private static String noUser(Map<String, String> q) {
        String name = q.getOrDefault("user", ""), id = q.getOrDefault("userId", "");
        return name.isEmpty() && id.isEmpty() ? "Please sign in." : "No member found for \"" + (name.isEmpty() ? id : name) + "\".";
    }

    /** Topics not deleted that match, the newest last post first. */
    private List<Topic> live(Predicate<Topic> match) {
        return topics.stream().filter(t -> !t.deleted && match.test(t))
                .sorted((a, b) -> Long.compare(b.lastPostDate(), a.lastPostDate())).collect(Collectors.toList());
    }

    private static <T> List<T> slice(List<T> all, int page, int size) {
        int from = Math.max(0, page) * Math.max(1, size);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + Math.max(1, size)));
    }

    private boolean unread(Topic t, User me) { return me != null && t.lastPostDate() > me.readMarks.getOrDefault(t.id, me.readUntil); }

    /** A forum has new posts when a topic in it, or in a forum under it, is unread. */
    private boolean hasNew(Forum f, User me) {
        return me != null && (topics.stream().anyMatch(t -> !t.deleted && t.forumId.equals(f.id) && unread(t, me))
                || forums.values().stream().anyMatch(c -> f.id.equals(c.parentId) && hasNew(c, me)));
    }

    private boolean online(User u) {
        return sessions.entrySet().stream().anyMatch(e -> e.getValue().equals(u.id) && now - seen.getOrDefault(e.getKey(), 0L) < ONLINE_MS);
    }

    private int postCount(User u) {
        return (int) live(t -> true).stream().flatMap(t -> t.posts.stream()).filter(p -> p.authorId.equals(u.id)).count();
    }

    private JSONArray forumArray(Predicate<Forum> match, User me) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Forum f : forums.values()) {
            if (match.test(f)) arr.put(new JSONObject().put("id", f.id).put("parentId", f.parentId).put("name", f.name)
                    .put("description", f.description).put("iconUrl", f.iconUrl).put("subOnly", f.subOnly)
                    .put("hasNewPost", hasNew(f, me)));
        }
        return arr;
    }

    private JSONObject topicPage(List<Topic> all, int page, int size, User me) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Topic t : slice(all, page, size)) {
            User a = users.get(t.posts.get(0).authorId);
            String content = t.posts.get(0).content;
            arr.put(new JSONObject().put("id", t.id).put("forumId", t.forumId).put("title", t.title)
                    .put("authorId", a.id).put("authorUserName", a.name).put("authorName", a.displayName)
                    .put("authorAvatar", a.avatarUrl).put("postDate", t.posts.get(0).date).put("lastReplyDate", t.lastPostDate())
                    .put("replyCount", t.posts.size() - 1).put("viewCount", t.views).put("likeCount", t.likes)
                    .put("shortContent", content.length() > 100 ? content.substring(0, 100) + "..." : content)
                    .put("sticky", t.sticky).put("announcement", t.announcement).put("closed", t.closed)
                    .put("deleted", t.deleted).put("approved", true).put("newPost", unread(t, me))
                    .put("subscribed", me != null && me.topicSubs.contains(t.id)).put("canSubscribe", me != null)
                    .put("moderator", me != null && me.moderator));
        }
        return ok().put("topics", arr).put("total", all.size());
    }

    private static JSONObject userRef(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("userName", u.name).put("displayName", u.displayName).put("avatarUrl", u.avatarUrl);
    }

    private JSONObject profile(User u) throws JSONException {
        JSONArray fields = new JSONArray();
        for (Map.Entry<String, String> e : u.fields.entrySet()) fields.put(new JSONObject().put("key", e.getKey()).put("value", e.getValue()));
        return userRef(u).put("online", online(u)).put("lastActivity", u.lastActivity).put("registered", u.registered)
                .put("postCount", postCount(u)).put("followingCount", u.following.size())
                .put("followerCount", users.values().stream().filter(o -> o.following.contains(u.id)).count())
                .put("fields", fields);
    }

    private JSONObject convJson(Conv c) throws JSONException {
        JSONArray participants = new JSONArray();
        for (String id : c.members) if (users.containsKey(id)) participants.put(userRef(users.get(id)));
        return new JSONObject().put("id", c.id).put("title", c.title).put("authorId", c.authorId).put("date", c.date)
                .put("participants", participants);
    }

    /** The web page of a topic (counts a view), or of a conversation (title and members only); null if none. */
    private String page(String path) {
        String id = path.substring(path.lastIndexOf('/') + 1), title;
        StringBuilder body = new StringBuilder();
        Topic t = topic(id);
        Conv c = convs.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
        if (path.startsWith("/topic/") && t != null) {
            t.views++;
            title = t.title;
            for (Post p : t.posts) {
                body.append("<p><b>").append(esc(users.get(p.authorId).displayName)).append("</b> ")
                        .append(Instant.ofEpochMilli(p.date)).append("<br>").append(esc(p.content)).append("</p>");
            }
        } else if (path.startsWith("/conversation/") && c != null) {
            title = c.title;
            for (String m : c.members) body.append("<p>").append(esc(users.get(m).displayName)).append("</p>");
        } else {
            return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
