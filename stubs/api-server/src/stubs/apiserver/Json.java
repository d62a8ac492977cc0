// Part of the stand-in for the app's mobile API server: its small JSON reader and writer.
package stubs.apiserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tiny JSON reader and writer for the stand-in API server. Objects are LinkedHashMaps, arrays are
 * Lists, numbers are Long or Double, plus String, Boolean and null.
 */
final class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json j = new Json(text);
		Object v = j.value();
		j.ws();
		if (j.i != text.length())
			throw j.error("trailing text");
		return v;
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON: " + what + " at " + i);
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private Object value() {
		ws();
		if (i >= s.length())
			throw error("unexpected end");
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			i++;
			ws();
			if (s.charAt(i) == '}') {
				i++;
				return m;
			}
			while (true) {
				ws();
				String k = string();
				ws();
				expect(':');
				m.put(k, value());
				ws();
				if (s.charAt(i++) == '}')
					return m;
				if (s.charAt(i - 1) != ',')
					throw error("',' or '}' expected");
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			i++;
			ws();
			if (s.charAt(i) == ']') {
				i++;
				return l;
			}
			while (true) {
				l.add(value());
				ws();
				if (s.charAt(i++) == ']')
					return l;
				if (s.charAt(i - 1) != ',')
					throw error("',' or ']' expected");
			}
		}
		if (c == '"')
			return string();
		if (s.startsWith("true", i)) {
			i += 4;
			return Boolean.TRUE;
		}
		if (s.startsWith("false", i)) {
			i += 5;
			return Boolean.FALSE;
		}
		if (s.startsWith("null", i)) {
			i += 4;
			return null;
		}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		String n = s.substring(start, i);
		if (n.isEmpty())
			throw error("value expected");
		if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0)
			return Long.valueOf(n);
		return Double.valueOf(n);
	}

	private void expect(char c) {
		if (i >= s.length() || s.charAt(i) != c)
			throw error("'" + c + "' expected");
		i++;
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		while (true) {
			char c = s.charAt(i++);
			if (c == '"')
				return b.toString();
			if (c != '\\') {
				b.append(c);
				continue;
			}
			c = s.charAt(i++);
			switch (c) {
			case 'n': b.append('\n'); break;
			case 't': b.append('\t'); break;
			case 'r': b.append('\r'); break;
			case 'b': b.append('\b'); break;
			case 'f': b.append('\f'); break;
			case 'u':
				b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
				i += 4;
				break;
			default: b.append(c);
			}
		}
	}

	static String write(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder b, Object o) {
		if (o == null) {
			b.append("null");
		} else if (o instanceof String) {
			quote(b, (String) o);
		} else if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				b.append("null");
			else if (d == Math.rint(d) && Math.abs(d) < 1e15)
				b.append((long) d);
			else
				b.append(d);
		} else if (o instanceof Number || o instanceof Boolean) {
			b.append(o);
		} else if (o instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
				if (!first)
					b.append(',');
				first = false;
				quote(b, e.getKey());
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object v : (List<Object>) o) {
				if (!first)
					b.append(',');
				first = false;
				write(b, v);
			}
			b.append(']');
		} else {
			quote(b, o.toString());
		}
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default:
				if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
		}
		b.append('"');
	}

	/** An object from key, value pairs, in order. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k + 1 < kv.length; k += 2)
			m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	static List<Object> arr(Object... v) {
		List<Object> l = new ArrayList<>();
		for (Object o : v)
			l.add(o);
		return l;
	}

	// Typed reads of the data files' maps.

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object m, String k) {
		Object v = ((Map<String, Object>) m).get(k);
		return v instanceof Map ? (Map<String, Object>) v : null;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object m, String k) {
		Object v = ((Map<String, Object>) m).get(k);
		return v instanceof List ? (List<Object>) v : new ArrayList<>();
	}

	@SuppressWarnings("unchecked")
	static String str(Object m, String k) {
		Object v = ((Map<String, Object>) m).get(k);
		return v == null ? null : v.toString();
	}

	@SuppressWarnings("unchecked")
	static double num(Object m, String k, double def) {
		Object v = ((Map<String, Object>) m).get(k);
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		try {
			return Double.parseDouble(v.toString());
		} catch (RuntimeException e) {
			return def;
		}
	}

	static int integer(Object m, String k, int def) {
		return (int) num(m, k, def);
	}
}
