/*
 * Adapts the ABRASF2 dynamic municipality to a SOAP service that takes the request XML as escaped
 * text inside fixed wrapper elements. Each payload goes into the constant envelope in place of
 * @@BODY@@, and send and cancel calls add an arg1 holding the MD5 of the municipal registration.
 * getInscricaoMunicipal must run before any message is built, because it is the only place that
 * sets that hash. Replies have their br tags turned into newlines before the parent parses them,
 * and a cancellation reply under NfseCancelamento is read here rather than by the parent.
 */
package br.com.dorrenex.api.nfse.padrao.setfocus;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2Dyn;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Implementaï¿½ï¿½o do Municipio SetFocus. Mesmo padrï¿½o do municipio ABRASF2
 */
public class SetFocusMunicipio extends MunicipioABRASF2Dyn {

	/** Modelo do Envelope SOAP */
	private static final String SOAP_EVELOPE_B = "<soapenv:Envelope "
		+"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
		+"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
		+"xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
		+"xmlns:def=\"http://ws.setfocus.com.br/\">"
		+ "<soapenv:Header/>"
		+ "<soapenv:Body>@@BODY@@</soapenv:Body>"
		+ "</soapenv:Envelope>";

	/** Codigo MD5 da inscricao municipal (usado como assinatura nas mensagens do WS)  */
	private String iSignature;

	/**
	 * Construtor default
	 * @param aCidade id do municipio
	 * @param aWSParams Parametros com os nomes dos metodos do WS
	 */
	public SetFocusMunicipio(int aCidade, Map<String, Object> aWSParams) {
		super(aCidade, aWSParams);
	}

	/**
	 * Supplies the envelope that the callService calls in gerarNfse and cancelarNFSe receive.
	 */
	@Override
	protected String getSoapEnvelop() {
		return SOAP_EVELOPE_B;
	}

	/**
	 * Returns the registration unchanged; its side effect is to store the hash that
	 * getXMLSignature later embeds.
	 */
	@Override
	public String getInscricaoMunicipal(String aPresIM) {
		iSignature = StrUtils.md5String(aPresIM);
		return aPresIM;
	}

	/**
	 * Until getInscricaoMunicipal has run, iSignature is null and string concatenation writes the
	 * text "null" into the CDATA.
	 */
	@Override
	protected String getXMLSignature() {
		return "<arg1 xsi:type=\"xsd:string\"><![CDATA["+iSignature+"]]></arg1>";
	}

	/**
	 * Both the escaped form and the literal tag are replaced, so "a&lt;br&gt;b" and "a<br>b" each
	 * become "a", a newline, then "b".
	 */
	@Override
	public Map<String, Object> processarMensagemRetorno(String aRetorno) throws DOMException, ParseException, TransformerException, ParserConfigurationException, SAXException, IOException {
		return super.processarMensagemRetorno(aRetorno.replaceAll("&lt;br&gt;", "\n").replaceAll("<br>", "\n"));
	}

	@Override
	protected boolean processarCancelamento(Map<String, Object> aDadosRetorno, Document aXML) {
		// Only a direct child of the root named NfseCancelamento is handled here; any other reply
		// shape falls through to the parent.
		Node nCanc = Util.getChildElement(aXML.getDocumentElement(), "NfseCancelamento");

		if (nCanc != null) {
			Node nConf = Util.getChildElement(nCanc, "Confirmacao");
			String idNFSe = Util.getChildValue(Util.getChildElement(nConf, "IdentificacaoNfse"), "Numero");

			aDadosRetorno.put("NFS1_NUMERO", idNFSe);
			// Success is "S" only when a non-empty Numero was found; for example, a blank Numero
			// stores an empty NFS1_NUMERO and "N".
			aDadosRetorno.put("CANCELAMENTO_SUCESSO", StrUtils.isNullOrEmpty(idNFSe) ? "N" : "S");

			Date data = getDateTimeValue(Util.getChildValue(nConf, "DataHora"));
			// The date is stored only when it parses, so CANCELAMENTO_DATA_HORA may be absent from
			// the map.
			if (data != null)
				aDadosRetorno.put("CANCELAMENTO_DATA_HORA", data);

			// Returning true means the cancellation reply was recognized, and the parent is not
			// consulted.
			return true;
		}
		return super.processarCancelamento(aDadosRetorno, aXML);
	}

