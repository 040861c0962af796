package com.appyet.context;

/**
 * Enums shared by the screens.
 */
public class ContextTypes {

    /** What a topic list shows. */
    public enum DisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    /** Screens reported to the analytics stand-in. */
    public enum ScreenType {
        FeedArticleView
    }
}
