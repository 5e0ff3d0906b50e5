/*
 * Builds SOAP envelopes to register, change, write off and query bank slips, posts them over HTTP
 * and turns the XML reply into a flat result map. init must run first, because it stores the
 * beneficiary code, the beneficiary document and the agency, reduced to digits, which every
 * request embeds. Each operation builds a DADOS fragment and signs it with getAutenticacao. It
 * then wraps the fragment with buildSoap or buildSoapConsulta, sends it through callWS and parses
 * the reply in checkResposta. Exceptions thrown inside that send-and-parse step are caught and
 * returned in the map under ERRO_MESSAGE and ERRO_MENSAGEM, not rethrown.
 */
package br.com.dorrenex.api.boleto.ws.caixa;

import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.HttpResponse;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds per-instance configuration set by init (codes, document, agency, environment flag), so one
 * instance serves one beneficiary and agency.
 */
public class WsCEF extends WsBase implements BancoWS{
	
	
	/**
	 * Key names that init reads from its parameter map; each is required, and getStringObg fails
	 * with the quoted message when one is absent.
	 */
	public static final String PARAM_BENEFICIARIO_CODIGO = "BENEFICIARIO_CODIGO";
	public static final String PARAM_BENEFICIARIO_DOC = "BENEFICIARIO_DOCUMENTO";
	
	/**
	 * The agency value read under this key is later sent as the UNIDADE header element.
	 */
	public static final String PARAM_UNIDADE = "AGENCIA_NUMERO";
	
	/**
	 * Formats with a dot as the decimal separator and two forced decimals, for example 12.5 as
	 * "12.50" and 0.5 as ".50" because the pattern has no forced integer digit.
	 */
	private static final DecimalFormat MOEDA;
	
	/**
	 * Produces the eight-digit due date that is concatenated into the authentication hash.
	 */
	private static final SimpleDateFormat SDF_ddMMyyyy = new SimpleDateFormat("ddMMyyyy");
	
	/**
	 * Set by init; getAutenticacao checks it to apply the value limit in production.
	 */
	private boolean producao;
	
	private String beneficiarioCodigo;
	
	private String beneficiarioDoc;
	
	/**
	 * Starts true, so isTrial delegates to Authorization.hasAuth unless this flag is cleared.
	 */
	private boolean _isTrial = true;
	
	private String agenciaNumero;
	
	/**
	 * Shared instance whose symbols and pattern are reset on every formatarJuros call, so its
	 * state before that call does not matter.
	 */
	private static final DecimalFormat JUROS_15;
	
	static {
		
		MOEDA = (DecimalFormat)NumberFormat.getInstance();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
		MOEDA.setDecimalFormatSymbols(dfs);
		MOEDA.applyPattern("#.00");
		
		// The static block runs once per class load, so every instance shares these two
		// formatters.
		JUROS_15 = (DecimalFormat)DecimalFormat.getInstance();
		
	}
	
