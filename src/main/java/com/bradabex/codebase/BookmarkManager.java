/*
 * Stores bookmarked courses and lessons as JSON strings in private SharedPreferences, with one
 * preferences file per group keyed by item id. addEntry writes the Gson form of an entry's data.
 * getEntry and getByGroup read it back and rebuild a Course or Lesson according to its "type"
 * field. The static helpers read the "login" preferences that CreateAccountView writes. They
 * report how often the account prompt was answered and whether a non-empty user token is stored.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bradabex.codebase.model.Course;
import com.bradabex.codebase.model.DownloadInfo;
import com.bradabex.codebase.model.Lesson;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class BookmarkManager {

	/**
	 * Lazily created singleton. The no-argument getInstance returns null until
	 * getInstance(Context) has run once, and contexts passed after that are ignored.
	 */
	protected static BookmarkManager instance;
	protected Context context;
	
	protected BookmarkManager(Context context) {
		
		this.context = context;
		
	}
	
	public static BookmarkManager getInstance() { return instance; }
	public static BookmarkManager getInstance(Context context) { 
		
		if (instance == null) instance = new BookmarkManager(context);
		return instance;
		
	}
	
	/**
	 * Returns null when the id is absent. A present entry whose type is missing, unknown or
	 * unparsable gives a DownloadInfo with no data, and the id is never set here.
	 */
	public DownloadInfo getEntry(String id, String group) {
		
		SharedPreferences pref = context.getSharedPreferences(group, Context.MODE_PRIVATE);			
		DownloadInfo info = null;
		
		if (pref.contains(id)) {
			
			info = new DownloadInfo();
			
			try {
				
				JSONObject json = new JSONObject(pref.getString(id, "{}"));

				if (json.has("type") && json.getString("type").equalsIgnoreCase("course")) {
					
					Course course = Course.instantiate(json.toString());
					info.setData(course);
					
				} else if (json.has("type") && json.getString("type").equalsIgnoreCase("lesson")) {
					
					Lesson lesson = Lesson.instantiate(json.toString());
					info.setData(lesson);

				}
				
			} catch (Exception e) {
				Log.e("bookmarks", "error loading bookmark json for " + id, e);
			}
					
		}
		
		return info;
		
	}		
	
	/**
	 * Serialises only info.getData(), so the id lives only as the preferences key, and saving
	 * under an existing id overwrites that entry. commit writes synchronously, and true is
	 * returned whatever its result.
	 */
	public boolean addEntry(String id, String group, DownloadInfo info) {
		
		Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		String json = gson.toJson(info.getData());
		
		SharedPreferences pref = context.getSharedPreferences(group, Context.MODE_PRIVATE);			
		
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(id, json);
		editor.commit();
		
		return true;
	}

	/**
	 * A null id, or an id not in the group, returns false without touching storage.
	 */
	public boolean removeEntry(String id, String group) {

		boolean removed = false;
		
		if (id != null) {
		
			SharedPreferences pref = context.getSharedPreferences(group, Context.MODE_PRIVATE);			

			if (pref.contains(id)) {
				
				SharedPreferences.Editor editor = pref.edit();
				editor.remove(id);
				editor.commit();
				
				removed = true;
				
			}
			
		}
		
		return removed;
	}
	
	public List<DownloadInfo> getByGroup(String group) {
		
		SharedPreferences pref = context.getSharedPreferences(group, Context.MODE_PRIVATE);			
		ArrayList<DownloadInfo> items = new ArrayList<DownloadInfo>();
		
		if (pref != null) {
			
			Map<String, ?> all = pref.getAll();

			Set<String> keys = all.keySet();
			for (String id : keys) {
				
				try {
				
					DownloadInfo info = new DownloadInfo();
					info.setId(id);

					JSONObject json = new JSONObject(pref.getString(id, "{}"));

					// Unlike getEntry, any type other than "course", including a missing one, is
					// read as a Lesson. Each result here carries its id.
					if (json.has("type") && json.getString("type").equalsIgnoreCase("course")) {
						Course course = Course.instantiate(json.toString());
						info.setData(course);
					} else {
						Lesson lesson = Lesson.instantiate(json.toString());
						info.setData(lesson);
					}
					
					items.add(info);

				} catch (Exception e) {
					// A bad entry is logged and skipped, so the list can be shorter than the
					// group's key count.
					Log.e("download", "error loading bookmarks by group: " + group, e);
				}
				
			}
			
		}
		
		return items;
		
	}
	
	/**
	 * Returns the # of times the server account prompt has been answered.
	 */
	public static int answerServerAccountPromptCount(Context context) {

		// Defaults to 0 when nothing is stored; CreateAccountView writes 2 after a successful
		// registration.
		SharedPreferences pref = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		return pref.getInt("answeredServerAccountPromptCount", 0);

	}
	
	public static boolean usingServerBookmarks(Context context) {

		SharedPreferences pref = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		
		// True only when a token is stored and it is not the empty string.
		return pref.contains("user_token") && !pref.getString("user_token", "").equals("");
		
	}
	
}
