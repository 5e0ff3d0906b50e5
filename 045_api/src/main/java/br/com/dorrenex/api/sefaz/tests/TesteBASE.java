/*
 * Base class for runnable checks against a connector built by MakerProxy. A static initializer
 * resolves TESTE_UF_ID from TESTE_UF and fills the certificate fields according to CERT_TIPO.
 * play() fixes the run order: licence activation, then init(), which assigns connector, then the
 * subclass's execute(). connector stays null until init() has run. loadFromFile gives subclasses
 * file contents as one trimmed string.
 */
package br.com.dorrenex.api.sefaz.tests;

import br.com.dorrenex.api.sefaz.MakerProxy;
import br.com.dorrenex.api.sefaz.utils.BRUtils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import licencas.TesteLicenca;

public abstract class TesteBASE {
	
	protected static final String CERT_TIPO = "A1";
	
	// Common values to test
	protected static final String TESTE_UF = "AM";
	protected static final String TESTE_UF_ID;
	protected static final String TESTE_MUNICIPIO = "Manaus";
	protected static final String TESTE_MUNICIPIO_IBGE = "1302603";
	protected static final boolean PRODUCAO = true;

	// Teste
	protected static final String TESTE_NOME = null;

	// Testes que podem ser alterados
	protected static String CERT_NOME = null;
	protected static String CERT_SENHA = null;
	protected static String CERT_IE = null;
	protected static String TESTE_CNPJ = null;	

	// Certificate settings depend on CERT_TIPO (A1 or MsCapi)
	static {
		try {
			// getUFNumber throws the checked L2Exception, which a static initializer cannot
			// declare, so it is wrapped; a failure here stops the class from initializing at all.
			TESTE_UF_ID = String.valueOf(BRUtils.getUFNumber(TESTE_UF));
		} catch (L2Exception e) {
			throw new RuntimeException(e);
		}
		// Only "A1" and "MsCapi" assign values; any other CERT_TIPO leaves the certificate fields
		// null. With "A1", CERT_IE and TESTE_CNPJ also stay null.
		if(CERT_TIPO.equals("A1")) {
			CERT_NOME = "/Users/usuario/Documents/certificados/certificado-teste.pfx";
			CERT_SENHA = "SENHA_CERTIFICADO";
			TESTE_CNPJ = null;
		} else if(CERT_TIPO.equals("MsCapi")) {
			CERT_NOME = "AUTO:L2";
			CERT_SENHA = "SENHA_CERTIFICADO";
			CERT_IE = "";
			TESTE_CNPJ = "00000000000000"; 
		}
	}
	
	protected Object connector;

	protected void play() throws Exception {
		System.out.println("**** INICIO ****");
		TesteLicenca.ativarLicenca();
		// init() must run before execute() because connector is assigned only there.
		init();
		execute();
		System.out.println("**** FIM ****");
	}

	protected abstract void execute() throws Exception;

	protected void logOutput(String label, String msg) {
		System.out.println(label + " = " + msg);
	}

	protected void init() throws Exception {
		System.out.println("Enviado para UF '" + TESTE_UF + "' em ambiente de '" + (PRODUCAO ? "PRODUCAO" : "HOMOLOGACAO") + "'.");
		connector = MakerProxy.l2sSEFAZInitConector(TESTE_UF, PRODUCAO, CERT_TIPO, CERT_NOME, CERT_SENHA);
	}

	/**
	 * Each line gets the platform separator appended, and the final trim removes the trailing one
	 * along with any surrounding whitespace, so an empty file yields "".
	 */
	protected static String loadFromFile(String fileName) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(fileName));
		String line = null;
		StringBuilder sb = new StringBuilder();
		String separator = System.getProperty("line.separator");
		while ((line = br.readLine()) != null) {
			sb.append(line);
			sb.append(separator);
		}
		br.close();
		return sb.toString().trim();
	}

}
