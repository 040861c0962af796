package model;

import java.util.Date;
import java.util.List;

import data.KeyValue;

/** A member's public profile; null fields are unknown. */
public class UserProfileDetails {
    public String displayName, avatarUrl;
    public Boolean online;
    public Date lastActivity, registeredOn;
    public Integer postCount, followingCount, followerCount;
    public List<KeyValue> customFields;
}
