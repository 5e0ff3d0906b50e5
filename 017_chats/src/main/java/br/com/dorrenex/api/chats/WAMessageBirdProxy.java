/*
 * Connects the generic chat proxy to the MessageBird WhatsApp Conversations API over HTTPS. `init`
 * picks the sandbox or production base URL, reads the number, channel and access key, and then
 * makes sure a webhook is registered, so it must run before any other call. Outgoing text, media
 * and template messages are turned into JSON maps and sent through `sendData`, which all network
 * calls share. `sendAdvanced` reuses a cached, unexpired conversation for the recipient when it
 * can and falls back to the plain send endpoint when it can't. Incoming webhook payloads are
 * converted by `processReply` into the uppercase keyed maps the rest of the program reads, and
 * `get` keeps one shared instance per non-empty id.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.httpsutils.HTTPSClient;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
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
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * API oficial WhatsApp MessageBird.com
 * 	
 * *************************************
 * <table>
 * 	<tr><th>Dígitos</th>	<th>Descrição</th>									</tr>
 * <tr>
 * 	<tr valign="top">
 * 		<td><b>UID</b></td>		<td>Representa o número do WhastApp (from). 	Exemplo: <i>5521999990000</i>. 	</td>
 * 	</tr>
 * 	<tr valign="top">
 * 		<td><b>INSTANCIA</b></td>	<td>Canal de acesso à API (channelId). 	Exemplo: <i>YOUR_CHANNEL_ID</i>. 	</td>
 * 	</tr>
 * 	<tr valign="top">
 * 		<td><b>PASSWORD</b></td>	<td>Senha de autenticação do portal (Authentication). 	Exemplo: <i>YOUR_ACCESS_KEY</i>. 	</td>
 * 	</tr>
 * 	<tr valign="top">
 * 		<td><b>WEBHOOK</b></td>		<td>URL de recepção (GET/POST) das mensagens no padrão JSON (application/json). 	Exemplo: <i>http://meu.host.example:8080/webhook</i>. 	</td>
 * 	</tr>
 * 	<tr valign="top">
 * 		<td><b>SANDBOX</b></td>		<td>Ambiente de teste do sistema. 	Exemplo: <i>true ou false</i>. 	</td>
 * 	</tr>
 * </table>
 */
public class WAMessageBirdProxy extends ChatProxy {
	/**
	 * Both events are sent in every webhook `initWebhook` creates, so the webhook receives new
	 * messages and status updates, though `processReply` only acts on `message.created`.
	 */
	private final static String[] EVENTS_ALL =new String[] {"message.created","message.updated"};
	
	/**
	 * Cache of conversations keyed by the digit-only recipient number; `getConversation` fills it
	 * and drops entries that have expired.
	 */
	private Map<String, List<Conversation>> conversations = new ConcurrentHashMap<String, List<Conversation>>();
	
	private static final long serialVersionUID = 1L;
	private final static String KEY_PASSWORD="PASSWORD";
	
	private String whathsAppNumber;
	private String channelID;
	/**
	 * Stays null until `init` runs, so every URL built from it needs `init` first.
	 */
	private String baseUrl=null;
	/**
	 * Sent unchanged as the Authorization header in `sendData`, after `init` has added the
	 * required prefix.
	 */
	private String authorizationAccessKey;
	
	private boolean _trial;
	
	/*
	 * FÁBRICA
	 */
	private static Map<String, WAMessageBirdProxy> _instances = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Protected so that callers go through `get`, which shares one instance per id.
	 */
	protected WAMessageBirdProxy(String id) {
		super(id);
	}
	
