/*
 * Stand-in of the host web platform's system loader (the platform itself is not rebuilt): the
 * systems the host has loaded, by code.
 */
package wfr.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WFRLoader {

	private static final Map<String, WFRSystem> systems = new ConcurrentHashMap<>();

	/** The host loads a system. */
	public static WFRSystem load(String code) {
		return systems.computeIfAbsent(code, WFRSystem::new);
	}

	public static WFRSystem getSystem(String code) {
		return code == null ? null : systems.get(code);
	}
}
