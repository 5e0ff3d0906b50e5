package br.com.dorrenex.api.biometria.pesquisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import br.com.dorrenex.api.biometria.leitor.teste.TesteDB;
import br.com.dorrenex.api.biometria.leitor.teste.TestePesquisa;
import br.com.dorrenex.api.httpcmd.HttpResponse;

/**
 * Fingerprint search on the first commit's ISO templates (TestePesquisa 3 and 6: the same finger, score about
 * 48; TesteDB 1 and 2: another finger) at the agent's tolerance 95 (SourceAFIS 3.x threshold 40).
 */
public class PesquisaTest {

	private static String t(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return (String) f.get(null);
	}

	/** Each test starts with a fresh trial count, as after a restart (every 10th operation asks for a licence). */
	@Before
	public void restartTrialCount() throws Exception {
		Field f = EngineContainer.class.getDeclaredField("verificacoes");
		f.setAccessible(true);
		f.setInt(null, 0);
	}

	@Test
	public void addIdentifyAndVerify() throws Exception {
		Object engine = MakerProxy.l2sBiometriaInit(95);
		MakerProxy.l2sBiometriaAddTemplate(engine, 7, t(TestePesquisa.class, "BIOMETRIA3"));
		assertEquals(7, MakerProxy.l2sBiometriaIdentificar1(engine, t(TestePesquisa.class, "BIOMETRIA6")));
		// the pooled engines use the same (inverse) threshold as the main one
		assertEquals(7, MakerProxy.l2sBiometriaIdentificar(engine, t(TestePesquisa.class, "BIOMETRIA6")));
		// another finger: TestePesquisa 5b scores 10.7 against TesteDB 2, past the old engine's 6.3 unmapped
		MakerProxy.l2sBiometriaClearTemplates(engine);
		MakerProxy.l2sBiometriaAddTemplate(engine, 8, t(TesteDB.class, "BIOMETRIA2"));
		assertEquals(-1, MakerProxy.l2sBiometriaIdentificar(engine, t(TestePesquisa.class, "BIOMETRIA5b")));
		assertTrue(MakerProxy.l2sBiometriaVerificar(null, t(TestePesquisa.class, "BIOMETRIA5a"), t(TestePesquisa.class, "BIOMETRIA5b")) > 100);
	}

	private static HttpResponse call(HttpHandler agent, String command, String fir) {
		Map<String, String> params = new TreeMap<>();
		params.put("fir", fir);
		return agent.handler("/bio/" + command, params);
	}

	/** The agent's commands on its SQLite store (ISO-v1.db in the working folder). */
	@Test
	public void agentStoresAndFinds() throws Exception {
		File db = new File("ISO-v1.db");
		Assume.assumeFalse("a store is already there", db.exists());
		try {
			HttpHandler agent = new HttpHandler(new BiometriaDB("ISO", 95));
			assertEquals("1", call(agent, "add", t(TestePesquisa.class, "BIOMETRIA3")).getContent());
			assertEquals("-1", call(agent, "query", t(TesteDB.class, "BIOMETRIA1")).getContent());
			assertEquals("2", call(agent, "add", t(TesteDB.class, "BIOMETRIA1")).getContent());
			restartTrialCount();
			// a new agent loads the stored rows
			agent = new HttpHandler(new BiometriaDB("ISO", 95));
			assertEquals("2", call(agent, "query", t(TesteDB.class, "BIOMETRIA2")).getContent());
			assertEquals("1", call(agent, "query", t(TestePesquisa.class, "BIOMETRIA6")).getContent());
		} finally {
			db.delete();
		}
	}
}
