package br.com.dorrenex.api.nfse.padrao.issnet2;

import br.com.dorrenex.api.nfse.Conector;

/**
 * Only the root element differs from the asynchronous batch. getLoteRpsTagName still returns the
 * asynchronous name.
 */
public class LoteRPSSincronoISSnet2 extends LoteRPSISSnet2 {
    public LoteRPSSincronoISSnet2(Conector conector, String cnpj, String inscricaoMunicipal, String idLote, int numeroLote) throws Exception {
        super(conector, cnpj, inscricaoMunicipal, idLote, numeroLote);
    }
	@Override
	protected String getTopTagName(){
		return "EnviarLoteRpsSincronoEnvio";
	}
}
