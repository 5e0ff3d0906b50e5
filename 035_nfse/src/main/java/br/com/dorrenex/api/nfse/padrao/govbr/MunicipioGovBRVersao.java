/*
 * GovBR municipality for services that need a data version, created by GovBRFactory when the
 * municipalities XML supplies versaoDados. It sends that version in a tem:cabecalho SOAP header
 * and reports it through getVersaoDados. It names the lot id attribute Id and builds batches with
 * LoteRPSGovBRVersao.
 */
package br.com.dorrenex.api.nfse.padrao.govbr;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;

public class MunicipioGovBRVersao extends MunicipioGovBR {

	private String versaoDados;

	public MunicipioGovBRVersao(int codIBGE, String versaoDados, String urlHomolagacao, String urlProducao) {
		super(codIBGE, urlHomolagacao, urlProducao);
		this.versaoDados = versaoDados;
	}

	@Override
	protected String getSoapEnvelop() {
		// The version appears twice, as the cabecalho versao attribute and as the versaoDados
		// child. A value V therefore gives versao="V" and tem:versaoDados containing V.
		return "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"+
				"<soapenv:Header>"+"<tem:cabecalho versao=\""+versaoDados+"\" xmlns:tem=\"http://tempuri.org/\">"+"<tem:versaoDados>"+versaoDados+"</tem:versaoDados>"+"</tem:cabecalho>"+
				"</soapenv:Header>"+
				"<soapenv:Body>@@BODY@@</soapenv:Body>"+
				"</soapenv:Envelope>";
	}

	@Override
	public String getVersaoDados() {
		return versaoDados;
	}

	@Override
	public String getLoteIdAttribute() {
		return "Id";
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSGovBRVersao(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote, getVersaoDados());
	}
}
