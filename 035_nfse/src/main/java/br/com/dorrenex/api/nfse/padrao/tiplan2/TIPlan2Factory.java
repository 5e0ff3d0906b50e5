package br.com.dorrenex.api.nfse.padrao.tiplan2;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class TIPlan2Factory extends PadraoFactory {
	/**
	 * Each URL is read for the given ambiente and is null when its parameter is missing.
	 */
	public static Municipio get(int ambiente) throws XPathExpressionException, IOException, L2Exception {
		return new MunicipioTiplan2(ambiente,
				getParamValue(ambiente,"webservices/homologacao", null),
				getParamValue(ambiente,"webservices/producao", null),
				getParametros(ambiente));
	}

	public static boolean isCompatible(String name) {
		// Matching ignores case, so "tiplan2" is accepted too.
		if ("TIPLAN2".equalsIgnoreCase(name))
			return true;
		return false;
	}
}
