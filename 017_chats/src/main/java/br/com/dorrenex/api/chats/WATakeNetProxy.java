/*
 * Connects the chat layer to an HTTP messaging gateway. Outgoing text, media links and templates
 * are built as JSON maps, then addressed and posted through sendAdvanced. processReply turns
 * incoming webhook payloads into either received messages or delivery confirmations. All HTTP
 * traffic goes through sendData, which signs each request with the key prepared in init, so init
 * must run before any send or status call. A static map shared by every instance caches the
 * gateway address found for each phone number, and both outbound lookups and inbound messages fill
 * it.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.httpsutils.HTTPSClient;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WATakeNetProxy extends ChatProxy {
	private static final long serialVersionUID = 1L;
	private static final String KEY_PASSWORD = "PASSWORD";
	/**
	 * Shared by all instances and threads: maps a digits-only phone number, or its alternate
	 * mobile form, to the gateway address that last proved reachable or that a message arrived
	 * from.
	 */
	private static Map<String, String> conversations = new ConcurrentHashMap<String, String>();
	private String whathsAppNumber;
	private static final String baseUrl = "https://msging.net/";
	private static final Map<String, Object> EMPTY_RESPONSE = new TreeMap<String, Object>();
	/**
	 * Holds one instance per non-empty id, handed out by get.
	 */
	private static Map<String, WATakeNetProxy> _instances = Collections.synchronizedMap(new HashMap<String, WATakeNetProxy>());
	private String authorizationKey;
	private boolean _trial;
	
	protected WATakeNetProxy(String id) {
		super(id);
	}
	@Override
	public void init(Map<String, Object> arg) throws Exception {
		super.init(arg);
		this.whathsAppNumber = getStringObg(arg, "UID", "Informe o número do WhatsApp de envio 'UID'.");
		this.authorizationKey = getStringObg(arg, KEY_PASSWORD, "Informe a senha ('access-token') de acesso 'PASSWORD'.");
		// sendData sends this value as the Authorization header, so a bare token such as "abc"
		// becomes "Key abc", while a value already starting with "Key " is kept unchanged.
		if (!this.authorizationKey.startsWith("Key ")) {
			this.authorizationKey = "Key " + this.authorizationKey;
		}
	}
	
	@Override
	public List<Map<String, Object>> getMessages(Object ID) {
		return new ArrayList<Map<String, Object>>();
	}

	@Override
	public String sendFile(String para, Object anexo, Object imagem,
			String nome, String descricao) throws Exception {
		Map<String, Object> mensagem = new TreeMap<String, Object>();
		Map<String, Object> conteudo = new TreeMap<String, Object>();
		if (!StrUtils.isNullOrEmpty(nome)) {
			conteudo.put("title", nome);
		}
		conteudo.put("text", descricao);
		// The MIME type is derived from the attachment URL, so the URL must resolve before the
		// content map is complete.
		String urlAnexo = getFileURL(anexo);
		conteudo.put("type", getMimeType(urlAnexo));
		conteudo.put("uri", urlAnexo);
		// a própria URL do anexo é usada como miniatura
		if (imagem != null && !"".equals(imagem) && getFileURL(imagem) != null) {
			String tipoImagem = getMimeType(urlAnexo);
			conteudo.put("previewUri", urlAnexo);
			conteudo.put("previewType", tipoImagem);
		}
		mensagem.put("type", "application/vnd.lime.media-link+json");
		mensagem.put("content", conteudo);
		return sendAdvanced(para, mensagem);
	}

	@Override
	public String sendMessage(String para, String mensagem) throws Exception {
		Map<String, Object> message = new TreeMap<String, Object>();
		message.put("type", "text/plain");
		message.put("content", mensagem);
		return sendAdvanced(para, message);
	}

	private String sendAdvanced(String phoneNumberTo, Map<String, Object> message) throws Exception {
		// The random id is both stamped on the outgoing message and returned on success, letting
		// callers match later delivery events, whose ID comes from the payload's id field.
		String id = UUID.randomUUID().toString();
		String uidTo = phoneNumberLookup(phoneNumberTo);
		message.put("id", id);
		message.put("to", uidTo);
		String body = JsonUtils.toJson(message, true);
		try {
			StringBuilder res = new StringBuilder();
			StringBuilder err = new StringBuilder();
			Map<String, Object> data = new TreeMap<String, Object>();
			// On a 2xx status the generated id is returned; any other status falls through to
			// build an "ERRO:" string instead of throwing.
			boolean result = sendData(baseUrl + "messages", "POST", body, res, err);
			if (result) {
				String s = res.toString();
				if (!StrUtils.isNullOrEmpty(s)) {
					JsonUtils.jsonToMap(s, data);
				}
				return id;
			}
			String s = err.toString(); 
			String detail = "Desconhecido.";
			// A JSON error body yields "code - description"; a plain non-empty body is used as is;
			// an empty body leaves "Desconhecido.".
			if (s.trim().startsWith("{")) {
				JsonUtils.jsonToMap(s, data);
				detail = String.valueOf(data.get("code")) + " - " + String.valueOf(data.get("description"));
			} else if (!StrUtils.isNullOrEmpty(s)) {
				detail = s;
			}
			return "ERRO:" + detail;
		} catch (IOException e) {
			e.printStackTrace();
			return "ERRO:" + e.getMessage();
		}
	}
	
	private String extractPhoneNumber(String from) {
		return StrUtils.somenteNumeros(from);
	}

	
	/**
	 * Resolution order: cached digits, then a formatted address for numbers not accepted by
	 * isBrazilMobileNumber, then the cached alternate form, then a live contact probe of the
	 * original address, then of the alternate.
	 */
	private String phoneNumberLookup(String msisdn) throws Exception {
		String phoneNumber = extractPhoneNumber(msisdn);
		if (conversations.containsKey(phoneNumber)) {
			return conversations.get(phoneNumber);
		}
		if (msisdn.startsWith("+")) {
			msisdn = msisdn.substring(1);
		}
		if (!msisdn.endsWith("@wa.gw.msging.net")) {
			msisdn += "@wa.gw.msging.net";
		}
		if (!isBrazilMobileNumber(phoneNumber)) {
			return msisdn;
		}
		String msisdnBrMobile = getAlternateMobileNumber(phoneNumber);
		if (conversations.containsKey(msisdnBrMobile)) {
			return conversations.get(msisdnBrMobile);
		}
		// Whichever address is confirmed is stored under both digit forms, so a later send with
		// either form skips the network probe.
		if (isValidContact(msisdn)) {
			conversations.put(phoneNumber, msisdn);
			conversations.put(msisdnBrMobile, msisdn);
			return msisdn;
		}
		String uidBrMobile = msisdnBrMobile + "@wa.gw.msging.net";
		if (isValidContact(uidBrMobile)) {
			conversations.put(phoneNumber, uidBrMobile);
			conversations.put(msisdnBrMobile, uidBrMobile);
			return uidBrMobile;
		}
		// When neither probe succeeds, the formatted original address is returned but not cached,
		// so the next send probes again.
		return msisdn;
	}
	
	/**
	 * Sends a get command for the contact resource; true only when the call returns 2xx and the
	 * JSON body has status "success". An empty body or any other status gives false.
	 */
	private boolean isValidContact(String msisdn) throws Exception {
		StringBuilder res = new StringBuilder();
		StringBuilder err = new StringBuilder();
		Map<String, Object> resposta = new TreeMap<String, Object>();
		Map<String, Object> requestArbitrary = new TreeMap<String, Object>();
		requestArbitrary.put("id", UUID.randomUUID().toString());
		requestArbitrary.put("method", "get");
		requestArbitrary.put("uri", "/contacts/" + msisdn);
		boolean result = sendData(baseUrl + "commands", "POST", JsonUtils.toJson(requestArbitrary), res, err);
		String s;
		if (result) {
			s = res.toString(); 
			if (!StrUtils.isNullOrEmpty(s)) {
				JsonUtils.jsonToMap(s, resposta);
				if ("success".equals((String)resposta.get("status"))) {
					return true;
				}
			}
		} 
		return false;
	}

	@Override
	public String getQrCode() {
		return "";
	}

	@Override
	public Map<String, Object> getStatus() {
		Map<String, Object> result = new TreeMap<String, Object>();
		result.put("ATIVO", getValidAuth());
		return result;
	}
	/**
	 * Any 2xx reply to a reports command counts as valid credentials; a non-2xx reply or any
	 * exception yields false.
	 */
	private boolean getValidAuth() {
        String requestTemplate = "{\"id\": \"" + UUID.randomUUID().toString() + "\"," +
                "\"to\": \"postmaster@analytics.msging.net\", " +
                "\"method\": \"get\", " +
                "\"uri\": \"/reports\"}";
        try {
        	StringBuilder res = new StringBuilder();
        	StringBuilder err = new StringBuilder();
			boolean result = sendData(baseUrl + "commands", "POST", requestTemplate, res, err);
			if (result) {
				return true;
			} 
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
        return false;
    }

	@Override
	public Object processReply(Object anyData) throws Exception {
		String payload = readPayload(anyData);
		Map<String, Object> mensagem = new TreeMap<String, Object>();
		JsonUtils.jsonToMap(payload, mensagem);
		List<Object> lista_mensagens = new ArrayList<Object>();
		List<Object> lista_confirmacoes = new ArrayList<Object>();
        String evento = mensagem.containsKey("event") ? (String)mensagem.get("event") : null;
        String tipo = String.valueOf(mensagem.get("type"));
        String uidFrom = (String)mensagem.get("from");
        String phoneNumber = extractPhoneNumber(uidFrom);
        // A payload counts as a user message only when it has no event field and its type is
        // neither a chat state nor a message event; everything else is treated as a status
        // confirmation.
        if (evento == null && !"application/vnd.lime.chatstate+json".equals(tipo) && !"message-event".equals(tipo)) {
			// Mensagem
			if (!StrUtils.isNullOrEmpty(phoneNumber)) {
				// Only absent keys are filled, so an address already cached, for example from
				// phoneNumberLookup, is not overwritten by the sender's address.
				if (!conversations.containsKey(phoneNumber)) {
					conversations.put(phoneNumber, uidFrom);
				}
				if (isBrazilMobileNumber(phoneNumber)) {
					String msisdnBrMobile = getAlternateMobileNumber(phoneNumber);
					if (!conversations.containsKey(msisdnBrMobile)) {
						conversations.put(msisdnBrMobile, uidFrom);
					}
				}
			}
	        // Upper-case keys are added alongside the gateway's own fields in the same map, so the
	        // original JSON fields stay visible to the consumer.
	        mensagem.put("ID", mensagem.get("id"));
	        mensagem.put("DE_ID", uidFrom);
	        mensagem.put("DE", phoneNumber);
	        mensagem.put("PARA", this.whathsAppNumber);
	        if ("text/plain".equals(tipo)) {
	        	mensagem.put("CONTEUDO", mensagem.get("content"));
				mensagem.put("TIPO", "TEXTO");
	        } else if ("application/vnd.lime.location+json".equals(tipo)) {
	        	@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)mensagem.get("content");
				addLocation(mensagem, null, null, String.valueOf(map.get("latitude")), String.valueOf(map.get("longitude")));
	        } else if ("application/vnd.lime.contact+json".equals(tipo)) {
	        	@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)mensagem.get("content");
				StringBuilder contato = new StringBuilder();
				contato.append("**** CONTATO-INICIO ****\n");
				if (map.containsKey("name")) {
					contato.append("Nome completo: ").append(map.get("name")).append(";\n");
				}
				if (map.containsKey("firstName")) {
					contato.append("Primeiro nome: ").append(map.get("firstName")).append(";\n");
				}
				if (map.containsKey("phoneNumber")) {
					contato.append("Telefone: ").append(map.get("phoneNumber")).append(";\n");
				}
				if (map.containsKey("cellPhoneNumber")) {
					contato.append("Celular: ").append(map.get("cellPhoneNumber")).append(";\n");
				}
				contato.append("**** CONTATO-FIM ****\n");
				mensagem.put("CONTEUDO", contato.toString());
				mensagem.put("TIPO", "VCARD");
	        } else if ("application/vnd.lime.media-link+json".equals(tipo)) {
	        	@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)mensagem.get("content");
	        	// A missing or empty media type defaults to "anexo/bin", which falls into the
	        	// generic ANEXO category.
	        	String nomeAnexo = map.get("type") == null ? null : String.valueOf(map.get("type"));
	        	if (StrUtils.isNullOrEmpty(nomeAnexo)) {
	        		nomeAnexo = "anexo/bin";
	        	}
	        	if (nomeAnexo.startsWith("image/")) {
	        		mensagem.put("TIPO", "IMAGEM");
	        	} else if (nomeAnexo.startsWith("audio/")) {
	        		mensagem.put("TIPO", "AUDIO");
	        	} else {
	        		mensagem.put("TIPO", "ANEXO");
	        	}
	        	mensagem.put("ANEXO", map.get("uri"));
	        	// The name is the MIME type with slashes turned to dots, e.g. "image/jpeg" becomes
	        	// "image.jpeg".
	        	mensagem.put("ANEXO_NOME", nomeAnexo.replace("/", "."));
	        	mensagem.put("CONTEUDO", map.get("text"));
	        	mensagem.put("ANEXO_DESCRICAO", map.get("caption"));
	        } else {
	        	// Unrecognised types keep their content serialized back to JSON text.
	        	mensagem.put("CONTEUDO", JsonUtils.toJson(mensagem.get("content")));
	        }
	        @SuppressWarnings("unchecked")
			Map<String, Object> metadados = (Map<String, Object>)mensagem.get("metadata");
	        if (metadados != null && metadados.containsKey("#wa.timestamp")) {
	        	mensagem.put("DATA_HORA", getDateTime(metadados.get("#wa.timestamp")));
	        }
	        lista_mensagens.add(mensagem);
        } else {
        	mensagem.put("ID", mensagem.get("id"));
            mensagem.put("PARA", mensagem.get("to"));
            mensagem.put("DE", phoneNumber);
            mensagem.put("DE_ID", uidFrom);
            // Both accepted and received map to ENTREGUE, consumed to VISUALIZADA and failed to
            // ERRO. Dispatched and any other event keep their raw value in SITUACAO.
            if ("accepted".equalsIgnoreCase(evento)) {
            	evento = "ENTREGUE";
            } else if ("dispatched".equalsIgnoreCase(evento)) {
            	// mantém o evento como recebido
            } else if ("received".equalsIgnoreCase(evento)) {
            	evento = "ENTREGUE";
            } else if ("consumed".equalsIgnoreCase(evento)) {
            	evento = "VISUALIZADA";
            } else if ("failed".equalsIgnoreCase(evento)) {
            	evento = "ERRO";
            	if (mensagem.containsKey("reason")) {
            		@SuppressWarnings("unchecked")
            		Map<String, Object> map = (Map<String, Object>)mensagem.get("reason");
            		mensagem.put("ERRO", map.get("code") + " - " + map.get("description"));
            	}
            }
            @SuppressWarnings("unchecked")
			Map<String, Object> metadados = (Map<String, Object>)mensagem.get("metadata");
        	// The envelope timestamp in metadata takes precedence over a top-level timestamp
        	// field.
        	if (metadados != null && metadados.containsKey("#envelope.timestamp")) {
        		mensagem.put("DATA_HORA", getDateTime(metadados.get("#envelope.timestamp")));
        	} else if (mensagem.containsKey("timestamp")) {
        		mensagem.put("DATA_HORA", getDateTime(mensagem.get("timestamp")));
        	}
            mensagem.put("SITUACAO", evento);
            lista_confirmacoes.add(mensagem);
        }
		// Each call fills exactly one of the two lists with the single parsed payload; the other
		// stays empty.
		Map<String, Object> result = new TreeMap<String, Object>();
		result.put("CONFIRMACOES", lista_confirmacoes);
		result.put("MENSAGENS_RECEBIDAS", lista_mensagens);
		return result;
	}
	
	/**
	 * Returns null for a null or empty value. Non-numeric text throws NumberFormatException from
	 * parseLong.
	 */
	private Date getDateTime(Object date) {
		if (date != null) {
			String dt = String.valueOf(date);
			if (!"".equals(dt)) {
				long l = Long.parseLong(dt);
				// Values of up to ten digits are read as seconds, e.g. 1600000000 becomes
				// 1600000000000 ms; larger values are taken as milliseconds already.
				if (l <= 9999999999L) {
					l *= 1000L;
				}
				return new Date(l); 
			}
		}
		return null;
	}

	@Override
	public String sendMessageTemplate(String phoneNumber, Map<String, Object> template, List<Object> params) throws Exception {
		String templateName = (String)template.get("TEMPLATE");
		String templateNamespace = (String)template.get("NAMESPACE");
		// Language defaults to "pt_BR" and policy to "deterministic" when the template map lacks
		// those keys.
		String templateLanguage = template.containsKey("LINGUAGEM") ? (String)template.get("LINGUAGEM") : "pt_BR";
		String templatePolicy = template.containsKey("POLITICA_LINGUAGEM") ? (String)template.get("POLITICA_LINGUAGEM") : "deterministic";
		Map<String, Object> message = new TreeMap<String, Object>();
		message.put("type", "application/json");
		Map<String, Object> content = new TreeMap<String, Object>();
		content.put("type", "hsm");
		Map<String, Object> hsm = new TreeMap<String, Object>();
		hsm.put("namespace", templateNamespace);
		hsm.put("element_name", templateName);
		Map<String, Object> language = new TreeMap<String, Object>();
		language.put("policy", templatePolicy);
		language.put("code", templateLanguage);
		hsm.put("language", language);
		List<Object> localizable_params = new ArrayList<Object>();
		if (params != null) {
			for (Object arg : params) {
				Map<String, Object> parms = new TreeMap<String, Object>();
				// Parameters keep their list order; a null parameter is sent as an empty string
				// rather than the text "null".
				parms.put("default", (arg == null ? "" : String.valueOf(arg)));
				localizable_params.add(parms);
			}
		}
		hsm.put("localizable_params", localizable_params);
		content.put("hsm", hsm);
		message.put("content", content);
		return sendAdvanced(phoneNumber, message);
	}

	@Override
	public final boolean isTrial() {
		if (_trial) {
			_trial = !Authorization.hasAuth("CHAT", "WHATSAPP", "2021-01-04");
		}
		return _trial;
	}

	public static boolean isCompatible(String type) {
		return "blip.ai".equalsIgnoreCase(type) || "take.net".equalsIgnoreCase(type);
	}
	
	private boolean sendData(String url, String method, String data, StringBuilder res, StringBuilder err) throws Exception {
		boolean retorno = false;
		Map<String, String> headers = new TreeMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		headers.put("Authorization", authorizationKey);
		String saida;
		// The URL is split after removing the scheme: the text before the first slash is the host,
		// and the rest, such as "/messages", is the path passed to HTTPSClient.
		url = url.replace("https://", "");
		String host = url.substring(0, url.indexOf("/"));
		url = url.substring(url.indexOf("/"));
		if (DEBUG) {
			System.out.println("URL: https://" + host + url);
			System.out.println(data);
			System.out.println("---------");
		}
		try {
			Object[] args = HTTPSClient.call2(host, method, url, headers, data == null ? null : data.getBytes(StandardCharsets.UTF_8));
			saida = (String)args[0];
			@SuppressWarnings("unchecked")
			Map<String, Object> cabecalho = (Map<String, Object>)args[1];
			int resultado = 0;
			if (cabecalho != null && cabecalho.containsKey("HTTP_STATUS")) {
				// Takes the first token of the status line, so "200 OK" gives 200. A missing
				// HTTP_STATUS leaves 0, which counts as failure.
				resultado = Integer.parseInt(String.valueOf(cabecalho.get("HTTP_STATUS")).split(" ")[0]);
			}
			if (DEBUG) {
				System.out.println("HTTP STATUS: " + resultado);
				System.out.println(saida);
			}
			// The body goes to res on 2xx and to err otherwise, so callers read exactly one of the
			// two builders.
			retorno = (resultado >= 200 && resultado <= 299);
			if (retorno) {
				res.append(saida);
			} else {
				err.append(saida);
			}
			return retorno;
		} catch (IOException e) {
			e.printStackTrace();
			// On IO failure the exception message is placed in err and false is returned rather
			// than rethrown.
			err.append(e.getLocalizedMessage());
		}
		return false;
	}
	
	/**
	 * A null or empty id gets a new instance that is not cached. Any other id reuses one
	 * instance per id.
	 */
	public static ChatProxy get(String id) {
		if (StrUtils.isNullOrEmpty(id)) {
			return new WATakeNetProxy(id);
		}
		// The lookup and insert happen under one lock, so concurrent callers with the same id
		// receive the same instance.
		synchronized (_instances) {
			WATakeNetProxy result = _instances.get(id);
			if (result == null) {
				result = new WATakeNetProxy(id);
				_instances.put(id, result);
			} 
			return result;
		}
	}
}
