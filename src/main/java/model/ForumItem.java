package model;

/** A forum or category. Top-level ones have parentId "-1"; categories and forums of sub-forums only are isSubOnly. */
public class ForumItem {
    public String forumId, parentId, name, description, iconUrl;
    public boolean isSubOnly, hasNewPost;
}