	public void init(boolean producao, Map<String, Object> parametros) throws L2Exception {
		
		// In production, when isTrial() reports false, Authorization.checkAuth runs before any
		// parameter is read, so a failing check throws before fields change.
		if (producao && !isTrial()){
			Authorization.checkAuth("BOLETO-ONLINE", "CAIXA","2019-10-24","A versão de demonstração não pode ser utilizada no ambiente de produção. v1.7.1 (2019-10-24)" );
		}
		
		// somenteNumeros strips punctuation, so a document such as "12.345.678/0001-90" is stored
		// as its 14 digits and is hashed and sent in that form.
		beneficiarioCodigo = StrUtils.somenteNumeros(getStringObg(parametros, PARAM_BENEFICIARIO_CODIGO, "Informe o código do beneficiário '"+PARAM_BENEFICIARIO_CODIGO+"'"));
		
		beneficiarioDoc = StrUtils.somenteNumeros(getStringObg(parametros, PARAM_BENEFICIARIO_DOC, "Informe o CPF ou CNPJ do beneficiário '"+PARAM_BENEFICIARIO_DOC+"'"));
		
		agenciaNumero = StrUtils.somenteNumeros(getStringObg(parametros, PARAM_UNIDADE, "Informe a UNIDADE/AGENCIA de relacionamento '"+PARAM_UNIDADE+"'"));
		
		// Assigned last, so a missing parameter leaves the previous environment flag in place.
		this.producao = producao;
		
	}

	
	/**
	 * Records the outgoing envelope and URL in the caller's result map before sending, so they are
	 * kept even when the request later fails. The SOAPAction header selects the remote operation.
	 * The status code is only printed. The body, or the error stream when the body is null, is
	 * stored under SERVIDOR_RESPOSTA, which checkResposta reads next.
	 */
	private void callWS(String url, String soapAction, String envelopeSOAP, Map<String, Object> respostaMap) throws Exception{
		
		respostaMap.put("_REQUISICAO_SOAP", envelopeSOAP);
		if(DEBUG) System.out.println(envelopeSOAP);
		
		respostaMap.put("_REQUISICAO", envelopeSOAP);
		respostaMap.put("_REQUISICAO_URL", url);
		
		if (DEBUG)System.out.println("URL: "+url);
		
		if (DEBUG)System.out.println(envelopeSOAP);
		
		Map<String, String> headers = new TreeMap<>();
		headers.put("SOAPAction", soapAction);
		HttpResponse resposta = httpRequest(url, "POST", headers, envelopeSOAP);
		
		if (DEBUG)System.out.println("HTTP STATUS CODE: "+resposta.responseCode);
		if (DEBUG)System.out.println("HTTP CHARSET: "+resposta.charset);
		if (DEBUG)System.out.println("HTTP TEXT:\n"+resposta.text);
		if (DEBUG)System.out.println("HTTP ERRO:\n"+resposta.textErr);
		if (DEBUG)System.out.println("HTTP TEXT: **FIM**");
		
		respostaMap.put("SERVIDOR_RESPOSTA", resposta.text != null ? resposta.text : resposta.textErr);
		
	}
	
	/**
	 * Builds the query envelope, which differs from buildSoap by its XML declaration and its
	 * consultation namespace prefix. dadosXML is inserted unescaped, so callers must escape any
	 * values it carries. The operation name appears twice, as OPERACAO in the header and as the
	 * element that wraps the data.
	 */
	private String buildSoapConsulta(String operationName, String dadosXML, String unidade, String autenticacao){
		
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n").
		   append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n").
		   append("xmlns:bol=\"http://caixa.gov.br/sibar/consulta_cobranca_bancaria/boleto\"\r\n").
		   append("xmlns:sib=\"http://caixa.gov.br/sibar\">\r\n").
		   append("<soapenv:Header/>\r\n").
		   append("<soapenv:Body>\r\n").
		   append("<bol:SERVICO_ENTRADA>\r\n").
		   append("<sib:HEADER>\r\n").
		   append("<VERSAO>1.2</VERSAO>\r\n").
		   append("<AUTENTICACAO>").append(autenticacao).append("</AUTENTICACAO>\r\n").
		   append("<USUARIO_SERVICO>SGCBS02P</USUARIO_SERVICO>\r\n").	
		   append("<OPERACAO>").append(operationName).append("</OPERACAO>\r\n").
		   append("<SISTEMA_ORIGEM>SIGCB</SISTEMA_ORIGEM>\r\n");
		
		// UNIDADE is omitted entirely for a null or empty agency, not sent as an empty element.
		if(!StrUtils.isNullOrEmpty(unidade)){
			sb.append("<UNIDADE>").append(unidade).append("</UNIDADE>\r\n");
		}
		
		// A new formatter per call stamps the current local time as 14 digits, year first down to
		// seconds.
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
		sb.append("<DATA_HORA>").append(sdf.format(new java.util.Date())).append("</DATA_HORA>\r\n").
	    append("</sib:HEADER>\r\n").
	    append("<DADOS>\r\n").
	    append("<").append(operationName).append(">\r\n").
	    append(dadosXML).
	    append("</").append(operationName).append(">\r\n").
	    append("</DADOS>\r\n").
	    append("</bol:SERVICO_ENTRADA>\r\n").
	    append("</soapenv:Body>\r\n").
	    append("</soapenv:Envelope>\r\n");
		    
		
		return sb.toString();
	}
	
	

	
	
