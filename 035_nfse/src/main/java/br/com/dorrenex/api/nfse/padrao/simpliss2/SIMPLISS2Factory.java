/*
 * Builds a MunicipioSIMPLISS2 for an IBGE code, reading test and production URLs from the
 * municipality XML configuration entries marked with padrao SIMPLISS2.
 */
package br.com.dorrenex.api.nfse.padrao.simpliss2;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;

import java.io.IOException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public abstract class SIMPLISS2Factory extends PadraoFactory {
    public static Municipio get(int codigoIBGE) throws Exception {
        String wsHomologacao = getWebServiceConfig(codigoIBGE, "webservices/homologacao", "");
        String wsProducao = getWebServiceConfig(codigoIBGE, "webservices/producao", "");
        return new MunicipioSIMPLISS2(codigoIBGE, wsHomologacao, wsProducao);
    }

    public static boolean isCompatible(String padrao) {
        return "SIMPLISS2".equalsIgnoreCase(padrao);
    }
    
    public static String getWebServiceConfig(int codigoIBGE, String caminho, String padrao) {
        XPath xPath = XPathFactory.newInstance().newXPath();
        // padrao is returned only when compiling the XPath or reading the configuration fails with
        // one of the caught exceptions; a well-formed query with no matching node yields an empty
        // string instead.
        String config = padrao;
        try {
            // caminho is appended after the municipality selector, e.g. code 1234 with
            // "webservices/producao" gives /municipios/municipio[@codIBGE='1234' and
            // @padrao='SIMPLISS2']/webservices/producao.
            String expression = "/municipios/municipio[@codIBGE='" + codigoIBGE + "' and @padrao='SIMPLISS2']/";
            expression += caminho;
            config = xPath.compile(expression).evaluate(Municipio.getXMLMunicipios());
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return config;
    }    
}
