/*
 * Converts between JSON text and plain Java maps, lists and scalars, and reads typed values from
 * string parameter maps. Parsing goes through Json.parse, then getObject walks the JsonValue tree
 * recursively, turning objects into sorted TreeMaps via addObject and arrays into ArrayLists.
 * Parse errors are printed and reported as null or false. The toJson overloads go the other way,
 * dispatching on runtime type and recursing through lists and maps. The get* helpers read one key
 * from a Map<String,String>, with getDate delegating to DateUtils.getDate and getMap back to
 * jsonToMap.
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
	 * Prints the nested List and Map form of a mixed array as a quick check of jsonToObject.
	 */
	public static void main (String[] args) throws Exception {
		Object result = JsonUtils.jsonToObject("[{\"a\":1},{\"b\":10},[{\"c\":11}]]");
		System.out.println(result);
	}
	
	public static final Object jsonToObject(String json) {
    	try {
			JsonValue value = Json.parse(json);
			return getObject(value);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    	
	}
	
	/**
	 * Fills the caller's map rather than a new one, so existing entries with the same names are
	 * overwritten and the others kept. Returns false when parsing fails or the root is not an
	 * object.
	 */
	public static final boolean jsonToMap(String json, Map<String,Object> values) {
    	try {
			JsonValue value = Json.parse(json);
			if (!value.isObject()) return false;
			return addObject(value, values);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
    
    
    
    private static final Object getObject(JsonValue jsonValue) {

		if (jsonValue.isNull()) return null;

		// A number becomes a Long when asLong succeeds and a Double when it throws, so the Java
		// type depends on what asLong accepts.
		if (jsonValue.isNumber()) {
			try {
				return jsonValue.asLong();
			} catch (Exception e) {
				return jsonValue.asDouble();
			} 
		} 

		if (jsonValue.isString()) return jsonValue.asString();

		if (jsonValue.isObject()) {
			// A TreeMap sorts the keys, so member order from the text is lost, and a repeated name
			// keeps its last value.
			Map<String, Object> subValues = new TreeMap<String, Object>(); 
			addObject(jsonValue, subValues);
			return subValues; 
		}

		if (jsonValue.isArray()) {
			List<Object> subValues = new  ArrayList<Object>(); 
			Iterator<JsonValue> subItens = jsonValue.asArray().iterator();
			while (subItens.hasNext()) {
				JsonValue sMember = subItens.next();
				subValues.add(getObject(sMember));
			}
			return subValues;
		}  

		// Any other kind of value yields null, the same as a JSON null.
		return null;
	}

	private static final boolean addObject(JsonValue value, Map<String,Object> values) {
		Iterator<JsonObject.Member> itens = value.asObject().iterator();
		while (itens.hasNext()) {
			JsonObject.Member member = itens.next();
			JsonValue memberValue = member.getValue(); 
			values.put(member.getName(),getObject(memberValue));
		}
		return true;
	}

    /**
     * Util methods to json
     */
    protected static String toJson(List<?> values) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (Object value : values) {
            // The length becomes greater than 1 only after the first element has been appended
            // after "[", so commas go between elements, as in [1, 2].
            if (sb.length() > 1)
                sb.append(", ");
            sb.append(toJson(value));
        }
        sb.append("]");
        return sb.toString();
    }

    protected static String toJson(String[] values) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (String value : values) {
            if (sb.length() > 1)
                sb.append(", ");
            sb.append("\"");
            // Backslashes are doubled before quotes are escaped. In the reverse order, the
            // backslash added before each quote would itself be doubled.
            sb.append(StrUtils.replaceAll(StrUtils.replaceAll(value, "\\","\\\\"), "\"","\\\""));
            sb.append("\"");
        }
        sb.append("]");
        return sb.toString();
    }

    public static String toJson(Map<String,Object> values) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (String key : values.keySet()) {
            if (sb.length() > 1)
                sb.append(", ");
            sb.append("\"");
            sb.append(StrUtils.replaceAll(StrUtils.replaceAll(key, "\\","\\\\"), "\"","\\\""));
            sb.append("\" : ");
            // Keys come out in the map's iteration order, so a TreeMap filled by jsonToMap
            // serialises with sorted keys.
            sb.append(toJson(values.get(key)));
        }
        sb.append("}");
        return sb.toString();
    }
    
    protected static String toJson(Object value) {
        // Integer, Long and Boolean are written bare, and lists and maps recurse. Every other
        // value, Double and Date included, becomes quoted String.valueOf text with backslash,
        // newline, carriage return, tab and quote escaped, backslash first.
        if (value instanceof Integer)
            return String.valueOf(value);
        if (value instanceof Long)
            return String.valueOf(value);
        if (value instanceof Boolean)
            return String.valueOf((Boolean) value ? "true" : "false");
        if (value instanceof List<?>)
            return toJson((List<?>) value);
        if (value instanceof Map<?,?>)
            return toJson((Map<String,Object>) value);
        String txt = String.valueOf(value);
        txt = StrUtils.replaceAll(txt, "\\", "\\\\");
        txt = StrUtils.replaceAll(txt, "\n", "\\n");
        txt = StrUtils.replaceAll(txt, "\r", "\\r");
        txt = StrUtils.replaceAll(txt, "\t", "\\t");
        txt = StrUtils.replaceAll(txt, "\"", "\\\"");
        return  new StringBuilder("\"").append(txt).append("\"").toString();
    }

    /**
     * Util methods to read values from a parameter map
     */
    protected static int getInteger(Map<String,String> params, String key) {
        // The cast keeps only the low 32 bits, so a long beyond int range wraps around.
        return (int) getLong(params,key);
    }
    
    protected static long getLong(Map<String,String> params, String key) {
        String value = getString(params,key);
        // Null or empty text gives 0; any other non-numeric text throws NumberFormatException to
        // the caller.
        return StrUtils.isNullOrEmpty(value) ? 0 : Long.parseLong(value);
    }

    protected static boolean getBoolean(Map<String,String> params, String key) {
        String value = getString(params,key);
        // True for "1" or, ignoring case, "true", "t", "S" or "V"; anything else, null included,
        // is false.
        return (StrUtils.isNullOrEmpty(value) ? false : (value.equals("1") || value.equalsIgnoreCase("true") ||
        			value.equalsIgnoreCase("t") || value.equalsIgnoreCase("S")|| value.equalsIgnoreCase("V")));
    }
    
    protected static Date getDate(Map<String,String> params, String key) {
        return DateUtils.getDate(getString(params,key));
    }

    protected static String getString(Map<String,String> params, String key) {
        return params.get(key);
    }

    protected static Double getDouble(Map<String,String> params, String key) {
        String value = params.get(key);
        return ( StrUtils.isNullOrEmpty(value) ? new Double(0) : Double.valueOf(value) );
    }

    protected static Map<String,Object> getMap(Map<String,String> params, String key) {
    	String json = params.get(key);
    	// Returns a new sorted map, or null when the value fails to parse or is not a JSON object.
    	Map<String,Object> jValues = new TreeMap<String,Object>();
    	if (jsonToMap(json,jValues))
    		return jValues;
    	else
    		return null;
    }

    private static String JSONgetString(String jsonTxt, String key) {
    	// The pattern only matches "key":"value" with no whitespace around the colon. The lazy
    	// group stops at the next double quote, so the result is the first occurrence's text up to
    	// that quote.
    	Pattern pattern = Pattern.compile(new StringBuilder("\"").append(key).append("\":\"(.+?)\"").toString());
        Matcher matcher = pattern.matcher(jsonTxt);
        if (matcher.find())
        	return matcher.group(1);
        else
        	return null;
    }

}
