package org.json;

import java.util.ArrayList;

public class JSONArray {

	public JSONArray() {
	}

	public JSONArray(String p0) {
	}

	public ArrayList<String> getArrayList() {
		return null;
	}

	public JSONObject getJSONObject(int p0) {
		return null;
	}

	public int length() {
		return 0;
	}

	public JSONArray put(JSONObject p0) {
		return null;
	}

	public JSONArray put(Object p0) {
		return null;
	}

	public JSONArray put(String p0) {
		return null;
	}
}
