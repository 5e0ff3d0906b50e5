package br.com.dorrenex.api.nfse.padrao.saatri;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

/**
 * Version 2.03 lote. It differs from LoteSAATRI only in the RPS type it creates.
 */
public class LoteSAATRI203 extends LoteSAATRI {

	public LoteSAATRI203( Conector conector, String cnpj, String inscricaoMunicipal, int loteID ) throws Exception {
		super( conector, cnpj, inscricaoMunicipal, loteID );
	}
	
	/**
	 * Each RPS gets the 2.03 formatting, which includes the wider Aliquota mask.
	 */
	@Override
	protected RPSABRASF createRPS(int rpsNumero, String rpsSerie, int rpsTipo, int situacao) {
		return new RPSSAATRI203(this, rpsNumero, rpsSerie, rpsTipo, situacao);
	}	
}
