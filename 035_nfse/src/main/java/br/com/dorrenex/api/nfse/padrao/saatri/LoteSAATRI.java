package br.com.dorrenex.api.nfse.padrao.saatri;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

import org.w3c.dom.Element;

/**
 * Lote for the SAATRI layout. It reuses the ABRASF lote and changes only the Id, the RPS type, the
 * CNPJ block and validation/signing.
 */
public class LoteSAATRI extends LoteRPSABRASF {

	public LoteSAATRI( Conector conector, String cnpj, String inscricaoMunicipal, int loteID ) throws Exception {
		super( conector, cnpj, inscricaoMunicipal, loteID );
	}
	
	/**
	 * Id is "Lote" + CNPJ + inscricao municipal + loteID with no separators. For example, CNPJ
	 * "12345678000100", IM "123" and lote 45 give "Lote1234567800010012345".
	 */
	@Override
	protected String getIdValue( int loteID ) {
		return "Lote" + getCNPJ() + getInscricaoMunicipal() + String.valueOf( loteID );
	}
 
	@Override
	protected RPSABRASF createRPS( int rpsNumero, String rpsSerie, int rpsTipo, int situacao ) {
		return new RPSSAATRI( this, rpsNumero, rpsSerie, rpsTipo, situacao );
	}
	
	/**
	 * The validate and sign arguments are ignored. This lote's XML is always built unvalidated and
	 * unsigned.
	 */
	@Override
	protected String getXML( boolean validate, boolean sign )  throws Exception {
		return super.getXML( false, false );
	}

	/**
	 * The issuer is always sent as Cnpj inside CpfCnpj. There is no Cpf branch.
	 */
	@Override
	protected void buildCpfCNPJ( Element xml ) {
		Element subTag = Util.addXMLElement( xml, "CpfCnpj" );
		Util.addXMLElement( subTag, "Cnpj", getCNPJ() );
	}	
	
}
