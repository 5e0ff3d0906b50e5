package br.com.dorrenex.api.nfse.padrao.tiplan;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

public class LoteRPSTIPlan extends LoteRPSABRASF {

	public LoteRPSTIPlan(Conector conector, String id, String cnpjPrestador, String inscricaoMunicipalPrestador, int codigoMunicipio) throws Exception {

		super(conector, id, cnpjPrestador, inscricaoMunicipalPrestador, codigoMunicipio);
	}
	
	@Override
	protected RPSABRASF createRPS(int versao, String id, int numRPS, int tipo) {
		
		// Returns RPSTIPlan so that TIPlan Ids and number masks apply to every RPS in the lote.
		return new RPSTIPlan(this, versao, id, numRPS, tipo);
	}
	
	@Override
	protected String getIdValue(int versao) {

		// e.g. versao 3 gives the lote Id "Lote_3".
		return "Lote_" + versao;
	}
}
