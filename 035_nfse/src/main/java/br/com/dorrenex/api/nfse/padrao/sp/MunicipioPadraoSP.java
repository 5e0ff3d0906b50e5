/*
 * Handles requests and responses for municipalities that follow this PadraoSP layout. Each service
 * method builds its request XML by string concatenation and signs it with the X509Cert.
 * prepararMensagem and formatRequestMessage then place it, escaped, inside the MensagemXML of a
 * request element, and callService sends it inside SOAP_EVELOPE_B. processarMensagemRetorno turns
 * a response into a flat, key-sorted map of alerts, errors, notes, success flag, batch number and
 * status. The class is abstract, so a concrete municipality subclass is what gets instantiated.
 */
package br.com.dorrenex.api.nfse.padrao.sp;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class MunicipioPadraoSP extends Municipio {

	private static final String SOAP_EVELOPE_B = //
	"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soap:Body>@@BODY@@</soap:Body>"
			+ "</soap:Envelope>";

	private static final String SOAP_HEADER_NFSE = "";

	protected static String CABECALHO_PADRAO = //
	"<VersaoSchema>#VERSAO#</VersaoSchema>";
	
	/**
	 * Request wrapper: #MENSAGEM# is replaced in both the opening and the closing tag, #VERSAO# by
	 * getVersaoDados, and #DADOS# by the escaped signed XML.
	 */
	private static String REQUISICAO_PADRAO = "<#MENSAGEM# xmlns=\"http://www.prefeitura.sp.gov.br/nfe\">"
			+ MunicipioPadraoSP.CABECALHO_PADRAO + "<MensagemXML>#DADOS#</MensagemXML>" + "</#MENSAGEM#>";

	@Override
	public String getVersaoDados() {
		return "1";
	}

	@Override
	public String getXMLEncoding() {
		// This encoding name is used both when signing and when calling the service.
		return "ASCII";
	}

	@Override
	public String getIdAttribute() {
		return "Id";
	}

	@Override
	public String prepararMensagem(final int tpMensagem, final String xml) {
		String tagRequisicao = "";
		// Maps the operation constant to the request element name; outside production, sending a
		// batch uses the Teste-prefixed element. Operations mapped to an empty string, and unknown
		// constants, are still wrapped, with an empty tag name.
		switch (tpMensagem) {
		case NFS_CONSULTAR_LOTE:
			tagRequisicao = "ConsultaLoteRequest";
			break;

		case NFS_ENVIAR_LOTE:
			tagRequisicao = this.getAmbienteProducao() ? "EnvioLoteRPSRequest" : "TesteEnvioLoteRPSRequest";
			break;

		case NFS_CONSULTAR_NFS_FAIXA:
			tagRequisicao = "";
			break;

		case NFS_CONSULTAR_NFS:
			tagRequisicao = "ConsultaNFeEmitidasRequest";
			break;

		case NFS_CONSULTAR_NFS_POR_RPS:
			tagRequisicao = "ConsultaNFeRequest";
			break;

		case NFS_CONSULTAR_SITUACAO_LOTE:
			tagRequisicao = "ConsultaInformacoesLoteRequest";
			break;

		case NFS_CANCELAR_NFS:
			tagRequisicao = "CancelamentoNFeRequest";
			break;

		case NFS_GERAR_NFSE:
			tagRequisicao = "";
			break;

		default:
			break;
		}

		return formatRequestMessage(tagRequisicao, xml);
	}

	protected String formatRequestMessage(final String requestTag, final String data) {
		// Example: for tag ConsultaLoteRequest and version 1 this yields ConsultaLoteRequest with
		// the sp namespace, VersaoSchema 1, and the signed XML passed through Util.escapeXMLString
		// as the text of MensagemXML.
		return REQUISICAO_PADRAO.replace("#VERSAO#", this.getVersaoDados()).replace("#MENSAGEM#", requestTag)
				.replace("#DADOS#", Util.escapeXMLString(data));
	}

	@Override
	public LoteRPS newLoteRPS(final Conector connector, final String razaoSocial, final String cnpj,
			final String inscricaoMunicipal, final int numLote) throws Exception {
		return new LoteRPSPadraoSP(connector, cnpj, inscricaoMunicipal, numLote);
	}

	
	@Override
	public String getSOAPVersion() {
		
		return "1.1"; //SOAP 1.1
	}

	@Override
	public String fixXML(String xml) {
		// Only the two exact spellings utf-8 and UTF-8 in an encoding declaration are rewritten,
		// and any other casing is left alone.
		xml = xml.replace("encoding=\"utf-8\"", "encoding=\"iso-8859-1\"");
		xml = xml.replace("encoding=\"UTF-8\"", "encoding=\"iso-8859-1\"");
		return xml;
	}

	@Override
	public Map<String, Object> processarMensagemRetorno(String xmlRetorno) throws DOMException, ParseException,
	TransformerException, ParserConfigurationException, SAXException, IOException {
		
		// Parsing works on the text returned by getResponseText, not on the raw reply.
		String xmlInterno = getResponseText(xmlRetorno);

		TreeMap<String, Object> retorno = new TreeMap<String, Object>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With DOCTYPE declarations disallowed, parse throws on any response carrying one, so no
		// DTD or external entity is processed.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document xmlDoc = factory.newDocumentBuilder()
				.parse(new InputSource(new StringReader(xmlInterno)));

		NodeList alertas = xmlDoc.getElementsByTagName("Alerta");
		int qtde = alertas.getLength();
		for (int i = 0; i < qtde; i++) {
			// Children are read by position: code is child 0, message is child 1, and the optional
			// correction is child 2, written as name: text. Whitespace text nodes between elements
			// would shift these positions.
			NodeList alerta = alertas.item(i).getChildNodes();

			String codigo = alerta.item(0).getTextContent();
			retorno.put("MSG" + (i + 1) + "_CODIGO", codigo);
			String mensagem = alerta.item(1).getTextContent();
			retorno.put("MSG" + (i + 1) + "_MENSAGEM", mensagem);
			String correcao = "";
			if (alerta.getLength() >= 3)
				correcao = alerta.item(2).getNodeName() + ": " + alerta.item(2).getTextContent();
			retorno.put("MSG" + (i + 1) + "_CORRECAO", correcao);
		}
		retorno.put("QTD_MENSAGENS_ALERTA", qtde);

		// erros são numerados logo após os alertas
		int qtdeAlertas = qtde;
		// Example: two alerts and one error give MSG1 and MSG2 for the alerts, MSG3 for the error,
		// and QTD_MENSAGENS 3.
		int baseIdx = qtdeAlertas + 1;
		NodeList erros = xmlDoc.getElementsByTagName("Erro");
		qtde = erros.getLength();
		for (int i = 0; i < qtde; i++) {
			NodeList erro = erros.item(i).getChildNodes();

			String codigo = erro.item(0).getTextContent();
			retorno.put("MSG" + (i + baseIdx) + "_CODIGO", codigo);
			String mensagem = erro.item(1).getTextContent();
			retorno.put("MSG" + (i + baseIdx) + "_MENSAGEM", mensagem);
			String correcao = "";
			if (erro.getLength() >= 3)
				correcao = erro.item(2).getNodeName() + ": " + erro.item(2).getTextContent();
			retorno.put("MSG" + (i + baseIdx) + "_CORRECAO", correcao);
		}
		retorno.put("QTD_MENSAGENS_ERRO", qtde);
		retorno.put("QTD_MENSAGENS", qtdeAlertas + qtde);

		// lê vários possíveis locais onde podem estar notas
		NodeList nfesNodes = xmlDoc.getElementsByTagName("NFe");
		qtde = nfesNodes.getLength();
		// NFe elements take precedence; ChaveNFeRPS nodes are used only when no NFe element exists
		// anywhere in the response.
		if (qtde == 0) {
			nfesNodes = xmlDoc.getElementsByTagName("ChaveNFeRPS");
			qtde = nfesNodes.getLength();
		}
		for (int i = 0; i < qtde; i++) {
			Node nfeNode = nfesNodes.item(i);

			// Nodes without a direct ChaveNFe child are skipped, but they still count in QTD_NFS
			// and leave a gap in the NFS numbering.
			Node n = getChildNode(nfeNode, "ChaveNFe");
			if (n != null) {
				int nIdx = i + 1;
				NodeList chaveNFe = n.getChildNodes();

				// The number is child 1 and the verification code child 2 of ChaveNFe, again by
				// position.
				retorno.put("NFS" + nIdx + "_NUMERO", chaveNFe.item(1).getTextContent());
				if (chaveNFe.getLength() > 2)
					retorno.put("NFS" + nIdx + "_CODIGO_VERIFICACAO", chaveNFe.item(2).getTextContent());

				Node chaveRPS = getChildNode(nfeNode, "ChaveRPS");
				// NumeroRPS must exist whenever ChaveRPS does, or this throws.
				if (chaveRPS != null) {
					n = getChildNode(chaveRPS, "NumeroRPS");

					retorno.put("NFS" + nIdx + "_RPS_NUMERO", n.getTextContent());

					n = getChildNode(chaveRPS, "SerieRPS");
					if (n != null) {
						retorno.put("NFS" + nIdx + "_RPS_SERIE", n.getTextContent());
					}
				}

				// The whole note element is serialized and stored as that entry's XML.
				String xmlNota = Util.xmlToString(nfeNode);

				retorno.put("NFS" + nIdx + "_XML", xmlNota);
			}
		}
		retorno.put("QTD_NFS", qtde);

		NodeList sucessoNodes = xmlDoc.getElementsByTagName("Sucesso");
		boolean sucesso = false;
		// Only the first Sucesso element counts, compared with true regardless of case.
		if (sucessoNodes.getLength() > 0)
			sucesso = sucessoNodes.item(0).getTextContent().equalsIgnoreCase("true");

		// lê numeroLote
		String protocolo = "";
		NodeList lotes = xmlDoc.getElementsByTagName("NumeroLote");
		if (lotes.getLength() > 0)
			protocolo = lotes.item(0).getTextContent();

		retorno.put("SUCESSO", sucesso);
		// SUCESSO is always present, while PROTOCOLO, the first NumeroLote text, is stored only on
		// success.
		if (sucesso)
			retorno.put("PROTOCOLO", protocolo);

		NodeList dataRecebimentoNodes = xmlDoc.getElementsByTagName("DataRecebimento");
		String dataRecebimento = "";
		if (dataRecebimentoNodes.getLength() > 0) {
			dataRecebimento = dataRecebimentoNodes.item(0).getTextContent();
			// This exact value is not stored; any other text goes through Util.strToDate.
			if (!dataRecebimento.equals("0001-01-01T00:00:00"))
				retorno.put("DATA_RECEBIMENTO", Util.strToDate(dataRecebimento));
		}

		String situacaoStr = "";
		NodeList nodes = xmlDoc.getElementsByTagName("Situacao");
		// SITUACAO holds the first Situacao text and is set only when one exists.
		if (nodes.getLength() > 0)
			retorno.put("SITUACAO", nodes.item(0).getTextContent());

		return retorno;
	}

	/**
	 * Searches direct children only and returns the first whose node name matches nodeName, or
	 * null.
	 */
	private Node getChildNode(Node node, String nodeName) {
		NodeList childList = node.getChildNodes();

		for (int i = 0; i < childList.getLength(); i++) {
			if (childList.item(i).equals(nodeName) || nodeName.equals(childList.item(i).getNodeName())) {
				return childList.item(i);
			}
		}
		return null;
	}



	@Override
	public String consultaLoteRPS(final X509Cert cert, final String CPFCNPJ, final String RazaoSocial,
			final String InscricaoMunicipal, final String numLote) throws Exception {
		// The request is signed on the Cabecalho element, and its CNPJ comes from the certificate.
		String xmlDoc = cert.signXML(getXMLHeader() + "<p1:PedidoConsultaLote xmlns:p1=\"" + this.getABRASFNS() + "\">"
				+ "<Cabecalho Versao=\"1\" xmlns=\"\">" + "<CPFCNPJRemetente>" + "<CNPJ>" + cert.getCPFCNPJ() + "</CNPJ>" + "</CPFCNPJRemetente>"
				+ "<NumeroLote>" + numLote + "</NumeroLote>" + "</Cabecalho></p1:PedidoConsultaLote>", this.getXMLEncoding(), "Cabecalho");

		StringBuilder result = new StringBuilder();
		result.append(cert.callService(this.getURLWebservice(NFS_CONSULTAR_LOTE),SOAP_EVELOPE_B,SOAP_HEADER_NFSE ,prepararMensagem(NFS_CONSULTAR_LOTE, xmlDoc), this.getXMLEncoding(), this.getSOAPVersion(), this.getSOAPAction(NFS_CONSULTAR_LOTE)));
		return result.toString();
	}

	/**
	 * Retorna xml com lista das notas
	 * 
	 * @param cert
	 * @param CPFCNPJ
	 * @param razao
	 * @param inscricaoMunicipal
	 * @param versao
	 * @param dataInicial
	 * @param dataFinal
	 * @return
	 * @throws Exception
	 */
	@Override
	public String consultaNotas(final X509Cert cert, final String CPFCNPJ, final String razao, final String inscricaoMunicipal,
			final String versao, final Date dataInicial, final Date dataFinal) throws Exception {

		
		StringBuilder xml = new StringBuilder();
		xml.append(getXMLHeader());
		xml.append("<p1:PedidoConsultaNFePeriodo xmlns:p1=\"" + this.getABRASFNS() + "\">");
		xml.append("<Cabecalho Versao=\"1\" xmlns=\"\">");
		xml.append("<CPFCNPJRemetente>");
		xml.append("<CNPJ>").append(cert.getCPFCNPJ()).append("</CNPJ>");

		// Inscricao is added only when the registration is neither null nor empty.
		if (!StrUtils.isNullOrEmpty(inscricaoMunicipal)) {
			xml.append("<Inscricao>" +  inscricaoMunicipal + "</Inscricao>");
		}
		xml.append("</CPFCNPJRemetente>");
		xml.append("<dtInicio>").append(DateUtils.format(dataInicial, "yyyy-MM-dd")).append("</dtInicio>");
		xml.append("<dtFim>").append(DateUtils.format(dataFinal, "yyyy-MM-dd")).append("</dtFim>");
		// Always asks for page 1 of the period query.
		xml.append("<NumeroPagina>").append(1).append("</NumeroPagina>");
		xml.append("<Versao>").append(1).append("</Versao>");

		xml.append("</Cabecalho>");
		xml.append("</p1:PedidoConsultaNFePeriodo>");

		String xmlDoc = cert.signXML(xml.toString(), this.getXMLEncoding() , "Cabecalho");

		StringBuilder result = new StringBuilder();
		result.append(cert.callService(this.getURLWebservice(NFS_CONSULTAR_NFS),SOAP_EVELOPE_B,SOAP_HEADER_NFSE ,prepararMensagem(NFS_CONSULTAR_NFS, xmlDoc), this.getXMLEncoding(), this.getSOAPVersion(), this.getSOAPAction(NFS_CONSULTAR_NFS)));
		return result.toString();	
	}

	@Override
	public String consultaRPS(X509Cert cert, String CPFCNPJ, String InscricaoMunicipal, int numeroRPS, String serieRPS,
			int tpRPS) throws Exception {
		// Unlike the batch queries, this request is signed on the Detalhe element, which holds the
		// RPS key.
		String xmlDoc = cert.signXML(
				getXMLHeader()
						+ "<PedidoConsultaNFe xmlns=\"" + this.getABRASFNS() + "\">"
						+ "<Cabecalho Versao=\"1\" xmlns=\"\">"
						+ "<CPFCNPJRemetente>"
						+ "<CNPJ>" + cert.getCPFCNPJ() + "</CNPJ>"
						+ "</CPFCNPJRemetente>"
						+ "</Cabecalho>"
						+ "<Detalhe xmlns=\"\">"
						+ "<ChaveRPS>" + "<InscricaoPrestador>" + InscricaoMunicipal  + "</InscricaoPrestador>"
						+ "<SerieRPS>" + serieRPS + "</SerieRPS>"
						+ "<NumeroRPS>" + numeroRPS + "</NumeroRPS>"
						+ "</ChaveRPS>"
						+ "</Detalhe>"
						+ "</PedidoConsultaNFe>",
				this.getXMLEncoding(), "Detalhe");

		StringBuilder result = new StringBuilder();
		result.append(cert.callService(this.getURLWebservice(NFS_CONSULTAR_NFS_POR_RPS),SOAP_EVELOPE_B,SOAP_HEADER_NFSE ,prepararMensagem(NFS_CONSULTAR_NFS_POR_RPS, xmlDoc), this.getXMLEncoding(), this.getSOAPVersion(), this.getSOAPAction(NFS_CONSULTAR_NFS_POR_RPS)));
		return result.toString();
	}

	@Override
	public String consultaSituacaoLoteRPS(X509Cert cert, String CPFCNPJ, String InscricaoMunicipal, String numLote)
			throws Exception {

		String xmlDoc = cert.signXML(
				getXMLHeader()
						+ "<PedidoInformacoesLote xmlns=\"" + this.getABRASFNS() + "\">"
						+ "<Cabecalho Versao=\"1\" xmlns=\"\">"
						+ "<CPFCNPJRemetente>"
						+ "<CNPJ>" + cert.getCPFCNPJ() + "</CNPJ>"
						+ "</CPFCNPJRemetente>"
						+ "<NumeroLote>" + numLote + "</NumeroLote>"

						+ "<InscricaoPrestador>" + InscricaoMunicipal + "</InscricaoPrestador>"

						+ "</Cabecalho>"
						+ "</PedidoInformacoesLote>",
				this.getXMLEncoding(), "Cabecalho");

		StringBuilder result = new StringBuilder();
		result.append(cert.callService(this.getURLWebservice(NFS_CONSULTAR_SITUACAO_LOTE),SOAP_EVELOPE_B,SOAP_HEADER_NFSE ,prepararMensagem(NFS_CONSULTAR_SITUACAO_LOTE, xmlDoc), this.getXMLEncoding(), this.getSOAPVersion(), this.getSOAPAction(NFS_CONSULTAR_SITUACAO_LOTE)));

		return result.toString();
	}

	@Override
	public String enviarLote(X509Cert cert, LoteRPS lote) throws Exception {

		// getXML(true) finalizes the batch, signing every RPS and then the whole batch, before the
		// XML header is prepended.
		String BODY = getXMLHeader() + lote.getXML(true);

		StringBuilder result = new StringBuilder();

		result.append(cert.callService(this.getURLWebservice(NFS_ENVIAR_LOTE),
				SOAP_EVELOPE_B,
				SOAP_HEADER_NFSE ,
				prepararMensagem(NFS_ENVIAR_LOTE, BODY),
				this.getXMLEncoding(),
				this.getSOAPVersion(),
				this.getSOAPAction(NFS_ENVIAR_LOTE)));
		return result.toString();
	}

	@Override
	public String cancelarNFSe(X509Cert cert, String CPFCNPJ, String InscricaoMunicipal, String numerNFe,
			String codeCancel, String motivo) throws Exception {
		
		// The cancellation signature covers the registration and the note number, each passed
		// through Util.concatLeft with widths 8 and 12 and concatenated in that order; the base64
		// text goes into AssinaturaCancelamento.
		String assinatura = cert.signTextBase64(
				Util.concatLeft(InscricaoMunicipal, 8, "0") +
				Util.concatLeft(String.valueOf(numerNFe), 12, "0"));
		String xmlDoc = cert.signXML(
				getXMLHeader() +
				"<PedidoCancelamentoNFe xmlns=\"" + this.getABRASFNS() + "\">" +
				"<Cabecalho Versao=\"1\" xmlns=\"\">" +
				"<CPFCNPJRemetente>" +
				"<CNPJ>" + cert.getCPFCNPJ() + "</CNPJ>" +
				"</CPFCNPJRemetente>" +
				"<transacao>true</transacao>" +
				"</Cabecalho>" +
				"<Detalhe xmlns=\"\">" +
				"<ChaveNFe>" +
				"<InscricaoPrestador>" + InscricaoMunicipal + "</InscricaoPrestador>" +
				"<NumeroNFe>" + numerNFe + "</NumeroNFe>" +

				"</ChaveNFe>" +
				"<AssinaturaCancelamento>" + assinatura + "</AssinaturaCancelamento>" +
				"</Detalhe>" +
				"</PedidoCancelamentoNFe>", getXMLEncoding(), "Detalhe");

		StringBuilder result = new StringBuilder();
		result.append(cert.callService(this.getURLWebservice(NFS_CANCELAR_NFS),SOAP_EVELOPE_B,SOAP_HEADER_NFSE ,prepararMensagem(NFS_CANCELAR_NFS, xmlDoc), this.getXMLEncoding(), this.getSOAPVersion(), this.getSOAPAction(NFS_CANCELAR_NFS)));

		return result.toString();
	}

	/**
	 * Formata valor para TDValor com até 2 casas decimais separado por .
	 * 
	 * @param valor
	 * @return
	 */
	public static String formatTpValor(double valor) {
	 
		// Zero returns 0 with no decimals.
		if (valor == 0) {
			return "0";
		}
		

		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		// Fresh symbols with only the decimal separator forced to a dot, so the output never uses
		// a locale's comma.
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(decimalFormatSymbols);

		// Values below 1.0 always get two decimals, while larger values drop trailing zeros and
		// have no grouping. For example, 0.5 gives 0.50, 12 gives 12, 3.456 gives 3.46 and 1234.5
		// gives 1234.5.
		df.applyPattern(valor < 1.0 ? "0.00" : "0.##");
		return df.format(valor);

	}
}
