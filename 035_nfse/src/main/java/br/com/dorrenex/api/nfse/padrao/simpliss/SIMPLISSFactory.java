/*
 * Resolves a municipality using the SIMPLISS standard into a MunicipioSIMPLISS, reading its test
 * and production web-service URLs by IBGE code from the shared municipality XML configuration.
 */
package br.com.dorrenex.api.nfse.padrao.simpliss;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;

import java.io.IOException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public abstract class SIMPLISSFactory extends PadraoFactory {
    public static Municipio get(int codigoIBGE) throws Exception {        
        String wsHomologacao = getWebServiceConfig(codigoIBGE, "homologacao");
        String wsProducao = getWebServiceConfig(codigoIBGE, "producao");
        return new MunicipioSIMPLISS(codigoIBGE, wsHomologacao, wsProducao);
    }

    public static boolean isCompatible(String padrao) {
        // Matches case-insensitively, so "simpliss" also qualifies.
        return "SIMPLISS".equalsIgnoreCase(padrao);
    }
    
    public static String getWebServiceConfig(int codigoIBGE, String tipoAmbiente) {
        XPath xPath = XPathFactory.newInstance().newXPath();
        String config = "";
        try {
            // The result is the string value of the matching node. With no match, XPath yields an
            // empty string; on an XPath or IO error, the trace is printed and the empty default is
            // returned as well.
            String expression = "/municipios/municipio[@codIBGE='" + codigoIBGE + "' and @padrao='SIMPLISS']/webservices/" + tipoAmbiente;
            config = xPath.compile(expression).evaluate(Municipio.getXMLMunicipios());
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return config;
    }
}
