/*
 * Pins down how the project's org.json classes behave: lenient parsing, getters that take a
 * default, and output order and escaping.
 */
package jsondb;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JsonRulesTest {

	@Test
	void lenientTextAndBlankParse() {
		// Accepts unquoted keys, single quotes, escaped quotes and a trailing comma; the trailing
		// comma adds no element, so the list has 3 entries.
		JSONObject o = new JSONObject("{success:true, 'name':'a\\'b', n : 12, list:[1,{k:v},null,], x:null}");
		assertTrue(o.getBoolean("success"));
		assertEquals("a'b", o.getString("name", ""));
		assertEquals(12, o.getInt("n", 0));
		assertEquals("v", o.getJSONArray("list").getJSONObject(1).getString("k", ""));
		assertEquals(3, o.getJSONArray("list", null).length());
		assertEquals("d", o.getString("x", "d"), "JSON null gives the default");
		// Empty or blank text gives an empty object or array, while an unclosed brace, or array
		// text given to JSONObject, throws.
		assertEquals(0, new JSONObject("").length());
		assertEquals(0, new JSONObject("  ").length());
		assertEquals(0, new JSONArray("").length());
		assertThrows(RuntimeException.class, () -> new JSONObject("{a:1"));
		assertThrows(RuntimeException.class, () -> new JSONObject("[1]"));
	}

	@Test
	void gettersConvertAndFallBack() {
		JSONObject o = new JSONObject("{i:'42', d:'2.5', b:'TRUE', f:'false', s:7, t:'  x  ', e:'   ', big:12345678901, o:{a:1}}");
		assertEquals(42, o.getInt("i", 0));
		assertEquals(2.5, o.getDouble("d", 0), 1e-9);
		// The text "2.5" read as an int truncates to 2.
		assertEquals(2, o.getInt("d", 0));
		assertTrue(o.getBoolean("b", false));
		assertFalse(o.getBoolean("f", true));
		assertEquals("7", o.getString("s", ""));
		assertEquals(12345678901L, o.getLong("big", 0));
		assertEquals("x", o.getString("t", "d", true));
		assertEquals("  x  ", o.getString("t", "d"));
		assertEquals("d", o.getString("e", "d", true), "blank trimmed value gives the default");
		assertEquals(-1, o.getInt("t", -1), "text that is no number gives the default");
		// A number is never read as a boolean: the defaulting getter returns its default, and the
		// strict getter throws.
		assertTrue(o.getBoolean("s", true), "a number is no boolean");
		assertEquals(3, o.getLong("missing", 3));
		assertNull(o.getJSONObject("s", null));
		assertNull(o.getJSONArray("o", null));
		assertEquals(1, o.getJSONObject("o", null).getInt("a", 0));
		// Reading a nested object as a string gives its compact JSON text.
		assertEquals("{\"a\":1}", o.getString("o", ""));
		assertThrows(RuntimeException.class, () -> o.getJSONObject("missing"));
		assertThrows(RuntimeException.class, () -> o.getBoolean("s"));
	}

	@Test
	void putChainsKeepsOrderAndPrintsStandardJson() {
		JSONObject o = new JSONObject().put("z", 1).put("a", "q\"\\\n</x>").put("d", 1.5).put("w", 2.0)
				.put("n", new JSONArray().put("s").put(new JSONObject().put("k", true)));
		// Putting null removes the key instead of storing a JSON null: "a2" is never added and "z"
		// is removed, so the output starts at "a".
		o.put("a2", (String) null);
		o.put("z", (Object) null);
		String s = o.toString();
		// Insertion order is kept, 2.0 prints as 2, and "/" after "<" is escaped as "\/".
		assertEquals("{\"a\":\"q\\\"\\\\\\n<\\/x>\",\"d\":1.5,\"w\":2,\"n\":[\"s\",{\"k\":true}]}", s);
		JSONObject back = new JSONObject(s);
		assertEquals("q\"\\\n</x>", back.getString("a", ""));
		assertTrue(back.getJSONArray("n").getJSONObject(1).getBoolean("k"));
		// getArrayList turns JSON null into a Java null.
		assertEquals("[a, 1, true, null]", new JSONArray("['a',1,true,null]").getArrayList().toString());
	}
}