	/**
	 * Envelope for the maintenance operations (include, change, write off). The header matches
	 * buildSoapConsulta, but the body uses the external maintenance namespace and there is no XML
	 * declaration.
	 */
	private String buildSoap(String operationName, String dadosXML, String unidade, String autenticacao){
		StringBuilder sb = new StringBuilder();
		sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n").
		   append("xmlns:ext=\"http://caixa.gov.br/sibar/manutencao_cobranca_bancaria/boleto/externo\"\r\n").
		   append("xmlns:sib=\"http://caixa.gov.br/sibar\">\r\n").
		   append("<soapenv:Header/>\r\n").
		   append("<soapenv:Body>\r\n").
		   append("<ext:SERVICO_ENTRADA>\r\n").
		   append("<sib:HEADER>\r\n").
		   append("<VERSAO>1.2</VERSAO>\r\n").
		   append("<AUTENTICACAO>").append(autenticacao).append("</AUTENTICACAO>\r\n").
		   append("<USUARIO_SERVICO>SGCBS02P</USUARIO_SERVICO>\r\n").	
		   append("<OPERACAO>").append(operationName).append("</OPERACAO>\r\n").
		   append("<SISTEMA_ORIGEM>SIGCB</SISTEMA_ORIGEM>\r\n");
		if(!StrUtils.isNullOrEmpty(unidade)){
			sb.append("<UNIDADE>").append(unidade).append("</UNIDADE>\r\n");
		}
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
		sb.append("<DATA_HORA>").append(sdf.format(new java.util.Date())).append("</DATA_HORA>\r\n").
		   append("</sib:HEADER>\r\n").
		   append("<DADOS>\r\n").
		   append("<").append(operationName).append(">\r\n").
		   append(dadosXML).
		   append("</").append(operationName).append(">\r\n").
		   append("</DADOS>\r\n").
		   append("</ext:SERVICO_ENTRADA>\r\n").
		   append("</soapenv:Body>\r\n").
		   append("</soapenv:Envelope>\r\n");
		return sb.toString();
	}
	
	/**
	 * A null due date hashes as "00000000". The value text comes from getValor15 with its dots
	 * removed. The beneficiary document is passed through concatLeft to 14 characters with "0", so
	 * an 11-digit CPF gets three leading zeros.
	 */
	private String getAutenticacao(String nossoNumero, Date dtVencimento, Double valor) throws L2Exception{
		//	Hash SHA-256 (Base64) de: código do beneficiário + nosso número
		//	+ vencimento (DDMMAAAA) + valor sem pontos + CPF/CNPJ do beneficiário com 14 dígitos

		String vencimentoStr = (dtVencimento == null) ? "00000000" : SDF_ddMMyyyy.format(dtVencimento);
		// With a production flag and a trial result, any value above 9.99 is rejected before
		// hashing. Write-off and query pass 0.0, so they never hit this limit.
		if (producao && isTrial() && valor != null && valor > 9.99){
			throw new L2Exception("A versão de avaliação só permite boletos com valor abaixo de R$ 10,00.");
		}
		String valorStr = getValor15(valor).replace(".", "");
		String s = beneficiarioCodigo+nossoNumero+vencimentoStr+valorStr+StrUtils.concatLeft(beneficiarioDoc, 14, "0");
		return doHashB64(s);
	}

	/**
	 * When _isTrial is false this returns true without consulting Authorization.
	 */
	private boolean isTrial(){
		if (_isTrial){
			return Authorization.hasAuth("BOLETO-ONLINE", "CAIXA", "2019-10-24");
		} else {
			return true;
		}
	}
	
	/**
	 * Encodes the text as ISO-8859-1 bytes before hashing, so characters outside that charset
	 * change the digest. Any exception yields null, and the StringBuilder then appends it as the
	 * text "null".
	 */
	private static String doHashB64(String dados){
		try {
			MessageDigest MD = MessageDigest.getInstance("SHA-256");
			byte[] HASH = MD.digest(dados.getBytes("ISO8859-1")); //ISO-8859-1
			return Base64.encode(HASH);
		} catch (Exception EX){
			return null;
		}
	}


	public Map<String, Object> incluirBoleto(Map<String, Object> dados) throws L2Exception {
		return incluirAlterarBoleto(dados, "INCLUI_BOLETO", "IncluiBoleto");
	}
	
