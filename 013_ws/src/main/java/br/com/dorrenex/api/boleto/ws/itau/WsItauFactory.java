package br.com.dorrenex.api.boleto.ws.itau;

import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.utils.L2Exception;

import java.util.Map;

/**
 * Chooses the Itaú implementation from the "versao" option, as WsSicoob.get does: "v1" gives
 * WsItau (itau-chave), anything else WsItauV2.
 */
public class WsItauFactory {

	public static BancoWS get(Map<String, Object> options) throws L2Exception {
		if (options != null && options.containsKey("versao")) {
			if ("v1".equals(String.valueOf(options.get("versao")).toLowerCase())) {
				return new WsItau();
			}
		}
		return new WsItauV2();
	}

}
