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
	
	protected WAWPPPluginProxy(String path) {
		super(path);
	}

	public static boolean isCompatible(String name) {
		return "wppplugin".equalsIgnoreCase(name) || "webplugin.club".equalsIgnoreCase(name);
	}

	@Override
	public final boolean isTrial() {
		// The authorization check runs only while _trial is true. Once false, it stays false.
		if (_trial) {
			_trial = !Authorization.hasAuth("CHAT", "WHATSAPP", "2021-01-04");
		}
		return _trial;
	}

	/**
	 * A null or empty path gets a fresh, uncached instance. Other paths share one instance per
	 * path.
	 */
	public static ChatProxy get(String path) {
		if (StrUtils.isNullOrEmpty(path)) {
			return new WAWPPPluginProxy(path);
		}
		synchronized (_instances) {
			WAWPPPluginProxy result = _instances.get(path);
			if (result == null) {
				result = new WAWPPPluginProxy(path);
				_instances.put(path, result);
			} 
			return result;
		}
	}
}
