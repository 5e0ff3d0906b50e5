/*
 * Adapts the ABRASF 2.02 municipality logic to a SOAP service. prepararMensagem wraps each payload
 * in an operation element holding a CDATA cabecalho and the payload, with an XML declaration,
 * inside CDATA; that body then sits in the envelope from getSoapEnvelop. getURLWebservice picks
 * the production or test URL by environment, and getSOAPAction gives a quoted action per
 * operation. processarMensagensRetorno counts return messages both where the base finds them and
 * under ListaMensagemRetornoLote, storing the totals in parsedParams. processarCancelamento fills
 * the CANCELAMENTO_* keys from whichever cancellation nodes the response holds.
 */
package br.com.dorrenex.api.nfse.padrao.fintel;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.nfse.xml.XmlUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MunicipioFintel extends MunicipioABRASF2 {
	/**
	 * Declares version 2.02, the same value getVersaoDados returns.
	 */
	private static final String NFSE_MSG_CABEC_ABRAFS2_0_2 = "<web:cabecalho><![CDATA[" + "<cabecalho xmlns=\"http://www.abrasf.org.br/nfse.xsd\" "
			+ "versao=\"2.02\"><versaoDados>2.02</versaoDados></cabecalho>]]></web:cabecalho>";
	
	

	private static final String SOAP_EVELOPE_HB = 
			"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://www.fintel.com.br/WebService\">" +
			"<soap:Header/><soap:Body>" +
			"@@BODY@@" +
			"</soap:Body></soap:Envelope>";

	private String urlProducao;
	private String urlHomologacao;

	/**
	 * Test URL comes before production URL; the parametros map is not kept.
	 */
	public MunicipioFintel(int codigo, String web_urlHomolog, String web_urlProducao, Map<String, Object> parametros) {
		super(codigo);
		this.urlProducao = web_urlProducao;
		this.urlHomologacao = web_urlHomolog;
	}

	@Override
	protected String getSoapEnvelop() {
		return SOAP_EVELOPE_HB;
	}

	@Override
	protected boolean isMensagemAlerta(String codigo) {
		// Codes starting with "A", plus E92, count as alerts and all others as errors; the callers
		// below skip null codes before calling this, since a null codigo would throw
		// NullPointerException.
		return codigo.startsWith("A") || "E92".equals(codigo) ;
	}

	@Override
	public String getURLWebservice(int operacao) throws Exception {
		// operacao is ignored; there is one URL per environment.
		if (this.getAmbienteProducao()) {
			return urlProducao;
		} else {		
			return urlHomologacao;
		}
	}

	@Override
	public String getXMLconsultaLoteRPS(X509Cert certificado, final String cnpj, final String razaoSocial,
			String inscricaoMunicipal, final String protocolo) throws Exception {
		return super.getXMLconsultaLoteRPS(certificado, cnpj, razaoSocial, inscricaoMunicipal, protocolo);
	}

	@Override
	public String getSOAPAction(int operacao) {
		// Operations without a case here get an empty action.
		switch (operacao) {
		case NFS_ENVIAR_LOTE: return "\"http://www.fintel.com.br/WebService/RecepcionarLoteRps\"";
		case NFS_CONSULTAR_SITUACAO_LOTE: return "\"http://www.fintel.com.br/WebService/ConsultarSituacaoLoteRps\"";
		
		case NFS_CONSULTAR_LOTE: return "\"http://www.fintel.com.br/WebService/ConsultarLoteRps\""; 
		case NFS_CONSULTAR_NFS_POR_RPS: return "\"http://www.fintel.com.br/WebService/ConsultarNfsePorRps\"";
		
		case NFS_GERAR_NFSE: return "\"http://www.fintel.com.br/WebService/GerarNfse\""; 
		case NFS_CANCELAR_NFS: return "\"http://www.fintel.com.br/WebService/CancelarNfse\"";		
		case NFS_ENVIAR_LOTE_SINCRONO: return "\"http://www.fintel.com.br/WebService/RecepcionarLoteRpsSincrono\"";
		}
		return "";
	}

	@Override
	public String prepararMensagem(int operacao, String xmlMsg) {
		// Operations without a case here, such as NFS_CONSULTAR_NFS, get an empty body.
		switch (operacao) {
		case NFS_ENVIAR_LOTE:
			return "<web:RecepcionarLoteRps>" + NFSE_MSG_CABEC_ABRAFS2_0_2 + "<web:xml><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlMsg + "]]></web:xml></web:RecepcionarLoteRps>";
		case NFS_CONSULTAR_SITUACAO_LOTE:
			return "<web:ConsultarSituacaoLoteRps>" + NFSE_MSG_CABEC_ABRAFS2_0_2 + "<web:xml><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlMsg + "]]></web:xml></web:ConsultarSituacaoLoteRps>";		
		case NFS_CONSULTAR_LOTE:
			return "<web:ConsultarLoteRps>" + NFSE_MSG_CABEC_ABRAFS2_0_2 + "<web:xml><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlMsg + "]]></web:xml></web:ConsultarLoteRps>";
		case NFS_CONSULTAR_NFS:
			return "";		
		case NFS_CONSULTAR_NFS_POR_RPS:
			return "<web:ConsultarNfsePorRps>" + NFSE_MSG_CABEC_ABRAFS2_0_2 + "<web:xml><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlMsg + "]]></web:xml></web:ConsultarNfsePorRps>";
		case NFS_GERAR_NFSE:
			return "<web:GerarNfse>" + NFSE_MSG_CABEC_ABRAFS2_0_2 + "<web:xml><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlMsg + "]]></web:xml></web:GerarNfse>";
		case NFS_CANCELAR_NFS:
			return "<web:CancelarNfse>\n" + NFSE_MSG_CABEC_ABRAFS2_0_2 + "<web:xml><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlMsg + "]]></web:xml>\n</web:CancelarNfse>";
		}
		return "";
	}

	@Override
	public String getVersaoDados() {		
		return "2.02";
	}

	@Override
	public String getLoteIdAttribute() {		
		return "";
	}

	@Override
	public String getABRASFNS() {		
		return "http://www.abrasf.org.br/nfse.xsd";
	}

	@Override
	public String getInscricaoMunicipal(final String inscricaoMunicipal) {	
		
		return inscricaoMunicipal;
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote)
			throws Exception {
		return new LoteRPSFintel(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	public String getIdAttribute(String tagName) {
		// The Pedido element gets an empty Id; other tags use the base rule.
		if ("Pedido".equals(tagName) ) return "";
		else return super.getIdAttribute(tagName);
	}

	@Override
	protected byte[] getXMLBytes(String xml) {
		try {
			// UTF-8 matches the encoding declared inside each message by prepararMensagem; the
			// catch falls back to the platform default charset.
			return xml.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
			return xml.getBytes();
		}
	}

	@Override
	protected byte[] getXMLBytes(String xml, String charset) {
		try {
			// The charset argument is ignored and UTF-8 is always tried first.
			return xml.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {			
			return xml.getBytes();
		}
	}

	@Override
	protected String getCancelarNFSeXML(X509Cert certificado, final String cnpj, final String inscricaoMunicipal,
			final String numero, final String codigoCancelamento, final String motivo) throws Exception {
		// The motivo argument is replaced by null when calling the base.
		return super.getCancelarNFSeXML(certificado, cnpj, inscricaoMunicipal, numero, codigoCancelamento, null);
	}

	@Override
	protected String[] getXMLTopNodes() {
		 return new String[]{"EnviarLoteRpsResposta", "CancelarNfseResposta", "ConsultaLoteRpsResposta", "ConsultaLoteRpsResposta", "CompNfseResposta", "CancelarNfseResposta"};
	}

	@Override
	protected String processaMensagemRetorno(Map<String, Object> parsedParams,	NodeList childNodes, int msgIdx) {
		// An empty code becomes null so the counting loops skip that message without counting it.
		String codigo = super.processaMensagemRetorno(parsedParams, childNodes, msgIdx);
		if ("".equals(codigo)) return null;
		else return codigo;
	}

	@Override
	protected void processarMensagensRetorno(Document xmlRetorno, Map<String, Object> parsedParams) {
		super.processarMensagensRetorno(xmlRetorno, parsedParams);
		// This second pass writes the three QTD_MENSAGENS keys at its end, replacing any values
		// already stored under those keys.
		processarMensagensRetorno(xmlRetorno, "ListaMensagemRetornoLote", parsedParams);
		
	}

	private void processarMensagensRetorno(Document xmlRetorno, String nodeName, Map<String, Object> parsedParams) {
		int qtdMensagensErro = 0;
		int qtdMensagensAlerta = 0;
		int qtdMensagens;
		
		NodeList msgResLote;
		NodeList childNodes;
		int i, numNodes;
		
		// Any namespace matches, and only the first list found is read.
		msgResLote = xmlRetorno.getElementsByTagNameNS("*", nodeName);
		numNodes = msgResLote.getLength();
		qtdMensagens = 0;		
							
		// i + msgIdx numbers counted messages from 1 with no gaps: each skipped child lowers
		// msgIdx. For children text, message, text, message, the messages get 1 (i=1, msgIdx 0)
		// and 2 (i=3, msgIdx -1).
		int msgIdx = 1;
		if (numNodes > 0) {	
			childNodes = msgResLote.item(0).getChildNodes();
			numNodes = childNodes.getLength();
			for (i = 0; i < numNodes; i++) {
				NodeList childChildNodes = childNodes.item(i).getChildNodes();
				// Children without their own children, such as whitespace text, are not messages.
				if (!childNodes.item(i).hasChildNodes()) {
					msgIdx--;
					continue;
				}
				
				String msgCodigo = processaMensagemRetorno(parsedParams, childChildNodes, i + msgIdx);
				
				if (msgCodigo == null) {
					msgIdx--;
					continue;
				}
				
				if ( isMensagemAlerta(msgCodigo)) qtdMensagensAlerta++;
				else qtdMensagensErro++;
			}
			
			qtdMensagens = qtdMensagensErro + qtdMensagensAlerta;
		}
		
		msgResLote = xmlRetorno.getElementsByTagNameNS("*", "MensagemRetorno");
		numNodes = msgResLote.getLength();
								
		// Only the first MensagemRetorno is read, and only when it is not inside the list already
		// counted; it takes the next number, so after two list messages it gets 3.
		if (numNodes > 0 && !nodeName.equals(msgResLote.item(0).getParentNode().getLocalName())) {	
			childNodes = msgResLote.item(0).getChildNodes();
			numNodes = childNodes.getLength();
			
			if (numNodes > 0) {
				qtdMensagens++;
				String msgCodigo = processaMensagemRetorno(parsedParams, childNodes, qtdMensagens);
				// A null code undoes the increment so it is not counted.
				if (msgCodigo == null) qtdMensagens--;
				else if ( isMensagemAlerta(msgCodigo)) qtdMensagensAlerta++;
				else qtdMensagensErro++;
			} 
			
		}
			
		parsedParams.put("QTD_MENSAGENS", qtdMensagens);
		parsedParams.put("QTD_MENSAGENS_ERRO", qtdMensagensErro);
		parsedParams.put("QTD_MENSAGENS_ALERTA", qtdMensagensAlerta);
		
	}

	@Override
	protected boolean processarCancelamento(Map<String, Object> resultado, Document document) {
		// The cancellation code comes from CodigoCancelamento, else from the first
		// MensagemRetorno's Codigo child, else from that message's whole text.
		NodeList node = document.getElementsByTagNameNS("*", "CodigoCancelamento");
		if (node.getLength() > 0) {
			resultado.put("CANCELAMENTO_CODIGO", node.item(0).getTextContent());
		} else {
			node = document.getElementsByTagNameNS("*", "MensagemRetorno");
			if (node.getLength() > 0) {
				Node child = XmlUtils.getChildNode (node.item(0), "Codigo");
				if ( child != null ) {
					resultado.put("CANCELAMENTO_CODIGO", child.getTextContent());
				} else {
					resultado.put("CANCELAMENTO_CODIGO", node.item(0).getTextContent());
				}
			}
		}

		// Confirmation is looked for as infConfirmacaoCancelamento, then
		// InfConfirmacaoCancelamento; if neither exists, a DataHoraCancelamento node ends the
		// search here with true.
		node = document.getElementsByTagNameNS("*", "infConfirmacaoCancelamento"); 
		if (node.getLength() == 0) {
			node = document.getElementsByTagNameNS("*", "InfConfirmacaoCancelamento"); 
		}
		if (node.getLength() == 0) {
			node = document.getElementsByTagNameNS("*", "DataHoraCancelamento"); 
			if (node.getLength() > 0) {				
				Date rawDate = getDateTimeValue(node.item(0).getTextContent());
				
				if (rawDate != null) {
					resultado.put("CANCELAMENTO_DATA_HORA", rawDate);
					resultado.put("CANCELAMENTO_SUCESSO", true);
				} else {
					// With an unreadable date, success depends only on E79 having been stored
					// under MSG1_CODIGO in resultado.
					resultado.put("CANCELAMENTO_SUCESSO", "E79".equals(resultado.get("MSG1_CODIGO")));
				}
				return true;
			}
		}
		
		// A confirmation node found above is read as is; otherwise CancelarNfseResposta is used,
		// and false is returned when none of these nodes exist.
		if (node.getLength() == 0) {
			node = document.getElementsByTagNameNS("*", "CancelarNfseResposta");
		}
		if (node.getLength() > 0) {
			resultado.put("CANCELAMENTO_SUCESSO", Util.getChildValue(node.item(0), "Sucesso"));
			Date data = getDateTimeValue(Util.getChildValue(node.item(0), "DataHora"));
			if (data != null) resultado.put("CANCELAMENTO_DATA_HORA", data);
			
		} else {
			return false;
		}
		
		
		
		return true;
	}

}
