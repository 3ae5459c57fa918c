package com.bradabex.codebase.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Gson-backed model; field names are read and written in lower_case_with_underscores, the form
 * BookmarkManager stores them in.
 */
public class BaseModel<T> {

    public static Gson getGson() {
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    }

    public String toJson() {
        return getGson().toJson(this);
    }

    public Map<String, Object> toMap() {
        return getGson().fromJson(toJson(), new TypeToken<Map<String, Object>>() { }.getType());
    }
}
