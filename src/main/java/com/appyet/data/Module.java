package com.appyet.data;

/**
 * One module (bottom bar tab) of res/raw/modules.json.
 */
public class Module {
    public long id;
    /** Home, Explore or Forum. */
    public String type;
    public String name;
    /** Forum modules: the forum server's address. */
    public String url;
}
