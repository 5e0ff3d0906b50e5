/*
 * Turns JSON text into plain Java values and turns Java values back into JSON text. Parsing goes
 * through Json.parse, and getObject and addObject recurse to map each JsonValue to null, Long or
 * Double, String, TreeMap, ArrayList or Boolean. Serialising starts at toJson(Object), which picks
 * an overload by runtime type and recurses into lists, arrays and maps, escaping strings by hand.
 * The protected getters read typed values from a map of string parameters, treating missing or
 * empty entries as zero or false.
 */
package br.com.dorrenex.api.utils;

import br.com.dorrenex.api.utils.json.Json;
import br.com.dorrenex.api.utils.json.JsonObject;
import br.com.dorrenex.api.utils.json.JsonValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonUtils {

	/**
	 * Any failure in parsing or mapping is printed and reported as null, which can't be told apart
	 * from a JSON null input.
	 */
	public final static Object jsonToObject(String json) {
		try {
			JsonValue value = Json.parse(json);
			return getObject(value);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns true only when the top-level value is an object; its members are added to the
	 * caller's map, overwriting equal keys.
	 */
	public final static boolean jsonToMap(String str, Map<String, Object> values) {
		try {
			JsonValue value = Json.parse(str);
			if (!value.isObject()) {
				return false;
			}
			return addObject(value, values);
		} catch (Exception e) {
			// On failure the caller's map receives the raw text under _JSON and the exception
			// message under ERROR, next to any members added before the error.
			values.put("_JSON", str);
			values.put("ERROR", e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	private final static Object getObject(JsonValue value) {

		if (value.isNull()) {
			return null;
		}

		// Numbers are tried as Long first; if asLong throws, the value is returned as a Double
		// instead.
		if (value.isNumber()) {
			try {
				return value.asLong();
			} catch (Exception e) {
				return value.asDouble();
			}
		}

		if (value.isString()) {
			return value.asString();
		}

		// Nested objects become TreeMaps, so their keys come back sorted rather than in document
		// order.
		if (value.isObject()) {
			Map<String, Object> subValues = new TreeMap<>();
			addObject(value, subValues);
			return subValues;
		}

		if (value.isArray()) {
			List<Object> subValues = new ArrayList<>();
			Iterator<JsonValue> subItens = value.asArray().iterator();
			while (subItens.hasNext()) {
				JsonValue sMember = subItens.next();
				subValues.add(getObject(sMember));
			}

			return subValues;
		}

		if (value.isBoolean()) {
			return value.asBoolean();
		}
		return null;
	}

	/**
	 * Always returns true; within one object, a later member with the same name replaces the
	 * earlier one in the map.
	 */
	private final static boolean addObject(JsonValue value, Map<String, Object> values) {
		Iterator<JsonObject.Member> itens = value.asObject().iterator();
		while (itens.hasNext()) {
			JsonObject.Member m = itens.next();
			JsonValue v = m.getValue();
			values.put(m.getName(), getObject(v));
		}
		return true;
	}

	/**
	 * Converte List para Json
	 * 
	 * @param values
	 * @return
	 */
	protected static String toJson(List<?> values, boolean forceAscii) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (Object value : values) {
			if (value == null) {
				continue;
			}
			// The builder holds only the opening bracket until the first element is written, so a
			// length above 1 means a separator is needed; null elements are skipped and leave no
			// gap.
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(toJson(value, forceAscii));
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Converte array para Json
	 * 
	 * @param values
	 * @return
	 */
	@SuppressWarnings("unused")
	private static String toJson(Object[] values, boolean forceAscii) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (Object value : values) {
			if (value == null) {
				continue;
			}
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(toJson(value, forceAscii));
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Converte array de String para Json
	 * 
	 * @param values
	 * @return
	 */
	protected static String toJson(String[] values, boolean forceAscii) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (String value : values) {
			if (sb.length() > 1) {
				sb.append(", ");
			}
			// Casting to Object sends each element through the general overload, so a null entry
			// is written as null instead of being skipped.
			sb.append(toJson((Object) value, forceAscii));
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Converte Map para Json
	 * 
	 * @param values
	 * @return
	 */
	@SuppressWarnings("unused")
	private static String toJson(Map<String, Object> values, boolean forceAscii) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (String key : values.keySet()) {
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append("\"");
			// Backslashes in the key are doubled before quotes are escaped, so the backslash added
			// before a quote is not doubled again.
			sb.append(StrUtils.replaceAll(StrUtils.replaceAll(key, "\\", "\\\\"), "\"", "\\\""));
			sb.append("\" : ");
			sb.append(toJson(values.get(key), forceAscii));
		}
		sb.append("}");
		return sb.toString();
	}

	public static String toJson(Object value) {
		return toJson(value, false);
	}

	/**
	 * Integer, Long and Boolean are written bare; NaN and infinite Doubles become null because
	 * JSON has no literal for them. Any other type, such as a Date or a Float, is written as its
	 * quoted String.valueOf text.
	 */
	@SuppressWarnings("unchecked")
	public static String toJson(Object value, boolean forceAscii) {
		if (value == null) {
			return "null";
		}
		if (value instanceof Integer) {
			return String.valueOf(value);
		}
		if (value instanceof Long) {
			return String.valueOf(value);
		}
		if (value instanceof Double) {
			return ((Double) value).isNaN() || ((Double) value).isInfinite() ? "null" : String.valueOf(value);
		}
		if (value instanceof Boolean) {
			return (((Boolean) value) == true) ? "true" : "false";
		}
		if (value instanceof Object[]) {
			return toJson((Object[]) value, forceAscii);
		}
		if (value instanceof List) {
			return toJson((List<Object>) value, forceAscii);
		}
		if (value instanceof Map) {
			return toJson((Map<String, Object>) value, forceAscii);
		}
		String txt = String.valueOf(value);
		// txt has the static type String, so this call binds to the private String overload, not
		// back to this method.
		return toJson(txt, forceAscii);
	}

	private static String toJson(String txt, boolean forceAscii) {
		// Backslashes must be doubled before any later step inserts its own backslash; otherwise a
		// newline would come out as three characters rather than the two-character escape.
		txt = StrUtils.replaceAll(txt, "\\", "\\\\"); // first !!!
		txt = StrUtils.replaceAll(txt, "\n", "\\n");
		txt = StrUtils.replaceAll(txt, "\r", "\\r");
		txt = StrUtils.replaceAll(txt, "\t", "\\t");
		txt = StrUtils.replaceAll(txt, "\f", "\\f");
		txt = StrUtils.replaceAll(txt, "\b", "\\b");
		txt = StrUtils.replaceAll(txt, "\"", "\\\""); // last !!!
		if (forceAscii) {
			StringBuilder sb = new StringBuilder();
			for (char c : txt.toCharArray()) {
				if (c >= 0x20 && c <= 0x7f) {
					sb.append(c);
				} else {
					sb.append("\\u").append(String.format("%04x", (int) c));
				}
			}
			txt = sb.toString();
		} else {
			StringBuilder sb = new StringBuilder();
			for (char c : txt.toCharArray()) {
				sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
			txt = sb.toString();
		}
		return new StringBuilder("\"").append(txt).append("\"").toString();
	}

	/**
	 * The long is cast to int, so a value above Integer.MAX_VALUE keeps only its low 32 bits.
	 * Non-numeric text makes Long.parseLong throw NumberFormatException.
	 */
	protected static int getInteger(Map<String, String> params, String key) {
		return (int) getLong(params, key);
	}

	protected static long getLong(Map<String, String> params, String key) {
		String value = getString(params, key);
		return (StrUtils.isNullOrEmpty(value) ? 0 : Long.parseLong(value));
	}

	protected static boolean getBoolean(Map<String, String> params, String key) {
		String value = getString(params, key);
		if (!StrUtils.isNullOrEmpty(value)) {
			// The accepted true values are 1, true, t, S and V, compared without case for every
			// value except 1; anything else, including a missing key, is false.
			if (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("t") || value.equalsIgnoreCase("S")
					|| value.equalsIgnoreCase("V")) {
				return true;
			}
		}
		return false;
	}

	protected static Date getDate(Map<String, String> params, String key) {
		return DateUtils.getDate(getString(params, key));
	}

	protected static String getString(Map<String, String> params, String key) {
		return params.get(key);
	}

	/**
	 * A missing or empty value gives 0.0. Unparseable text makes Double.valueOf throw
	 * NumberFormatException.
	 */
	protected static Double getDouble(Map<String, String> params, String key) {
		String value = params.get(key);
		if (StrUtils.isNullOrEmpty(value)) {
			return new Double(0);
		}
		return Double.valueOf(value);
	}

	/**
	 * The value is parsed as a JSON object into a TreeMap; null is returned whenever jsonToMap
	 * reports failure, so the diagnostic entries it writes are not returned.
	 */
	protected static Map<String, Object> getMap(Map<String, String> params, String key) {
		String v = params.get(key);
		Map<String, Object> jValues = new TreeMap<>();
		if (jsonToMap(v, jValues)) {
			return jValues;
		}
		return null;
	}

	private static String JSONgetString(String jsonTxt, String key) {
		Pattern pattern = Pattern.compile("\"" + key + "\":\"(.+?)\"");
		Matcher matcher = pattern.matcher(jsonTxt);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

}
