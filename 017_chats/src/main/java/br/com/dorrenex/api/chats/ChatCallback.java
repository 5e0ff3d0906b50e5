/*
 * Maps the send, receive and status events to host flow names given at construction. Each event
 * runs its flow through the subclass's doExecute, passing a list of chat id, proxy and event data
 * in that order.
 */
package br.com.dorrenex.api.chats;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ChatCallback implements Serializable {

	private static final long serialVersionUID = 171122101983L;
	private String onSendFlow;
	private String onReceiveFlow;
	private String onStatusFlow;;

	protected ChatCallback(String onSend, String onReceive, String onStatus) {
		onSendFlow = onSend;
		onReceiveFlow = onReceive;
		onStatusFlow = onStatus;
	}

	public String onSend(final ChatProxy proxy, final List<Map<String, Object>> messages) {
		return flowExecute(onSendFlow, proxy, messages);
	}

	public String onStatus(final ChatProxy proxy, final Object data) {
		return flowExecute(onStatusFlow, proxy, data);
	}

	public String onReceive(final ChatProxy proxy, final List<Map<String, Object>> messages) {
		return flowExecute(onReceiveFlow, proxy, messages);
	}

	/**
	 * Returns null without running anything when the flow name is null or empty. Any exception
	 * from the proxy or from doExecute is printed and becomes the string "ERRO", so callers never
	 * see it thrown.
	 */
	public String flowExecute(final String flow, final ChatProxy proxy, final Object data) {
		if (flow != null && !"".equals(flow)) {
			try {
				String chatId = proxy.getId();
				List<Object> list = new ArrayList<Object>();
				list.add(chatId);
				list.add(proxy);
				list.add(data);
				return doExecute(flow, list);
			} catch (Exception e) {
				e.printStackTrace();
				return "ERRO";
			}
		} else {
			return null;
		}
	}

	protected abstract String doExecute(String code, List<Object> args);
}
