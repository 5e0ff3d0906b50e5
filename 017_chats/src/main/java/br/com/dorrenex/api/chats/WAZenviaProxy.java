/*
 * Connects a chat back end to the Zenvia WhatsApp HTTP API. init reads the channel, token and
 * optional webhook address from a property map and makes sure a matching message subscription
 * exists. Outgoing text, file and template messages are each built as one content map and pass
 * through sendAdvanced, which posts JSON via sendData; sendData splits the URL into host and path,
 * adds the token header and puts the reply in a success or error buffer by HTTP status. Incoming
 * webhook payloads go through processReply, which flattens the message into a map of uppercase
 * fields and downloads file attachments to temporary files. Instances are cached per key by get,
 * and init must run before any call that needs the channel or token.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.httpsutils.HTTPSClient;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WAZenviaProxy extends ChatProxy {
	private static final long serialVersionUID = 1L;
	
	private static final String KEY_PASSWORD = "PASSWORD";
	
	private static final String baseUrl = "https://api.zenvia.com/";
	
	private String channel, apiToken;
	
	/**
	 * Only isTrial reads or changes this flag, and it only ever moves it from true to false.
	 */
	private boolean _trial;
	
	private String webhookUrl;
	
	/**
	 * Shared by every thread; the synchronized map plus the synchronized get keep one proxy per
	 * non-empty key.
	 */
	private static Map<String, WAZenviaProxy> _instances = Collections.synchronizedMap(new HashMap<String, WAZenviaProxy>());
	
	/**
	 * Instances are meant to come from get so that keyed proxies are reused.
	 */
	protected WAZenviaProxy(String key) {
		super(key);
	}
	
	@Override
	public void init(Map<String, Object> prop) throws Exception {
		// The base class is initialised first; channel and token are required, each failing with
		// the quoted message when absent, while the webhook address is optional.
		super.init(prop);
		
		this.channel = getStringObg(prop, "INSTANCIA", "Informe o canal para envio e recepção de mensagens 'INSTANCIA'.");
		this.apiToken = getStringObg(prop, KEY_PASSWORD, "Informe a senha ('X-API-TOKEN') de acesso '" + KEY_PASSWORD + "'.");
		
		this.webhookUrl = (String) prop.get("WEBHOOK");
		// The status string is discarded here; checkWebhook turns network and parse failures into
		// "ERRO", so init still completes when the subscription check fails.
		checkWebhook();
	}

	@Override
	public List<Map<String, Object>> getMessages(Object request) {
		return new ArrayList<Map<String,Object>>();
	}
	
	/**
	 * Wraps the single content map in a one-item "contents" list next to the sending channel and
	 * recipient; the TreeMap only fixes key order in the JSON. Callers recognise failure by the
	 * "ERRO:" prefix of the returned string.
	 */
	private String sendAdvanced(String to, Map<String, Object> content) throws Exception {
		Map<String, Object> data = new TreeMap<String, Object>();
		data.put("from", this.channel);
		data.put("", to);
		
		//faz uma lista de conteudos
		List<Map<String, Object>> contents = new ArrayList<Map<String,Object>>();
		contents.add(content);
		data.put("contents", contents);
		
		String json = JsonUtils.toJson(data, true);
		
		try {
			StringBuilder responseBuffer = new StringBuilder();
			StringBuilder responseErrorBuffer = new StringBuilder();
			Map<String, Object> rData = new TreeMap<String, Object>();
			
			if(sendData(baseUrl + "v1/channels/whatsapp/messages", "POST", json, responseBuffer, responseErrorBuffer)) {
				//convertendo o JSON para MAP
				JsonUtils.jsonToMap(responseBuffer.toString(), rData);
				
				if(rData.containsKey("")) {
					return String.valueOf(rData.get(""));
				} else {
					// The call succeeded with a 2xx status but the expected response field is
					// absent, so the API's code and message are reported instead.
					return "ERRO:" + String.valueOf(rData.get("code")) + " - " + String.valueOf(rData.get("message"));
				}
			} else {
				String msg = "Desconhecido.";
				
				JsonUtils.jsonToMap(responseErrorBuffer.toString(), rData);
				
				String code = String.valueOf(rData.get("code"));
				String message = String.valueOf(rData.get("message"));
				
				msg = code + " - " + message;
				
				return "ERRO:" + msg;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return "ERRO:" + e.getMessage();
		}
	}

	@Override
	public String getQrCode() {
		return "";
	}

	@Override
	public Map<String, Object> getStatus() {
		StringBuilder sb = new StringBuilder();
		Map<String, Object> m = new TreeMap<String, Object>();
		
		try {
			String st = checkWebhook();
			sb.append("Situação da comunicação com o servidor: ").append(st).append(".");
			m.put("DESCRICAO", sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			m.put("_ERROR", e.getLocalizedMessage());
			e.printStackTrace();
		}

		m.put("ATIVO", getValidAuth());
		
		return m;
	}
	
	/**
	 * Returns "NÃO DEFINIDO" without a webhook address, "ATIVO" when an active subscription for
	 * that address exists, "RECRIADO" after creating one and "ERRO" on any failure.
	 */
	private String checkWebhook() throws L2Exception, Exception {
		if(StrUtils.isNullOrEmpty(this.webhookUrl))
			return "NÃO DEFINIDO";
		
		try {
			StringBuilder responseBuffer = new StringBuilder();
			StringBuilder responseErrorBuffer = new StringBuilder();
			
			if(!sendData(baseUrl + "v1/subscriptions", "GET", null, responseBuffer, responseErrorBuffer))
				return "ERRO";
			
			//convertendo o JSON para LIST<MAP>
			String bufString = responseBuffer.toString();
			
			if(StrUtils.isNullOrEmpty(bufString))
				return "ERRO";
			
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> ls = (List<Map<String,Object>>) JsonUtils.jsonToObject(bufString);
			
			boolean ativo = false;
			
			// Keeps the first ACTIVE subscription whose webhook URL equals ours and deletes every
			// other subscription for that URL. Example: statuses INACTIVE, ACTIVE, ACTIVE give one
			// delete, one kept and one delete; subscriptions for other URLs are untouched.
			for(Map<String, Object> m : ls) {
				@SuppressWarnings("unchecked")
				String url = (String) ((Map<String, Object>)m.get("webhook")).get("url");
				
				if(!this.webhookUrl.equals(url))
					continue;
				
				String status = (String) m.get("status");
				
				if(!ativo && "ACTIVE".equals(status)) {
					ativo = true;
					continue;
				}
				
				//para apagar webhooks anteriores
				String id = (String) m.get("");
				// The DELETE result is ignored and its reply is appended to the list buffer, which
				// has already been parsed.
				sendData(baseUrl + "v1/subscriptions/" + id, "DELETE", null, responseBuffer, responseErrorBuffer);
			}
			
			if(ativo)
				return "ATIVO";
			
			// No active match was found, so a new subscription for whatsapp MESSAGE events
			// pointing at our URL is created.
			Map<String, Object> sm = new TreeMap<String, Object>();
			sm.put("eventType", "MESSAGE");
			
			//webhook
			Map<String, Object> wh = new TreeMap<String, Object>();
			wh.put("url", this.webhookUrl);
			sm.put("webhook", wh);
			
			Map<String, Object> critm = new TreeMap<String, Object>();
			critm.put("channel", "whatsapp");
			sm.put("criteria", critm);
			
			StringBuilder responseBuffer2 = new StringBuilder();
			StringBuilder responseErrorBuffer2 = new StringBuilder();
			
			if(!sendData(baseUrl + "v1/subscriptions", "POST", JsonUtils.toJson(sm), responseBuffer2, responseErrorBuffer2))
				return "ERRO";
			
			return "RECRIADO";
		} catch (Exception e) {
			e.printStackTrace();
			return "ERRO";
		}
	}
	
	/**
	 * Any 2xx reply to listing subscriptions counts as a valid token; non-2xx replies and
	 * exceptions give false.
	 */
	private boolean getValidAuth() {
		StringBuilder responseBuffer = new StringBuilder();
		StringBuilder responseErrorBuffer = new StringBuilder();
		
		try {
			if(sendData(baseUrl + "v1/subscriptions", "GET", null, responseBuffer, responseErrorBuffer)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public Object processReply(Object requestContent) throws Exception {
		String json = readPayload(requestContent);
		
		Map<String, Object> sentData = new TreeMap<String, Object>();
		JsonUtils.jsonToMap(json, sentData);
		
		Map<String, Object> reply = new TreeMap<String, Object>();
		List<Map<String, Object>> received = new ArrayList<Map<String,Object>>();
		List<Map<String, Object>> sended = new ArrayList<Map<String,Object>>();
		List<String> confirmed = new ArrayList<String>();
		
		if("whatsapp".equals(sentData.get("channel")) && "MESSAGE".equals(sentData.get("type"))) {
			sentData.put("", sentData.get(""));
			
			boolean isReceived = "".equals(sentData.get("direction"));
			
			//data
			Object data = sentData.get("timestamp");
			sentData.put("DATA_HORA", DateUtils.getDate(data));
			
			Map<String, Object> msg = (Map<String, Object>) sentData.get("message");
			
			Object from = msg.get("from");
			sentData.put("", from);
			sentData.put("PARA", msg.get(""));
			
			//vai processar o conteudo
			List<Object> contents = (List<Object>) msg.get("contents");
			
			// Each content item writes into the same map, so when several items set TIPO or
			// CONTEUDO the last one wins.
			for(Object obj : contents) {
				Map<String, Object> cmap = (Map<String, Object>) obj;
				
				String type = String.valueOf(cmap.get("type"));
				
				if("text".equals(type)) {
					sentData.put("CONTEUDO", cmap.get("text"));
					sentData.put("TIPO", "TEXTO");
				} else if("file".equals(type)) {
					String url = String.valueOf(cmap.get("fileUrl"));
					
					extractFileDataFromUrl(sentData, url);
					
					String mimeType = String.valueOf(cmap.get("fileMimeType"));
					
					//pega a descrição
					sentData.put("ANEXO_DESCRICAO", cmap.get("fileCaption"));
					
					// Checked in this order: "audio/ogg" gives AUDIO, "image/jpeg" gives IMAGEM
					// and "application/pdf" gives ANEXO.
					if(mimeType.contains("audio"))
						sentData.put("TIPO", "AUDIO");
					else if(mimeType.contains("image"))
						sentData.put("TIPO", "IMAGEM");
					else
						sentData.put("TIPO", "ANEXO");
				} else if("template".equals(type)) {
					//TODO isso aqui é um ENVIO???
				} else if("json".equals(type)) {
					// JSON contents can carry the visitor's name, a location, or both.
					if(cmap.containsKey("payload")) {
						Map<String, Object> pm = (Map<String, Object>) cmap.get("payload");
						
						if(pm.containsKey("visitor")) {
							Map<String, Object> om = (Map<String, Object>) pm.get("visitor");
							
							//pega o nome
							String name = (String) om.get("name");
							if(name != null) {
								name = name.replaceAll("", "-");
							}
							
							sentData.put("DE_NOME", name);
						}
						
						// A payload with latitude is a shared location, stored as coordinates and
						// also passed to addLocation with its name and address.
						if(pm.containsKey("latitude")) {
							Object longitude = pm.get("longitude");
							Object latitude = pm.get("latitude");
							String address = (String) pm.get("address");
							String name = (String) pm.get("name");
							
							sentData.put("LATITUDE", latitude);
							sentData.put("LONGITUDE", longitude);
							sentData.put("TIPO", "LOCALIZACAO");
							
							this.addLocation(sentData, name, address, String.valueOf(latitude), String.valueOf(longitude));
						}
					}
				} else {
					// Unknown content types store the raw content map only if no earlier item set
					// CONTEUDO.
					if(sentData.get("CONTEUDO") == null)
						sentData.put("CONTEUDO", cmap);
				}
			}
			
			if(isReceived) {
				//recebeu uma mensagem
				received.add(sentData);
			} else {
				//enviou uma mensagem
				sended.add(sentData);
			}
		}

		// CONFIRMACOES is always an empty list here.
		reply.put("CONFIRMACOES", confirmed);
		reply.put("MENSAGENS_RECEBIDAS", received);
		return reply;
	}

	@Override
	public String sendMessage(String to, String message) throws Exception {
		Map<String, Object> content = new TreeMap<String, Object>();
		content.put("type", "text");
		content.put("text", message);
		
		return sendAdvanced(to, content);
	}

	@Override
	public String sendFile(String to, Object file, Object file2, String caption, String caption2) throws Exception {
		// Only the first file and caption are sent; caption2 is used when caption is null or
		// empty.
		String url = getFileURL(file);
		
		String mimeType = getMimeType(url);
		
		Map<String, Object> content = new TreeMap<String, Object>();
		content.put("type", "file");
		content.put("fileMimeType", mimeType);
		content.put("fileUrl", url);
		
		if(!StrUtils.isNullOrEmpty(caption))
			content.put("fileCaption", caption);
		else
			content.put("fileCaption", caption2);
		
		return this.sendAdvanced(to, content);
	}

	@Override
	public String sendMessageTemplate(String to, Map<String, Object> attr, List<Object> data) throws Exception {
		String template = (String) attr.get("TEMPLATE");
		
		Map<String, Object> content = new TreeMap<String, Object>();
		content.put("type", "template");
		content.put("templateId", template);
		
		// Template variables are keyed by their 1-based position: data ["Ana", "42"] becomes
		// {"1":"Ana","2":"42"}. A null list sends an empty fields map.
		Map<String, Object> params = new TreeMap<String, Object>();
		
		if(data != null) {
			for(int i = 0; i < data.size(); i++) {
				String sVar = String.valueOf(data.get(i));
				
				params.put(String.valueOf(i + 1), sVar);
			}
		}
		
		content.put("fields", params);
		
		return this.sendAdvanced(to, content);
	}

	@Override
	public final boolean isTrial() {
		// Once authorization is found the flag stays false, so later calls skip the check.
		if(this._trial)
			this._trial = !Authorization.hasAuth("CHAT", "WHATSAPP", "");
		
		return this._trial;
	}
	
	public static boolean isCompatible(String type) {
		// Compared ignoring case, so "Zenvia.com" also matches.
		return "zenvia.com".equalsIgnoreCase(type);
	}
	
	/**
	 * Returns true only for a 2xx status; the body goes to responseBuffer on success and to
	 * responseErrorBuffer otherwise.
	 */
	private boolean sendData(String urlRepos, String verb, String content, StringBuilder responseBuffer, StringBuilder responseErrorBuffer) throws Exception {
		//faz a requisição
		if(DEBUG)
			System.out.println("URL: " + urlRepos);
		
		Map<String, String> headers = new TreeMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		headers.put("X-API-TOKEN", this.apiToken);
		
		
		// The URL must contain a slash after the host, or substring throws with index -1.
		String ul = urlRepos.replace("https://", "");
		String server = ul.substring(0, ul.indexOf("/"));
		String rota = ul.substring(ul.indexOf("/"));
		
		if(DEBUG) {
			System.out.println("VERB: " + verb);
			System.out.println(content);
			System.out.println("---------");
		}
		
		try {
			//JAH FAZ O CALL...
			Object[] r = HTTPSClient.call2(server, verb, rota, headers, (content == null ? null : content.getBytes(StandardCharsets.UTF_8)));
			String response = (String) r[0];
			@SuppressWarnings("unchecked")
			Map<String, String> responseHeaders = (Map<String, String>) r[1];
			
			int statusCode = 0;
			
			if((responseHeaders != null) && responseHeaders.containsKey("HTTP_STATUS")) {
				// When the status header is missing, statusCode stays 0 and the call counts as
				// failed.
				statusCode = Integer.parseInt(String.valueOf(responseHeaders.get("HTTP_STATUS")).split(" ")[0]); //HTTP/1.1 200 OK
			}
			
			if(DEBUG) {
				System.out.println("HTTP STATUS: " + statusCode);
				System.out.println(response);
			}
			
			//statusCode DEVE SER DIFERENTE DE 2xx PARA ERRO
			boolean isOk = (statusCode >= 200) && (statusCode <= 299);
			
			if(isOk)
				responseBuffer.append(response);
			else
				responseErrorBuffer.append(response);
			
			return isOk;
		} catch (IOException e) {
			e.printStackTrace();
			responseErrorBuffer.append(e.getLocalizedMessage());
			return false;
		}
	}
	
	/**
	 * A null or empty id gets a new, uncached proxy on each call; any other id reuses the cached
	 * one.
	 */
	public static synchronized ChatProxy get(String id) {
		if(StrUtils.isNullOrEmpty(id)) {
			return new WAZenviaProxy(id);
		}
		
		WAZenviaProxy proxy = _instances.get(id);
		
		if(proxy == null) {
			proxy = new WAZenviaProxy(id);
			
			_instances.put(id, proxy);
		}
		
		return proxy;
	}
	
	/**
	 * ANEXO holds the remote URL first and is replaced by the local file path only when the
	 * download succeeds. A HEAD request supplies the name and type before the GET.
	 */
	private void extractFileDataFromUrl(Map<String, Object> sentData, String url) throws L2Exception {
		if(url.startsWith("http://"))
			url = url.replace("http://", "https://");
		
		Map<String, String> headers = null;
		
		//guarda a URL
		sentData.put("ANEXO", url);
		
		String ul = url.replace("https://", "");
		String server = ul.substring(0, ul.indexOf("/"));
		String rota = ul.substring(ul.indexOf("/"));
		
		try {
			//JAH FAZ O CALL...
			Object[] r = HTTPSClient.call3(server, "HEAD", rota, headers, null);
			@SuppressWarnings("unchecked")
			Map<String, String> responseHeaders = (Map<String, String>) r[1];
			
			if(DEBUG)
				System.out.println(responseHeaders);
			
			String sStatusCode = responseHeaders.get("HTTP_STATUS");
			
			int statusCode = Integer.parseInt(StrUtils.somenteNumeros(sStatusCode)); //HTTP/1.1 200 OK
			
			//statusCode DEVE SER DIFERENTE DE 2xx PARA ERRO
			boolean isOk = (statusCode >= 200) && (statusCode <= 299);
			
			if(isOk) {
				String filename = null;

				//para pegar o nome do arquivo
				String contentDisposition = responseHeaders.containsKey("content-disposition") ? responseHeaders.get("content-disposition") : responseHeaders.get("Content-Disposition");
				
				if(contentDisposition != null) {
					// Takes the quoted value, so content-disposition attachment;
					// filename="foto.jpg" yields foto.jpg.
					Pattern pattern = Pattern.compile("filename\\s?=\\s?\\\"(.*)\\\"");
					
					Matcher matcher = pattern.matcher(contentDisposition);
					 
					if(matcher.find())
					    filename = matcher.group(1);
				}
				
				String contentType = responseHeaders.containsKey("content-type") ? responseHeaders.get("content-type") : responseHeaders.get("Content-Type");
				
				if(StrUtils.isNullOrEmpty(filename) && !StrUtils.isNullOrEmpty(contentType)) {
					filename = buildMimeFileName(contentType);
				}
				
				// The name comes from the header, else is built from the content type, else falls
				// back to "anexo.desconhecido"; a name with no dot then gets the extension of the
				// content type.
				if(filename != null) {
					filename = filename.replaceAll("", "-");
				} else if(!StrUtils.isNullOrEmpty(contentType)) {
					filename = buildMimeFileName(contentType);
				} else {
					filename = "anexo.desconhecido";
				}
				
				if(!StrUtils.isNullOrEmpty(contentType)) {
					if(StrUtils.isNullOrEmpty(filename)) {
						filename = buildMimeFileName(contentType);
					} else if(!filename.contains(".")) {
						//insere a extensão
						filename += getMimeFileExtension(contentType);
					}
				}
				
				//guarda o nome do arquivo
				sentData.put("ANEXO_NOME", filename);
				
				//faz o download do arquivo
				int p = filename.lastIndexOf(".");
				
				String sufix = ".bin";
				String prefix = "anexo_";
				
				if(p > 0) {
					sufix = filename.substring(p);
					prefix = filename.substring(0, p) + "_";
				}
				
				File f = newTempFile(prefix, sufix);
				
				//faz o download do arquivo
				boolean ok = downloadFile(url, null, headers, responseHeaders, f);
				
				//guarda o nome do arquivo local
				if(ok) {
					// The file stays on disk until the JVM exits, so consumers of ANEXO can read
					// it after this call.
					sentData.put("ANEXO", f.getAbsolutePath());
					//agenda para excluir o arquivo
					f.deleteOnExit();
				} else {
					f.delete();
					//TODO - pensar em critica
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the whole GET body to f only for a 2xx status; on false the caller deletes the file
	 * it created.
	 */
	private static boolean downloadFile(String url, InputStream body, Map<String, String> headers, Map<String, String> responseHeaders, File f) throws IOException {
		//download para o arquivo
		if(DEBUG) {
			System.out.println("URL: " + url);
			System.out.println("HEARDERS:");
			
			if(headers != null) {
				for(Map.Entry<String, String> h : headers.entrySet()) {
					System.out.println("HEADER: " + h.getKey() + ": " + String.valueOf(h.getValue()));
				}
			}
			System.out.println("---HEARDERS---");
		}
		
		String ul = url.replace("https://", "");
		String server = ul.substring(0, ul.indexOf("/"));
		String rota = ul.substring(ul.indexOf("/"));
		
		//JAH FAZ O CALL...
		Object[] r = HTTPSClient.call3(server, "GET", rota, headers, null);
		
		//recebe a resposta
		byte[] bytes = (byte[]) r[0];
		Map<String, String> bodyHeaders = (Map<String, String>) r[1];
		
		int statusCode = Integer.parseInt(StrUtils.somenteNumeros(bodyHeaders.get("HTTP_STATUS"))); //HTTP/1.1 200 OK
		
		if(DEBUG)
			System.out.println(bodyHeaders);
		
		//statusCode DEVE SER DIFERENTE DE 2xx PARA ERRO
		boolean isOk = (statusCode >= 200) && (statusCode <= 299);
		
		if(isOk) {
			OutputStream out = new FileOutputStream(f);
			
			out.write(bytes);
			
			out.close();
			
			if(DEBUG) {
				System.out.println("STATUS:\n" + statusCode);
				System.out.println("");
			}
			
			return true;
		}
		
		return false;
	}
}
