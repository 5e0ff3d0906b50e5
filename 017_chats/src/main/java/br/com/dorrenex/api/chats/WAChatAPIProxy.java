/*
 * Drives a WhatsApp gateway instance over HTTP, using a base instance URL and a token that is
 * added as a query parameter to each endpoint. init must run first, and it can reboot the
 * instance, register a webhook and switch acknowledgement notifications on or off. Messages are
 * either polled through getMessages or pushed to processReply; both normalize the raw fields into
 * shared keys in place through normalizeMessage, and receipts go through normalizeACK. Most calls
 * catch IOException and then return null, false or an empty list instead of throwing.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Proxy para Chat-API.
 */
public class WAChatAPIProxy extends ChatProxy {

    private static final long serialVersionUID = 7902360784817469133L;
    
    private static final String KEY_INSTANCIA = "INSTANCIA";
    private static final String KEY_TOKEN = "TOKEN";
    private static final String KEY_WEBHOOK = "WEBHOOK";
    private static final String KEY_ACKON = "ACKON";
    
    /**
     * Static, so the trial state is shared by every instance of this class; once one instance
     * finds authorization, all instances report false.
     */
    private static boolean _trial = true;
    
    private String instancia;
    private String token;

    protected WAChatAPIProxy(String id) {
	super(id);
    }

