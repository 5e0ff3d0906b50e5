package stubs.host;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import br.com.dorrenex.api.utils.JsonUtils;

/**
 * Stand-in for the host web platform, which loads this library and calls the public static methods
 * of the MakerProxy classes. Not the platform itself: it only makes such calls from a script.
 *
 * One call a line: {@code [name =] package.Class.method [JSON array of arguments]}. JSON objects
 * become Maps, arrays Lists, text Strings (or Dates, "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss", where
 * the parameter is a Date), numbers and booleans the parameter's type. Every result is kept as
 * $N (N-th call) and, when named, as $name; the text "$name" as an argument passes it back, and
 * "$name.KEY.SUBKEY" a value inside a kept Map result.
 * Each result is printed as {@code $N = JSON} (JsonUtils.toJson; any other object as class@id), an exception as
 * {@code $N ! class: message}. Lines starting with # are comments.
 *
 * Usage: Host script.txt | Host - (stdin) | Host -c "line" ["line"...]. Exit code 1 if a call failed.
 */
public class Host {

	private final Map<String, Object> kept = new HashMap<>();
	private int count = 0;
	private boolean failed = false;

	public static void main(String[] args) throws Exception {
		Host host = new Host();
		if (args.length > 0 && args[0].equals("-c")) {
			for (int i = 1; i < args.length; i++) {
				host.run(args[i]);
			}
		} else {
			BufferedReader in = new BufferedReader(args.length == 0 || args[0].equals("-")
					? new InputStreamReader(System.in, "UTF-8") : new FileReader(args[0]));
			for (String line; (line = in.readLine()) != null;) {
				host.run(line);
			}
		}
		System.exit(host.failed ? 1 : 0);
	}