	/**
	 * Shared by include and change; metodo becomes the OPERACAO and wrapper element, and
	 * soapAction becomes the HTTP header. The value read here feeds only the hash, while the VALOR
	 * tag comes from getMoeda.
	 */
	private Map<String, Object> incluirAlterarBoleto(Map<String, Object> dados, String metodo, String soapAction) throws L2Exception {
		
		Map<String, Object> respostaMap = new TreeMap<>();
		
		String nossoNumero = "";
		
		Date dtVencimento = getDate(dados, "DATA_VENCIMENTO", null);
		
		Double valor = getDouble(dados, "VALOR_BOLETO", 0.0);
		
		StringBuilder dadosXML = new StringBuilder();
		dadosXML.append("<CODIGO_BENEFICIARIO>").append(beneficiarioCodigo).append("</CODIGO_BENEFICIARIO>\n");
		
		//////TITULO
		
		dadosXML.append("<TITULO>\n");
		
		
		// A missing NOSSO_NUMERO becomes 0. The tag carries the bare number, while the hash uses
		// it left-filled to 17 characters, so 1234 is signed as "00000000000001234".
		Long nn = getLong(dados, "NOSSO_NUMERO");
		
		if (nn == null){
			nn = 0L;
		}
		nossoNumero = StrUtils.concatLeft(String.valueOf(nn), 17, "0");
		
		dadosXML.append("<NOSSO_NUMERO>")
		        .append(nn).append("</NOSSO_NUMERO>");
		
		// Free text is escaped here because it is appended directly, not through addTag.
		dadosXML.append("<NUMERO_DOCUMENTO>")
        .append(escapeXml(getString(dados, "DOCUMENTO_NUMERO", ""))).append("</NUMERO_DOCUMENTO>");
		
		addTag(dadosXML, "DATA_VENCIMENTO", getDate(dados, "DATA_VENCIMENTO", null));
		
		addTag(dadosXML, "VALOR", getMoeda(dados, "VALOR_BOLETO", null));

		addTag(dadosXML, "TIPO_ESPECIE", getTipoEspecie(getString(dados, "DOCUMENTO_ESPECIE", null)));
		
		addTag(dadosXML, "FLAG_ACEITE", getString(dados, "ACEITE", "N"));
		
		Date dtEmissao = getDate(dados, "DATA_EMISSAO", null);
		
		// DATA_EMISSAO is sent only when present; an absent issue date leaves out the element.
		if (dtEmissao != null){
			addTag(dadosXML, "DATA_EMISSAO", getDate(dados, "DATA_EMISSAO", null));
		}
		
		
		/////JUROS E MULTA
		
		
		dadosXML.append("<JUROS_MORA>");
		
		Double jurosPercentualMensal = getDouble(dados, "JUROS_PERCENTUAL_MENSAL", null);
		
		// Null and zero interest produce the same exempt block with an explicit zero value. Any
		// other rate is sent as a monthly percentage, so 1 becomes "1.0000".
		if (jurosPercentualMensal == null){
			addTag(dadosXML, "TIPO", "ISENTO");
			addTag(dadosXML, "VALOR", "0000000000000.00");
		} else if (jurosPercentualMensal == 0.0) {
			addTag(dadosXML, "TIPO", "ISENTO");
			addTag(dadosXML, "VALOR", "0000000000000.00");
		} else {
			addTag(dadosXML, "TIPO", "TAXA_MENSAL");
			addTag(dadosXML, "PERCENTUAL", formatarJuros(jurosPercentualMensal));
		}
		
		dadosXML.append("</JUROS_MORA>\n");
		
		
		dadosXML.append("<POS_VENCIMENTO>\n");
		
		// Every slip is sent with the same fixed after-due rule: action DEVOLVER after 90 days.
		addTag(dadosXML, "ACAO", "DEVOLVER");
		addTag(dadosXML, "NUMERO_DIAS", "90");
		
		dadosXML.append("</POS_VENCIMENTO>\n");
		
		addTag(dadosXML, "CODIGO_MOEDA", "9");
		
		dadosXML.append("\n<PAGADOR>\n");
		
		// The digit count chooses the payer type. "123.456.789-09" has 11 digits and is sent as
		// CPF with NOME, while a 14-digit number goes as CNPJ with RAZAO_SOCIAL. An empty document
		// is sent as an empty CPF.
		String docCpfCnpj = StrUtils.somenteNumeros(getString(dados, "PAGADOR_DOCUMENTO", ""));
		if (docCpfCnpj.length() <= 11){
			addTag(dadosXML, "CPF", docCpfCnpj);
			addTag(dadosXML, "NOME", getString(dados, "PAGADOR_NOME", null));
		} else {
			addTag(dadosXML, "CNPJ", docCpfCnpj);
			addTag(dadosXML, "RAZAO_SOCIAL", getString(dados, "PAGADOR_NOME", null));
		}
		
		dadosXML.append("<ENDERECO>\n");
		addTag(dadosXML, "LOGRADOURO", getString(dados, "PAGADOR_LOGRADOURO", null));
		addTag(dadosXML, "BAIRRO", getString(dados, "PAGADOR_BAIRRO", null));
		addTag(dadosXML, "CIDADE", getString(dados, "PAGADOR_MUNICIPIO", null));
		addTag(dadosXML, "UF", getString(dados, "PAGADOR_UF", null));
		addTag(dadosXML, "CEP", StrUtils.somenteNumeros(getString(dados, "PAGADOR_CEP", null)));
		dadosXML.append("</ENDERECO>\n");
		
		dadosXML.append("</PAGADOR>\n");
		
		
		dadosXML.append("<MULTA>\n");
		
		// The fine date is always the due date. A missing or zero percentage sends VALOR 0.00, and
		// any other value is formatted like interest, so 2 becomes "2.0000".
		addTag(dadosXML, "DATA", getDate(dados, "DATA_VENCIMENTO", null));
		
		Double multaPercentual = getDouble(dados, "MULTA_PERCENTUAL", null);
		if (multaPercentual == null || multaPercentual == 0){
			addTag(dadosXML, "VALOR", "0.00");
		} else {
			addTag(dadosXML, "PERCENTUAL", formatarJuros(multaPercentual));
		}
		
		dadosXML.append("</MULTA>\n");
		
		dadosXML.append("</TITULO>\n");
		
		/////////FICHA DE COMPENSAÇÃO
		
		
		String instrucoes = getString(dados, "INSTRUCOES", null);
		// FICHA_COMPENSACAO is built only when instructions exist, so the inner check at the next
		// test always passes.
		if (!StrUtils.isNullOrEmpty(instrucoes)){
			
			dadosXML.append("<FICHA_COMPENSACAO>\n");
			
			if (!StrUtils.isNullOrEmpty(instrucoes)){
				
				int qtdMsgs = 0;
				dadosXML.append("<MENSAGENS>");
				
				// Lines are split on "\n", blank or whitespace-only lines are skipped, and at most
				// two are sent. "A\n\nB\nC" yields A and B. The trimmed text serves only the blank
				// test, so the untrimmed line is what addTag writes.
				String[] mensagens = instrucoes.split("\n");
				for(String mensagem :  mensagens){
					
					String msg = mensagem.trim();
					
					if (!StrUtils.isNullOrEmpty(msg)){
						addTag(dadosXML, "MENSAGEM", mensagem);
						qtdMsgs++;
					}
					
					if (qtdMsgs == 2){
						break;
					}
					
				}
				
				dadosXML.append("</MENSAGENS>\n");
				
			}
			
			
			dadosXML.append("</FICHA_COMPENSACAO>\n");
			
		}
		
		
		
		try {
			
			// Signing happens inside the try, so the trial value limit and any hashing failure
			// come back in the map, not as a thrown L2Exception.
			String url = "https://barramento.caixa.gov.br/sibar/ManutencaoCobrancaBancaria/Boleto/Externo";
			String conteudo = dadosXML.toString();
			String envelopeSOAP = buildSoap(metodo, conteudo, agenciaNumero, getAutenticacao(nossoNumero, dtVencimento, valor));
			callWS(url, soapAction, envelopeSOAP, respostaMap);
			
			checkResposta(respostaMap);
			
			
		} catch (Exception ex){
			ex.printStackTrace();
			respostaMap.put("ERRO_MESSAGE", ex.getMessage()); 
			respostaMap.put("ERRO_MENSAGEM", ex.getLocalizedMessage()); 
		}
		
		return respostaMap;
	}
	
	
	/**
	 * Reads the first DADOS element of the reply. If its first child is not CONTROLE_NEGOCIAL, its
	 * children are copied into the map by element name. Otherwise the whole DADOS text goes to
	 * ERRO_MENSAGEM and SUCESSO is set to false. A reply without DADOS, such as a SOAP fault, puts
	 * its whole text in ERRO_MENSAGEM the same way.
	 */
	private void checkResposta(Map<String, Object> respostaMap) throws ParserConfigurationException, SAXException, IOException{
		
		// getBytes uses the platform default charset, and a null reply makes this throw, which the
		// caller records as an error.
		String resposta = (String)respostaMap.get("SERVIDOR_RESPOSTA");
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// a resposta vem do servidor remoto: não processa DOCTYPE nem entidades externas
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Combined with the DOCTYPE ban on the previous line, entity references in the reply are
		// not expanded while parsing.
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new ByteArrayInputStream(resposta.getBytes()));
		
