/*
 * Drives the fingerprint reader agent through HttpHandler.handler, as its HTTP commands would, for
 * the TESTE, NITGEN and SECUGEN models. fingers runs once before the tests, writing a
 * TestePesquisa template and a generated ridge image to temp files and publishing their paths in
 * system properties. Each test then inits a reader, captures for enrolment and verification,
 * compares templates with SourceAFIS and closes the reader. Rewriting nitgenDedo between captures
 * changes what the next NITGEN capture reads.
 */
package br.com.dorrenex.api.biometria.leitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintMatcher;

import br.com.dorrenex.api.biometria.leitor.teste.TestePesquisa;
import br.com.dorrenex.api.httpcmd.HttpResponse;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.JsonUtils;

/**
 * The reader agent (port 47408) with the TESTE reader and the Nitgen / SecuGen SDK stand-ins: the finger on
 * the reader is a file (nitgen.dedo: an ISO template of TestePesquisa; secugen.dedo: an image made here).
 * Fewer than 10 captures in all: the 10th asks for a licence.
 */
public class LeitorAgentTest {

	/**
	 * Shared by both tests, whose order is not fixed; theHandleNamesTheReader rewrites nitgenDedo
	 * because the other test leaves the 5b template there.
	 */
	private static File nitgenDedo, secugenDedo;
	private final HttpHandler agent = new HttpHandler();

	@BeforeClass
	public static void fingers() throws Exception {
		File dir = Files.createTempDirectory("leitor").toFile();
		nitgenDedo = new File(dir, "dedo.iso");
		Files.write(nitgenDedo.toPath(), Base64.decode(template("BIOMETRIA5a")));
		secugenDedo = new File(dir, "dedo.png");
		ImageIO.write(finger(1), "png", secugenDedo);
		// System properties are JVM-wide, so readers created later in this JVM see these paths.
		System.setProperty("nitgen.dedo", nitgenDedo.getPath());
		System.setProperty("secugen.dedo", secugenDedo.getPath());
	}

	static String template(String name) throws Exception {
		// Reads a private static String field by reflection, so TestePesquisa needs no accessor.
		Field f = TestePesquisa.class.getDeclaredField(name);
		f.setAccessible(true);
		return (String) f.get(null);
	}

	/** A ridge pattern with a few ridge endings / bifurcations, 300x400. */
	static BufferedImage finger(long seed) {
		Random r = new Random(seed);
		int w = 300, h = 400;
		// Fourteen singular points, each placed at least 30 pixels inside the border and given a
		// sign of +1 or -1.
		double[][] pts = new double[14][3];
		for (double[] p : pts) {
			p[0] = 30 + r.nextDouble() * (w - 60);
			p[1] = 30 + r.nextDouble() * (h - 60);
			p[2] = r.nextBoolean() ? 1 : -1;
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// The base pattern is rings around (150, 180), stretched vertically, with a period
				// of 9 pixels; each point adds its signed angle, which bends the rings around it.
				double fase = 2 * Math.PI * Math.hypot(x - 150, (y - 180) * 0.8) / 9;
				for (double[] p : pts)
					fase += p[2] * Math.atan2(y - p[1], x - p[0]);
				// Thresholding the sine gives dark ridges (30) and light valleys (225); a fixed
				// seed gives the same image every run.
				int v = Math.sin(fase) > 0 ? 30 : 225;
				img.getRaster().setSample(x, y, 0, v);
			}
		return img;
	}

	private HttpResponse call(String command, String... kv) {
		Map<String, String> params = new TreeMap<>();
		// Pairs arguments as name, value; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2)
			params.put(kv[i], kv[i + 1]);
		return agent.handler("/leitor/" + command, params);
	}

	private String init(String modelo) {
		// Asks for ISO19794 templates; the body returned is the handle later commands use for this
		// reader.
		HttpResponse r = call("l2sBiometriaLeitorInit", "modelo", modelo, "parametros", "{\"TEMPLATE_FORMATO\":\"ISO19794\"}");
		assertEquals(200, r.getCode());
		return r.getContent();
	}

