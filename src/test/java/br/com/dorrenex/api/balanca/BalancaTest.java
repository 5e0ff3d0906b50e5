package br.com.dorrenex.api.balanca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.dorrenex.api.httpcmd.HttpResponse;
import stubs.balanca.Scale;

/** The scale agent against a scale on the far end of a socat pseudo-terminal pair. */
public class BalancaTest {

	private final List<Process> socats = new ArrayList<>();

	@BeforeClass
	public static void needsSocat() {
		Assume.assumeTrue("socat not installed", new File("/usr/bin/socat").canExecute());
	}

	@After
	public void stopSocat() {
		socats.forEach(Process::destroy);
	}

	/** Starts a pty pair: [0] = the agent's port, [1] = the scale's end. */
	private String[] ptyPair() throws Exception {
		File dir = Files.createTempDirectory("balanca").toFile();
		dir.deleteOnExit();
		File a = new File(dir, "a"), b = new File(dir, "b");
		socats.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start());
		for (int i = 0; i < 50 && !(a.exists() && b.exists()); i++) Thread.sleep(100);
		return new String[] { a.getCanonicalPath(), b.getCanonicalPath() };
	}

	/** The scale answers each ENQ with these bytes. */
	private static void scale(String device, byte[] answer) {
		Thread t = new Thread(() -> {
			try {
				Scale.serve(device, answer);
			} catch (Exception closed) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static Map<String, String> params(String... kv) {
		Map<String, String> m = new TreeMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void readingThroughTheAgent() throws Exception {
		String[] pty = ptyPair();
		scale(pty[1], Scale.frame("PRT4", 1234, "123456", 1500, 1851));
		HttpHandler agent = new HttpHandler();
		HttpResponse r = agent.handler("/balanca/l2sBalancaConectar", params("id", "b1", "protocolo", "PRT4",
				"portaCOM", pty[0], "baudRate", "9600", "dataBits", "8", "stopBits", "1", "parity", "0"));
		assertEquals("b1", r.getContent());
		// without a licence some readings are replaced by a licence notice (MakerProxy.checkLic)
		String read = "";
		for (int i = 0; i < 30 && !read.contains("\"SUCESSO\": true"); i++) {
			read = agent.handler("/balanca/l2sBalancaLerDados", params("balancaO", "b1", "timeoutMS", "2000")).getContent();
			assertTrue(read, read.contains("SUCESSO") || read.contains("BALANCA"));
		}
		assertEquals("{\"CODIGO\": \"123456\", \"PESO_GRAMAS\": 1234.0, \"PRECO_KG\": 1500.0, \"PRECO_TOTAL\": 1851.0, \"SUCESSO\": true}", read);
		assertEquals("true", agent.handler("/balanca/l2sBalancaDesconectar", params("balancaO", "{\"UID\":\"b1\"}")).getContent());

		r = agent.handler("/balanca/l2sBalancaConectar", params("id", "b2", "protocolo", "PRT1", "portaCOM", "/dev/nao-existe",
				"baudRate", "9600", "dataBits", "8", "stopBits", "1", "parity", "0"));
		assertTrue(r.getContent(), r.getCode() == 200 && r.getContent().startsWith("{\"_ERROR\": true"));
	}

	private Map<String, Object> read(String protocolo, byte[] answer) throws Exception {
		String[] pty = ptyPair();
		scale(pty[1], answer);
		Balanca b = MakerProxy.l2sBalancaConectar("t", protocolo, pty[0], 9600, 8, 1, 0);
		try {
			return b.lerDados(3000).toMap();
		} finally {
			b.desconectar();
		}
	}

	@Test
	public void framesOfEachProtocol() throws Exception {
		// PRT2 sends kilograms and ends in CR
		assertEquals(1234.0, read("PRT2", Scale.frame("PRT2", 1234, null, 0, 0)).get("PESO_GRAMAS"));
		assertEquals(-1234.0, read("PRT2", Scale.frame("PRT2", -1234, null, 0, 0)).get("PESO_GRAMAS"));
		// PRT3 skips the unstable-weight frames
		assertEquals(250.0, read("PRT3", bytes("\u0002IIIII\u0003\u0002 0000\u0003\u000200250\u0003")).get("PESO_GRAMAS"));
		// a wrong terminator is a failed reading carrying the raw bytes
		Map<String, Object> bad = read("PRT1", bytes("\u000201234\u0004"));
		assertEquals(false, bad.get("SUCESSO"));
		assertEquals("3031323334 04".replace(" ", ""), bad.get("BUFFER_HEX"));
	}

	@Test
	public void oldPrt4RejectsAFrameWithOneWrongMarker() throws Exception {
		String[] pty = ptyPair();
		Balanca b = MakerProxy.l2sBalancaConectar("o", "PRT4-O", pty[0], 9600, 8, 1, 0);
		// the old protocol sends no request: the scale just sends its frame
		Thread t = new Thread(() -> {
			try (FileOutputStream out = new FileOutputStream(pty[1])) {
				Thread.sleep(700);
				out.write(bytes("\u0002123456012340015000018510"));
			} catch (Exception e) {
			}
		});
		t.start();
		try {
			Map<String, Object> m = b.lerDados(3000).toMap();
			assertEquals(m.toString(), false, m.get("SUCESSO"));
		} finally {
			t.join();
			b.desconectar();
		}
	}
}
