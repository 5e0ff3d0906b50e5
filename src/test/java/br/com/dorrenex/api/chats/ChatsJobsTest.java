/*
 * Drives each chat provider through MakerProxy's static calls: init, send message, file or
 * template, get status, process reply, get messages and logout. Each chat is keyed by a string id:
 * init registers it and later calls look it up. Setup starts ChatGateways on port 18190 once and
 * makes one temp directory. settings points TMP_DIR at that directory and TMP_URL at the gateway's
 * /tmp/ path, so a local file sent is expected to leave as a link under that URL.
 * ChatGateways.sent() and HostChatCallback.calls() are shared by all tests, so the helpers read
 * only their last entry, right after the call under test.
 */
package br.com.dorrenex.api.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import br.com.dorrenex.api.utils.L2Exception;
import stubs.chats.ChatGateways;
import stubs.host.HostChatCallback;
import stubs.host.HostRequest;
import stubs.host.HostSocketDispatcher;

/**
 * The chat jobs through chats/MakerProxy, one proxy family a test, against the gateway stand-in
 * (stubs.chats) and the host's socket dispatcher and callback (stubs.host).
 */
public class ChatsJobsTest {

	/**
	 * The recipient of every send, and also the sender put into the built webhook payloads, so
	 * replies come from the same number.
	 */
	private static final String TO = "5511988887777";
	/**
	 * Shared by every test; files written here are the ones expected to be served under TMP_URL.
	 */
	private static File tmp;

	@BeforeClass
	public static void gateways() throws Exception {
		ChatGateways.start(18190);
		tmp = Files.createTempDirectory("chats").toFile();
	}

