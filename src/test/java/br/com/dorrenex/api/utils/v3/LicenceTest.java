/*
 * Runs the licence calls against a licence server on loopback HTTPS. This needs the
 * jdk.net.hosts.file property from the test arguments, and every account call is expected to be
 * refused. Activation input checks must throw L2Exception with a given message prefix. The v3 and
 * v1 authorisation checks throw L2LicenseException when no licence is held. The configuration
 * folder is a class-wide temporary folder.
 */
package br.com.dorrenex.api.utils.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.L2LicenseException;
import stubs.https.LoopbackHttps;
import stubs.licence.LicenceServerStandin;

/** Licensing against the licence-server stand-in (needs @stubs/https/https.args): nothing is granted. */
public class LicenceTest {

	private static final String TOKEN = "3f2b8c1e-4d5a-4b6c-8d7e-9f0a1b2c3d4e";

	@ClassRule
	public static TemporaryFolder cfg = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// Fails at once, with the hint on how to run, when the property is missing.
		assertNotNull("run with @stubs/https/https.args (surefire argLine)", System.getProperty("jdk.net.hosts.file"));
		LicenceServerStandin.start();
	}

	@AfterClass
	public static void stop() {
		// Stops every loopback HTTPS server started for the class.
		LoopbackHttps.stopAll();
	}

	@SuppressWarnings("rawtypes")
	@Test
	public void accountCallsAreRefused() throws Exception {
		String dir = cfg.getRoot().getAbsolutePath();
		// Activation and authentication both return false, not an exception, when the server
		// refuses.
		assertFalse(MakerProxy.l2sLicencaAtivar(null, "SYS01", "Teste", "CONTA01", TOKEN, "12345678000199", 5, false, dir));
		assertFalse(MakerProxy.l2sLicencaAutenticar("CONTA01", "user@example.com", "secret", dir));

		// The summary reports INATIVO and no licences, and keeps each account's error in its entry
		// under CONTAS_ID.
		Map<String, Object> resumo = MakerProxy.l2sLicencaObterResumo("SYS01", false);
		assertEquals("INATIVO", resumo.get("SITUACAO"));
		assertTrue(((Map) resumo.get("LICENCAS")).isEmpty());
		Map conta = (Map) ((Map) resumo.get("CONTAS_ID")).get("CONTA01");
		// The server's refusal text must appear in brackets inside the communication-failure
		// message.
		assertEquals("the stand-in's 403 must reach the account", "Falha na comunica\u00e7\u00e3o com o servidor (Acesso negado).", conta.get("ERRO"));
	}

	@Test
	public void activationRejectsBadInput() {
		String dir = cfg.getRoot().getAbsolutePath();
		// Each case breaks one rule: a blank account, a token that is not a UUID, a token equal to
		// the account, and an empty folder.
		assertActivationError("O código da conta deve ser informado.", " ", TOKEN, dir);
		assertActivationError("O Token de acesso deve ser um UUID", "CONTA01", "not-a-uuid", dir);
		assertActivationError("O Token de acesso não pode ser igual ao código da conta.", TOKEN, TOKEN, dir);
		assertActivationError("Pasta de configuração não informada.", "CONTA01", TOKEN, "");
	}

	/**
	 * Passes only when L2Exception is thrown with a message starting with the given text. A normal
	 * return fails the test.
	 */
	private static void assertActivationError(String message, String account, String token, String dir) {
		try {
			MakerProxy.l2sLicencaAtivar(null, "SYS01", "Teste", account, token, "x", 1, false, dir);
			fail("accepted: " + account + " / " + token);
		} catch (L2Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void checksWithoutLicenceThrow() {
		try {
			// The message must name the resource and end with the demo text passed in.
			Authorization.checkAuth("BOLETO", "2026-10-01", "Demonstração limitada a 5 boletos.");
			fail("v3 licence check passed");
		} catch (L2LicenseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("BOLETO") && e.getMessage().endsWith("Demonstração limitada a 5 boletos."));
		}
		// hasAuth answers false without throwing.
		assertFalse(Authorization.hasAuth("BOLETO", "REMESSA", "2026-10-01"));
		try {
			// The v1 check throws the same exception type and names its resource.
			br.com.dorrenex.api.utils.v1.Authorization.checkAuthB("ESOCIAL", DateUtils.toDate("2026-10-01", "yyyy-MM-dd"));
			fail("v1 licence check passed");
		} catch (L2LicenseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("ESOCIAL"));
		}
	}
}
