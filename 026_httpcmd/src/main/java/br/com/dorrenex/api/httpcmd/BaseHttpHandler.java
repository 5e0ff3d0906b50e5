/*
 * Base class for command handlers that turns a command path and its decoded parameters into an
 * HttpResponse. handler() first asks the subclass's callHandler(); a null answer falls back to
 * coreCallHandler() for the built-in commands, and exceptions become status codes. The static get*
 * helpers read typed values out of the parameter map. toJson(Object) registers RecoverableObject
 * instances in a shared static map by UID, and getObject() later finds them there by that UID.
 */
package br.com.dorrenex.api.httpcmd;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.L2LicenseException;
import br.com.dorrenex.api.utils.StrUtils;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseHttpHandler implements CommandHandler {

	public static boolean			DEBUG					= false;

	protected final static String	RETURN_VOID				= "*VOID*";

	/**
	 * Written by toJson(Object) and read by getObject(); nothing in this class removes entries.
	 * The synchronized wrapper lets concurrent calls put and get safely.
	 */
	static private Map<String, Object> _recoverableObjects = Collections.synchronizedMap(new TreeMap<String, Object>());


	protected static double JAVA_VERSION = getVersion();

	/**
	 * Keeps only major.minor, e.g. "17.0.2" cuts at the second dot to 17.0 and "1.8.0_292" gives
	 * 1.8.
	 */
	static double getVersion() {
		String version = System.getProperty("java.version");
		int pos = version.indexOf('.');
		pos = version.indexOf('.', pos + 1);
		// Versions without a second dot (e.g. "21") are parsed whole
		if (pos < 0) {
			pos = version.length();
		}
		return Double.parseDouble(version.substring(0, pos));
	}

	@Override
	public HttpResponse handler(String command, Map<String, String> params) {
		try {
			// A non-null string from the subclass is sent as-is with 200; null means the subclass
			// does not know the command.
			String ret = callHandler(command, params);

			HttpResponse result;
			if (ret == null) {
				result = coreCallHandler(command, params);
				if (result == null)
					throw new L2Exception("Não suportada na camada cliente (Versão: '" + getVersionDetails() + "'): '" + command + "'.");
			} else {
				result = new HttpResponse(HttpURLConnection.HTTP_OK, ret);
			}

			return result;

		} catch (L2LicenseException e) {
			e.printStackTrace();
			return new HttpResponse(HttpURLConnection.HTTP_FORBIDDEN, e.getMessage());
		} catch (L2Exception e) {
			e.printStackTrace();
			return new HttpResponse(HttpURLConnection.HTTP_BAD_REQUEST, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
		}
	}

	protected abstract String callHandler(String command, Map<String, String> params) throws Exception;

	protected HttpResponse coreCallHandler(String command, Map<String, String> params) throws Exception {
		
		// endsWith matching means any path ending in these names matches, e.g. "/api/PING".
		if (command.endsWith("PING")) {
			return new HttpResponse(HttpURLConnection.HTTP_OK, "PONG");
		
		} else if (command.endsWith("TERMINATE")) {
			// The true flag makes CommandHelper call System.exit(0) after the response is written.
			return new HttpResponse(HttpURLConnection.HTTP_OK, "SUICIDE", true);
		
		} else if (command.endsWith("/favicon.ico")) {
			return new HttpResponse(HttpURLConnection.HTTP_NOT_FOUND, "");
		}

		return null;
	}

	protected static String toJson(List<String> lista) {
		return JsonUtils.toJson(lista, true);
	}

	protected static String toJson(String[] array) {
		return JsonUtils.toJson(array, true);
	}

	protected static String toJson(Map<String, Object> map) {
		return JsonUtils.toJson(map,  true);
	}

	/**
	 * Overloads are chosen by static type, so a List held in an Object variable lands here and
	 * goes to JsonUtils.
	 */
	protected static String toJson(Object obj) {
		
		if(obj instanceof Date) {
			SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return "\"" + sp.format((Date)obj) + "\"";

		} else if (obj instanceof Long) {
			return String.valueOf(obj);
		
		} else if (obj instanceof Boolean) {
			return (((Boolean)obj).booleanValue() ? "true" : "false");

		} else if (obj instanceof RecoverableObject) {
			// The UID is returned bare (unquoted), and the object stays reachable through
			// getObject() with that UID.
			String uid = ((RecoverableObject)obj).getUID();
			_recoverableObjects.put(uid, obj);
			return uid;
		}
		
		return JsonUtils.toJson(obj, true);
	}

	protected static int getInteger(Map<String, String> params, String key) {
		// Narrowing cast: a value past the int range keeps only its low 32 bits, e.g. 4294967297
		// becomes 1.
		return (int)getLong(params, key);
	}

	protected static long getLong(Map<String, String> params, String key) {
		String val = getString(params, key);
		// A missing or empty value gives 0; non-numeric text throws NumberFormatException, which
		// handler() reports as 500.
		return StrUtils.isNullOrEmpty(val) ? 0L : Long.parseLong(val);
	}

	protected static boolean getBoolean(Map<String, String> params, String key) {
		String val = getString(params, key);
		if (StrUtils.isNullOrEmpty(val)) {
			return false;
		}
		// Only "1", "true", "t", "S" or "V" (case-insensitive) count as true; anything else is
		// false.
		return val.equals("1") || val.equalsIgnoreCase("true") || val.equalsIgnoreCase("t") || val.equalsIgnoreCase("S") || val.equalsIgnoreCase("V");
	}

	protected static Date getDate(Map<String, String> params, String key) {
		return DateUtils.getDate(getString(params, key));
	}

	protected static String getString(Map<String, String> params, String key) {
		// Unlike getValue and getObject, this and the helpers built on it do not accept a null
		// params map.
		return params.get(key);
	}

	protected static Double getDouble(Map<String, String> params, String key) {
		String val = params.get(key);

		if (! StrUtils.isNullOrEmpty(val)) {
			return Double.valueOf(val);
		}

		return new Double(0);
	}

	protected static Object getValue(Map<String, String> params, String key) {
		if (params != null) {
			return params.get(key);
		}
		
		return null;
	}

	protected static Object getObject(Map<String, String> params, String key) {
		if (params != null) {
			String uid = params.get(key);
			if (uid == null) {
				return null;
			}

			// The value may be a bare UID or a JSON object carrying the UID under UID_KEY; if the
			// JSON does not parse, the raw text is used as the key.
			if (uid.startsWith("{")) {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				if(JsonUtils.jsonToMap(uid, map)) {					
					uid = (String)map.get(RecoverableObject.UID_KEY);
					if (uid == null)
						return null;
				}
			}
			return _recoverableObjects.get(uid);
		}
		
		return null;
	}

	protected static Map<String, Object> getMap(Map<String, String> params, String key) {
		String json = params.get(key);
		if (StrUtils.isNullOrEmpty(json)) {
			return null;
		}

		// TreeMap returns the keys in sorted order; JSON that does not parse gives null.
		Map<String, Object> map = new TreeMap<String, Object>();
		if (JsonUtils.jsonToMap(json, map)) {
			return map;
		}

		return null;
	}

	protected static List<?> getList(Map<String, String> params, String key) {
		String json = params.get(key);
		if (StrUtils.isNullOrEmpty(json)) {
			return null;
		}

		Object obj = JsonUtils.jsonToObject(json);
		// Valid JSON that is not an array also gives null.
		if (obj instanceof List<?>) {
			return (List<?>)obj;
		}

		return null;
	}

	private static String JSONgetString(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\":\"(.+?)\"").matcher(json);
		if (!m.find()) {
			return null;
		}
		
		return m.group(1);
	}

	@Override
	public String getVersionDetails() {
		// E.g. "JAVA 17.0"; CommandHelper puts this in its Server header.
		return "JAVA " + BaseHttpHandler.getVersion();
	}
}
