package br.com.dorrenex.api.nfse.padrao.saatri;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;

/**
 * Version 2.03 of the SAATRI municipality. It has its own lote type, data version and SOAPAction
 * values.
 */
public class MunicipioSAATRI203 extends MunicipioSAATRI {

	public MunicipioSAATRI203(int codigo, String urlProducao, String urlHomolagacao) {
		super(codigo, urlProducao, urlHomolagacao);
	}
	
	@Override
	public LoteRPS newLoteRPS( Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote ) throws Exception {
		return new LoteSAATRI203( conector, cnpj, inscricaoMunicipal, numeroLote );
	}

	@Override
	public String getVersaoDados() {
		return "2.03";
	}
	
	/**
	 * tipos 1 and 4 share the ConsultarLoteRps action, and 3 uses ConsultarNfsePorRps. Any
	 * unlisted tipo sends an empty SOAPAction.
	 */
	@Override
	public String getSOAPAction( int tipo ) {
		switch ( tipo ) {
			case 0:		return "http://nfse.abrasf.org.br/Infse/RecepcionarLoteRps"; 
			case 1:
			case 4:		return "http://nfse.abrasf.org.br/Infse/ConsultarLoteRps";
			case 5:		return "http://nfse.abrasf.org.br/Infse/ConsultarNfsePorRps";
			case 8:		return "http://nfse.abrasf.org.br/Infse/CancelarNfse";
			case 3:		return "http://nfse.abrasf.org.br/Infse/ConsultarNfsePorRps";
			case 10:	return "http://nfse.abrasf.org.br/Infse/RecepcionarLoteRpsSincrono";
			case 7:		return "http://nfse.abrasf.org.br/Infse/GerarNfse";
			default:	break;
		}
		return "";
	}		
}
