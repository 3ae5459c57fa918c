/*
 * Stores one cached response body per key in a Sugar ORM table, with the time it was loaded. The
 * slug field holds the key.
 */
package com.bradabex.codebase.db;

import com.orm.SugarRecord;

import java.util.Date;

public class FeedResponse extends SugarRecord {

    String slug;
    String response;

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    Date lastLoad;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Date getLastLoad() {
        return lastLoad;
    }

    public void setLastLoad(Date lastLoad) {
        this.lastLoad = lastLoad;
    }

    public boolean needsRefresh(int cacheLifetimeInSeconds) {
        boolean reload = false;

        Date now = new Date();
        // A null lastLoad never counts as stale. Elapsed milliseconds are cut to whole seconds
        // before the comparison, so with a 3600 s lifetime an age of 3600.9 s keeps the cache and
        // 3601 s reloads.
        if (lastLoad != null && (now.getTime() - lastLoad.getTime()) / 1000 > cacheLifetimeInSeconds) {
            reload = true;
        }

        return reload;
    }

}
