/*
 * Configures the São Paulo standard flow for Blumenau with a fixed endpoint and a SOAP action per
 * operation. Each request wraps the escaped inner message in MensagemXML, next to a VersaoSchema
 * of 1. The environment flag switches lot sending between the real and the test operation in both
 * getSOAPAction and prepararMensagem, so those two choices have to stay paired. getVersaoDados
 * returns the same 1 that each wrapper writes.
 */
package br.com.dorrenex.api.nfse.uf.sc;

import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.sp.MunicipioPadraoSP;

public class Blumenau extends MunicipioPadraoSP {
	
	public static final int SC_BLUMENAU = 4202404;

	@Override
	public int getCodIBGE() {
		return SC_BLUMENAU;
	}
	
	@Override
	public String getABRASFNS() {
		return "http://nfse.blumenau.sc.gov.br";
	}
	
	@Override
	public String getURLWebservice(int metodo) throws Exception {
		// Production and homologation share one endpoint; the environment shows only in which
		// lot-sending operation is used.
		if (getAmbienteProducao()) {
			return "https://nfse.blumenau.sc.gov.br/ws/lotenfe.asmx";
		}
		else {
			return "https://nfse.blumenau.sc.gov.br/ws/lotenfe.asmx";
		}
	}

	@Override
	public String getSOAPAction(int operacao) {
		switch (operacao) {
		case NFS_ENVIAR_LOTE:
			// The test action pairs with the TesteEnvioLoteRPSRequest wrapper built in
			// prepararMensagem.
			return getAmbienteProducao() ? "http://nfse.blumenau.sc.gov.br/ws/envioLoteRPS" : "http://nfse.blumenau.sc.gov.br/ws/testeenvio";
		case NFS_CONSULTAR_SITUACAO_LOTE:
			return "http://nfse.blumenau.sc.gov.br/ws/consultaInformacoesLote";
		case NFS_CONSULTAR_NFS:
			return "http://nfse.blumenau.sc.gov.br/ws/consultaNFe";
		case NFS_CONSULTAR_LOTE:
			return "http://nfse.blumenau.sc.gov.br/ws/consultaLote";
		case NFS_CONSULTAR_NFS_POR_RPS:
			// Querying by RPS (5) uses the same consultaNFe action as operation 3, as in the SP standard.
			return "http://nfse.blumenau.sc.gov.br/ws/consultaNFe";
		case NFS_CANCELAR_NFS:
			return "http://nfse.blumenau.sc.gov.br/ws/cancelamentoNFe";
		default:
			return "";
		}
	}

	@Override
	public String prepararMensagem(int operacao, String mensagem) {
		switch (operacao) {
		case NFS_ENVIAR_LOTE:
			// This branch has to match the action chosen in getSOAPAction, otherwise the action
			// and the body element name different operations.
			if (getAmbienteProducao()) {
				return "<EnvioLoteRPSRequest xmlns=\"http://nfse.blumenau.sc.gov.br\">" +
						"<VersaoSchema>1</VersaoSchema>" +
						"<MensagemXML>" + Util.escapeXMLString(mensagem) + "</MensagemXML>" +
						"</EnvioLoteRPSRequest>";
			}
			else {
				return "<TesteEnvioLoteRPSRequest xmlns=\"http://nfse.blumenau.sc.gov.br\">" +
						"<VersaoSchema>1</VersaoSchema>" +
						"<MensagemXML>" + Util.escapeXMLString(mensagem) + "</MensagemXML>" +
						"</TesteEnvioLoteRPSRequest>";
			}
		case NFS_CONSULTAR_SITUACAO_LOTE:
			return "<ConsultarSituacaoLoteRPS xmlns=\"http://nfse.blumenau.sc.gov.br\">" +
					"<VersaoSchema>1</VersaoSchema>" +
					"<MensagemXML>" + Util.escapeXMLString(mensagem) + "</MensagemXML>" +
					"</ConsultarSituacaoLoteRPS>";
		case NFS_CONSULTAR_NFS:
			// A query for a note by number gets an empty body, although its SOAP action is mapped.
			return "";
		case NFS_CONSULTAR_LOTE:
			return "<ConsultarLoteRPS xmlns=\"http://nfse.blumenau.sc.gov.br\">" +
					"<VersaoSchema>1</VersaoSchema>" +
					"<MensagemXML>" + Util.escapeXMLString(mensagem) + "</MensagemXML>" +
					"</ConsultarLoteRPS>";
		case NFS_CANCELAR_NFS:
			// Cancellation uses the same wrapper layout as the other operations, with
			// CancelamentoNFeRequest as the element.
			return "<CancelamentoNFeRequest xmlns=\"http://nfse.blumenau.sc.gov.br\">" +
					"<VersaoSchema>1</VersaoSchema>" +
					"<MensagemXML>" + Util.escapeXMLString(mensagem) + "</MensagemXML>" +
					"</CancelamentoNFeRequest>";
		case NFS_CONSULTAR_NFS_POR_RPS:
			return "<ConsultarNfseRPS xmlns=\"http://nfse.blumenau.sc.gov.br\">" +
					"<VersaoSchema>1</VersaoSchema>" +
					"<MensagemXML>" + Util.escapeXMLString(mensagem) + "</MensagemXML>" +
					"</ConsultarNfseRPS>";
		default:
			return "";
		}
	}

	@Override
	public String getLoteIdAttribute() {
		return "";
	}

	@Override
	public String getVersaoDados() {
		// This matches the VersaoSchema value written into every request wrapper.
		return "1";
	}
}
