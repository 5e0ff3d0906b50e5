/*
 * Adds to the socket-based proxy only a per-id instance cache, a case-insensitive type-name check
 * and a trial flag that is refreshed from Authorization. All messaging behaviour is inherited from
 * WAAbsSocketProxy.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WAWPPPluginProxy extends WAAbsSocketProxy {
	private static Map<String, WAWPPPluginProxy> _instances = Collections.synchronizedMap(new HashMap<String, WAWPPPluginProxy>());
	private boolean _trial; 
	private static final long serialVersionUID = 1L;
	
	protected WAWPPPluginProxy(String id) {
		super(id);
	}

	public static boolean isCompatible(String name) {
		return "wppplugin".equalsIgnoreCase(name) || "webplugin.club".equalsIgnoreCase(name);
	}

	@Override
	public final boolean isTrial() {
		if (_trial) {
			_trial = !Authorization.hasAuth("CHAT", "WHATSAPP", "2021-01-04");
		}
		return _trial;
	}

	/**
	 * A null or empty id gets a fresh, uncached instance. Other ids share one instance per
	 * id.
	 */
	public static ChatProxy get(String id) {
		if (StrUtils.isNullOrEmpty(id)) {
			return new WAWPPPluginProxy(id);
		}
		// The check and the insert share one lock, so two threads asking for the same id never
		// create separate instances.
		synchronized (_instances) {
			WAWPPPluginProxy result = _instances.get(id);
			if (result == null) {
				result = new WAWPPPluginProxy(id);
				_instances.put(id, result);
			} 
			return result;
		}
	}
}
