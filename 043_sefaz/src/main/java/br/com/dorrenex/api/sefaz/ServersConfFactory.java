/*
 * Chooses the server configuration for a service type: NFE and CTE, in any case, come from
 * ServersJSON, and every other value, including null, comes from ServersXML.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.utils.L2Exception;

public class ServersConfFactory {
	public static synchronized ServersConf get(String tipoServico) throws L2Exception{
		if ("NFE".equalsIgnoreCase(tipoServico) || "CTE".equalsIgnoreCase(tipoServico)){
			return ServersJSON.get(tipoServico);
		}else{
			return ServersXML.get(tipoServico);
		}
	}
}
