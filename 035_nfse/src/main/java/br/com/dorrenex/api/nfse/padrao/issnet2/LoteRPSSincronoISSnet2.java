/*
 * Same batch as its parent but rooted at EnviarLoteRpsSincronoEnvio, which still receives the
 * namespace because the parent tests against getTopTagName.
 */
package br.com.dorrenex.api.nfse.padrao.issnet2;

import br.com.dorrenex.api.nfse.Conector;

public class LoteRPSSincronoISSnet2 extends LoteRPSISSnet2 {
    public LoteRPSSincronoISSnet2(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
        super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
    }
	@Override
	protected String getTopTagName(){
		return "EnviarLoteRpsSincronoEnvio";
	}
}
