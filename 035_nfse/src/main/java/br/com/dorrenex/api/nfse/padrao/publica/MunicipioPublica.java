package br.com.dorrenex.api.nfse.padrao.publica;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;

/**
 * Municipality for the PUBLICA standard: one endpoint per environment, with each operation picked
 * by SOAP action and wrapper element.
 */
public class MunicipioPublica extends MunicipioABRASF {
	
	private String urlProducao;
	private String urlHomolagacao;

	public MunicipioPublica(int codIBGE, String p_URLProducao, String p_URLHomolagacao) {

		super(codIBGE);
		urlProducao = p_URLProducao;
		urlHomolagacao = p_URLHomolagacao;
	}
	
	@Override
	public String getURLWebservice(int Metodo) throws Exception {
		if (getAmbienteProducao())
			return urlProducao;
		else
			return urlHomolagacao;
	}

	@Override
	public String getSOAPAction(int Metodo) {
		// Method codes 0, 1, 4, 5, 6, 7 and 8 map to service actions; 3 and any other code give an
		// empty action.
		switch (Metodo) {
		case 0:
			return "http://service.nfse.integracao.ws.publica/Services/RecepcionarLoteRpsRequest";

		case 1:
			return "http://service.nfse.integracao.ws.publica/Services/ConsultarSituacaoLoteRpsRequest";

		case 8:
			return "http://service.nfse.integracao.ws.publica/Services/CancelarNfseRequest";

		case 7:
			return "http://service.nfse.integracao.ws.publica/Services/GerarNfseRequest";

		case 4:
			return "http://service.nfse.integracao.ws.publica/Services/ConsultarLoteRpsRequest";

		case 5:
			return "http://service.nfse.integracao.ws.publica/Services/ConsultarNfsePorRpsRequest";

		case 6:
			return "http://service.nfse.integracao.ws.publica/Services/ConsultarNfseFaixaRequest";

		case 3:
			return "";

		default:
			return "";
		}
	}

	@Override
	public String prepararMensagem(int Metodo, String xml) {
		// The signed request travels escaped as text inside an XML element, not as child nodes.
		// Method 3 and unknown codes give an empty body.
		switch (Metodo) {
		case 0:
			return "<p:RecepcionarLoteRps xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>"
					+ Util.escapeXMLString(xml)
					+ "</XML></p:RecepcionarLoteRps>";

		case 1:
			return "<p:ConsultarSituacaoLoteRps xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>"
					+ Util.escapeXMLString(xml)
					+ "</XML></p:ConsultarSituacaoLoteRps>";

		case 8:
			return "<p:CancelarNfse xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>"
					+ Util.escapeXMLString(xml)
					+ "</XML></p:CancelarNfse>";

		case 7:
			return "<p:GerarNfse xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>"
					+ Util.escapeXMLString(xml)
					+ "</XML></p:GerarNfse>";

		case 4:
			return "<p:ConsultarLoteRps xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>"
					+ Util.escapeXMLString(xml)
					+ "</XML></p:ConsultarLoteRps>";

		case 5:
			return "<p:ConsultarNfsePorRps xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>"
					+ Util.escapeXMLString(xml)
					+ "</XML></p:ConsultarNfsePorRps>";

		case 6:
			return "<p:ConsultarNfseFaixa xmlns:p=\"http://service.nfse.integracao.ws.publica/\"><XML>"
					+ Util.escapeXMLString(xml)
					+ "</XML></p:ConsultarNfseFaixa>";

		case 3:
			return "";

		default:
			return "";

		}
	}	
	
	/**
	 * Data version sent to the service is always "1.00".
	 */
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
		if ("Pedido".equals(p_Elemento))
			return "";
		
		return getIdAttribute();
	}
	
	@Override
	public String getIdAttribute() {
		return "id";
	}
	
	/**
	 * Every XML type sent is signed.
	 */
	protected boolean getAssinarXMLEnvio(String p_TipoXML) {
		return true;
	}
	
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial,
			String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSPublica(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}


	public boolean getIncludeSigantureId(String qualifedName) {
		// The InfRps signature goes without an id; other elements follow the ABRASF rule.
		if (qualifedName.equals("InfRps")) return false;
		return super.getIncludeSigantureId(qualifedName);
	}

}
