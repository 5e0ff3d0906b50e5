/*
 * Binds municipality code 2211001 to the DFSNET base with one fixed endpoint URL, a null argument,
 * an empty parameter map and 7.
 */
package br.com.dorrenex.api.nfse.uf.pi;

import br.com.dorrenex.api.nfse.padrao.dfsnet.MunicipioDFSNET;

import java.util.Map;
import java.util.TreeMap;

public class Teresina extends MunicipioDFSNET {

	public static final int PI_TERESINA = 2211001;

	private final static Map<String, Object> EMPTY_PARAMS = new TreeMap<String, Object>();
			
	public Teresina() {
		super(PI_TERESINA,"http://www.issdigitalthe.com.br/WsNFe2/LoteRps.jws",null, EMPTY_PARAMS, 7);
	}

}
