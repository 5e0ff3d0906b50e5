/*
 * Sends MDFe requests to SEFAZ through a SEFAZConector. Each call method rejects missing XML with
 * an L2Exception, then posts the XML under a fixed operation name together with the data version
 * from getVersaoDados(). Every post goes through getConector(), which sets the connector's service
 * type to "MDFE" first, so that type is in place whatever the connector held before.
 */
package br.com.dorrenex.api.sefaz.mdfe;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

public class MDFe implements Serializable {
	
	private static final long serialVersionUID=-1L;
	
	/**
	 * Operation names given as the first argument to postSEFAZ; each call method uses exactly one
	 * of them.
	 */
	private static final String MDFE_RECEPCAO_METHOD			= "MDFeRecepcao";
	private static final String MDFE_RET_RECEPCAO_METHOD		= "MDFeRetRecepcao"; 
	private static final String MDFE_RECEPCAO_EVENTO_METHOD	= "MDFeRecepcaoEvento";
	private static final String MDFE_CONSULTA_METHOD			= "MDFeConsulta";
	private static final String MDFE_STATUS_SERVICO_METHOD	= "MDFeStatusServico";
	private static final String MDFE_CONS_NAO_ENC_METHOD		= "MDFeConsNaoEnc";

	
	protected String[] autoSignContexts = {"infMdfe"};
		
	
	protected static Object syncObject = new Object();
	
	/**
	 * No setter is shown, so every post sends "1.0" as the data version.
	 */
	private String versaoDados = "1.0";
	
	private SEFAZConector conn;

	public MDFe( SEFAZConector conn ) throws L2Exception, XPathException, IOException 
	{	
		this.conn=conn;
	}

	/**
	 * Resets the service type on each access rather than once in the constructor, so a connector
	 * shared with other services is switched back to "MDFE" before each post; a null connector is
	 * returned unchanged.
	 */
	public SEFAZConector getConector()
	{
		if (conn!=null)
			conn.setTipoServico("MDFE");
		return conn;
	}

	public String getVersaoDados () {
		return versaoDados;
	}
	
	/**
	 * The tag argument is ignored and "3.00" is always returned; the call methods use the
	 * no-argument version instead.
	 */
	public String getVersaoDados(@SuppressWarnings("unused") String tag ) {
		return "3.00";
	}
	
	public String callMDFeRecepcao(String xmlDados) throws Exception {
		
		// Input that Utils.isNullOrEmpty flags is rejected here, before the connector is touched.
		if ( Utils.isNullOrEmpty(xmlDados) )
			throw new L2Exception("Informe o XML do MDFeRecepcao.");

		return getConector().postSEFAZ(MDFE_RECEPCAO_METHOD, getVersaoDados(), xmlDados);
	}
	
	public String callMDFeRetRecepcao(String xmlLote) throws L2Exception, Exception {
		
		if ( Utils.isNullOrEmpty(xmlLote) )
			throw new L2Exception("Informe o XML do MDFeRetRecepcao.");
		
		return getConector().postSEFAZ(MDFE_RET_RECEPCAO_METHOD, getVersaoDados(), xmlLote);
	}

	public String callMDFeRecepcaoEvento(String xmlLote) throws L2Exception, Exception {
		
		if ( Utils.isNullOrEmpty(xmlLote) )
			throw new L2Exception("Informe o XML do MDFeRecepcaoEvento.");
		
		return getConector().postSEFAZ(MDFE_RECEPCAO_EVENTO_METHOD, getVersaoDados(), xmlLote);
	}
	
	public String callMDFeConsNaoEnc(String xmlConsultaLote) throws L2Exception, Exception {
		
		if ( Utils.isNullOrEmpty(xmlConsultaLote) )
			throw new L2Exception("Informe o XML do MDFeConsNaoEnc.");
		
		return getConector().postSEFAZ(MDFE_CONS_NAO_ENC_METHOD, getVersaoDados(), xmlConsultaLote);
	}
	
	public String callMDFeStatusServico(String xml) throws Exception {
		
		if ( Utils.isNullOrEmpty(xml) )
			throw new L2Exception("Informe o XML do MDFeStatusServico.");

		return getConector().postSEFAZ(MDFE_STATUS_SERVICO_METHOD, getVersaoDados(), xml);
	}
	
	public String callMDFeConsulta(String xmlEvento) throws Exception {
		
		if ( Utils.isNullOrEmpty(xmlEvento) )
			throw new L2Exception("Informe o XML do MDFeConsulta.");

		return getConector().postSEFAZ(MDFE_CONSULTA_METHOD, getVersaoDados(), xmlEvento);
	}
	
}
