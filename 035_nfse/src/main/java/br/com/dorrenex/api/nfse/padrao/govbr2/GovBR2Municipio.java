/*
 * Adapts the ABRASF 2 dynamic municipality to the GovBR2 web service. Each request goes into a
 * SOAP envelope whose header carries the data version, and prepararMensagem and getSOAPAction
 * choose the body wrapper and the action for each operation code. Replies are read by parsing the
 * XML and taking the root's text. gerarNfse signs the RPS twice before calling, while enviarLote
 * sends the batch XML with only the header added.
 */
package br.com.dorrenex.api.nfse.padrao.govbr2;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2Dyn;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class GovBR2Municipio extends MunicipioABRASF2Dyn {

	private static final String SOAP_EVELOPE_B = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\"><soapenv:Header><tem:cabecalho versao=\"@@versao@@\"><tem:versaoDados>@@versao@@</tem:versaoDados></tem:cabecalho></soapenv:Header><soapenv:Body>@@BODY@@</soapenv:Body></soapenv:Envelope>"; 

	public GovBR2Municipio(int codigo, Map<String, Object> parametros) {
		super(codigo, parametros);
	}

	@Override
	protected String getSoapEnvelop() {
		// Fills both version placeholders from xml_dados_versao, with "2.02" given as the default,
		// and leaves @@BODY@@ untouched.
		return SOAP_EVELOPE_B.replaceAll("@@versao@@", getParametroStr("xml_dados_versao", "2.02"));
	}
	
	@Override
	public String getInscricaoMunicipal(String inscricaoMunicipal) {
		return inscricaoMunicipal;
	}

	@Override
	protected String getXMLSignature() {
		// Returns an empty string, so the signature slot in the CancelarNfse and gerarNfse bodies
		// built by prepararMensagem adds nothing.
		return "";
	}
	
	@Override
	protected byte[] getXMLBytes(String xml) {
		// Encodes as UTF-8. Only if that charset is reported unsupported does it print the trace
		// and fall back to the platform default encoding.
		try {
			return xml.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return xml.getBytes();
	}
	
	@Override
	protected String getResponseText(String message) throws ParserConfigurationException, SAXException, IOException {
		// Parses the reply as UTF-8 and drops empty text nodes. It returns the combined text of
		// the root element, so escaped markup inside the root comes back as plain XML text.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// a resposta do webservice nao deve conter DOCTYPE (evita XXE)
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(message.getBytes("UTF-8")));
		DomUtil.removeEmptyTextRecursive(doc);
		return doc.getDocumentElement().getTextContent();
	}

	@Override
	public Map<String, Object> processarMensagemRetorno(String retorno) throws DOMException, ParseException, TransformerException, ParserConfigurationException, SAXException, IOException {
		return super.processarMensagemRetorno(retorno);
	}
	
	@Override
	protected boolean isMensagemAlerta(String codigo) {
		// A code is an alert when it equals "CE95" in any case or starts with an uppercase "A". So
		// "ce95" and "A100" are alerts, while "a100" and "E160" are not. codigo must be non-null,
		// because startsWith dereferences it.
		return "CE95".equalsIgnoreCase(codigo) || codigo.startsWith("A");
	}

	@Override
	protected boolean processarCancelamento(Map<String, Object> mensagem, Document doc) {
		// Looks only for an NfseCancelamento element directly under the root. When it is absent,
		// the inherited handling decides.
		Node el = Util.getChildElement(doc.getDocumentElement(), "NfseCancelamento");
		if (el != null) {
			Node element = Util.getChildElement(el, "Confirmacao");
			// The number comes from Confirmacao/IdentificacaoNfse/Numero. An empty or missing
			// number records "N" but the method still returns true.
			String numeroNota = Util.getChildValue(Util.getChildElement(element, "IdentificacaoNfse"), "Numero");
			mensagem.put("NFS1_NUMERO", numeroNota);
			mensagem.put("CANCELAMENTO_SUCESSO", StrUtils.isNullOrEmpty(numeroNota) ? "N" : "S");
			// The cancellation date and time is stored only when DataHora parses to a non-null
			// Date.
			Date dataHora = getDateTimeValue(Util.getChildValue(element, "DataHora"));
			if (dataHora != null)
				mensagem.put("CANCELAMENTO_DATA_HORA", dataHora);
			return true;
		}
		return super.processarCancelamento(mensagem, doc);
	}

	@Override
	public String prepararMensagem(int operacao, String mensagem) {
		// Batch submission, cancellation and both batch queries put the XML inside a CDATA
		// section, while the RPS query and NFS-e generation escape it as text. The range query and
		// any unlisted code give an empty body.
		switch (operacao) {
			case NFS_CONSULTAR_NFS: // consultar NFS-e por faixa
				return "";
			case NFS_ENVIAR_LOTE: // enviar lote
				return "<tem:RecepcionarLoteRps><tem:xmlEnvio><![CDATA[" + mensagem + "]]></tem:xmlEnvio></tem:RecepcionarLoteRps>";
			case NFS_CANCELAR_NFS: // cancelar NFS-e
				return "<tem:CancelarNfse><tem:xmlEnvio><![CDATA[" + mensagem + "]]></tem:xmlEnvio>" + getXMLSignature() + "</tem:CancelarNfse>";
			case NFS_CONSULTAR_SITUACAO_LOTE:
			case NFS_CONSULTAR_LOTE: // consultar / processar lote
				return "<tem:ConsultarLoteRps><tem:xmlEnvio><![CDATA[" + mensagem + "]]></tem:xmlEnvio></tem:ConsultarLoteRps>";
			case NFS_CONSULTAR_NFS_POR_RPS: // consultar NFS-e por RPS
				return "<ConsultarNfsePorRps><nfseDadosMsg>" + Util.escapeXMLString(mensagem) + "</nfseDadosMsg></ConsultarNfsePorRps>";
			case NFS_GERAR_NFSE: // gerar NFS-e
				return "<def:gerarNfse xmlns:def=\"http://DefaultNamespace\"><xmlEnvio>" + Util.escapeXMLString(mensagem) + "</xmlEnvio>" + getXMLSignature() + "</def:gerarNfse>";
			default:
				break;
		}
		return "";
	}

	@Override
	public String getSOAPAction(int servico) {
		// The URL-style actions are returned wrapped in double quotes, and the rest are bare
		// names. Any code not listed falls through to the unquoted batch-submission action.
		switch (servico) {
			case NFS_ENVIAR_LOTE: // enviar lote
				return "\"http://tempuri.org/INFSEGeracao/RecepcionarLoteRps\"";
			case NFS_CONSULTAR_SITUACAO_LOTE:
			case NFS_CONSULTAR_LOTE: // consultar / processar lote
				return "\"http://tempuri.org/INFSEConsultas/ConsultarLoteRps\"";
			case NFS_CONSULTAR_NFS: // consultar NFS-e por faixa
				return "ConsultarNfseFaixa";
			case NFS_GERAR_NFSE: // gerar NFS-e
				return "GerarNfseEnvio";
			case NFS_CONSULTAR_NFS_POR_RPS: // consultar NFS-e por RPS
				return "\"http://tempuri.org/INFSEConsultas/ConsultarNfsePorRps\"";
			case NFS_CANCELAR_NFS: // cancelar NFS-e
				return "\"http://tempuri.org/INFSEGeracao/CancelarNfse\"";
			case NFS_ENVIAR_LOTE_SINCRONO: // recepcionar lote sincrono
				return "RecepcionarLoteRpsSincronoEnvio";
		}
		return "http://tempuri.org/INFSEGeracao/RecepcionarLoteRps";
	}

	

	@Override
	protected String gerarNfse(X509Cert certificate, RPS rps) throws Exception {
		// Signs InfDeclaracaoPrestacaoServico first and then GerarNfseEnvio/Rps. The XML header is
		// prepended only after both signatures.
		String xmlAssinado = certificate.signXML("<GerarNfseEnvio  xmlns=\"http://www.abrasf.org.br/arquivos/files/nfse.xsd\">" + rps.getXML() + "</GerarNfseEnvio>", getXMLEncoding(), "InfDeclaracaoPrestacaoServico", true);
		
		xmlAssinado = certificate.signXML(xmlAssinado, getXMLEncoding(), "GerarNfseEnvio/Rps", true);

		xmlAssinado = getXMLHeader() + xmlAssinado;
		return certificate.callService(getURLWebservice(NFS_GERAR_NFSE), getSoapEnvelop(), getSoapHeader(certificate), prepararMensagem(NFS_GERAR_NFSE, xmlAssinado), getXMLEncoding(), getSOAPVersion(),
				getSOAPAction(NFS_GERAR_NFSE));
	}
	
	@Override
	public String enviarLote(X509Cert certificate, LoteRPS lote) throws Exception {
		// Nothing is signed here; the XML from getXML(true) only gets the XML header before going
		// into a CDATA RecepcionarLoteRps body.
		String xmlAssinado = getXMLHeader() + lote.getXML(true);
		return certificate.callService(getURLWebservice(NFS_ENVIAR_LOTE), getSoapEnvelop(), getSoapHeader(certificate), prepararMensagem(NFS_ENVIAR_LOTE, xmlAssinado), this.getXMLEncoding(), getSOAPVersion(),
				getSOAPAction(NFS_ENVIAR_LOTE));
	}

	@Override
	public String getABRASFNS() {
		return "";
	}	
	
	@Override
	public String getIdAttribute(String elementNome) {
		// Pedido gets an empty Id attribute name, and every other element uses the inherited rule.
		if ("Pedido".equals(elementNome)) return "";
		return super.getIdAttribute(elementNome);
	}

	@Override
	public LoteRPS newLoteRPS(Conector conn, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		// Batches made here are GovBR2Lote, so their RPS are GovBR2RPS.
		return new GovBR2Lote(conn, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	@Override
	protected String getCancelarNFSeXML(X509Cert certificate, String cnpj, String inscricaoMunicipal, String numero, String codigoCancelamento, String motivo) throws Exception {
		// The motivo is always passed on as null, whatever the caller supplies.
		return super.getCancelarNFSeXML(certificate, cnpj, inscricaoMunicipal, numero, codigoCancelamento, null);
	}
}
