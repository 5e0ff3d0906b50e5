/*
 * Represents an e-Transparência municipality that holds a production and a homologation endpoint
 * and picks one according to the environment. It builds the SOAP request bodies for the batch
 * query, the status query and cancellation, and sends them through X509Cert.callService using the
 * shared SOAP version, action and encoding getters. Sending a batch delegates the XML to
 * LoteRPSETransparencia, which newLoteRPS creates. processarMensagemRetorno rewrites the encoding
 * declaration of a response with fixXML, parses it, and flattens messages, notes, protocol and
 * cancellation data into a sorted key/value map.
 */
package br.com.dorrenex.api.nfse.padrao.etransparencia;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.utils.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class MunicipioETransparencia extends Municipio {
	private String numCNPJ;
	private String nomeEntidade;
	private String urlProducao;
	private String urlHomologacao;
	private int codigoIBGE;

	/**
	 * The path is placed between each host and the fixed suffix /nfe/webservice/aws_nfe.aspx, so
	 * the path "sp.bebedouro" becomes the first path segment of both the production and the
	 * homologation URL.
	 */
	public MunicipioETransparencia(int iCodIBGE, String stringPath) {
		this.codigoIBGE = iCodIBGE;

		// PROD:: https://nfe.etransparencia.com.br/sp.barretos/nfe/webservice/aws_nfe.aspx?wsdl
		// HML :: https://nfehomologacao.etransparencia.com.br/sp.barretos/nfe/webservice/aws_nfe.aspx?wsdl

		// Montar as URLs de Produção e Homologação
		this.urlProducao = "https://nfe.etransparencia.com.br/" + stringPath + "/nfe/webservice/aws_nfe.aspx";
		this.urlHomologacao = "https://nfehomologacao.etransparencia.com.br/" + stringPath + "/nfe/webservice/aws_nfe.aspx";
	}
	
	

	/**
	 * Both URLs are stored exactly as given, with no validation, so either one may be null or
	 * empty.
	 */
	public MunicipioETransparencia(int iCodIBGE, String stringProducao, String stringHomologacao) {
		this.codigoIBGE = iCodIBGE;
		this.urlProducao = stringProducao;
		this.urlHomologacao = stringHomologacao;
	}



	@Override
	public String getURLWebservice(int operacao) throws Exception {
		// The operation argument is ignored, so every operation of one municipality goes to the
		// same endpoint for a given environment.
		if (this.getAmbienteProducao()) {
			return this.urlProducao;
		} else {
			return this.urlHomologacao;
		}
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int iNumeroLote) throws Exception {
		return new LoteRPSETransparencia(conector, cnpj, inscricaoMunicipal, iNumeroLote);
	}

	@Override
	public String getVersaoDados() {
		// This matches the Versao value that LoteRPSETransparencia writes into the batch.
		return "2.00";
	}

	@Override
	public String getSOAPVersion() {
		return "1.1";
	}

	@Override
	public String fixXML(String xml) {
		// Only four literal spellings are rewritten: "utf-8" and "UTF-8", each in double or single
		// quotes. Forms such as "Utf-8", or spaces around the equals sign, pass through unchanged.
		// Single-quoted declarations come out double-quoted.
		return xml.replace("encoding=\"utf-8\"", "encoding=\"iso-8859-1\"")
				.replace("encoding=\"UTF-8\"", "encoding=\"iso-8859-1\"")
				.replace("encoding='utf-8'", "encoding=\"iso-8859-1\"")
				.replace("encoding='UTF-8'", "encoding=\"iso-8859-1\"");
	}

	public String getCNPJEntidade() {
		return this.numCNPJ;
	}

	public String getNomeEntidade() {
		return this.nomeEntidade;
	}

	@Override
	public int getCodIBGE() {
		return this.codigoIBGE;
	}

	@Override
	public String getIdAttribute() {
		return "Id";
	}

	@Override
	public String prepararMensagem(int operacao, String stringMessage) {
		// The message passes through unchanged for five operations. NFS_CONSULTAR_NFS yields null,
		// and any other operation yields an empty string.
		switch(operacao) {
			case NFS_ENVIAR_LOTE: return stringMessage;
			case NFS_CONSULTAR_SITUACAO_LOTE: return stringMessage;
			case NFS_CONSULTAR_NFS: return null;
			case NFS_CONSULTAR_LOTE: return stringMessage;
			case NFS_CONSULTAR_NFS_POR_RPS: return stringMessage;
			case NFS_CANCELAR_NFS: return stringMessage;
	
			default:
				return "";
		}
	}

	@Override
	public String getSOAPAction(int operacao) throws Exception {
		// Operations without a service action here (NFS_CONSULTAR_NFS, NFS_CONSULTAR_NFS_POR_RPS
		// and unknown codes) get null.
		switch(operacao) {
			case NFS_ENVIAR_LOTE: return "NFeaction/AWS_NFE.PROCESSARPS";
			case NFS_CONSULTAR_SITUACAO_LOTE: return "NFeaction/AWS_NFE.CONSULTAPROTOCOLO";
			case NFS_CONSULTAR_NFS: return null;
			case NFS_CONSULTAR_LOTE: return "NFeaction/AWS_NFE.CONSULTANOTASPROTOCOLO";
			case NFS_CONSULTAR_NFS_POR_RPS: return null;
			case NFS_CANCELAR_NFS: return "NFeaction/AWS_NFE.CANCELANOTAELETRONICA";
	
			default:
				return null;
		}
	}

	@Override
	public String getABRASFNS() {
		return null;
	}

	@SuppressWarnings("serial")
	@Override
	public Map<String, Object> processarMensagemRetorno(String stringmensagem) throws DOMException, ParseException, TransformerException, ParserConfigurationException, SAXException, IOException {
		// Compatibilizar o XML
		stringmensagem = this.fixXML(stringmensagem);

		// A TreeMap orders keys as strings, so "MSG10_CODIGO" sorts before "MSG2_CODIGO".
		Map<String, Object> mapNotas = new TreeMap<String, Object>();

		// Analisar o XML Passado
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets the getElementsByTagNameNS("*", name) lookups below match
		// elements by local name, whatever their prefix.
		dbf.setNamespaceAware(true);
		// Respostas SOAP nao possuem DOCTYPE; bloquear entidades externas
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = dbf.newDocumentBuilder();
		// None of the handlers rethrows, so errors and warnings are only printed and parsing goes
		// on where the parser allows it.
		docBuilder.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(SAXParseException exception) throws SAXException {
				System.out.println("L2S: SAX Parser aviso. Lin: " + exception.getColumnNumber() + ", Col: " + exception.getLineNumber());
			}
			
			@Override
			public void fatalError(SAXParseException exception) throws SAXException {
				System.out.println("L2S: SAX Parser error fatal. Lin: " + exception.getColumnNumber() + ", Col: " + exception.getLineNumber());
			}
			
			@Override
			public void error(SAXParseException exception) throws SAXException {
				System.out.println("L2S: SAX Parser erro. Lin: " + exception.getColumnNumber() + ", Col: " + exception.getLineNumber());
			}
		});
		Document doc = docBuilder.parse(new InputSource(new StringReader(stringmensagem)));
		// Dropping whitespace-only text nodes keeps the child lists walked by
		// processaMensagemRetorno free of formatting text between elements.
		DomUtil.removeEmptyTextRecursive(doc);

		// Buscar Mensagens
		NodeList nlsXmlMessage = doc.getElementsByTagNameNS("*", "Message");

		int iQTDMensagens = 0;
		int iSucesso = 0;
		int iErro = 0;

		// Each Message element is numbered from 1 and counts as a success when the helper's result
		// starts with "OK" or "Arquivo Aceito". Because the helper keeps the last Type or Id it
		// sees, child order matters. For example, Type=0 followed by Id=E10 returns "E10" and
		// counts as an error, while Id=E10 followed by Type=0 returns "OK".
		if (nlsXmlMessage.getLength() > 0) {
			int iLength = nlsXmlMessage.getLength();
			String stringRetorno = "";
			for (int i = 0; i < iLength; i++) {
				stringRetorno = this.processaMensagemRetorno(mapNotas, nlsXmlMessage.item(i).getChildNodes(), i + 1);
				if (stringRetorno.startsWith("OK") || stringRetorno.startsWith("Arquivo Aceito")) {
					iSucesso++;
				} else {
					iErro++;
				}
			}
			// iQTDMensagens always equals the number of Message elements here, or 0 when there are
			// none.
			iQTDMensagens = iSucesso + iErro;
		}

		// Buscar Mensagens
		nlsXmlMessage = doc.getElementsByTagNameNS("*", "MensagemRetorno");
		// Only the first MensagemRetorno is used, and only when its parent is not
		// ListaMensagemRetorno. It takes the next number, so after two Message elements it is
		// stored as MSG3, and it counts as a success when its result starts with "A".
		if (nlsXmlMessage.getLength() > 0 && !"ListaMensagemRetorno".equals(nlsXmlMessage.item(0).getParentNode().getLocalName())) {
			NodeList nlsLstMensagens = nlsXmlMessage.item(0).getChildNodes();
			String stringRetorno = this.processaMensagemRetorno(mapNotas, nlsLstMensagens, ++iQTDMensagens);
			if (stringRetorno.startsWith("A")) {
				iSucesso++;
			} else {
				iErro++;
			}
		}

		mapNotas.put("QTD_MENSAGENS", iQTDMensagens);
		mapNotas.put("QTD_MENSAGENS_ERRO", iErro);
		// The success count is stored under the alert key.
		mapNotas.put("QTD_MENSAGENS_ALERTA", iSucesso);
		
		// Buscar as notas
		nlsXmlMessage = doc.getElementsByTagNameNS("*", "Reg20Item");
		// Each Reg20Item becomes a group of keys prefixed NFS1_, NFS2_ and so on. RPS_TIPO is
		// always an empty string, and _XML holds the serialized item node.
		int iNotasAceitas = nlsXmlMessage.getLength();
		for (int i = 0; i < iNotasAceitas; i++) {
			Node nodeNota = nlsXmlMessage.item(i);

			mapNotas.put("NFS" + (i+1) + "_NUMERO", Util.getChildValue(nodeNota, "NumNf"));
			mapNotas.put("NFS" + (i+1) + "_SERIE", Util.getChildValue(nodeNota, "SerNf"));
			mapNotas.put("NFS" + (i+1) + "_CODIGO_VERIFICACAO", Util.getChildValue(nodeNota, "CodVernf"));
			mapNotas.put("NFS" + (i+1) + "_TIPO", Util.getChildValue(nodeNota, "TipoNf"));
			mapNotas.put("NFS" + (i+1) + "_DH_EMISSAO", DateUtils.getDate(Util.getChildValue(nodeNota, "DtEmiNf")));
			mapNotas.put("NFS" + (i+1) + "_RPS_NUMERO", Util.getChildValue(nodeNota, "NumRps"));
			mapNotas.put("NFS" + (i+1) + "_RPS_SERIE", Util.getChildValue(nodeNota, "SerRps"));
			mapNotas.put("NFS" + (i+1) + "_RPS_EMISSAO", DateUtils.getDate(Util.getChildValue(nodeNota, "DtEmiRps")));
			mapNotas.put("NFS" + (i+1) + "_RPS_TIPO", "");
			
			String stringXML = Util.xmlToString(nodeNota);
			mapNotas.put("NFS" + (i+1) + "_XML", stringXML);
		}
		
		mapNotas.put("QTD_NFS", iNotasAceitas);
		

		// Outros dados
		String stringProtocolo = "";
		// Only the first match of each tag below is read. PROTOCOLO is always present (empty when
		// the tag is missing), while the other keys are added only when their tag exists.
		NodeList nlsBuscaProtocolo = doc.getElementsByTagNameNS("*", "Protocolo");
		if (nlsBuscaProtocolo.getLength() > 0) {
			stringProtocolo = nlsBuscaProtocolo.item(0).getTextContent();
		}
		mapNotas.put("PROTOCOLO", stringProtocolo);

		String stringDataProc = "";
		NodeList nlsBuscaDataProc = doc.getElementsByTagNameNS("*", "DataRecebimento");
		if (nlsBuscaDataProc.getLength() > 0) {
			stringDataProc = nlsBuscaDataProc.item(0).getTextContent();
			// An empty value or the minimum-date placeholder leaves DATA_RECEBIMENTO out of the
			// map.
			if (!stringDataProc.equals("0001-01-01T00:00:00") && !stringDataProc.equals("")) {
				mapNotas.put("DATA_RECEBIMENTO", Util.strToDate(stringDataProc));
			}
		}

		String stringLote = "";
		NodeList nlsBuscaLote = doc.getElementsByTagNameNS("*", "NumeroLote");
		if (nlsBuscaLote.getLength() > 0) {
			stringLote = nlsBuscaLote.item(0).getTextContent();
			mapNotas.put("NUMERO_LOTE", stringLote);
		}

		String stringSituacao = "";
		NodeList nlsBuscaSituacao = doc.getElementsByTagNameNS("*", "Situacao");
		if (nlsBuscaSituacao.getLength() > 0) {
			stringSituacao = nlsBuscaSituacao.item(0).getTextContent();
			mapNotas.put("SITUACAO", stringSituacao);
		}

		NodeList nlsBuscaSucesso = doc.getElementsByTagNameNS("*", "Retorno");
		if (nlsBuscaSucesso.getLength() > 0) {
			// SUCESSO is true only when the text is "true" in any letter case; any other text
			// gives false.
			mapNotas.put("SUCESSO", "true".equalsIgnoreCase(nlsBuscaSucesso.item(0).getTextContent()));
		}

		NodeList nlsBuscaCodigoCancelamento = doc.getElementsByTagNameNS("*", "CodigoCancelamento");
		if (nlsBuscaCodigoCancelamento.getLength() > 0) {
			mapNotas.put("CANCELAMENTO_CODIGO", nlsBuscaCodigoCancelamento.item(0).getTextContent());
		}

		// CancelarNfseResposta is used as a fallback container when no infConfirmacaoCancelamento
		// element exists. Sucesso is then stored as its raw text, not as a boolean.
		NodeList nlsBuscaCancelamentoSucesso = doc.getElementsByTagNameNS("*", "infConfirmacaoCancelamento");
		if (nlsBuscaCancelamentoSucesso.getLength() == 0) {
			nlsBuscaCancelamentoSucesso = doc.getElementsByTagNameNS("*", "CancelarNfseResposta");
		}
		if (nlsBuscaCancelamentoSucesso.getLength() > 0) {
			mapNotas.put("CANCELAMENTO_SUCESSO", Util.getChildValue(nlsBuscaCancelamentoSucesso.item(0), "Sucesso"));
			String stringDH = Util.getChildValue(nlsBuscaCancelamentoSucesso.item(0), "DataHora");
			if (stringDH != null && !"0001-01-01T00:00:00".equals(stringDH) && !"".equals(stringDH)) {
				mapNotas.put("CANCELAMENTO_DATA_HORA", Util.strToDate(stringDH));
			}
		}

		return mapNotas;
	}

	/**
	 * Children are matched by their node name, with or without a prefix. Type, Id and Description
	 * match in any case, but LinErr must match exactly. A Type of "0" sets "OK", an Id sets its
	 * own text, and the result stays empty if neither appears. The MSGn_ keys use the number
	 * passed in.
	 */
	private String processaMensagemRetorno(Map<String, Object> mapNotas, NodeList nlsLstMensagens, int iQTDMensagens) {
		String stringRetorno = "";
		for (int zx = 0; zx < nlsLstMensagens.getLength(); zx++) {
			String stringNodeName = nlsLstMensagens.item(zx).getNodeName();
			String stringContent = nlsLstMensagens.item(zx).getTextContent();
			if (stringNodeName.equalsIgnoreCase("Type") || stringNodeName.endsWith(":Type")) {
				if ("0".equals(stringContent)) {
					stringRetorno = "OK";
				}
			} else if (stringNodeName.equalsIgnoreCase("Id") || stringNodeName.endsWith(":Id")) {
				mapNotas.put("MSG" + iQTDMensagens + "_CODIGO", stringContent);
				stringRetorno = stringContent;
			} else if (stringNodeName.equalsIgnoreCase("Description") || stringNodeName.endsWith(":Description")) {
				mapNotas.put("MSG" + iQTDMensagens + "_MENSAGEM", stringContent);
			} else if (stringNodeName.equals("LinErr") || stringNodeName.endsWith(":LinErr")) {
				mapNotas.put("MSG" + iQTDMensagens + "_CORRECAO", stringContent);
			}
		}
		return stringRetorno;
	}

	// Escapar valores inseridos no conteudo dos elementos XML
	private static String escapeXml(Object value) {
		// Only &, < and > are escaped, which covers element content, the only place these values
		// go. A null value is written as the text "null".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Only the protocol and the certificate's "login" and "password" parameters go into the
	 * request.
	 */
	@Override
	public String consultaLoteRPS(X509Cert cert, String stringCnpj, String stringRazaoSocial, String stringInscricaoMunicipal, String stringProtocolo) throws Exception {
		// The stringProtocolo argument is sent as the protocol number.
		String strRequest = "<nfe:ws_nfe.CONSULTANOTASPROTOCOLO xmlns:nfe=\"NFe\">"
				+ "<nfe:Sdt_consultanotasprotocoloin>"
				+ "<nfe:Protocolo>" + escapeXml(stringProtocolo) + "</nfe:Protocolo>"
				+ "<nfe:Login>"
				+ "<nfe:CodigoUsuario>" + escapeXml(cert.getParam("login")) + "</nfe:CodigoUsuario>"
				+ "<nfe:CodigoContribuinte>" + escapeXml(cert.getParam("password")) + "</nfe:CodigoContribuinte>"
				+ "</nfe:Login>"
				+ "</nfe:Sdt_consultanotasprotocoloin>"
				+ "</nfe:ws_nfe.CONSULTANOTASPROTOCOLO>";

		// prepararMensagem returns this body unchanged for this operation.
		return cert.callService(getURLWebservice(NFS_CONSULTAR_LOTE), "", this.prepararMensagem(NFS_CONSULTAR_LOTE, strRequest), this.getXMLEncoding(), this.getSOAPVersion(), this.getSOAPAction(NFS_CONSULTAR_LOTE));
	}

	@Override
	public String consultaRPS(X509Cert cert, String stringCnpj, String stringInscricaoMunicipal, int iNumero, String stringSerie, int iTipo) throws Exception {
		// Returns null without calling the service, in line with the null SOAP action for
		// consultation by RPS.
		return null;
	}

	@Override
	public String consultaSituacaoLoteRPS(X509Cert cert, String stringCnpj, String stringInscricaoMunicipal, String protocolo) throws Exception {
		String stringMessage = "<nfe:ws_nfe.CONSULTAPROTOCOLO xmlns:nfe=\"NFe\">"
				+ "<nfe:Sdt_consultaprotocoloin>"
				+ "<nfe:Protocolo>" + escapeXml(protocolo) + "</nfe:Protocolo>"
				+ "<nfe:Login>"
				+ "<nfe:CodigoUsuario>" + escapeXml(cert.getParam("login")) + "</nfe:CodigoUsuario>"
				+ "<nfe:CodigoContribuinte>" + escapeXml(cert.getParam("password")) + "</nfe:CodigoContribuinte>"
				+ "</nfe:Login>"
				+ "</nfe:Sdt_consultaprotocoloin>"
				+ "</nfe:ws_nfe.CONSULTAPROTOCOLO>";
		return cert.callService(getURLWebservice(NFS_CONSULTAR_SITUACAO_LOTE), "", this.prepararMensagem(NFS_CONSULTAR_SITUACAO_LOTE, stringMessage), this.getXMLEncoding(), this.getSOAPVersion(), this.getSOAPAction(NFS_CONSULTAR_SITUACAO_LOTE));
	}

	@Override
	public String enviarLote(X509Cert cert, LoteRPS lote) throws Exception {
		// LoteRPSETransparencia.getXML runs finalizeXML on each call, so the period and totals are
		// filled from the RPS added so far before the header is prepended.
		String stringMessage = this.getXMLHeader() + lote.getXML(true);
		return cert.callService(
				this.getURLWebservice(NFS_ENVIAR_LOTE),
				null,
				this.prepararMensagem(NFS_ENVIAR_LOTE, stringMessage),
				this.getXMLEncoding(),
				this.getSOAPVersion(),
				this.getSOAPAction(NFS_ENVIAR_LOTE));
	}

	@Override
	public String cancelarNFSe(X509Cert cert, String stringCnpj, String stringInscricaoMunicipal, Map<String, Object> mapDadosCancelamento) throws Exception {
		StringBuilder strRequest = new StringBuilder();
		// A missing map key produces an empty element, while a key mapped to null produces the
		// text "null".
		strRequest	.append("<nfe:ws_nfe.CANCELANOTAELETRONICA xmlns:nfe=\"NFe\">")
					.append("<nfe:Sdt_cancelanfe>")
					.append("<nfe:Login>")
					.append("<nfe:CodigoUsuario>").append(escapeXml(cert.getParam("login"))).append("</nfe:CodigoUsuario>")
					.append("<nfe:CodigoContribuinte>").append(escapeXml(cert.getParam("password"))).append("</nfe:CodigoContribuinte>")
					.append("</nfe:Login>")
					.append("<nfe:Nota>")
					.append("<nfe:SerieNota>").append(escapeXml(mapDadosCancelamento.containsKey("NFSE_SERIE") ? mapDadosCancelamento.get("NFSE_SERIE") : "")).append("</nfe:SerieNota>")
					.append("<nfe:NumeroNota>").append(escapeXml(mapDadosCancelamento.containsKey("NFSE_NUMERO") ? mapDadosCancelamento.get("NFSE_NUMERO") : "")).append("</nfe:NumeroNota>")
					.append("<nfe:SerieRPS>").append(escapeXml(mapDadosCancelamento.containsKey("RPS_SERIE") ? mapDadosCancelamento.get("RPS_SERIE") : "")).append("</nfe:SerieRPS>")
					.append("<nfe:NumeroRps>").append(escapeXml(mapDadosCancelamento.containsKey("RPS_NUMERO") ? mapDadosCancelamento.get("RPS_NUMERO") : "")).append("</nfe:NumeroRps>")
					.append("<nfe:ValorNota>").append(escapeXml(mapDadosCancelamento.containsKey("NFSE_VALOR") ? mapDadosCancelamento.get("NFSE_VALOR") : "")).append("</nfe:ValorNota>")
					.append("<nfe:MotivoCancelamento>").append(escapeXml(mapDadosCancelamento.containsKey("MOTIVO") ? mapDadosCancelamento.get("MOTIVO") : "")).append("</nfe:MotivoCancelamento>")
					.append("<nfe:PodeCancelarGuia>").append(escapeXml(mapDadosCancelamento.containsKey("GUIA_CANCELAR") ? mapDadosCancelamento.get("GUIA_CANCELAR") : "")).append("</nfe:PodeCancelarGuia>")
					.append("</nfe:Nota>")
					.append("</nfe:Sdt_cancelanfe>")
					.append("</nfe:ws_nfe.CANCELANOTAELETRONICA>");
		return cert.callService(getURLWebservice(NFS_CANCELAR_NFS), "", this.prepararMensagem(NFS_CANCELAR_NFS, strRequest.toString()), this.getXMLEncoding(), this.getSOAPVersion(), this.getSOAPAction(NFS_CANCELAR_NFS));
	}

	@Override
	public String cancelarNFSe(X509Cert cert, String stringCnpj, String stringInscricaoMunicipal, String stringNumero, String stringCodigo, String motivo) throws Exception {
		// This form fills only the note number and the reason, leaving the other note fields
		// empty.
		String stringMessage = "<nfe:ws_nfe.CANCELANOTAELETRONICA xmlns:nfe=\"NFe\">"
				+ "<nfe:Sdt_cancelanfe>"
				+ "<nfe:Login>"
				+ "<nfe:CodigoUsuario>" + escapeXml(cert.getParam("login")) + "</nfe:CodigoUsuario>"
				+ "<nfe:CodigoContribuinte>" + escapeXml(cert.getParam("password")) + "</nfe:CodigoContribuinte>"
				+ "</nfe:Login>"
				+ "<nfe:Nota>"
				+ "<nfe:SerieNota></nfe:SerieNota>"
				+ "<nfe:NumeroNota>" + escapeXml(stringNumero) + "</nfe:NumeroNota>"
				+ "<nfe:SerieRPS></nfe:SerieRPS>"
				+ "<nfe:NumeroRps></nfe:NumeroRps>"
				+ "<nfe:ValorNota></nfe:ValorNota>"
				+ "<nfe:MotivoCancelamento>" + escapeXml(motivo) + "</nfe:MotivoCancelamento>"
				+ "<nfe:PodeCancelarGuia></nfe:PodeCancelarGuia>"
				+ "</nfe:Nota>"
				+ "</nfe:Sdt_cancelanfe>"
				+ "</nfe:ws_nfe.CANCELANOTAELETRONICA>";
		// getURLWebservice ignores its argument, so this resolves to the same endpoint as the
		// cancellation operation would.
		return cert.callService(getURLWebservice(NFS_CONSULTAR_LOTE), "", this.prepararMensagem(NFS_CANCELAR_NFS, stringMessage), this.getXMLEncoding(), this.getSOAPVersion(), this.getSOAPAction(NFS_CANCELAR_NFS));
	}


	@Override
	public boolean destacaIssRetido() {
		return false;
	}
}
