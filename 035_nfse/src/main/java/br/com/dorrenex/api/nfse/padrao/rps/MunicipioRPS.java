/*
 * Describes how a municipality on the RPS pattern is reached. It picks the production or test URL
 * by environment and builds SOAP actions as a prefix plus "#" plus the operation name. Request
 * bodies are wrapped in unprefixed operation elements. RPSFactory supplies the URLs, and
 * newLoteRPS creates LoteRPSRPS lots.
 */
package br.com.dorrenex.api.nfse.padrao.rps;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;

public class MunicipioRPS extends MunicipioABRASF {

	private String urlProducao;
	private String urlHomolagacao;

	public MunicipioRPS(int codIBGE, String p_URLProducao, String p_URLHomolagacao) {

		super(codIBGE);
		urlProducao = p_URLProducao;
		urlHomolagacao = p_URLHomolagacao;
	}

	@Override
	public String getURLWebservice(int Metodo) throws Exception {
		// Metodo is ignored; only the environment flag selects the URL.
		if (getAmbienteProducao()) {
			return urlProducao;
		} else {
			return urlHomolagacao;
		}
	}

	@Override
	public String getSOAPAction(int Metodo) {
		String prefixo;

		// In production the prefix is empty, so NFS_ENVIAR_LOTE gives "#RecepcionarLoteRps". In
		// the test environment the fixed test base comes before the same fragment.
		if (getAmbienteProducao()) {
			prefixo = "";
		} else {
			prefixo = "http://betim.rps.com.br/sgm/zend/nfs/ambienteteste";
		}

		switch (Metodo) {
			case NFS_ENVIAR_LOTE:
				return prefixo + "#RecepcionarLoteRps";

			case NFS_CONSULTAR_SITUACAO_LOTE:
				return prefixo + "#ConsultarSituacaoLoteRps";

			case NFS_CANCELAR_NFS:
				return prefixo + "#CancelarNfse";

			case NFS_GERAR_NFSE:
				return prefixo + "#GerarNfse";

			case NFS_CONSULTAR_LOTE:
				return prefixo + "#ConsultarLoteRps";

			case NFS_CONSULTAR_NFS_POR_RPS:
				return prefixo + "#ConsultarNfsePorRps";

			case NFS_CONSULTAR_NFS:
				return prefixo + "#ConsultarNfse";

			// NFS_CONSULTAR_NFS_FAIXA has no case here, so it falls to this default and gets "".
			default:
				return "";
		}
	}

	@Override
	public String prepararMensagem(int Metodo, String xml) {
		// The escaped request is the text content of an XML element. GerarNfse is the one
		// exception: its content goes inside a GerarNfseEnvio element.
		switch (Metodo) {
			case NFS_ENVIAR_LOTE:
				return "<RecepcionarLoteRps><XML>" + Util.escapeXMLString(xml) + "</XML></RecepcionarLoteRps>";

			case NFS_CONSULTAR_SITUACAO_LOTE:
				return "<ConsultarSituacaoLoteRps><XML>" + Util.escapeXMLString(xml)
						+ "</XML></ConsultarSituacaoLoteRps>";

			case NFS_CANCELAR_NFS:
				return "<CancelarNfse><XML>" + Util.escapeXMLString(xml) + "</XML></CancelarNfse>";

			case NFS_GERAR_NFSE:
				return "<GerarNfse><GerarNfseEnvio>" + Util.escapeXMLString(xml) + "</GerarNfseEnvio></GerarNfse>";

			case NFS_CONSULTAR_LOTE:
				return "<ConsultarLoteRps><XML>" + Util.escapeXMLString(xml) + "</XML></ConsultarLoteRps>";

			case NFS_CONSULTAR_NFS_POR_RPS:
				return "<ConsultarNfsePorRps><XML>" + Util.escapeXMLString(xml) + "</XML></ConsultarNfsePorRps>";

			case NFS_CONSULTAR_NFS_FAIXA:
				return "<ConsultarNfseFaixa><XML>" + Util.escapeXMLString(xml) + "</XML></ConsultarNfseFaixa>";

			case NFS_CONSULTAR_NFS:
				return "";

			default:
				return "";

		}
	}

	public LoteRPS newLoteRPS(Conector conector, String razaoSocial,
		String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSRPS(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	public String getVersaoDados() {
		return "1.00";
	}

}
