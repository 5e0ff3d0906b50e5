/*
 * Adapts the GIF municipal webservice to the common Municipio contract. Outgoing requests are
 * built as XML strings and signed with the caller's X509Cert. prepararMensagem escapes each one
 * into the xml child of a ws operation element, and X509Cert.callService sends it with SOAP 1.1,
 * an empty quoted SOAPAction and the production or homologation URL. Replies are parsed twice:
 * getTextXML reads the SOAP reply and returns the root's text, which holds the inner XML as
 * escaped text. processarMensagemRetorno then parses that text into a map with string keys for
 * messages, notes, lot status, protocol and cancellation data.
 */
package br.com.dorrenex.api.nfse.padrao.gif;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.xml.VerboseErrorHandler;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;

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

public class MunicipioGIF extends Municipio {

	private static final String SOAP_EVELOPE_HB = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header/><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";
	private int codigoIBGE;
	private String urlProducao;
	private String urlHomologacao;
	private String numCNPJ;
	private String nomeEntidade;

	public MunicipioGIF(int codigoIBGE, String urlHomologacao, String urlProducao) {
		this.codigoIBGE = codigoIBGE;
		this.urlProducao = urlProducao;
		this.urlHomologacao = urlHomologacao;
	}
	
	@Override
	public String getURLWebservice(int servico) throws Exception {
		// The service code has no effect: every service uses the same URL, chosen by the
		// environment flag alone.
		return getAmbienteProducao()?urlProducao:urlHomologacao;
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSGIF(conector, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	public String getVersaoDados() {
		return "2.00";
	}

	@Override
	public String getSOAPVersion() {
		return "1.1";
	}

	@Override
	public String fixXML(String xml) {
		// Rewrites the encoding declaration to iso-8859-1 when it reads utf-8 or UTF-8 in single
		// or double quotes, so encoding='UTF-8' becomes encoding="iso-8859-1". Mixed case such as
		// Utf-8 stays unchanged. getTextXML applies this to the raw reply before parsing.
		return xml.replace("encoding=\"utf-8\"", "encoding=\"iso-8859-1\"")
				  .replace("encoding=\"UTF-8\"", "encoding=\"iso-8859-1\"")
				  .replace("encoding='utf-8'", "encoding=\"iso-8859-1\"")
				  .replace("encoding='UTF-8'", "encoding=\"iso-8859-1\"");
	}

	@Override
	public int getCodIBGE() {
		return codigoIBGE;
	}

	@Override
	public String getIdAttribute() {
		return "Id";
	}

	@Override
	public String prepararMensagem(int Servico, String mensagem) {
		// Each branch returns directly, so no break is needed. Requests are escaped so the signed
		// XML travels as text inside the xml element. The query by RPS returns the message
		// unchanged, the NFS query returns null, and any other service code returns an empty
		// string.
		switch (Servico) {
		case NFS_ENVIAR_LOTE: //Solicitação de Envio
			return "<ws:enviarLoteNotas xmlns:ws=\"http://ws.pc.gif.com.br/\"><xml>"+Util.escapeXMLString(mensagem)+"</xml></ws:enviarLoteNotas>";
		case NFS_CONSULTAR_SITUACAO_LOTE: //Consulta Situação do Lote
			return "<ws:obterCriticaLote xmlns:ws=\"http://ws.pc.gif.com.br/\"><xml>"+Util.escapeXMLString(mensagem)+"</xml></ws:obterCriticaLote>";
		case NFS_CONSULTAR_NFS:
			return null;
		case NFS_CONSULTAR_LOTE: //Consulta Lote
			return "<ws:obterLoteNotaFiscal xmlns:ws=\"http://ws.pc.gif.com.br/\"><xml>"+Util.escapeXMLString(mensagem)+"</xml></ws:obterLoteNotaFiscal>";
		case NFS_CONSULTAR_NFS_POR_RPS:
			return mensagem;
		case NFS_CANCELAR_NFS: //Cancelamento
			return "<ws:cancelarNotaFiscal xmlns:ws=\"http://ws.pc.gif.com.br/\"><xml>"+Util.escapeXMLString(mensagem)+"</xml></ws:cancelarNotaFiscal>";
		}
		return "";
	}

	@Override
	public String getSOAPAction(int Servico) throws Exception {
		// The value is two quote characters, an empty quoted action, and it is the same for every
		// service.
		return "\"\"";
	}

	@Override
	public String getABRASFNS() {
		return null;
	}

	/**
	 * First of the two parses. The raw reply, after fixXML, is parsed namespace-aware, and any
	 * DOCTYPE declaration is refused. getTextContent on the root concatenates all descendant text,
	 * so an inner document sent as escaped text comes back as a plain XML string. Empty text nodes
	 * are removed first, so whitespace between tags does not end up in that string.
	 */
	private String getTextXML(String xmlRetorno) throws DOMException, ParseException, TransformerException,
			ParserConfigurationException, SAXException, IOException {
		String fixedXML = fixXML(xmlRetorno);
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setNamespaceAware(true);
		builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		builder.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(SAXParseException arg0) throws SAXException {
				System.out.println("L2S: SAX Parser aviso. Col: "+arg0.getColumnNumber()+", Num: "+arg0.getLineNumber());
			}
			
			@Override
			public void fatalError(SAXParseException arg0) throws SAXException {
				System.out.println("L2S: SAX Parser error fatal. Col: "+arg0.getColumnNumber()+", Lin: "+arg0.getLineNumber());
			}
			
			@Override
			public void error(SAXParseException arg0) throws SAXException {
				System.out.println("L2S: SAX Parser erro. Col: "+arg0.getColumnNumber()+", Lin: "+arg0.getLineNumber());
			}
		});
		Document document = builder.parse(new InputSource(new StringReader(fixedXML)));
		DomUtil.removeEmptyTextRecursive(document);
		return document.getDocumentElement().getTextContent();
	}

