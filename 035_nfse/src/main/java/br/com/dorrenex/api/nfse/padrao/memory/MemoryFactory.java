/*
 * Builds a MunicipioMemory for a municipality code from its configured production and homologation
 * URLs, and accepts the padrão name "MEMORY" in any letter case.
 */
package br.com.dorrenex.api.nfse.padrao.memory;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

@SuppressWarnings("deprecation")
public class MemoryFactory extends PadraoFactory {

	public static MunicipioMemory get(int codigo) throws XPathExpressionException, IOException, L2Exception {
		// The third argument to getParamValue differs: null for production, a fixed service
		// address for homologation.
		return new MunicipioMemory(codigo, getParamValue(codigo, "webservices/producao", null), getParamValue(codigo, "webservices/homologacao", "http://web1.memory.com.br:81/nfse/ws/lote_rps_service.php"));
	}
	
	public static boolean isCompatible(String padrao) {
		return "MEMORY".equalsIgnoreCase(padrao);
	}
}
