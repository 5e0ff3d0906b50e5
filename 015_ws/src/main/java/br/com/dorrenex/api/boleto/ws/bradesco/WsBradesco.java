/*
 * Registers boletos with Bradesco's online registration web service; it is the only operation
 * here, and alteration, write-off and query throw. init stores the environment flag and keystore
 * path and password, and must run before incluirBoleto. incluirBoleto maps the caller's keys to
 * the bank's JSON fields in converterDados, then passes them to registrarTitulo. registrarTitulo
 * signs the JSON with the certificate and posts it as SOAP. incluirBoleto then extracts the JSON
 * inside the SOAP return and turns cdErro into SUCESSO and error keys in one result map.
 */
package br.com.dorrenex.api.boleto.ws.bradesco;

import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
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
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WsBradesco extends WsBase implements BancoWS {

	/**
	 * Static, so it is shared by every instance: once one production init passes checkAuth, later
	 * production inits skip the check.
	 */
	private static boolean __hasAuth = false;
	private static final boolean DEBUG = false;
	
	/**
	 * With US symbols and "#.00", 1234.5 formats as "1234.50" and 0.5 as ".50".
	 */
	private static final DecimalFormat MOEDA;
	/**
	 * Three integer and five fraction digits with a dot; formataPercentual strips the dot to get
	 * the bank's fixed-width field.
	 */
	private static final DecimalFormat PERCENTUAL;
	
	private boolean producao;
	private String keyStorePath;
	private String keyStorePassword;
	/**
	 * SimpleDateFormat is not thread-safe, so every use below synchronizes on this shared
	 * instance.
	 */
	private static final SimpleDateFormat SDF;

	static {
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
		MOEDA = (DecimalFormat) NumberFormat.getInstance();
		MOEDA.setDecimalFormatSymbols(dfs);
		MOEDA.applyPattern("#.00");

		PERCENTUAL = (DecimalFormat) NumberFormat.getInstance();
		PERCENTUAL.applyPattern("000.00000");
		PERCENTUAL.setDecimalFormatSymbols(dfs);

		SDF = new SimpleDateFormat("dd.MM.yyyy");
	}
	
	@Override	
	public void init(final boolean producao, final Map<String, Object> parametros) throws L2Exception {
		// The check runs only in production and only until it first succeeds; homologation never
		// calls it.
		if (!(__hasAuth || !producao)) {
        	Authorization.checkAuth("BOLETO-ONLINE", "BRADESCO",
        			"2019-10-24",
        			"A versão de demonstração não pode ser utilizada no ambiente de produção. v1.7.1 (2019-10-24)");
        	__hasAuth = true;
        }
		
		this.producao = producao;
		keyStorePath = (String) parametros.get("CERTIFICADO");
		keyStorePassword = (String) parametros.get("SENHA");
	}
	
	@Override
	public Map<String, Object> incluirBoleto(final Map<String, Object> dados) throws L2Exception {
		// Called outside the try, so missing mandatory fields propagate as L2Exception instead of
		// landing in the result map.
		Map<String, Object> dadosJSON = converterDados(dados);
        Map<String, Object> respostaMap = new TreeMap<>();
		try {
			// /ibpjregistrotitulows/registrotitulo
			// /ibpjregistrotitulows/registrotitulohomologacao
			String url = new StringBuilder("/ibpjregistrotitulows/").append(producao ? "registrotitulo" : "registrotitulohomologacao")
					.toString();
	        // Fills respostaMap with _REQUISICAO_JSON, _REQUISICAO_URL and the raw SOAP text under
	        // _RESPOSTA, which is read back on the next line.
	        registrarTitulo(keyStorePath, keyStorePassword, url, dadosJSON, respostaMap);
			String resposta = (String) respostaMap.get("_RESPOSTA");

			// O JSON de retorno vem dentro do elemento <return> da resposta SOAP
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Makes the parser reject any DOCTYPE in the response, so a reply carrying one fails
            // into the catch below.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(resposta)));
            
            NodeList itens = doc.getDocumentElement().getElementsByTagName("return");
            // Without a return element, SUCESSO is never set and the map holds only the request
            // and raw response keys.
            if (itens.getLength() > 0) {
            	String respostaJson = itens.item(0).getTextContent();
            	respostaMap.put("_RESPOSTA_JSON", respostaJson);
	            // The bank's JSON fields are merged into the same map as the wrapper's own keys.
	            JsonUtils.jsonToMap(respostaJson, respostaMap);
	            String cdErro = String.valueOf(respostaMap.get("cdErro"));
	            // A missing cdErro becomes the string "null" and is treated as an error.
	            if ("0".equals(cdErro)) {
	            	respostaMap.put("SUCESSO", true);
	            	respostaMap.put("NOSSO_NUMERO", respostaMap.get("nuTituloGerado"));
	            } else {
            		respostaMap.put("SUCESSO", false);
	            	String msgErro = String.valueOf(respostaMap.get("msgErro"));
            		respostaMap.put("ERRO_MESSAGE", msgErro);
            		respostaMap.put("ERRO_MENSAGEM", msgErro);
	            }
            }

		} catch (Exception ex) {
			// Any failure in the call or parsing is reported through the error keys; SUCESSO stays
			// unset in that case.
			ex.printStackTrace();
    		respostaMap.put("ERRO_MESSAGE", ex.getMessage());
    		respostaMap.put("ERRO_MENSAGEM", ex.getLocalizedMessage());
		}
		return respostaMap;
	}
	
	private Map<String, Object> converterDados(final Map<String, Object> dados) throws L2Exception {
		Map<String, Object> dadosJSON = new TreeMap<>();

		// CPF ou CNPJ do beneficiário, completado com zeros até 14 dígitos
		String beneficiarioDoc = getStringObg(dados, "BENEFICIARIO_DOCUMENTO", "Informe o 'BENEFICIARIO_DOCUMENTO'.");
		// Example: "123.456.789-01" becomes "12345678901", and padding to 14 gives
		// "00012345678901". The three fields are then "00012345", "6789" and "01".
		beneficiarioDoc = StrUtils.somenteNumeros(beneficiarioDoc);
		beneficiarioDoc = StrUtils.concatLeft(beneficiarioDoc, 14, "0");
		
		dadosJSON.put("nuCPFCNPJ", beneficiarioDoc.substring(0, 8));
		dadosJSON.put("filialCPFCNPJ", beneficiarioDoc.substring(8, 12));
		dadosJSON.put("ctrlCPFCNPJ", beneficiarioDoc.substring(12));

		// Constante: 2
		dadosJSON.put("cdTipoAcesso", "2");
		// Constante: 237
		dadosJSON.put("clubBanco", "237");
		// Constante: 48
		dadosJSON.put("cdTipoContrato", "48");
		
		// CODIGO DA CARTEIRA ASSOCIADA COM O CONVENIO (EX: 09)
		dadosJSON.put("idProduto", getStringObg(dados, "CARTEIRA", "Informa a 'CARTEIRA' (EX: '09')."));

		// AGENCIA+7ZEROS+CONTA_CORRENTE
		String nuNegociacao = new StringBuilder()
				.append(getAgencia(dados))
				.append("0000000") // 7
				.append(StrUtils.concatLeft(getStringObg(dados, "CONTA_CORRENTE_NUMERO", "Informe o 'CONTA_CORRENTE_NUMERO'."), 7, "0"))
				.toString();
		dadosJSON.put("nuNegociacao", nuNegociacao); 
		
		// Constante: 237
		dadosJSON.put("cdBanco", "237");
		
		// Tipo Registro Constante: 1
		dadosJSON.put("tpRegistro", "1");
		
		Long nn = getLong(dados, "NOSSO_NUMERO");
		// A null, zero or negative nosso número leaves nuTitulo out of the request.
		if (nn != null && nn > 0L) {
			dadosJSON.put("nuTitulo", String.valueOf(nn));
		}

		// Código informado pelo cedente para identificar o título (e-commerce) 
		dadosJSON.put("nuCliente", getString(dados, "DOCUMENTO_NUMERO", null));

		// Data Emissão do Boleto
		synchronized (SDF) {
			// Falls back to the current date when DATA_EMISSAO is absent, e.g. 5 March 2024
			// becomes "05.03.2024".
			dadosJSON.put("dtEmissaoTitulo", SDF.format(getDate(dados, "DATA_EMISSAO", new Date())));
		}

		synchronized (SDF) {
			dadosJSON.put("dtVencimentoTitulo", SDF.format(getDate(dados, "DATA_VENCIMENTO", null)));
		}
		dadosJSON.put("tpVencimento", "0"); // Constante: 0
		
		dadosJSON.put("vlNominalTitulo", getMoeda(dados, "VALOR_BOLETO", null).replace(",", ""));
		dadosJSON.put("cdEspecieTitulo", getTipoEspecie(getString(dados, "DOCUMENTO_ESPECIE", null)));

		Double jurosPercentualMensal = getDouble(dados, "JUROS_PERCENTUAL_MENSAL", null);
		// Only positive rates are sent. Example: 2.5 becomes "002.50000" and then "00250000".
		if (jurosPercentualMensal != null && jurosPercentualMensal > 0D) {
			dadosJSON.put("percentualJuros", formataPercentual(jurosPercentualMensal));
		}
		
		Double multaPercentual = getDouble(dados, "MULTA_PERCENTUAL", null);
		if (multaPercentual != null && multaPercentual > 0D) {
			dadosJSON.put("percentualMulta", formataPercentual(multaPercentual));
		}
		
		addOpt(dadosJSON, "nomePagador", dados, "PAGADOR_NOME", 70);
		addOpt(dadosJSON, "logradouroPagador", dados, "PAGADOR_LOGRADOURO", 40);
		addOpt(dadosJSON, "nuLogradouroPagador", dados, "PAGADOR_NUMERO", 10);
		addOpt(dadosJSON, "complementoLogradouroPagador", dados, "PAGADOR_COMPLEMENTO", 15);
		
		String cepPagador = StrUtils.somenteNumeros(getString(dados, "PAGADOR_CEP", null));
		// Only an exact 8-digit CEP is sent, split 5+3: "01310-100" gives "01310" and "100". Any
		// other length omits both fields.
		if (cepPagador != null && cepPagador.length() == 8) {
			dadosJSON.put("cepPagador", cepPagador.substring(0, 5));
			dadosJSON.put("complementoCepPagador", cepPagador.substring(5));
		}

		addOpt(dadosJSON, "bairroPagador", dados, "PAGADOR_BAIRRO", 40);
		dadosJSON.put("municipioPagador", getString(dados, "PAGADOR_MUNICIPIO", null));
		dadosJSON.put("ufPagador", getString(dados, "PAGADOR_UF", null));
		
		String docCpfCnpj = StrUtils.somenteNumeros(getString(dados, "PAGADOR_DOCUMENTO", ""));
		// Up to 11 digits is marked as CPF ("1"), including an empty document; longer is marked as
		// CNPJ ("2").
		if (docCpfCnpj.length() <= 11) {
			dadosJSON.put("cdIndCpfcnpjPagador", "1");
		} else {
			dadosJSON.put("cdIndCpfcnpjPagador", "2");
		}
		dadosJSON.put("nuCpfcnpjPagador", docCpfCnpj);

		addOpt(dadosJSON, "endEletronicoPagador", dados, "PAGADOR_EMAIL", 70);
		
		return dadosJSON;
	}
	
	/**
	 * AGENCIA takes precedence when non-empty; otherwise AGENCIA_NUMERO is mandatory and its
	 * absence raises L2Exception.
	 */
	private String getAgencia(Map<String, Object> dados) throws L2Exception {
		String agencia = getString(dados, "AGENCIA", null);
		if (!StrUtils.isNullOrEmpty(agencia)) {
			return agencia;
		}
		return getStringObg(dados, "AGENCIA_NUMERO", "Informe a 'AGENCIA_NUMERO'.");
	}

	/**
	 * Copies an optional value only when non-empty, cutting it to maxSize characters. An
	 * 85-character payer name is sent as its first 70.
	 */
	private void addOpt(final Map<String, Object> dadosJSON, final String destinoKey, final Map<String, Object> dados, final String origemKey, final int maxSize) {
		String vOrigem = getString(dados, origemKey, null);
		if (!StrUtils.isNullOrEmpty(vOrigem)) {
			if (vOrigem.length() > maxSize) {
				vOrigem = vOrigem.substring(0, maxSize);
			}
			dadosJSON.put(destinoKey, vOrigem);
		}
	}
	
	private static void registrarTitulo(String keyStorePath, String keyStorePassword, String url,
			final Map<String, Object> dados, Map<String, Object> respostaMap) throws Exception {

		String dadosJSON = JsonUtils.toJson(dados);
		// The unsigned JSON is recorded before signing, so the result map shows the fields rather
		// than the signed payload.
		respostaMap.put("_REQUISICAO_JSON", dadosJSON);

        X509CertA1Signer x509CertA1 = new X509CertA1Signer(keyStorePath, keyStorePassword);
        
        // The signed output replaces the JSON and becomes the body of the SOAP 1.1 post, encoded
        // as UTF-8.
        dadosJSON = x509CertA1.signJson(dadosJSON, keyStorePassword);
		
		respostaMap.put("_REQUISICAO_URL",
				new StringBuilder("https://cobranca.bradesconetempresa.b.br").append(url).toString());
		String resposta = x509CertA1.postSOAP11(new StringBuilder("https://cobranca.bradesconetempresa.b.br").append(url).toString(),
				dadosJSON, "UTF-8", null, "");
		respostaMap.put("_RESPOSTA", resposta);
	}
	
	@Override
	public Map<String, Object> alterarBoleto(final Map<String, Object> dadosO) throws L2Exception {
		throw new L2Exception("Não suportado: alterarBoleto (BRADESCO).");
	}

	@Override
	public Map<String, Object> baixarBoleto(final Map<String, Object> dadosO) throws L2Exception {
		throw new L2Exception("Não suportado: baixarBoleto (BRADESCO).");
	}

	@Override
	public Map<String, Object> consultarBoleto(final Map<String, Object> dadosO) throws L2Exception {
		throw new L2Exception("Não suportado: consultarBoleto (BRADESCO).");
	}
	
	/**
	 * Synchronized because DecimalFormat is not thread-safe and PERCENTUAL is shared across
	 * threads.
	 */
	private static String formataPercentual(double value) {
		String v;
		synchronized (PERCENTUAL) {
			v = PERCENTUAL.format(value);
		}
		return v.replace(".", "");
	}
	
}
