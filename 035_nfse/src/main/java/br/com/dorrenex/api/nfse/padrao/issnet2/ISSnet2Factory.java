/*
 * Builds a MunicipioISSnet2 for an IBGE code from per-municipality parameters, with a fixed
 * homologation endpoint as fallback and no production URL unless one is configured.
 */
package br.com.dorrenex.api.nfse.padrao.issnet2;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class ISSnet2Factory extends PadraoFactory {
	public static MunicipioISSnet2 get(int codIBGE) throws L2Exception, XPathExpressionException, IOException {
		String urlProducao = getParamValue(codIBGE,"webservices/producao",null);
		if (urlProducao!=null) {
			if (!urlProducao.toLowerCase().startsWith("http")) {
				urlProducao=null;
			}
		}
		String urlHomologacao = getParamValue(codIBGE,"webservices/homologacao","https://www.issnetonline.com.br/homologaabrasf/webservicenfse204/nfse.asmx");
		return new MunicipioISSnet2(codIBGE, urlProducao, urlHomologacao);
	}
}