	@Override
	public String prepararMensagem(int aActionType, String aXMLDados) {
		switch(aActionType) {
			// Sending a batch and generating a single NFSe share one operation; the XML is escaped
			// as text and the signature argument follows it.
			case NFS_ENVIAR_LOTE: case NFS_GERAR_NFSE: return "<def:gerarNfse><arg0>"+Util.escapeXMLString(aXMLDados)+"</arg0>"+getXMLSignature()+"</def:gerarNfse>";
			case NFS_CANCELAR_NFS: return "<def:cancelarNfse><arg0 xsi:type=\"xsd:string\">"+Util.escapeXMLString(aXMLDados)+"</arg0>"+getXMLSignature()+"</def:cancelarNfse>";

			// The query operations carry no signature argument, unlike the send and cancel
			// operations above.
			case NFS_CONSULTAR_SITUACAO_LOTE: case NFS_CONSULTAR_LOTE: return "<def:ConsultarLoteRps><nfseDadosMsg>"+Util.escapeXMLString(aXMLDados)+"</nfseDadosMsg></def:ConsultarLoteRps>";
			case NFS_CONSULTAR_NFS: return "";
			case NFS_CONSULTAR_NFS_POR_RPS: return "<def:ConsultarNfsePorRps><nfseDadosMsg>"+Util.escapeXMLString(aXMLDados)+"</nfseDadosMsg></def:ConsultarNfsePorRps>";

			case 9999: return "<e:RecepcionarLoteRps><nfseDadosMsg>"+Util.escapeXMLString(aXMLDados)+"</nfseDadosMsg></e:RecepcionarLoteRps>";
		}
		// Action types not listed fall back to the parent's message format.
		return super.prepararMensagem(aActionType, aXMLDados);
	}

	/**
	 * The same empty action is returned for every action type.
	 */
	@Override
	public String getSOAPAction(int aActionType) {
		return "";
	}

	@Override
	protected String gerarNfse(X509Cert aX509Cert, RPS aRPS) throws Exception {
		// The declaration block is signed first, then the enclosing Rps element. The XML header is
		// prepended only after both signatures are in place.
		String xml = aX509Cert.signXML("<GerarNfseEnvio  xmlns=\"http://www.abrasf.org.br/arquivos/files/nfse.xsd\">"+aRPS.getXML()+"</GerarNfseEnvio>", getXMLEncoding(), "InfDeclaracaoPrestacaoServico", true);
		xml = aX509Cert.signXML(xml, getXMLEncoding(), "GerarNfseEnvio/Rps", true);
		xml = getXMLHeader() + xml;

		return aX509Cert.callService(getURLWebservice(NFS_GERAR_NFSE), getSoapEnvelop(), getSoapHeader(aX509Cert), prepararMensagem(NFS_GERAR_NFSE, xml), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_GERAR_NFSE));
	}

	@Override
	public String cancelarNFSe(X509Cert aX509Cert, String aCNPJPrestador, String aInscricaoMunicipal, String aNumeroNFSe, String aCodigoCancelamento, String aMotivo) throws Exception {
		// Only InfPedidoCancelamento is signed; getAssinarXMLEnvio below keeps the
		// CancelarNfseEnvio root unsigned.
		String dados = signXML(aX509Cert, getCancelarNFSeXML(aX509Cert, aCNPJPrestador, aInscricaoMunicipal, aNumeroNFSe, aCodigoCancelamento, aMotivo), "InfPedidoCancelamento");
		return aX509Cert.callService(getURLWebservice(NFS_CANCELAR_NFS), getSoapEnvelop(), getSoapHeader(aX509Cert), prepararMensagem(NFS_CANCELAR_NFS, dados), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CANCELAR_NFS));
	}

	@Override
	protected String getCancelarNFSeXML(X509Cert aX509Cert, String aCNPJPrestador, String aInscricaoMunicipal, String aNumeroNFSe, String aCodigoCancelamento, String aMotivo) throws Exception {
		// aMotivo is dropped and the parent receives null in its place.
		return super.getCancelarNFSeXML(aX509Cert, aCNPJPrestador, aInscricaoMunicipal, aNumeroNFSe, aCodigoCancelamento, null);
	}

	/**
	 * Pedido gets an empty Id attribute; every other element uses the parent's rule.
	 */
	@Override
	public String getIdAttribute(String aElementName) {
		String attr = "";

		if(!"Pedido".equals(aElementName))
			attr = super.getIdAttribute(aElementName);

		return attr;
	}

	@Override
	protected boolean getAssinarXMLEnvio(String aXMLRoot) {
		if("CancelarNfseEnvio".equals(aXMLRoot))
			return false;

		return super.getAssinarXMLEnvio(aXMLRoot);
	}
}
