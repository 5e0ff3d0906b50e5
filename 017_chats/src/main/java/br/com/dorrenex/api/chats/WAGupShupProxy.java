/*
 * Links one chat channel to WhatsApp through the GupShup HTTP API. It sends text, files and
 * templates, reports account status, and turns incoming webhook calls into lists of received
 * messages and delivery confirmations. Instances are cached per id by get, and init must run
 * before sending because it loads the number, the apikey and the callback URL, then calls
 * getStatus, which may fill in or clear the app name used for opt-in, media and template listing.
 * Every outgoing request goes through sendData, using headers from getHeaders. Two static maps are
 * shared by all instances. conversations redirects a number to the one the contact actually writes
 * from. messagesInQueue keeps sent form data by message id, so processReply can resend it to an
 * alternate number when a routing-failure event arrives.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.httpsutils.HTTPSClient;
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
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds one account's credentials and its opt-in list. The routing and resend maps are static, so
 * every account in the JVM shares them.
 */
public class WAGupShupProxy extends ChatProxy {
	private static final long			serialVersionUID	= 1L;
	/**
	 * Maps a digits-only number to the number sends should really go to. processReply fills it
	 * from inbound messages, tryAlternativePhoneNumber fills it after a successful alternate send,
	 * and formatNumber reads it on every send.
	 */
	private static Map<String, String>	conversations		= new ConcurrentHashMap<>();

	/**
	 * Cache for get, keyed by id. Each non-empty id resolves to a single instance for the life of
	 * the JVM.
	 */
	private static Map<String, WAGupShupProxy>					_instances		= Collections.synchronizedMap(new HashMap<String, WAGupShupProxy>());													//$NON-NLS-1$
	/**
	 * Form data of sent messages keyed by the message id the API returned. An entry is added only
	 * for Brazil mobile numbers with no conversation entry yet, and it is removed when
	 * reenviarMensagem takes it.
	 */
	private static Map<String, Map<String, Object>>	messagesInQueue	= new ConcurrentHashMap<>();															//$NON-NLS-1$

	/**
	 * Starts as true and is not reassigned in this class, so both send paths check it before
	 * opting in.
	 */
	private boolean						autoOptIn			= true;
	/**
	 * Only ever moves from true to false, through isTrial.
	 */
	private boolean									_trial;
	private String									whatsAppAppName;
	private String									whatsAppNumber;
	private String									authorizationApiKey;
	private String									callbackUrl;
	/**
	 * Numbers this instance has opted in successfully, so doOptIn posts at most once per number
	 * unless the post fails.
	 */
	private List<String>						optIns				= new ArrayList<>();
	/**
	 * When true, sendFile sends uploaded files as a text link instead of a media payload.
	 */
	private boolean									sandBoxed;

	/**
	 * sendMessageTemplate runs find() with this pattern to decide between sending a stored
	 * template by id and building text locally.
	 */
	private static final Pattern	UUID_REGEX		= Pattern.compile("");

	/**
	 * Protected so instances are normally obtained through get, which caches them per id.
	 */
	protected WAGupShupProxy(String pId) {
		super(pId);
	}

	/**
	 * UID and PASSWORD are read with getStringObg, together with the message shown when they are
	 * missing. WEBHOOK, INSTANCIA and SANDBOX are optional, and SANDBOX defaults to false.
	 */
	@Override
	public void init(Map<String, Object> pCredentials) throws Exception {
		super.init(pCredentials);
		whatsAppNumber = getStringObg(pCredentials, "UID", "Informe o número do WhatsApp de envio 'UID'."); //$NON-NLS-1$; //$NON-NLS-2$
		authorizationApiKey = getStringObg(pCredentials, "PASSWORD", "Informe a senha ('apikey') de acesso 'PASSWORD'."); //$NON-NLS-1$; //$NON-NLS-2$
		callbackUrl = (String) pCredentials.get("WEBHOOK"); //$NON-NLS-1$
		sandBoxed = getBool(pCredentials, "SANDBOX", false); //$NON-NLS-1$
		whatsAppAppName = (String) pCredentials.get("INSTANCIA");
		// Runs last because it needs the apikey and callback URL just loaded, and it may replace
		// whatsAppAppName.
		getStatus();
	}

	/**
	 * Returns an empty list, since inbound traffic reaches this class only through processReply.
	 */
	@Override
	public List<Map<String, Object>> getMessages(Object pToken) {
		return new ArrayList<>();
	}

	@Override
	public String sendFile(String pTo, Object pFile, Object pContentType, String pMessage, String pFileName) throws Exception {
		String urlPublicaArquivo;

		// Links from outside are not uploaded; they go as one text message. For example, message
		// "Boleto" and name "b.pdf" become "Boleto\nb.pdf\nLink: <url>", and empty parts are
		// skipped.
		if (isExternalUrl(pFile)) {
			StringBuilder sbMsg = new StringBuilder();

			if (!StrUtils.isNullOrEmpty(pMessage)) {
				sbMsg.append(pMessage).append("\n"); //$NON-NLS-1$
			}

			if (!StrUtils.isNullOrEmpty(pFileName)) {
				sbMsg.append(pFileName).append("\n"); //$NON-NLS-1$
			}

			sbMsg.append("Link: ").append(pFile); //$NON-NLS-1$

			return sendMessage(pTo, sbMsg.toString());
		}
		else {
			// For local content, getFileURL yields the public address that the API fetches the
			// media from.
			urlPublicaArquivo = getFileURL(pFile); // upload, getUrl
		}
		// SANDBOX
		if (sandBoxed) {
			StringBuilder sbMsg = new StringBuilder();
			if (!StrUtils.isNullOrEmpty(pMessage)) {
				sbMsg.append(pMessage).append("\n"); //$NON-NLS-1$
			}
			if (!StrUtils.isNullOrEmpty(pFileName)) {
				sbMsg.append(pFileName).append("\n"); //$NON-NLS-1$
			}
			sbMsg.append("Link: ").append(urlPublicaArquivo); //$NON-NLS-1$
			return sendMessage(pTo, sbMsg.toString());
		}
		// SANDBOX

		Map<String, Object> params = new TreeMap<>();
		Map<String, Object> message = new TreeMap<>();
		// The MIME type of the public URL picks the payload type. Only image and video carry a
		// caption, and file carries a filename.
		String mimeType = getMimeType(urlPublicaArquivo);
		if (mimeType.startsWith("image")) { //$NON-NLS-1$
			message.put("type", "image"); //$NON-NLS-1$; //$NON-NLS-2$
			message.put("originalUrl", urlPublicaArquivo); //$NON-NLS-1$
			message.put("previewUrl", urlPublicaArquivo); //$NON-NLS-1$
			message.put("caption", pMessage); //$NON-NLS-1$
			// Nulling pMessage stops the caption from being sent again as a separate text further
			// down.
			pMessage = null;
		}
		else if (mimeType.startsWith("audio")) { //$NON-NLS-1$
			// Audio has no caption field, so a non-empty pMessage is still sent afterwards as its
			// own text.
			message.put("type", "audio"); //$NON-NLS-1$
			message.put("url", urlPublicaArquivo); //$NON-NLS-1$
		}
		else if (mimeType.startsWith("video")) { //$NON-NLS-1$
			message.put("type", "video"); //$NON-NLS-1$
			message.put("url", urlPublicaArquivo); //$NON-NLS-1$
			message.put("caption", pMessage); //$NON-NLS-1$
			pMessage = null;
		}
		else {
			message.put("type", "file"); //$NON-NLS-1$; //$NON-NLS-2$
			message.put("url", urlPublicaArquivo); //$NON-NLS-1$
			// The filename field falls back to pMessage when no file name is given, and in that
			// case the message is consumed here.
			message.put("filename", StrUtils.isNullOrEmpty(pFileName) ? pMessage : pFileName); //$NON-NLS-1$
			if (StrUtils.isNullOrEmpty(pFileName)) {
				pMessage = null;
			}
		}
		message.put("mime_type", mimeType); //$NON-NLS-1$
		// The media JSON is sent under the form key "message.payload", the same key that
		// sendMessage uses for plain text.
		params.put("message.payload", JsonUtils.toJson(message, true)); //$NON-NLS-1$

		// Keeping the message queued lets a later routing-failure event resend it to the alternate
		// number.
		String msgId = sendAdvanced(pTo, params, true);

		// Text that was not used as a caption or filename goes after the media. Its result is
		// discarded, so only the media id is returned.
		if (!StrUtils.isNullOrEmpty(pMessage)) {
			sendMessage(pTo, pMessage);
		}

		// Example: an image with message "Oi" and name "f.jpg" gives caption "Oi", pMessage null,
		// and then "f.jpg" is sent as text. The name is skipped when it equals the leftover
		// message.
		if (!StrUtils.isNullOrEmpty(pFileName) && !pFileName.equals(pMessage)) {
			sendMessage(pTo, pFileName);
		}

		return msgId;
	}

