/*
 * Holds a course feed reply: the course, its lessons and a current_file entry with a status and
 * lesson id. All of it is bound by the Gson from BaseModel's getGson, from a JSON string or from a
 * map.
 */
package com.bradabex.codebase.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

public class CourseFeed extends BaseModel<CourseFeed> {

    protected Course course;
    protected List<Lesson> lessons;
    protected CurrentFile current_file;

    public class CurrentFile {
        protected String status;
        protected String lesson_id;

    }

    public static CourseFeed instantiate(String jsonString) {
        Gson gson = getGson();

        return gson.fromJson(jsonString, CourseFeed.class);
    }

    public static CourseFeed instantiate(Map<String, Object> map) {
        Gson gson = getGson();

        // The map goes through a JSON tree so nested course and lesson maps bind as objects.
        JsonElement json = gson.toJsonTree(map);
        return gson.fromJson(json, CourseFeed.class);
    }

    public CourseFeed() {

    }

    public List<Lesson> getLessons() {
        return lessons;
    }

    public Course getCourse() {
        return course;
    }
}
