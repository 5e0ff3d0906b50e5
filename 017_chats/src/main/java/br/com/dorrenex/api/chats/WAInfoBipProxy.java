/*
 * Adapts the chat-proxy contract to the Infobip omni API, where every outbound message is posted
 * to /omni/1/advanced with a scenario key and an App API key. Both credentials are obtained lazily
 * and cached in fields. getScenarioKey creates a scenario named after the WhatsApp number if none
 * was configured. getAppAuthentication reuses a still-valid key, looks for a matching enabled key
 * on the account, or creates one valid for a year; these calls use the Basic auth built in init.
 * sendMessage, sendFile and sendMessageTemplate only shape the whatsApp part before sendAdvanced,
 * and processReply adds upper-case fields to each webhook result.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.httpsutils.HTTPSClient;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WAInfoBipProxy extends ChatProxy {

	//	    ref: infobip

	private static final String KEY_BASE_URL = "BASE_URL";
	private static final String KEY_SCENARIO_ID = "SCENARIO_ID";
	private static final String KEY_EXPIRE_AT = "EXPIRE_AT";
	private static final long serialVersionUID = 1L;
	private static final String KEY_USERNAME = "USERNAME";
	private static final String KEY_PASSWORD = "PASSWORD";

	/**
	 * Set in init to MKBOT- plus the WhatsApp number and used as the name of a created scenario.
	 */
	private String scenarioName;
	/**
	 * Once set, from init or from a created scenario, it is reused and no further scenario request
	 * is made.
	 */
	private String scenarioKey;
	private String whathsAppNumber;
	/**
	 * Together with expireAt this decides reuse in getValidAuth; both are replaced whenever a key
	 * is found or created.
	 */
	private String publicApiKey;
	private Date expireAt;
	private String userName;
	private String password; // somente para geração
	/**
	 * The complete Authorization value, used only for the scenario and API-key management calls.
	 */
	private String basicAuth;
	private boolean _trial;
	private String baseUrl;

	protected WAInfoBipProxy(String id) {
		super(id);
	}


	@Override
	public void init(Map<String,Object> map) throws Exception {
		super.init(map);

		// UID, BASE_URL, USERNAME and PASSWORD are read through getStringObg, each with its own
		// message. A missing scenario key, or a token without a future expiry, makes the first
		// send create or look up these values.
		whathsAppNumber = getStringObg(map, "UID",
				"Informe o número do WhatsApp de envio 'UID'.");		// UID
		scenarioKey =(String) map.get(KEY_SCENARIO_ID);	// SCENARIO_ID : apenas se ja tiver - opcional
		publicApiKey =(String) map.get("TOKEN"); 	//TOKEN : opcional
		expireAt = DateUtils.getDate(map.get(KEY_EXPIRE_AT));// EXPIRE_AT : opcional
		baseUrl = getStringObg(map, KEY_BASE_URL,
				"Informe a URL do servidor 'BASE_URL'.");		// BASE_URL
		userName = getStringObg(map, KEY_USERNAME,
				"Informe o nome do usuário 'USERNAME'.");		// USERNAME : para criar
		password = getStringObg(map, KEY_PASSWORD,
				"Informe a senha de acesso 'PASSWORD'.");		// PASSWORD 



		scenarioName = "MKBOT-"+whathsAppNumber;
		// For user u and password p this becomes "Basic " followed by the Base64 of "u:p".
		basicAuth = userName+":"+password;
		basicAuth = "Basic "+Base64.encode(basicAuth.getBytes());

	}


	/**
	 * Returns the configured or cached key. Otherwise it posts a new scenario whose flow sends
	 * WhatsApp from the configured number and is not the account default, then caches the returned
	 * key.
	 */
	private String getScenarioKey() throws Exception {
		if (!StrUtils.isNullOrEmpty(this.scenarioKey)) {
			return scenarioKey;
		}
		Map<String,String> headers = new TreeMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("Authorization", basicAuth);

		String json = "{\"name\":\""+scenarioName+"\",\"flow\":[{\"channel\":\"WHATSAPP\",\"from\":\""+whathsAppNumber+"\"}],\"default\":false}";
		StringBuilder responsePayload = new StringBuilder();
		StringBuilder responseError = new StringBuilder();
		boolean ok = sendData(baseUrl+"/omni/1/scenarios", "POST", json, headers, responsePayload, responseError);

		// On failure the error body is parsed instead, so raiseError can read its requestError
		// structure.
		String body = "";
		if (ok) {
			body = responsePayload.toString();
		} else {
			body = responseError.toString();
		}

		Map<String, Object> map = new TreeMap<String, Object>();
		JsonUtils.jsonToMap(body, map);

		if (ok) {
			// so obtem o codigo
			scenarioKey = String.valueOf(map.get("key"));
		} else {
			raiseError(body, map);

		}
		return scenarioKey;
	}


	/**
	 * Retorna a autenticação do aplicativo, reaproveitando uma chave ativa ou criando uma nova.
	 */
	private String getAppAuthentication() throws Exception {
		// Fast path: a cached key with a future expireAt is reused without any request.
		if (getValidAuth()) {
			return "App "+publicApiKey;
		}
		// procura ativas
		StringBuilder responsePayload = new StringBuilder();
		StringBuilder responseError = new StringBuilder();


		Map<String,String> headers = new TreeMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("Authorization", basicAuth);

		// The key name matches the scenario name; this is how keys created here are found on the
		// account later.
		String keyName = "MKBOT-"+whathsAppNumber;

		// lista as chaves
		
		Map<String, Object> map = new TreeMap<String, Object>();
		// Lists the enabled keys. On failure raiseError throws, so the creation step below runs
		// only when the listing succeeded but had no usable key.
		boolean ok = sendData(baseUrl+"/settings/1/accounts/_/api-keys?enabled=true", "GET", null, headers, responsePayload, responseError);
		String body = "";
		if (ok) {
			body = responsePayload.toString();
		} else {
			body = responseError.toString();
		}

		JsonUtils.jsonToMap(body, map);

		if (!ok) {
			raiseError(responseError.toString(), map);
		} else {
			if (map.containsKey("apiKeys")) {
				List<Map<String,Object>> apiKeys = (List<Map<String, Object>>) map.get("apiKeys");
				// A key qualifies only if it is enabled, is named exactly keyName and has a
				// validTo still in the future; the first such key is cached with its expiry and
				// returned.
				for (Map<String, Object> apiKey : apiKeys) {
					if (getBool(apiKey, "enabled", false)) {
						// so as ativas
						if (keyName.equals(apiKey.get("name"))) {
							Date dt = DateUtils.getDate(apiKey.get("validTo"));
							if (dt!= null && dt.after(new Date())) {
								publicApiKey =(String) apiKey.get("publicApiKey");
								expireAt = dt;
								return "App "+publicApiKey;
							}
						}
					}
				}
			}
		}

		// nao tem ativa - cria uma nova valida por um ano
		String ip = "";
		// Start and end times use the same pattern, with a millisecond field and a numeric zone
		// offset.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ");
		String inicia= sf.format(new Date());
		long endTime = new Date().getTime() + 31536000000L; // 1 year = 31536000000 ms.
		Date data = new Date(endTime);
		String fim = sf.format(data);
		// ip is empty, so nothing is inserted before permissions; the new key gets ALL
		// permissions.
		String json = "{\"name\":\""+keyName+"\","+ip+"\"permissions\": [\"ALL\"],\"validFrom\": \""+inicia+"\",\"validTo\":\""+fim+"\"}";

		StringBuilder responsePayload2 = new StringBuilder();
		StringBuilder responseError2 = new StringBuilder();
		ok = sendData(baseUrl+"/settings/1/accounts/_/api-keys", "POST", json, headers, responsePayload2, responseError2);

		String body2 = "";
		if (ok) {
			body2 = responsePayload2.toString();
		} else {
			body2 = responseError2.toString();
		}


		Map<String, Object> map2 = new TreeMap<String, Object>();
		JsonUtils.jsonToMap(body2, map2);

		if (ok) {
			// The key is kept with its validTo, so getValidAuth reuses it until it expires.
			publicApiKey = String.valueOf(map2.get("publicApiKey"));
			expireAt = DateUtils.getDate(map2.get("validTo"));
		} else {
			raiseError(body2, map2);
		}

		// Reached only on success, since raiseError always throws.
		return "App "+publicApiKey;
	}


	/**
	 * Always throws. When the body has requestError.serviceException, the message is its text and
	 * messageId; otherwise it is the raw body. For example, text "Invalid login" and messageId
	 * UNAUTHORIZED give "ERRO:Invalid login - UNAUTHORIZED".
	 */
	private void raiseError(String body, Map<String, Object> map) throws L2Exception {
		if (map.containsKey("requestError")) {
			Map<String,Object> error = (Map<String, Object>) map.get("requestError");
			if (error.containsKey("serviceException")) {
				Map<String,Object> details = (Map<String, Object>) error.get("serviceException");
				String err = String.valueOf(details.get("text"))+" - "+String.valueOf(details.get("messageId"));
				throw new L2Exception("ERRO:"+err);
			}
		}


		throw new L2Exception("ERRO:"+body);
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> getMessages(Object param) {
		// mensagens chegam via webhook
		return new ArrayList<Map<String,Object>>();
	}

	@Override
	public String sendMessage(String phone, String text) throws Exception {

		Map<String,Object> texto = new TreeMap<String, Object>();
		texto.put("text",text);

		return sendAdvanced(phone,texto);
	}


	/**
	 * Wraps one destination and the given whatsApp object together with the scenario key. The
	 * scenario is resolved before the API key, and each may make its own HTTP calls first.
	 */
	private String sendAdvanced(String phone, Map<String,Object> whatsAppData) throws Exception {
		List<Map<String,Object>> destinations = new ArrayList<Map<String,Object>>();
		Map<String,Object> mapDest = new TreeMap<String, Object>();

		Map<String,Object> mapTo = new TreeMap<String, Object>();
		mapTo.put("phoneNumber", phone);
		mapDest.put("to", mapTo);

		destinations.add(mapDest);

		Map<String,Object> msg = new TreeMap<String, Object>();
		msg.put("scenarioKey", getScenarioKey());
		msg.put("destinations",destinations);
		msg.put("whatsApp", whatsAppData);


		String json = JsonUtils.toJson(msg, true);

		Map<String,String> headers = new TreeMap<String, String>();
		headers.put("Content-Type", "application/json");
		// App authentication is resolved here, before the try, so its failures throw instead of
		// becoming an ERRO: return value.
		headers.put("Authorization", getAppAuthentication());

		try {
			StringBuilder responsePayload = new StringBuilder();
			StringBuilder responseError = new StringBuilder();

			boolean ok = sendData(baseUrl+"/omni/1/advanced", "POST", json, headers, responsePayload, responseError);

			String body="";
			if (ok) {
				body = responsePayload.toString();
			} else {
				body = responseError.toString();
			}

			Map<String, Object> map = new TreeMap<String, Object>();
			JsonUtils.jsonToMap(body, map);

			// Success is decided from the body alone: it needs messages[0].status with a groupName
			// other than REJECTED. For example, groupName PENDING returns that message's
			// messageId.
			ok = false;

			String ret = "Desconhecido.";
			if (map.containsKey("messages")) {
				List<Map<String, Object>> messages = (List<Map<String, Object>>) map.get("messages");
				if (messages.size()>0) {
					Map<String, Object> msgItem = messages.get(0);
					if (msgItem.containsKey("status")) {
						Map<String,Object> status = (Map<String, Object>) msgItem.get("status");
						ok = !"REJECTED".equals(String.valueOf(status.get("groupName")));
						ret = String.valueOf(status.get("description"));
					}
				}
			}

			if (ok) {
				return String.valueOf(((List<Map<String, Object>>) map.get("messages")).get(0).get("messageId"));
			} else {
				// descobre o erro
				if (map.containsKey("requestError")) {
					// requestError may be a map with serviceException, another map, or a plain
					// value; each is turned into text. Without requestError, ret keeps the status
					// description or "Desconhecido.".
					if (map.get("requestError") instanceof Map) {
						Map<String,Object> xerro = (Map<String, Object>) map.get("requestError");
						if (xerro.containsKey("serviceException") && xerro.get("serviceException") instanceof Map) {
							Map<String, Object> service = (Map<String, Object>) xerro.get("serviceException");
							ret = String.valueOf(service.get("text"))+" - "+service.get("messageId");
						} else {
							ret = String.valueOf(xerro);
						}
					} else {
						ret = String.valueOf(map.get("requestError"));
					}

				}

				// Failures are returned rather than thrown, so callers must check the ERRO: prefix
				// to tell them from a message ID.
				return "ERRO:"+ret;
			}

		} catch (IOException e) {
			// Only IOException is turned into an ERRO: return here; other exceptions propagate to
			// the caller.
			e.printStackTrace();
			return "ERRO:"+e.getMessage();
		}

	}

	@Override
	public String getQrCode() {
		return "";
	}

	@Override
	public Map<String, Object> getStatus() {
		Map<String,Object> ret = new TreeMap<String, Object>();
		try {
			// Forces key lookup or creation first, so the reported TOKEN and EXPIRE_AT are
			// current. Other errors are recorded under _ERROR, while an IOException is only
			// printed.
			getAppAuthentication();
			ret.put("SCENARIO_ID", getScenarioKey());
			ret.put("TOKEN", publicApiKey);
			ret.put("EXPIRE_AT", expireAt);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			ret.put("_ERROR", e.getLocalizedMessage());
			e.printStackTrace();
		}

		// ATIVO reflects whether a non-expired key is cached after the attempt above.
		ret.put("ATIVO", getValidAuth());

		return ret;
	}

	/**
	 * Retorna true se tem token e se nao expirou
	 */
	private boolean getValidAuth() {
		return publicApiKey != null && expireAt != null && expireAt.after(new Date());
	}


	@Override
	public Object processReply(Object body) throws Exception {
		String json = readPayload(body);

		// normaliza os campos padrao, mantendo os nomes originais

		Map<String, Object> retorno = new TreeMap<String, Object>();
		JsonUtils.jsonToMap(json, retorno);

		// A payload without results gives a null list, and the loop below throws.
		List<Map<String,Object>> results = (List<Map<String, Object>>) retorno.get("results");

		List<Map<String,Object>> recebidas = new ArrayList<Map<String,Object>>();
		List<Map<String,Object>> confirmacoes = new ArrayList<Map<String,Object>>();

		for (Map<String, Object> result : results) {
			// The two checks are independent, so one result can be both a report and an inbound
			// message. Reports are kept only if they have status or error. SITUACAO is set to
			// ENTREGUE only for the DELIVERED group, so other statuses are added without it.
			if ("WHATSAPP".equals(result.get("channel"))) {
				result.put("ID", result.get("messageId"));
				result.put("DATA_HORA",DateUtils.getDate(result.get("doneAt")));

				if (result.containsKey("status")) {
					if ("DELIVERED".equals(((Map<String,Object>)result.get("status")).get("groupName"))) {
						result.put("SITUACAO", "ENTREGUE");
					}
					confirmacoes.add(result);
				} else if (result.containsKey("error")) {

						result.put("SITUACAO", "ERRO");

						confirmacoes.add(result);
					}
			}

			// Inbound messages are recognised by integrationType WHATSAPP plus a message object;
			// DE_NOME is set only when a contact is present.
			if ("WHATSAPP".equals(result.get("integrationType")) && result.containsKey("message")) {
				Map<String,Object> message = (Map<String, Object>) result.get("message");

				Map<String,Object> contato = (Map<String, Object>) result.get("contact");
				if (contato != null) {
					result.put("DE_NOME", contato.get("name"));
				}
				result.put("ID", result.get("messageId"));
				result.put("DE", result.get("from"));
				result.put("PARA", result.get("to"));
				result.put("DATA_HORA",DateUtils.getDate(result.get("receivedAt")));

				String tipo = String.valueOf(message.get("type"));

				// Image and document messages pass the media URL through as ANEXO instead of
				// downloading the file.
				if ("IMAGE".equals(tipo) || "DOCUMENT".equals(tipo)) {
					result.put("ANEXO", message.get("url"));
					result.put("ANEXO_DESCRICAO", message.get("caption"));
				} else if ("LOCATION".equals(tipo)) {
					// A location becomes LATITUDE and LONGITUDE strings plus a map search link;
					// for example, -23.5 and -46.6 give a link ending in ?q=-23.5,-46.6. Any other
					// type uses message.text.
					String lat = String.valueOf(message.get("latitude"));
					String lng = String.valueOf(message.get("longitude"));

					result.put("LATITUDE", lat);
					result.put("LONGITUDE", lng);
					result.put("CONTEUDO", "https://www.google.com.br/maps/?q="+lat+","+lng);
				} else {
					result.put("CONTEUDO", message.get("text"));
				}

				recebidas.add(result);
			} 
		}

		retorno.put("CONFIRMACOES", confirmacoes); 
		retorno.put("MENSAGENS_RECEBIDAS", recebidas); 

		return retorno;
	}


	@Override
	public String sendFile(String phone, Object anexo, Object tipo,
			String descricao, String otherFields) throws Exception {
		Map<String,Object> texto = new TreeMap<String, Object>();
		texto.put("text",descricao);

		// The attachment is turned into a URL by the inherited getFileURL. The MIME type derived
		// from that URL picks imageUrl, audioUrl or fileUrl, and the description goes in as text.
		String url = getFileURL(anexo);
		String mtype = getMimeType(url);
		if (mtype.startsWith("image/")) {
			texto.put("imageUrl", url); 
		} else if (mtype.startsWith("audio/")) {
			texto.put("audioUrl", url); 
		} else {
			texto.put("fileUrl", url); 
		}

		return sendAdvanced(phone, texto);
	}


	@Override
	public String sendMessageTemplate(String phone, Map<String,Object> templateParameters, List<Object> templateMessage
			) throws Exception {
		String template = (String) templateParameters.get("TEMPLATE");
		String namespace = (String) templateParameters.get("NAMESPACE");
		// The defaults pt_BR and fallback apply only when the key is absent; a key present with a
		// null value passes null on.
		String lang = templateParameters.containsKey("LINGUAGEM") ? (String) templateParameters.get("LINGUAGEM") : "pt_BR";
		String language_policy = templateParameters.containsKey("POLITICA_LINGUAGEM") ? (String) templateParameters.get("POLITICA_LINGUAGEM") : "fallback";
		Map<String,Object> whpp = new TreeMap<String, Object>();
		whpp.put("templateName", template);
		whpp.put("templateNamespace", namespace);
		// A null templateMessage becomes an empty list, so templateData is always an array.
		whpp.put("templateData", templateMessage == null ? new ArrayList<Object>() : templateMessage);
		whpp.put("language", lang);
		whpp.put("policy", language_policy);
		return sendAdvanced(phone, whpp);
	}


	@Override
	public final boolean isTrial() {
		if (_trial) {
			_trial=!Authorization.hasAuth("CHAT", "INFOBIP.COM", "2021-01-04");
		}
		return _trial;
	}

	public static boolean isCompatible(String type) {
		return "infobip.com".equalsIgnoreCase(type);
	}

	@Override
	protected boolean sendData(String url, String method, String json,
			Map<String,String> headers, StringBuilder responsePayload, StringBuilder responseError) throws Exception {
		String host = url.replace("https://", "");
		host = host.substring(0,host.indexOf("/"));

		String uri = url.replace("https://", "");
		uri = uri.substring(uri.indexOf("/"));

		if (ChatProxy.DEBUG) {
			System.out.println("URL: "+uri);
			System.out.println(json);
			System.out.println("---------");
		}

		try {
			// GET requests pass a null body.
			Object[] resposta = HTTPSClient.call2(host, method, uri, headers, json == null ? null : json.getBytes(StandardCharsets.UTF_8));
			String out = (String)resposta[0];
			Map<String,Object> responseHeaders = (Map<String, Object>) resposta[1];

			Integer httpCode=0;
			if (responseHeaders !=null && responseHeaders.containsKey("HTTP_STATUS")) {
				// The status is read up to its first space, so "201 Created" gives 201. Without
				// that header the code stays 0 and the call counts as failed.
				httpCode = Integer.valueOf(String.valueOf(responseHeaders.get("HTTP_STATUS")).split(" ")[0]);
			}

			if (ChatProxy.DEBUG) {
				System.out.println("HTTP STATUS: "+httpCode);
				System.out.println(out);
			}

			// Only 2xx counts as success. Error bodies go to responseError, which is why callers
			// parse responseError when this returns false.
			boolean ok = (httpCode>=200 && httpCode<=299);

			if (ok) {
				responsePayload.append(out);
			} else {
				responseError.append(out);
			}

			return ok;
		} catch (IOException e) {
			e.printStackTrace();
			// On a network error the message is put in responseError and false is returned.
			responseError.append(e.getLocalizedMessage());
		}

		return false;
	}
}
