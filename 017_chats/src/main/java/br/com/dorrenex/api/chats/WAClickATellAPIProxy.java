/*
 * Adapts the common chat-proxy contract to the ClickATell WhatsApp messages endpoint. init reads
 * and checks the API key and integration ID. Text and file sends both build a map that
 * _sendMessage wraps in a one-item messages array, posts as JSON, and turns into a generated
 * client message ID or an L2Exception. Nothing is polled: incoming messages and delivery reports
 * arrive as webhook payloads, which processReply parses and normalizes into MENSAGENS_RECEBIDAS
 * and CONFIRMACOES lists, keeping the original fields next to the added upper-case keys. init must
 * run before any send, since the Authorization header comes from the stored key.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.httpsutils.HTTPSClient;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Acesso ao WA ClickATell.
 */
public class WAClickATellAPIProxy extends ChatProxy {

	private static final long serialVersionUID = 713028710889912L;
	/**
	 * Passed to sendData as the URL, although this class's sendData always calls its own fixed
	 * host and path.
	 */
	private static final String SERVIDOR = "https://platform.clickatell.com/wa/messages";

	/**
	 * Static, so the trial flag is shared by every instance of this proxy; once isTrial finds
	 * authorization it stays false for the life of the class.
	 */
	private static boolean _trial=true;
	private String apiKey;
	private String integrationID;

	protected WAClickATellAPIProxy(String id) {
		super(id);
	}

	@Override
	public void init(Map<String, Object> conexao) throws Exception {
		super.init(conexao);

		// Both connection values are mandatory; a null or empty value stops init with an
		// L2Exception, so a half-configured proxy fails here rather than at send time.
		apiKey = (String) conexao.get("TOKEN");
		if (StrUtils.isNullOrEmpty(apiKey)) {
			throw new L2Exception("Informe o 'API Key' do Clikatell no parâmetro 'TOKEN'.");
		}
		integrationID = (String) conexao.get("UID");
		if (StrUtils.isNullOrEmpty(integrationID)) {
			throw new L2Exception("Informe o 'Integration ID' do Clikatell no parâmetro 'UID'.");
		}
	}

	@Override
	public List<Map<String, Object>> getMessages(Object filtro) throws Exception {
		// não é pooling
		return new ArrayList<Map<String, Object>>();
	}

	/**
	 * Adds the common upper-case fields to one inbound webhook item in place; media selects
	 * whether content is Base64-decoded into ANEXO with its caption, or copied as text into
	 * CONTEUDO.
	 */
	private void normalizeMessage(Map<String, Object> map, boolean media) {
		Object id= map.get("relatedClientMessageId");
		Object conteudo = map.get("content");
		Object de = map.get("from");
		Object de_Nome = de; // sem nome
		// timestamp is in seconds and is cast to Long; for example 1600000000 becomes
		// 1600000000000 ms. A missing timestamp makes the unboxing throw a NullPointerException.
		Date dataHora = new Date(((Long)map.get("timestamp"))*1000);
		// Inbound items are always marked as not sent by this side.
		Boolean isEnviada = false;
		
		map.put("ID", id);
		if (media) {
			map.put("ANEXO", Base64.decode(String.valueOf(conteudo)));
			map.put("ANEXO_DESCRICAO", map.get("caption"));
			map.put("sha256Hash", map.get("sha256Hash"));
		} else {
			map.put("CONTEUDO", conteudo);
		}
		map.put("DE", de);
		map.put("DE_NOME", de_Nome);
		map.put("DATA_HORA", dataHora);
		map.put("ENVIADA", isEnviada);
	}

	@Override
	public String sendMessage(String phone, String text) throws L2Exception {
		Map<String,Object> dados = new TreeMap<String,Object>();
		dados.put("to", phone);
		dados.put("content", text);
		return _sendMessage(dados);
	}

