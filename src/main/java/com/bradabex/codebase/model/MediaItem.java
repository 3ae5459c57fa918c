package com.bradabex.codebase.model;

/**
 * One audio file or resource of a course or lesson feed.
 */
public class MediaItem {

    protected String id;
    protected String name;
    protected String url;
    protected String file;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }
}
