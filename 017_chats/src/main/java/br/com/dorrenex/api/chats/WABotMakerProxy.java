/*
 * Sends WhatsApp messages through a remote JSON HTTP API and turns its webhook callbacks into the
 * shared map format used by ChatProxy. init must run first, because the sender number and access
 * token it stores go into every request. Text, file and template sends all pass through
 * sendAdvanced, which adds the sender, the platform and the resolved contact id before posting
 * through sendData. sendData splits the URL into host and path, calls the HTTPS client, and writes
 * the body into either the response or the error builder depending on the status code. Instances
 * are shared per id through the synchronized static registry used by get.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.httpsutils.HTTPSClient;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Proxy para BotMaker API.
 */
public class WABotMakerProxy extends ChatProxy {

	private static final long serialVersionUID = 1L;
    private static final String KEY_PASSWORD = "PASSWORD";
    
    /**
     * Maps a phone to its platform contact id; getContactNumber reads it only when called with
     * cache set to true.
     */
    private Map<String, String> clienteIdsCache = new ConcurrentHashMap<>();
    private String whathsAppNumber;
    private static final String baseUrl = "https://go.botmaker.com/";
    private String password;
    /**
     * Defaults to false, and isTrial only re-checks authorization while this flag is true.
     */
    private boolean _trial;
    
    /**
     * Registry of shared instances keyed by id, filled lazily by get.
     */
    private static Map<String, WABotMakerProxy> _instances = Collections.synchronizedMap(new HashMap<String, WABotMakerProxy>());

    protected WABotMakerProxy(String id) {
	super(id);
    }

    @Override
    public void init(Map<String, Object> config) throws Exception {
	super.init(config);
	// The sender number is reused as chatChannelNumber in every request, and getStatus looks it up
	// to test the credentials.
	whathsAppNumber = getStringObg(config, "UID", "Informe o número do WhatsApp de envio 'UID'."); 
	password = getStringObg(config, KEY_PASSWORD, "Informe a senha ('access-token') de acesso '" + KEY_PASSWORD + "'.");
    }
    
    @Override
    public List<Map<String, Object>> getMessages(Object ultimoPonteiro) {
	// No polling is done here; each call returns a new empty list whatever pointer is given, and
	// received messages come only through processReply.
	return new ArrayList<>();
    }

    @Override
    public String sendMessage(String to, String message) throws Exception {
	Map<String, Object> body = new TreeMap<>();
	body.put("messageText", message);
	// Only the text is set here; sendAdvanced adds the routing fields and posts to the v3 message
	// endpoint.
	return sendAdvanced(to, body, "api/v1.0/message/v3");
    }
    