	private Map<String, Object> capture(String leitor, int objetivo) {
		HttpResponse r = call("l2sBiometriaLeitorCapturar", "leitorO", leitor, "objetivo", "" + objetivo, "timeout", "3000");
		// The body is the failure message, so a failed capture shows the agent's error.
		assertEquals(r.getContent(), 200, r.getCode());
		Map<String, Object> m = new TreeMap<>();
		JsonUtils.jsonToMap(r.getContent(), m);
		return m;
	}

	/**
	 * Both templates are Base64 and go through importTemplate before matching; the tests take a
	 * score above 40 as the same finger.
	 */
	private static double score(Object t1, Object t2) {
		return new FingerprintMatcher(FingerprintCompatibility.importTemplate(Base64.decode((String) t1)))
				.match(FingerprintCompatibility.importTemplate(Base64.decode((String) t2)));
	}

	@Test
	public void enrolAndVerifyWithEachReader() throws Exception {
		String teste = init("TESTE");
		Map<String, Object> t = capture(teste, LeitorBiometrico.OBJETIVO_CADASTRO);
		// The TESTE reader reports NITGEN as the format although ISO19794 was asked for.
		assertEquals("NITGEN", t.get(LeitorBiometrico.TEMPLATE_FORMATO));
		// the placeholder picture (fp-modelo.png) stamped with date and time
		assertTrue(ImageIO.read(new java.io.ByteArrayInputStream(Base64.decode((String) t.get("IMAGEM_B64")))).getWidth() >= 400);
		assertEquals("true", call("l2sBiometriaLeitorFechar", "leitorO", teste).getContent());

		String nitgen = init("NITGEN");
		Map<String, Object> enrol = capture(nitgen, LeitorBiometrico.OBJETIVO_CADASTRO);
		// The verification capture now reads the 5b template, which still has to score above 40
		// against the 5a enrolment.
		Files.write(nitgenDedo.toPath(), Base64.decode(template("BIOMETRIA5b")));
		Map<String, Object> verify = capture(nitgen, LeitorBiometrico.OBJETIVO_VERIFICACAO);
		assertEquals("ISO19794", verify.get(LeitorBiometrico.TEMPLATE_FORMATO));
		assertTrue(score(enrol.get("TEMPLATE"), verify.get("TEMPLATE")) > 40);
		assertEquals("true", call("l2sBiometriaLeitorFechar", "leitorO", nitgen).getContent());

		String secugen = init("SECUGEN");
		enrol = capture(secugen, LeitorBiometrico.OBJETIVO_CADASTRO);
		// Both SECUGEN captures read the same generated image, so their templates should match.
		verify = capture(secugen, LeitorBiometrico.OBJETIVO_VERIFICACAO);
		// Height 400 is that of the image made by finger.
		assertTrue(ImageIO.read(new java.io.ByteArrayInputStream(Base64.decode((String) verify.get("IMAGEM_B64")))).getHeight() == 400);
		assertTrue(score(enrol.get("TEMPLATE"), verify.get("TEMPLATE")) > 40);
		assertEquals("true", call("l2sBiometriaLeitorFechar", "leitorO", secugen).getContent());
	}

	/** Init hands out a handle the other commands find (capture and close under the same name). */
	@Test
	public void theHandleNamesTheReader() throws Exception {
		Files.write(nitgenDedo.toPath(), Base64.decode(template("BIOMETRIA5a")));
		String nitgen = init("NITGEN");
		// With TESTE opened last, the captures below show each handle still reaches its own
		// reader.
		String teste = init("TESTE"); // now the last reader
		assertNotEquals(nitgen, teste);
		assertEquals("ISO19794", capture(nitgen, LeitorBiometrico.OBJETIVO_CADASTRO).get(LeitorBiometrico.TEMPLATE_FORMATO));
		assertEquals("true", call("l2sBiometriaLeitorFechar", "leitorO", nitgen).getContent());
		// the Nitgen reader is closed, not the last one
		assertNotEquals(200, call("l2sBiometriaLeitorCapturar", "leitorO", nitgen, "objetivo", "1", "timeout", "1000").getCode());
		// The TESTE reader is still open and answers under its own handle.
		assertEquals("NITGEN", capture(teste, LeitorBiometrico.OBJETIVO_VERIFICACAO).get(LeitorBiometrico.TEMPLATE_FORMATO));
	}
}
