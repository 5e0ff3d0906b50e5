package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.utils.L2Exception;

/**
 * Indica as informações recuperadas do arquivo de configuração relacionadas ao webservice que será acessado na SEFAZ.
 */
public interface ServersConf
{
	/**
	 * All lookups are keyed by server name, UF code, environment, service method and data version.
	 * The server name may be null.
	 */
	public abstract String getURL(String nomeServer, int codUF, int tipoAmbiente, String metodoEnvio, String versao) throws L2Exception;

	public abstract String getSoapVersion(String nomeServer, int codUF, int tipoAmbiente, String metodoEnvio, String versao) throws L2Exception;

	/**
	 * Retorna o SOAPAction do webservice
	 */
	public abstract String getSoapAction(String nomeServer, int codUF, int tipoAmbiente, String metodoEnvio, String versao) throws L2Exception;

	public abstract String getSoapHeader(String nomeServer, int codUF, int tipoAmbiente, String metodoEnvio, String versao) throws L2Exception;
	/**
	 * @return o SOAP ENVELOP, ou <code>null</code> se não encontrado
	 */
	public abstract String getSoapEnvelop(String nomeServer, int codUF, int tipoAmbiente, String metodoEnvio, String versao) throws L2Exception;

	public abstract String getSoapBody(String nomeServer, int codUF, int tipoAmbiente, String metodoEnvio, String versao) throws L2Exception;

	/**
	 * This is the only lookup without a version, because it returns the version itself.
	 */
	public abstract String getVersao(String nomeServer, int codUF, int tipoAmbiente, String metodoEnvio);

}
