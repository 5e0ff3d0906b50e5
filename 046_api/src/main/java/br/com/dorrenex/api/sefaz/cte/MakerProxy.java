/*
 * Creates a CT-e XML builder for the requested version after an optional authorization check.
 */
package br.com.dorrenex.api.sefaz.cte;

import br.com.dorrenex.api.sefaz.AbsMakerProxy;
import br.com.dorrenex.api.sefaz.xml.CTeXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.XMLBuilderIntf;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathException;

public class MakerProxy extends AbsMakerProxy {
  
  
  //SEFAZ CT-E : criar o XMLBuilderIntf
  public static XMLBuilderIntf l2sSEFAZCTEXMLCriarLote(Object connector,final String versao) throws L2Exception, XPathException, IOException, ParserConfigurationException {
    // The connector is resolved first; only an environment type of 1 triggers the SEFAZ-XML
    // authorization check against BUILD_DATE, and any other value goes straight to building.
    if(getConector(connector).getTipoAmbiente()==1) Authorization.checkAuth("SEFAZ-XML",BUILD_DATE);
    return CTeXMLBuilder.criarXML(versao);
  }

}
