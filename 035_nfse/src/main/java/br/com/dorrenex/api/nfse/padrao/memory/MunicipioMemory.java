/*
 * Describes how requests are sent for Memory municipalities. The active environment picks one of
 * two stored URLs. Each operation maps to a SOAP action and to a wrapper element whose XML child
 * holds the escaped ABRASF message. Signing, id attribute names and the namespace are fixed for
 * this layout. Lotes come from newLoteRPS as LoteRPSMemory, so they use the matching root
 * attributes and RPSMemory entries.
 */
package br.com.dorrenex.api.nfse.padrao.memory;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;

public class MunicipioMemory extends MunicipioABRASF {
	
	private String urlProducao;
	private String urlHomolagacao;

	public MunicipioMemory(int codigo, String urlProducao, String urlHomolagcao) {
		super(codigo);
		this.urlProducao = urlProducao;
		this.urlHomolagacao = urlHomolagcao;
	}

	@Override
	public String getURLWebservice(int operacao) throws Exception {
		// The operation is ignored: every operation goes to the same URL, and getAmbienteProducao
		// alone chooses production or homologation.
		return this.getAmbienteProducao() ? urlProducao : urlHomolagacao;
	}

	@Override
	public String getSOAPAction(int operacao) {
		// NFS_CONSULTAR_NFS and any operation without a case give an empty action string.
		switch (operacao) {
			case NFS_ENVIAR_LOTE: return "http://service.nfse.integracao.ws.publica/Services/RecepcionarLoteRpsRequest";
			case NFS_CONSULTAR_SITUACAO_LOTE: return "http://service.nfse.integracao.ws.publica/Services/ConsultarSituacaoLoteRpsRequest";
			case NFS_CONSULTAR_NFS: return "";
			case NFS_CONSULTAR_LOTE: return "http://service.nfse.integracao.ws.publica/Services/ConsultarLoteRpsRequest";
			case NFS_CONSULTAR_NFS_POR_RPS: return "http://service.nfse.integracao.ws.publica/Services/ConsultarNfsePorRpsRequest";
			case NFS_CONSULTAR_NFS_FAIXA: return "http://service.nfse.integracao.ws.publica/Services/ConsultarNfseFaixaRequest";
			case NFS_GERAR_NFSE: return "http://service.nfse.integracao.ws.publica/Services/GerarNfseRequest";
			case NFS_CANCELAR_NFS: return "http://service.nfse.integracao.ws.publica/Services/CancelarNfseRequest";
		}
		return "";
	}

	@Override
	public String prepararMensagem(int operacao, String msg) {
		switch (operacao) {
		// The message goes through Util.escapeXMLString and becomes the text of the XML element,
		// inside a wrapper named after the operation under the prefix p.
		case NFS_ENVIAR_LOTE: return "<p:RecepcionarLoteRps xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>" + Util.escapeXMLString(msg) + "</XML></p:RecepcionarLoteRps>";
		case NFS_CONSULTAR_SITUACAO_LOTE: return "<p:ConsultarSituacaoLoteRps xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>" + Util.escapeXMLString(msg) + "</XML></p:ConsultarSituacaoLoteRps>";
		// This operation, like any unlisted one, yields an empty body.
		case NFS_CONSULTAR_NFS: return "";
		case NFS_CONSULTAR_LOTE: return "<p:ConsultarLoteRps xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>" + Util.escapeXMLString(msg) + "</XML></p:ConsultarLoteRps>";
		case NFS_CONSULTAR_NFS_POR_RPS: return "<p:ConsultarNfsePorRps xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>" + Util.escapeXMLString(msg) + "</XML></p:ConsultarNfsePorRps>";
		case NFS_CONSULTAR_NFS_FAIXA: return "<p:ConsultarNfseFaixa xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>" + Util.escapeXMLString(msg) + "</XML></p:ConsultarNfseFaixa>";
		case NFS_GERAR_NFSE: return "<p:GerarNfse xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>" + Util.escapeXMLString(msg) + "</XML></p:GerarNfse>";
		case NFS_CANCELAR_NFS: return "<p:CancelarNfse xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>" + Util.escapeXMLString(msg) + "</XML></p:CancelarNfse>";
		}
		return "";
	}

	@Override
	public String getVersaoDados() {
		return "1.00";
	}

	@Override
	public String getLoteIdAttribute() {
		return "";
	}
	
	@Override
	protected String getXMLHeader() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	}
	
	@Override
	public String getABRASFNS() {
		return "http://www.publica.inf.br";
	}
	
	@Override
	public String getIdAttribute(String tag) {
		// For the Pedido tag an empty string is returned instead of "id"; every other tag gets
		// "id" from getIdAttribute().
		if ("Pedido".equals(tag)) {
			return "";
		}
		
		return getIdAttribute();
	}
	
	@Override
	public String getIdAttribute() {
		return "id";
	}

	@Override
	protected boolean getAssinarXMLEnvio(String operacao) {
		// Signing is requested for every operation, whatever name is passed.
		return true;
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSMemory(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	@Override
	public boolean getIncludeSigantureId(String tagName) {
		// InfRps is flagged to leave out the signature id; every other tag name follows the
		// superclass rule.
		if (tagName.equals("InfRps")) {
			return false;
		}
		
		return super.getIncludeSigantureId(tagName);
	}
}
