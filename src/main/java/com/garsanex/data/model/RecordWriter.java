package com.garsanex.data.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Builds the favourites text of the type-400 upload: one JSON object per favourite (keys mk, cd,
 * nm, tc, dc, ti, tt), all in one JSON array, as UTF-8 bytes.
 */
public class RecordWriter {
	private final JSONArray records = new JSONArray();
	private JSONObject current;

	/** Starts a new record. */
	public void begin() {
		current = new JSONObject();
	}

	/** Adds one key/value to the record begun last. */
	public void add(String key, String value) {
		if (current == null) {
			begin();
		}
		try {
			current.put(key, value == null ? "" : value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Closes the record and appends it to the list. */
	public void end() {
		if (current != null) {
			records.put(current);
			current = null;
		}
	}

	/** The whole list as UTF-8 JSON text. */
	public byte[] toBytes() {
		return records.toString().getBytes(StandardCharsets.UTF_8);
	}
}
