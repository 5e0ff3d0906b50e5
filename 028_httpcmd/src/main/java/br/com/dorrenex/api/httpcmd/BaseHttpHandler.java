/*
 * Turns a resource path and parameter map into an HttpResponse. Subclasses answer first through
 * callHandler; when that returns null, the built-in PING, TERMINATE and favicon paths are tried.
 * L2Exception becomes a 403 and any other exception a 500. Static helpers build JSON text from
 * values and read typed values from the parameter map. RecoverableObject values passed to toJson
 * are stored in a shared map under their UID, so a later request carrying that UID gets the same
 * instance back from getObject.
 */
package br.com.dorrenex.api.httpcmd;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseHttpHandler implements CommandHandler {

	public static boolean DEBUG = false;

	protected final static String RETURN_VOID = "*VOID*";

	/**
	 * Keyed by UID. It is shared by every handler instance and thread, written by toJson(Object)
	 * and read by getObject.
	 */
	private static Map<String, Object> _recoverableObjects = Collections.synchronizedMap(new TreeMap<String, Object>());

	public HttpResponse handler(String resourcePath, Map<String, String> params) {

		try {

			String responseTxt = this.callHandler(resourcePath, params);
			
			HttpResponse response;
			
			// A null text means the subclass did not handle the path; if the core commands also
			// return null, the L2Exception below turns it into a 403.
			if (responseTxt == null) {
				response = coreCallHandler(resourcePath, params);
				if (response == null)
					throw new L2Exception("Não suportada na camada cliente: " + resourcePath);
			} else {
				response = new HttpResponse(200, responseTxt);
			}
			
			return response;

		} catch (L2Exception e) {
			// L2Exception messages go to the client as a 403 body; any other exception is printed
			// and returned as a 500.
			return new HttpResponse(403, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return new HttpResponse(500, e.getMessage());
		}

	}

	protected abstract String callHandler(String resourcePath,
			Map<String, String> params) throws Exception;

	protected HttpResponse coreCallHandler(String resourcePath,
			Map<String, String> params) throws Exception {

		// Matches by suffix, so both "/x/PING" and "/xPING" answer PONG.
		if (resourcePath.endsWith("PING")) {
			return new HttpResponse(200, "PONG"); // usado para ping do cliente
		} else if (resourcePath.endsWith("TERMINATE")) {
			return new HttpResponse(200, "SUICIDE", true); // usado para
															// finalizar
															// a aplicacao
		} else if (resourcePath.endsWith("/favicon.ico")) {
			return new HttpResponse(404, ""); // usado para ignorar o get do favicon
		} else {

			return null;

		}

	}

	protected static String toJson(List<String> values) {

		StringBuilder sb = new StringBuilder();

		sb.append("[");
		for (String value : values) {
			// A length above 1 means something follows "[", so a separator goes before every
			// element but the first, e.g. ["a", "b"].
			if (sb.length() > 1)
				sb.append(", ");
			// The cast selects the Object overload, so each element is quoted and escaped instead
			// of recursing into this List overload.
			sb.append(toJson((Object) value));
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
			// Backslashes are doubled before quotes are escaped; otherwise the backslash added for
			// a quote would be doubled too, e.g. a"b gives "a\"b".
			sb.append(StrUtils.replaceAll(StrUtils.replaceAll(value, "\\", "\\\\"), "\"", "\\\""));
			sb.append("\"");
		}
		sb.append("]");

		return sb.toString();

	}

	protected static String toJson(Map<String, Object> values) {

		StringBuilder sb = new StringBuilder();

		sb.append("{");
		for (String key : values.keySet()) {
			if (sb.length() > 1)
				sb.append(", ");
			sb.append("\"");
			sb.append(StrUtils.replaceAll(key, "\"", "\\\""));
			sb.append("\" : ");
			// The static type is Object, so each value goes through toJson(Object) and is
			// dispatched on its runtime type.
			sb.append(toJson(values.get(key)));
		}
		sb.append("}");

		return sb.toString();

	}

	protected static String toJson(Object value) {

		if (value instanceof Date) {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			return "\"" + sdf.format((Date) value) + "\"";

		} else if (value instanceof Long) {

			// Only Long is left unquoted; an Integer or Double falls to the last branch, so 5
			// becomes "5".
			return String.valueOf(value);

		} else if (value instanceof Boolean) {

			return ((Boolean) value) ? "true" : "false";

		} else if (value instanceof RecoverableObject) {
			String uid = ((RecoverableObject) value).getUID();
			// Registering the object lets getObject return this instance when a later request
			// sends back the UID, which is returned unquoted.
			_recoverableObjects.put(uid, value);
			return uid;
		} else {

			// A null value becomes the quoted text "null".
			String txt = String.valueOf(value);
			txt = StrUtils.replaceAll(txt, "\\", "\\\\");
			txt = StrUtils.replaceAll(txt, "\n", "\\n");
			txt = StrUtils.replaceAll(txt, "\"", "\\\"");
			
			return "\"" + txt + "\"";
			
		}

	}

	protected static int getInteger(Map<String, String> params, String key) {
		// The narrowing cast keeps only the low 32 bits of values outside the int range.
		return (int) getLong(params, key);
	}

	protected static long getLong(Map<String, String> params, String key) {

		String value = getString(params, key);

		if (StrUtils.isNullOrEmpty(value)) {
			// A missing or empty value gives 0; non-numeric text throws NumberFormatException,
			// which handler reports as a 500.
			return 0;
		} else {
			return Long.parseLong(value);
		}

	}

	protected static boolean getBoolean(Map<String, String> params, String key) {

		String value = getString(params, key);

		// Only "1", or "true", "t", "s" or "v" in any case, give true; null and all other text
		// give false.
		if (!StrUtils.isNullOrEmpty(value)
				&& (value.equals("1") || value.equalsIgnoreCase("true")
						|| value.equalsIgnoreCase("t")
						|| value.equalsIgnoreCase("S") || value
							.equalsIgnoreCase("V"))) {
			return true;
		} else {
			return false;
		}

	}

	protected static Date getDate(Map<String, String> params, String key) {

		return DateUtils.getDate(getString(params, key));

	}

	protected static String getString(Map<String, String> params, String key) {

		return params.get(key);

	}

	protected static Double getDouble(Map<String, String> params, String key) {

		String value = params.get(key);

		if (StrUtils.isNullOrEmpty(value)) {
			return new Double(0);
		} else {
			return Double.valueOf(value);
		}

	}

	protected static Object getObject(Map<String, String> params, String key) {

		// A null map is allowed only here; the other getters call params.get directly.
		if (params != null) {

			String oid = params.get(key);

			// An unknown UID also gives null.
			return oid == null ? null : _recoverableObjects.get(oid);

		} else {

			return null;

		}

	}

	protected static Map<String, Object> getMap(Map<String, String> params,
			String key) {

		String v = params.get(key);

		Map<String, Object> jValues = new TreeMap<String, Object>();

		// Returns null when JsonUtils reports that the text could not be read into the map.
		if (JsonUtils.jsonToMap(v, jValues)) {
			return jValues;
		} else {
			return null;
		}

	}

	@SuppressWarnings("unused")
	private static String JSONgetString(String jsonTxt, String key) {

		// The value is captured lazily up to the next quote character, and only the compact
		// "key":"value" form matches.
		Pattern pattern = Pattern.compile("\"" + key + "\":\"(.+?)\"");

		Matcher matcher = pattern.matcher(jsonTxt);

		if (matcher.find()) {
			return matcher.group(1);
		} else {
			return null;
		}

	}

}
