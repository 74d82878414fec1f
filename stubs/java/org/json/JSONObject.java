package org.json;


public class JSONObject {

	public JSONObject() {
	}

	public JSONObject(String p0) {
	}

	public boolean getBoolean(String p0) {
		return false;
	}

	public boolean getBoolean(String p0, boolean p1) {
		return false;
	}

	public double getDouble(String p0, double p1) {
		return 0;
	}

	public int getInt(String p0, int p1) {
		return 0;
	}

	public JSONArray getJSONArray(String p0) {
		return null;
	}

	public JSONArray getJSONArray(String p0, JSONArray p1) {
		return null;
	}

	public JSONObject getJSONObject(String p0) {
		return null;
	}

	public JSONObject getJSONObject(String p0, JSONObject p1) {
		return null;
	}

	public long getLong(String p0, int p1) {
		return 0;
	}

	public String getString(String p0, String p1) {
		return null;
	}

	public String getString(String p0, String p1, boolean p2) {
		return null;
	}

	public int length() {
		return 0;
	}

	public JSONObject put(String p0, Boolean p1) {
		return null;
	}

	public JSONObject put(String p0, JSONArray p1) {
		return null;
	}

	public JSONObject put(String p0, JSONObject p1) {
		return null;
	}

	public JSONObject put(String p0, Object p1) {
		return null;
	}

	public JSONObject put(String p0, String p1) {
		return null;
	}

	public JSONObject put(String p0, boolean p1) {
		return null;
	}

	public JSONObject put(String p0, double p1) {
		return null;
	}

	public JSONObject put(String p0, int p1) {
		return null;
	}

	public JSONObject put(String p0, long p1) {
		return null;
	}
}