	/**
	 * Reads kv as key, value pairs, so settings("TOKEN", "tk") yields TMP_DIR, TMP_URL and TOKEN;
	 * an odd count fails at kv[i + 1], and a repeated key keeps its last value, overriding the
	 * temp entries too.
	 */
	private static Map<String, Object> settings(Object... kv) {
		Map<String, Object> m = new TreeMap<>();
		m.put("TMP_DIR", tmp.getPath());
		m.put("TMP_URL", "http://127.0.0.1:18190/tmp/");
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> received(Object reply) {
		// Expects the reply of ProcessReply to be a map and returns its MENSAGENS_RECEBIDAS list;
		// a reply of another type fails the cast.
		return (List<Map<String, Object>>) ((Map<String, Object>) reply).get("MENSAGENS_RECEBIDAS");
	}

	private static Map<?, ?> lastRequest() {
		List<Map<String, Object>> sent = ChatGateways.sent();
		// Only valid after at least one send, since an empty list makes the index -1.
		return (Map<?, ?>) sent.get(sent.size() - 1).get("request");
	}

	private static String lastCall() {
		List<String> calls = HostChatCallback.calls();
		// Like lastRequest, this needs the callback to have been called at least once.
		return calls.get(calls.size() - 1);
	}

	@Test
	public void chatApiSendsReceivesAndLogsOutById() throws Exception {
		// The callback's three labels prefix what lastCall returns, e.g. a status change gives
		// "situacao t-ca \"ATIVO\"".
		MakerProxy.l2sChatsInit("t-ca", "chat-api.com", settings("INSTANCIA", "http://127.0.0.1:18190/chatapi/i1/", "TOKEN", "tk"),
				HostChatCallback.create("enviado", "recebido", "situacao"));
		assertNotNull(MakerProxy.l2sChatsSendMessage("t-ca", TO, "Ola"));
		// the host's onSend flow runs for each message sent, onStatus when the status changes
		assertTrue(lastCall(), lastCall().startsWith("enviado t-ca ") && lastCall().contains("\"PARA\": \"" + TO + "\""));
		// A data URI has no file name, and the request is expected to name it anexo.png.
		assertNotNull(MakerProxy.l2sChatsSendFile("t-ca", TO, "data:image/png;base64,iVBORw0KGgo=", "Foto"));
		assertEquals("anexo.png", lastRequest().get("filename"));
		// the content goes under "body", as for a link or a local file
		assertEquals("data:image/png;base64,iVBORw0KGgo=", lastRequest().get("body"));
		assertEquals(true, MakerProxy.l2sChatsGetStatus("t-ca").get("ATIVO"));
		assertEquals("situacao t-ca \"ATIVO\"", lastCall());
		// Builds the body the chat-api gateway would post for a message from TO, fed back through
		// ProcessReply.
		String hook = ChatGateways.webhook("chat-api", TO, "Quero o boleto");
		assertEquals("Quero o boleto", received(MakerProxy.l2sChatsProcessReply("t-ca", hook)).get(0).get("CONTEUDO"));
		// After logout the same id still answers GetStatus, now inactive, and the callback reports
		// INATIVO.
		assertTrue(MakerProxy.l2sChatsLogout("t-ca"));
		assertEquals(false, MakerProxy.l2sChatsGetStatus("t-ca").get("ATIVO"));
		assertEquals("situacao t-ca \"INATIVO\"", lastCall());
	}

	@Test
	public void chatApiRegistersAWebhookWithItsQuery() throws Exception {
		StringBuilder body = new StringBuilder();
		// Port 0 lets the system pick a free port; the handler keeps the raw request body and
		// answers {"set": true}.
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", ex -> {
			body.append(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] r = "{\"set\": true}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, r.length);
			ex.getResponseBody().write(r);
			ex.close();
		});
		srv.start();
		String hook = "http://127.0.0.1:18191/hook?loja=1&canal=wa";
		try {
			// The webhook is registered during init itself, so the server must be up for the call
			// and is stopped in finally even if init throws.
			MakerProxy.l2sChatsInit("t-ca2", "chat-api.com", settings("INSTANCIA", "http://127.0.0.1:" + srv.getAddress().getPort() + "/i2/", "TOKEN", "tk", "WEBHOOK", hook), null);
		} finally {
			srv.stop(0);
		}
		// The body is form-encoded with webhookUrl as its first field; the hook's own "&" is
		// percent-encoded, so splitting on "&" keeps it whole and decoding must give back the
		// query loja=1&canal=wa unchanged.
		assertEquals(hook, URLDecoder.decode(body.toString().split("&")[0].substring("webhookUrl=".length()), "UTF-8"));
	}

	@Test
	public void infoBipDeliveryReportIsOneDeliveredConfirmation() throws Exception {
		// No init here; the test relies on the constructor alone making t-ib3 known, since an
		// unknown id throws (see the last test).
		new WAInfoBipProxy("t-ib3");
		Object reply = MakerProxy.l2sChatsProcessReply("t-ib3", "{\"results\":[{\"channel\":\"WHATSAPP\",\"messageId\":\"m1\",\"to\":\"" + TO
				+ "\",\"status\":{\"groupName\":\"DELIVERED\"},\"error\":{\"groupName\":\"OK\",\"name\":\"NO_ERROR\"}}]}");
		// A single DELIVERED result must give exactly one confirmation, with SITUACAO ENTREGUE.
		List<?> conf = (List<?>) ((Map<?, ?>) reply).get("CONFIRMACOES");
		assertEquals(1, conf.size());
		assertEquals("ENTREGUE", ((Map<?, ?>) conf.get(0)).get("SITUACAO"));
	}

	@Test
	public void evolutionAndL2ApiAreCreatedAndPolled() throws Exception {
		// The provider name picks the proxy class: evolution-api gives EvolutionAPIProxy and l2s
		// gives L2APIProxy, both pointed at the same /evolution path.
		Object ev = MakerProxy.l2sChatsInit("t-ev", "evolution-api", settings("SERVIDOR", "http://127.0.0.1:18190/evolution", "INSTANCIA", "loja", "TOKEN", "k"), null);
		assertTrue(ev instanceof EvolutionAPIProxy);
		assertNotNull(MakerProxy.l2sChatsSendMessage("t-ev", TO, "Ola"));
		ChatGateways.webhook("evolution", TO, "Recebi");
		// The null argument polls; the message queued by the webhook just above is expected as the
		// last one returned.
		List<Map<String, Object>> polled = MakerProxy.l2sChatsGetMessages("t-ev", null);
		assertEquals("Recebi", polled.get(polled.size() - 1).get("CONTEUDO"));
		assertTrue(MakerProxy.l2sChatsInit("t-l2", "l2s", settings("SERVIDOR", "http://127.0.0.1:18190/evolution/", "INSTANCIA", "l2", "TOKEN", "k"), null) instanceof L2APIProxy);
		assertEquals(true, MakerProxy.l2sChatsGetStatus("t-l2").get("ATIVO"));
	}

	@Test
	public void businessApiSendsALocalFileThroughTheHostTempDir() throws Exception {
		// Written inside tmp so its outgoing link must fall under TMP_URL.
		File pdf = new File(tmp, "doc.pdf");
		Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
		MakerProxy.l2sChatsInit("t-wa", "whatsapp.com", settings("SERVER", "http://127.0.0.1:18190/waba", "USER", "admin", "PASSWORD", "s"), null);
		assertTrue(MakerProxy.l2sChatsSendFile("t-wa", TO, pdf.getPath(), "Boleto").startsWith("gBEG"));
		assertTrue(((Map<?, ?>) ((Map<?, ?>) lastRequest().get("document"))).get("link").toString().startsWith("http://127.0.0.1:18190/tmp/"));
		// template keywords go out as the hsm's localizable_params, in order
		MakerProxy.l2sChatsSendMessageTemplate("t-wa", TO, new TreeMap<>(Map.of("TEMPLATE", "cobranca", "NAMESPACE", "ns")), List.of("Joana", "R$ 88,10"));
		assertEquals(List.of(Map.of("default", "Joana"), Map.of("default", "R$ 88,10")), ((Map<?, ?>) lastRequest().get("hsm")).get("localizable_params"));
		// a password changed at the first login is the one used when the token runs out
		Object wa2 = MakerProxy.l2sChatsInit("t-wa2", "whatsapp.com", settings("SERVER", "http://127.0.0.1:18190/waba", "USER", "gerente", "PASSWORD", "velha", "NEW_PASSWORD", "nova"), null);
		Field exp = WhatsAppOfficialAppProxy.class.getDeclaredField("expires_after");
		exp.setAccessible(true);
		// Setting expires_after to the epoch makes the token count as expired, so the next
		// GetStatus has to log in again and replace token.
		exp.set(wa2, new java.util.Date(0));
		Field tok = WhatsAppOfficialAppProxy.class.getDeclaredField("token");
		tok.setAccessible(true);
		Object before = tok.get(wa2);
		assertEquals(true, MakerProxy.l2sChatsGetStatus("t-wa2").get("ATIVO"));
		assertTrue("no new login", !before.equals(tok.get(wa2)));
		// 360dialog needs only PASSWORD in its settings.
		assertTrue(MakerProxy.l2sChatsInit("t-360", "360dialog", settings("PASSWORD", "k"), null) instanceof WA360DialogProxy);
		assertEquals(true, MakerProxy.l2sChatsGetStatus("t-360").get("ATIVO"));
		// a message of a type without a text object (a reaction) does not lose the rest of the callback
		assertEquals(2, received(MakerProxy.l2sChatsProcessReply("t-360", "{\"messages\":[{\"from\":\"" + TO + "\",\"timestamp\":\"1\",\"type\":\"reaction\"},"
				+ "{\"from\":\"" + TO + "\",\"timestamp\":\"2\",\"type\":\"text\",\"text\":{\"body\":\"Oi\"}}]}")).size());
		// Reuses the pdf from above; its link must again sit under TMP_URL.
		MakerProxy.l2sChatsSendFile("t-360", TO, pdf.getPath(), "Boleto");
		assertTrue(((Map<?, ?>) ((Map<?, ?>) lastRequest().get("document"))).get("link").toString().startsWith("http://127.0.0.1:18190/tmp/"));
	}

	@Test
	public void httpsClientGatewaysSendAndReceive() throws Exception {
		Object ib = MakerProxy.l2sChatsInit("t-ib", "infobip.com", settings("UID", "5511900000000", "BASE_URL", "https://api.infobip.com", "USERNAME", "u", "PASSWORD", "p"), null);
		String id = MakerProxy.l2sChatsSendMessage("t-ib", TO, "Ola");
		// Failed sends return a string starting with ERRO instead of throwing, so the id is
		// checked for that prefix.
		assertTrue(id, !id.startsWith("ERRO"));
		// the API key made for the number is kept with its validTo, and found again by a new instance
		Field f = WAInfoBipProxy.class.getDeclaredField("expireAt");
		f.setAccessible(true);
		assertNotNull(f.get(ib));
		Map<String, Object> st = MakerProxy.l2sChatsGetStatus("t-ib");
		assertEquals(true, st.get("ATIVO"));
		// Same UID and credentials as t-ib; equal TOKEN values show the stored key is reused, not
		// made again.
		MakerProxy.l2sChatsInit("t-ib2", "infobip.com", settings("UID", "5511900000000", "BASE_URL", "https://api.infobip.com", "USERNAME", "u", "PASSWORD", "p"), null);
		assertEquals(st.get("TOKEN"), MakerProxy.l2sChatsGetStatus("t-ib2").get("TOKEN"));
		// an incoming image keeps its link; the type is read inside "message"
		Map<String, Object> img = received(MakerProxy.l2sChatsProcessReply("t-ib", "{\"results\":[{\"integrationType\":\"WHATSAPP\",\"from\":\"" + TO
				+ "\",\"messageId\":\"x1\",\"message\":{\"type\":\"IMAGE\",\"url\":\"https://x.example/a.jpg\",\"caption\":\"foto\"}}]}")).get(0);
		assertEquals("https://x.example/a.jpg", img.get("ANEXO"));
		// Blip gets its key through PASSWORD as given, "Key x".
		MakerProxy.l2sChatsInit("t-bl", "blip.ai", settings("UID", "5511900000000", "PASSWORD", "Key x"), null);
		assertTrue(!MakerProxy.l2sChatsSendMessage("t-bl", TO, "Ola").startsWith("ERRO"));
		assertEquals("Oi", received(MakerProxy.l2sChatsProcessReply("t-bl", ChatGateways.webhook("blip", TO, "Oi"))).get(0).get("CONTEUDO"));
	}

	@Test
	public void messageBirdInstancesKeepTheirOwnHost() throws Exception {
		// SANDBOX true selects the sandbox base URL; baseUrl is read per instance to show the
		// second init leaves the first one's host alone.
		Object prod = MakerProxy.l2sChatsInit("t-mb1", "messagebird", settings("UID", "+5511900000000", "INSTANCIA", "c1", "PASSWORD", "k", "WEBHOOK", "http://127.0.0.1:18191/hook"), null);
		Object sandbox = MakerProxy.l2sChatsInit("t-mb2", "messagebird", settings("UID", "+5511900000001", "INSTANCIA", "c2", "PASSWORD", "k", "SANDBOX", true, "WEBHOOK", "http://127.0.0.1:18191/hook"), null);
		Field f = WAMessageBirdProxy.class.getDeclaredField("baseUrl");
		f.setAccessible(true);
		assertEquals("https://conversations.messagebird.com/v1/", f.get(prod));
		assertEquals("https://whatsapp-sandbox.messagebird.com/v1/", f.get(sandbox));
		assertNotNull(MakerProxy.l2sChatsSendMessage("t-mb1", TO, "Ola"));
	}

	@Test
	public void waboxAppWebhookIsReadFromTheRequest() throws Exception {
		MakerProxy.l2sChatsInit("t-wb", "waboxapp.com", settings("UID", "5511900000000", "TOKEN", "t"), null);
		assertNotNull(MakerProxy.l2sChatsSendMessage("t-wb", TO, "Ola"));
		File png = new File(tmp, "foto.png");
		Files.write(png.toPath(), new byte[] { 1 });
		MakerProxy.l2sChatsSendFile("t-wb", TO, png.getPath(), "Foto");
		// A local file is sent to waboxapp as a url under TMP_URL.
		assertTrue(lastRequest().get("url").toString().startsWith("http://127.0.0.1:18190/tmp/"));
		// HostRequest.post wraps the payload as an incoming host request, and ProcessReply has to
		// read the message out of it.
		Object reply = MakerProxy.l2sChatsProcessReply("t-wb", HostRequest.post(ChatGateways.webhook("waboxapp", TO, "Resposta do cliente")));
		assertEquals("Resposta do cliente", received(reply).get(0).get("CONTEUDO"));
	}

	@Test
	public void socketFramesReachTheCallbackAndGoOutThroughTheDispatcher() throws Exception {
		HostSocketDispatcher.start();
		HostChatCallback cb = HostChatCallback.create("enviado", "recebido", "situacao");
		// wppplugin chats are reached through the dispatcher; the frames below address the UID in
		// "to" and arrive on socket s9.
		MakerProxy.l2sChatsInit("t-wp", "wppplugin", settings("UID", "5511900000009", "REBOOT", true), cb);
		String sender = "\"senderObj\":{\"id\":{\"user\":\"" + TO + "\",\"server\":\"c.us\"}},\"chat\":{\"id\":{\"user\":\"" + TO + "\",\"server\":\"c.us\"}}";
		// An incoming image frame makes the proxy call the callback's onReceive flow at once.
		HostSocketDispatcher.deliver("s9", "{\"type\":\"_wabs_msg\",\"to\":\"5511900000009\",\"msg\":{\"body\":\"AQID\",\"msg\":{\"id\":{\"id\":\"I2\"},\"type\":\"image\",\"self\":\"in\",\"t\":1,\"caption\":\"c\"," + sender + "}}}");
		assertTrue(lastCall().startsWith("recebido t-wp "));
		// A status frame with connected true is reported as ATIVO through the callback.
		HostSocketDispatcher.deliver("s9", "{\"type\":\"_wabs_status\",\"msg\":{\"conn\":{\"connected\":true,\"battery\":50,\"plugged\":false}}}");
		assertEquals("situacao t-wp \"ATIVO\"", lastCall());
		@SuppressWarnings("unchecked")
		Map<String, Object> m = received(MakerProxy.l2sChatsProcessReply("t-wp", "{\"type\":\"_wabs_msg\",\"msg\":{\"body\":\"AQID\",\"msg\":{\"id\":{\"id\":\"I2\"},\"type\":\"image\",\"self\":\"in\",\"t\":1," + sender + "}}}")).get(0);
		assertEquals(3, ((byte[]) m.get("ANEXO")).length);
		assertNotNull(MakerProxy.l2sChatsSendMessage("t-wp", TO, "Ola"));
		// The send goes back out on s9 as a frame carrying "cmd": "chat".
		assertTrue(HostSocketDispatcher.outbox("s9").get(0).contains("\"cmd\": \"chat\""));
		HostSocketDispatcher.open("5511900000008");
		// For the socket provider the dispatcher opens a socket named by the number and supplies
		// matching settings, so the one send lands as one frame there.
		MakerProxy.l2sChatsInit("t-so", "socket", HostSocketDispatcher.settings("5511900000008"), cb);
		assertNotNull(MakerProxy.l2sChatsSendMessage("t-so", TO, "Ola"));
		assertEquals(1, HostSocketDispatcher.outbox("5511900000008").size());
	}

	@Test
	public void gupShupSendsALocalFileAsMedia() throws Exception {
		File pdf = new File(tmp, "nota.pdf");
		Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
		MakerProxy.l2sChatsInit("t-gs", "gupshup.io", settings("UID", "5511900000000", "INSTANCIA", "lojasul", "PASSWORD", "k"), null);
		assertTrue(!MakerProxy.l2sChatsSendFile("t-gs", TO, pdf.getPath(), "Nota").startsWith("ERRO"));
		assertTrue(lastRequest().get("message.payload").toString().contains("\"url\": \"http://127.0.0.1:18190/tmp/"));
	}

	@Test
	public void gupShupNamesADocumentAfterItsFileNameAndSendsItsMessage() throws Exception {
		File pdf = new File(tmp, "doc.pdf");
		Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
		MakerProxy.l2sChatsInit("t-gs2", "gupshup.io", settings("UID", "5511900000000", "INSTANCIA", "lojasul", "PASSWORD", "k"), null);
		// Counts earlier requests so only the ones made by this send are read; the send may make
		// more than one request, so all their payloads are joined.
		int before = ChatGateways.sent().size();
		// The extra arguments give a message text and a file name, and both must appear in the
		// sent payloads.
		assertTrue(!MakerProxy.l2sChatsSendFile("t-gs2", TO, pdf.getPath(), null, "Segue a nota", "nota-123.pdf").startsWith("ERRO"));
		String payloads = "";
		for (Map<String, Object> m : ChatGateways.sent().subList(before, ChatGateways.sent().size())) {
			payloads += ((Map<?, ?>) m.get("request")).get("message.payload") + "\n";
		}
		assertTrue(payloads, payloads.contains("\"filename\": \"nota-123.pdf\""));
		assertTrue(payloads, payloads.contains("Segue a nota"));
	}

	@Test
	public void unknownChatIdIsRefused() throws Exception {
		try {
			// Any chat call with an id never registered must throw L2Exception rather than create
			// a chat.
			MakerProxy.l2sChatsSendMessage("nunca-iniciado", TO, "x");
			fail("an unknown id must not create a chat");
		} catch (L2Exception expected) {
		}
	}
}
