/*
 * Drives the sefaz agent over HTTP. The agent is started once in a background thread on a free
 * port kept in the static field, and post() then sends form-encoded bodies to paths named after
 * each command. The test first checks the SAT query and activation replies. It then configures a
 * printer that writes to a temporary file and prints a CF-e, checking the text the file received.
 */
package br.com.dorrenex.api.sefaz.sat;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import br.com.dorrenex.api.sefaz.HttpHandler;
import br.com.dorrenex.api.sefaz.NativeStandins;

/** Job 6: SAT commands and printing through the sefaz agent's HTTP commands. */
public class HttpHandlerSATTest {

	private static int port;

	@BeforeClass
	public static void agent() throws Exception {
		NativeStandins.addToJnaPath(NativeStandins.build("sat_standin", "libx64/SAT.so"));
		// Opening a ServerSocket on port 0 and closing it at once yields a free local port for the
		// agent to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Thread t = new Thread(() -> {
			try {
				HttpHandler.init(port);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// As a daemon, the server thread does not keep the JVM alive after the tests end.
		t.setDaemon(true);
		t.start();
		// Waits half a second so the agent can bind before the first request.
		Thread.sleep(500);
	}

	private static String post(String cmd, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// kv alternates names and values, so an odd count throws ArrayIndexOutOfBounds; only
			// values are URL-encoded, e.g. post("x", "a", "1", "b", "2 3") sends "a=1&b=2+3".
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + cmd).openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// For an HTTP error status, getInputStream throws IOException instead of returning the
		// body.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void satAndPrintingOverHttp() throws Exception {
		assertTrue(post("l2sSEFAZSATConsultarSAT", "numeroSessao", "0").contains("\"EEEEE\": \"08000\""));
		assertTrue(post("l2sSEFAZSATAtivarSAT", "numeroSessao", "0", "subComando", "1", "codigoDeAtivacao", "12345678",
				"cnpj", "61099008000141", "cUF", "SP").contains("\"EEEEE\": \"04000\""));
		File porta = File.createTempFile("porta", ".bin");
		System.setProperty("standin.printer.file", porta.getPath());
		try {
			// parametros is a JSON object string; only the PRINT: prefix of the reply is checked.
			assertTrue(post("l2sSEFAZImpressaoConfiguraImpressora", "tipo", "L2S STANDIN", "parametros", "{\"COLUNAS_NUM\":\"48\"}").startsWith("PRINT:"));
			String cfe = new String(Files.readAllBytes(new File(getClass().getResource("/br/com/dorrenex/api/sefaz/impressao/cfe.xml").toURI()).toPath()), StandardCharsets.UTF_8);
			// The reply is ignored; the check is on the bytes written to the printer file.
			post("l2sSEFAZImprimirDANFE", "xml", cfe, "logomarca", "", "cIdToken", "", "csc", "", "extras", "{}");
			assertTrue(new String(Files.readAllBytes(porta.toPath()), StandardCharsets.ISO_8859_1).contains("TROCO: R$ 13,70"));
		} finally {
			System.clearProperty("standin.printer.file");
		}
	}
}