		// getElementsByTagName searches all descendants in document order, so the first DADOS wins
		// wherever it is nested.
		NodeList itens = doc.getDocumentElement().getElementsByTagName("DADOS");
		if (itens.getLength() > 0){
			
			Node dadosNode = itens.item(0);
			Node topNode = dadosNode.getFirstChild();
			// Skips whitespace and other non-element nodes to reach the first real child element
			// of DADOS.
			while (topNode != null && topNode.getNodeType() != Node.ELEMENT_NODE){
				topNode = topNode.getNextSibling();
			}
			
			if (!"CONTROLE_NEGOCIAL".equals(topNode.getNodeName())){ //SUCESSO
				NodeList nList = topNode.getChildNodes();
				for (int idx = 0; idx < nList.getLength(); idx++){
					Node n = nList.item(idx);
					String nodeName = n.getNodeName();
					// URL is stored as BOLETO_URL. Whitespace text nodes between the children are
					// also copied, under the key "#text". This success path sets no SUCESSO entry.
					if ("URL".equalsIgnoreCase(nodeName)){ nodeName = "BOLETO_URL"; }
					respostaMap.put(nodeName, n.getTextContent());
				}
				return;
			}
			
			String respostaTxt = dadosNode.getTextContent();
			respostaMap.put("ERRO_MENSAGEM", respostaTxt);

			respostaMap.put("SUCESSO", false);
			
			return;
			
		}
		
