/*
 * Sends an SMS through a gateway's JSON-RPC endpoint over HTTP POST and reads back the reply. The
 * five-argument overload builds a GsmSendSMS request, posts it and returns the raw response text,
 * or "ERRO" after a malformed URL or I/O failure. The six-argument overload calls it once per
 * second, parsing each reply with Gson into a sorted map, until a result item arrives, the time
 * budget runs out or the thread is interrupted. main calls the retrying overload ten times.
 */
package br.com.dorrenex.api.sms.khomp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.TreeMap;

public class MakerProxy {

	public static void main(String[] args) {
		for(int i=0;i<10;i++) {
			Map<String,Object> retorno = l2sKhompSMSEnviar("http://172.16.0.2", 1234, "071955550100", "TESTE "+i, true, 15000);
			System.out.println(retorno);
		}
	}

	/**
	 * SUCESSO is true only after a reply carries a non-empty result array, and TENTATIVAS counts
	 * the calls made. Example: a timeout of 15000 allows attempts at budgets 15000, 14000, down to
	 * 0, so at most 16 calls.
	 */
	public static Map<String, Object> l2sKhompSMSEnviar(String serverUrl, long msgId, String destino, String mensagem, boolean confirmar, long timeout) {
		if(!serverUrl.endsWith("/")) serverUrl+="/";
		
		int retries = 0;
		
		Map<String, Object> resposta = new TreeMap<String, Object>();
		resposta.put("SUCESSO", false);
		// retries once per second until success or the timeout is used up
		while(timeout>=0) {
			retries++;
		
			boolean sucesso = false;
			String respostaTxt = l2sKhompSMSEnviar(serverUrl, msgId, destino, mensagem, confirmar);
			// Stored on every attempt, so the map keeps the last reply even when it cannot be
			// parsed.
			resposta.put("RESPOSTA_TXT", respostaTxt);
			try {
				JsonParser parser = new JsonParser();      
				// A reply that is not a JSON object, such as "ERRO", throws here and counts as a
				// failed attempt.
				JsonObject objJson = parser.parse(respostaTxt).getAsJsonObject();

				if(objJson.has("result")) {
					JsonArray resutItens = objJson.get("result").getAsJsonArray();
					if(resutItens.size()>0) {
						JsonObject item = resutItens.getAsJsonArray().get(0).getAsJsonObject();
						resposta.put("REFERENCIA_SMS", item.get("sms_reference").getAsString());
						resposta.put("ROTA", item.get("RouteName").getAsString());
						resposta.put("DESTINO", item.get("DestinationNumber").getAsString());
						resposta.put("ICCID", item.get("ICCID").getAsString());
						
						// Drops error fields left by an earlier attempt so a successful map holds
						// only result data.
						resposta.remove("ERRO_CODE");
						resposta.remove("ERRO_MESSAGE");
						resposta.put("SUCESSO", true);
						
						sucesso = true;
					}
				} else if(objJson.has("error")) {
					JsonObject erroItem = objJson.get("error").getAsJsonObject();
					resposta.put("ERRO_CODE", erroItem.get("code").getAsString());
					resposta.put("ERRO_MESSAGE", erroItem.get("message").getAsString());
					resposta.put("SUCESSO", false);					
				}
			} catch (Exception ex) {
				sucesso = false;
			}
			
			if(sucesso) {
				break;
			}
			
			timeout-=1000;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag and stops retrying, returning whatever was gathered
				// so far.
				Thread.currentThread().interrupt();
				break;
			}
		}
		resposta.put("TENTATIVAS", retries);
		
		return resposta;
	}
	
	public static String l2sKhompSMSEnviar(String serverUrl, long msgId, String destino, String mensagem, boolean confirmar) {
		String destinationUrl = serverUrl+(serverUrl.endsWith("/")?"":"/")+"rpc/json.fcgi/kgateway";
		
		// JSON-RPC 2.0 request for GsmSendSMS
		StringBuffer postData = new StringBuffer();
		postData.append("{\"id\":").append(msgId);
		postData.append(",");
		postData.append("\"method\":\"GsmSendSMS\",\"params\":[{");
		postData.append("\"dest_addr\":");postData.append('"').append(destino).append('"');postData.append(",");
		// Backslashes are escaped first so that the backslashes added by the later replacements
		// are not doubled.
		postData.append("\"contents\":");postData.append('"').append(mensagem.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")).append('"');postData.append(",");
		postData.append("\"confirm\":");postData.append(confirmar?"true":"false");
		postData.append("}");
		postData.append("]");
		postData.append(",");
		postData.append("\"jsonrpc\":\"2.0\"");
		postData.append("}");

		try {
			URL url = new URL(destinationUrl);
			URLConnection conn = url.openConnection();
			// Only HTTP connections are switched to POST; other URL schemes keep their default
			// method.
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).setRequestMethod("POST");
			}
			
			conn.setDoOutput(true);
			OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());

			System.out.println(postData.toString());

			writer.write(postData.toString());
			writer.flush();
			writer.close();

			String line = "";
			StringBuffer answer = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			try {
				// readLine strips line terminators, so a multi-line reply is joined without
				// separators.
				while ((line = reader.readLine()) != null) {
					answer.append(line);
				}
			} finally {
				reader.close();
			}
			writer.close();

			return answer.toString();
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		// Reached only after an exception was caught and printed.
		return "ERRO";
	}
}
