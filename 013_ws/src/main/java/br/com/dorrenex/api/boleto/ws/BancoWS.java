/*
 * Contract for a bank web-service client: init receives a homologation flag, parameter map and
 * FlowExecutor, and each boleto operation exchanges key-value maps, throwing L2Exception.
 */
package br.com.dorrenex.api.boleto.ws;

import br.com.dorrenex.api.utils.L2Exception;

import java.util.Map;

public interface BancoWS {

	void init(boolean pHomologacao, Map<String, Object> pParams, FlowExecutor flowExecutor) throws L2Exception, Exception;

	Map<String, Object> incluirBoleto(Map<String, Object> pBoleto) throws L2Exception;
	
	/**
	 * Overload of incluirBoleto that takes a SOAP envelope string instead of a field map.
	 */
	Map<String, Object> incluirBoleto(String pSoapEnelope) throws L2Exception;
	
	Map<String, Object> alterarBoleto(Map<String, Object> pBoleto) throws L2Exception;
	
	Map<String, Object> baixarBoleto(Map<String, Object> pBoleto) throws L2Exception;
	
	Map<String, Object> consultarBoleto(Map<String, Object> pBoleto) throws L2Exception;

}
