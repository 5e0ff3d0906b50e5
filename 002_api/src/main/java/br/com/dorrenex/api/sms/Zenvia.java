/*
 * Sends SMS messages, checks their status and fetches received messages through an HTTPS JSON REST
 * service. Each public method builds a service path, plus a JSON body when sending, and passes
 * them to l2sSMSZenviaEnviarMENSAGEM. That method makes the HTTP call with Basic authentication
 * and returns the response body as one string. On a malformed URL or an I/O failure it prints the
 * stack trace and returns "ERRO" instead of throwing. No state is kept between calls.
 */
package br.com.dorrenex.api.sms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;


public class Zenvia {
	
	public static void main(String[] args) throws Exception {

		Date dt = new Date();
		// Searches from the current day at hour 1, with current minutes and seconds kept, until
		// now.
		dt.setHours(1);
		
		l2sSMSZenviaReceberMensagens("YOUR_ACCOUNT", "YOUR_PASSWORD", dt, new Date());
	}

	/**
	 * The body is built as text. Only from is URL-encoded, other values go in as given, and null
	 * optional fields are left out. callbackOption comes last so no trailing comma is needed; with
	 * from and schedule null, the fields are to, msg and callbackOption.
	 */
	public static final String l2sSMSZenviaEnviarSMS(String conta, String senha, String from, String to, String msg, Date schedule, String msgId, String aggregateId) throws Exception {
		StringBuffer postData = new StringBuffer();

		postData.append("{\n");
		postData.append("\"sendSmsRequest\": {\n");
		if (from != null) {
			postData.append("\"from\":\"").append(URLEncoder.encode(from)).append("\",\n");
		}
		postData.append("\"to\":\"").append(to).append("\",\n");
		if (schedule != null) {
			// Formatted in the JVM default time zone with no offset.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String scheduleStr = sdf.format(schedule);
			postData.append("\"schedule\":\"").append(scheduleStr).append("\",\n");
		}
		postData.append("\"msg\":\"").append(msg).append("\",\n");
		if (msgId != null) {
			postData.append("\"id\":\"").append(msgId).append("\",\n");
		}
		if (aggregateId != null) {
			postData.append("\"aggregateId\":\"").append(aggregateId).append("\",\n");
		}
		String callbackOption = "ALL";
		postData.append("\"callbackOption\":\"").append(callbackOption).append("\"");
		postData.append("\n}");
		postData.append("\n}");
		
		// The helper already catches these exceptions itself, so "ERRO" normally comes from it.
		try {
			return l2sSMSZenviaEnviarMENSAGEM("POST", "send-sms", conta, senha, postData.toString());
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return "ERRO";
	}
	
	public static final String l2sSMSZenviaStatusSMS(String conta, String senha, String msgId) throws Exception {

		// msgId is appended to the path as given, and the raw JSON reply is returned.
		return l2sSMSZenviaEnviarMENSAGEM("GET", "get-sms-status/" + msgId, conta, senha, null);
	}

	public static final List<Map<String, Object>> l2sSMSZenviaReceberMensagens(String conta, String senha, Date startDate, Date endDate) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String startDateStr = sdf.format(startDate);
		String endDateStr = sdf.format(endDate);
		
		String resposta = l2sSMSZenviaEnviarMENSAGEM("GET", "received/search/" + startDateStr + "/" + endDateStr, conta, senha, null);
		
		// Each received message as a Map of its fields (id, dateReceived, mobile, body, shortcode, mtId, ...).
		List<Map<String, Object>> mensagens = new ArrayList<Map<String, Object>>();
		// Expects a top-level receivedResponse object. A missing or non-array receivedMessages
		// gives an empty list.
		JsonElement lista = JsonParser.parseString(resposta).getAsJsonObject().getAsJsonObject("receivedResponse").get("receivedMessages");
		if (lista != null && lista.isJsonArray()) {
			for (JsonElement m : lista.getAsJsonArray()) {
				Map<String, Object> mensagem = new LinkedHashMap<String, Object>();
				for (Map.Entry<String, JsonElement> e : m.getAsJsonObject().entrySet()) {
					// Numbers become strings and JSON null becomes null; a nested object value
					// makes getAsString throw.
					mensagem.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
				}
				mensagens.add(mensagem);
			}
		}
		return mensagens;
	}

	
	private static final String l2sSMSZenviaEnviarMENSAGEM(String method, String service, String conta, String senha, String postData) throws Exception {
		
		String senhaBase64 = conta + ":" + senha;
		// getBytes uses the platform default charset.
		senhaBase64 = java.util.Base64.getEncoder().encodeToString(senhaBase64.getBytes());

		URLConnection conn = null;
		try {
			URL url = new URL("https://api-rest.zenvia360.com.br/services/" + service);
			conn = url.openConnection();
			// The method is set only on HTTP connections, and GET is the default.
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).setRequestMethod(method);
			}
			conn.setRequestProperty ("Authorization", "Basic " + senhaBase64);
			conn.setRequestProperty ("Content-Type", "application/json");
			conn.setRequestProperty ("Accept", "application/json");
			
			if (postData != null) {
				conn.setDoOutput (true);
				OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
				writer.write(postData.toString());
				writer.flush();
				writer.close();
			}

			String line = "";
			StringBuffer answer = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			// Lines are joined without separators.
			while ((line = reader.readLine()) != null) {
				answer.append(line);
			}
			reader.close();
			return answer.toString();

		} catch (MalformedURLException ex) {
			ex.printStackTrace();

		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return "ERRO";

	}
}
