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
		// Only production has an endpoint, so in homologation every operation throws, whatever its
		// code.
		if (getAmbienteProducao()) {
			return "https://nfse.americana.sp.gov.br/WSNacional/nfse.asmx";
		}
		else {
			throw new Exception("M\u00e9todo n\u00e3o suportado: (" + operacao + "), no ambiente de " + (getAmbienteProducao() ? "produ\u00e7\u00e3o" : "homologa\u00e7\u00e3o"));
		}
	}
	
	@Override
	public String getSOAPAction(int operacao) {
		// Cancellation (8) has no action here and gets an empty string, like any unknown code.
		switch (operacao) {
		case 0:
			return "http://tempuri.org/IEnvioLoteRPS/EnviarLoteRPS";
		case 1:
			return "http://tempuri.org/IConsultaSituacaoLoteRPS/ConsultarSituacaoLoteRPS";
		case 3:
			return "http://tempuri.org/IConsultaNfse/ConsultarNfse";
		case 4:
			return "http://tempuri.org/IConsultaLoteRPS/ConsultarLoteRPS";
		case 5:
			return "http://tempuri.org/IConsultaNfseRPS/ConsultarNfseRPS";
		default:
			return "";
		}
	}

	@Override
	public String prepararMensagem(int operacao, String mensagem) {
		// Operation 5 wraps the message in consultaxml and the others in loteXML. Operation 3 and
		// unknown codes yield an empty body.
		switch (operacao) {
		case 0:
			return "<EnviarLoteRPS xmlns=\"http://tempuri.org/\">" +
					"<loteXML>" + Util.escapeXMLString(mensagem) + "</loteXML>" +
					"</EnviarLoteRPS>";
		case 1:
			return "<ConsultarSituacaoLoteRPS xmlns=\"http://tempuri.org/\">" +
					"<loteXML>" + Util.escapeXMLString(mensagem) + "</loteXML>" +
					"</ConsultarSituacaoLoteRPS>";
		case 3:
			return "";
		case 4:
			return "<ConsultarLoteRPS xmlns=\"http://tempuri.org/\">" +
					"<loteXML>" + Util.escapeXMLString(mensagem) + "</loteXML>" +
					"</ConsultarLoteRPS>";
		case 5:
			return "<ConsultarNfseRPS xmlns=\"http://tempuri.org/\">" +
					"<consultaxml>" + Util.escapeXMLString(mensagem) + "</consultaxml>" +
					"</ConsultarNfseRPS>";
		default:
			return "";
		}
	}

	@Override
	public String getVersaoDados() {
		return "";
	}
}
