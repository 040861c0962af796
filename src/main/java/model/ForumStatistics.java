package model;

/** Counts of the forum server; null where the server gives none. */
public class ForumStatistics {
    public Integer totalThreads, totalPosts, totalMembers, activeMembers, totalOnline, guestOnline;
}
