/*
 * Chat proxy chosen for the type "Skype" in any letter case. init does nothing, and message lists
 * and status come back empty. sendMessage and getQrCode return null, so MakerProxy.sent reports
 * nothing, and sending a file throws L2Exception.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SkypeAPIProxy extends ChatProxy {

	private static final long serialVersionUID = 1L;

	private static final String KEY_USER = "USER";
	private static final String KEY_PASSWORD = "PASSWORD";
	private static final Object KEY_DEBUG_FILE = "DEBUG_FILE";

	/**
	 * Static, so one flag is shared by every Skype proxy.
	 */
	private static boolean _trial;

	private List<Map<String, Object>> usersMessages = new ArrayList<>();

	public SkypeAPIProxy(String id) {
		super(id);
	}

	@Override
	public void init(Map<String, Object> dados) {
	}

	@Override
	public List<Map<String, Object>> getMessages(Object arg) {
		return getUserMessages(String.valueOf(arg));
	}

	private List<Map<String, Object>> getUserMessages(String phone) {
		return new ArrayList<>();
	}

	@Override
	public String sendMessage(String to, String msg) {
		return null;
	}

	@Override
	public String getQrCode() {
		return null;
	}

	@Override
	public Map<String, Object> getStatus() {
		return new TreeMap<>();
	}

	public static boolean isCompatible(final String type) {
		return "Skype".equalsIgnoreCase(type);
	}

	@Override
	public String sendFile(String to, Object file, Object preview, String title, String desc) throws Exception {
		throw new L2Exception("Envio de arquivo não suportado.");
	}

	@Override
	public final boolean isTrial() {
		// While the flag is set, each call asks Authorization for a CHAT/SKYPE grant against
		// COMPILE_DATE. Once the grant is found, the flag clears and is not checked again.
		if(_trial) {
			_trial = !(Authorization.hasAuth("CHAT", "SKYPE", MakerProxy.COMPILE_DATE));
		}
		return _trial;
	}

}
