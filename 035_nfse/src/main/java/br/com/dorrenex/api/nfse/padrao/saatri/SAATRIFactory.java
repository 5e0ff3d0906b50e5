/*
 * Builds SAATRI municipality clients, reading the production and homologation URLs from the
 * municipality's webservices parameters.
 */
package br.com.dorrenex.api.nfse.padrao.saatri;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

/**
 * Obter implementacoes de Municipio atraves da URL do webservice informado
 * nos parametros do municipio.
 */
public class SAATRIFactory extends PadraoFactory {
	
	public static MunicipioSAATRI get( int municipioID ) throws XPathExpressionException, IOException, L2Exception {
		// Always returns the 2.03 variant, even though the declared return type is
		// MunicipioSAATRI.
		return new MunicipioSAATRI203( municipioID, getWebServiceURL( municipioID, "producao" ), getWebServiceURL( municipioID, "homologacao" ));
	}
	
	private static String getWebServiceURL( int municipioID, String ambiente ) throws XPathExpressionException, IOException, L2Exception {
		// Reads webservices/producao or webservices/homologacao, with a null default.
		return getParamValue( municipioID, "webservices/"+ambiente, null );
	}
}
