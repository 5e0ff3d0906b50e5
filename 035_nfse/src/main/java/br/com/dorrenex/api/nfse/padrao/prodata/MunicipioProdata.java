/*
 * Configures one municipality of this standard on top of the ABRASF 2 base. It picks the
 * homologation or production endpoint given at construction, maps operation codes to SOAP 1.1
 * actions and to request wrappers, and turns replies into a sorted map of output values.
 * prepararMensagem escapes the payload into nfseDadosMsg after an empty nfseCabecMsg, and
 * getSoapEnvelop supplies the envelope with an @@BODY@@ marker. processarMensagemRetorno reads
 * return messages, issued NFS-e, protocol, receipt time, lot number and status into keys such as
 * MSG1_CODIGO, NFS1_NUMERO and QTD_MENSAGENS. Lot status and RPS queries throw an exception.
 */
package br.com.dorrenex.api.nfse.padrao.prodata;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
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
import org.xml.sax.SAXException;

public class MunicipioProdata extends MunicipioABRASF2 {

	/**
	 * Empty header element placed before nfseDadosMsg in every request built by prepararMensagem.
	 */
	private static final String NFSE_CABEC_MSG = "<nfseCabecMsg></nfseCabecMsg>";
	
	/**
	 * Endpoint URLs may arrive null or empty; they are only checked when getURLWebservice reads
	 * them.
	 */
	private String HOMOLOGACAO;
	private String PRODUCAO;
	
	public MunicipioProdata(int codigo, String webServiceHomologacao, String webServiceProducao) {

		super(codigo);
		
		HOMOLOGACAO = webServiceHomologacao;
		PRODUCAO = webServiceProducao;
	}
	
	@Override
	public String getIdAttribute() {
		
		return "Id"; 
	}
	
	@Override
	public String getSOAPAction(int pOperacao) {

		// Values are wrapped in double quotes, as a SOAP 1.1 SOAPAction header carries a quoted
		// URI; codes without a case get an empty string.
		switch (pOperacao) {
			case NFS_ENVIAR_LOTE:					
				return "\"http://services.nfse/RecepcionarLoteRps\"";
			case NFS_CONSULTAR_NFS_POR_RPS:					
				return "\"http://services.nfse/ConsultarNfseRps\"";
			case NFS_CONSULTAR_LOTE:					
				return "\"http://services.nfse/ConsultarLoteRps\"";
			case NFS_ENVIAR_LOTE_SINCRONO:					
				return "\"http://services.nfse/RecepcionarLoteRpsSincrono\"";
			case NFS_GERAR_NFSE:					
				return "\"http://services.nfse/GerarNfse\"";
			case NFS_CANCELAR_NFS:					
				return "\"http://services.nfse/CancelarNfse\"";
			default:
				return "";
		}
	}
	
	@Override
	public String getSOAPVersion() {

		return "1.1";
	}
	
	@Override
	public String fixXML(String pXML) {

		// Only the two exact spellings utf-8 and UTF-8 are rewritten; other spellings or a
		// single-quoted declaration pass through unchanged, and only the declaration text changes.
		return pXML.replace("encoding=\"utf-8\"", "encoding=\"iso-8859-1\"").replace("encoding=\"UTF-8\"", "encoding=\"iso-8859-1\"");
	}
	
