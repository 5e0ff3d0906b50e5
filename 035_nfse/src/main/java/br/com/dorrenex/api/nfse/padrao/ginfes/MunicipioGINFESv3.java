package br.com.dorrenex.api.nfse.padrao.ginfes;

/**
 * GINFES version 3.0.0 (webservices/versao): the v03 messages of MunicipioGINFES.
 */
public class MunicipioGINFESv3 extends MunicipioGINFES {

	public MunicipioGINFESv3(int codigoIBGE, String ambHomologacao, String ambProducao) {
		super(codigoIBGE, ambHomologacao, ambProducao);
	}
}