	@Override
	public void init(Map<String, Object> options) throws Exception {
		super.init(options);
		
		// `baseUrl` is chosen first because `initWebhook` and every send method build their URLs
		// from it.
		if (getBool(options, "SANDBOX", false)) {
			baseUrl = "https://whatsapp-sandbox.messagebird.com/v1/";
		}else {
			baseUrl = "https://conversations.messagebird.com/v1/";
		}
		
		whathsAppNumber = getStringObg(options, "UID", "Informe o número do WhatsApp de envio 'UID'.");
		channelID = getStringObg(options, "INSTANCIA", "Informe o canal (Channel ID) da sua conta no parâmetro 'INSTANCIA'.");
		authorizationAccessKey = getStringObg(options, KEY_PASSWORD, "Informe a senha ('AccessKey') de acesso '" + KEY_PASSWORD + "'.");
		// Adds the scheme prefix only when it is missing, so both "abc" and "AccessKey abc" end up
		// as "AccessKey abc" and are never prefixed twice.
		if (!authorizationAccessKey.startsWith("AccessKey ")) {
			authorizationAccessKey = "AccessKey " + authorizationAccessKey;
		}
		
		// Runs last, since the webhook request needs `baseUrl`, `channelID` and the access key set
		// above.
		initWebhook((String)options.get("WEBHOOK"));
	}
	
