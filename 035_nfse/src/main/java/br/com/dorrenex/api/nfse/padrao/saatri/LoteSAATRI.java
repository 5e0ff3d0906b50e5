/*
 * Specializes the ABRASF lote for the SAATRI pattern: the base builder calls back into these
 * overrides for the lote Id, for the RPS objects it creates and for the CpfCnpj block, and the
 * lote XML is always requested without signatures.
 */
package br.com.dorrenex.api.nfse.padrao.saatri;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

import org.w3c.dom.Element;

public class LoteSAATRI extends LoteRPSABRASF {

	public LoteSAATRI( Conector conector, String cnpj, String inscricaoMunicipal, int numeroLote ) throws Exception {
		super( conector, cnpj, inscricaoMunicipal, numeroLote );
	}
	
	@Override
	protected String getIdValue( int loteID ) {
		// Values are concatenated with no separators, so CNPJ "123", inscricao "45" and lote 7
		// give "Lote123457".
		return "Lote" + getCNPJ() + getInscricaoMunicipal() + String.valueOf( loteID );
	}
 
	@Override
	protected RPSABRASF createRPS( int numero, String serie, int tipo, int sequencia ) {
		return new RPSSAATRI( this, numero, serie, tipo, sequencia );
	}
	
	/**
	 * The assinarRPS and assinarLote arguments are ignored. This lote's XML is always built
	 * unsigned.
	 */
	@Override
	protected String getXML( boolean assinarRPS, boolean assinarLote )  throws Exception {
		return super.getXML( false, false );
	}

	@Override
	protected void buildCpfCNPJ( Element xml ) {
		// Only a Cnpj child is written under CpfCnpj; a Cpf element is never produced here.
		Element subTag = Util.addXMLElement( xml, "CpfCnpj" );
		Util.addXMLElement( subTag, "Cnpj", getCNPJ() );
	}	
	
}
