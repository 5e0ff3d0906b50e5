package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.utils.L2Exception;

/**
 * Classe responsável por fornecer a implementação do arquivo de configuração de SEFAZ.<br>
 * Para que isso funcione, deve haver no projeto um arquivo <b><em>l2s-sefaz-TIPOSERVICO-config.json</em></b><br>
 * (Ex.: <b><em>l2s-sefaz-SEFAZ-config.json</em></b>).<br>
 * Atualmente a API solicitará a leitura primeiro na pasta da API, e depois no pacote do projeto.
 */
public class ServersConfFactory
{
	/**
	 * Synchronized so that concurrent first loads through this method do not fill the ServersJSON
	 * cache at the same time.
	 */
	public static synchronized ServersConf get(String tipo) throws L2Exception
	{
		return ServersJSON.get(tipo);
	}
}