		respostaMap.put("ERRO_MENSAGEM", doc.getDocumentElement().getTextContent());
		respostaMap.put("SUCESSO", false);
		
	}
	
	/**
	 * Rounds to four decimals with a dot separator using DecimalFormat's default half-even
	 * rounding, so 1.23456 gives "1.2346" and 0.5 gives "0.5000".
	 */
	private String formatarJuros(Double valor){
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
		JUROS_15.setDecimalFormatSymbols(dfs);
		JUROS_15.applyPattern("0.0000");
		String s = JUROS_15.format(valor);
		return s;
	}

	/**
	 * The date is written as yyyy-MM-dd through DateUtils, then escaped like any other string.
	 */
	private void addTag(StringBuilder dadosXML, String tag, java.util.Date date) {
		addTag(dadosXML, tag, DateUtils.format(date, "yyyy-MM-dd"));
	}
	
	
	/**
	 * A null value still emits an empty element, for example <UF></UF>. No newline is added, so
	 * consecutive tags run together on one line.
	 */
	private void addTag(StringBuilder dadosXML, String tag, String value) {
		dadosXML.append("<").append(tag).append(">")
		.append(value == null ? "" : escapeXml(value))
		.append("</").append(tag).append(">");
	}

	/**
	 * Escapes the five XML special characters so caller text cannot break the envelope, e.g. "A&B"
	 * becomes "A&amp;B". null stays null.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// Sized to the input length; replacements only grow the builder beyond that.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public Map<String, Object> alterarBoleto(Map<String, Object> dadosO) throws L2Exception {
		return incluirAlterarBoleto(dadosO, "ALTERA_BOLETO","AlteraBoleto");
	}

	/**
	 * NOSSO_NUMERO is required here. The escaped text goes in the tag, while the raw text,
	 * left-filled to 17 characters, is hashed with a "00000000" date and a zero value.
	 */
	public Map<String, Object> baixarBoleto(Map<String, Object> dados) throws L2Exception {
		
		Map<String, Object> respostaMap = new TreeMap<String, Object>();
		
		String nossoNumeroInformado = getStringObg(dados, "NOSSO_NUMERO", "Informe o nosso número 'NOSSO_NUMERO'.");
		String nossoNumero = escapeXml(nossoNumeroInformado);

		
		StringBuilder dadosXML = new StringBuilder();
		dadosXML.append("<CODIGO_BENEFICIARIO>").append(beneficiarioCodigo).append("</CODIGO_BENEFICIARIO>");
		dadosXML.append("<NOSSO_NUMERO>").append(nossoNumero).append("</NOSSO_NUMERO>");
		
		
		String conteudo = dadosXML.toString();

		
		try {
			
			String url = "https://barramento.caixa.gov.br/sibar/ManutencaoCobrancaBancaria/Boleto/Externo";
			String envelopeSOAP = buildSoap("BAIXA_BOLETO", conteudo, agenciaNumero, getAutenticacao(StrUtils.concatLeft(nossoNumeroInformado, 17, "0"), null, 0.0));
			callWS(url, "BaixaBoleto", envelopeSOAP, respostaMap);
			
			checkResposta(respostaMap);
			
		} catch (Exception ex){
			ex.printStackTrace();
			respostaMap.put("ERRO_MESSAGE", ex.getMessage()); 
			respostaMap.put("ERRO_MENSAGEM", ex.getLocalizedMessage()); 
		}
		
		return respostaMap;
		
	}

	/**
	 * Unlike write-off, a missing NOSSO_NUMERO defaults to empty text. The query uses its own
	 * endpoint, envelope builder and SOAPAction, but the same signing and reply parsing as the
	 * other operations.
	 */
	public Map<String, Object> consultarBoleto(Map<String, Object> dados) throws L2Exception {

		Map<String, Object> respostaMap = new TreeMap<>();
		
		String nossoNumeroInformado = getString(dados, "NOSSO_NUMERO","");
		String nossoNumero = escapeXml(nossoNumeroInformado);
		
		StringBuilder dadosXML = new StringBuilder();
		dadosXML.append("<CODIGO_BENEFICIARIO>").append(beneficiarioCodigo).append("</CODIGO_BENEFICIARIO>");
		dadosXML.append("<NOSSO_NUMERO>").append(nossoNumero).append("</NOSSO_NUMERO>");
		
		
		try {
			
			String url = "https://barramento.caixa.gov.br/sibar/ConsultaCobrancaBancaria/Boleto";
			
			String conteudo = dadosXML.toString();
			String envelopeSOAP = buildSoapConsulta("CONSULTA_BOLETO", conteudo, agenciaNumero,getAutenticacao(StrUtils.concatLeft(nossoNumeroInformado, 17, "0"), null, 0.0));
			
			callWS(url, "http://caixa.gov.br/sibar/consulta_cobranca_bancaria/boleto/NewOperation", envelopeSOAP, respostaMap);
			
			checkResposta(respostaMap);
			
		} catch (Exception ex){
			ex.printStackTrace();
			respostaMap.put("ERRO_MESSAGE", ex.getMessage()); 
			respostaMap.put("ERRO_MENSAGEM", ex.getLocalizedMessage()); 
		}
		
		return respostaMap;
		
	}
	
	/**
	 * Replaces the base formatting for VALOR_BOLETO. A present key must hold a Number, so other
	 * types throw ClassCastException and a null value throws NullPointerException. An absent key
	 * passes defValue on to BRUtils.formatarNumero. Any comma in the two-decimal result becomes a
	 * dot.
	 */
	@Override
	protected String getMoeda(Map<String, Object> dados, String key, Double defValue) {
		Double v;
		if (dados.containsKey(key)){
			v = ((Number)dados.get(key)).doubleValue();
		} else {
			v = defValue;
		}
		return BRUtils.formatarNumero(v, 2).replace(",", ".");
	}
	
}
