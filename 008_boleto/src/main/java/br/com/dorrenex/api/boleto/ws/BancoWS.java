/*
 * Defines the contract that each bank's boleto web service implements. Callers run init first,
 * with the production flag, the connection parameters and a flow executor. They then create,
 * change, write off or query boletos, and get the bank's reply back as a map.
 */
package br.com.dorrenex.api.boleto.ws;

import br.com.dorrenex.api.utils.L2Exception;

import java.util.Map;

/**
 * Abstrai a estrutura de um Webservice de Boletos, de um banco específico. 
 *
 */
public interface BancoWS {
	public static final String PARAM_CERTIFICADO_KEY = "KEY";
	public static final String PARAM_CERTIFICADO_CER = "CER";

	/**
	 * Declares both L2Exception and Exception, so any failure during setup can reach the caller.
	 */
	public void init(boolean producao, Map<String, Object> params, FlowExecutor flowExecutor) throws L2Exception, Exception;

	public Map<String, Object> incluirBoleto(Map<String, Object> boleto) throws L2Exception;

	/**
	 * Overload of incluirBoleto that takes the boleto as text rather than as a map.
	 */
	public Map<String, Object> incluirBoleto(String boleto) throws L2Exception;

	public Map<String, Object> alterarBoleto(Map<String, Object> boleto) throws L2Exception;

	public Map<String, Object> alterarBoleto(String boleto) throws L2Exception;

	public Map<String, Object> baixarBoleto(Map<String, Object> boleto) throws L2Exception;

	public Map<String, Object> consultarBoleto(Map<String, Object> boleto) throws L2Exception;

	/**
	 * The renovar flag is passed through by the caller unchanged.
	 */
	public Map<String, Object> getAuthentication(boolean renovar) throws L2Exception;
	
	public Map<String, Object> getInfos();

	public String getBancoCodigo();
	
	public String getBancoNome();
}
