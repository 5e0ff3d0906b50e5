/*
 * Configures the DUETO web services for one municipality on top of the ABRASF base: it reads
 * homologation and production endpoints from the municipality XML, and builds, signs and posts the
 * request documents. Each outgoing call follows one path: request XML is concatenated as a string,
 * signed by signXML where needed, wrapped by prepararMensagem in a CDATA section inside the
 * operation element, then handed to X509Cert.callService with the endpoint, SOAP 1.1 envelope and
 * action for that operation. getResponseText and fixXML wrap embedded XML in CDATA so replies can
 * be parsed and read as text.
 */
package br.com.dorrenex.api.nfse.padrao.dueto;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class MunicipioDUETO extends MunicipioABRASF {

	/**
	 * Both URLs are read once in the constructor; an unmatched municipality leaves them as empty
	 * strings.
	 */
	private String urlHomologacao;
	private String urlProducao;

	public MunicipioDUETO(int codIBGE) {
		super(codIBGE);
		urlHomologacao = getWebServiceConfig(codIBGE, "homologacao");
		urlProducao = getWebServiceConfig(codIBGE, "producao");
	}

	/**
	 * The operation is ignored: every call goes to one endpoint, picked only by whether the
	 * production environment is active.
	 */
	@Override
	public String getURLWebservice(int operacao) throws Exception {
		if (getAmbienteProducao())
			return urlProducao;
		return urlHomologacao;
	}

	/**
	 * Wraps the request in a CDATA section inside tem:xmlEnvio, so the inner XML travels as text
	 * and keeps its own declaration and signatures intact. Sending a lot, checking lot status,
	 * fetching a lot, querying by RPS and cancelling get a wrapper; range queries, direct
	 * generation and any other operation, NFS_CONSULTAR_NFS included, yield an empty string.
	 */
	@Override
	public String prepararMensagem(int operacao, String mensagem) {
		String resultado = "";
		switch (operacao) {
		case NFS_ENVIAR_LOTE:
			resultado = "<tem:RecepcionarLoteRps xmlns:tem=\"http://tempuri.org/\"><tem:xmlEnvio><![CDATA["
					+ mensagem + "]]></tem:xmlEnvio>\n" + "</tem:RecepcionarLoteRps>";
			break;
		case NFS_CONSULTAR_SITUACAO_LOTE:
			return "<tem:ConsultarSituacaoLoteRps xmlns:tem=\"http://tempuri.org/\"><tem:xmlEnvio><![CDATA["
					+ mensagem + "]]></tem:xmlEnvio>\n" + "</tem:ConsultarSituacaoLoteRps>";
		case NFS_CONSULTAR_LOTE:
			return "<tem:ConsultarLoteRps xmlns:tem=\"http://tempuri.org/\"><tem:xmlEnvio><![CDATA["
					+ mensagem + "]]></tem:xmlEnvio>\n" + "</tem:ConsultarLoteRps>";
		case NFS_CONSULTAR_NFS_POR_RPS:
			return "<tem:ConsultarNfsePorRps xmlns:tem=\"http://tempuri.org/\"><tem:xmlEnvio><![CDATA["
					+ mensagem + "]]></tem:xmlEnvio>\n" + "</tem:ConsultarNfsePorRps>";
		case NFS_CONSULTAR_NFS_FAIXA:
			resultado = "";
			break;
		case NFS_GERAR_NFSE:
			resultado = "";
			break;
		case NFS_CANCELAR_NFS:
			resultado = "<tem:CancelarNfse xmlns:tem=\"http://tempuri.org/\"><tem:xmlEnvio><![CDATA[" + mensagem
					+ "]]></tem:xmlEnvio>\n" + "</tem:CancelarNfse>";
			break;
		default:
			break;
		}
		return resultado;
	}

	@Override
	public String getVersaoDados() {
		return "";
	}

	@Override
	public String getSOAPVersion() {
		return "1.1";
	}

	/**
	 * The returned action is passed to callService together with the SOAP version; operations
	 * without a DUETO action get an empty string.
	 */
	@Override
	public String getSOAPAction(int acao) {
		switch (acao) {
		case NFS_ENVIAR_LOTE:
			return "http://tempuri.org/INFSEGeracao/RecepcionarLoteRps";
		case NFS_CONSULTAR_SITUACAO_LOTE:
			return "\"http://tempuri.org/INFSEConsultas/ConsultarSituacaoLoteRps\"";
		case NFS_CONSULTAR_NFS:
			return "\"http://tempuri.org/INFSEConsultas/ConsultarNfse\"";
		case NFS_CONSULTAR_LOTE:
			return "\"http://tempuri.org/INFSEConsultas/ConsultarLoteRps\"";
		case NFS_CONSULTAR_NFS_POR_RPS:
			return "\"http://tempuri.org/INFSEConsultas/ConsultarNfsePorRps\"";
		case NFS_CONSULTAR_NFS_FAIXA:
			return "";
		case NFS_GERAR_NFSE:
			return "";
		case NFS_CANCELAR_NFS:
			return "\"http://tempuri.org/INFSEGeracao/CancelarNfse\"";
		default:
			return "";
		}
	}

	@Override
	public String cancelarNFSe(X509Cert cert, String cnpj, String inscricaoMunicipal, String numero, String cod,
			String motivo) throws Exception {
		// cod ends up as CodigoCancelamento; the XML is built before signing because the signature
		// is applied to this string.
		String xml = getCancelarNFSeXML(cnpj, inscricaoMunicipal, numero, cod);
		// Only InfPedidoCancelamento is signed. cod is what reaches CodigoCancelamento, and motivo is not
		// sent.
		xml = signXML(cert, xml, "InfPedidoCancelamento");
		xml = cert.callService(getURLWebservice(NFS_CANCELAR_NFS), getSoapEnvelop(), "", prepararMensagem(NFS_CANCELAR_NFS, xml), getXMLEncoding(),
				getSOAPVersion(), getSOAPAction(NFS_CANCELAR_NFS));
		return xml;
	}

	/**
	 * Builds the cancellation request by string concatenation with the UTF-8 header. The
	 * InfPedidoCancelamento Id is derived from the note number, so numero "123" gives
	 * Id="Cancelamento_NF123", the element later signed by cancelarNFSe. The municipality's own
	 * IBGE code fills CodigoMunicipio.
	 */
	protected String getCancelarNFSeXML(String sCNPJ, String sIM, String numero, String sCodigoCancelamento) throws Exception {
		String xml = this.getXMLHeader()
				+ "<CancelarNfseEnvio xmlns:ts=\"http://tempuri.org/tipos_simples.xsd\" xmlns:tc=\"http://tempuri.org/tipos_complexos.xsd\">\n"
				+ "<Pedido>\n<InfPedidoCancelamento Id=\"Cancelamento_NF" + numero + "\" >"
				+ "<IdentificacaoNfse>\n" + "<Numero>" + numero + "</Numero><Cnpj>" + sCNPJ
				+ "</Cnpj><InscricaoMunicipal>" + sIM + "</InscricaoMunicipal><CodigoMunicipio>" + getCodIBGE()
				+ "</CodigoMunicipio>"
				+ "</IdentificacaoNfse><CodigoCancelamento>" + sCodigoCancelamento + "</CodigoCancelamento></InfPedidoCancelamento>\n"
				+ "</Pedido>\n" + "</CancelarNfseEnvio>";

		return xml;
	}

	@Override
	protected String getXMLHeader() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	}

	@Override
	protected boolean getAssinarPedidoCancelamento() {
		// cancelarNFSe here signs InfPedidoCancelamento itself.
		return false;
	}

	/**
	 * razaoSocial is dropped here; the DUETO lot passes an empty string in its place to the base
	 * class.
	 */
	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote)
			throws Exception {
		return new LoteRPSDUETO(conector, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	public String getABRASFNS() {
		return "http://tempuri.org/tipos_complexos.xsd";
	}

	@Override
	public String getIdAttribute() {
		// Used as the attribute name on both LoteRps and InfRps, so both carry a lowercase id.
		return "id";
	}

	@Override
	protected String signXML(X509Cert cert, String xml, String tag) throws Exception {
		return cert.signXML(xml, getXMLEncoding(), tag, false);
	}

	/**
	 * The lot query is sent unsigned, with the XML header, and razaoSocial is not included in the
	 * request.
	 */
	@Override
	public String consultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal,
			String protocolo) throws Exception {
		String xmlConsulta = getXMLHeader()
				+ "<ConsultarLoteRpsEnvio xmlns:ts=\"http://tempuri.org/tipos_simples.xsd\" xmlns:tc=\"http://tempuri.org/tipos_complexos.xsd\">"
				+ "<Prestador>"
				+ "<Cnpj>" + cnpj + "</Cnpj>"
				+ "<InscricaoMunicipal>" + inscricaoMunicipal + "</InscricaoMunicipal>"
				+ "</Prestador>" + "<Protocolo>" + protocolo + "</Protocolo>"
				+ "</ConsultarLoteRpsEnvio>";

		return cert.callService(getURLWebservice(NFS_CONSULTAR_LOTE), getSoapEnvelop(), "", prepararMensagem(NFS_CONSULTAR_LOTE, xmlConsulta),
				getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_LOTE));
	}

	/**
	 * Unlike the lot query, this request carries no XML header and is sent unsigned.
	 */
	@Override
	public String consultaSituacaoLoteRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, String protocolo)
			throws Exception {
		String xmlConsulta = "<ConsultarSituacaoLoteRpsEnvio xmlns:tc=\"http://tempuri.org/tipos_complexos.xsd\" xmlns:ts=\"http://tempuri.org/tipos_simples.xsd\">"
				+ "<Prestador><Cnpj>" + cnpj + "</Cnpj><InscricaoMunicipal>" + inscricaoMunicipal
				+ "</InscricaoMunicipal></Prestador>"
				+ "<Protocolo>" + protocolo + "</Protocolo></ConsultarSituacaoLoteRpsEnvio>";

		return cert.callService(getURLWebservice(NFS_CONSULTAR_SITUACAO_LOTE), getSoapEnvelop(), "", prepararMensagem(NFS_CONSULTAR_SITUACAO_LOTE, xmlConsulta),
				getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_SITUACAO_LOTE));
	}

	@Override
	public String consultaRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, int numero, String serie, int tipo)
			throws Exception {
		// The Prestador element is signed before wrapping, and this call uses the callService form
		// that takes no SOAP envelope argument.
		String xml = signXML(cert,
				this.getXMLHeader()
						+ "<ConsultarNfseRpsEnvio xmlns=\"http://www.ginfes.com.br/servico_consultar_nfse_rps_envio_v03.xsd\" "
						+ " xmlns:tipos=\"http://www.ginfes.com.br/tipos_v03.xsd\">"
						+ "<IdentificacaoRps>" + "<tipos:Numero>" + numero + "</tipos:Numero>"
						+ "<tipos:Serie>" + serie + "</tipos:Serie>"
						+ "<tipos:Tipo>" + tipo + "</tipos:Tipo>"
						+ "</IdentificacaoRps>" + "<Prestador>" + "<tipos:Cnpj>" + cnpj + "</tipos:Cnpj>"
						+ "<tipos:InscricaoMunicipal>" + inscricaoMunicipal + "</tipos:InscricaoMunicipal>"
						+ "</Prestador>" + "</ConsultarNfseRpsEnvio>",
				"Prestador");

		return cert.callService(getURLWebservice(NFS_CONSULTAR_NFS_POR_RPS), "", prepararMensagem(NFS_CONSULTAR_NFS_POR_RPS, xml), getXMLEncoding(), getSOAPVersion(),
				getSOAPAction(NFS_CONSULTAR_NFS_POR_RPS));
	}

	@Override
	public String fixXML(String xml) {
		// Wraps each return element's content in CDATA, so XML returned inside it is read as text
		// when the base class processes the result.
		xml = xml.replace("<return>", "<return><![CDATA[").replace("</return>", "\n]]></return>");
		return super.fixXML(xml);
	}

	/**
	 * Looks up /municipios/municipio with matching codIBGE and padrao='DUETO' and reads its
	 * webservices child named by tag, e.g. "producao". An XPath string evaluation of no match
	 * yields "", and XPath or IO failures are printed and also return "", so callers see an empty
	 * URL rather than an exception.
	 */
	public static String getWebServiceConfig(int codIBGE, String tag) {
		String valor = "";

		try {
			XPath xPath = XPathFactory.newInstance().newXPath();
			valor = xPath.compile("/municipios/municipio[@codIBGE='" + codIBGE
					+ "' and @padrao='DUETO']/webservices/" + tag).evaluate(Municipio.getXMLMunicipios());
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return valor;
	}

	@Override
	protected String getSoapEnvelop() {
		return "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
				+ "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Header/>"
				+ "<soapenv:Body>"
				+ "@@BODY@@"
				+ "</soapenv:Body>"
				+ "</soapenv:Envelope>";
	}

	@Override
	protected String getResponseText(String output)
			throws SAXException, IOException, ParserConfigurationException {
		// A declaration found beyond position 10 means a second XML document is embedded in the
		// reply; its Result elements are wrapped in CDATA so the parser keeps that inner document
		// as plain text.
		if (output.lastIndexOf("<?xml version=\"1.0\"") > 10)
			output = output
					.replace("<RecepcionarLoteRpsResult>", "<RecepcionarLoteRpsResult><![CDATA[")
					.replace("</RecepcionarLoteRpsResult>", "]]></RecepcionarLoteRpsResult>")
					.replace("<ConsultarLoteRpsResult>", "<ConsultarLoteRpsResult><![CDATA[")
					.replace("</ConsultarLoteRpsResult>", "]]></ConsultarLoteRpsResult>");
		// Both spellings of the UTF-8 declaration are stripped when they appear after the start,
		// since a declaration inside CDATA text would otherwise remain in the returned content.
		if (output.lastIndexOf("<?xml version=\"1.0\" encoding=\"utf-8\"?>") > 10)
			output = StrUtils.replaceAll(output, "<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");
		if (output.lastIndexOf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") > 10)
			output = StrUtils.replaceAll(output, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// a resposta do webservice não deve declarar nem resolver entidades externas
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(output.getBytes("UTF-8")));
		// Empty whitespace nodes are removed so they cannot add stray text to the content read
		// below.
		DomUtil.removeEmptyTextRecursive(doc);

		// The root's full text content is returned trimmed, which for a wrapped reply is the inner
		// XML carried in the CDATA section.
		return doc.getDocumentElement().getTextContent().trim();
	}
}
