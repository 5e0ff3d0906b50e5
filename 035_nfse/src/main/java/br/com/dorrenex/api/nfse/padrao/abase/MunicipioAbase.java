/*
 * Municipality settings for this standard on top of ABRASF 2. It picks one endpoint per
 * environment and maps each operation to a quoted SOAP action. It builds the body content that
 * goes into the envelope from getSoapEnvelop by wrapping the request XML in CDATA inside an
 * operation element. On the reply side, it adjusts message handling and reads cancellation results
 * into the camposRetorno map.
 */
package br.com.dorrenex.api.nfse.padrao.abase;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.nfse.xml.XmlUtils;

import java.util.Date;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MunicipioAbase extends MunicipioABRASF2 {

	private static final String SOAP_EVELOPE_HB = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " 
			+ "xmlns:abase=\"http://nfse.abase.com.br/NFSeWS\"><soap:Header/><soap:Body>"
            +"@@BODY@@"
            +"</soap:Body></soap:Envelope>";

	/**
	 * Both are set once by the constructor; the production URL can be null when no value is
	 * configured.
	 */
	private String urlProducao;
	private String urlHomologacao;
	
	public MunicipioAbase(int codIBGE, String urlHomologacao, String urlProducao, Map<String, Object> parametros) {
		super(codIBGE);
		this.urlProducao = urlProducao;
		this.urlHomologacao = urlHomologacao;
	}
	
	protected String getSoapEnvelop() {
		return SOAP_EVELOPE_HB;
	}
	
	/**
	 * Codes starting with A, plus E92, count as alerts rather than errors. A null codigo makes
	 * startsWith throw NullPointerException.
	 */
	protected boolean isMensagemAlerta(String codigo) {
		return codigo.startsWith("A") || "E92".equals(codigo);
	}
	
	/**
	 * operacao is ignored: every operation shares one URL per environment.
	 */
	public String getURLWebservice(int operacao) throws Exception {
		if (getAmbienteProducao()) {
			return urlProducao;
		} else {
			return urlHomologacao;
		}
	}

	public String getXMLconsultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal,
			String protocolo) throws Exception {
		return super.getXMLconsultaLoteRPS(cert, cnpj, razaoSocial, inscricaoMunicipal, protocolo);
	}
	
	@Override
	public String getSOAPAction(int operacao) {
		// Values keep their surrounding double quotes, as SOAP 1.1 expects for SOAPAction. The
		// three send and generate operations share RecepcionarLoteRps. Situation and lote queries
		// share ConsultaLoteRps.
		switch (operacao) {
		case NFS_ENVIAR_LOTE:
		case NFS_GERAR_NFSE: 
		case NFS_ENVIAR_LOTE_SINCRONO:
			return "\"http://nfse.abase.com.br/NFSeWS/RecepcionarLoteRps\"";
		case NFS_CONSULTAR_SITUACAO_LOTE:
		case NFS_CONSULTAR_LOTE:
			return "\"http://nfse.abase.com.br/NFSeWS/ConsultaLoteRps\"";
		case NFS_CONSULTAR_NFS_POR_RPS:
			return "\"http://nfse.abase.com.br/NFSeWS/ConsultaNfseRps\"";
		case NFS_CANCELAR_NFS:
			return "\"http://nfse.abase.com.br/NFSeWS/CancelaNfse\"";
		}
		// Any other operation, such as NFS_CONSULTAR_NFS, gets an empty action.
		return "";
	}
	
	/**
	 * Each supported operation puts an XML declaration and the xml into a CDATA section inside
	 * nfseDadosMsg, so the payload travels as text. The outer element matches the action from
	 * getSOAPAction. The xml must not contain "]]>", which would end the CDATA early.
	 */
	public String prepararMensagem(int operacao, String xml) {
		switch (operacao) {
		case NFS_ENVIAR_LOTE:
		case NFS_GERAR_NFSE: 
		case NFS_ENVIAR_LOTE_SINCRONO:
			return "<abase:RecepcionarLoteRps><abase:nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml + "]]></abase:nfseDadosMsg></abase:RecepcionarLoteRps>";
		case NFS_CONSULTAR_SITUACAO_LOTE:
		case NFS_CONSULTAR_LOTE:
			return "<abase:ConsultaLoteRps><abase:nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml + "]]></abase:nfseDadosMsg></abase:ConsultaLoteRps>";
		// No body for this operation, the same as for any unlisted one.
		case NFS_CONSULTAR_NFS:
			return "";
		case NFS_CONSULTAR_NFS_POR_RPS:
			return "<abase:ConsultaNfseRps><abase:nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml + "]]></abase:nfseDadosMsg></abase:ConsultaNfseRps>";
		case NFS_CANCELAR_NFS:
		    return "<abase:CancelaNfse><abase:nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml + "]]></abase:nfseDadosMsg></abase:CancelaNfse>";
		}
		return "";
	}
	
	public String getVersaoDados() {
		return "2.01";
	}
	
	public String getLoteIdAttribute() {
		return "";
	}
	
	public String getABRASFNS() {
		return "http://nfse.abase.com.br/nfse.xsd";
	}
	
	public String getInscricaoMunicipal(String inscricaoMunicipal) {
		return inscricaoMunicipal;
	}
	
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSAbase(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	/**
	 * Only Pedido gets an empty Id attribute name; every other element keeps the ABRASF 2 choice.
	 */
	public String getIdAttribute(String elemento) {
		if ("Pedido".equals(elemento)) {
			return "";
		}
		return super.getIdAttribute(elemento);
	}
	
	/**
	 * The cancellation motive is dropped: null is passed in its place, while CNPJ, inscrição,
	 * number and code go through unchanged.
	 */
	protected String getCancelarNFSeXML(X509Cert cert, String aCNPJ, String aInscricaoMunicipal,
			String aNumeroNFSe, String aCodigoCancelamento, String aMotivoCancelamento) throws Exception {
		return super.getCancelarNFSeXML(cert, aCNPJ, aInscricaoMunicipal, aNumeroNFSe, aCodigoCancelamento, null);
	}

	/**
	 * Response element names handed to the parent as top nodes. They mix SOAP wrapper names with
	 * inner result names; the lowercase entry is kept as written.
	 */
	protected String[] getXMLTopNodes() {
		return new String[] {"CancelaNfseResponse", "CancelarNfseResposta", "RecepcionarLoteRpsResponse", 
				"ConsultaLoteRpsResponse", "ConsultaLoteRpsResult", "CompNfse", "CancelarNfseResposta", "consultarsituacaoloterpsresposta"};
	}
	

	/**
	 * Turns an empty message into null, so callers see no message rather than a blank one.
	 */
	protected String processaMensagemRetorno(Map<String, Object> camposRetorno, NodeList list,  int sequencia) {
		String msg = super.processaMensagemRetorno(camposRetorno, list, sequencia);
		if ("".equals(msg)) {
			return null;
		}
		return msg;
	}

	/**
	 * Fills CANCELAMENTO_* entries and returns true when a cancellation outcome is found. The code
	 * comes from CodigoCancelamento, or else from the first MensagemRetorno. The outcome is then
	 * searched in order: a confirmation element in either letter case, a bare
	 * DataHoraCancelamento, then CancelarNfseResposta.
	 */
	protected boolean processarCancelamento(Map<String, Object> camposRetorno, Document xmldoc) {
		
		NodeList list = xmldoc.getElementsByTagNameNS("*", "CodigoCancelamento");
		if (list.getLength() > 0) {
			camposRetorno.put("CANCELAMENTO_CODIGO", list.item(0).getTextContent());
		} else {
			list = xmldoc.getElementsByTagNameNS("*", "MensagemRetorno");
			if (list.getLength() > 0) {
				Node n = XmlUtils.getChildNode(list.item(0), "Codigo");
				if (n != null) {
					camposRetorno.put("CANCELAMENTO_CODIGO", n.getTextContent());
				} else {
					// Without a Codigo child, all text beneath the first MensagemRetorno becomes
					// the code.
					camposRetorno.put("CANCELAMENTO_CODIGO", list.item(0).getTextContent());	
				}
			}
		}
		
		list = xmldoc.getElementsByTagNameNS("*", "infConfirmacaoCancelamento");
		if (list.getLength() == 0) {
			list = xmldoc.getElementsByTagNameNS("*", "InfConfirmacaoCancelamento");
		}
		
		// A DataHoraCancelamento with no confirmation element ends the search. A parseable date
		// means success; otherwise success holds only when the MSG1_CODIGO already in the map is
		// E79.
		if (list.getLength() == 0) {
			list = xmldoc.getElementsByTagNameNS("*", "DataHoraCancelamento");
			if (list.getLength() > 0) {
				Date data = getDateTimeValue(list.item(0).getTextContent());
				if (data != null) {
					camposRetorno.put("CANCELAMENTO_DATA_HORA", data);
					camposRetorno.put("CANCELAMENTO_SUCESSO", Boolean.TRUE);
				} else {
					camposRetorno.put("CANCELAMENTO_SUCESSO", Boolean.valueOf("E79".equals(camposRetorno.get("MSG1_CODIGO"))));
				}
				return true;
			}
		}
		
		// The list is still empty here only when neither a confirmation element nor a date element
		// exists.
		if (list.getLength() == 0) {
			list = xmldoc.getElementsByTagNameNS("*", "CancelarNfseResposta");
		}
		
		if (list.getLength() > 0) {
			// Sucesso is stored as getChildValue returns it, unlike the Boolean values stored in
			// the date branch above.
			camposRetorno.put("CANCELAMENTO_SUCESSO", Util.getChildValue(list.item(0), "Sucesso"));
			Date data = getDateTimeValue(Util.getChildValue(list.item(0), "DataHora"));
			if (data != null) {
				camposRetorno.put("CANCELAMENTO_DATA_HORA", data);
			}						
			return true; 
		}
		// false means no outcome was recognised, though CANCELAMENTO_CODIGO may already have been
		// set.
		return false;
	}
}
