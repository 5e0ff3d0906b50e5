/*
 * Points the ABRASF flow at the Americana service, which is reachable only in production; in
 * homologation each URL lookup throws. SOAP actions follow an interface/method pattern. Each
 * message wraps the escaped inner XML in an element named for the operation. The parameter is
 * loteXML for lot operations and consultaxml for the RPS query.
 */
package br.com.dorrenex.api.nfse.uf.sp;

import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;

public class Americana extends MunicipioABRASF {
	
	public static final int SP_AMERICANA = 3501608;

	public Americana() {
		super(SP_AMERICANA);
	}

	@Override
	public String getURLWebservice(int operacao) throws Exception {
		// Production is the only environment with an endpoint. The exception names the operation
		// code and the environment.
		if (getAmbienteProducao()) {
			return "https://nfse.americana.sp.gov.br/WSNacional/nfse.asmx";
		}
		else {
			throw new Exception("M\u00e9todo n\u00e3o suportado: (" + operacao + "), no ambiente de " + (getAmbienteProducao() ? "produ\u00e7\u00e3o" : "homologa\u00e7\u00e3o"));
		}
	}
	
	@Override
	public String getSOAPAction(int operacao) {
		// Cancellation has no case and falls to the empty default.
		switch (operacao) {
		case NFS_ENVIAR_LOTE:
			return "http://tempuri.org/IEnvioLoteRPS/EnviarLoteRPS";
		case NFS_CONSULTAR_SITUACAO_LOTE:
			return "http://tempuri.org/IConsultaSituacaoLoteRPS/ConsultarSituacaoLoteRPS";
		case NFS_CONSULTAR_NFS:
			return "http://tempuri.org/IConsultaNfse/ConsultarNfse";
		case NFS_CONSULTAR_LOTE:
			return "http://tempuri.org/IConsultaLoteRPS/ConsultarLoteRPS";
		case NFS_CONSULTAR_NFS_POR_RPS:
			return "http://tempuri.org/IConsultaNfseRPS/ConsultarNfseRPS";
		default:
			return "";
		}
	}

	@Override
	public String prepararMensagem(int operacao, String mensagem) {
		switch (operacao) {
		case NFS_ENVIAR_LOTE:
			return "<EnviarLoteRPS xmlns=\"http://tempuri.org/\">" +
					"<loteXML>" + Util.escapeXMLString(mensagem) + "</loteXML>" +
					"</EnviarLoteRPS>";
		case NFS_CONSULTAR_SITUACAO_LOTE:
			return "<ConsultarSituacaoLoteRPS xmlns=\"http://tempuri.org/\">" +
					"<loteXML>" + Util.escapeXMLString(mensagem) + "</loteXML>" +
					"</ConsultarSituacaoLoteRPS>";
		// A query for a note by number produces an empty body.
		case NFS_CONSULTAR_NFS:
			return "";
		case NFS_CONSULTAR_LOTE:
			return "<ConsultarLoteRPS xmlns=\"http://tempuri.org/\">" +
					"<loteXML>" + Util.escapeXMLString(mensagem) + "</loteXML>" +
					"</ConsultarLoteRPS>";
		case NFS_CONSULTAR_NFS_POR_RPS:
			// The RPS query uses consultaxml as its parameter element, unlike the loteXML used by
			// the lot operations.
			return "<ConsultarNfseRPS xmlns=\"http://tempuri.org/\">" +
					"<consultaxml>" + Util.escapeXMLString(mensagem) + "</consultaxml>" +
					"</ConsultarNfseRPS>";
		default:
			return "";
		}
	}

	@Override
	public String getVersaoDados() {
		// No data version is supplied for this municipality.
		return "";
	}
}
