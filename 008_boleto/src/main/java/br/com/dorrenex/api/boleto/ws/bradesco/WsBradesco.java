/*
 * Registers boletos with the bank's title-registration web service and turns the reply into a
 * result map. init stores the environment flag and the keystore settings that later calls read.
 * incluirBoleto either takes ready JSON or builds the request fields from a generic data map
 * through converterDados. registrarTitulo then signs the JSON with the keystore and sends it,
 * leaving the request and the raw reply in the result map. The reply XML's first return element
 * holds a JSON body whose cdErro decides SUCESSO. alterarBoleto, baixarBoleto and consultarBoleto
 * always throw L2Exception.
 */
package br.com.dorrenex.api.boleto.ws.bradesco;

import br.com.dorrenex.api.boleto.VersionInfo;
import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.ByteArrayInputStream;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WsBradesco extends WsBase implements BancoWS {

    /**
     * Shared by all instances: once checkAuth returns normally in production, later production
     * inits skip the check.
     */
    private static boolean hasAuth = false;
    private static final boolean DEBUG = false;

    /**
     * Filled by init; incluirBoleto and getInfos read these three fields, so init must run first.
     */
    private boolean producao;
    private String keyStorePath;
    private String keyStorePassword;

    public WsBradesco() {
        super("237", "Bradesco");
    }

    /**
     * config must map CERTIFICADO to the keystore path and SENHA to its password, both as Strings,
     * because they are cast directly.
     */
    public void init(boolean producao, Map<String, Object> config, FlowExecutor executor) throws L2Exception, Exception {
        // Outside production, hasAuth is called on every init. In production, checkAuth runs only
        // while the static flag is unset, and the flag is set only after checkAuth returns without
        // throwing.
        if(!producao) Authorization.hasAuth("BOLETO-ONLINE", "BRADESCO", "2025-07-11");
        else if(!hasAuth && producao) {
        	Authorization.checkAuth("BOLETO-ONLINE", "BRADESCO", VersionInfo.BUILD_DATE, "A versão de demonstração não pode ser utilizada no ambiente de produção. v3.6.15 (2025-07-11)");
        	hasAuth = true;
        }
        this.producao = producao;
        this.keyStorePath = (String) config.get("CERTIFICADO");
        this.keyStorePassword = (String) config.get("SENHA");
    }
    
    @Override
    public Map<String, Object> incluirBoleto(String jsonRegistros) throws L2Exception {

    	// Both registration overloads use this path; only its last segment differs between
    	// production and homologation.
    	String uri = "/ibpjregistrotitulows/" + (this.producao ? "registrotitulo" : "registrotitulohomologacao");
    	
        Map<String, Object> ret = new TreeMap<>();
        // Every exception from signing, sending, XML parsing or JSON reading is caught, so the
        // caller always gets the map back. Keys put before the failure, such as _REQUISICAO_JSON,
        // stay in it.
        try {
        	registrarTitulo(keyStorePath, keyStorePassword, uri, jsonRegistros, ret);

            // <soapenv:Envelope><soapenv:Body><ns2:registraBoletoResponse><return>JSON
            String xmlResp = (String)ret.get("_RESPOSTA");

        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	// Rejecting DOCTYPE declarations stops the parser from expanding entities or loading
        	// external definitions named in the response.
        	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	DocumentBuilder db = dbf.newDocumentBuilder();
        	Document doc = db.parse(new ByteArrayInputStream(xmlResp.getBytes()));

        	Node e = doc.getDocumentElement();
        	NodeList list = ((Element)e).getElementsByTagName("return");
        	// Without a return element, nothing beyond the request and the raw reply is set, so
        	// neither SUCESSO nor an error message appears.
        	if(list.getLength() > 0) {
	        	Element el = (Element)list.item(0);
	        	String jsonResp = el.getTextContent();
	        	ret.put("_RESPOSTA_JSON", jsonResp);
    			
        		// The reply's fields are merged into ret itself, so cdErro, msgErro and
        		// nuTituloGerado are read back from the same map that holds the
        		// underscore-prefixed keys.
        		JsonUtils.jsonToMap(jsonResp, ret);
    			// String.valueOf lets both a numeric 0 and the text "0" count as success; a
    			// missing cdErro becomes "null" and is treated as failure.
    			if("0".equals(String.valueOf(ret.get("cdErro")))) {
    				ret.put("SUCESSO", true);
    				ret.put("NOSSO_NUMERO", ret.get("nuTituloGerado"));
    			} else {
    				ret.put("SUCESSO", false);
    				ret.put("ERRO_MENSAGEM", String.valueOf(ret.get("msgErro")));
    			}
        	}
        }catch(Exception ex) {
        	ex.printStackTrace();
        	ret.put("ERRO_MENSAGEM", ex.getMessage());
        }
    	return ret;
    }

    @Override
    public Map<String, Object> incluirBoleto(Map<String, Object> dados) throws L2Exception {
    	
    	// Validation errors from converterDados are thrown as L2Exception before the try block,
    	// unlike failures during sending, which are written into the map.
    	Map<String, Object> params = converterDados(dados);
    	
    	String uri = "/ibpjregistrotitulows/" + (this.producao ? "registrotitulo" : "registrotitulohomologacao");

    	Map<String, Object> ret = new TreeMap<>();
    	try {
        	registrarTitulo(keyStorePath, keyStorePassword, uri, params, ret);
        	
            // <soapenv:Envelope><soapenv:Body><ns2:registraBoletoResponse><return>JSON 
            String xmlResp = (String)ret.get("_RESPOSTA");

        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	DocumentBuilder db = dbf.newDocumentBuilder();
        	Document doc = db.parse(new ByteArrayInputStream(xmlResp.getBytes()));

        	Node e = doc.getDocumentElement();
        	NodeList list = ((Element)e).getElementsByTagName("return");
        	if(list.getLength() > 0) {
	        	Element el = (Element)list.item(0);        	
	        	String jsonResp = el.getTextContent();
	        	ret.put("_RESPOSTA_JSON", jsonResp);
    			
        		JsonUtils.jsonToMap(jsonResp, ret);
    			if("0".equals(String.valueOf(ret.get("cdErro")))) {
    				ret.put("SUCESSO", true);
    				ret.put("NOSSO_NUMERO", ret.get("nuTituloGerado"));
    				
    				// gerarPDF runs only on success and receives both the merged result map and
    				// the caller's original data.
    				gerarPDF(ret, dados, "237", "bradesco");
    				
    			} else {
    				ret.put("SUCESSO", false);
    				String msg = String.valueOf(ret.get("msgErro"));
    				// This overload fills both ERRO_MESSAGE and ERRO_MENSAGEM with the same text,
    				// while the JSON overload fills only ERRO_MENSAGEM.
    				ret.put("ERRO_MESSAGE", msg);
    				ret.put("ERRO_MENSAGEM", msg);
    			}
        	}        	
        }catch(Exception ex) {
        	ex.printStackTrace();
			ret.put("ERRO_MESSAGE", ex.getMessage());
			ret.put("ERRO_MENSAGEM", ex.getLocalizedMessage());
        }
    	return ret;
    }
    
    /**
     * Builds the flat field map that registrarTitulo serialises to JSON. Fixed codes are set
     * first, then values read from dados; optional fields are left out when absent or not
     * positive. Mandatory fields throw L2Exception with the given message through getStringObg.
     */
    private Map<String, Object> converterDados(Map<String, Object> dados) throws L2Exception {

    	Map<String, Object> map = new TreeMap<>();

    	// CPF/CNPJ do beneficiário (14 dígitos): raiz, filial e controle
    	String doc = StrUtils.concatLeft(StrUtils.somenteNumeros(getStringObg(dados, "BENEFICIARIO_DOCUMENTO", "Informe o 'BENEFICIARIO_DOCUMENTO'.")), 14, "0");
    	// A 14-digit CNPJ such as 12345678000195 splits into root 12345678, branch 0001 and
    	// control 95.
    	map.put("nuCPFCNPJ", doc.substring(0, 8));
    	map.put("filialCPFCNPJ", doc.substring(8, 12));
    	map.put("ctrlCPFCNPJ", doc.substring(12));

    	//"cdTipoAcesso": "2",
    	map.put("cdTipoAcesso", "2");

    	map.put("clubBanco", "237");
    	map.put("cdTipoContrato", "48");
    	
    	map.put("idProduto", getStringObg(dados, "CARTEIRA", "Informa a 'CARTEIRA' (EX: '09')."));
    	// The negotiation number is the agency, then seven zeros, then the account number brought
    	// to 7 characters by concatLeft, in that order.
    	map.put("nuNegociacao", getAgencia(dados) + "0000000" + StrUtils.concatLeft(getStringObg(dados, "CONTA_CORRENTE_NUMERO", "Informe o 'CONTA_CORRENTE_NUMERO'."), 7, "0"));
    	map.put("cdBanco", "237");
    	map.put("tpRegistro", "1");
    	
    	Long nossoNumero = getLong(dados, "NOSSO_NUMERO");
    	if(nossoNumero != null && nossoNumero > 0) {
	    	// nuTitulo: enviado somente quando o nosso número é informado
	    	map.put("nuTitulo", String.valueOf(nossoNumero));
    	}

    	map.put("nuCliente", getString(dados, "DOCUMENTO_NUMERO", null));
    	
    	// "dtEmissaoTitulo": "21.03.2012",
    	synchronized(SDF) { map.put("dtEmissaoTitulo", SDF.format(getDate(dados, "DATA_EMISSAO", new Date()))); }
    	
    	// "dtVencimentoTitulo": "21.04.2012",
    	synchronized(SDF) { map.put("dtVencimentoTitulo", SDF.format(getDate(dados, "DATA_VENCIMENTO", null))); }
    	
    	// "tpVencimento": "0",
    	map.put("tpVencimento", "0");
    	
    	// valor sem separador decimal
    	map.put("vlNominalTitulo", getMoeda(dados, "VALOR_BOLETO", null).replace(",", ""));
    	
    	// "cdEspecieTitulo": "02",
    	map.put("cdEspecieTitulo", this.getTipoEspecie(getString(dados, "DOCUMENTO_ESPECIE", null)));
    	
    	
    	// "percentualJuros": "000.00033",
    	Double juros = getDouble(dados, "JUROS_PERCENTUAL_MENSAL", null);
    	if(juros != null && juros > 0d) {
    		// Sent only when positive. formataPercentual drops the decimal point, so 1.5 becomes
    		// 001.50000 and then 00150000.
    		map.put("percentualJuros", formataPercentual(juros));
    	}
    	
    	// "percentualMulta": "000.00000",
    	Double multa = getDouble(dados, "MULTA_PERCENTUAL", null);
    	if(multa != null && multa > 0d) {
    		map.put("percentualMulta", formataPercentual(multa));
    	}

    	// "nomePagador": "NOME e SOBRENOME do cliente",
    	addOpt(map, "nomePagador", dados, "PAGADOR_NOME", 70);

    	// "logradouroPagador": "dados do endereço do cliente",
    	addOpt(map, "logradouroPagador", dados, "PAGADOR_LOGRADOURO", 40);

    	// "nuLogradouroPagador": "número ou complemento do endereço",
    	addOpt(map, "nuLogradouroPagador", dados, "PAGADOR_NUMERO", 10);
    	
    	// "complementoLogradouroPagador": "2º Andar",
    	addOpt(map, "complementoLogradouroPagador", dados, "PAGADOR_COMPLEMENTO", 15);
    	
    	String cep = StrUtils.somenteNumeros(getString(dados, "PAGADOR_CEP", null));
    	// Only a CEP with exactly 8 digits after stripping is sent: "01580-001" becomes 01580 and
    	// 001, and any other length leaves out both fields.
    	if(cep != null && cep.length() == 8) {
        	// cepPagador - Informar os 5 primeiros números do CEP - ex: "01580" 
        	map.put("cepPagador", cep.substring(0, 5));
        	
        	// complementoCepPagador - Informar os 3 números do CEP - ex: "001" 
        	map.put("complementoCepPagador", cep.substring(5));
    	}
    	
    	// bairroPagador - Bairro do cliente
    	addOpt(map, "bairroPagador", dados, "PAGADOR_BAIRRO", 40);

    	// municipioPagador - Município do cliente
    	map.put("municipioPagador", getString(dados, "PAGADOR_MUNICIPIO", null));

    	// ufPagador - UF do cliente - ex: SP
    	map.put("ufPagador", getString(dados, "PAGADOR_UF", null));

    	// "cdIndCpfcnpjPagador": "1",
    	String docPagador = StrUtils.somenteNumeros(getString(dados, "PAGADOR_DOCUMENTO", ""));
    	// Up to 11 digits is sent as code 1 and anything longer as code 2; an empty document also
    	// gets code 1.
    	if(docPagador.length() <= 11) {
    		map.put("cdIndCpfcnpjPagador", "1");
    	} else {
    		map.put("cdIndCpfcnpjPagador", "2");
    	}
    	
    	map.put("nuCpfcnpjPagador", docPagador);
    	
    	addOpt(map, "endEletronicoPagador", dados, "PAGADOR_EMAIL", 70);
    			
    	return map;
    }
    
    /**
     * AGENCIA is used when it is not empty; otherwise AGENCIA_NUMERO is required, and its absence
     * throws L2Exception.
     */
    private String getAgencia(Map<String, Object> dados) throws L2Exception {
    	String agencia = getString(dados, "AGENCIA", null);
		if(!StrUtils.isNullOrEmpty(agencia)) {
			return agencia;
		}
		return getStringObg(dados, "AGENCIA_NUMERO", "Informe a 'AGENCIA_NUMERO'.");
	}
	/**
	 * Copies an optional field only when it is not empty, cutting it to maxlen characters; an
	 * 80-character name becomes its first 70 for nomePagador.
	 */
	private void addOpt(Map<String, Object> params, String campoDst, Map<String, Object> dados, String campoSrc, int maxlen) {
    	String s = getString(dados, campoSrc, null);
    	if(!StrUtils.isNullOrEmpty(s)) {
    		if(s.length() > maxlen) {
    			s = s.substring(0, maxlen);
    		}
    		params.put(campoDst, s);
    	}
    }
    
    /**
     * Does the same as the String overload after serialising the map with JsonUtils.toJson.
     */
    private static void registrarTitulo(String keyStorePath, String keyStorePwd, String uri, Map<String, Object> novo, Map<String, Object> ret) throws Exception {
    	
    	// convertendo para json
    	String json = JsonUtils.toJson(novo);
		ret.put("_REQUISICAO_JSON", json);
    	
        // A new X509CertA1Signer is built from the keystore on every registration, and the store
        // password is passed again to signJson.
        X509CertA1Signer proc = new X509CertA1Signer(keyStorePath, keyStorePwd);
        String jsonAssinado = proc.signJson(json, keyStorePwd);

		// The URL is recorded before sending, so it is in the result even when postSOAP11 throws.
		ret.put("_REQUISICAO_URL", "https://cobranca.bradesconetempresa.b.br" + uri);
		String resp = proc.postSOAP11("https://cobranca.bradesconetempresa.b.br" + uri, jsonAssinado, "UTF-8", null, "");
		ret.put("_RESPOSTA", resp);
    }
    private static void registrarTitulo(String keyStorePath, String keyStorePwd, String uri, String novo, Map<String, Object> ret) throws Exception {
    	
    	// The request is stored before signing, so a failed signature still leaves the JSON in the
    	// caller's map.
    	ret.put("_REQUISICAO_JSON", novo);
    	
        X509CertA1Signer proc = new X509CertA1Signer(keyStorePath, keyStorePwd);
        String jsonAssinado = proc.signJson(novo, keyStorePwd);

		ret.put("_REQUISICAO_URL", "https://cobranca.bradesconetempresa.b.br" + uri);
		String resp = proc.postSOAP11("https://cobranca.bradesconetempresa.b.br" + uri, jsonAssinado, "UTF-8", null, "");
		ret.put("_RESPOSTA", resp);
    }

    @Override
	public Map<String, Object> alterarBoleto(Map<String, Object> dados) throws L2Exception {
		// Only registration is offered; this and the next two operations always throw.
		throw new L2Exception("Não suportado: alterarBoleto (BRADESCO).");
	}

    @Override
	public Map<String, Object> baixarBoleto(Map<String, Object> dados) throws L2Exception {
		throw new L2Exception("Não suportado: baixarBoleto (BRADESCO).");
	}
    
    @Override
	public Map<String, Object> consultarBoleto(Map<String, Object> dados) throws L2Exception {
		throw new L2Exception("Não suportado: consultarBoleto (BRADESCO).");
	}    
    private final static DecimalFormat MOEDA, PERCENTUAL;
	static {
		// US symbols make the decimal separator a dot whatever the default locale is, which
		// formataPercentual relies on when it strips it.
		DecimalFormatSymbols sb = new DecimalFormatSymbols(Locale.US);

		MOEDA = (DecimalFormat)NumberFormat.getInstance();
		MOEDA.setDecimalFormatSymbols(sb);
		MOEDA.applyPattern("#.00");		

		PERCENTUAL = (DecimalFormat)NumberFormat.getInstance();
		PERCENTUAL.applyPattern("000.00000");
		PERCENTUAL.setDecimalFormatSymbols(sb);
	}
	/**
	 * synchronized because PERCENTUAL is a shared DecimalFormat, which is not thread-safe.
	 */
	private static synchronized String formataPercentual(double v) {
		return PERCENTUAL.format(v).replace(".", "");
	}
    @Override
    public Map<String, Object> getInfos() {
    	Map<String, Object> infos = super.getInfos();
    	// Reads the keystore on each call; any failure is reported under CERTIFICADO_ERRO, and the
    	// base infos are still returned.
    	try {
			X509CertA1Signer proc = new X509CertA1Signer(keyStorePath, keyStorePassword);
			
			infos.put("CERTIFICADO_NOME", proc.getCommonName());
			infos.put("CERTIFICADO_DATA_INICIAL", proc.getStartDate());
			infos.put("CERTIFICADO_DATA_EXPIRACAO", proc.getExpirationDate());
			
    	}catch(Exception ex) {
    		infos.put("CERTIFICADO_ERRO", ex.getMessage());
    	}
    	
    	return infos;
    }

    /**
     * Guarded by the synchronized(SDF) blocks in converterDados; it formats day, month and
     * four-digit year separated by dots.
     */
    private final static SimpleDateFormat SDF = new SimpleDateFormat("dd.MM.yyyy");
}
