package com.client.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The ids of the push messages already shown, kept in SharedPreferences so a message that arrives
 * again (from the push server or the quote server) is not shown twice.
 */
public final class PushMessageDao {

	private static final String PREFS = "push_message_ids";
	private static final String KEY_IDS = "ids";
	/** the oldest ids are not worth keeping forever */
	private static final int MAX_IDS = 500;

	private static PushMessageDao instance;

	private final Context app;
	private final SharedPreferences prefs;
	private final Set ids = new HashSet();

	private PushMessageDao(Context context) {
		app = context;
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String stored = prefs.getString(KEY_IDS, "");
		if (stored.length() > 0) {
			String[] parts = stored.split(",");
			for (int i = 0; i < parts.length; i++) {
				ids.add(parts[i]);
			}
		}
	}

	/** The store of the given Context's application (a new application gets its own). */
	public static synchronized PushMessageDao getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.app != app) {
			instance = new PushMessageDao(app);
		}
		return instance;
	}

	public synchronized boolean contains(String id) {
		return ids.contains(id);
	}

	public synchronized void add(int id) {
		if (ids.size() >= MAX_IDS) {
			ids.clear();
		}
		if (ids.add(String.valueOf(id))) {
			StringBuilder sb = new StringBuilder();
			for (Object o : ids) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(o);
			}
			prefs.edit().putString(KEY_IDS, sb.toString()).commit();
		}
	}
}