    @SuppressWarnings("unchecked")
    private String sendAdvanced(String to, Map<String, Object> data, String url) throws Exception {
        // The id is generated locally and returned on success; it is not sent with the request and
        // is not read from the response.
        String messageId = UUID.randomUUID().toString();
	
	data.put("chatChannelNumber", whathsAppNumber);
	// With cache set to true, a cached contact id skips the lookup request; otherwise the lookup
	// result, the phone itself, or null on a non-2xx lookup is sent.
	data.put("platformContactId", getContactNumber(to, true));
	data.put("chatPlatform", "whatsapp");

	String params = JsonUtils.toJson(data, true);

	try {
	    StringBuilder response = new StringBuilder();
	    StringBuilder error = new StringBuilder();

	    Map<String, Object> map = new TreeMap<>();

	    // A 2xx reply can still carry a problems object, so that object is checked before success
	    // is reported; errors are returned as "ERRO:"-prefixed strings and not thrown.
	    if (sendData(baseUrl + url, "POST", params, response, error)) {
		JsonUtils.jsonToMap(response.toString(), map);
		if (map.containsKey("problems") && map.get("problems") != null) {
		    Map<String, Object> problems = (Map<String, Object>) map.get("problems");
		    String code = String.valueOf(problems.get("code"));
		    // For example, problems {code 306, message "m"} returns "ERRO:" plus the Portuguese
		    // hint to send a template first, then a newline and "306 - m"; any other code returns
		    // just "ERRO:code - message".
		    if ("306".equals(code)) {
			return "ERRO:" + "Este número não foi contactado nas últimas 24 horas. Envie uma mensagem de Template antes.\n" + code + " - " + problems.get("message");
		    }
		    return "ERRO:" + code + " - " + problems.get("message");
		}
		return messageId;
	    } else {
		// On failure the error body is parsed as JSON and its cause field is preferred; when the
		// server sent no body, sendData has already wrapped the HTTP status text as cause.
		String errorMessage = error.toString();
		JsonUtils.jsonToMap(errorMessage, map);
		
		errorMessage = map.containsKey("cause") ? String.valueOf(map.get("cause")) : errorMessage;
		return "ERRO:" + errorMessage;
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
	boolean ativo = false;
	Map<String, Object> status = new TreeMap<>();
	try {
	    // Exceptions are stored under _ERROR, and ATIVO then keeps its initial false.
	    ativo = getValidAuth();
	    status.put("DESCRICAO", ativo ? "O serviço está ATIVO." : "Falha na comunicação com o servidor.");
	} catch (Exception e) {
	    status.put("_ERROR", e.getLocalizedMessage());
	    e.printStackTrace();
	}
	status.put("ATIVO", ativo);
	return status;
    }

    private boolean getValidAuth() {
	// The lookup skips the cache; a non-2xx reply makes getContactNumber return null, which reads
	// as inactive.
	String numero = getContactNumber(whathsAppNumber, false);
	return !StrUtils.isNullOrEmpty(numero);
    }

    @SuppressWarnings("unchecked")
    private String getContactNumber(String phone, boolean cache) {
	if (cache) {
	    String cacheId = clienteIdsCache.get(phone);
	    if (!StrUtils.isNullOrEmpty(cacheId)) {
		return cacheId;
	    }
	}

	String params = "{\"chatChannelNumber\":\"" + whathsAppNumber + "\", \"contacts\": [\"" + phone + "\"]}";
	try {
	    StringBuilder response = new StringBuilder();
	    StringBuilder error = new StringBuilder();

	    if (sendData(baseUrl + "api/v1.0/customer/checkWhatsAppContact", "POST", params, response, error)) {
		String json = response.toString();
		if (!StrUtils.isNullOrEmpty(json)) {
		    Map<String, Object> map = new TreeMap<>();
		    JsonUtils.jsonToMap(json, map);
		    Map<String, Object> result = (Map<String, Object>) map.get("result");
		    if (result != null) {
			// The result object is keyed by the queried phone, so result {"p":"c1"} resolves "p"
			// to "c1", and an empty or absent id falls back to "p".
			String contactID = (String) result.get(phone);
			if (!StrUtils.isNullOrEmpty(contactID)) {
			    return contactID;
			} else {
			    return phone;
			}
		    }
		}
		return phone;
	    } else {
		String errorMessage = error.toString();
		if (DEBUG) {
		    System.out.println("ERRO: " + errorMessage);
		}
	    }
	    return null;
	} catch (Exception e) {
	    e.printStackTrace();
	    return phone;
	}
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object processReply(Object dados) throws Exception {
	// Callbacks that have STATUS are delivery receipts and go to CONFIRMACOES; other WhatsApp
	// callbacks are messages and go to MENSAGENS_RECEBIDAS. For a non-WhatsApp platform both lists
	// stay empty, and the new keys are added onto the parsed map, so the raw fields remain.
	String payload = readPayload(dados);
	Map<String, Object> callback = new TreeMap<>();
	JsonUtils.jsonToMap(payload, callback);

	List<Map<String, Object>> received = new ArrayList<>();
	List<Map<String, Object>> deliveryList = new ArrayList<>();

	if ("whatsapp".equals(callback.get("chatPlatform"))) {
	    if (callback.containsKey("STATUS")) {
		callback.put("", callback.get(""));
		callback.put("DATA_HORA", callback.get("CREATION_TIME"));
		callback.put("PARA", callback.get("CUSTOMER_ID"));
		callback.put("", callback.get("FROM"));

		// The match ignores case, so "delivered" becomes ENTREGUE and "read" becomes VISUALIZADA;
		// any other status, such as "Sent", passes through unchanged.
		String status = String.valueOf(callback.get("STATUS"));
		if ("Delivered".equalsIgnoreCase(status)) {
		    status = "ENTREGUE";
		} else if ("Read".equalsIgnoreCase(status)) {
		    status = "VISUALIZADA";
		}
		callback.put("SITUACAO", status);
		deliveryList.add(callback);
	    } else {
		callback.put("", callback.get(""));
		// When fromCustomer is true (default false), the contact is the sender and the channel
		// number is the recipient; otherwise the two are swapped.
		boolean fromCustomer = getBool(callback, "fromCustomer", false);		
		callback.put("DATA_HORA", DateUtils.getDate(callback.get("date")));
		callback.put("", fromCustomer ? callback.get("contactId") : callback.get("WHATSAPP_NUMBER"));
		callback.put("PARA", fromCustomer ? callback.get("WHATSAPP_NUMBER") : callback.get("contactId"));
		callback.put("DE_NOME", String.valueOf(callback.get("fromName")).replaceAll("", "?"));
		callback.put("CONTEUDO", callback.get("message"));

		// Only the first of image, file or audio that is present sets ANEXO and TIPO; location and
		// contacts are checked separately afterwards, and contacts overwrite TIPO with VCARD.
		if (callback.containsKey("image")) {
		    callback.put("ANEXO", callback.get("image"));
		    callback.put("ANEXO_DESCRICAO", callback.get("caption"));
		    callback.put("TIPO", "IMAGEM");
		} else if (callback.containsKey("file")) {
		    callback.put("ANEXO", callback.get("file"));
		    callback.put("ANEXO_DESCRICAO", callback.get("caption"));
		    callback.put("TIPO", "ANEXO");
		} else if (callback.containsKey("audio")) {
		    callback.put("ANEXO", callback.get("audio"));
		    // The file name comes from the mime type with the slash replaced, so audio/ogg gives
		    // "audio.ogg".
		    callback.put("ANEXO_NOME", getMimeType(callback.get("audio")).replace("/", "."));
		    callback.put("TIPO", "AUDIO");
		}

		if (callback.containsKey("location")) {
		    Map<String, Object> local = (Map<String, Object>) callback.get("location");
		    String latitude = String.valueOf(local.get("latitude"));
		    String longitude = String.valueOf(local.get("longitude"));
		    String address = (String) local.get("address");
		    String name = (String) local.get("name");
		    addLocation(callback, name, address, latitude, longitude);
		}

		if (callback.containsKey("contacts")) {
		    callback.put("TIPO", "VCARD");
		}
		received.add(callback);
	    }
	}

	Map<String, Object> response = new TreeMap<>();
	response.put("CONFIRMACOES", deliveryList);
	response.put("MENSAGENS_RECEBIDAS", received);
	return response;
    }

    @Override
    public String sendFile(String numeroDestinatario, Object arquivo, Object filename, String titulo, String legenda) throws Exception {
	Map<String, Object> data = new TreeMap<>();
	// A non-empty titulo takes priority over legenda as the message text.
	if (!StrUtils.isNullOrEmpty(titulo)) {
	    data.put("messageText", titulo);
	} else {
	    data.put("messageText", legenda);
	}

	String URI = getFileURL(arquivo);
	String mimeType = getMimeType(URI);

	if (mimeType.startsWith("image/")) {
	    data.put("imageURL", URI);
	} else if (mimeType.startsWith("audio/")) {
	    data.put("audioURL", URI);
	} else {
	    data.put("fileURL", URI);
	}
	return sendAdvanced(numeroDestinatario, data, "api/v1.0/message/v3");
    }

    @Override
    public String sendMessageTemplate(String numero, Map<String, Object> template, List<Object> parameters) throws Exception {
	String intent = (String)template.get("TEMPLATE");
	
	Map<String, Object> messageData = new TreeMap<>();
	messageData.put("ruleNameOrId", intent);
	
	// Parameters are keyed by 1-based position strings, so ["a", 5] becomes {"1":"a","2":"5"}; a
	// null list sends an empty params object.
	Map<String, Object> params = new TreeMap<>();
	if (parameters != null) {
	    for (int i = 0; i < parameters.size(); i++) {
		params.put(String.valueOf((i+1)), String.valueOf(parameters.get(i)));
	    }
	}
	messageData.put("params", params);

	return sendAdvanced(numero, messageData, "api/v1.0/intent/v2");
    }

    @Override
    public final boolean isTrial() {
	// Once authorization is found, the flag turns false and stays false, so the check is not
	// repeated.
	if (_trial) {
	    _trial = !Authorization.hasAuth("CHAT", "WHATSAPP", "");
	}
	return _trial;
    }
    
    public static boolean isCompatible(String domain) {
	// Only the exact domain matches, ignoring case; subdomains do not.
	return "botmaker.com".equalsIgnoreCase(domain);
    }
    
    private boolean sendData(String url, String method, String params, StringBuilder response, StringBuilder error) throws Exception {
	Map<String, String> requestProperties = new TreeMap<>();
	requestProperties.put("Content-Type", "application/json");
	requestProperties.put("Accept", "application/json");
	requestProperties.put("access-token", password);

	String host = url.replace("https://", "");
	String path = host.substring(host.indexOf("/"));
	host = host.substring(0, host.indexOf("/"));

	if (DEBUG) {
	    System.out.println("URL: " + path);
	    System.out.println(params);
	    System.out.println("---------");
	}

	try {
	    Object[] data = HTTPSClient.call2(host, method, path, requestProperties, params == null ? null : params.getBytes(StandardCharsets.UTF_8));
	    String output = (String) data[0];
	    @SuppressWarnings("unchecked")
	    Map<String, Object> responseHeaders = (Map<String, Object>) data[1];

	    int code = 0;
	    String codeHttp = "";
	    // The status is the first token of HTTP_STATUS, so "404 Not Found" gives 404; when the
	    // header is absent, code stays 0 and the call counts as a failure.
	    if (responseHeaders != null && responseHeaders.containsKey("HTTP_STATUS")) {
		codeHttp = String.valueOf(responseHeaders.get("HTTP_STATUS"));
		code = Integer.parseInt(codeHttp.split(" ")[0]);
	    }

	    if (DEBUG) {
		System.out.println("HTTP STATUS: " + code);
		System.out.println(output);
	    }

	    boolean ok = code >= 200 && code <= 299;

	    if (ok) {
		response.append(output);
	    } else {
		// An empty failure body is replaced by {"cause": status text}, so sendAdvanced can always
		// read a cause field.
		if (StrUtils.isNullOrEmpty(output)) {
		    output = "{ \"cause\": " + JsonUtils.toJson(codeHttp) + " }";
		}
		error.append(output);
	    }
	    return ok;
	} catch (IOException e) {
	    e.printStackTrace();
	    error.append(e.getLocalizedMessage());
	    return false;
	}
    }
    
    /**
     * A null or empty id gets a fresh instance that is not registered; any other id creates one
     * instance once and reuses it. Class-level synchronization stops two threads from registering
     * two instances for the same id.
     */
    public static synchronized ChatProxy get(String id) {
	if (StrUtils.isNullOrEmpty(id)) {
	    return new WABotMakerProxy(id);
	}
	WABotMakerProxy api = _instances.get(id);
	if (api == null) {
	    api = new WABotMakerProxy(id);
	    _instances.put(id, api);
	}
	return api;
    }

}
