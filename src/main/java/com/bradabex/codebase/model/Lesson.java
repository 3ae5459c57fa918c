/*
 * Holds one lesson bound by Gson from JSON or a map: its text fields plus lists of audio and
 * resource media items. The getAudio helpers read only the first audio item.
 */
package com.bradabex.codebase.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

public class Lesson extends BaseModel<Lesson> {

    protected String id;
    protected String name;
    protected String summary;
    protected String number;
    protected String description;
    protected String type = "lesson";
    /**
     * These stay null, not empty, when the JSON lacks the key. Callers of getAudio and
     * getResources must check for null before iterating.
     */
    protected List<MediaItem> audio = null;
    protected List<MediaItem> resources = null;

    public static Lesson instantiate(String jsonString) {
        Gson gson = getGson();

        return gson.fromJson(jsonString, Lesson.class);
    }

    public static Lesson instantiate(Map<String, Object> map) {
        Gson gson = getGson();

        JsonElement json = gson.toJsonTree(map);
        return gson.fromJson(json, Lesson.class);
    }

    public Lesson() {

    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public String getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    public List<MediaItem> getAudio() {
        return audio;
    }

    public List<MediaItem> getResources() {
        return resources;
    }

    /**
     * Gives the first audio item's URL, or null when the list is null or empty, rather than
     * throwing. getAudioFile and getAudioId apply the same rule to the file and id.
     */
    public String getAudioUrl() {
        if (audio != null && audio.size() > 0) {
            return audio.get(0).getUrl();
        } else {
            return null;
        }
    }

    public String getAudioFile() {
        if (audio != null && audio.size() > 0) {
            return audio.get(0).getFile();
        } else {
            return null;
        }
    }

    public String getAudioId() {
        if (audio != null && audio.size() > 0) {
            return audio.get(0).getId();
        } else {
            return null;
        }
    }
}
