/*
 * Holds one course's id, title, URLs and resource list, bound by the Gson that BaseModel's getGson
 * returns, either from a JSON string or from a map of already parsed values.
 */
package com.bradabex.codebase.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

public class Course extends BaseModel<Course> {

    protected String id;
    protected String title;
    protected String url;
    protected String url_updated;
    protected List<MediaItem> resources;
    /**
     * Gson builds the object through the no-arg constructor, so this default stays when the JSON
     * has no type key.
     */
    protected String type = "course";


    public static Course instantiate(String jsonString) {
        Gson gson = getGson();

        return gson.fromJson(jsonString, Course.class);
    }

    public static Course instantiate(Map<String, Object> map) {
        Gson gson = getGson();

        // The map becomes a JSON tree first and is then bound, so nested maps and lists fill the
        // same fields a JSON string would.
        JsonElement json = gson.toJsonTree(map);
        return gson.fromJson(json, Course.class);
    }

    public Course() {

    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getUrl_updated() {
        return url_updated;
    }

    public List<MediaItem> getResources() {
        return resources;
    }
}
