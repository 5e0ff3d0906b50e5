/*
 * SAATRI client for data version 2.03: it creates LoteSAATRI203 lotes, and the version it reports
 * is what prepararMensagem writes into the cabecalho. It also supplies a fixed SOAPAction URI for
 * each operation.
 */
package br.com.dorrenex.api.nfse.padrao.saatri;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;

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
	
	@Override
	public String getSOAPAction( int tipo ) {
		// Lote query and lote situation share the ConsultarLoteRps action, and NFS_CONSULTAR_NFS
		// maps to the query-by-RPS action. Any unlisted type yields an empty SOAPAction.
		switch ( tipo ) {
			case NFS_ENVIAR_LOTE:		return "http://nfse.abrasf.org.br/Infse/RecepcionarLoteRps"; 
			case NFS_CONSULTAR_SITUACAO_LOTE:
			case NFS_CONSULTAR_LOTE:		return "http://nfse.abrasf.org.br/Infse/ConsultarLoteRps";
			case NFS_CONSULTAR_NFS_POR_RPS:		return "http://nfse.abrasf.org.br/Infse/ConsultarNfsePorRps";
			case NFS_CANCELAR_NFS:		return "http://nfse.abrasf.org.br/Infse/CancelarNfse";
			case NFS_CONSULTAR_NFS:		return "http://nfse.abrasf.org.br/Infse/ConsultarNfsePorRps";
			case NFS_ENVIAR_LOTE_SINCRONO:	return "http://nfse.abrasf.org.br/Infse/RecepcionarLoteRpsSincrono";
			case NFS_GERAR_NFSE:		return "http://nfse.abrasf.org.br/Infse/GerarNfse";
			default:	break;
		}
		return "";
	}		
}
