package br.com.dorrenex.api.nfse.padrao.tiplan2;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class TIPlan2Factory extends PadraoFactory {
	/**
	 * Each URL is read for the given codigoMunicipio and is null when its parameter is missing.
	 */
	public static Municipio get(int codigoMunicipio) throws XPathExpressionException, IOException, L2Exception {
		return new MunicipioTiplan2(codigoMunicipio,
				getParamValue(codigoMunicipio,"webservices/homologacao", null),
				getParamValue(codigoMunicipio,"webservices/producao", null),
				getParametros(codigoMunicipio));
	}

	public static boolean isCompatible(String name) {
		// Matching ignores case, so "tiplan2" is accepted too.
		if ("TIPLAN2".equalsIgnoreCase(name))
			return true;
		return false;
	}
}