	/** Runs one script line and prints its result; returns the result. */
	@SuppressWarnings("unchecked")
	public Object run(String line) {
		line = line.trim();
		if (line.isEmpty() || line.startsWith("#")) {
			return null;
		}
		int open = line.indexOf('[');
		String head = open < 0 ? line : line.substring(0, open);
		String name = null;
		if (head.contains("=")) {
			name = head.substring(0, head.indexOf('=')).trim();
			head = head.substring(head.indexOf('=') + 1);
		}
		String target = head.trim();
		String ref = "$" + (++count);
		try {
			List<Object> args = open < 0 ? new ArrayList<>() : (List<Object>) toJava(Json.parse(line.substring(open)));
			args.replaceAll(a -> a instanceof List ? plainDeep(a) : a);
			Object result = call(target, args);
			kept.put(ref, result);
			if (name != null) {
				kept.put(name.startsWith("$") ? name : "$" + name, result);
			}
			// a handle (connector, file) is only kept, never asked for its text: its toString may act
			boolean plain = result == null || result instanceof Number || result instanceof Boolean || result instanceof CharSequence
					|| result instanceof Map || result instanceof List || result instanceof Object[] || result instanceof java.util.Date;
			System.out.println(ref + " = " + JsonUtils.toJson(plain ? result
					: result.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(result))));
			return result;
		} catch (Throwable e) {
			Throwable c = e instanceof InvocationTargetException ? e.getCause() : e;
			failed = true;
			System.out.println(ref + " ! " + c.getClass().getName() + ": " + c.getMessage());
			return c;
		}
	}

	private Object call(String target, List<Object> args) throws Exception {
		int dot = target.lastIndexOf('.');
		Class<?> cls = Class.forName(target.substring(0, dot));
		String methodName = target.substring(dot + 1);
		Method best = null;
		Object[] bestArgs = null;
		int bestScore = -1;
		for (Method m : cls.getMethods()) {
			if (!m.getName().equals(methodName) || !Modifier.isStatic(m.getModifiers())
					|| m.getParameterCount() != args.size()) {
				continue;
			}
			Object[] values = new Object[args.size()];
			int score = 0;
			try {
				for (int i = 0; i < values.length; i++) {
					Class<?> type = m.getParameterTypes()[i];
					values[i] = convert(args.get(i), type);
					score += values[i] == null || type == Object.class ? 0 : type.isInstance(args.get(i)) ? 2 : 1;
				}
			} catch (IllegalArgumentException | ArithmeticException e) {
				continue;
			}
			if (score > bestScore) {
				best = m;
				bestArgs = values;
				bestScore = score;
			}
		}
		if (best == null) {
			throw new NoSuchMethodException(target + " with " + args.size() + " fitting arguments");
		}
		return best.invoke(null, bestArgs);
	}

	/** "$name", or "$name.KEY.SUBKEY": a value inside a kept Map (a key may hold dots itself). */
	private Object lookup(String ref) {
		int dot = ref.indexOf('.');
		if (kept.containsKey(ref) || dot < 0 || !kept.containsKey(ref.substring(0, dot))) {
			return kept.containsKey(ref) ? kept.get(ref) : ref;
		}
		Object v = kept.get(ref.substring(0, dot));
		String rest = ref.substring(dot + 1);
		while (v instanceof Map && !((Map<?, ?>) v).containsKey(rest) && rest.indexOf('.') > 0) {
			v = ((Map<?, ?>) v).get(rest.substring(0, rest.indexOf('.')));
			rest = rest.substring(rest.indexOf('.') + 1);
		}
		return v instanceof Map ? ((Map<?, ?>) v).get(rest) : null;
	}

	private Object convert(Object arg, Class<?> type) throws Exception {
		if (arg instanceof String && ((String) arg).startsWith("$")) {
			arg = lookup((String) arg);
		}
		if (arg == null) {
			if (type.isPrimitive()) {
				throw new IllegalArgumentException();
			}
			return null;
		}
		if (arg instanceof BigDecimal) {
			BigDecimal n = (BigDecimal) arg;
			if (type == int.class || type == Integer.class) return n.intValueExact();
			if (type == long.class || type == Long.class) return n.longValueExact();
			if (type == double.class || type == Double.class) return n.doubleValue();
			if (type == float.class || type == Float.class) return n.floatValue();
			if (type == short.class || type == Short.class) return n.shortValueExact();
			if (type == String.class) return n.toPlainString();
			if (type == Object.class || type == Number.class) return plain(n);
			if (type.isInstance(n)) return n;
			throw new IllegalArgumentException();
		}
		if (type == Date.class && arg instanceof String) {
			String s = (String) arg;
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		}
		if (type == String.class && arg instanceof Boolean) {
			return arg.toString();
		}
		if (MethodType.methodType(type).wrap().returnType().isInstance(arg)) {
			return arg;
		}
		throw new IllegalArgumentException();
	}

	/** JSON to Java: objects to (ordered) Maps, arrays to Lists; numbers stay BigDecimal at the top level. */
	private static Object toJava(JsonValue v) {
		if (v.isObject()) {
			Map<String, Object> map = new LinkedHashMap<>();
			for (JsonObject.Member m : v.asObject()) {
				map.put(m.getName(), plainDeep(toJava(m.getValue())));
			}
			return map;
		}
		if (v.isArray()) {
			List<Object> list = new ArrayList<>();
			for (JsonValue e : v.asArray()) {
				list.add(toJava(e));
			}
			return list;
		}
		if (v.isString()) return v.asString();
		if (v.isBoolean()) return v.asBoolean();
		if (v.isNumber()) return new BigDecimal(v.toString());
		return null;
	}

	/** Inside Maps and Lists numbers are Long (whole) or Double, as JsonUtils.jsonToMap gives them. */
	@SuppressWarnings("unchecked")
	private static Object plainDeep(Object o) {
		if (o instanceof List) {
			((List<Object>) o).replaceAll(Host::plainDeep);
		}
		return o instanceof BigDecimal ? plain((BigDecimal) o) : o;
	}

	private static Object plain(BigDecimal n) {
		try {
			return n.longValueExact();
		} catch (ArithmeticException e) {
			return n.doubleValue();
		}
	}
}
