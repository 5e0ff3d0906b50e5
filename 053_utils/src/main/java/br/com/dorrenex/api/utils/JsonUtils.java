/*
 * Converts between JSON text and plain Java values, and reads typed values out of string maps.
 * Parsing goes through minimal-json's Json.parse, after which getObject and addObject call each
 * other recursively: objects become TreeMaps, arrays become ArrayLists, and numbers become Long or
 * Double. Writing runs the other way. toJson(Object, boolean) dispatches on runtime type to the
 * array, list and map overloads, which call back into it for each element and end in the string
 * escaper. The protected getters turn a missing or empty entry into 0, false or 0.0.
 */
package br.com.dorrenex.api.utils;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonObject.Member;
import com.eclipsesource.json.JsonValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonUtils {

	/**
	 * Returns null both for a JSON null literal and for any parse failure. Maps at every level are
	 * case-sensitive here.
	 */
	public static final Object jsonToObject(String json) {
		try {
			JsonValue jsonE = Json.parse(json);
			return getObject(jsonE, false);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final boolean jsonToMap(String json, Map<String, ?> mapValues) {
		return jsonToMap(json, mapValues, false);
	}

	/**
	 * With ignoreCase, nested objects become case-insensitive TreeMaps too (the caller builds the
	 * outer map).
	 */
	@SuppressWarnings("unchecked")
	public static final boolean jsonToMap(String json, Map<String, ?> map, boolean ignoreCase) {
		// The unchecked cast lets results go into any Map<String, ?>, so the caller's map must
		// accept Object values.
		Map<String, Object> mapValues = (Map<String, Object>) map;
		JsonValue jsonE = null;
		try {
			jsonE = Json.parse(json);
			// A top-level array or scalar returns false and leaves the map untouched.
			if (!jsonE.isObject()) {
				return false;
			}
			
			return addObject(jsonE, mapValues, ignoreCase);
			
		} catch (Exception e) {
			// On a parse failure the map gets "_JSON" with the input text and "ERROR" with the
			// message, so a caller that ignores the false return can still see the cause.
			mapValues.put("_JSON", json);
			mapValues.put("ERROR", e.getMessage());
			e.printStackTrace();
			return false;
		}
		
	}

	private static final Object getObject(JsonValue jsonE, boolean ignoreCase) {
		if (jsonE.isNull()) {
			return null;
		}
		if (jsonE.isNumber()) {
			// asLong throws for a fraction, an exponent or a value beyond long range, which falls
			// back to Double: 42 gives Long 42, while 1.5 gives Double 1.5.
			try {
				return jsonE.asLong();
			} catch (Exception e) {
				return jsonE.asDouble();
			}
		}
		if (jsonE.isString()) {
			return jsonE.asString();
		}
		if (jsonE.isObject()) {
			// Keys come out sorted. With ignoreCase, "Id" and "ID" count as one key, and the later
			// member replaces the earlier.
			Map<String, Object> mapX = ignoreCase ? new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER) : new TreeMap<String, Object>();
			addObject(jsonE, mapX, ignoreCase);
			return mapX;
		}
		if (jsonE.isArray()) {
			List<Object> list = new ArrayList<>();
			for (JsonValue jv : jsonE.asArray()) {
				list.add(getObject(jv, ignoreCase));
			}
			return list;
		}
		if (jsonE.isBoolean()) {
			return jsonE.asBoolean();
		}
		return null;
	}
	
		

	/**
	 * Members are put in source order, so a repeated name keeps its last value. The method always
	 * returns true.
	 */
	private static final boolean addObject(JsonValue jsonE, Map<String, Object> mapValues, boolean ignoreCase) {
		JsonObject jsonObj = jsonE.asObject();
		Iterator<Member> iterator = jsonObj.iterator();
		while (iterator.hasNext()) {
			Member member = iterator.next();
			JsonValue jvalue = member.getValue();
			Object val = getObject(jvalue, ignoreCase);
			mapValues.put(member.getName(), val);
		}
		return true;
	}
	
	@SuppressWarnings("rawtypes")
	protected static String toJson(List values, boolean unicode) {
		StringBuilder r = new StringBuilder();
		r.append("[");
		for(Object o : values) {
			if (o == null) continue;
			if (r.length() > 1) {
				r.append(", ");
			}
			r.append(toJson(o, unicode));
		}
		r.append("]");
		return r.toString();
	}
	
	private static String toJson(Object[] values, boolean unicode) {
		StringBuilder r = new StringBuilder();
		r.append("[");
		for(Object o : values) {
			if (o == null) continue;
			if (r.length() > 1) {
				r.append(", ");
			}
			r.append(toJson(o, unicode));
		}
		r.append("]");
		return r.toString();
	}
	
	
	/**
	 * Nulls are not skipped here. Each element is typed as Object, so it reaches toJson(Object,
	 * boolean) and a null is written as null.
	 */
	protected static String toJson(String[] values, boolean unicode) {
		StringBuilder r = new StringBuilder();
		r.append("[");
		for(Object o : values) {
			if (r.length() > 1) {
				r.append(", ");
			}
			r.append(toJson(o, unicode));
		}
		r.append("]");
		return r.toString();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static String toJson(Map mapValues, boolean unicode) {
		StringBuilder jsonMap = new StringBuilder();
		jsonMap.append("{");
		Collection keys = mapValues.keySet();
		for (Object o : keys) {
			if (jsonMap.length() > 1) {
				jsonMap.append(", ");
			}
			String s = toJson(mapValues.get(o), unicode);
			jsonMap.append(toJson(o, unicode));
			jsonMap.append(": ");
			jsonMap.append(s);
		}
		jsonMap.append("}");
		return jsonMap.toString();
	}

	@SuppressWarnings({ "rawtypes" })
	public static String toJson(Object o) {
		return toJson(o, false);
	}

	@SuppressWarnings({ "rawtypes" })
	public static String toJson(Object o, boolean unicode) {

		if (o == null) {
			return "null";
		} else if (o instanceof Integer) {
			return String.valueOf(o);
		} else if (o instanceof Long) {
			return String.valueOf(o);
		} else if (o instanceof Double) {
			// JSON has no literal for NaN or infinity, so both are written as null.
			return ((Double) o).isNaN() || ((Double) o).isInfinite() ? "null" : String.valueOf(o);
		} else if (o instanceof BigDecimal) {
			return String.valueOf(o);
		} else if (o instanceof Number) {
			return String.valueOf(o);
		} else if (o instanceof Boolean) {
			return (boolean) o ? "true" : "false";
		} else if (o instanceof Object[]) {
			return toJson((Object[])o, unicode);
		} else if (o instanceof List) {
			return toJson((List) o, unicode);
		} else if (o instanceof Map) {
			return toJson((Map) o, unicode);
		}

		// String
		return toJson(String.valueOf(o), unicode);
	}


	private static final String toJson(String s, boolean unicode) {
		// Backslashes are doubled first, so the backslashes added by the later replacements are
		// not doubled again. A newline thus ends up as the two characters \n.
		String s2 = StrUtils.replaceAllNN(s, "\\", "\\\\");
		s2 = StrUtils.replaceAllNN(s2, "\n", "\\n");
		s2 = StrUtils.replaceAllNN(s2, "\r", "\\r");
		s2 = StrUtils.replaceAllNN(s2, "\t", "\\t");
		s2 = StrUtils.replaceAllNN(s2, "\f", "\\f");
		s2 = StrUtils.replaceAllNN(s2, "\b", "\\b");
		s2 = StrUtils.replaceAllNN(s2, "\"", "\\\"");

		if (unicode) {
			StringBuilder uni = new StringBuilder();
			uni.append("\"");
			for (char c : s2.toCharArray()) {
				if (c >= 0x20 && c <= 0x007F) {
					uni.append(c);
				} else {
					uni.append("\\u").append(String.format("%04x", (int) c));
				}
			}
			uni.append("\"");
			return uni.toString();
		}

		StringBuilder r = new StringBuilder();
		r.append("\"");
		for (char c : s2.toCharArray()) {
			if (c < 0x20) {
				r.append("\\u").append(String.format("%04x", (int) c));
			} else {
				r.append(c);
			}
		}
		r.append("\"");
		return r.toString();
	}

	protected static int getInteger(Map<String, String> mapValues, String key) {
		// Narrows the long by cast, so a value outside int range wraps.
		return (int) getLong(mapValues, key);
	}

	protected static long getLong(Map<String, String> mapValues, String key) {
		String value = getString(mapValues, key);
		if (StrUtils.isNullOrEmpty(value)) {
			return 0;
		}
		// Text that is not a number throws NumberFormatException.
		return Long.parseLong(value);
	}

	protected static boolean getBoolean(Map<String, String> mapValues, String key) {
		String value = getString(mapValues, key);
		if (StrUtils.isNullOrEmpty(value)) {
			return false;
		}
		// "1", "true", "t", "S" and "V" count as true, with case ignored except for "1". Anything
		// else is false.
		return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("t")
				|| value.equalsIgnoreCase("S") || value.equalsIgnoreCase("V");
	}

	protected static Date getDate(Map<String, String> mapValues, String key) {
		String value = getString(mapValues, key);
		return DateUtils.getDate(value);
	}

	protected static String getString(Map<String, String> mapValues, String key) {
		return mapValues.get(key);
	}

	protected static Double getDouble(Map<String, String> mapValues, String key) {
		String value = mapValues.get(key);
		if (StrUtils.isNullOrEmpty(value)) {
			return new Double(0);
		}
		return Double.valueOf(value);
	}
	
	/**
	 * The entry's value is parsed as a JSON object. A missing key, invalid text or a non-object
	 * returns null, and the error entries written to the temporary map are lost.
	 */
	protected static Map<String, Object> getMap(Map<String, String> mapValues, String key) {
		String json =  mapValues.get(key);
		Map<String, Object> map = new TreeMap<>();
		if (jsonToMap(json, map)) {
			return map;
		}
		return null;
	}

	/**
	 * Gets Strings from Json . The json should be properly formatted
	 */
	@SuppressWarnings("unused")
	private static String JSONgetString(String json, String field) {  
        // Matches only the compact form "field":"value", with no spaces around the colon. The lazy
        // group stops at the next quote, so a value holding an escaped quote is cut short, and an
        // empty value does not match.
        final Pattern pattern = Pattern.compile(  
                "\"" + field + "\":\"(.+?)\""); // look for simple "field":"text"  
        final Matcher matcher = pattern.matcher(json);  
        if (matcher.find()) {  
            json = matcher.group(1);  
        } else {  
            json = null;  
        }  
        return json;  
    } 

}
