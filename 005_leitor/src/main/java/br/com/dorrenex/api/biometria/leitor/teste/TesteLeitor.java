/*
 * Console harness that takes a reader name from the first argument and runs two capture calls
 * through MakerProxy for that name. Each capture result is printed as JSON, or as a stack trace if
 * the call throws. Control flows from main to one of the teste methods, which wraps testeDevice
 * with start and end banners.
 */
package br.com.dorrenex.api.biometria.leitor.teste;

import br.com.dorrenex.api.biometria.leitor.MakerProxy;
import br.com.dorrenex.api.httpcmd.CommandHelper;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;

public class TesteLeitor {
	
	public static void main(String[] args) throws Exception {
		// Debug is switched on before any capture call so that every command issued through
		// CommandHelper runs with it.
		CommandHelper.DEBUG = true;
		System.out.println("INICIO...");
		// A missing or unrecognised argument falls through to the final banner, while every
		// matching branch returns early and skips it.
		if ((args.length > 0)) {
			if ("TESTE".equalsIgnoreCase(args[0])) {
				System.out.println("TESTANDO...");
				testeNitgen();
				System.out.println("...");
				testeSecugen();
				return;
			}
			if ("TESTE-NITGEN".equalsIgnoreCase(args[0])) {
				testeNitgen();
				return;
			}
			if ("TESTE-SECUGEN".equalsIgnoreCase(args[0])) {
				testeSecugen();
				return;
			}
			if ("TESTE-TESTE".equalsIgnoreCase(args[0])) {
				testeTeste();
				return;
			}
		}
		System.out.println("--FIM--");
		return;
	}
	
	private static void testeTeste() {
		System.out.println("--TESTE TESTE: INICIO--");
		testeDevice("TESTE");
		System.out.println("--TESTE TESTE: FIM--");
	}
	
	private static void testeSecugen() throws L2Exception {
		System.out.println("--TESTE SECUGEN: INICIO--");
		testeDevice("SECUGEN");
		System.out.println("--TESTE SECUGEN: FIM--");
	}
	
	private static void testeNitgen() throws L2Exception {
		System.out.println("--TESTE NITGEN: INICIO--");
		testeDevice("NITGEN");
		System.out.println("--TESTE NITGEN: FIM--");
	}
	
	private static void testeDevice(String device) {
		try {
			System.out.println("java.library.path=" + System.getProperty("java.library.path"));
			System.out.println("--PASSO 1--");
			// Each step has its own catch, so a failure in step 1 still lets step 2 run.
			try {
				String s = JsonUtils.toJson(MakerProxy.l2sBiometriaLeitorWebrunCapturar(device, 2L, 15000));
				System.out.println(s);
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("--PASSO 2--");
			try {
				String s = JsonUtils.toJson(MakerProxy.l2sBiometriaLeitorWebrunCapturar(device, 1L, 15000));
				System.out.println(s);
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("----");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
