/*
 * Contract between the HTTP connection thread and command logic.
 */
package br.com.dorrenex.api.httpcmd;

import java.util.Map;

public interface CommandHandler {
	public HttpResponse handler(String command, Map<String, String> params);

	public String getVersionDetails();
}
