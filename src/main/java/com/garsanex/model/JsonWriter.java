package com.garsanex.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the trading-time column groups as JSON text:
 * [{"ID":"1","Items":[{"Type":"0","Open":"540","Close":"690","Trade":"a,1,b,2"}, ...]}, ...].
 * put() goes to the open item when there is one, else to the open group. A null value is
 * written as JSON null.
 */
public class JsonWriter {
	private final JSONArray groups = new JSONArray();
	private JSONObject group;
	private JSONArray items;
	private JSONObject item;
	private String result;

	public JsonWriter() {
	}

	public void beginGroup() {
		group = new JSONObject();
		items = null;
		item = null;
	}

	public void beginItems() {
		items = new JSONArray();
		put(group, "Items", items);
	}

	public void beginItem() {
		item = new JSONObject();
	}

	public void put(String key, String value) {
		JSONObject target = item != null ? item : group;
		if (target != null) {
			put(target, key, value == null ? JSONObject.NULL : value);
		}
	}

	public void endItem() {
		if (item != null) {
			if (items == null) {
				beginItems();
			}
			items.put(item);
			item = null;
		}
	}

	public void endGroup() {
		endItem();
		if (group != null) {
			groups.put(group);
		}
		group = null;
		items = null;
	}

	/** Closes any open group and fixes the text. */
	public void finish() {
		if (group != null) {
			endGroup();
		}
		result = groups.toString();
	}

	/** The text; finish() is called first if it was not. */
	public String getResult() {
		if (result == null) {
			finish();
		}
		return result;
	}

	private static void put(JSONObject target, String key, Object value) {
		if (target == null) {
			return;
		}
		try {
			target.put(key, value);
		} catch (JSONException e) {
			// keys are never null here
		}
	}
}
