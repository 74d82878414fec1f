// Part of the org.json replacement: lenient JSON text reader and writer.
package org.json;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

class JSONParser {

	private final String s;
	private int i;

	JSONParser(String s) {
		this.s = s;
	}

	/**
	 * Syntax errors are IllegalArgumentExceptions carrying the offset and the whole text here,
	 * where org.json reports them as JSONException.
	 */
	private RuntimeException error(String msg) {
		return new IllegalArgumentException(msg + " at " + i + " in " + s);
	}

	private char next() {
		while (i < s.length()) {
			char c = s.charAt(i);
			if (!Character.isWhitespace(c) && c != '\uFEFF')
				return c;
			i++;
		}
		return 0;
	}

	void end() {
		if (next() != 0)
			throw error("Unexpected text");
	}

	Object value() {
		char c = next();
		if (c == '{') {
			i++;
			JSONObject o = new JSONObject();
			if (next() == '}') {
				i++;
				return o;
			}
			while (true) {
				char k = next();
				if (k == 0)
					throw error("Unterminated object");
				Object key = (k == '"' || k == '\'') ? string() : word();
				c = next();
				if (c != ':' && c != '=')
					throw error("Expected ':'");
				i++;
				o.putRaw(key.toString(), value());
				c = next();
				i++;
				if (c == '}')
					return o;
				if (c != ',' && c != ';')
					throw error("Expected ',' or '}'");
				if (next() == '}') {
					i++;
					return o;
				}
			}
		}
		if (c == '[') {
			i++;
			JSONArray a = new JSONArray();
			if (next() == ']') {
				i++;
				return a;
			}
			while (true) {
				a.add(value());
				c = next();
				i++;
				if (c == ']')
					return a;
				if (c != ',')
					throw error("Expected ',' or ']'");
				if (next() == ']') {
					i++;
					return a;
				}
			}
		}
		if (c == '"' || c == '\'')
			return string();
		if (c == 0)
			throw error("Missing value");
		String w = word();
		if (w.isEmpty())
			throw error("Missing value");
		if (w.equalsIgnoreCase("true"))
			return Boolean.TRUE;
		if (w.equalsIgnoreCase("false"))
			return Boolean.FALSE;
		if (w.equalsIgnoreCase("null"))
			return JSONObject.NULL;
		char f = w.charAt(0);
		if ((f >= '0' && f <= '9') || f == '-') {
			try {
				if (w.indexOf('.') < 0 && w.indexOf('e') < 0 && w.indexOf('E') < 0) {
					BigInteger b = new BigInteger(w);
					if (b.bitLength() < 32)
						return b.intValue();
					if (b.bitLength() < 64)
						return b.longValue();
					return b;
				}
				return Double.valueOf(w);
			} catch (NumberFormatException e) {
				// not a number: kept as text
			}
		}
		return w;
	}

	private String word() {
		int start = i;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c < ' ' || ",:]}/\\\"[{;=#".indexOf(c) >= 0)
				break;
			i++;
		}
		return s.substring(start, i).trim();
	}

	private String string() {
		char q = s.charAt(i++);
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (i >= s.length())
				throw error("Unterminated string");
			char c = s.charAt(i++);
			if (c == q)
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (i >= s.length())
				throw error("Unterminated string");
			c = s.charAt(i++);
			switch (c) {
			case 'b': sb.append('\b'); break;
			case 't': sb.append('\t'); break;
			case 'n': sb.append('\n'); break;
			case 'f': sb.append('\f'); break;
			case 'r': sb.append('\r'); break;
			case 'u':
				if (i + 4 > s.length())
					throw error("Illegal escape");
				try {
					sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
				} catch (NumberFormatException e) {
					throw error("Illegal escape");
				}
				i += 4;
				break;
			default: sb.append(c);
			}
		}
	}

	static void quote(StringBuilder sb, String v) {
		sb.append('"');
		char prev = 0;
		for (int k = 0; k < v.length(); k++) {
			char c = v.charAt(k);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '/': if (prev == '<') sb.append('\\'); sb.append(c); break;
			case '\b': sb.append("\\b"); break;
			case '\t': sb.append("\\t"); break;
			case '\n': sb.append("\\n"); break;
			case '\f': sb.append("\\f"); break;
			case '\r': sb.append("\\r"); break;
			default:
				if (c < ' ' || (c >= '\u0080' && c < '\u00a0') || (c >= '\u2000' && c < '\u2100'))
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			prev = c;
		}
		sb.append('"');
	}

	static String number(Number n) {
		if (n instanceof Double || n instanceof Float) {
			double d = n.doubleValue();
			// NaN and infinity are written as the word null in this stub; org.json refuses
			// non-finite numbers with a JSONException instead.
			if (Double.isNaN(d) || Double.isInfinite(d))
				return "null";
			if (d == Math.rint(d) && Math.abs(d) < 1e15)
				return Long.toString((long) d);
		}
		if (n instanceof BigDecimal)
			return ((BigDecimal) n).toPlainString();
		return n.toString();
	}

	static void write(StringBuilder sb, Object v) {
		if (v == null || v == JSONObject.NULL)
			sb.append("null");
		else if (v instanceof JSONObject)
			((JSONObject) v).writeTo(sb);
		else if (v instanceof JSONArray)
			((JSONArray) v).writeTo(sb);
		else if (v instanceof Number)
			sb.append(number((Number) v));
		else if (v instanceof Boolean)
			sb.append(v);
		else if (v instanceof Map) {
			JSONObject o = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				o.put(String.valueOf(e.getKey()), e.getValue());
			o.writeTo(sb);
		} else if (v instanceof Collection) {
			JSONArray a = new JSONArray();
			for (Object x : (Collection<?>) v)
				a.put(x);
			a.writeTo(sb);
		} else if (v.getClass().isArray()) {
			JSONArray a = new JSONArray();
			for (int k = 0; k < Array.getLength(v); k++)
				a.put(Array.get(v, k));
			a.writeTo(sb);
		} else
			quote(sb, v.toString());
	}
}