    @Override
    public void init(Map<String, Object> params) throws Exception {
	super.init(params);
	instancia = (String) params.get(KEY_INSTANCIA);
	// A trailing slash is ensured so endpoint names can be appended directly, for example "…/inst"
	// becomes "…/inst/messages".
	if (!instancia.endsWith("/")) {
	    instancia += "/";
	}
	token = (String) params.get(KEY_TOKEN);
	// Order is reboot, then webhook, then ack setting; each runs only when its key is true or
	// present.
	boolean reboot = getBool(params.get("REBOOT"), false);
	if (reboot) {
	    reboot();
	}
	String webHook = (String) params.get(KEY_WEBHOOK);
	if (!StrUtils.isNullOrEmpty(webHook)) {
	    setWebHook(webHook);
	}
	// Null is the default, so a missing ACKON leaves the setting alone, and only an explicit true
	// or false calls setAck.
	Boolean ackon = getBool(params.get(KEY_ACKON), null);
	if (ackon != null) {
	    setAck(ackon);
	}
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> getMessages(Object ultimoPonteiro) throws Exception {
	List<Map<String, Object>> list = new ArrayList<>();
	String last = "";
	if (ultimoPonteiro != null) {
	    // The pointer is sent as the lastMessageNumber query parameter; a null pointer omits it.
	    last = "&lastMessageNumber=" + String.valueOf(ultimoPonteiro);
	}

	try {
	    String output = sendData(instancia + "messages?token=" + token + last, "GET", null);
	    Map<String, Object> map = new TreeMap<>();
	    JsonUtils.jsonToMap(output, map);
	    if (map.containsKey("messages")) {
		// The parsed list itself is returned after in-place normalization; a reply without
		// messages, or an IOException, yields an empty list.
		list = (List<Map<String, Object>>) map.get("messages");
		for (Map<String, Object> msg : list) {
		    normalizeMessage(msg);
		}
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return list;
    }

    private void normalizeMessage(Map<String, Object> msg) {
	Object id = msg.get("");
	Object content = msg.get("body");
	Object from = msg.get("author");
	String fromName = (String) msg.get("senderName");
	Object conversaId = msg.get("chatId");
	// time is in seconds and Date needs milliseconds, so 2 becomes 2000.
	Date dataHora = new Date((long) msg.get("time") * 1000);
	Boolean enviada = (Boolean) msg.get("fromMe");
	Long messageNumber = Long.parseLong(String.valueOf(msg.get("messageNumber")));

	msg.put("", id);
	msg.put("CONTEUDO", content);
	msg.put("", from);
	msg.put("DE_NOME", fromName);
	msg.put("DATA_HORA", dataHora);
	msg.put("ENVIADA", enviada);
	msg.put("CONVERSA_ID", conversaId);
	msg.put("MENSAGEM_NUMERO", messageNumber);
    }

    @Override
    public String sendMessage(String numero, String mensagem) {
	Map<String, Object> data = new TreeMap<>();
	// A value containing "@" is sent as a chatId, and anything else as a phone; sendFile uses the
	// same rule.
	if (numero.contains("@")) {
	    data.put("chatId", numero);
	} else {
	    data.put("phone", numero);
	}
	data.put("body", mensagem);

	String params = JsonUtils.toJson(data, true);

	String messageId = null;
	try {
	    String output = sendData(instancia + "message?token=" + token, "POST", params);

	    Map<String, Object> map = new TreeMap<>();
	    JsonUtils.jsonToMap(output, map);
	    // The queueNumber becomes the id only when sent is true; otherwise, or on any exception,
	    // null is returned.
	    if (getBool(map.get("sent"), false)) {
		messageId = String.valueOf(map.get("queueNumber"));
	    }
	} catch (Exception e) {
	    System.out.println("chat-api ERRO: " + instancia);
	    e.printStackTrace();
	}
	return messageId;
    }

    @Override
    public String getQrCode() {
	// Only builds the QR endpoint URL, token included, without calling it.
	return instancia + "qr_code?token=" + token;
    }

    @Override
    public Map<String, Object> getStatus() throws Exception {
	try {
	    String output = sendData(instancia + "status?token=" + token, "GET", null);
	    Map<String, Object> map = new TreeMap<>();
	    JsonUtils.jsonToMap(output, map);
	    // ATIVO is true only when accountStatus is "authenticated"; all other reply fields are
	    // returned too, and an IOException returns null.
	    map.put("ATIVO", "authenticated".equals(String.valueOf(map.get("accountStatus"))));
	    return map;
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return null;
    }
    
    public static boolean isCompatible(String domain) {
	return "chat-api.com".equalsIgnoreCase(domain);
    }
    
    @Override
    public final boolean isTrial() {
	if (_trial) {
	    _trial = !Authorization.hasAuth("CHAT", "CHAT-API.COM", "");
	}
	return _trial;
    }

    @Override
    public String sendFile(String numero, Object arquivo, Object fileName, String titulo, String legenda) throws Exception {
	Map<String, Object> data = new TreeMap<>();

	if (numero.contains("@")) {
	    data.put("chatId", numero);
	} else {
	    data.put("phone", numero);
	}

	// A stream is read fully into bytes and then handled by the byte[] branch below; it is not
	// closed here.
	if (arquivo instanceof InputStream) {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    InputStream is = (InputStream) arquivo;
	    byte[] bufferR = new byte[1024];
	    int len;
	    while ((len = is.read(bufferR)) != -1) {
		baos.write(bufferR, 0, len);
	    }
	    arquivo = baos.toByteArray();
	}

	// Accepted forms are a data URI (sent as is), raw bytes (wrapped as a data URI with the
	// sniffed mime type), an http(s) URL (sent as is), or a local path that is read and wrapped.
	// For "data:image/png;base64,…" the text between "data:" and the first ";" is "image/png",
	// which gives the extension.
	if (arquivo instanceof String && ((String) arquivo).startsWith("data:")) {
	    String base64text = (String) arquivo;
	    // Imagem base64 suportado.
	    data.put("body", base64text);
	    String ext = getMimeFileExtension(base64text.substring(5, base64text.indexOf(";")));
	    fileName = "anexo" + ext;
	} else if (arquivo instanceof byte[]) {
	    byte[] byteData = (byte[]) arquivo;
	    String base64 = Base64.encode(byteData);
	    String mimeType = getMimeType(byteData);
	    String ext = getMimeFileExtension(mimeType);
	    data.put("body", "data:" + mimeType + ";base64," + base64);
	    fileName = "anexo" + ext;
	} else {
	    String fileUri = String.valueOf(arquivo);
	    if (fileUri.startsWith("http://") || fileUri.startsWith("https://")) {
		// Imagem URL suportada.
		data.put("body", fileUri);
	    } else {
		File file = new File(fileUri);
		if (!file.exists()) {
		    throw new L2Exception("Arquivo não encontrado: " + fileUri);
		}
		FileInputStream fis = new FileInputStream(file);
		try {
		    byte[] byteArray = new byte[(int) file.length()];
		    fis.read(byteArray);
		    String mimeType = getMimeType(byteArray);
		    String base64 = Base64.encode(byteArray);
		    data.put("body", "data:" + mimeType + ";base64," + base64);
		} finally {
		    fis.close();
		}
	    }
	    // Every branch overwrites fileName, so the caller's value is never sent.
	    fileName = extractFileNameFromURL(fileUri);
	}
	data.put("filename", fileName);

	// Only titulo becomes the caption, and only when it is non-empty.
	if (!StrUtils.isNullOrEmpty(titulo)) {
	    data.put("caption", titulo);
	}

	String params = JsonUtils.toJson(data, true);

	String resultado = null;
	try {
	    String output = sendData(instancia + "sendFile?token=" + token, "POST", params);

	    Map<String, Object> map = new TreeMap<>();
	    JsonUtils.jsonToMap(output, map);
	    // On success the reply's message field is returned; otherwise null.
	    if (map.containsKey("sent") && (boolean) map.get("sent")) {
		resultado = String.valueOf(map.get("message"));
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return resultado;
    }

    @Override
    public boolean logout() throws Exception {
	try {
	    String output = sendData(instancia + "logout?token=" + token, "GET", null);
	    Map<String, Object> map = new TreeMap<>();
	    JsonUtils.jsonToMap(output, map);
	    return map.containsKey("success") && (boolean) map.get("success");
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return false;
    }

    private String getFileNameFromURI(String uri) {
	String normalized = uri.replaceAll(Pattern.quote("\\"), Matcher.quoteReplacement("/"));
	int index = normalized.lastIndexOf("/");
	if (index > 0 && index < normalized.length()) {
	    return normalized.substring(index + 1);
	}
	return "anexo.arquivo";
    }

    private boolean reboot() throws Exception {
	try {
	    String output = sendData(instancia + "reboot?token=" + token, "GET", null);
	    Map<String, Object> map = new TreeMap<>();
	    JsonUtils.jsonToMap(output, map);
	    return (boolean) map.get("success");
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return false;
    }

    private boolean setWebHook(String uri) throws Exception {
	try {
	    // The webhook is posted form-encoded with a URL-encoded value, unlike the JSON bodies used
	    // elsewhere.
	    String params = "webhookUrl=" + URLEncoder.encode(uri, "UTF-8");
	    String output = sendData(instancia + "webhook?token=" + token, "POST", params, "application/x-www-form-urlencoded");

	    Map<String, Object> map = new TreeMap<>();
	    JsonUtils.jsonToMap(output, map);
	    return getBool(map.get("set"), false);
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return false;
    }

    private boolean setAck(boolean on) throws Exception {
	try {
	    // The flag is sent as "1" or "0".
	    String params = "ackNotificationsOn=" + (on ? "1" : "0");
	    String output = sendData(instancia + "settings/ackNotificationsOn?token=" + token, "POST", params);

	    Map<String, Object> map = new TreeMap<>();
	    if (output != null) {
		JsonUtils.jsonToMap(output, map);
	    }
	    return true;
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object processReply(Object dados) throws Exception {
	String payload = readPayload(dados);
	Map<String, Object> callback = new TreeMap<>();
	JsonUtils.jsonToMap(payload, callback);

	// Results are added to the callback map itself, under MENSAGENS_RECEBIDAS, CONFIRMACOES and
	// ORIGINAL (the raw payload); the lists hold the same normalized maps as the raw lists.
	if (callback.containsKey("messages")) {
	    List<Map<String, Object>> received = new ArrayList<>();
	    for (Map<String, Object> msg : (List<Map<String, Object>>) callback.get("messages")) {
		normalizeMessage(msg);
		received.add(msg);
	    }
	    callback.put("MENSAGENS_RECEBIDAS", received);
	}
	if (callback.containsKey("")) {
	    List<Map<String, Object>> deliveryList = new ArrayList<>();
	    for (Map<String, Object> ack : (List<Map<String, Object>>) callback.get("")) {
		normalizeACK(ack);
		deliveryList.add(ack);
	    }
	    callback.put("CONFIRMACOES", deliveryList);
	}
	callback.put("ORIGINAL", payload);

	return callback;
    }

    private void normalizeACK(Map<String, Object> ack) {
	Object id = ack.get("");
	Object content = ack.get("body");
	Object status = ack.get("status");
	Object conversaId = ack.get("chatId");
	Long messageNumber = Long.parseLong(String.valueOf(ack.get("messageNumber")));

	ack.put("", id);
	ack.put("CONTEUDO", content);
	ack.put("SITUACAO", status);
	// "viewed" implies delivered, so it sets both flags, "delivered" sets only ENTREGUE, and any
	// other status such as "sent" sets neither.
	ack.put("ENTREGUE", "delivered".equals(status) || "viewed".equals(status));
	ack.put("VISUALIZADA", "viewed".equals(status));
	ack.put("CONVERSA_ID", conversaId);
	ack.put("MENSAGEM_NUMERO", messageNumber);
    }

}
