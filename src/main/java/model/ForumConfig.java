package model;

/** The forum server's config answer. */
public class ForumConfig {
    public String name;
    public String version;
    /** Guests may search. */
    public boolean guestSearch;
    /** The server tracks read marks, so lists can tell new posts from read ones. */
    public boolean unreadSupported;
}