	private String _sendMessage(Map<String,Object> dados) throws L2Exception {
		// The random UUID is sent as clientMessageId and returned on acceptance; status updates
		// carry it back as clientMessageId, which normalizeACK copies to ID.
		String id = UUID.randomUUID().toString();
		dados.put("clientMessageId", id);
		List<Map<String,Object>> mensagens = new ArrayList<Map<String,Object>>();
		mensagens.add(dados);
		Map<String,Object> msgs = new TreeMap<String, Object>();
		msgs.put("messages", mensagens);
		
		String json = JsonUtils.toJson(msgs, true);

		try {

			Map<String, String> headers = new TreeMap<String,String>();
			// The API key goes in as the whole Authorization value, with no scheme prefix.
			headers.put("Authorization", apiKey);
			headers.put("Accept", "application/json");
			headers.put("Content-Type", "application/json");

			
			StringBuilder resposta = new StringBuilder();
			// The error builder is a throwaway, since this class's sendData never fills it.
			boolean ok = sendData(SERVIDOR, "POST", json, headers, resposta, new StringBuilder());

			Map<String, Object> map2 = new TreeMap<String, Object>();
			if (!ok) {
				return null;
			}

			JsonUtils.jsonToMap(resposta.toString(), map2);

			// A missing or empty messages list returns null, so callers must treat null as a
			// failure with no error text.
			if (!map2.containsKey("messages")) {
				return null; // error de estrutura.
			}
			List<Map<String,Object>> messages = (List<Map<String, Object>>) map2.get("messages");
			if (messages.size() <= 0) {
				return null; // error de estrutura.
			}
			// Only the first result is read, matching the single message posted.
			Map<String, Object> xmsg = messages.get(0);
			// accepted defaults to false when absent, which leads to the error branch and an
			// exception.
			if (getBool(xmsg, "accepted", false)) {
				return id;
			} else {
				Map<String,Object> xerro = (Map<String, Object>) xmsg.get("error");
				if (xerro == null) {
					throw new L2Exception("Envio falhou com erro desconhecido.");
				} else {
					String cod = String.valueOf(xerro.get("errorCode"));
					String msg = String.valueOf(xerro.get("error"));
					throw new L2Exception("Envio falhou com o seguinte erro: "+cod+" - " + msg);
				}
			}

		} catch (L2Exception e) {
			// Rethrown as is, so the specific error text is not wrapped a second time by the
			// generic handler below.
			throw e;
		} catch (Exception e) {
			// Any other failure is printed and passed on to the caller as an L2Exception.
			e.printStackTrace();
			throw new L2Exception("Envio falhou: " + e.getMessage());
		}


	}

	@Override
	public String getQrCode() throws L2Exception {
		throw new L2Exception("Não suportado para o ClickATell.");
	}

	@Override
	public Map<String, Object> getStatus() throws Exception {
		Map<String,Object> ret = new TreeMap<String, Object>();
		// No status query is made; the proxy always reports itself active.
		ret.put("ATIVO", true);
		ret.put("DESCRICAO", "NÃO FORNECIDO");
		return ret;

	}

	public static boolean isCompatible(String type) {
		return "clickatell.com".equalsIgnoreCase(type);
	}

	@Override
	public final boolean isTrial() {
		if (_trial) {
			// Authorization is queried only while the flag is still true, so after a positive
			// answer no further checks are made.
			_trial=!Authorization.hasAuth("CHAT", "CLICKATELL.COM", "2021-01-04");
		}
		return _trial;
	}

	@Override
	public String sendFile(String phone, Object anexo, Object tipo, String descricao, String otherFields) throws Exception {


		Map<String,Object> dados = new TreeMap<String,Object>();
		dados.put("to", phone);

		// Streams are drained into a byte array in 1 KB chunks so they fall into the byte[] branch
		// below; the stream is not closed here.
		if (anexo instanceof InputStream) {
			// faze um byte[];
			InputStream is = (InputStream)anexo;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte []buffer = new byte[1024];
			int n=0;
			while ((n=is.read(buffer))!=-1) {
				bos.write(buffer,0,n);
			}
			anexo = bos.toByteArray();
		}

		if (anexo instanceof byte[]) {
			byte[] bytes = (byte[]) anexo;
			String conteudo = Base64.encode(bytes);
			// The MIME type comes from the bytes through the inherited getMimeType and is sent as
			// contentType.
			String tipoConteudo = getMimeType(bytes);
			dados.put("content", conteudo);
			dados.put("contentType", tipoConteudo);

		} else {

			// Any other value is turned into a string: http and https URLs are sent as content
			// directly, and anything else is taken as a local file path.
			String path = String.valueOf(anexo);
			if (path.startsWith("http://") || path.startsWith("https://")) {
				dados.put("content", path);
				dados.put("previewFirstUrl", false);
			} else {
				// file : deve ler os bytes e fazer Base64
				File file = new File(path);
				if (!file.exists()) {
					throw new L2Exception("Arquivo não encontrado: "+path);
				}
				FileInputStream fis = new FileInputStream(file);
				try {
					// The buffer is sized to the file length and filled by a single read before
					// encoding.
					byte[] bytes = new byte[(int) file.length()];
					fis.read(bytes);
					String tipoConteudo = getMimeType(bytes);
					dados.put("content", Base64.encode(bytes));
					dados.put("contentType", tipoConteudo);
				} finally {
					fis.close();
				}
			}
		}

		// The caption is added only for a non-empty description.
		if (!StrUtils.isNullOrEmpty(descricao)) {
			dados.put("caption", descricao);
		}

		return _sendMessage(dados);
	}

