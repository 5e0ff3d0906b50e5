/*
 * Adapts the ABRASF 2 municipality connector to one provider's SOAP services. Each operation type
 * maps to three things: a URL looked up by IBGE code and environment, a SOAPAction value, and a
 * tem: request element that carries the payload as CDATA. The class also builds the optionally
 * signed lot query and turns replies into a flat key map. A reply first goes through
 * getResponseText, which pulls the inner XML out as text. processarMensagemRetorno then reads
 * return messages, notes, protocol, receipt date, lot number and status from it. Lots it creates
 * are LoteRPSTecnos, which build RPSTecnos entries.
 */
package br.com.dorrenex.api.nfse.padrao.tecnos;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.nfse.xml.XmlUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MunicipioTecnos extends MunicipioABRASF2 {

	/**
	 * Fixed header sent as CDATA in every request. Its version 20.01 is a literal, so changing
	 * getVersaoDados does not change it.
	 */
	private static String CABECALHO_PADRAO = ""
			+ "<![CDATA["
			+ "<cabecalho xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"http://www.abrasf.org.br/nfse.xsd\"> <versaoDados>20.01</versaoDados> </cabecalho>"
			+ "]]>"
			;
	/**
	 * Request skeleton filled by prepararMensagem. #MENSAGEM# becomes the operation element name
	 * in both the open and the close tag, and #DADOS# becomes the CDATA-wrapped payload.
	 */
	private static String REQUISICAO_PADRAO = "<tem:#MENSAGEM# xmlns:tem=\"http://tempuri.org/\">\n"
			+ "<tem:remessa>#DADOS#</tem:remessa>\n"
			+ "<tem:cabecalho>" + CABECALHO_PADRAO + "</tem:cabecalho>\n"
			+ "</tem:#MENSAGEM#>";

	public MunicipioTecnos(int codigoIbge) {
		super(codigoIbge);
	}

	@Override
	public String getURLWebservice(int tipo) throws Exception {
		// Each supported type resolves to a named entry under the current environment. For
		// example, NFS_CONSULTAR_LOTE in production reads producao/ConsultaLoteRPS. Unlisted types
		// throw.
		switch(tipo) {
			case NFS_ENVIAR_LOTE:
				return getWebServiceURL("EnvioLoteRPSSincrono");
			case NFS_CONSULTAR_SITUACAO_LOTE:
				return getWebServiceURL("ConsultarSituacaoLoteRpsEnvio");
			case NFS_CONSULTAR_NFS:
				// With an empty name the lookup key is just producao/ or homologacao/.
				return getWebServiceURL("");
			case NFS_CONSULTAR_LOTE:
				return getWebServiceURL("ConsultaLoteRPS");
			case NFS_CONSULTAR_NFS_POR_RPS:
				return getWebServiceURL("ConsultaNFSePorRPS");
			case NFS_CONSULTAR_NFS_FAIXA:
				return getWebServiceURL("ConsultaNFSePorFaixa");
			case NFS_GERAR_NFSE:
				return getWebServiceURL("GeracaoNFSe");
			case NFS_CANCELAR_NFS:
				return getWebServiceURL("CancelarNfseEnvio");
			default:
				throw new Exception("M\ufffdtodo n\ufffdo suportado: " + tipo);
		}
	}

	@Override
	public String getSOAPAction(int tipo) {
		// Most actions are returned wrapped in double quotes. Both lot queries share
		// mConsultaLoteRPS. The RPS query, the range query and unknown types get an empty action.
		switch (tipo) {
			case NFS_ENVIAR_LOTE:
				return "\"http://tempuri.org/mEnvioLoteRPSSincrono\"";
			case NFS_CONSULTAR_SITUACAO_LOTE:
				return "\"http://tempuri.org/mConsultaLoteRPS\"";
			case NFS_CONSULTAR_NFS:
				return "\"http://tempuri.org/mConsultarNfse\"";
			case NFS_CONSULTAR_LOTE:
				return "\"http://tempuri.org/mConsultaLoteRPS\"";
			case NFS_CONSULTAR_NFS_POR_RPS:
				return "";
			case NFS_CONSULTAR_NFS_FAIXA:
				return "";
			case NFS_GERAR_NFSE:
				return "\"http://tempuri.org/mGerarNfse\"";
			case NFS_CANCELAR_NFS:
				return "http://tempuri.org/mCancelamentoNFSe";
			default:
				return "";
		}
	}

	@Override
	public String prepararMensagem(int tipo, String dados) {
		// mensagem stays empty for types that have no operation name here.
		String mensagem = "";
		switch(tipo) {
			case NFS_ENVIAR_LOTE:
				mensagem = "mEnvioLoteRPSSincrono";
				break;
			case NFS_CONSULTAR_SITUACAO_LOTE:
				mensagem = "mConsultaLoteRPS";
				break;
			case NFS_CONSULTAR_NFS:
				mensagem = "";
				break;
			case NFS_CONSULTAR_LOTE:
				mensagem = "mConsultaLoteRPS";
				break;
			case NFS_CONSULTAR_NFS_POR_RPS:
				mensagem = "mConsultaNFSePorRPS";
				break;
			case NFS_CONSULTAR_NFS_FAIXA:
				mensagem = "";
				break;
			case NFS_GERAR_NFSE:
				mensagem = "mGerarNfse";
				break;
			case NFS_CANCELAR_NFS:
				// Only the cancellation payload gets an XML declaration prepended before it is
				// wrapped in CDATA.
				dados = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + dados;
				mensagem = "mCancelamentoNFSe";
				break;
			default:
				break;
		}
		// String.replace substitutes every occurrence, so both #MENSAGEM# markers get the same
		// name. The payload goes inside CDATA without escaping.
		return REQUISICAO_PADRAO
			.replace("#MENSAGEM#", mensagem)
			.replace("#DADOS#", "<![CDATA[" + dados + "]]>")
			;
	}

	@Override
	public String getXMLconsultaLoteRPS(X509Cert x509, String cnpj, String razaoSocial
			, String inscricaoMunicipal, String protocolo) throws Exception {
		// The flag controls two things: the id="assinar" attribute on Prestador, and whether the
		// Prestador element is signed afterwards.
		boolean assinar = getAssinarXMLEnvio("ConsultarLoteRpsEnvio");
		// Only the company name is escaped. CNPJ, municipal registration and protocol are inserted
		// as given.
		String xml = getXMLHeader() + "<ConsultarLoteRpsEnvio xmlns=\"" + getABRASFNS() + "\">"
				+ "<Prestador" + (assinar ? " id=\"assinar\" " : "") + ">"
					+ "<CpfCnpj><Cnpj>" + cnpj + "</Cnpj></CpfCnpj>"
					+ "<RazaoSocial>" + escaparXml(razaoSocial) + "</RazaoSocial>"
					+ "<InscricaoMunicipal>" + inscricaoMunicipal + "</InscricaoMunicipal>"
				+ "</Prestador><Protocolo>" + protocolo + "</Protocolo></ConsultarLoteRpsEnvio>";
		if(assinar) xml = signXML(x509, xml, "Prestador");
		return xml;
	}

	/**
	 * Escapes the three characters that matter in element text. & is replaced first so the
	 * entities added next are not escaped again; for example, "A&B<C" becomes "A&amp;B&lt;C".
	 * Quotes are left unchanged and null is returned as null.
	 */
	private static String escaparXml(String s) {
		if(s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public String getIdAttribute(String tipo) {
		// Pedido gets no Id attribute name; every other type uses Id.
		if("Pedido".equals(tipo)) return "";
		return "Id";
	}

	@Override
	public String getVersaoDados() {
		return "20.01";
	}

	@Override
	public String getLoteIdAttribute() {
		return "Id";
	}

	@Override
	public String getIdAttribute() {
		return "";
	}

	@Override
	protected String getXMLHeader() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	}

	@Override
	public String getABRASFNS() {
		return "http://www.abrasf.org.br/nfse.xsd";
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocialPrestador, String cpfCnpjPrestador
			, String inscricaoMunicipalPrestador, int numeroLote)
		throws Exception {
		return new LoteRPSTecnos(conector, razaoSocialPrestador, cpfCnpjPrestador, inscricaoMunicipalPrestador, numeroLote);
	}

	@Override
	protected String getResponseText(String resposta) throws ParserConfigurationException, SAXException, IOException {
		try {
			// Pagina HTML no lugar do XML: resposta invalida do servidor
			if(resposta.startsWith("<!DOCTYPE html PUBLIC")) throw new SAXException(resposta);
			resposta = fixXML(resposta);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities and external DTD loading are switched off before the server reply
			// is parsed.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(resposta)));
			// Whitespace-only text nodes are removed so that getFirstChild below returns an
			// element, not indentation.
			DomUtil.removeEmptyTextRecursive(doc);
			// The result is the text content of the root's first child, which is the inner XML
			// carried as text.
			return doc.getDocumentElement().getFirstChild().getTextContent();
		} catch (SAXException ex) {
			System.out.println("##NFS-e erro na resposta do servidor##\n" + resposta + "\n##NFS-e FIM##");
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			return resposta;
		}
	}

	@Override
	public String getXMLEncoding() {
		return "UTF-8";
	}

	@Override
	protected String getSoapEnvelop() {
		// @@BODY@@ marks where the request body goes inside soapenv:Body.
		return "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header/><soapenv:Body>@@BODY@@</soapenv:Body></soapenv:Envelope>";
	}

	@Override
	protected String getCancelamentoId(String numeroNota, String codigoCancelamento) {
		// The cancellation id is the note number alone; the cancellation code is ignored.
		return numeroNota;
	}

	/**
	 * Builds the key from the environment folder and the operation name and reads it for this IBGE
	 * code. For example, outside production GeracaoNFSe becomes homologacao/GeracaoNFSe.
	 */
	private String getWebServiceURL(String mName) throws XPathExpressionException, IOException, L2Exception {
		return TecnosFactory.getParamValue(getCodIBGE()
				, (this.getAmbienteProducao() ? "producao/" : "homologacao/") + mName, null);
	}

	/** Sem URL de consulta de situacao, consulta o lote a partir do protocolo. */
	@Override
	public String consultaSituacaoLoteRPS(X509Cert x509, String cnpjPrestador, String inscricaoMunicipalPrestador, String protocolo) throws Exception {
		getXMLconsultaSituacaoLoteRPS(x509, cnpjPrestador, inscricaoMunicipalPrestador, protocolo);
		// When the situation URL is empty, this falls back to the lot query and passes null as the
		// company name.
		if(!StrUtils.isNullOrEmpty(getURLWebservice(NFS_CONSULTAR_SITUACAO_LOTE))) {
			return super.consultaSituacaoLoteRPS(x509, cnpjPrestador, inscricaoMunicipalPrestador, protocolo);
		} else {
			return consultaLoteRPS(x509, cnpjPrestador, null, inscricaoMunicipalPrestador, protocolo);
		}
	}

	@Override
	protected String signXML(X509Cert x509, String xml, String tagName) throws Exception {
		// Signs at the given tag using the UTF-8 encoding from getXMLEncoding.
		return x509.signXML(xml, getXMLEncoding(), tagName, false);
	}

	@Override
	public Map<String, Object> processarMensagemRetorno(String xml)
			throws DOMException, ParseException, TransformerException, ParserConfigurationException, SAXException, IOException {
		// The reply is unwrapped first, so the parse below sees the inner XML rather than the
		// envelope.
		xml = getResponseText(xml);
		Map<String, Object> mapRetorno = new TreeMap<String, Object>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required for the getElementsByTagNameNS("*", ...) lookups below
		// to match by local name in any namespace.
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(getErrorHandler());
		Document doc = builder.parse(new InputSource(new StringReader(xml)));
		DomUtil.removeEmptyTextRecursive(doc);

		int qtdMensagem = 0, qtdAlerta = 0, qtdErros = 0;
		List<Node> mensagens = new ArrayList<Node>();
		// Each non-empty MensagemRetorno is numbered from 1 and handed to processaMensagemRetorno.
		// A code starting with A counts as an alert, and any other non-empty code counts as an
		// error. An empty code counts only toward the total. For example, codes A01, E10 and none
		// give 3 messages, 1 alert and 1 error.
		XmlUtils.getAllElementsByTagName(doc.getDocumentElement(), "MensagemRetorno", mensagens);
		if(mensagens.size() > 0) {
			for(int i = 0; i < mensagens.size(); i++) {
				NodeList childNodes = mensagens.get(i).getChildNodes();
				if(childNodes.getLength() > 0) {
					qtdMensagem++;
					String codigo = processaMensagemRetorno(mapRetorno, childNodes, qtdMensagem);
					if(!StrUtils.isNullOrEmpty(codigo)) {
						if(codigo.startsWith("A")) qtdAlerta++;
						else qtdErros++;
					}
				}
			}
		}
		mapRetorno.put("QTD_MENSAGENS", qtdMensagem);
		mapRetorno.put("QTD_MENSAGENS_ERRO", qtdErros);
		mapRetorno.put("QTD_MENSAGENS_ALERTA", qtdAlerta);

		/**
		 * Dados NFes
		 */
		NodeList comps = doc.getElementsByTagNameNS("*", "CompNfse");

		int count = comps.getLength();
		for(int i = 0; i < count; i++) {
			Node compNode, infNode, identificacaoNFS;
			// Assumes each CompNfse holds its note as its first child. That child's own first
			// child holds Numero, CodigoVerificacao and DataEmissao.
			compNode = comps.item(i).getFirstChild();
			infNode = compNode.getFirstChild();

			// Keys are numbered from 1, so the first note fills NFS1_NUMERO, NFS1_XML and so on.
			int indx = i + 1;
			//Identificacao da nota
			mapRetorno.put("NFS" + indx + "_NUMERO", Util.getChildValue(infNode, "Numero"));
			mapRetorno.put("NFS" + indx + "_CODIGO_VERIFICACAO", Util.getChildValue(infNode, "CodigoVerificacao"));
			mapRetorno.put("NFS" + indx + "_DH_EMISSAO", Util.strToDate(Util.getChildValue(infNode, "DataEmissao")));

			//Identificacao da RPS
			identificacaoNFS = Util.getChildNode(infNode, "IdentificacaoRps");
			// If IdentificacaoRps is not found directly, the lookup is retried with true as the
			// third argument. The RPS keys are left out if neither lookup finds it.
			if(identificacaoNFS == null) identificacaoNFS = Util.getChildNode(infNode, "IdentificacaoRps", true);
			if(identificacaoNFS != null) {
				mapRetorno.put("NFS" + indx + "_RPS_NUMERO", Util.getChildValue(identificacaoNFS, "Numero"));
				mapRetorno.put("NFS" + indx + "_RPS_SERIE", Util.getChildValue(identificacaoNFS, "Serie"));
				mapRetorno.put("NFS" + indx + "_RPS_TIPO", Util.getChildValue(identificacaoNFS, "Tipo"));
			}
			// The stored XML is the note element taken from inside CompNfse, not the CompNfse
			// itself.
			String strTemp = Util.xmlToString(compNode);
			mapRetorno.put("NFS" + indx + "_XML", strTemp);

		}
		mapRetorno.put("QTD_NFS", count);


		/**
		 * Protocolo
		 */
		String protocolo = "";
		NodeList nodeListProtocolo = doc.getElementsByTagNameNS("*", "Protocolo");
		count = nodeListProtocolo.getLength();
		// Only the first Protocolo in the document is used. PROTOCOLO is always set, and is empty
		// when the element is absent.
		if(count > 0) protocolo = nodeListProtocolo.item(0).getTextContent();
		mapRetorno.put("PROTOCOLO", protocolo);


		/**
		 * Data de Recebimento se houver
		 */
		String temp = "";
		NodeList nodeListData = doc.getElementsByTagNameNS("*", "DataRecebimento");
		count = nodeListData.getLength();
		if(count > 0) {
			// DATA_RECEBIMENTO is set only when a DataRecebimento exists and converts to a
			// non-null date.
			Date dtRecebimento = this.getDateTimeValue(nodeListData.item(0).getTextContent());
			if(dtRecebimento != null)
				mapRetorno.put("DATA_RECEBIMENTO", dtRecebimento);
		}

		/**
		 * Numero do lote
		 */
		temp = "";
		nodeListData = doc.getElementsByTagNameNS("*", "NumeroLote");
		count = nodeListData.getLength();
		if(count > 0) {
			// The first NumeroLote found is stored as text; the key is absent when there is none.
			mapRetorno.put("NUMERO_LOTE", nodeListData.item(0).getTextContent());
		}

		/**
		 * Situacao se houver
		 */
		temp = "";
		nodeListData = doc.getElementsByTagNameNS("*", "Situacao");
		count = nodeListData.getLength();
		if(count > 0) {
			// The first Situacao found is stored as text; the key is absent when there is none.
			mapRetorno.put("SITUACAO", nodeListData.item(0).getTextContent());
		}

		// Cancellation results are added to the same map last.
		processarCancelamento(mapRetorno, doc);
		return mapRetorno;
	}


	//Cancelar NFSe - sem PROTOCOLO e sem CANCELAMENTO_CODIGO, envia o protocolo "1"
	@Override
	public String cancelarNFSe(X509Cert x509, String cnpj, String inscricaoMunicipal,  Map<String, Object> parametros) throws Exception {
		// PROTOCOLO "1" is written into the caller's own map before delegating, so the caller sees
		// the added key afterwards.
		if(!parametros.containsKey("PROTOCOLO") && !parametros.containsKey("CANCELAMENTO_CODIGO"))
			parametros.put("PROTOCOLO", "1");
		return super.cancelarNFSe(x509, cnpj, inscricaoMunicipal, parametros);
	}
}
