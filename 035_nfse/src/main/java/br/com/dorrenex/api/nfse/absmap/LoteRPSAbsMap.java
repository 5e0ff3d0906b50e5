/*
 * Base lot for map-backed RPS. novoRPS creates an RPSAbsMap tied to this lot, getListaRPS returns
 * no element, and each subclass must build the lot XML in getXML.
 */
package br.com.dorrenex.api.nfse.absmap;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;

import org.w3c.dom.Element;

public abstract class LoteRPSAbsMap extends LoteRPS {

	public LoteRPSAbsMap(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	public RPS novoRPS(int numero, String serie, int tipo) {
		return new RPSAbsMap(this, numero, serie, tipo);
	}

	@Override
	public abstract String getXML(boolean assinar) throws Exception;

	@Override
	public Element getListaRPS(){
		return null;
	}
}