	/**
	 * Returns the API message id, or a string starting with "ERRO" on failure rather than
	 * throwing.
	 */
	@Override
	public String sendMessage(String pTo, String pMessage) throws Exception {
		// A TreeMap sorts the form fields, so the body order is the same on every call.
		Map<String, Object> data = new TreeMap<>();
		data.put("message.payload", pMessage); //$NON-NLS-1$
		return sendAdvanced(pTo, data, true);
	}

	/**
	 * Posts to the template endpoint and returns the message id or an "ERRO" string, tagged with B
	 * to tell it apart from sendAdvanced. IOException is caught, and other exceptions from opt-in
	 * or number formatting propagate.
	 */
	private String sendTemplateMessage2(String pTo, Map<String, Object> pTemplate, boolean pManterNaFila) throws Exception {
		String errMsg = "ERRO DESCONHECIDO (B)."; //$NON-NLS-1$
		// formatNumber may swap the target for the number stored in conversations.
		pTo = formatNumber(pTo);

		if (autoOptIn) {
			doOptIn(pTo);
		}

		// These puts modify the caller's map. That stored map keeps the destination, which
		// reenviarMensagem later reads to find the alternate number.
		pTemplate.put("channel", "whatsapp"); //$NON-NLS-1$ //$NON-NLS-2$
		pTemplate.put("source", whatsAppNumber); //$NON-NLS-1$
		pTemplate.put("destination", pTo); //$NON-NLS-1$

		StringBuilder postData = new StringBuilder();
		for (String key: pTemplate.keySet()) {
			Object value = pTemplate.get(key);
			// Spaces become %20 instead of +. For example, "a b" is encoded as a%20b. Every pair
			// ends with '&', including the last.
			value = URLEncoder.encode(String.valueOf(value), "UTF-8").replaceAll("\\+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
			postData.append(key).append("=").append(value).append("&"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		try {
			StringBuilder sbRet = new StringBuilder();
			StringBuilder sbErr = new StringBuilder();
			Map<String, Object> retMap = new TreeMap<>();
			if (sendData("https://api.gupshup.io/sm/api/v1/template/msg", "POST", postData.toString(), sbRet, sbErr)) { //$NON-NLS-1$; //$NON-NLS-2$
				String str = sbRet.toString();
				if (!StrUtils.isNullOrEmpty(str) && JsonUtils.jsonToMap(str, retMap)) {
					String msgId = null;

					// {"submitted":1,"errors":[],"messages":[{"":"DHh0A161x8y-LWT3FE0B1A"}]}
					// {"messages":[{"messageId":"4a4f1776-607b-40b9-a58e-145d758e494d","field":"",
					// "id":"4a4f1776-607b-40b9-a58e-145d758e494d","status":"submitted"}]}
					List<Map<String, Object>> mensagens = (List<Map<String, Object>>) retMap.get("messages"); //$NON-NLS-1$

					// The id is read only from the first element of "messages". Without that list,
					// a top-level messageId is used.
					if (mensagens != null && mensagens.size() > 0) {
						Map<String, Object> map = mensagens.get(0);
						if (map.containsKey("")) { //$NON-NLS-1$
							msgId = (String) map.get(""); //$NON-NLS-1$
						}
					}
					else if (retMap.containsKey("messageId")) { //$NON-NLS-1$
						msgId = (String) retMap.get("messageId"); //$NON-NLS-1$
					}

					if (msgId != null) {
						// Queueing needs all three conditions. A number already in conversations
						// has a known route, so it is not kept for resend.
						if (pManterNaFila && isBrazilMobileNumber(pTo) && !conversations.containsKey(pTo)) {
							messagesInQueue.put(msgId, pTemplate);
						}

						return msgId;
					}
				}
				// A 2xx reply with no readable id falls through to here and returns its raw body
				// as the error.
				errMsg = "ERRO: (1B) " + str; //$NON-NLS-1$
			}
			else {
				// sendData writes non-2xx bodies and exception text to sbErr, and sbRet is the
				// fallback source.
				if (sbErr.length() > 0) {
					errMsg = sbErr.toString();
				}
				else {
					errMsg = sbRet.toString();
				}
				// GupShup - HTTP STATUS: 401
				// {"errorCode":"GSAIL00401","errorMessage":"UNAUTHORIZED ACCESS. APIKEY is not
				// found in request headers"}
				if (StrUtils.isNullOrEmpty(errMsg)) {
					errMsg = " Desconhecido (VAZIO-B)"; //$NON-NLS-1$
				}
				else {
					// A JSON error body is reduced to "status - reason". Missing keys print as
					// "null", so the commented 1005 body gives "error - null".
					if (JsonUtils.jsonToMap(errMsg, retMap)) {
						// {"status":"error","message":"A mensagem não pode ser entregue pois não houve
						// interação","code":1005}
						String reason = String.valueOf(retMap.get("reason")); //$NON-NLS-1$
						String status = String.valueOf(retMap.get("status")); //$NON-NLS-1$
						errMsg = status + " - " + reason; //$NON-NLS-1$
					}
					else {
						errMsg = " Desconhecido: " + errMsg; //$NON-NLS-1$
					}
				}
				errMsg = "ERRO: (2B) " + errMsg;
			}
		}
		catch (IOException e) {
			// The IOException is turned into a returned error string, so callers see it through
			// the "ERRO" prefix and not as an exception.
			e.printStackTrace();
			errMsg = "ERRO: (3B) " + e.getMessage(); //$NON-NLS-1$
		}

		return errMsg;
	}

	/**
	 * Same flow as sendTemplateMessage2, but against the session message endpoint and with error
	 * tags that have no B. Callers tell success from failure by the "ERRO" prefix.
	 */
	private String sendAdvanced(String pTo, Map<String, Object> pData, boolean pManterNaFila) throws Exception {
		String errMsg = "ERRO DESCONHECIDO."; //$NON-NLS-1$
		pTo = formatNumber(pTo);

		// Reads the "message" entry, which only sendMessageTemplate sets. sendMessage and sendFile
		// put their content under "message.payload".
		if (autoOptIn && String.valueOf(pData.get("message")).indexOf("") > 0) { //$NON-NLS-1$ //$NON-NLS-2$
			doOptIn(pTo);
		}

		pData.put("channel", "whatsapp"); //$NON-NLS-1$ //$NON-NLS-2$
		pData.put("source", whatsAppNumber); //$NON-NLS-1$
		pData.put("destination", pTo); //$NON-NLS-1$

		StringBuilder postData = new StringBuilder();
		for (String key: pData.keySet()) {
			Object value = pData.get(key);
			// Same encoding as the template path: %20 for spaces, and a trailing '&' after every
			// pair.
			value = URLEncoder.encode(String.valueOf(value), "UTF-8").replaceAll("\\+", "%20"); //$NON-NLS-1$; //$NON-NLS-2$
			postData.append(key).append("=").append(value).append("&"); //$NON-NLS-1$; //$NON-NLS-2$
		}

		try {
			StringBuilder sbRet = new StringBuilder();
			StringBuilder sbErr = new StringBuilder();
			Map<String, Object> retMap = new TreeMap<>();
			if (sendData("https://api.gupshup.io/sm/api/v1/msg", "POST", postData.toString(), sbRet, sbErr)) { //$NON-NLS-1$; //$NON-NLS-2$
				String str = sbRet.toString();
				if (!StrUtils.isNullOrEmpty(str) && JsonUtils.jsonToMap(str, retMap)) {
					String msgId = null;

					// {"submitted":1,"errors":[],"messages":[{"":"DHh0A161x8y-LWT3FE0B1A"}]}
					// {"messages":[{"messageId":"4a4f1776-607b-40b9-a58e-145d758e494d","field":"",
					// "id":"4a4f1776-607b-40b9-a58e-145d758e494d","status":"submitted"}]}
					List<Map<String, Object>> mensagens = (List<Map<String, Object>>) retMap.get("messages"); //$NON-NLS-1$

					if (mensagens != null && mensagens.size() > 0) {
						Map<String, Object> map = mensagens.get(0);
						if (map.containsKey("")) { //$NON-NLS-1$
							msgId = (String) map.get(""); //$NON-NLS-1$
						}
					}
					else if (retMap.containsKey("messageId")) { //$NON-NLS-1$
						msgId = (String) retMap.get("messageId"); //$NON-NLS-1$
					}

					if (msgId != null) {
						// Storing pData keeps channel, source and destination with it, which
						// reenviarMensagem depends on.
						if (pManterNaFila && isBrazilMobileNumber(pTo) && !conversations.containsKey(pTo)) {
							messagesInQueue.put(msgId, pData);
						}

						return msgId;
					}
				}
				errMsg = "ERRO: (1) " + str; //$NON-NLS-1$
			}
			else {
				if (sbErr.length() > 0) {
					errMsg = sbErr.toString();
				}
				else {
					errMsg = sbRet.toString();
				}
				// GupShup - HTTP STATUS: 401
				// {"errorCode":"GSAIL00401","errorMessage":"UNAUTHORIZED ACCESS. APIKEY is not
				// found in request headers"}
				if (StrUtils.isNullOrEmpty(errMsg)) {
					errMsg = " Desconhecido (VAZIO)"; //$NON-NLS-1$
				}
				else {
					if (JsonUtils.jsonToMap(errMsg, retMap)) {
						// {"status":"error","message":"A mensagem não pode ser entregue pois não houve
						// interação","code":1005}
						String reason = String.valueOf(retMap.get("reason")); //$NON-NLS-1$
						String status = String.valueOf(retMap.get("status")); //$NON-NLS-1$
						// For example, {"status":"error","reason":"X"} becomes "error - X", and
						// the final message is "ERRO: (2) error - X".
						errMsg = status + " - " + reason; //$NON-NLS-1$
					}
					else {
						errMsg = " Desconhecido: " + errMsg; //$NON-NLS-1$
					}
				}
				errMsg = "ERRO: (2) " + errMsg;
			}
		}
		catch (IOException e) {
			// Only IOException is caught here. Exceptions from formatNumber or doOptIn propagate
			// to the caller.
			e.printStackTrace();
			errMsg = "ERRO: (3) " + e.getMessage(); //$NON-NLS-1$
		}

		return errMsg;
	}

	/**
	 * Posts user=<number> to the opt-in endpoint, with the app name in the path, and ignores the
	 * response body.
	 */
	private void doOptIn(String pTo) throws Exception {
		if (!optIns.contains(pTo)) {
			StringBuilder sbRet = new StringBuilder();
			StringBuilder sbErr = new StringBuilder();

			String postData = "user=" + URLEncoder.encode(pTo, "UTF-8"); //$NON-NLS-1$

			Map<String, Object> retMap = new TreeMap<>();
			if (sendData("https://api.gupshup.io/sm/api/v1/app/opt/in/" + whatsAppAppName, "POST", postData, sbRet, sbErr)) { //$NON-NLS-1$; //$NON-NLS-2$
				// The number is recorded only on 2xx, so a failed opt-in is retried on the next
				// send to that number.
				optIns.add(pTo);
			}

		}
	}

	/**
	 * Sends to the alternate form of pTo without queueing. On success it records pTo → alternate,
	 * so formatNumber routes later sends there.
	 */
	private String tryAlternativePhoneNumber(String pTo, Map<String, Object> pData) throws Exception {
		String alternativeTo = getAlternateMobileNumber(pTo);
		String msgId = sendAdvanced(alternativeTo, pData, false);
		if (!msgId.startsWith("ERRO")) { //$NON-NLS-1$
			conversations.put(pTo, alternativeTo);
		}

		return msgId;
	}

	/**
	 * No QR pairing exists for this channel, so an empty string is returned.
	 */
	@Override
	public String getQrCode() {
		return "";
	}

	/**
	 * Makes two GET calls, the bot list and then the wallet balance. The results are folded into
	 * DESCRICAO and ATIVO. This may also set or clear whatsAppAppName as a side effect.
	 */
	@Override
	public Map<String, Object> getStatus() {
		Map<String, Object> ret = new TreeMap<>();
		StringBuilder sbRet = new StringBuilder();
		StringBuilder sbErr = new StringBuilder();
		boolean ativo = false;
		String descricao = ""; //$NON-NLS-1$
		try {
			if (sendData("https://api.gupshup.io/sm/api/bot/list", "GET", null, sbRet, sbErr)) { //$NON-NLS-1$, //$NON-NLS-2$
				String str = sbRet.toString();
				if (!StrUtils.isNullOrEmpty(str)) {
					// [{"name":"xxxxx","status":"ACTIVE","id":"xxxx","answerMessage":"...","isCallbackWorking":false,
					// "callbackUrl":"...","code":"code"}]
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> bots = (List<Map<String, Object>>) JsonUtils.jsonToObject(str);

					if (bots != null) {
						boolean encontrou = false;
						if (bots.size() > 0) {
							// A configured app name that no bot carries is cleared, so the steps
							// below can pick one.
							if (!StrUtils.isNullOrEmpty(whatsAppAppName)) {
								for (Map<String, Object> bot: bots) {
									if (whatsAppAppName.equals(bot.get("name"))) { //$NON-NLS-1$
										encontrou = true;
									}
								}

								if (!encontrou) {
									System.out.println("GupShup API - AppName não encontrado " + whatsAppAppName);
									whatsAppAppName = null;
								}
							}

							// With neither a callback nor an app name, the first bot listed
							// becomes the app.
							if (StrUtils.isNullOrEmpty(callbackUrl) && StrUtils.isNullOrEmpty(whatsAppAppName)) {
								Map<String, Object> firstBot = bots.get(0);
								whatsAppAppName = String.valueOf(firstBot.get("name")); //$NON-NLS-1$
							}
						}
						// Only the first bot whose callbackUrl equals the configured one counts.
						// If none match, ativo stays false and nothing about the callback is
						// added.
						if (!StrUtils.isNullOrEmpty(callbackUrl)) {
							for (Map<String, Object> bot: bots) {
								if (callbackUrl.equals(bot.get("callbackUrl"))) { //$NON-NLS-1$
									if (StrUtils.isNullOrEmpty(whatsAppAppName)) {
										whatsAppAppName = String.valueOf(bot.get("name"));
									}
									// The value is unboxed. A missing field throws
									// NullPointerException, which the catch below turns into an
									// "ERRO:" description.
									ativo |= (Boolean) bot.get("isCallbackWorking");
									if (ativo) {
										descricao += "URL de callback está respondendo normalmente."; //$NON-NLS-1$
									}
									else {
										descricao += "URL de callback NÃO está funcionando: " + bot.get("callbackUrl") + "."; //$NON-NLS-1$;
									}
									break;
								}
							}
						}
						else {
							// With no callback configured, the account is reported active without
							// any check.
							ativo = true;
							descricao += "URL de callback não definida."; //$NON-NLS-1$
						}
					}
					else {
						descricao += "ERRO: " + str + "."; //$NON-NLS-1$;
					}
				}
			}

			// The buffers are reused, so they are emptied before the balance call appends to them.
			sbRet.setLength(0);
			sbErr.setLength(0);

			if (sendData("https://api.gupshup.io/sm/api/v2/wallet/balance", "GET", null, sbRet, sbErr)) { //$NON-NLS-1$, //$NON-NLS-2$
				String str = sbRet.toString();
				if (!StrUtils.isNullOrEmpty(str)) {
					@SuppressWarnings("unchecked")
					Map<String, Object> balanceMap = (Map<String, Object>) JsonUtils.jsonToObject(str);
					if (balanceMap != null) {
						// The balance is added only when the reply's status is "success". Other
						// replies add nothing.
						if ("success".equals(balanceMap.get("status"))) { //$NON-NLS-1$
							descricao += " Saldo: " + balanceMap.get("balance") + "."; //$NON-NLS-1$;
						}
					}
					else {
						descricao += " Saldo: **ERRO** (" + str + ")"; //$NON-NLS-1$;
					}
				}
			}
		}
		catch (Exception e) {
			// Any exception replaces the whole description built so far.
			descricao = "ERRO: " + e.getLocalizedMessage();
			e.printStackTrace();
		}

		ret.put("DESCRICAO", descricao); //$NON-NLS-1$
		ret.put("ATIVO", ativo); //$NON-NLS-1$
		return ret;
	}

	/**
	 * Webhooks that send form data carry the JSON in the messageobj parameter. Otherwise the body
	 * is read by the parent class.
	 */
	@Override
	protected String readPayload(Object pRequest) throws Exception {
		if (pRequest instanceof HttpServletRequest) {
			String invokeContent = ((HttpServletRequest) pRequest).getParameter("messageobj"); //$NON-NLS-1$
			if (!StrUtils.isNullOrEmpty(invokeContent)) {
				return invokeContent;
			}
		}

		return super.readPayload(pRequest);
	}

	/**
	 * Returns null for a null or empty value. Non-numeric text throws NumberFormatException.
	 */
	private Date getDateTime(Object pTimestamp) {
		if (pTimestamp != null) {
			String str = String.valueOf(pTimestamp);
			if (!"".equals(str)) { //$NON-NLS-1$
				long timeStamp = Long.parseLong(str);
				// valores em segundos são convertidos para milissegundos
				if (timeStamp <= 9999999999L) {
					// Values up to 9999999999 are read as seconds. For example, 1700000000 becomes
					// 1700000000000 ms, while a value like 1700000000000 is already in ms and kept
					// as is.
					timeStamp *= 1000L;
				}
				return new Date(timeStamp);
			}
		}
		return null;
	}

	/**
	 * Returns a map with CONFIRMACOES for delivery and status events and MENSAGENS_RECEBIDAS for
	 * inbound messages. Each entry is the event map with its fields normalized.
	 */
	@Override
	public Object processReply(Object pRequest) throws Exception {
		Map<String, Object> data;
		String invokeContent = readPayload(pRequest);
		data = new TreeMap<>();
		JsonUtils.jsonToMap(invokeContent, data);
		Date dhEventoRemoto = null;

		if (data.containsKey("timestamp")) { //$NON-NLS-1$
			dhEventoRemoto = getDateTime(data.get("timestamp")); //$NON-NLS-1$
		}
		
		String statusMensagem = null; 
		// Top-level status and timestamp are read first because data is replaced below by the
		// inner object.
		if (data.containsKey("status")) {//"status":"submitted" //$NON-NLS-1$ //$NON-NLS-2$
			statusMensagem = (String) data.get("status"); //$NON-NLS-1$
		}
		// Unwraps the inner object. A top-level payload is unwrapped only for the message and
		// location types.
		if (data.containsKey("messageobj")) { //$NON-NLS-1$
			data = (Map<String, Object>) data.get("messageobj"); //$NON-NLS-1$
		}
		else if (data.containsKey("payload") && ("message".equals(data.get("type")) || "location".equals(data.get("type")))) { //$NON-NLS-1$; //$NON-NLS-2$; //$NON-NLS-3$
			data = (Map<String, Object>) data.get("payload"); //$NON-NLS-1$
		}

		List<Map<String, Object>> lstMessage = new ArrayList<>();
		List<Map<String, Object>> lstConfirm = new ArrayList<>();

		Map<String, Object> ret = new TreeMap<>();
		ret.put("CONFIRMACOES", lstConfirm); //$NON-NLS-1$
		ret.put("MENSAGENS_RECEBIDAS", lstMessage); //$NON-NLS-1$

		String evento = data.containsKey("type") ? (String) data.get("type") : null;

		// Without a type nothing can be classified, so both lists come back empty.
		if (evento == null) {
			return ret;
		}

		String msgId = data.containsKey("messageId") ? (String) data.get("messageId") : (String) data.get(""); //$NON-NLS-1$ //$NON-NLS-2$

		// Events with no id are dropped, except message-event, which takes its id from its own
		// payload below.
		if (StrUtils.isNullOrEmpty(msgId) && !"message-event".equals(evento)) {//$NON-NLS-1$
			return ret;
		}

		data.put("", msgId); //$NON-NLS-1$ //$NON-NLS-2$
		// An inner timestamp overrides the outer one read earlier.
		if (data.containsKey("timestamp")) { //$NON-NLS-1$
			dhEventoRemoto = getDateTime(data.get("timestamp")); //$NON-NLS-1$
		}

		data.put("DATA_HORA", dhEventoRemoto); //$NON-NLS-1$

		// Message content may be nested under payload or sit flat in data itself.
		if (data.containsKey("payload")) {
			processMessagePayload(data, (Map<String, Object>) data.get("payload"), evento);
		}
		else {
			processMessagePayload(data, data, evento);
		}

		// imgData is a JSON string, and only its contextObj.senderName is used, as DE_NOME.
		if (data.containsKey("imgData")) { //$NON-NLS-1$
			String imgdata = (String) data.get("imgData"); //$NON-NLS-1$
			if (!StrUtils.isNullOrEmpty(imgdata)) {
				Map<String, Object> imgMap = new TreeMap<>();
				if (JsonUtils.jsonToMap(imgdata, imgMap) && imgMap.containsKey("contextObj")) { //$NON-NLS-1$
					Map<String, Object> contextObj = (Map<String, Object>) imgMap.get("contextObj"); //$NON-NLS-1$
					data.put("DE_NOME", contextObj.get("senderName")); //$NON-NLS-1$; //$NON-NLS-2$
				}
			}
		}

		// The contact is "from" when present, otherwise "source". PARA is always this account's
		// number.
		String contato = data.containsKey("from") ? (String) data.get("from") : (String) data.get("source"); //$NON-NLS-1$; //$NON-NLS-2$
		data.put("PARA", whatsAppNumber); //$NON-NLS-1$
		data.put("", contato); //$NON-NLS-1$ //$NON-NLS-2$

		// Delivery reports: the id and destination from the inner payload replace the values set
		// above.
		if ("message-event".equals(evento)) {
			Map<String, Object> payload = (Map<String, Object>) data.get("payload");
			if (payload != null) {
				msgId = (String) payload.get("");
				if (!StrUtils.isNullOrEmpty(msgId)) {
					data.put("", msgId);
				}
				if (payload.containsKey("destination")) {
					contato = String.valueOf(payload.get("destination"));
					data.put("", contato); //$NON-NLS-1$; //$NON-NLS-2$
				}
				
				if (payload.containsKey("type") && "failed".equals(payload.get("type"))) {
					data.put("SITUACAO", "ERRO");
				}

				// The status detail may be nested one level deeper, as in the commented example,
				// or sit on the payload itself.
				Map<String, Object> statusPayload;
				if (payload.containsKey("payload")) {
					// {"code":1003,"reason":"SOURCE_MAY_BE_DISCONNECTED_OR_OUT_OF_CREDIT"}
					statusPayload = (Map<String, Object>) payload.get("payload");
				}
				else {
					statusPayload = payload;
				}

				// String.valueOf turns a missing code into the text "null".
				@SuppressWarnings("rawtypes")
				String code = String.valueOf(statusPayload.containsKey("code") ? statusPayload.get("code") : statusPayload.get("statusCode"));
				// These four codes trigger a resend to the alternate number, unless a conversation
				// already fixes the route for this contact.
				if ("1004".equals(code) || "1006".equals(code) || "1007".equals(code) || "1002".equals(code)) { // $NON-NLS-1$; //$NON-NLS-2$ //$NON-NLS-3$
					// RE_ENGAGEMENT_MESSAGE, NO_ROUTE_FOUND, INVALID_DEST_NUMBER, INVALID_MESSAGE_ID_IN_PAYLOAD:
					// tenta reenviar pelo número alternativo
					if (!conversations.containsKey(contato)) {
						reenviarMensagem(msgId);
					}
				}
				else {
					// Every code outside the four, including "null" when neither key exists, gets
					// an ERRO_DESCRICAO. For example, 1003 with reason X gives "Erro de
					// comunicação. ("1003 - X")".
					@SuppressWarnings("rawtypes")
					String reason = statusPayload.containsKey("reason") ? String.valueOf(statusPayload.get("reason")) : "";
					data.put("ERRO_DESCRICAO", "Erro de comunicação. (\"" + code + " - " + reason + "\")");
				}
				
				lstConfirm.add(data);
			}
		}
		else if ("event".equals(evento)) { //$NON-NLS-1$
			// Older-style events carry statusCode at the top level. Here code 1004 does not
			// trigger a resend.
			String code = String.valueOf(data.get("statusCode")); //$NON-NLS-1$
			if ("1006".equals(code) || "1007".equals(code) || "1002".equals(code)) { // $NON-NLS-1$; //$NON-NLS-2$ //$NON-NLS-3$
				// NO_ROUTE_FOUND, INVALID_DEST_NUMBER, INVALID_MESSAGE_ID_IN_PAYLOAD:
				// tenta reenviar pelo número alternativo
				String messageId = (String) data.get("messageId"); //$NON-NLS-1$

				if (!conversations.containsKey(contato)) { // $NON-NLS-1$; //$NON-NLS-2$ //$NON-NLS-3$
					reenviarMensagem(messageId);
				}
				else {
					System.out.println();
				}
			}
			String message = String.valueOf(data.get("message")); //$NON-NLS-1$
			// Codes 1003 and 1005 get fixed descriptions. Any other code is marked as an error
			// only when the outer status was "error".
			if ("1003".equals(code)) { //$NON-NLS-1$
				// GUPSHUP-1003: Insufficient balance
				data.put("SITUACAO", "ERRO"); //$NON-NLS-1$
				data.put("ERRO_DESCRICAO", "Saldo insuficiente para envio de mensagens. (\"" + code + " - " + message + "\")"); //$NON-NLS-1$
			}
			else if ("1005".equals(code)) { //$NON-NLS-1$
				// GUPSHUP-1005: Non-whitelisted destination
				data.put("SITUACAO", "ERRO"); //$NON-NLS-1$
				data.put("ERRO_DESCRICAO", "A mensagem não pode ser entregue pois não houve interação nas últimas 24 horas. (\"" + code + " - " + message + "\")"); //$NON-NLS-1$
			}
			else if ("error".equals(statusMensagem)) { //$NON-NLS-1$
				data.put("SITUACAO", "ERRO"); //$NON-NLS-1$
				data.put("ERRO_DESCRICAO", code + " - " + message); //$NON-NLS-1$
			}
			// Every "event" is reported as a confirmation, whether or not it was marked as an
			// error.
			lstConfirm.add(data);
		}
		else {
			// Any other type is an inbound message. The remaining lines record where the contact
			// writes from.
			lstMessage.add(data);
			if (!StrUtils.isNullOrEmpty(contato)) {
				// Both the alternate form and the contact itself map to the contact. So a later
				// send to either form goes to the number that actually wrote. Existing entries are
				// not overwritten.
				String numeroAlternativo = getAlternateMobileNumber(contato);
				if (!conversations.containsKey(numeroAlternativo)) {
					conversations.put(numeroAlternativo, contato);
				}
				if (!conversations.containsKey(contato)) {
					conversations.put(contato, contato);
				}
			}
		}
		return ret;
	}

	/**
	 * Fills CONTEUDO, the attachment fields and TIPO in data from payload according to the event
	 * type. Media types trigger a download through extractFileDataFromUrl.
	 */
	private void processMessagePayload(Map<String, Object> data, Map<String, Object> payload, String evento) throws IOException, L2Exception {
		data.put("CONTEUDO", payload.get("text")); //$NON-NLS-1$
		String fileName = payload.containsKey("caption") ? (String) payload.get("caption") : ""; //$NON-NLS-1$ //$NON-NLS-2$

		// A caption counts as a file name only if it has a dot after the first character.
		if (fileName.indexOf(".") > 0) { //$NON-NLS-1$
			data.put("ANEXO_NOME", fileName); //$NON-NLS-1$
		}
		else if (payload.containsKey("mime_type")) { //$NON-NLS-1$
			// Otherwise the MIME type stands in as the name. For example, "image/jpeg" becomes
			// "image.jpeg".
			data.put("ANEXO_NOME", String.valueOf(payload.get("mime_type")).replace("/", ".")); //$NON-NLS-1$; //$NON-NLS-2$
		}
		else if (payload.containsKey("contentType")) { //$NON-NLS-1$
			data.put("ANEXO_NOME", String.valueOf(payload.get("contentType")).replace("/", ".")); //$NON-NLS-1$; //$NON-NLS-2$
		}

		if (!StrUtils.isNullOrEmpty(fileName)) {
			data.put("ANEXO_DESCRICAO", payload.get("caption")); //$NON-NLS-1$
		}

		if ("text".equals(evento)) { //$NON-NLS-1$
			data.put("TIPO", "TEXTO"); //$NON-NLS-1$
		}
		else if (evento.equals("image")) { //$NON-NLS-1$
			extractFileDataFromUrl(data, (String) payload.get("url")); //$NON-NLS-1$
			data.put("TIPO", "IMAGEM"); //$NON-NLS-1$
		}
		else if (evento.equals("voice")) { //$NON-NLS-1$
			// The media id comes from the nested voice map. When data has no url entry, the
			// download URL is built from the app name and that id.
			String mediaId = String.valueOf(((Map<String, Object>) payload.get("voice")).get("")); //$NON-NLS-1$; //$NON-NLS-2$
			extractFileDataFromUrl(data, data.containsKey("url") ? (String) payload.get("url")
				: String.format("https://api.gupshup.io/sm/api/wamedia/%s/%s", whatsAppAppName, mediaId)); //$NON-NLS-1$
			data.put("TIPO", "AUDIO"); //$NON-NLS-1$
		}
		else if (evento.equals("audio")) { //$NON-NLS-1$
			extractFileDataFromUrl(data, (String) payload.get("url")); //$NON-NLS-1$
			data.put("TIPO", "AUDIO"); //$NON-NLS-1$
		}
		else if (evento.equals("file")) { //$NON-NLS-1$
			extractFileDataFromUrl(data, (String) payload.get("url")); //$NON-NLS-1$
			data.put("TIPO", "ANEXO"); //$NON-NLS-1$
		}
		else if (evento.equals("video")) { //$NON-NLS-1$
			data.put("ANEXO", payload.get("url")); //$NON-NLS-1$
			extractFileDataFromUrl(data, (String) payload.get("url")); //$NON-NLS-1$
			data.put("TIPO", "VIDEO"); //$NON-NLS-1$
		}
		else if (evento.equals("location")) { //$NON-NLS-1$
			// Location has no TIPO set here. The caption, latitude and longitude go to
			// addLocation.
			addLocation(data, (String) payload.get("caption"), null, String.valueOf(payload.get("latitude")), String.valueOf(payload.get("longitude")) ); //$NON-NLS-1$;
		}
		else if (evento.equals("contacts") || evento.equals("contact")) { //$NON-NLS-1$ //$NON-NLS-2$
			// Contacts are rendered as readable text, not as attachments. A list with no contacts
			// key leaves CONTEUDO as the text value set earlier.
			List<Map<String, Object>> lstContacts = (List<Map<String, Object>>) payload.get("contacts"); //$NON-NLS-1$

			if (lstContacts != null) {
				StringBuilder sbVcard = new StringBuilder();
				// For one contact with name N and phone P, the text starts "Recebido 1
				// contato(s):\nNome: N;\nTELEFONE(S):\n- Telefone: P;\n" and each contact ends
				// with "---\n".
				sbVcard.append("Recebido ").append(lstContacts.size()).append(" contato(s):\n"); //$NON-NLS-1$; //$NON-NLS-2$
				for (Map<String, Object> contact: lstContacts) {
					// Every contact is expected to have a name map. Without one, this line throws
					// NullPointerException.
					Map<String, Object> name = (Map<String, Object>) contact.get("name"); //$NON-NLS-1$
					sbVcard.append("Nome: ").append(name.get("formatted_name")).append(";\n"); //$NON-NLS-1$; //$NON-NLS-2$

					List<Map<String, Object>> phones = (List<Map<String, Object>>) contact.get("phones"); //$NON-NLS-1$
					if (phones != null && phones.size() > 0) {
						sbVcard.append("TELEFONE(S):\n"); //$NON-NLS-1$
						for (Map<String, Object> phone: phones) {
							sbVcard.append("- Telefone: ").append(phone.get("phone")).append(";\n"); //$NON-NLS-1$; //$NON-NLS-2$
						}
					}

					List<Map<String, Object>> emails = (List<Map<String, Object>>) contact.get("emails"); //$NON-NLS-1$
					if (emails != null && emails.size() > 0) {
						sbVcard.append("E-MAILS(S):\n"); //$NON-NLS-1$
						for (Map<String, Object> email: emails) {
							sbVcard.append(" - E-mail: ").append(email.get("email")).append(";\n"); //$NON-NLS-1$; //$NON-NLS-2$
						}
					}

					List<Map<String, Object>> addresses = (List<Map<String, Object>>) contact.get("addresses"); //$NON-NLS-1$
					if (addresses != null && addresses.size() > 0) {
						sbVcard.append(""); //$NON-NLS-1$
						for (Map<String, Object> address: addresses) {
							// Only the address fields present are appended, each followed by ", ",
							// except the country.
							sbVcard.append("- Endereço: "); //$NON-NLS-1$
							if (address.containsKey("street")) { //$NON-NLS-1$
								sbVcard.append(address.get("street")).append(", "); //$NON-NLS-1$; //$NON-NLS-2$
							}
							if (address.containsKey("zip")) { //$NON-NLS-1$
								sbVcard.append("").append(address.get("zip")).append(", "); //$NON-NLS-1$; //$NON-NLS-2$
							}
							if (address.containsKey("city")) { //$NON-NLS-1$
								sbVcard.append("Cidade: ").append(address.get("city")).append(", "); //$NON-NLS-1$; //$NON-NLS-2$
							}
							if (address.containsKey("state")) { //$NON-NLS-1$
								sbVcard.append("").append(address.get("state")).append(", "); //$NON-NLS-1$; //$NON-NLS-2$
							}
							if (address.containsKey("country")) { //$NON-NLS-1$
								sbVcard.append("País: ").append(address.get("country")); //$NON-NLS-1$
							}
							sbVcard.append(";\n"); //$NON-NLS-1$
						}
					}
					sbVcard.append("---\n"); //$NON-NLS-1$
				}
				data.put("CONTEUDO", sbVcard.toString()); //$NON-NLS-1$
				data.put("TIPO", "VCARD"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Sets ANEXO to the remote URL first. It becomes a local temp path only if the download
	 * succeeds, and ANEXO_NOME is set once the name is resolved.
	 */
	private void extractFileDataFromUrl(Map<String, Object> pData, String pUrlFile) throws L2Exception {
		// Plain http goes through HttpURLConnection in downloadFilePlain. Any other URL is treated
		// as https and split at the first '/'.
		if (pUrlFile.startsWith("http://")) { //$NON-NLS-1$
			try {
				downloadFilePlain(pData, pUrlFile);
			}
			catch (IOException e) {
				throw new L2Exception(e);
			}
			return;
		}
		final Map<String, String> headers = getHeaders(null);
		pData.put("ANEXO", pUrlFile); //$NON-NLS-1$ //$NON-NLS-2$
		String url = pUrlFile.replace("https://", ""); //$NON-NLS-1$; //$NON-NLS-2$
		String host = url.substring(0, url.indexOf("/")); //$NON-NLS-1$
		String path = url.substring(url.indexOf("/")); //$NON-NLS-1$
		// The apikey header is kept only for GupShup hosts, so the key is not sent to third-party
		// media servers.
		if (!isGupShupHost(host)) {
			headers.remove("apikey"); //$NON-NLS-1$
		}
		String method = "HEAD"; //$NON-NLS-1$
		try {
			// consulta apenas os cabeçalhos para descobrir nome e tipo do arquivo
			Object[] ret = HTTPSClient.call3(host, method, path, headers, null);
			// A HEAD request reads the file name and type without the body. A non-2xx status
			// returns and leaves ANEXO as the remote URL.
			Map<String, String> responseHeaders = (Map<String, String>) ret[1];
			if (DEBUG) {
				System.out.println(responseHeaders);
			}
			int httpStatus = Integer.parseInt(StrUtils.somenteNumeros(responseHeaders.get("HTTP_STATUS"))); //$NON-NLS-1$
			if (httpStatus < 200 || httpStatus > 299) {
				return;
			}
			String fileName = null;
			String contentDescription = responseHeaders.containsKey("content-disposition") ? responseHeaders.get("content-disposition")
																																										 : responseHeaders.get("Content-Disposition"); //$NON-NLS-1$; //$NON-NLS-2$

			if (contentDescription != null) {
				// The group is greedy, so it captures everything between the first and last quotes
				// after filename=.
				Matcher m = Pattern.compile("filename\\s?=\\s?\\\"(.*)\\\"").matcher(contentDescription);
				if (m.find()) {
					fileName = m.group(1);
				}
			}

			String mimeType = responseHeaders.containsKey("content-type") ? responseHeaders.get("content-type") //$NON-NLS-1$
																																		: responseHeaders.get("Content-Type"); //$NON-NLS-1$

			if (StrUtils.isNullOrEmpty(fileName) && !StrUtils.isNullOrEmpty(mimeType)) {
				fileName = buildMimeFileName(mimeType);
			}

			// Falls back to a name built from the MIME type, or "anexo.desconhecido" when no type
			// is known.
			fileName = fileName == null ? !StrUtils.isNullOrEmpty(mimeType) ? buildMimeFileName(mimeType)
																														 : "anexo.desconhecido" //$NON-NLS-1$
																	: fileName.replaceAll("", "-"); //$NON-NLS-1$ //$NON-NLS-2$

			if (!StrUtils.isNullOrEmpty(mimeType)) {
				if (StrUtils.isNullOrEmpty(fileName)) {
					fileName = buildMimeFileName(mimeType);
				}
				else if (!fileName.contains(".")) { //$NON-NLS-1$
					// A name without a dot gets the extension for its MIME type.
					fileName += getMimeFileExtension(mimeType);
				}
			}
			pData.put("ANEXO_NOME", fileName); //$NON-NLS-1$

			String prefix = fileName;
			String sufix;

			// For example, "rel.pdf" gives prefix "rel_" and suffix ".pdf". A name with no dot, or
			// only a leading one, gives "anexo_" and ".bin".
			int p = prefix.lastIndexOf("."); //$NON-NLS-1$
			if (p > 0) {
				sufix = prefix.substring(p);
				prefix = prefix.substring(0, p) + "_"; //$NON-NLS-1$
			}
			else {
				sufix = ".bin"; //$NON-NLS-1$
				prefix = "anexo_"; //$NON-NLS-1$
			}

			File finalFile = newTempFile(prefix, sufix);

			// The same filtered headers are used for the GET. On success the temp file is marked
			// for deletion at JVM exit, and on failure it is removed now.
			if (downloadFile(pUrlFile, null, headers, responseHeaders, finalFile)) {
				pData.put("ANEXO", finalFile.getAbsolutePath()); //$NON-NLS-1$
				finalFile.deleteOnExit();
			}
			else {
				finalFile.delete();
			}
		}
		catch (UnsupportedEncodingException e) {
			// I/O failures are only printed. The caller keeps ANEXO pointing at the remote URL.
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * remove() takes the entry, so each message id is resent at most once. The resend passes
	 * false, so it is never queued again.
	 */
	private void reenviarMensagem(String pMessageId) {
		Map<String, Object> data = messagesInQueue.remove(pMessageId);
		if (data != null) {
			// The stored map still carries the destination that the original send put there.
			String numeroAlternativo = getAlternateMobileNumber((String) data.get("destination")); //$NON-NLS-1$
			try {
				// A "template" field means it came through sendMessageTemplate's stored-template
				// path and must go back to the template endpoint.
				if (data.containsKey("template")) { //$NON-NLS-1$
					System.out.println("GupShup - Reenviando mensagem de template '" + pMessageId + "'."); //$NON-NLS-1$; //$NON-NLS-2$
					sendTemplateMessage2(numeroAlternativo, data, false);
				}
				else {
					System.out.println("GupShup - Reenviando mensagem '" + pMessageId + "'."); //$NON-NLS-1$; //$NON-NLS-2$
					sendAdvanced(numeroAlternativo, data, false);
				}
			}
			catch (Exception e) {
				// Failures are only printed, so a webhook that triggers a resend never fails
				// because of it.
				e.printStackTrace();
			}
		}
		else {
			System.out.println("GupShup - Mensagem não encontrada para reenvio '" + pMessageId + "'."); //$NON-NLS-1$; //$NON-NLS-2$
		}
	}

	/**
	 * ITENS holds the templates with extra uppercase keys added. _JSON holds the raw body. SUCESSO
	 * is true even when the request was not 2xx, in which case ITENS is empty.
	 */
	@Override
	public Map<String, Object> getTemplatesMessages(boolean pSomenteAprovadas) {
		Map<String, Object> ret = new TreeMap<>();
		List<Map<String, Object>> lstRet = new ArrayList<>();
		Map<String, Object> retMap = new TreeMap<>();
		StringBuilder sbRet = new StringBuilder();
		StringBuilder sbErr = new StringBuilder();

		try {
			if (sendData("https://api.gupshup.io/sm/api/v1/template/list/" + whatsAppAppName, "GET", null, sbRet, sbErr)) { //$NON-NLS-1$; //$NON-NLS-2$
				String str = sbRet.toString();
				ret.put("_JSON", str); //$NON-NLS-1$
				if (!StrUtils.isNullOrEmpty(str)) {
					@SuppressWarnings("unchecked")
					Map<String, Object> resultado = (Map<String, Object>) JsonUtils.jsonToObject(str);

					// A success reply without a templates list makes the loop throw, which the
					// catch reports as SUCESSO false.
					if (resultado != null && "success".equals(resultado.get("status"))) { //$NON-NLS-1$
						@SuppressWarnings("unchecked")
						List<Map<String, Object>> templates = (List<Map<String, Object>>) resultado.get("templates"); //$NON-NLS-1$
						for (Map<String, Object> template: templates) {
							if (pSomenteAprovadas && !"APPROVED".equals(template.get("status"))) { //$NON-NLS-1$
								continue;
							}
							template.put("TEMPLATE", template.get("")); //$NON-NLS-1$; //$NON-NLS-2$
							// NAMESPACE and TEMPLATE_CATEGORIA are both filled from category.
							template.put("NAMESPACE", template.get("category")); //$NON-NLS-1$; //$NON-NLS-2$
							template.put("TEMPLATE_ID", template.get("")); //$NON-NLS-1$ //$NON-NLS-2$
							template.put("LINGUAGEM", template.get("languageCode")); //$NON-NLS-1$; //$NON-NLS-2$
							template.put("TEMPLATE_CATEGORIA", template.get("category")); //$NON-NLS-1$; //$NON-NLS-2$
							template.put("TEMPLATE_DH_CRIACAO", template.get("createdOn")); //$NON-NLS-1$; //$NON-NLS-2$
							template.put("TEMPLATE_SITUACAO", template.get("status")); //$NON-NLS-1$; //$NON-NLS-2$
							template.put("TEMPLATE_TEXTO", template.get("data")); //$NON-NLS-1$; //$NON-NLS-2$
							template.put("TEMPLATE_NOME", template.get("elementName")); //$NON-NLS-1$; //$NON-NLS-2$
							lstRet.add(template);
						}
					}
				}
			}
			ret.put("SUCESSO", true); //$NON-NLS-1$
			ret.put("ITENS", lstRet); //$NON-NLS-1$
		}
		catch (Exception e) {
			e.printStackTrace();
			ret.put("SUCESSO", false); //$NON-NLS-1$
		}
		return ret;
	}

	/**
	 * Builds either a stored-template request or a plain text message. Both are queued for resend,
	 * and the id or "ERRO" string is returned.
	 */
	@Override
	public String sendMessageTemplate(String pTo, Map<String, Object> pTemplate, List<Object> pParams) throws Exception {
		Map<String, Object> data = new TreeMap<>();
		String template = (String) pTemplate.get("TEMPLATE"); //$NON-NLS-1$
		String messageId;

		// A template value that passes the pattern is sent by reference, with the params list, to
		// the template endpoint.
		if (!StrUtils.isNullOrEmpty(template) && UUID_REGEX.matcher(template).find()) {
			Map<String, Object> singleTemplate = new TreeMap<>();
			singleTemplate.put("", template); //$NON-NLS-1$
			singleTemplate.put("params", pParams == null ? new ArrayList<>() : pParams); //$NON-NLS-1$
			data.put("template", JsonUtils.toJson(singleTemplate)); //$NON-NLS-1$

			messageId = sendTemplateMessage2(pTo, data, true);
		}
		else {
			Map<String, Object> mensagem = new TreeMap<>();
			mensagem.put("", true); //$NON-NLS-1$ //$NON-NLS-2$
			mensagem.put("type", "text"); //$NON-NLS-1$; //$NON-NLS-2$
			String texto = (String) pTemplate.get("TEXTO"); //$NON-NLS-1$
			// Without a stored template, TEXTO is required, and its absence throws L2Exception.
			if (StrUtils.isNullOrEmpty(texto)) {
				throw new L2Exception("Informe o parâmetro \"TEXTO\" para usar essa função."); //$NON-NLS-1$
			}
			texto = StrUtils.replaceAll(texto, "\r", ""); //$NON-NLS-1$ //$NON-NLS-2$

			for (int i = 0; pParams != null && i < pParams.size(); i++) {
				String param = pParams.get(i) == null ? "" : String.valueOf(pParams.get(i)); //$NON-NLS-1$
				// Placeholders are numbered from 1. For example, "Olá {{1}}, pedido {{2}}" with
				// ["X", 42] becomes "Olá X, pedido 42". A null parameter becomes an empty string.
				texto = StrUtils.replaceAll(texto, "{{" + (i + 1) + "}}", param); //$NON-NLS-1$ //$NON-NLS-2$
			}
			mensagem.put("text", texto); //$NON-NLS-1$
			// The text JSON goes under "message", which is the entry sendAdvanced's opt-in check
			// reads.
			data.put("message", JsonUtils.toJson(mensagem)); //$NON-NLS-1$
			messageId = sendAdvanced(pTo, data, true);
		}
		return messageId;
	}

	/**
	 * Reduces pTo with somenteNumeros and throws L2Exception when that returns null. A number with
	 * a conversation entry is replaced by the stored target.
	 */
	private String formatNumber(String pTo) throws L2Exception {
		String novoNumero;

		novoNumero = StrUtils.somenteNumeros(pTo);

		if (novoNumero == null) {
			throw new L2Exception("Número de telefone inválido '" + pTo + "'."); //$NON-NLS-1$; //$NON-NLS-2$
		}

		if (conversations.containsKey(novoNumero)) {
			return conversations.get(novoNumero);
		}

		return novoNumero;
	}

	/**
	 * Once authorization is found, _trial becomes false and the check is never repeated.
	 */
	@Override
	public final boolean isTrial() {
		if (_trial) {
			_trial = !Authorization.hasAuth("CHAT", "WHATSAPP", "");
		}
		return _trial;
	}

	/**
	 * Matches the channel type "gupshup.io" ignoring case.
	 */
	public static boolean isCompatible(String pType) {
		return "gupshup.io".equalsIgnoreCase(pType); //$NON-NLS-1$
	}

	/**
	 * Allows 5 retries, so up to 6 attempts in all.
	 */
	private boolean sendData(String pUrl, String pTipoRequest, String pConteudo, StringBuilder pRetorno, StringBuilder pErro) throws Exception {
		return sendData(pUrl, pTipoRequest, pConteudo, pRetorno, pErro, 5);
	}

	private boolean sendData(String pUrl, String pTipoRequest, String pConteudo, StringBuilder pRetorno, StringBuilder pErro, int pTentativa) throws Exception {
		if (DEBUG) {
			System.out.println("URL: " + pUrl); //$NON-NLS-1$
			System.out.println("METHOD: " + pTipoRequest); //$NON-NLS-1$
			System.out.println(pConteudo);
		}
		int httpStatus;
		String url = pUrl.replace("https://", ""); //$NON-NLS-1$; //$NON-NLS-2$
		String host = url.substring(0, url.indexOf("/")); //$NON-NLS-1$
		String path = url.substring(url.indexOf("/")); //$NON-NLS-1$
		try {
			Object[] ret = HTTPSClient.call2(host, pTipoRequest, path, getHeaders("application/x-www-form-urlencoded"), pConteudo == null ? null : pConteudo.getBytes()); //$NON-NLS-1$

			String content = (String) ret[0];
			@SuppressWarnings("unchecked")
			Map<String, String> hdrs = (Map<String, String>) ret[1];
			httpStatus = 0;

			if (hdrs != null && hdrs.containsKey("HTTP_STATUS")) {
				// Only the first token of the status line is parsed. For example, "422 Another"
				// gives 422. A missing status stays 0 and counts as failure.
				httpStatus = Integer.parseInt(String.valueOf(hdrs.get("HTTP_STATUS")).split(" ")[0]); // 422 Another //$NON-NLS-1$
			}

			if (DEBUG) {
				System.out.println("HTTP STATUS: " + httpStatus); //$NON-NLS-1$
				System.out.println(content);
			}

			boolean ok = (httpStatus >= 200 && httpStatus <= 299);

			if (ok) {
				// A 2xx body goes to pRetorno and any other body to pErro. Callers decide success
				// by the return value.
				pRetorno.append(content);
			}
			else {
				pErro.append(content);
			}

			return ok;
		}
		catch (ConnectException e) {
			e.printStackTrace();
			if (pTentativa > 0) {
				System.out.println("Reenviando requisição à GupShup (" + pTentativa + ")..."); //$NON-NLS-1$; //$NON-NLS-2$
				Thread.sleep(2500L);
				return sendData(pUrl, pTipoRequest, pConteudo, pRetorno, pErro, pTentativa - 1);
			}
			else {
				// HTTP STATUS: 0
				System.out.println("Falha no envido da requisição à GupShup..."); //$NON-NLS-1$
			}

			pErro.append(e.getLocalizedMessage());
			return false;
		}
		catch (IOException e) {
			// Other I/O errors are not retried. Their message goes to pErro, and false is
			// returned.
			e.printStackTrace();
			pErro.append(e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * Lowercases the host and drops any port. It then accepts only letters, digits, dots and
	 * hyphens, and requires gupshup.io itself or a subdomain. For example, "Media.GupShup.io:443"
	 * passes, while "notgupshup.io" fails.
	 */
	private static boolean isGupShupHost(String pHost) {
		if (pHost == null) {
			return false;
		}
		String host = pHost.toLowerCase(Locale.ROOT);
		int colon = host.indexOf(':');
		if (colon >= 0) {
			host = host.substring(0, colon);
		}
		return host.matches("[a-z0-9.-]+") && ("gupshup.io".equals(host) || host.endsWith(".gupshup.io")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The TreeMap is case-sensitive, so both cache-control spellings are kept. apikey is always
	 * included, and media callers remove it for hosts outside GupShup. Debug output masks the key.
	 */
	private Map<String, String> getHeaders(String pTipo) {
		if (DEBUG) {
			System.out.println("---------"); //$NON-NLS-1$
			System.out.println("apikey: ****"); //$NON-NLS-1$
			System.out.println("---------"); //$NON-NLS-1$
		}
		Map<String, String> headers = new TreeMap<>();
		if (pTipo != null) {
			headers.put("Content-Type", pTipo); //$NON-NLS-1$
		}
		headers.put("Cache-Control", "no-cache"); //$NON-NLS-1$; //$NON-NLS-2$
		headers.put("cache-control", "no-cache"); //$NON-NLS-1$; //$NON-NLS-2$
		headers.put("apikey", authorizationApiKey); //$NON-NLS-1$
		return headers;
	}

	/**
	 * Synchronized so concurrent callers share one instance per id. An empty or null id gets a
	 * new, uncached instance every time.
	 */
	public static synchronized ChatProxy get(String pId) {
		if (StrUtils.isNullOrEmpty(pId)) {
			return new WAGupShupProxy(pId);
		}

		WAGupShupProxy p = _instances.get(pId);

		if (p == null) {
			p = new WAGupShupProxy(pId);
			_instances.put(pId, p);
		}
		return p;
	}

	/**
	 * Downloads the whole body into memory with one GET. It writes the file only on 2xx, and
	 * otherwise returns false without touching pOutFile.
	 */
	private static boolean downloadFile(String pUrl, InputStream pEncodedFile, Map<String, String> pHeaders, Map<String, String> responseHeaders, File pOutFile) throws IOException {
		if (DEBUG) {
			System.out.println("URL: " + pUrl); //$NON-NLS-1$
			System.out.println("HEARDERS:"); //$NON-NLS-1$
			if (pHeaders != null) {
				for (Map.Entry<String, String> e: pHeaders.entrySet()) {
					System.out.println("HEADER: " + e.getKey() + ": " + ("apikey".equalsIgnoreCase(e.getKey()) ? "****" : String.valueOf(e.getValue()))); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			System.out.println("---HEARDERS---"); //$NON-NLS-1$
		}
		String url = pUrl.replace("https://", ""); //$NON-NLS-1$; //$NON-NLS-2$
		String host = url.substring(0, url.indexOf("/")); //$NON-NLS-1$
		String path = url.substring(url.indexOf("/")); //$NON-NLS-1$
		String type = "GET"; //$NON-NLS-1$
		Object[] ret = HTTPSClient.call3(host, type, path, pHeaders, null);
		byte[] content = (byte[]) ret[0];
		Map<String, String> headers = (Map<String, String>) ret[1];

		// Only the digits of the status header are kept before parsing.
		int httpStatus = Integer.parseInt(StrUtils.somenteNumeros(headers.get("HTTP_STATUS"))); //$NON-NLS-1$
		if (DEBUG) {
			System.out.println(headers);
		}

		if (httpStatus < 200 || httpStatus > 299) {
			return false;
		}

		OutputStream out = new FileOutputStream(pOutFile);
		out.write(content);
		out.close();
		if (DEBUG) {
			System.out.println("STATUS:\n" + httpStatus); //$NON-NLS-1$
			System.out.println(""); //$NON-NLS-1$
		}

		return true;
	}

	/**
	 * Streams the body to a temp file. On success ANEXO and ANEXO_NOME point to the local copy,
	 * and on non-2xx it returns false with ANEXO still holding the URL.
	 */
	private boolean downloadFilePlain(Map<String, Object> pData, String pUrl) throws IOException, L2Exception {
		final Map<String, String> headers = getHeaders(null);
		boolean ok;
		pData.put("ANEXO", pUrl); //$NON-NLS-1$ //$NON-NLS-2$
		// As on the https path, the apikey goes only to GupShup hosts.
		if (!isGupShupHost(new URL(pUrl).getHost())) {
			headers.remove("apikey"); //$NON-NLS-1$
		}
		String type = "GET"; //$NON-NLS-1$

		if (DEBUG) {
			System.out.println("URL: " + pUrl); //$NON-NLS-1$
			System.out.println("Metodo: " + type); //$NON-NLS-1$
			System.out.println("HEARDERS:"); //$NON-NLS-1$
			if (headers != null) {
				for (Map.Entry<String, String> e: headers.entrySet()) {
					System.out.println("HEADER: " + e.getKey() + ": " + ("apikey".equalsIgnoreCase(e.getKey()) ? "****" : String.valueOf(e.getValue()))); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			System.out.println("---HEARDERS---"); //$NON-NLS-1$
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(pUrl).openConnection();
		// optional default is GET
		conn.setRequestMethod("GET"); //$NON-NLS-1$
		for (String key: headers.keySet()) {
			// add request header
			conn.setRequestProperty(key, String.valueOf(headers.get(key)));
		}
		conn.setDoOutput(false);

		// Any status outside 2xx skips the download entirely.
		ok = (conn.getResponseCode() >= 200 && conn.getResponseCode() <= 299);

		if (ok) {
			String fileName = null;
			String contentDescription = conn.getHeaderField("content-disposition") != null ? conn.getHeaderField("content-disposition") : conn.getHeaderField("Content-Disposition"); //$NON-NLS-1$; //$NON-NLS-2$

			if (contentDescription != null) {
				Matcher m = Pattern.compile("filename\\s?=\\s?\\\"(.*)\\\"").matcher(contentDescription);
				if (m.find()) {
					fileName = m.group(1);
				}
			}
			String mimeType = conn.getHeaderField("content-type") != null ? conn.getHeaderField("content-type") : conn.getHeaderField("Content-Type"); //$NON-NLS-1$; //$NON-NLS-2$

			if (!StrUtils.isNullOrEmpty(mimeType)) {
				if (StrUtils.isNullOrEmpty(fileName)) {
					fileName = buildMimeFileName(mimeType);
				}
				else if (!fileName.contains(".")) { //$NON-NLS-1$
					fileName += getMimeFileExtension(mimeType);
				}
			}

			// A name with neither a header value nor a MIME type becomes "anexo.desconhecido".
			fileName = fileName == null ? "anexo.desconhecido" : fileName.replaceAll("", "-"); //$NON-NLS-1$ //$NON-NLS-2$
			pData.put("ANEXO_NOME", fileName); //$NON-NLS-1$
			String prefix = fileName;
			String sufix;
			int p = prefix.lastIndexOf("."); //$NON-NLS-1$
			if (p > 0) {
				// Unlike the HEAD path, the prefix gets no underscore. For example, "rel.pdf"
				// gives prefix "rel" and suffix ".pdf".
				sufix = "." + prefix.substring(p + 1); //$NON-NLS-1$
				prefix = prefix.substring(0, p);
			}
			else {
				sufix = ".bin"; //$NON-NLS-1$
				prefix = "anexo_"; //$NON-NLS-1$
			}

			File finalFile = newTempFile(prefix, sufix);
			OutputStream out = new FileOutputStream(finalFile);

			try {
				int read;
				// The body is copied in 100 KiB chunks, so large files are never held in memory
				// whole.
				byte[] bytes = new byte[100 * 1024];

				while ((read = conn.getInputStream().read(bytes)) != -1) {
					out.write(bytes, 0, read);
				}
			}
			finally {
				// The file stream is closed even if reading fails. The exception then propagates
				// to extractFileDataFromUrl, which wraps it.
				out.close();
			}
			pData.put("ANEXO", finalFile.getAbsolutePath()); //$NON-NLS-1$
			pData.put("ANEXO_NOME", fileName); //$NON-NLS-1$
			finalFile.deleteOnExit();

			if (DEBUG) {
				System.out.println("STATUS:\n" + conn.getResponseCode()); //$NON-NLS-1$
				System.out.println(""); //$NON-NLS-1$
			}
			return true;
		}
		return false;
	}
}
