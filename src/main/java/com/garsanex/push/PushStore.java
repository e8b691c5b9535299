/*
 * Appends push messages to one JSON array kept as a string in private SharedPreferences, keeping
 * only the newest hundred entries. getInstance hands out one store per application Context. save
 * is synchronized, so concurrent saves on one instance cannot lose each other's entries between
 * reading and writing the array. A stored string that does not parse counts as an empty array.
 */
package com.garsanex.push;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garsanex.model.PushMessage;

/**
 * Push messages that arrive while the user is logged out, kept in SharedPreferences (a JSON array)
 * until the app shows them.
 */
public final class PushStore {

	private static final String PREFS = "push_store";
	private static final String KEY_MESSAGES = "messages";
	private static final int MAX_MESSAGES = 100;

	private static PushStore instance;

	private final Context app;
	private final SharedPreferences prefs;

	private PushStore(Context context) {
		app = context;
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The store of the given Context's application (a new application gets its own). */
	public static synchronized PushStore getInstance(Context context) {
		Context app = context.getApplicationContext();
		// A different application Context replaces the store, so its preferences always belong to
		// the caller's application.
		if (instance == null || instance.app != app) {
			instance = new PushStore(app);
		}
		return instance;
	}

	public synchronized void save(PushMessage message) {
		if (message == null) {
			return;
		}
		JSONArray array = readArray();
		try {
			JSONObject json = new JSONObject();
			json.put("kind", message.kind);
			json.put("id", message.id);
			json.put("title", message.title == null ? "" : message.title);
			json.put("content", message.content == null ? "" : message.content);
			json.put("create_time", message.createTime == null ? "" : message.createTime);
			json.put("info_type", message.infoType == null ? "" : message.infoType);
			array.put(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		JSONArray kept = array;
		if (array.length() > MAX_MESSAGES) {
			kept = new JSONArray();
			// Copies only the last MAX_MESSAGES entries, so with 101 entries copying starts at
			// index 1 and the oldest is dropped.
			for (int i = array.length() - MAX_MESSAGES; i < array.length(); i++) {
				kept.put(array.opt(i));
			}
		}
		// commit writes synchronously before save returns.
		prefs.edit().putString(KEY_MESSAGES, kept.toString()).commit();
	}

	private JSONArray readArray() {
		try {
			return new JSONArray(prefs.getString(KEY_MESSAGES, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}
}
