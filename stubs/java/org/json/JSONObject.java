// Replacement for the customised org.json JSONObject (lenient parse, getters with defaults).
package org.json;

import java.util.LinkedHashMap;
import java.util.Set;

public class JSONObject {

	/** JSON null as read from text; getters treat it as absent. */
	static final Object NULL = new Object() {
		@Override
		public String toString() {
			return "null";
		}
	};

	private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

	public JSONObject() {
	}

	/** Lenient parse; blank text is an empty object. */
	public JSONObject(String text) {
		// Null or blank text gives an empty object in this stub, whereas org.json rejects text
		// that does not begin with '{' with a JSONException.
		if (text == null || text.trim().isEmpty())
			return;
		JSONParser p = new JSONParser(text);
		Object v = p.value();
		p.end();
		if (!(v instanceof JSONObject))
			throw new IllegalArgumentException("A JSONObject text must begin with '{': " + text);
		map.putAll(((JSONObject) v).map);
	}

	void putRaw(String key, Object value) {
		map.put(key, value);
	}

	public Set<String> keySet() {
		return map.keySet();
	}

	/** The raw value, null when absent or JSON null. */
	public Object opt(String key) {
		Object v = map.get(key);
		return v == NULL ? null : v;
	}

	/**
	 * A missing key or a JSON null throws IllegalArgumentException in this stub, while the
	 * org.json getters throw JSONException for a missing key.
	 */
	private Object need(String key) {
		Object v = opt(key);
		if (v == null)
			throw new IllegalArgumentException("JSONObject[\"" + key + "\"] not found.");
		return v;
	}

	public boolean getBoolean(String key) {
		Object v = need(key);
		Boolean b = toBoolean(v);
		if (b == null)
			throw new IllegalArgumentException("JSONObject[\"" + key + "\"] is not a Boolean.");
		return b;
	}

	public boolean getBoolean(String key, boolean def) {
		Boolean b = toBoolean(opt(key));
		return b == null ? def : b;
	}

	public double getDouble(String key, double def) {
		Number n = toNumber(opt(key));
		return n == null ? def : n.doubleValue();
	}

	public int getInt(String key, int def) {
		Number n = toNumber(opt(key));
		return n == null ? def : n.intValue();
	}

	public long getLong(String key, long def) {
		Number n = toNumber(opt(key));
		return n == null ? def : n.longValue();
	}

	public JSONArray getJSONArray(String key) {
		Object v = need(key);
		if (!(v instanceof JSONArray))
			throw new IllegalArgumentException("JSONObject[\"" + key + "\"] is not a JSONArray.");
		return (JSONArray) v;
	}

	public JSONArray getJSONArray(String key, JSONArray def) {
		Object v = opt(key);
		return v instanceof JSONArray ? (JSONArray) v : def;
	}

	public JSONObject getJSONObject(String key) {
		Object v = need(key);
		if (!(v instanceof JSONObject))
			throw new IllegalArgumentException("JSONObject[\"" + key + "\"] is not a JSONObject.");
		return (JSONObject) v;
	}

	public JSONObject getJSONObject(String key, JSONObject def) {
		Object v = opt(key);
		return v instanceof JSONObject ? (JSONObject) v : def;
	}

	public String getString(String key) {
		return valueText(need(key));
	}

	public String getString(String key, String def) {
		Object v = opt(key);
		return v == null ? def : valueText(v);
	}

	/** trim = true: the trimmed value, an empty value gives def. */
	public String getString(String key, String def, boolean trim) {
		String s = getString(key, def);
		if (!trim || s == null)
			return s;
		s = s.trim();
		return s.isEmpty() ? def : s;
	}

	public int length() {
		return map.size();
	}

	public JSONObject put(String key, Boolean value) {
		return put(key, (Object) value);
	}

	public JSONObject put(String key, JSONArray value) {
		return put(key, (Object) value);
	}

	public JSONObject put(String key, JSONObject value) {
		return put(key, (Object) value);
	}

	/** A null value removes the key. */
	public JSONObject put(String key, Object value) {
		if (key == null)
			throw new NullPointerException("Null key.");
		if (value == null)
			map.remove(key);
		else
			map.put(key, value);
		return this;
	}

	public JSONObject put(String key, String value) {
		return put(key, (Object) value);
	}

	public JSONObject put(String key, boolean value) {
		return put(key, (Object) value);
	}

	/**
	 * NaN and infinite values are stored here without a check, unlike org.json, which throws a
	 * JSONException for non-finite numbers; toString later writes them as null.
	 */
	public JSONObject put(String key, double value) {
		return put(key, (Object) value);
	}

	public JSONObject put(String key, int value) {
		return put(key, (Object) value);
	}

	public JSONObject put(String key, long value) {
		return put(key, (Object) value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		JSONParser.write(sb, this);
		return sb.toString();
	}

	void writeTo(StringBuilder sb) {
		sb.append('{');
		boolean first = true;
		for (java.util.Map.Entry<String, Object> e : map.entrySet()) {
			if (!first)
				sb.append(',');
			first = false;
			JSONParser.quote(sb, e.getKey());
			sb.append(':');
			JSONParser.write(sb, e.getValue());
		}
		sb.append('}');
	}

	static String valueText(Object v) {
		if (v instanceof String)
			return (String) v;
		StringBuilder sb = new StringBuilder();
		if (v instanceof Number || v instanceof Boolean || v instanceof JSONObject || v instanceof JSONArray
				|| v == NULL)
			JSONParser.write(sb, v);
		else
			return v.toString();
		return sb.toString();
	}

	static Boolean toBoolean(Object v) {
		if (v instanceof Boolean)
			return (Boolean) v;
		if (v instanceof String) {
			String s = ((String) v).trim();
			if (s.equalsIgnoreCase("true"))
				return Boolean.TRUE;
			if (s.equalsIgnoreCase("false"))
				return Boolean.FALSE;
		}
		return null;
	}

	static Number toNumber(Object v) {
		if (v instanceof Number)
			return (Number) v;
		if (v instanceof String) {
			String s = ((String) v).trim();
			try {
				return Long.valueOf(s);
			} catch (NumberFormatException e) {
				try {
					return Double.valueOf(s);
				} catch (NumberFormatException e2) {
					return null;
				}
			}
		}
		return null;
	}
}
