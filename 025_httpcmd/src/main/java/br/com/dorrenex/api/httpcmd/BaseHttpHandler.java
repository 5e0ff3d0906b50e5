/*
 * Turns a command path and its decoded parameters into an HttpResponse. handler first asks the
 * subclass's callHandler, then falls back to coreCallHandler for built-in commands, and maps
 * exceptions to status codes. Subclasses read typed arguments through the static get helpers and
 * build replies with the toJson overloads. A static registry links the two sides: toJson(Object)
 * stores each RecoverableObject under its UID, and getObject returns that instance when a later
 * request passes the UID back.
 */
package br.com.dorrenex.api.httpcmd;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.L2LicenseException;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseHttpHandler implements CommandHandler
{
    public static boolean DEBUG = false;
    protected static final String RETURN_VOID = "*VOID*";
    /**
     * Shared by every handler and request thread, so it is wrapped as synchronized. It is keyed by
     * UID, so a second object with the same UID replaces the first.
     */
    private static Map<String, Object> _recoverableObjects = Collections.synchronizedMap(new TreeMap<String, Object>());

    protected static double JAVA_VERSION = getVersion();

    /**
     * Keeps the text up to the second dot: "1.8.0_292" gives 1.8 and "17.0.2" gives 17.0. "17" has
     * no dot, so both searches return -1, the whole string is kept, and the result is 17.0.
     */
    static double getVersion() {
        String s = System.getProperty("java.version");
        int pos = s.indexOf('.');
        pos = s.indexOf('.', pos+1);
        if(pos < 0) pos = s.length();
        return Double.parseDouble (s.substring (0, pos));
    }

    @Override
    public HttpResponse handler(String command, Map<String, String> params)
    {
        // A null from callHandler means the subclass does not know the command; it is not an empty
        // result. Only then are the built-in commands tried, and if neither side knows the command
        // the L2Exception below becomes a 400.
        try {
            String result = callHandler(command, params);
            HttpResponse response;
            if(result == null) {
                response = coreCallHandler(command, params);
                if(response == null) {
                    throw new L2Exception("Não suportada na camada cliente: " + command);
                }
            } else {
                response = new HttpResponse(200, result);
            }
            return response;
        } catch(L2LicenseException e) {
            e.printStackTrace();
            return new HttpResponse(403, e.getMessage());
        } catch (L2Exception e) {
            e.printStackTrace();
            return new HttpResponse(400, e.getMessage());
        } catch(Exception e) {
            e.printStackTrace();
            return new HttpResponse(500, e.getMessage());
        }
    }

    protected abstract String callHandler(String command, Map<String, String> params) throws Exception;

    /**
     * Matching is on the end of the path, so "/any/prefix/PING" also answers PONG. TERMINATE sets
     * quitAfter, which makes CommandHelper exit the process after sending the reply.
     */
    protected HttpResponse coreCallHandler(String command, Map<String, String> params) throws Exception {
        HttpResponse response = null;
        if (command.endsWith("PING")) {
            response = new HttpResponse(200, "PONG");
        } else if (command.endsWith("TERMINATE")) {
            response = new HttpResponse(200, "SUICIDE", true);
        } else if (command.endsWith("/favicon.ico")) {
            response = new HttpResponse(404, "");
        }
        return response;
    }

    protected static String toJson(List<String> list)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for(String b : list) {
            if(sb.length() > 1)sb.append(", ");
            sb.append("\"");
            // Backslashes are doubled before quotes are escaped; in the other order the backslash
            // added before each quote would be doubled too. For example, a"b\ becomes a\"b\\.
            sb.append(StrUtils.replaceAll(StrUtils.replaceAll(b, "\\", "\\\\"), "\"", "\\\""));
            sb.append("\"");
        }
        sb.append("]");
        return sb.toString();
    }

    protected static String toJson(String[] list)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for(String b : list) {
            if(sb.length() > 1)sb.append(", ");
            sb.append("\"");
            sb.append(StrUtils.replaceAll(StrUtils.replaceAll(b, "\\", "\\\\"), "\"", "\\\""));
            sb.append("\"");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Only quotes are escaped in keys. map.get returns Object, so overloads are chosen at compile
     * time and every value goes through toJson(Object); a List value is therefore handled by
     * JsonUtils, not by toJson(List).
     */
    protected static String toJson(Map<String, Object> map)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for(String key : map.keySet()) {
            if(sb.length() > 1)sb.append(", ");
            sb.append("\"");
            sb.append(StrUtils.replaceAll(key, "\"", "\\\""));
            sb.append("\"");
            sb.append(" : ");
            sb.append(toJson(map.get(key)));
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * A Date becomes a quoted "yyyy-MM-dd HH:mm:ss" string in the default time zone. Long and
     * Boolean values are written bare. A RecoverableObject is registered and written as its UID,
     * without quotes.
     */
    protected static String toJson(Object o)
    {
        if(o instanceof Date) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return "\"" + sdf.format((Date) o) + "\"";
        } else if(o instanceof Long) {
            return String.valueOf(o);
        } else if(o instanceof Boolean) {
            return (Boolean) o ? "true" : "false";
        } else if(o instanceof RecoverableObject) {
            String uid = ((RecoverableObject) o).getUID();
            _recoverableObjects.put(uid, o);
            return uid;
        } else {
            return JsonUtils.toJson(o);
        }
    }

    /**
     * The long is narrowed by a cast that keeps its low 32 bits, so "4294967297" yields 1.
     */
    protected static int getInteger(Map<String, String> map, String param) {
        return (int)getLong(map, param);
    }

    /**
     * A missing or empty parameter reads as 0. Non-numeric text throws NumberFormatException,
     * which handler turns into a 500 when it is thrown from callHandler.
     */
    protected static long getLong(Map<String, String> map, String param) {
        String s = getString(map, param);
        return StrUtils.isNullOrEmpty(s) ? 0 : Long.parseLong(s);
    }

    /**
     * True only for "1" or, ignoring case, "true", "t", "S" or "V". Anything else, including a
     * missing parameter, gives false.
     */
    protected static boolean getBoolean(Map<String, String> map, String param) {
        String s = getString(map, param);
        return !StrUtils.isNullOrEmpty(s) && (s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equalsIgnoreCase("S") || s.equalsIgnoreCase("V"));
    }

    protected static Date getDate(Map<String, String> map, String param) {
        return DateUtils.getDate(getString(map, param));
    }

    protected static String getString(Map<String, String> map, String param) {
        return map.get(param);
    }

    protected static Double getDouble(Map<String, String> map, String param) {
        String s = map.get(param);
        return StrUtils.isNullOrEmpty(s) ? new Double(0) : Double.valueOf(s);
    }

    /**
     * Unlike the other getters, this method and getObject accept a null map and return null for
     * it.
     */
    protected static Object getValue(Map<String, String> map, String param) {
        if(map != null) {
            return (String) map.get(param);
        }
        return null;
    }

    /**
     * Returns null when the parameter is absent or when its UID is not in the registry that
     * toJson(Object) fills.
     */
    protected static Object getObject(Map<String, String> map, String param) {
        Object obj = null;
        if(map != null) {
            String uid = map.get(param);
            obj = uid == null ? null : _recoverableObjects.get(uid);
        }
        return obj;
    }

    /**
     * Returns null for a missing or empty parameter and for text that JsonUtils cannot parse into
     * a map. Keys come back sorted because the result is a TreeMap.
     */
    protected static Map<String, Object> getMap(Map<String, String> map, String param) {
        String s = (String) map.get(param);
        if(StrUtils.isNullOrEmpty(s)) {
            return null;
        }
        Map<String, Object> target = new TreeMap<String, Object>();
        if(JsonUtils.jsonToMap(s, target)) {
            return target;
        } else {
            return null;
        }
    }

    /**
     * Also returns null when the JSON parses to something other than a List, such as an object or
     * a number.
     */
    protected static List<?> getList(Map<String, String> map, String param) {
        String s = (String) map.get(param);
        if(StrUtils.isNullOrEmpty(s)) {
            return null;
        }
        Object obj = JsonUtils.jsonToObject(s);
        if(obj instanceof List) {
            return (List<?>)obj;
        } else {
            return null;
        }
    }

    private static String JSONgetString(String s, String param) {
        Matcher matcher = (Pattern.compile("\"" + param + "\":\"(.+?)\"")).matcher(s);
        if(matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

}
