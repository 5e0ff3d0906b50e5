/*
 * Creates a MunicipioGIF for an IBGE city code from its homologation and production webservice
 * URLs, which are read through getParamValue with a null default. null is returned only when both
 * URLs are null or empty, so one configured URL is enough.
 */
package br.com.dorrenex.api.nfse.padrao.gif;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class GIFFactory extends PadraoFactory {

    public static MunicipioGIF get(int codigoIBGE) throws XPathExpressionException, IOException, L2Exception {
        String urlHomologacao = getParamValue(codigoIBGE, "webservices/homologacao", null);
        String urlProducao = getParamValue(codigoIBGE, "webservices/producao", null);
        if (StrUtils.isNullOrEmpty(urlHomologacao) && StrUtils.isNullOrEmpty(urlProducao)) {
            return null;
        }
        return new MunicipioGIF(codigoIBGE, urlHomologacao, urlProducao);
    }

}
