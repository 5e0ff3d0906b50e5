/*
 * Describes how a municipality on the Publica pattern is reached. It picks the production or test
 * endpoint from getAmbienteProducao and maps each method code to a SOAP action and a wrapped
 * message body. It also fixes the namespace, the id attribute names, the signing flags and the XML
 * header. PublicaFactory.get supplies both URLs, and newLoteRPS produces the matching
 * LoteRPSPublica, so lots built here use the same Publica rules.
 */
package br.com.dorrenex.api.nfse.padrao.publica;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;

public class MunicipioPublica extends MunicipioABRASF {
	
	/**
	 * Both URLs are set once in the constructor and never changed; PublicaFactory passes "" when
	 * the municipality data has no entry.
	 */
	private String urlProducao;
	private String urlHomolagacao;

	public MunicipioPublica(int codIBGE, String p_URLProducao, String p_URLHomolagacao) {

		super(codIBGE);
		urlProducao = p_URLProducao;
		urlHomolagacao = p_URLHomolagacao;
	}
	
	@Override
	public String getURLWebservice(int Metodo) throws Exception {
		// Metodo is ignored, so every operation posts to the same endpoint and only the
		// environment flag chooses between the two URLs.
		if (getAmbienteProducao())
			return urlProducao;
		else
			return urlHomolagacao;
	}

	@Override
	public String getSOAPAction(int Metodo) {
		// Each supported method maps to a fixed action string; NFS_CONSULTAR_NFS and any unknown
		// code get "".
		switch (Metodo) {
		case NFS_ENVIAR_LOTE:
			return "http://service.nfse.integracao.ws.publica/Services/RecepcionarLoteRpsRequest";

		case NFS_CONSULTAR_SITUACAO_LOTE:
			return "http://service.nfse.integracao.ws.publica/Services/ConsultarSituacaoLoteRpsRequest";

		case NFS_CANCELAR_NFS:
			return "http://service.nfse.integracao.ws.publica/Services/CancelarNfseRequest";

		case NFS_GERAR_NFSE:
			return "http://service.nfse.integracao.ws.publica/Services/GerarNfseRequest";

		case NFS_CONSULTAR_LOTE:
			return "http://service.nfse.integracao.ws.publica/Services/ConsultarLoteRpsRequest";

		case NFS_CONSULTAR_NFS_POR_RPS:
			return "http://service.nfse.integracao.ws.publica/Services/ConsultarNfsePorRpsRequest";

		case NFS_CONSULTAR_NFS_FAIXA:
			return "http://service.nfse.integracao.ws.publica/Services/ConsultarNfseFaixaRequest";

		case NFS_CONSULTAR_NFS:
			return "";

		default:
			return "";
		}
	}

	@Override
	public String prepararMensagem(int Metodo, String xml) {
		// The request XML is escaped with Util.escapeXMLString and placed as text inside an XML
		// element, within an operation element in the p namespace. The service therefore receives
		// the document as a string value rather than as child elements.
		switch (Metodo) {
		case NFS_ENVIAR_LOTE:
			return "<p:RecepcionarLoteRps xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>"
					+ Util.escapeXMLString(xml)
					+ "</XML></p:RecepcionarLoteRps>";

		case NFS_CONSULTAR_SITUACAO_LOTE:
			return "<p:ConsultarSituacaoLoteRps xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>"
					+ Util.escapeXMLString(xml)
					+ "</XML></p:ConsultarSituacaoLoteRps>";

		case NFS_CANCELAR_NFS:
			return "<p:CancelarNfse xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>"
					+ Util.escapeXMLString(xml)
					+ "</XML></p:CancelarNfse>";

		case NFS_GERAR_NFSE:
			return "<p:GerarNfse xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>"
					+ Util.escapeXMLString(xml)
					+ "</XML></p:GerarNfse>";

		case NFS_CONSULTAR_LOTE:
			return "<p:ConsultarLoteRps xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>"
					+ Util.escapeXMLString(xml)
					+ "</XML></p:ConsultarLoteRps>";

		case NFS_CONSULTAR_NFS_POR_RPS:
			return "<p:ConsultarNfsePorRps xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>"
					+ Util.escapeXMLString(xml)
					+ "</XML></p:ConsultarNfsePorRps>";

		case NFS_CONSULTAR_NFS_FAIXA:
			return "<p:ConsultarNfseFaixa xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>"
					+ Util.escapeXMLString(xml)
					+ "</XML></p:ConsultarNfseFaixa>";

		// This method and any unrecognised code produce an empty body.
		case NFS_CONSULTAR_NFS:
			return "";

		default:
			return "";

		}
	}	
	
	public String getVersaoDados() {
		return "1.00";
	}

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
	public String getIdAttribute(String p_Elemento) {
		// Elements named "Pedido" get no id attribute name; every other element name, including
		// null, falls through to "id".
		if ("Pedido".equals(p_Elemento))
			return "";
		
		return getIdAttribute();
	}
	
	@Override
	public String getIdAttribute() {
		return "id";
	}
	
	protected boolean getAssinarXMLEnvio(String p_TipoXML) {
		// Returns true for every XML type, so outgoing messages are always marked for signing.
		return true;
	}
	
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial,
			String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSPublica(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}


	public boolean getIncludeSigantureId(String qualifedName) {
		// qualifedName must not be null, because equals is called on it. "InfRps" always returns
		// false, and any other name is decided by the superclass.
		if (qualifedName.equals("InfRps")) return false;
		return super.getIncludeSigantureId(qualifedName);
	}

}