	@Override
	public Map<String, Object> processarMensagemRetorno(String xmlRetorno) throws DOMException, ParseException, TransformerException,
			ParserConfigurationException, SAXException, IOException {
		// TreeMap keeps keys in string order, so MSG10_CODIGO sorts before MSG2_CODIGO. Look keys
		// up by name rather than relying on numeric order.
		Map<String, Object> result = new TreeMap<>();
		String xmlText = getTextXML(xmlRetorno);
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setNamespaceAware(true);
		builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		builder.setErrorHandler(new VerboseErrorHandler());
		// Second parse, this time of the unescaped inner XML, with errors reported through
		// VerboseErrorHandler. DOCTYPE declarations are refused here too.
		Document document = builder.parse(new InputSource(new StringReader(xmlText)));
		DomUtil.removeEmptyTextRecursive(document);
		// Each mot element becomes MSGn_CODIGO and MSGn_MENSAGEM, numbered from 1. Its leading
		// code, or a text opening with "Arquivo Aceito", decides whether it counts as an alert or an error.
		NodeList cMotivoList = document.getElementsByTagNameNS("*", "mot");
		int totalErros = 0;
		int totalAlertas = 0;
		int totalMensagens = 0;
		if (cMotivoList.getLength() > 0) {
			int qtd = cMotivoList.getLength();
			int start = 1;
			for (int i = 0; i < qtd; i++) {
				String codigo = processaMensagemRetorno(result, cMotivoList.item(i), i + start);
				// For "OK 12 Lote recebido" the code is "OK", which counts as an alert, as does
				// any text starting with "Arquivo Aceito". "E45 CNPJ invalido" counts as an error.
				// Indexes run from 1 because start is 1.
				if (codigo.startsWith("OK") || cMotivoList.item(i).getTextContent().startsWith("Arquivo Aceito")) {
					totalAlertas++;
				} else {
					totalErros++;
				}
			}
			totalMensagens += (totalErros + totalAlertas);
		}
		NodeList nodeListMensagem = document.getElementsByTagNameNS("*", "MensagemRetorno");
		// Only the first MensagemRetorno is read, and only when it is not inside a
		// ListaMensagemRetorno. It is numbered after the mot messages, so with three of those it
		// becomes MSG4. A code starting with A counts as an alert and any other code as an error.
		if ((nodeListMensagem.getLength() > 0) && (!"ListaMensagemRetorno".equals(nodeListMensagem.item(0).getParentNode().getLocalName()))) {
			totalMensagens++;
			String codigo = processaMensagemRetorno(result, nodeListMensagem.item(0), totalMensagens);
			if (codigo.startsWith("A")) {
				totalAlertas++;
			} else {
				totalErros++;
			}
		}
		result.put("QTD_MENSAGENS", totalMensagens);
		result.put("QTD_MENSAGENS_ERRO", totalErros);
		result.put("QTD_MENSAGENS_ALERTA", totalAlertas);
		// Each Reg20Item note produces NFSn_ keys numbered from 1, plus its serialized XML. The
		// RPS type is always empty, and QTD_NFS is 0 when the reply lists no notes.
		NodeList nfsNodes = document.getElementsByTagNameNS("*", "Reg20Item");
		int qtd = nfsNodes.getLength();
		for (int i = 0; i < qtd; i++) {
			Node n = nfsNodes.item(i);
			int indice = i+1; 
			result.put("NFS"+indice+"_NUMERO", Util.getChildValue(n, "NumNf"));
			result.put("NFS"+indice+"_SERIE", Util.getChildValue(n, "SerNf"));
			result.put("NFS"+indice+"_CODIGO_VERIFICACAO", Util.getChildValue(n, "CodVernf"));
			result.put("NFS"+indice+"_TIPO", Util.getChildValue(n, "TipoNf"));
			result.put("NFS"+indice+"_DH_EMISSAO", DateUtils.getDate(Util.getChildValue(n, "DtEmiNf")));
			result.put("NFS"+indice+"_RPS_NUMERO", Util.getChildValue(n, "NumRps"));
			result.put("NFS"+indice+"_RPS_SERIE", Util.getChildValue(n, "SerRps"));
			result.put("NFS"+indice+"_RPS_EMISSAO", DateUtils.getDate(Util.getChildValue(n, "DtEmiRps")));
			result.put("NFS"+indice+"_RPS_TIPO", "");
			String xmlDFe = Util.xmlToString(n);
			result.put("NFS"+indice+"_XML", xmlDFe);
		}
		result.put("QTD_NFS", qtd);
		// A confirmaLote element marks the lot as pending with SUCESSO true. The sit check runs
		// later, so sit 100 overwrites this with code 4 SUCESSO and sit 200 with code 3 ERRO and
		// SUCESSO false. Any other sit value, after trimming, leaves what is already set.
		nodeListMensagem = document.getElementsByTagNameNS("*", "confirmaLote");
		if (nodeListMensagem.getLength() > 0) {
			result.put("LOTE_SITUACAO_CODIGO", "2");
			result.put("LOTE_SITUACAO", "PENDENTE");
			result.put("SUCESSO", true);
		}
		// PROTOCOLO is always present, and it is empty when the reply has no cLote.
		String protocolo = "";
		nodeListMensagem = document.getElementsByTagNameNS("*", "cLote");
		if (nodeListMensagem.getLength() > 0) {
			protocolo = nodeListMensagem.item(0).getTextContent();
		}
		result.put("PROTOCOLO", protocolo);
		String tempStr = "";
		nodeListMensagem = document.getElementsByTagNameNS("*", "dhRecbto");
		if (nodeListMensagem.getLength() > 0) {
			tempStr = nodeListMensagem.item(0).getTextContent();
			// The receipt time is stored only when it is non-empty and differs from the literal
			// compared here. Otherwise DATA_RECEBIMENTO is absent.
			if (!tempStr.equals("0001-01-01T00:00:00") && !tempStr.equals("")) {
				result.put("DATA_RECEBIMENTO", Util.strToDate(tempStr));
			}
		}
		nodeListMensagem = document.getElementsByTagNameNS("*", "sit");
		if (nodeListMensagem.getLength() > 0) {
			tempStr = nodeListMensagem.item(0).getTextContent().trim();
			if ("100".equals(tempStr)) {
		    	result.put("LOTE_SITUACAO_CODIGO", "4");
		    	result.put("LOTE_SITUACAO", "SUCESSO");
		    	result.put("SUCESSO", true);
			} else if ("200".equals(tempStr)) {
		    	result.put("LOTE_SITUACAO_CODIGO", "3");
		    	result.put("LOTE_SITUACAO", "ERRO");
		    	result.put("SUCESSO", false);
			}
		}
		String numeroLote = "";
		nodeListMensagem = document.getElementsByTagNameNS("*", "NumLote");
		if (nodeListMensagem.getLength() > 0) {
			numeroLote = nodeListMensagem.item(0).getTextContent();
			result.put("NUMERO_LOTE", numeroLote);
		}
		nodeListMensagem = document.getElementsByTagNameNS("*", "CodigoCancelamento");
		if (nodeListMensagem.getLength() > 0) {
			result.put("CANCELAMENTO_CODIGO", nodeListMensagem.item(0).getTextContent());
		}
		// Cancellation data comes from infConfirmacaoCancelamento, or from CancelarNfseResposta
		// when there is none. Sucesso is stored as raw text, and DataHora is converted only when
		// it is non-null, non-empty and differs from the compared literal.
		nodeListMensagem = document.getElementsByTagNameNS("*", "infConfirmacaoCancelamento");
		if (nodeListMensagem.getLength() == 0)
			nodeListMensagem = document.getElementsByTagNameNS("*", "CancelarNfseResposta");
		if (nodeListMensagem.getLength() > 0) {
			result.put("CANCELAMENTO_SUCESSO", Util.getChildValue(nodeListMensagem.item(0), "Sucesso"));
			tempStr = Util.getChildValue(nodeListMensagem.item(0), "DataHora");
			if ((tempStr != null) && (!"0001-01-01T00:00:00".equals(tempStr)) && (!"".equals(tempStr))) {
				result.put("CANCELAMENTO_DATA_HORA", Util.strToDate(tempStr));
			}
		}
		return result;
	}

