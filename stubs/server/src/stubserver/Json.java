/*
 * Replacement server (doing the real work in place of the app's backend): a small JSON reader and
 * writer. Objects read as LinkedHashMap, arrays as ArrayList, numbers as Long or Double, and
 * true/false/null as Boolean/null.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	/** Reads one JSON value; throws IllegalArgumentException on malformed text. */
	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.skip();
		if (p.i != p.s.length())
			throw p.fail();
		return v;
	}

	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	/** The text form of a parsed scalar: "12" for the number 12, "" for null. */
	static String str(Object v) {
		if (v == null)
			return "";
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v))
			return String.valueOf(((Double) v).longValue());
		return v.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				quote(sb, e.getKey().toString());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			// NaN and infinite doubles come out as NaN and Infinity, which JSON has no token for.
			sb.append(v);
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}

	private IllegalArgumentException fail() {
		return new IllegalArgumentException("bad JSON at " + i);
	}

	private void skip() {
		// Character.isWhitespace also skips form feed, vertical tab and Unicode spaces, while RFC
		// 8259 JSON allows only space, tab, LF and CR between tokens.
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private Object value() {
		skip();
		if (i >= s.length())
			throw fail();
		char c = s.charAt(i);
		if (c == '{')
			return object();
		if (c == '[')
			return array();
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
		return number();
	}

	private Map<String, Object> object() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		i++;
		skip();
		if (i < s.length() && s.charAt(i) == '}') {
			i++;
			return m;
		}
		while (true) {
			skip();
			if (i >= s.length() || s.charAt(i) != '"')
				throw fail();
			String k = string();
			skip();
			if (i >= s.length() || s.charAt(i) != ':')
				throw fail();
			i++;
			m.put(k, value());
			skip();
			if (i >= s.length())
				throw fail();
			char c = s.charAt(i++);
			if (c == '}')
				return m;
			if (c != ',')
				throw fail();
		}
	}

	private List<Object> array() {
		List<Object> l = new ArrayList<Object>();
		i++;
		skip();
		if (i < s.length() && s.charAt(i) == ']') {
			i++;
			return l;
		}
		while (true) {
			l.add(value());
			skip();
			if (i >= s.length())
				throw fail();
			char c = s.charAt(i++);
			if (c == ']')
				return l;
			if (c != ',')
				throw fail();
		}
	}

	private String string() {
		StringBuilder sb = new StringBuilder();
		i++;
		while (i < s.length()) {
			char c = s.charAt(i++);
			if (c == '"')
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (i >= s.length())
				break;
			char e = s.charAt(i++);
			switch (e) {
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				if (i + 4 > s.length())
					throw fail();
				sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
				i += 4;
				break;
			// Any other escaped character stands for itself, so "\q" reads as "q", while RFC 8259
			// rejects escapes outside its list.
			default: sb.append(e);
			}
		}
		throw fail();
	}

	private Object number() {
		int start = i;
		// Any run of these characters is taken, so "+5", "01" and ".5" parse, which RFC 8259
		// forbids, and integers beyond the long range fail.
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		String n = s.substring(start, i);
		if (n.isEmpty())
			throw fail();
		try {
			if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0)
				return Long.parseLong(n);
			return Double.parseDouble(n);
		} catch (NumberFormatException ex) {
			throw fail();
		}
	}
}
