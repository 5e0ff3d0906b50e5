package stubs.host;

import java.util.ArrayList;
import java.util.List;

import br.com.dorrenex.api.chats.ChatCallback;
import br.com.dorrenex.api.utils.JsonUtils;

/**
 * Part of the host stand-in: the host platform's ChatCallback, handed to
 * l2sChatsInit. The platform would run the named flow; this one prints the flow it would run with
 * its data and keeps each call ({@link #calls}).
 */
public class HostChatCallback extends ChatCallback {

	private static final long serialVersionUID = 1L;
	private static final List<String> calls = new ArrayList<>();

	protected HostChatCallback(String onSend, String onReceive, String onStatus) {
		super(onSend, onReceive, onStatus);
	}

	public static HostChatCallback create(String onSend, String onReceive, String onStatus) {
		return new HostChatCallback(onSend, onReceive, onStatus);
	}

	/** the flows run so far, as "flow chatId data" */
	public static synchronized List<String> calls() {
		return new ArrayList<>(calls);
	}

	@Override
	protected String doExecute(String flow, List<Object> args) {
		String line = flow + " " + args.get(0) + " " + JsonUtils.toJson(args.get(2));
		synchronized (HostChatCallback.class) {
			calls.add(line);
		}
		System.out.println("[flow] " + line);
		return "OK";
	}
}
