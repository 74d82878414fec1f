/*
 * Keeps string values in a ConcurrentHashMap, each with an optional expiry time. No timer sweeps
 * them: an expired entry is dropped when get reads it or when getCacheCount runs, and it is
 * skipped by key matching. Pattern methods treat the pattern as a plain prefix, with an optional
 * trailing '*'.
 */
package cache;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-process ICache: a key-value map whose entries may carry an expiry time (checked on read).
 */
public class LocalCache implements ICache {

	private static final class Entry {
		final String value;
		final long expireAt; // 0 = never

		Entry(String value, long expireAt) {
			this.value = value;
			this.expireAt = expireAt;
		}

		boolean expired(long now) {
			// Expiry is inclusive: an entry is dead from the millisecond equal to expireAt.
			return expireAt > 0 && expireAt <= now;
		}
	}

	private final ConcurrentHashMap<String, Entry> map = new ConcurrentHashMap<String, Entry>();

	public void put(String key, String value) {
		put(key, 0, value);
	}

	public void put(String key, int second, String value) {
		// A null value deletes the key, since ConcurrentHashMap cannot store nulls.
		if (value == null) {
			map.remove(key);
			return;
		}
		// The multiply is done in long so large second counts do not overflow int. Example: 60
		// gives now + 60000 ms; 0 or a negative count never expires.
		map.put(key, new Entry(value, second > 0 ? System.currentTimeMillis() + second * 1000L : 0));
	}

	public String get(String key, String defaultValue) {
		Entry e = map.get(key);
		if (e == null)
			return defaultValue;
		if (e.expired(System.currentTimeMillis())) {
			// The two-argument remove only deletes this same expired entry, so a fresh value put
			// concurrently is not lost.
			map.remove(key, e);
			return defaultValue;
		}
		return e.value;
	}

	public JSONObject get(JSONArray keys) {
		JSONObject ret = new JSONObject();
		for (String key : keys.getArrayList()) {
			String v = get(key, null);
			if (v != null)
				ret.put(key, v);
		}
		return ret;
	}

	public JSONObject getMatch(String pattern) {
		JSONObject ret = new JSONObject();
		for (String key : getMatchedKeys(pattern)) {
			String v = get(key, null);
			if (v != null)
				ret.put(key, v);
		}
		return ret;
	}

	/** pattern is a key prefix, with or without a trailing '*'. */
	public Set<String> getMatchedKeys(String pattern) {
		// Both "user:*" and "user:" match keys starting with "user:"; "*" gives an empty prefix
		// and matches every key.
		String prefix = pattern.endsWith("*") ? pattern.substring(0, pattern.length() - 1) : pattern;
		long now = System.currentTimeMillis();
		Set<String> ret = new HashSet<String>();
		for (java.util.Map.Entry<String, Entry> e : map.entrySet()) {
			if (e.getKey().startsWith(prefix) && !e.getValue().expired(now))
				ret.add(e.getKey());
		}
		return ret;
	}

	public void remove(String key) {
		map.remove(key);
	}

	public void removeMatch(String pattern) {
		String prefix = pattern.endsWith("*") ? pattern.substring(0, pattern.length() - 1) : pattern;
		// Unlike getMatchedKeys, this removes matching entries whether expired or not.
		map.keySet().removeIf(k -> k.startsWith(prefix));
	}

	public void removeMatchMore(Set<String> keys) {
		for (String pattern : keys)
			removeMatch(pattern);
	}

	public void removeAll(Set<String> keys) {
		for (String key : keys)
			map.remove(key);
	}

	public boolean exists(String key) {
		return get(key, null) != null;
	}

	public int getCacheCount() {
		long now = System.currentTimeMillis();
		// Expired entries are purged first, so the count covers only live ones.
		map.values().removeIf(e -> e.expired(now));
		return map.size();
	}

	public void flush() {
		map.clear();
	}
}
