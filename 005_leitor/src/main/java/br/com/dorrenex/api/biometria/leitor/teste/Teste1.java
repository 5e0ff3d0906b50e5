/*
 * Runs a manual end-to-end check with a real SecuGen reader. main prints the java.library.path,
 * where native libraries are looked up, and then runs teste2. teste2 creates a search instance,
 * opens the reader in ISO19794 format and enrolls two captures under codes 100 and 200. It then
 * captures twice more and prints the code each identification returns. The same reader handle is
 * used for every capture, so it must be created before the first one.
 */
package br.com.dorrenex.api.biometria.leitor.teste;

import br.com.dorrenex.api.biometria.leitor.MakerProxy;
import br.com.dorrenex.api.utils.L2Exception;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Teste1 {

	public static void main(String[] args) throws Exception {
		System.out.println("--LEITOR BIOMETRICO--");
		System.out.println("java.library.path:"+System.getProperty("java.library.path"));
		teste2();
		System.out.println("--FIM--");
	}
	
	/**
	 * Captures once through the Webrun entry point with the TESTE reader, objective 1 and timeout
	 * 1000, and prints every key with its value.
	 */
	private static void teste1() throws L2Exception {
		System.out.println("teste1");
		long objetivoCaptura = 1;
		Map<String, Object> l2sBiometriaLeitorWebrunCapturar = MakerProxy.l2sBiometriaLeitorWebrunCapturar("TESTE", objetivoCaptura, 1000);
		Set<String> keySet = l2sBiometriaLeitorWebrunCapturar.keySet();
		for(String chave: keySet){
			System.out.println(chave + " = " + l2sBiometriaLeitorWebrunCapturar.get(chave));
		}
	}
	
	private static void teste2() throws Exception {
		System.out.println("teste2");
		
		// Two MakerProxy classes are used: the pesquisa one holds the enrolled templates and
		// identifies them, and the leitor one drives the reader.
		Object l2sBiometriaInit = br.com.dorrenex.api.biometria.pesquisa.MakerProxy.l2sBiometriaInit(90);
		
		Map<String, Object> parms = new TreeMap<String, Object>();
		parms.put("TEMPLATE_FORMATO", "ISO19794");
		Object l2sBiometriaLeitorInit = MakerProxy.l2sBiometriaLeitorInit("SECUGEN", parms);
		
		// Objective 1 is used for the enrollment captures and 2 for the identification captures,
		// each with a 10000 timeout.
		Map<String, Object> l2sBiometriaLeitorCapturar = MakerProxy.l2sBiometriaLeitorCapturar(l2sBiometriaLeitorInit, 1, 10000, null);
		br.com.dorrenex.api.biometria.pesquisa.MakerProxy.l2sBiometriaAddTemplate(l2sBiometriaInit, 100, l2sBiometriaLeitorCapturar.get("TEMPLATE"));
		System.out.println("Cadastro 1 - "+"OK");
		
		Thread.sleep(2000);
		l2sBiometriaLeitorCapturar = MakerProxy.l2sBiometriaLeitorCapturar(l2sBiometriaLeitorInit, 1, 10000, null);
		br.com.dorrenex.api.biometria.pesquisa.MakerProxy.l2sBiometriaAddTemplate(l2sBiometriaInit, 200, l2sBiometriaLeitorCapturar.get("TEMPLATE"));
		System.out.println("Cadastro 2 - "+"OK");
		
		int resultado;
		l2sBiometriaLeitorCapturar = MakerProxy.l2sBiometriaLeitorCapturar(l2sBiometriaLeitorInit, 2, 10000, null);
		// resultado holds the code l2sBiometriaIdentificar returns for the new template, which can
		// be compared with the 100 and 200 enrolled above.
		resultado = br.com.dorrenex.api.biometria.pesquisa.MakerProxy.l2sBiometriaIdentificar(l2sBiometriaInit, l2sBiometriaLeitorCapturar.get("TEMPLATE"));
		System.out.println(resultado);
		System.out.println("Identific\u00e3o 2");
		l2sBiometriaLeitorCapturar = MakerProxy.l2sBiometriaLeitorCapturar(l2sBiometriaLeitorInit, 2, 10000, null);
		resultado = br.com.dorrenex.api.biometria.pesquisa.MakerProxy.l2sBiometriaIdentificar(l2sBiometriaInit, l2sBiometriaLeitorCapturar.get("TEMPLATE"));
		System.out.println(resultado);
		
		
		System.out.println("----");
	}
}