	/**
	 * Lists the existing webhooks first, so an unchanged URL is not registered a second time when
	 * `init` runs again. A failed GET or POST goes to `showException`, which always throws, while
	 * an IOException is only printed.
	 */
	@SuppressWarnings("unchecked")
	/**
	 * Registra o webhook de recepção, caso ainda não exista.
	 * 
	 * @param webhookURL
	 * @throws L2Exception
	 * @throws Exception
	 */
	private void initWebhook(String webhookURL) throws L2Exception, Exception {
		try {
			StringBuilder response = new StringBuilder();
			StringBuilder errors = new StringBuilder();
			Map<String, Object> res = new TreeMap<>();
			if (sendData(baseUrl + "webhooks", "GET", null, response, errors)) {
				String respStr = response.toString();
				
				// An empty 2xx body can't be parsed, so it is treated as a failed start.
				if (StrUtils.isNullOrEmpty(respStr)) {
					throw new L2Exception("Falha ao tentar iniciar a comunicação com o servidor.");
				}
				if (!JsonUtils.jsonToMap(respStr, res)) {
					throw new L2Exception("Falha ao tentar ler a resposta: " + respStr);
				}
				
				// A response without an "items" key counts as zero webhooks and is not an error.
				List<Map<String, Object>> items = (List<Map<String, Object>>)res.get("items");
				if (items == null) {
					items = new ArrayList<>();
				}
				int total = items.size();
				
				JsonUtils.jsonToMap(respStr, res);
				
				if (!StrUtils.isNullOrEmpty(webhookURL)) {
					for (Map<String, Object> item : items) {
						// A match on the exact URL string only; a URL that differs only by a
						// trailing slash is registered again.
						if (webhookURL.equals(item.get("url"))) {
							return;
						}
					}
					
					Map<String, Object> data = new TreeMap<>();
					
					data.put("events", EVENTS_ALL);
					data.put("channelId", channelID);
					data.put("url", webhookURL);
					
					StringBuilder responseCreate = new StringBuilder();
					StringBuilder errorsCreate = new StringBuilder();
					if (sendData(baseUrl + "webhooks", "POST", JsonUtils.toJson(data), responseCreate, errorsCreate)) {
						System.out.println(responseCreate.toString());
					} else {
						showException(errorsCreate);
					}
				} else if (total == 0) {
					throw new L2Exception("Nenhum WEBHOOK configurado. Informe a URL de recepção das mensagens no parâmetro WEBHOOK para permitir a comunicação em duas vias (envio/recepção).");
				}
			} else {
				showException(errors);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns an error body into an L2Exception message and always throws. Two JSON shapes are read,
	 * "StatusCode"/"Message" and "code"/"message"; an empty or non-JSON body gives
	 * "Desconhecido.".
	 */
	@SuppressWarnings("unchecked")
	private void showException(StringBuilder errors) throws L2Exception {
		Map<String, Object> res = new TreeMap<>();
		
		String errStr = errors.toString();
		
		String msg = "Desconhecido.";
		if (!StrUtils.isNullOrEmpty(errStr) && JsonUtils.jsonToMap(errStr, res)) {
			
			if (res.containsKey("StatusCode")) {
				msg = String.valueOf(res.get("StatusCode")) + " - " + String.valueOf(res.get("Message"));
				
			} else if (res.containsKey("code")) {
				msg = String.valueOf(res.get("code")) + " - " + String.valueOf(res.get("message"));
				
			}
		}
		throw new L2Exception(msg);
	}

	@Override
	public List<Map<String, Object>> getMessages(Object params) {
		return new ArrayList<>();
	}
	
	/**
	 * Media is sent with the same url/caption map under a key that matches the MIME type. For
	 * example, ".mp3" type "audio/mpeg" gives type "audio", and anything matching none of image,
	 * audio or video falls back to "file".
	 */
	@Override
	public String sendFile(String to, Object file, Object solicitante, String caption, String text)throws Exception {
		Map<String, Object> data = new TreeMap<>();
		Map<String, Object> content = new TreeMap<>();
		Map<String, Object> image = new TreeMap<>();
		
		// Text and caption fill each other: with only a caption, both become the caption; with
		// only text, both become the text.
		if (!StrUtils.isNullOrEmpty(caption) && StrUtils.isNullOrEmpty(text)) {
			text = caption;
		}
		if (StrUtils.isNullOrEmpty(caption)) {
			caption = text;
		}
		content.put("text", text);
		
		String url = getFileURL(file);
		image.put("url", url);
		image.put("caption", caption);
		
		String mime = getMimeType(url);
		if (mime.contains("image")) {
			data.put("type", "image");
			content.put("image", image);
			
		} else if (mime.contains("audio")) {
			data.put("type", "audio");
			content.put("audio", image);
			
		} else if (mime.contains("video")) {
			data.put("type", "video");
			content.put("video", image);
			
		} else {
			data.put("type", "file");
			content.put("file", image);
			
		}
		
		data.put("content", content);
				
		return sendAdvanced(to, data);
	}
	
	@Override
	public String sendMessage(String to, String msg)throws Exception {
		/**
		 * {
		 *	  "type": "text",
		 *	  "content": { "text": "Hi, I'd like to style my text with URLs." }
		 *	}
		 */
		Map<String, Object> data = new TreeMap<>();
		data.put("type", "text");
		Map<String, Object> content = new TreeMap<>();
		content.put("text", msg);
		data.put("content", content);
		
		return sendAdvanced(to, data);
	}

	/**
	 * Returns the message id from the response, null when a 2xx body has no usable JSON, or a
	 * string starting with "ERRO:" on HTTP or I/O failure; only exceptions from other steps reach
	 * the caller.
	 */
	private String sendAdvanced(String to, Map<String, Object> data) throws Exception {
		String msgID=null;
		
		// Values of 32 or more characters are taken as conversation ids and passed through
		// unchanged; shorter ones are reduced by `formatNumber` before the cache lookup.
		String msisdn = to != null && to.length() >= 32 ? to : formatNumber(to);
		String conversationId = getConversation(msisdn, true);
		
		String urlSend;
		// With no active conversation the message goes to the generic send endpoint and needs
		// "to". Otherwise it is posted into the conversation, which already knows the recipient.
		if (StrUtils.isNullOrEmpty(conversationId)) {
			data.put("to", msisdn);
			urlSend = baseUrl + "send";
		} else {
			urlSend = baseUrl + String.format("conversations/%s/messages", conversationId);
		}
		// The channel is set as sender on both paths so the API sends from the configured channel.
		data.put("from", channelID);
		String json = JsonUtils.toJson(data, true);
		
		try {
			StringBuilder response = new StringBuilder();
			StringBuilder errors = new StringBuilder();
			Map<String, Object> res = new TreeMap<>();
			if (sendData(urlSend, "POST", json, response, errors)) {
				
				String respStr = response.toString();
				if (!StrUtils.isNullOrEmpty(respStr) && JsonUtils.jsonToMap(respStr, res)) {
					msgID = (String) res.get("id");
				}
				
				return msgID;
			} else {
				String msg = "Desconhecido.";
				String errStr = errors.toString();
				// The parse result is ignored, so when the error body is not JSON both values
				// print as "null".
				JsonUtils.jsonToMap(errStr, res);
				msg = String.valueOf(res.get("StatusCode")) + " - " + String.valueOf(res.get("Message"));
				
				return "ERRO:" + msg;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return "ERRO:" + ioe.getMessage();
		}
	}

	/**
	 * Synchronized because it reads and changes the shared cache and may refresh it over the
	 * network. When `insert` is true and the cache misses, it fetches the conversation list once
	 * and then calls itself with `insert` false, so the recursion stops after one level.
	 */
	@SuppressWarnings("unchecked")
	private synchronized String getConversation(String msisdn, boolean insert) {
		if (msisdn.length() >= 32) {
			/*
			 * É o ID da conversa
			 */
			return msisdn;
		}
		List<Conversation> list = conversations.get(msisdn);
		if (list != null) {
			// Walks newest to oldest and returns the first unexpired entry. Removing the expired
			// item at i leaves the lower indices still to be visited unchanged.
			for (int i = list.size() - 1; i >= 0; i--) {
				Conversation item = list.get(i);
				if (!item.hasExpired()) {
					return item.id;
				}
				list.remove(i);
			}
		}
		
		if (!insert) {
			return null;
		}
		
		try {
			StringBuilder response = new StringBuilder();
			StringBuilder errors = new StringBuilder();
			Map<String, Object> res = new TreeMap<>();
			if (sendData(baseUrl + "conversations", "GET", null, response, errors)) {
				String respStr = response.toString();
				if (!StrUtils.isNullOrEmpty(respStr)) {
					JsonUtils.jsonToMap(respStr, res);
					
					List<Map<String, Object>> items = (List<Map<String, Object>>)res.get("items");
					// Fills the cache for every number in the response, not just the one asked
					// for, so later sends to those numbers need no fetch.
					for (Map<String, Object> item : items) {
						String id = (String)item.get("id");
						
						Map<String, Object> contact = (Map<String, Object>)item.get("contact");
						String cMsisdn = String.valueOf(contact.get("msisdn"));
						
						String status = (String)item.get("status");
						Date lastReceivedDatetime = DateUtils.getDate(item.get("lastReceivedDatetime"));
						Date createdDatetime = DateUtils.getDate(item.get("createdDatetime"));
						
						String lastUsedChannelId = (String)item.get("lastUsedChannelId");
						// Conversations last used on another channel are skipped, because sending
						// into them would use the wrong sender.
						if (!channelID.equals(lastUsedChannelId)) {
							System.out.println(String.format("Conversa (%s) do número (%s) de outro canal (%s).", id, cMsisdn, lastUsedChannelId));
							continue;
						}
						
						// Only active conversations are cached. An id already in a number's list
						// is replaced in place, so repeated refreshes never add it twice.
						if ("active".equals(status)) {
							list = conversations.get(cMsisdn);
							int index = -1;
							if (list != null) {
								for (int i = list.size() - 1; i >= 0; i--) {
									if (Objects.equals(list.get(i).id, id)) {
										index = i;
										break;
									}
								}
							} else {
								list = new ArrayList<>();
								conversations.put(cMsisdn, list);
							}
							Conversation conversation = new Conversation(id, cMsisdn, status, lastReceivedDatetime, createdDatetime, lastUsedChannelId);
							if (index == -1) {
								list.add(conversation);
							} else {
								list.set(index, conversation);
							}
						}
					}
					
				}
				
				// Reads back from the refreshed cache; null here means the number has no active
				// conversation on this channel.
				return getConversation(msisdn, false);
			} else {
				System.out.println(errors.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public String getQrCode() {
		return "";
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getStatus() {
		/**
		 * {
		 * 	  "payment": "prepaid",
		 * 	  "type": "EUR",
		 * 	  "amount": 199999100
		 * 	}
		 */
		boolean up=false;
		StringBuilder sbDescription = new StringBuilder();
		Map<String, Object> res = new TreeMap<>();
		
		try {
			StringBuilder response = new StringBuilder();
			StringBuilder errors = new StringBuilder();
			if (sendData("https://rest.messagebird.com/balance", "GET", null, response, errors)) {
				String respStr = response.toString();
				if (!StrUtils.isNullOrEmpty(respStr) && JsonUtils.jsonToMap(respStr, res)) {
					sbDescription.append("Ativo").append(", ");
					
					String payment = (String) res.get("payment");
					if ("prepaid".equals(payment)) {
						sbDescription.append("pré-pago");
					} else if ("postpaid".equals(payment)) {
						sbDescription.append("pós-pago");
					} else {
						sbDescription.append(payment);
					}
					
					Number amountN = (Number) res.get("amount");
					// The amount is divided by 100 before formatting: 199999100 becomes 1999991.00
					// and 12345 becomes 123.45.
					Double amount = amountN.doubleValue() / 100d;
					String type = String.valueOf(res.get("type")).toUpperCase();
					
					sbDescription.append(". Saldo ").append("$ ").append(String.format("%3.2f", amount)).append(" em ").append(type).append(".");
					
					up = true;
				} else {
					sbDescription.append("Falha na resposta do servidor. ").append("\n");
					sbDescription.append(respStr);
				}
			} else {
				sbDescription.append("Falha na comunicação com o servidor. ").append("\n");
				sbDescription.append(errors.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Any failure, including exceptions caught above, adds the "Sem acesso." suffix to
		// whatever description was collected.
		if (!up) {
			sbDescription.append("Sem acesso.");
		}
		
		res.put("DESCRICAO", sbDescription.toString());
		res.put("ATIVO", up);
		
		return res;
	}
	
	/**
	 * Returns a map with two lists that always exist: CONFIRMACOES for messages this channel sent
	 * and MENSAGENS_RECEBIDAS for inbound ones. A payload without "type", any event other than
	 * "message.created", or a message from another channel gives both lists empty.
	 */
	@Override
	/**
	 * Receção das mensagens do webhook.
	 * 
	 *  Lista dos eventos tratados
	 *  		message.created
	 *  
	 *  Estados das mensagens
	 *  		sent, delivered, received - ENTREGUE
	 *			read - VISUALIZADA
	 *			failed, deleted, unsupported - ERRO
	 */
	public Object processReply(Object objReply) throws Exception {
		String sRetorno = readPayload(objReply);

		//-------------------------------------------------------
		// Recuperando o registro JSON do retorno da API
		//-------------------------------------------------------
		Map<String, Object> retorno = new TreeMap<>();
		JsonUtils.jsonToMap(sRetorno, retorno);

		List<Map<String, Object>> novasMensagens = new ArrayList<>();
		List<Map<String, Object>> confirmarEnvio = new ArrayList<>();
		Map<String, Object> res = new TreeMap<>();
		res.put("CONFIRMACOES", confirmarEnvio);
		res.put("MENSAGENS_RECEBIDAS", novasMensagens);
		
		String eventName = retorno.containsKey("type") ? (String) retorno.get("type") : null;
		if (eventName == null) {
			return res;
		}
		
		if ("message.created".equals(eventName)) {
			Map<String, Object> message = (Map<String, Object>)retorno.get("message");
			
			Object evChannelId = message.get("channelId");
			if (!channelID.equals(evChannelId)) {
				System.out.println(String.format("Mensagem do canal \"%s\" não é a mesma do atual \"%s\".", evChannelId, channelID));
				return res;
			}
			
			// The original message map is enriched in place, so callers get the API fields next to
			// the uppercase keys ID, DATA_HORA, CONTEUDO, SITUACAO, DE and PARA.
			message.put("ID", message.get("id"));
			message.put("DATA_HORA", message.get("createdDatetime"));
			
			Map<String, Object> content = (Map<String, Object>)message.get("content");
			String msgType = String.valueOf(message.get("type"));
			
			if ("text".equals(msgType)) {
				message.put("CONTEUDO", content.get("text"));
				
			} else if (msgType.startsWith("location")) {
				Map<String, Object> location = (Map<String, Object>)content.get("location");
				String latitude = String.valueOf(location.get("latitude"));
				String longitude = String.valueOf(location.get("longitude"));
				message.put("LATITUDE", latitude);
				message.put("LONGITUDE", longitude);
				message.put("CONTEUDO", "https://www.google.com.br/maps/?q=" + latitude + "," + longitude 
						+ "\n" 
						+ "Latitude: " + latitude + ", Longitude: " + longitude);
				
			} else if (msgType.startsWith("image")) {
				Map<String, Object> media = (Map<String, Object>)content.get("image");
				message.put("CONTEUDO", media.get("caption"));
				message.put("ANEXO", media.get("url"));
				message.put("ANEXO_DESCRICAO", media.get("caption"));
				
			} else if (msgType.startsWith("file")) {
				Map<String, Object> media = (Map<String, Object>)content.get("file");
				message.put("CONTEUDO", media.get("caption"));
				message.put("ANEXO", media.get("url"));
				message.put("ANEXO_DESCRICAO", media.get("caption"));
				
			} else if (msgType.startsWith("audio")) {
				Map<String, Object> media = (Map<String, Object>)content.get("audio");
				message.put("CONTEUDO", media.get("caption"));
				message.put("ANEXO", media.get("url"));
				message.put("ANEXO_DESCRICAO", media.get("caption"));
				
			} else if (msgType.startsWith("video")) {
				Map<String, Object> media = (Map<String, Object>)content.get("video");
				message.put("CONTEUDO", media.get("caption"));
				message.put("ANEXO", media.get("url"));
				message.put("ANEXO_DESCRICAO", media.get("caption"));
				
			} else {
				message.put("CONTEUDO", content);
			}
			
			// Statuses outside the listed ones, and a missing status, are stored in SITUACAO
			// unchanged.
			String stt = (String)message.get("status");
			if ("delivered".equalsIgnoreCase(stt)) {
				stt = "ENTREGUE";
			} else if ("sent".equalsIgnoreCase(stt)) {
				stt = "ENTREGUE";
			} else if ("received".equalsIgnoreCase(stt)) {
				stt = "ENTREGUE";
			} else if ("read".equalsIgnoreCase(stt)) {
				stt = "VISUALIZADA";
			} else if ("failed".equalsIgnoreCase(stt)) {
				stt = "ERRO";
				message.put("ERRO", "Falhou.");
			} else if ("unsupported".equalsIgnoreCase(stt)) {
				stt = "ERRO";
				message.put("ERRO", "Não suportada.");
			} else if ("deleted".equalsIgnoreCase(stt)) {
				stt = "ERRO";
				message.put("ERRO", "Deletada.");
			}
			message.put("SITUACAO", stt);
			
			String direction = message.containsKey("direction") ? (String) message.get("direction") : null;
			String conversationId = (String)message.get("conversationId");
			String from = (String)message.get("from");
			String to = (String)message.get("to");
			
			// "received" means the contact wrote to this number, so DE is the sender and PARA is
			// the configured number. "sent" is the reverse, and any other direction is left out of
			// both lists.
			if ("received".equals(direction)) {
				message.put("PARA", whathsAppNumber);
				message.put("DE", from);
				novasMensagens.add(message);
				
			} else if ("sent".equals(direction)) {
				message.put("PARA", to);
				message.put("DE", whathsAppNumber);
				confirmarEnvio.add(message);
			}
		}
		
		return res;
	}

	/**
	 * Starts a conversation from a template and returns the new conversation id, or an "ERRO:"
	 * string. The language defaults to pt_BR with the "fallback" policy when the API record has no
	 * LINGUAGEM or POLITICA_LINGUAGEM.
	 */
	@Override
	public String sendMessageTemplate(String to, Map<String, Object> regApi, List<Object> params) throws Exception {
		String templateName = (String) regApi.get("TEMPLATE");
		String namespace = (String) regApi.get("NAMESPACE");
		String lang = regApi.containsKey("LINGUAGEM") ? (String) regApi.get("LINGUAGEM") : "pt_BR";
		String langPolExpl = regApi.containsKey("POLITICA_LINGUAGEM") ? (String) regApi.get("POLITICA_LINGUAGEM") : "fallback";

		//-------------------------------------------------------
		// Preparando/reservando os campos padrões
		//-------------------------------------------------------

		Map<String, Object> contentBody = new TreeMap<>();

		contentBody.put("to", formatNumber(to));
		contentBody.put("type","hsm");
		contentBody.put("channelId", channelID);
		
		Map<String, Object> content = new TreeMap<>();
		Map<String, Object> hsm = new TreeMap<>();
		hsm.put("namespace", namespace);
		hsm.put("templateName", templateName);
		
		Map<String, Object> language = new TreeMap<>();
		language.put("policy", langPolExpl);
		language.put("code", lang);
		hsm.put("language", language);
		
		List<Map<String, String>> components = new ArrayList<>();
		
		// Each parameter becomes a {"default": text} entry in order, so ["Ana", 3] gives two
		// entries, "Ana" then "3". A null list sends an empty params array.
		if (params != null) {
			for (Object param : params) {
				Map<String, String> itemVal = new TreeMap<>();
				itemVal.put("default", String.valueOf(param));
				components.add(itemVal);
			}
		}
		hsm.put("params", components);
		content.put("hsm", hsm);
		contentBody.put("content", content);
		
		//-------------------------------------------------------
		// Prepara o Corpo do registro
		//-------------------------------------------------------
		String dataBody = JsonUtils.toJson(contentBody, true);

		//-------------------------------------------------------
		// Enviar a requisição para a API
		//-------------------------------------------------------
		try {
			StringBuilder response = new StringBuilder();
			StringBuilder errors = new StringBuilder();
			Map<String, Object> res = new TreeMap<>();
			if (sendData(baseUrl + "conversations/start", "POST", dataBody, response, errors)) {
				String respStr = response.toString();
				if (!StrUtils.isNullOrEmpty(respStr) && JsonUtils.jsonToMap(respStr, res)) {
					return (String) res.get("id");
				}
				return "ERRO:" + respStr;
			} else {
				String msg = "Desconhecido.";
				String errStr = errors.toString();
				JsonUtils.jsonToMap(errStr, res);
				// Template errors are read from "code"/"description", not the
				// "StatusCode"/"Message" pair used in `sendAdvanced`.
				msg = String.valueOf(res.get("code")) + " - " + String.valueOf(res.get("description"));
				
				return "ERRO:" + msg;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return "ERRO:" + ioe.getMessage();
		}
	}

	private String formatNumber(String msisdn) {
		return StrUtils.somenteNumeros(msisdn);
	}
	
	@Override
	public final boolean isTrial() {
		// Authorization is checked only while the flag is true; once it turns false it stays false
		// for this instance.
		if (_trial) {
			_trial = !Authorization.hasAuth("CHAT", "WHATSAPP", "2021-01-04");
		}
		return _trial;
	}

	public static boolean isCompatible(String provider) {
		return "messagebird".equalsIgnoreCase(provider) || "messagebird.com".equalsIgnoreCase(provider);
	}
	
	/**
	 * Every API request goes through here. It returns true and appends the body to `sbRetorno`
	 * only for HTTP 2xx; otherwise the body, or the I/O error text, goes to `sbLastError`. Callers
	 * must pass empty builders because both are appended to, not replaced.
	 */
	@SuppressWarnings("unchecked")
	private boolean sendData(String urlStr, String httpMethod, String content, StringBuilder sbRetorno, 
			StringBuilder sbLastError) throws Exception {
		
		if (DEBUG) {
			System.out.println("URL: " + urlStr);
			System.out.println("METHOD: " + httpMethod);
			System.out.println(content);
			System.out.println("---------");
			
			// The header value is masked so that debug output never prints the key.
			System.out.println("Authorization: AccessKey ****");
			System.out.println("---------");
		}
		
		Map<String, String> headers = new TreeMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("Authorization", authorizationAccessKey);
        
        String wth = urlStr.replace("https://", "");
        String host = wth.substring(0, wth.indexOf("/"));
        String path = wth.substring(wth.indexOf("/"));
        
        try {
			Object[] result = HTTPSClient.call2(host, httpMethod, path, headers, content == null ? null : content.getBytes(StandardCharsets.UTF_8));
			
			String respStr = (String) result[0];
			Map<String, Object> respHeader = (Map<String, Object>) result[1];
			
			int respCode= 0;
			if (respHeader != null && respHeader.containsKey("HTTP_STATUS")) {
				// The status header holds the code first, so "200 OK" gives 200. A missing header
				// leaves 0, which is handled as a failure.
				respCode = Integer.parseInt(String.valueOf(respHeader.get("HTTP_STATUS")).split(" ")[0]);
			} 
			
			if (DEBUG) {
				System.out.println("HTTP STATUS: " + respCode);
				System.out.println(respStr);
			}

			if (respCode >= 200 && respCode <= 299) {
				sbRetorno.append(respStr);
				return true;
			} else {
				sbLastError.append(respStr);
				return false;
			}
        } catch (IOException ioe) {
			ioe.printStackTrace();
			sbLastError.append(ioe.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * A null or empty id gets a new instance that is never cached. Any other id returns the single
	 * shared instance, created inside the lock so that two threads can't create two.
	 */
	public static ChatProxy get(String id) {
		if (StrUtils.isNullOrEmpty(id)) {
			return new WAMessageBirdProxy(id);
		}
		
		WAMessageBirdProxy p;
		synchronized (_instances) {
			p = _instances.get(id);
			if (p == null) {
				p = new WAMessageBirdProxy(id);
				_instances.put(id, p);
			}
		}
		
		return p;
	}
	
	/**
	 * One cached API conversation, used by `getConversation` to decide whether messages can still
	 * be posted into it.
	 */
	private class Conversation {
		String id;
		String msisdn;
		String status;
		Date lastReceivedDatetime;
		Date createdDatetime;
		Date expirationDatetime;
		String lastUsedChannelId;
		
		private Conversation(String id, String msisdn, String status, Date lastReceivedDatetime, Date createdDatetime, String lastUsedChannelId) {
			this.id = id;
			this.msisdn = msisdn;
			this.status = status;
			this.lastReceivedDatetime = lastReceivedDatetime;
			this.createdDatetime = createdDatetime;
			
			// A conversa expira 24 horas após a última mensagem recebida
			this.expirationDatetime = new Date(lastReceivedDatetime.getTime() + 24 * 60 * 60_000);
			this.lastUsedChannelId = lastUsedChannelId;
		}
		
		/**
		 * Compared with the current clock on each call, so an entry can expire while it sits in
		 * the cache.
		 */
		public boolean hasExpired() {
			return expirationDatetime.before(new Date());
		}
	}
}
