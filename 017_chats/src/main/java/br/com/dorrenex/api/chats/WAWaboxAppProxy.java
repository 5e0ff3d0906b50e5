/*
 * Adapts a chat proxy to a remote HTTP chat API identified by uid and token credentials. init must
 * run first, because sendMessage, sendFile and getStatus put those credentials into each JSON body
 * they POST through the inherited sendData, then parse the reply with JsonUtils into a sorted map.
 * processReply goes the other way, turning an incoming webhook request's form parameters into a
 * map whose MENSAGENS_RECEBIDAS entry holds one normalized message. Send results reach callers as
 * plain strings: a message id on success or text prefixed with "ERRO:" on failure.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public class WAWaboxAppProxy extends ChatProxy {

	private static final long serialVersionUID = 1L;

	/**
	 * Account identifier from the UID credential; it is also appended to the status URL and
	 * compared with the uid echoed back by the status call.
	 */
	private String uid;
	private String token;
	/**
	 * Read and updated only by isTrial.
	 */
	private boolean _trial;

	protected WAWaboxAppProxy(String chave) {
		super(chave);
	}

	@Override
	public void init(Map<String, Object> credenciais) throws Exception {
		super.init(credenciais);
		uid = (String) credenciais.get("UID");
		token = (String) credenciais.get("TOKEN");
	}

	@Override
	public List<Map<String, Object>> getMessages(Object postData) {
		// Returns a new empty list on every call, whatever postData holds.
		return new ArrayList<Map<String, Object>>();
	}

	/**
	 * Processa o webhook recebido (eventos "message" e "ack").
	 * 
	 * @param postData
	 * @throws Exception
	 */
	@Override
	public Object processReply(Object postData) throws Exception {

		// Returned unchanged when postData is not an HttpServletRequest, so such input yields an
		// empty map.
		Map<String, Object> retorno = new TreeMap<String, Object>();

		try {

			String tipo = null;
			if (postData instanceof HttpServletRequest) {

				HttpServletRequest request = (HttpServletRequest) postData;

				String uid = getParamValue(request, "uid");
				String evento = getParamValue(request, "event");
				String token = getParamValue(request, "token");

				// The webhook's uid, event and token are copied into the result for every request,
				// whatever the event.
				retorno.put("uid", uid);
				retorno.put("event", evento);
				retorno.put("token", token);

				if ("message".equals(evento)) {

					// Only inbound messages with direction "i" are converted; any other direction
					// leaves the result without MENSAGENS_RECEBIDAS.
					tipo = getParamValue(request, "message[dir]");
					if ("i".equals(tipo)) {

						// MENSAGENS RECEBIDAS PELO CHAT
						List<Map<String, Object>> mensagens = new ArrayList<Map<String, Object>>();
						Map<String, Object> mensagem = new TreeMap<String, Object>();
						mensagem.put("DE", getParamValue(request, "contact[uid]"));
						mensagem.put("DE_NOME", getParamValue(request, "contact[name]"));
						mensagem.put("ID", getParamValue(request, "message[uid]"));

						// tipo is reused here for the message kind, which picks TIPO and how
						// CONTEUDO is built.
						tipo = getParamValue(request, "message[type]");
						// TIPOS: chat, audio, vcard, location, image, video

						if ("chat".equals(tipo)) {
							// TEXTO
							mensagem.put("TIPO", "TEXTO");
							mensagem.put("CONTEUDO", getParamValue(request, "message[body][text]"));
						} else if ("location".equals(tipo)) {
							// TEXTO
							mensagem.put("TIPO", "LOCALIZACAO");
							final String tituloLocalizacao = getParamValue(request, "message[body][name]");
							final String latitude = getParamValue(request, "message[body][lat]");
							final String longitude = getParamValue(request, "message[body][lng]");
							// Location text is the title, a map link and the coordinates on
							// separate lines; when the webhook sends no url a search link is built
							// from lat and lng, so lat -23.5 and lng -46.6 give a query of
							// "-23.5,-46.6".
							String mapa = getParamValue(request, "message[body][url]");
							if (StrUtils.isNullOrEmpty(mapa)) {
								mapa = "https://www.google.com.br/maps/?q=" + latitude + "," + longitude;
							}
							mensagem.put("CONTEUDO",
									tituloLocalizacao + "\n" + mapa + "\nLatitude: " + latitude + ", Longitude: " + longitude);
						} else if ("vcard".equals(tipo)) {
							// TEXTO
							mensagem.put("TIPO", "VCARD");
							final String nome = getParamValue(request, "message[body][contact]");
							final String vcard = getParamValue(request, "message[body][vcard]");
							// A missing contact name appears as the text "null" through string
							// concatenation.
							mensagem.put("CONTEUDO", nome + "\nvCard: " + vcard);
						} else {
							// ANEXOS
							if ("audio".equals(tipo)) {
								mensagem.put("TIPO", "AUDIO");
							} else if ("image".equals(tipo)) {
								mensagem.put("TIPO", "IMAGEM");
							} else if ("video".equals(tipo)) {
								mensagem.put("TIPO", "VIDEO");
							} else {
								// Unlisted kinds still take the attachment branch, so their
								// caption and url are kept under TIPO ANEXO.
								mensagem.put("TIPO", "ANEXO");
							}
							mensagem.put("CONTEUDO", getParamValue(request, "message[body][caption]"));
							mensagem.put("ANEXO", getParamValue(request, "message[body][url]"));
						}

						mensagens.add(mensagem);
						// The list holds exactly one message per webhook call.
						retorno.put("MENSAGENS_RECEBIDAS", mensagens);
					}
				} else if ("ack".equals(evento)) {
					// RECIBOS DE MENSAGENS
				}
			}

		} catch (Exception ex) {
			throw ex;
		}

		return retorno;
	}

	/**
	 * Calls getParameter reflectively on the request's runtime class, then re-decodes the value:
	 * its characters are turned back into ISO-8859-1 bytes and read as UTF-8, which repairs UTF-8
	 * form data decoded as Latin-1. For example "é", sent as bytes C3 A9, arrives as "Ã©" and
	 * comes back as "é". An absent parameter returns null.
	 */
	private static final String getParamValue(final HttpServletRequest request, String param) throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, SecurityException, NoSuchMethodException, UnsupportedEncodingException {
		final Class<?> c = request.getClass();
		Object r = c.getMethod("getParameter", new Class[] { String.class }).invoke(request, param.toString());
		if (r == null)
			return null;

		final String str = String.valueOf(r);
		return new String(str.getBytes("ISO-8859-1"), "UTF-8");
	}

	@Override
	public String sendMessage(String para, String mensagem) throws Exception {

		// Random id sent as custom_uid; on success the caller receives the custom_uid echoed in
		// the reply.
		String customUid = UUID.randomUUID().toString();
		Map<String, String> dados = new TreeMap<String, String>();
		dados.put("uid", this.uid);
		dados.put("token", this.token);
		dados.put("to", para);
		dados.put("text", mensagem);
		dados.put("custom_uid", customUid);
		String json = JsonUtils.toJson(dados, true);

		try {

			StringBuilder retornoSucesso = new StringBuilder();
			StringBuilder retornoErro = new StringBuilder();

			String resultado = null;
			// Whichever buffer is filled is parsed as JSON, so an error body carrying an "error"
			// field still yields a readable message.
			boolean good = sendData("https://www.waboxapp.com/api/send/chat", "POST", json, "application/json", retornoSucesso, retornoErro);
			if (good) {
				resultado = retornoSucesso.toString();
			} else {
				resultado = retornoErro.toString();
			}

			Map<String, Object> resposta = new TreeMap<String, Object>();
			JsonUtils.jsonToMap(resultado, resposta);

			// A reply without success counts as failure; a present success that is not a Boolean
			// throws ClassCastException, which reaches the caller because only IOException is
			// caught.
			Boolean sucesso = resposta.containsKey("success") && ((Boolean) resposta.get("success"));
			if (sucesso) {
				return String.valueOf(resposta.get("custom_uid"));
			} else {
				Object erro = resposta.get("error");
				if (erro == null) {
					// null signals failure with no error text, unlike the "ERRO:" strings.
					return null;
				} else {
					return "ERRO:" + erro;
				}
			}

		} catch (IOException ex) {
			ex.printStackTrace();
			// Network errors are printed and returned as text rather than thrown.
			return "ERRO:" + ex.getMessage();
		}
	}

	@Override
	public String getQrCode() {
		// Returns a fixed web address rather than QR image data.
		return "https://chrome.google.com/webstore/detail/waboxapp/mgaecjklgnbkkdfnfpncgnogplnjjcdh";
	}

	@Override
	public Map<String, Object> getStatus() {

		Map<String, String> dados = new TreeMap<String, String>();
		dados.put("uid", this.uid);
		dados.put("token", this.token);
		String json = JsonUtils.toJson(dados, true);

		Map<String, Object> resposta = new TreeMap<String, Object>();
		try {

			StringBuilder retornoSucesso = new StringBuilder();
			StringBuilder retornoErro = new StringBuilder();

			String url = "https://www.waboxapp.com/api/status/" + uid;
			boolean good = sendData(url, "POST", json, "application/json", retornoSucesso, retornoErro);
			// On transport failure the map gets _ERRO and _ERRO_DESC but no success key, so ativo
			// below ends false and DESCRICAO reads "Sem acesso.".
			if (!good) {
				resposta.put("_ERRO", "Falha no envio do arquivo.");
				resposta.put("_ERRO_DESC", retornoErro.toString());
			} else {
				JsonUtils.jsonToMap(retornoSucesso.toString(), resposta);
			}

			boolean ativo = resposta.containsKey("success") && ((Boolean) resposta.get("success"));
			// The account counts as active only when success is true and the reply echoes this
			// proxy's uid.
			ativo = ativo && uid.equals(resposta.get("uid"));

			StringBuilder sb = new StringBuilder();
			if (!ativo) {
				sb.append("Sem acesso.");
			} else {
				// Battery 80 with plugged "1" gives "Ativo, bateria em 80%, e conectado na
				// energia."; plugged is compared with the string "1", so any other value, a number
				// included, reads as discharging.
				sb.append("Ativo, bateria em ").append(resposta.get("battery")).append("%, e ");
				if ("1".equals(resposta.get("plugged"))) {
					sb.append("conectado na energia.");
				} else {
					sb.append("descarregando.");
				}
			}
			resposta.put("DESCRICAO", sb.toString());
			resposta.put("ATIVO", ativo);

		} catch (IOException ex) {
			resposta.put("_ERROR", ex.getLocalizedMessage());
			ex.printStackTrace();
		} catch (Exception ex) {
			resposta.put("_ERROR", ex.getLocalizedMessage());
			ex.printStackTrace();
		}
		return resposta;
	}

	public static boolean isCompatible(String host) {
		if ("waboxapp.com".equalsIgnoreCase(host))
			return true;
		else
			return false;
	}

	@Override
	public String sendFile(String chatUid, Object arquivo, Object arquivoThumb, String nomeArquivo, String legenda) throws Exception {

		String customUid = UUID.randomUUID().toString();

		Map<String, String> dados = new TreeMap<String, String>();
		dados.put("uid", this.uid);
		dados.put("token", this.token);
		dados.put("to", chatUid);
		// The file name goes in caption, while legenda is sent as description only when non-empty.
		dados.put("caption", nomeArquivo);
		if (!StrUtils.isNullOrEmpty(legenda)) {
			dados.put("description", legenda);
		}
		dados.put("url", getFileURL(arquivo));
		if (arquivoThumb != null) {
			final String str = String.valueOf(arquivoThumb);
			if (!StrUtils.isNullOrEmpty(str)) {
				dados.put("url_thumb", String.valueOf(str));
			}
		}
		dados.put("custom_uid", customUid);

		String json = JsonUtils.toJson(dados, true);

		try {

			// The endpoint follows the MIME type of arquivo's string form: a type starting with
			// "image/" selects the image endpoint and anything else selects media.
			boolean image = getMimeType(String.valueOf(arquivo)).startsWith("image/");

			String metodo = image ? "image" : "media";
			String url = "https://www.waboxapp.com/api/send/" + metodo;

			StringBuilder retornoSucesso = new StringBuilder();
			StringBuilder retornoErro = new StringBuilder();

			boolean good = sendData(url, "POST", json, "application/json", retornoSucesso, retornoErro);

			Map<String, Object> resposta = new TreeMap<String, Object>();

			if (!good) {
				resposta.put("_ERRO", "Falha no envio do arquivo.");
				resposta.put("_ERRO_DESC", retornoErro.toString());
				// A transport failure returns the raw error body after the "ERRO:" prefix.
				return "ERRO:" + retornoErro.toString();
			} else {
				JsonUtils.jsonToMap(retornoSucesso.toString(), resposta);
				boolean sucesso = resposta.containsKey("success") && ((Boolean) resposta.get("success"));
				if (sucesso) {
					// On success the local id is replaced by the custom_uid echoed in the reply.
					customUid = String.valueOf(resposta.get("custom_uid"));
				} else {
					return "ERRO:" + resposta.get("error");
				}
			}

		} catch (IOException ex) {
			ex.printStackTrace();
			return "ERRO:" + ex.getMessage();
		}

		return customUid;
	}

	@Override
	public final boolean isTrial() {
		// While true the flag is re-checked against Authorization on each call; once false it
		// stays false and hasAuth is not called again.
		if (_trial) {
			this._trial = !Authorization.hasAuth("CHAT", "WABOXAPP.COM", "2021-01-04");
		}
		return this._trial;
	}

}