	@Override
	public boolean logout() throws Exception {
		// NAO tem
		return true;
	}

	@Override
	public Object processReply(Object body) throws Exception {
		String json = readPayload(body);

		Map<String, Object> retorno = new TreeMap<String, Object>();
		JsonUtils.jsonToMap(json, retorno);

		// event holds inbound items. moText items are normalized as text and moMedia items as
		// media, texts first, into one list.
		if (retorno.containsKey("event")) {
			List<Map<String,Object>> mensagens = new ArrayList<Map<String, Object>>();
			Map<String,Object> event = (Map<String, Object>) retorno.get("event");
			List<Map<String,Object>> mensText = (List<Map<String, Object>>) event.get("moText");
			if (mensText != null) {
				for (Map<String, Object> map : mensText) {
					normalizeMessage(map, false);
					mensagens.add(map);
				}
			}

			List<Map<String,Object>> mensMedia = (List<Map<String, Object>>) event.get("moMedia");
			if (mensMedia != null) {
				for (Map<String, Object> map : mensMedia) {
					normalizeMessage(map, true);
					mensagens.add(map);
				}
			}

			retorno.put("MENSAGENS_RECEBIDAS", mensagens);

		}


		// messageStatusUpdate holds delivery reports; each one is normalized in place and
		// collected under CONFIRMACOES.
		if (retorno.containsKey("messageStatusUpdate")) {
			// tem Confirmação.
			List<Map<String,Object>> confs = new ArrayList<Map<String, Object>>();
			List<Map<String,Object>> itens = (List<Map<String, Object>>) retorno.get("messageStatusUpdate");
			for (Map<String, Object> map : itens) {
				normalizeACK(map);
				confs.add(map);
			}

			retorno.put("CONFIRMACOES", confs);
		}

		return retorno;
	}

	/**
	 * Maps a status update to the common confirmation fields. DEVICE_ACK counts as delivered, READ
	 * as both delivered and viewed, and any other status as neither; for example, status READ
	 * gives ENTREGUE true and VISUALIZADA true.
	 */
	private void normalizeACK(Map<String, Object> map) {
		Object id = map.get("clientMessageId");
		Object messageId = map.get("messageId");
		Object situ = map.get("status");
		Long dhEvento= null;
		if (map.containsKey("timestamp")) {
			// The value is parsed through its string form, so a number or a string holding integer
			// seconds is accepted.
			dhEvento = Long.parseLong(String.valueOf(map.get("timestamp")));
		}
		Boolean entregue = "DEVICE_ACK".equals(situ)||"READ".equals(situ);
		Boolean visualizada = "READ".equals(situ);

		map.put("ID", id);
		map.put("SITUACAO", situ);
		map.put("ENTREGUE", entregue);
		map.put("VISUALIZADA", visualizada);
		if (dhEvento!=null) {
			map.put("DH_EVENTO", new Date(dhEvento*1000)); // converte pra milisegundos
		}
		map.put("messageId", messageId);
	}

	/**
	 * Envia o payload ao servidor do ClickATell e grava a resposta em responsePayload.
	 */
	@Override
	protected boolean sendData(String urlQueChegou, String method, String postBody, Map<String, String> headers, StringBuilder responsePayload, StringBuilder erro) throws Exception {

		// The host and path are fixed, so urlQueChegou is not used, and erro is never
		// filled.
		responsePayload.append(HTTPSClient.call("platform.clickatell.com", method, "/wa/messages", headers, postBody.getBytes(StandardCharsets.UTF_8)));

		// Always returns true, so _sendMessage judges the outcome only from the parsed response
		// body.
		return true;

	}

}