	@Override
	public String getABRASFNS() {

		return "http://www.abrasf.org.br/nfse.xsd";
	}
	
	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		
		return new LoteRPSProdata(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	@Override
	protected String processaMensagemRetorno(Map<String, Object> parParametrosSaida, NodeList pMensagemRetorno, int parSeq) {
		
		String lRetorno = "";
		
		for (int posMsg = 0; posMsg < pMensagemRetorno.getLength(); posMsg++) {
			
			String lTag = pMensagemRetorno.item(posMsg).getNodeName();
			String lValor = pMensagemRetorno.item(posMsg).getTextContent();
			
			if (lTag.equals("Codigo")) {
				
				parParametrosSaida.put("MSG" + parSeq + "_CODIGO", lValor);
				lRetorno = lValor;
			} else if (lTag.equals("Mensagem")) {
				
				parParametrosSaida.put("MSG" + parSeq + "_MENSAGEM", lValor);
			} else if (lTag.equals("Correcao")) {
				
				parParametrosSaida.put("MSG" + parSeq + "_CORRECAO", lValor);
			}
		}
		
        return lRetorno;
	}
	
	@Override
	public Map<String, Object> processarMensagemRetorno(String parRetornoWS) throws DOMException, ParseException, TransformerException, ParserConfigurationException, SAXException, IOException {
		
		// Parsing works on the text returned by getResponseText, not on the raw reply.
		parRetornoWS = getResponseText(parRetornoWS);
		
		// TreeMap keeps keys in string order, so MSG10_CODIGO sorts before MSG2_CODIGO.
		Map<String, Object> lParametrosSaida = new TreeMap<String, Object>();
        
        DocumentBuilderFactory lBuilderFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the "*" namespace lookups and for getLocalName below,
        // which would otherwise return null.
        lBuilderFactory.setNamespaceAware(true);
        // Any DOCTYPE in the reply makes parse throw a SAXException.
        lBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder lDocumentBuilder = lBuilderFactory.newDocumentBuilder();
        Document lDocument = lDocumentBuilder.parse(new ByteArrayInputStream(parRetornoWS.getBytes("UTF-8")));
        // Removing whitespace-only text nodes lets the positional item(0), item(1)... reads below
        // land on elements rather than on indentation.
        DomUtil.removeEmptyTextRecursive(lDocument);

    	String lRetorno = "";

        int lQtdAlerta = 0;
        int lQtdErro = 0;
        int lQtdMensagens = 0;
        
        // Only the first ListaMensagemRetorno in the document is read.
        NodeList lListaMensagemRetorno = lDocument.getElementsByTagNameNS("*", "ListaMensagemRetorno");
    	if (lListaMensagemRetorno.getLength() > 0) {

    		NodeList lMensagemRetorno = lListaMensagemRetorno.item(0).getChildNodes();    		
    		int qtdMsgs = lMensagemRetorno.getLength();
    		// Offset for the message sequence; empty nodes are skipped without consuming a number
    		int qtdErros = 1;
    		
    		for (int posMsg = 0; posMsg < qtdMsgs; posMsg++) {
    			
    			NodeList msg = lMensagemRetorno.item(posMsg).getChildNodes();
    			
    			// Example: children [empty, m1, m2] give qtdErros 0 after the empty node, so m1
    			// becomes MSG1 and m2 becomes MSG2.
    			if (lMensagemRetorno.item(posMsg).hasChildNodes()) {
    				
    				lRetorno = processaMensagemRetorno(lParametrosSaida, msg, posMsg + qtdErros);
    				// Codes beginning with "A" count as alerts; every other code, including "",
    				// counts as an error.
    				if (lRetorno.startsWith("A")) {	
    					
    					lQtdAlerta++;
    				} else {
    					
    					lQtdErro++;
    				}
    			} else {
    				qtdErros--;
    			}
    		}
    		
    		lQtdMensagens = lQtdErro + lQtdAlerta;
    	}
    	
        NodeList lMensagemRetorno = lDocument.getElementsByTagNameNS("*", "MensagemRetorno");
    	// Only the first match is checked, and it is taken only when its parent is not a
    	// ListaMensagemRetorno, so list messages are not counted twice.
    	if (lMensagemRetorno.getLength() > 0 && !"ListaMensagemRetorno".equals(lMensagemRetorno.item(0).getParentNode().getLocalName())) {
    		
    		lMensagemRetorno = lMensagemRetorno.item(0).getChildNodes();	    		
    		// Numbering continues after the list: with two list messages, this one is stored as
    		// MSG3.
    		lQtdMensagens++;		
    		lRetorno = processaMensagemRetorno(lParametrosSaida, lMensagemRetorno, lQtdMensagens);
    		
    		if (lRetorno.startsWith("A")) {	
    		
    			lQtdAlerta++;
    		} else {
    			
    			lQtdErro++;
    		}    		
    	}    	
    	
        // Counts are stored as Integer values, even when zero.
        lParametrosSaida.put("QTD_MENSAGENS", lQtdMensagens);
    	lParametrosSaida.put("QTD_MENSAGENS_ERRO", lQtdErro);
    	lParametrosSaida.put("QTD_MENSAGENS_ALERTA", lQtdAlerta);
        
        NodeList lNFSE = lDocument.getElementsByTagNameNS("*", "CompNfse");
        int qtdNFS = lNFSE.getLength();
        
        for (int posNFSe = 0; posNFSe < qtdNFS; posNFSe++) {

        	// Takes the first child of CompNfse and then that child's first child, whose children
        	// are read by position.
        	Node lTag = lNFSE.item(posNFSe).getFirstChild();
        	Node lNFS = lTag.getFirstChild();
        	
        	// Sequence is 1-based, so the third CompNfse fills NFS3_ keys.
        	int seq = posNFSe + 1; 
        	
        	// Position 0 is read as the number, 1 as the verification code, 2 as the issue date
        	// and 3 as the RPS identification; a missing child makes item() return null and the
        	// getTextContent call throws a NullPointerException.
        	NodeList lNFSEValues = lNFS.getChildNodes();
        	lParametrosSaida.put("NFS" + seq + "_NUMERO", lNFSEValues.item(0).getTextContent());
        	lParametrosSaida.put("NFS" + seq + "_CODIGO_VERIFICACAO", lNFSEValues.item(1).getTextContent());
        	lParametrosSaida.put("NFS" + seq + "_DH_EMISSAO", Util.strToDate(lNFSEValues.item(2).getTextContent()));

        	NodeList lNFSERPS = lNFSEValues.item(3).getChildNodes();
        	lParametrosSaida.put("NFS" + seq + "_RPS_NUMERO", lNFSERPS.item(0).getTextContent());
        	lParametrosSaida.put("NFS" + seq + "_RPS_SERIE", lNFSERPS.item(1).getTextContent());
        	lParametrosSaida.put("NFS" + seq + "_RPS_TIPO", lNFSERPS.item(2).getTextContent());
        	
        	// The stored XML is the serialized first child of CompNfse, not the CompNfse element
        	// itself.
        	String lXML = Util.xmlToString(lTag);	        	
         	lParametrosSaida.put("NFS" + seq + "_XML", lXML);	        	
        }
        
        lParametrosSaida.put("QTD_NFS", qtdNFS);
        
        String lProtocolo = ""; 
    	// PROTOCOLO is always stored, as "" when no Protocolo element exists; the first match
    	// anywhere in the document wins.
    	NodeList pProtocolo = lDocument.getElementsByTagNameNS("*", "Protocolo");
    	if (pProtocolo.getLength() > 0) {
    		
    		lProtocolo = pProtocolo.item(0).getTextContent();
    	}
    	lParametrosSaida.put("PROTOCOLO", lProtocolo);
    	
        String lDHRecebimento = ""; 
    	NodeList pDataRecebimento = lDocument.getElementsByTagNameNS("*", "DataRecebimento");
    	if (pDataRecebimento.getLength() > 0) {
    		
    		lDHRecebimento = pDataRecebimento.item(0).getTextContent();
    		// An empty value or 0001-01-01T00:00:00 leaves DATA_RECEBIMENTO out of the map rather
    		// than storing that date.
    		if (!lDHRecebimento.equals("0001-01-01T00:00:00") && !lDHRecebimento.equals("")) {
    			
	    		Date dataHora = Util.strToDate(lDHRecebimento);
	    		lParametrosSaida.put("DATA_RECEBIMENTO", dataHora);
    		}
    	}
    	
        String lNumeroLote = ""; 
    	NodeList pNumeroLote = lDocument.getElementsByTagNameNS("*", "NumeroLote");
    	// Unlike PROTOCOLO, NUMERO_LOTE and SITUACAO are only added when their element is present.
    	if (pNumeroLote.getLength() > 0) {
    		
    		lNumeroLote = pNumeroLote.item(0).getTextContent();
    		lParametrosSaida.put("NUMERO_LOTE", lNumeroLote);
    	}
    	
        String lSituacao = ""; 
    	NodeList pSituacao = lDocument.getElementsByTagNameNS("*", "Situacao");
    	if (pSituacao.getLength() > 0) {
    		
    		lSituacao = pSituacao.item(0).getTextContent();
    		lParametrosSaida.put("SITUACAO", lSituacao);
    	}
    	
		return lParametrosSaida;
	}
	
	@Override
	protected boolean getAssinarXMLEnvio(String parMetodo) {
	
		// Answers false whatever the method name.
		return false;
	}
	
	@Override
	protected String getXMLconsultaRPS(X509Cert pX509Cert, String cnpj, String inscricaoMunicipal, int RPSNumero, String RPSSerie, int RPSTipo) throws Exception {
		
		// Always throws, so callers asking for this operation get an exception.
		throw new Exception("M\ufffdtodo n\ufffdo suportado.");
	}
	
	@Override
	public String getXMLconsultaSituacaoLoteRPS(X509Cert pX509Cert, String cnpj, String inscricaoMunicipal, String protocolo) throws Exception {
		
		throw new Exception("M\ufffdtodo n\ufffdo suportado.");
	};

	@Override
	public String consultaSituacaoLoteRPS(X509Cert pX509Cert, String cnpj, String inscricaoMunicipal, String protocolo) throws Exception {
		
		throw new Exception("M\ufffdtodo n\ufffdo suportado.");
	};

	@Override
	protected String signXML(X509Cert parCert, String pXML, String pIdValue) throws Exception {
		
		// Signs with the encoding from getXMLEncoding and the Id value it is given.
		return parCert.signXML(pXML, getXMLEncoding(), pIdValue);
	}
	
	@Override
	protected boolean includeSignatureId() {

		return true;
	}
	
	@Override
	public String getURLWebservice(int parWebService) throws Exception {
		
		// parWebService is ignored, so every operation uses the same URL for the selected
		// environment.
		String url = (getAmbienteProducao() ? PRODUCAO : HOMOLOGACAO);
		
		// A null or empty URL raises L2Exception, whose message depends on which environment is
		// selected.
		if (StrUtils.isNullOrEmpty(url)) {
			
			throw new L2Exception("Ambiente de " + (getAmbienteProducao() ? "PRODU\ufffd\ufffdO" : "HOMOLOGA\ufffd\ufffdO") + " N\ufffdO configurado.");
		}
		
		return url;
	}
	
	@Override
	public String prepararMensagem(int parWebService, String parMensagem) {
		
		String lRetorno = "";
		switch (parWebService) {
			case NFS_ENVIAR_LOTE:			
				// Only the lot-sending request prepends a UTF-8 XML declaration before escaping;
				// the payload is escaped so it travels as text inside nfseDadosMsg rather than as
				// nested elements.
				lRetorno = "<ser:RecepcionarLoteRpsRequest xmlns:ser=\"http://services.nfse\">" + NFSE_CABEC_MSG + "<nfseDadosMsg>" + Util.escapeXMLString("<?xml version='1.0' encoding='UTF-8'?>" + parMensagem) + "</nfseDadosMsg>" + "</ser:RecepcionarLoteRpsRequest>";
				break;
			case NFS_CONSULTAR_LOTE:			
				lRetorno = "<ser:ConsultarLoteRpsRequest xmlns:ser=\"http://services.nfse\">" + NFSE_CABEC_MSG + "<nfseDadosMsg>" + Util.escapeXMLString(parMensagem) + "</nfseDadosMsg>" + "</ser:ConsultarLoteRpsRequest>";
				break;
			case NFS_GERAR_NFSE:			
				lRetorno = "<ser:GerarNfseRequest xmlns:ser=\"http://services.nfse\">" + NFSE_CABEC_MSG + "<nfseDadosMsg>" + Util.escapeXMLString(parMensagem) + "</nfseDadosMsg>" + "</ser:GerarNfseRequest>";
			    break;
			case NFS_CANCELAR_NFS:			
				lRetorno = "<ser:CancelarNfseRequest xmlns:ser=\"http://services.nfse\">" + NFSE_CABEC_MSG + "<nfseDadosMsg>" + Util.escapeXMLString(parMensagem) + "</nfseDadosMsg>" + "</ser:CancelarNfseRequest>";
				break;
			case NFS_ENVIAR_LOTE_SINCRONO:			
				lRetorno = "<ser:RecepcionarLoteRpsSincronoRequest xmlns:ser=\"http://services.nfse\">" + NFSE_CABEC_MSG + "<nfseDadosMsg>" + Util.escapeXMLString(parMensagem) + "</nfseDadosMsg>" + "</ser:RecepcionarLoteRpsSincronoRequest>";
				break;
		}
		
		return lRetorno;
	}
	
	@Override
	public String getVersaoDados() {
		
		return "2.01";
	}
	
	@Override
	protected String getSoapEnvelop() {
		
		// @@BODY@@ sits inside soapenv:Body and marks where the request body goes.
		return "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<soapenv:Header/><soapenv:Body>@@BODY@@</soapenv:Body></soapenv:Envelope>";
	}
}
