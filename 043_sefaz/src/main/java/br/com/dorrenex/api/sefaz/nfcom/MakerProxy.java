/*
 * Static Java entry points for NFCom. Each method resolves the connector with the inherited
 * getConector, takes its NFCom wrapper and delegates one SEFAZ operation to it. The status query
 * builds a default request when none is given. The lot builder runs an Authorization check only
 * when the environment type is 1.
 */
package br.com.dorrenex.api.sefaz.nfcom;

import br.com.dorrenex.api.sefaz.AbsMakerProxy;
import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.xml.NFComXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.XMLBuilderIntf;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathException;

/**
 * 
 * Proxy Java para os servicos da NFCom.
 * 
 */
@SuppressWarnings("RedundantThrows")
public class MakerProxy extends AbsMakerProxy {

	/**
	 * Retorna o XML criado a partir do modelo JSON.
	 */
    public static XMLBuilderIntf l2sSEFAZNFComXMLCriarLote(Object connector, String versao) throws L2Exception, XPathException, IOException, ParserConfigurationException {
    	// The connector is resolved once and reused both for the environment check and for the
    	// builder.
    	SEFAZConector conn = getConector( connector );
    	if (conn.getTipoAmbiente() == 1) {
    		Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);
    	}
        return NFComXMLBuilder.criarXML(conn, versao);
    }
    
    
	/**
     * Consulta a NFCom via servicos SEFAZ.
     */
    public static final String l2sSEFAZNFComConsulta(Object connector, String xmlNfeConsulta) throws Exception {
    	return getNFCom(connector).callNFComConsulta(xmlNfeConsulta);
    }
    
    /**
     * Recepcao da NFCom via servicos SEFAZ.
     */
    public static final String l2sSEFAZNFComRecepcao(Object connector, String xml) throws Exception {
    	return getNFCom(connector).callNFComRecepcao(xml);
    }
    
    /**
     * Recepcao de evento da NFCom via servicos SEFAZ.
     */
    public static final String l2sSEFAZNFComRecepcaoEvento(Object connector, String xml) throws Exception {
    	return getNFCom(connector).callNFComRecepcaoEvento(xml);
    }
    
    /**
     * Status do servico da NFCom via servicos SEFAZ.
     */
    public static final String l2sSEFAZNFComStatusServico(Object connector, String xmlNfeStatusServicoIn) throws Exception {
    	NFCom nfcom = getNFCom(connector);
    	String xmlNfeStatusServico = xmlNfeStatusServicoIn;
    	// A null or empty input is replaced by a minimal status request. Its version comes from
    	// NFCom.getVersaoDados() ("1.00") and tpAmb from the connector's environment type, so a
    	// type of 2 gives "<tpAmb>2</tpAmb>".
    	if (StrUtils.isNullOrEmpty(xmlNfeStatusServico)) {
    		xmlNfeStatusServico = String.format("<consStatServNFCom xmlns=\"http://www.portalfiscal.inf.br/nfcom\" versao=\"%s\"><tpAmb>%d</tpAmb><xServ>STATUS</xServ></consStatServNFCom>", nfcom.getVersaoDados(), getConector(connector).getTipoAmbiente());
    	}
    	return nfcom.callNFComStatusServico(xmlNfeStatusServico);
    }    
    
	
	/*
	 * 
	 * Metodos para a NFCom
	 * 
	 */
	private static NFCom getNFCom(Object connector) throws L2Exception, XPathException, IOException {		
		// Private: the NFCom wrapper is reached only through the operations above.
		return getConector( connector ).getNFCom();
	}
	
}
