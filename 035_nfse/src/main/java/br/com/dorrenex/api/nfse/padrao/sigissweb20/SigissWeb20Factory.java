/*
 * Builds the SigissWeb 2.0 municipality object from the per-municipality configuration, reading
 * one endpoint for production and one for homologation.
 */
package br.com.dorrenex.api.nfse.padrao.sigissweb20;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class SigissWeb20Factory extends PadraoFactory
{
    public static Municipio get(int codMunicipio) throws XPathExpressionException, IOException, L2Exception {
        // Production gets null as its fallback when no endpoint is configured, while homologation
        // falls back to a fixed host.
        return new MunicipioSigissWeb20(codMunicipio, getWebServiceConfig(codMunicipio,"producao",null),
                getWebServiceConfig(codMunicipio,"homologacao","https://wshml.sigissweb.com"));
    }

    private static String getWebServiceConfig(int codMunicipio, String tipo, String padrao) throws XPathExpressionException, IOException, L2Exception {
        // Reads the key "webservices/" plus tipo, for example "webservices/producao".
        return getParamValue(codMunicipio, "webservices/" + tipo, padrao);
    }

    public static boolean isCompatible(String padrao)
    {
        // The match ignores case, so "SigissWeb20" is accepted.
        return "sigissweb20".equalsIgnoreCase(padrao);
    }
}