	/**
	 * The code is the text up to the first space: "E45 CNPJ invalido" gives "E45", and the whole
	 * text goes under MSGn_MENSAGEM. Empty text or a leading space gives an empty code, which the
	 * callers count as an error.
	 */
	private String processaMensagemRetorno(Map<String, Object> pReturn, Node node, int pIndex) {
		String msg = node.getTextContent();
		String codigo = msg.split(" ")[0];
		pReturn.put("MSG" + pIndex + "_CODIGO", codigo);
		pReturn.put("MSG" + pIndex + "_MENSAGEM", msg);
		return codigo;
	}
	
	@Override
	public String consultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String cmc, String protocoloLote) throws Exception {
		// cmc is passed on as the municipal registration and protocoloLote as the protocol. The
		// razaoSocial argument here is not forwarded.
		return consultaSituacaoLoteRPS(cert, cnpj, cmc, protocoloLote);
	}

	@Override
	public String consultaRPS(X509Cert cert, String cnpj, String cmc, int numero, String serie, int tipo) throws Exception {
		return null;
	}
	
	@Override
	public String consultaSituacaoLoteRPS(X509Cert cert, String cnpj, String cmc, String protocoloEnvio) throws Exception {
		// The CNPJ is reduced to digits, and the protocol goes in as given, without escaping. The
		// request is signed in UTF-8 with its root name as the third argument, wrapped as
		// obterCriticaLote, and sent with an empty second argument.
		StringBuilder xml = new StringBuilder();
		xml.append("<pedidoStatusLote>")
		   .append("<CNPJ>")
		   .append(StrUtils.somenteNumeros(cnpj))
		   .append("</CNPJ>")
		   .append("<cLote>")
		   .append(protocoloEnvio)
		   .append("</cLote>")
		   .append("</pedidoStatusLote>");
		
		String xmlSignedLoteRPS = cert.signXML(xml.toString(), "UTF-8", "pedidoStatusLote");
        return cert.callService(getURLWebservice(NFS_CONSULTAR_SITUACAO_LOTE),
                                "",
                                this.prepararMensagem(NFS_CONSULTAR_SITUACAO_LOTE, xmlSignedLoteRPS),
                                this.getXMLEncoding(),
                                this.getSOAPVersion(),
                                this.getSOAPAction(NFS_CONSULTAR_SITUACAO_LOTE));
	}
	
	@Override
	public String enviarLote(X509Cert cert, LoteRPS lote) throws Exception {
		// The getXMLHeader text is put in front of the signed lot XML, and the whole string is
		// escaped into enviarLoteNotas, so the declaration also travels as text.
		String loteXML = this.getXMLHeader() + lote.getXML(true);
		return cert.callService(getURLWebservice(NFS_ENVIAR_LOTE),
                                null,
                                prepararMensagem(NFS_ENVIAR_LOTE, loteXML),
                                this.getXMLEncoding(),
                                this.getSOAPVersion(),
                                this.getSOAPAction(NFS_ENVIAR_LOTE));
	}

	@Override
	public String cancelarNFSe(X509Cert cert, String cnpj, String inscricaoMunicipal, Map<String, Object> partes) throws Exception {
		// PROTOCOLO serves as both the access key and the protocol, and no reason is sent. If the
		// map has no PROTOCOLO key, String.valueOf turns the null into the text "null", and that
		// text is sent.
		return cancelarNFSe(cert, cnpj, inscricaoMunicipal, String.valueOf(partes.get("PROTOCOLO")), String.valueOf(partes.get("PROTOCOLO")), null);
	}

	@Override
	public String cancelarNFSe(X509Cert cert, String cnpj, String inscricaoMunicipal, String chaveAcesso, String protocolo, String motivo) throws Exception {
		// The CNPJ goes in as given, neither reduced to digits nor escaped. The motivo element
		// appears only for a non-empty reason, which is escaped. The XML declaration is part of
		// the string that gets signed.
		StringBuilder xmlPedidoCancelamento = new StringBuilder();
        xmlPedidoCancelamento.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xmlPedidoCancelamento.append("<pedCancelaNFSe versao=\"1.0\">")
                             .append("<CNPJ>")
                             .append(cnpj)
                             .append("</CNPJ>")
                             .append("<chvAcessoNFS-e>")
                             .append(chaveAcesso)
                             .append("</chvAcessoNFS-e>");
        if (!StrUtils.isNullOrEmpty(motivo)) {
            xmlPedidoCancelamento.append("<motivo>");
            xmlPedidoCancelamento.append(Util.escapeXMLString(motivo));
            xmlPedidoCancelamento.append("</motivo>");
        }
        xmlPedidoCancelamento.append("</pedCancelaNFSe>");
        
        // Assina o Pedido de Cancelamento
        String xmlSignedCancelamento = cert.signXML(xmlPedidoCancelamento.toString(), "UTF-8", "pedCancelaNFSe");
        
        // Chama o Webservice de Cancelamento.
        return cert.callService(getURLWebservice(NFS_CANCELAR_NFS),
                                this.getSoapEnvelop(),
                                "",
                                prepararMensagem(NFS_CANCELAR_NFS, xmlSignedCancelamento),
                                this.getXMLEncoding(),
                                this.getSOAPVersion(),
                                this.getSOAPAction(NFS_CANCELAR_NFS));
	}

	@Override
	protected String getSoapEnvelop() {
        return SOAP_EVELOPE_HB;
	}

	public boolean destacaIssRetido() {
		return false;
	}
}
