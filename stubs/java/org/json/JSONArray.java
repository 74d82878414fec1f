// Replacement for the customised org.json JSONArray.
package org.json;

import java.util.ArrayList;

public class JSONArray {

	private final ArrayList<Object> list = new ArrayList<>();

	public JSONArray() {
	}

	/** Lenient parse; blank text is an empty array. */
	public JSONArray(String text) {
		// Null or blank text gives an empty array in this stub, whereas org.json throws a
		// JSONException for text that does not start with '['.
		if (text == null || text.trim().isEmpty())
			return;
		JSONParser p = new JSONParser(text);
		Object v = p.value();
		p.end();
		if (!(v instanceof JSONArray))
			throw new IllegalArgumentException("A JSONArray text must start with '[': " + text);
		list.addAll(((JSONArray) v).list);
	}

	void add(Object v) {
		list.add(v);
	}

	/** The elements as text (JSON null as null). */
	public ArrayList<String> getArrayList() {
		ArrayList<String> ret = new ArrayList<>();
		for (Object v : list)
			ret.add(v == JSONObject.NULL ? null : JSONObject.valueText(v));
		return ret;
	}

	public JSONObject getJSONObject(int index) {
		Object v = index >= 0 && index < list.size() ? list.get(index) : null;
		// An index out of range or an element that is not an object throws
		// IllegalArgumentException here, where org.json throws its JSONException.
		if (!(v instanceof JSONObject))
			throw new IllegalArgumentException("JSONArray[" + index + "] is not a JSONObject.");
		return (JSONObject) v;
	}

	public int length() {
		return list.size();
	}

	public JSONArray put(JSONObject value) {
		return put((Object) value);
	}

	public JSONArray put(Object value) {
		list.add(value == null ? JSONObject.NULL : value);
		return this;
	}

	public JSONArray put(String value) {
		return put((Object) value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		writeTo(sb);
		return sb.toString();
	}

	void writeTo(StringBuilder sb) {
		sb.append('[');
		for (int k = 0; k < list.size(); k++) {
			if (k > 0)
				sb.append(',');
			JSONParser.write(sb, list.get(k));
		}
		sb.append(']');
	}
}
