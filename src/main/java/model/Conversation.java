package model;

import java.util.Date;
import java.util.HashMap;

/** A private conversation of the signed-in user. */
public class Conversation {
    public String id, title, authorKey;
    public Date date;
    /** Per author key a HashMap with "icon_url" (String) and "username" (byte[], UTF-8). */
    public HashMap<String, Object> authors;
}
