package model;

import java.util.List;

/** One forum module: its server address and what the app knows of that server and its signed-in user. */
public class ForumModule {
    public long moduleId;
    public String url;
    public ForumConfig config;
    public List<ForumItem> forums;
    public CurrentUser currentUser;
    /** Token from the server's login answer, sent with each call. */
    public String session;

    public static class CurrentUser {
        public String userName, userId;
    }

    public boolean isSignedIn() {
        return currentUser != null;
    }

    public boolean canGuestSearch() {
        return config != null && config.guestSearch;
    }

    public boolean isUnreadSupported() {
        return config != null && config.unreadSupported;
    }
}
