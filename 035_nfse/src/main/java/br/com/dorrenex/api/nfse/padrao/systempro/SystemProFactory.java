/*
 * Builds a MunicipioSYSTEMPRO for an IBGE code from that municipality's stored parameters. The
 * production and homologação URLs are read under webservices/producao and webservices/homologacao,
 * and the full parameter map becomes the configs passed down to batches and RPS.
 */
package br.com.dorrenex.api.nfse.padrao.systempro;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class SystemProFactory extends PadraoFactory {

    public static MunicipioSYSTEMPRO get(int codigoIBGE) throws XPathExpressionException, IOException, L2Exception {
        return new MunicipioSYSTEMPRO(
            codigoIBGE, getWebServiceURL(codigoIBGE, "producao"),
            getWebServiceURL(codigoIBGE, "homologacao"),
            getParametros(codigoIBGE));
    }

    private static String getWebServiceURL(int codigoIBGE, String path) throws XPathExpressionException, IOException, L2Exception {
        // The path argument is appended to "webservices/", so the caller's producao or homologacao
        // selects the key.
        return getParamValue(codigoIBGE, "webservices/" + path, null);
    }

}
