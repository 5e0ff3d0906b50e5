/*
 * Registers boletos with the bank's title-registration web service and maps its reply back into a
 * result map. init must run first: it runs the authorization check and stores the production flag
 * and the keystore path and password that every later call uses. incluirBoleto either sends a
 * caller's JSON as is or builds the request fields from a boleto map through converterDados.
 * registrarTitulo then signs the JSON with the keystore certificate and posts it as SOAP. The JSON
 * in the reply's first return element is merged into the result, and its cdErro decides success;
 * change, write-off and query calls always throw.
 */
package br.com.dorrenex.api.boleto.ws.bradesco;

import br.com.dorrenex.api.boleto.VersionInfo;
import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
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

public class WsBradesco extends WsBase implements BancoWS {

	/**
	 * Static, so it is shared by every instance; it is set only after checkAuth returns, so the
	 * production check in init is skipped from then on within this JVM.
	 */
	private static boolean hasAuth = false;
	private static final boolean DEBUG = false;

	private static final DecimalFormat MOEDA;
	private static final DecimalFormat PERCENTUAL;
	private static final SimpleDateFormat SDF;

	static {
		// Always specify which separators are used.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);

		MOEDA = (DecimalFormat) NumberFormat.getInstance();
		MOEDA.setDecimalFormatSymbols(symbols);
		MOEDA.applyPattern("#.00");
		
		PERCENTUAL = (DecimalFormat) NumberFormat.getInstance();
		// Three integer digits and five decimals, with US separators so the decimal mark is always
		// a dot.
		PERCENTUAL.applyPattern("000.00000");
		PERCENTUAL.setDecimalFormatSymbols(symbols);

		// SimpleDateFormat is not thread-safe, so formatarData locks on this shared instance
		// before formatting.
		SDF = new SimpleDateFormat("dd.MM.yyyy");
	}

	private boolean producao;
	private String keyStorePath;
	private String keyStorePassword;

	public WsBradesco() {
		super("237", "Bradesco");
	}

	@Override
	public void init(boolean producao, Map<String, Object> parametros, FlowExecutor flowExecutor) throws L2Exception, Exception {

		// Outside production only hasAuth is called; in production checkAuth runs until it first
		// returns, guarded by the static flag.
		if (!producao) {
			Authorization.hasAuth("BOLETO-ONLINE", "BRADESCO", "2026-08-13");
		} else if (!hasAuth && producao) {
			Authorization.checkAuth("BOLETO-ONLINE", "BRADESCO", VersionInfo.BUILD_DATE,
					"A versão de demonstração não pode ser utilizada no ambiente de produção. v3.7.44 (2026-08-13)");
			hasAuth = true;
		}

		this.producao = producao;

		// Keystore path and password used for signing and by getInfos; a non-String value here
		// fails the cast.
		this.keyStorePath = (String) parametros.get("CERTIFICADO");
		this.keyStorePassword = (String) parametros.get("SENHA");
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> incluirBoleto(String json) throws L2Exception {

		Map<String, Object> response = new TreeMap<>();
		try {
			// Production and homologation use different paths under the same service root.
			String endpoint = "/ibpjregistrotitulows/" + (this.producao ? "registrotitulo" : "registrotitulohomologacao");
			registrarTitulo(keyStorePath, keyStorePassword, endpoint, json, response);

			String respostaStr = (String) response.get("_RESPOSTA");

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// SOAP responses never carry a DTD
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(respostaStr.getBytes(StandardCharsets.UTF_8)));
			// Only the first return element is read; if none exists, the response holds just the
			// trace keys _REQUISICAO_JSON, _REQUISICAO_URL and _RESPOSTA, and SUCESSO is not set.
			NodeList nodes = doc.getDocumentElement().getElementsByTagName("return");
			if (nodes.getLength() > 0) {
				respostaStr = nodes.item(0).getTextContent();

				response.put("_RESPOSTA_JSON", respostaStr);

				// An alias, not a copy: the reply's JSON keys are merged directly into response,
				// next to the trace keys.
				Map<String, Object> mapJson = response;
				JsonUtils.jsonToMap(respostaStr, mapJson);

				// String.valueOf compares whatever type jsonToMap produced as text; a missing
				// cdErro becomes "null" and is treated as failure.
				if ("0".equals(String.valueOf(mapJson.get("cdErro")))) {
					response.put("SUCESSO", true);
					response.put("NOSSO_NUMERO", mapJson.get("nuTituloGerado"));
					response.put("LINHA_DIGITAVEL", mapJson.get("linhaDigitavel"));
				} else {
					response.put("SUCESSO", false);
					response.put("ERRO_MENSAGEM", String.valueOf(mapJson.get("msgErro")));
				}
			}
		} catch (Exception e) {
			// Errors are stored in the map rather than thrown, so callers must check
			// ERRO_MENSAGEM; SUCESSO is not set on this path.
			e.printStackTrace();
			response.put("ERRO_MENSAGEM", e.getMessage());
		}

		return response;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> incluirBoleto(Map<String, Object> boleto) throws L2Exception {

		// Runs outside the try, so a missing required field raises L2Exception to the caller
		// instead of being folded into the response.
		Map<String, Object> campos = converterDados(boleto);

		Map<String, Object> response = new TreeMap<>();
		try {
			String endpoint = "/ibpjregistrotitulows/" + (this.producao ? "registrotitulo" : "registrotitulohomologacao");
			registrarTitulo(keyStorePath, keyStorePassword, endpoint, campos, response);

			String respostaStr = (String) response.get("_RESPOSTA");

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// SOAP responses never carry a DTD
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(respostaStr.getBytes(StandardCharsets.UTF_8)));
			NodeList nodes = doc.getDocumentElement().getElementsByTagName("return");

			if (nodes.getLength() > 0) {
				respostaStr = nodes.item(0).getTextContent();

				response.put("_RESPOSTA_JSON", respostaStr);

				Map<String, Object> mapJson = response;
				JsonUtils.jsonToMap(respostaStr, mapJson);

				if ("0".equals(String.valueOf(mapJson.get("cdErro")))) {
					response.put("SUCESSO", true);
					response.put("NOSSO_NUMERO", mapJson.get("nuTituloGerado"));
					response.put("LINHA_DIGITAVEL", mapJson.get("linhaDigitavel"));

					// The PDF is produced only after a successful registration, from the original
					// boleto map and the fields returned in response.
					gerarPDF(response, boleto, "237", "bradesco");

				} else {
					response.put("SUCESSO", false);
					String erroMensagem = String.valueOf(mapJson.get("msgErro"));
					// The message is stored under both keys, and the catch below does the same
					// with the exception's messages.
					response.put("ERRO_MESSAGE", erroMensagem);
					response.put("ERRO_MENSAGEM", erroMensagem);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			response.put("ERRO_MESSAGE", e.getMessage());
			response.put("ERRO_MENSAGEM", e.getLocalizedMessage());
		}

		return response;
	}

	private Map<String, Object> converterDados(Map<String, Object> boleto) throws L2Exception {

		Map<String, Object> campos = new TreeMap<>();
		// The document is stripped to digits, padded by concatLeft to 14 with "0" and split 8/4/2:
		// 12.345.678/0001-95 gives 12345678, 0001 and 95, and an 11-digit document padded the same
		// way is split the same way.
		String flCpfCnpj = StrUtils.concatLeft(StrUtils.somenteNumeros(getStringObg(boleto, "BENEFICIARIO_DOCUMENTO", "Informe o 'BENEFICIARIO_DOCUMENTO'.")), 14, "0");
		campos.put("nuCPFCNPJ", flCpfCnpj.substring(0, 8));
		campos.put("filialCPFCNPJ", flCpfCnpj.substring(8, 12));
		campos.put("ctrlCPFCNPJ", flCpfCnpj.substring(12));
		campos.put("cdTipoAcesso", "2");
		campos.put("clubBanco", "237");
		campos.put("cdTipoContrato", "48");
		campos.put("idProduto", getStringObg(boleto, "CARTEIRA", "Informa a 'CARTEIRA' (EX: '09')."));
		// Agency, then seven zeros, then the account padded to 7 digits: agency 3861 and account
		// 41000 give 386100000000041000.
		campos.put("nuNegociacao", getAgencia(boleto) + "0000000" + StrUtils.concatLeft(getStringObg(boleto, "CONTA_CORRENTE_NUMERO", "Informe o 'CONTA_CORRENTE_NUMERO'."), 7, "0"));
		campos.put("cdBanco", "237");
		campos.put("tpRegistro", "1");
		Long noNumero = getLong(boleto, "NOSSO_NUMERO");
		// A missing or non-positive NOSSO_NUMERO leaves nuTitulo out of the request.
		if (noNumero != null && noNumero > 0)
			campos.put("nuTitulo", String.valueOf(noNumero));
		campos.put("nuCliente", getString(boleto, "DOCUMENTO_NUMERO", null));
		// The emission date defaults to now; the due date has no default.
		campos.put("dtEmissaoTitulo", formatarData(getDate(boleto, "DATA_EMISSAO", new Date())));
		campos.put("dtVencimentoTitulo", formatarData(getDate(boleto, "DATA_VENCIMENTO", null)));
		campos.put("tpVencimento", "0");
		// Commas are stripped from the text that getMoeda returns.
		campos.put("vlNominalTitulo", getMoeda(boleto, "VALOR_BOLETO", null).replace(",", ""));
		campos.put("cdEspecieTitulo", getTipoEspecie(getString(boleto, "DOCUMENTO_ESPECIE", null)));

		// The first positive value wins, checked in order: monthly percent, monthly amount, daily
		// amount. Each sets qtdeDiasJuros to 1, and when none is positive no interest field is
		// sent.
		addJuros: {
			Double valor = getDouble(boleto, "JUROS_PERCENTUAL_MENSAL", null);
			String qtdeDiasJuros = "1";
			if (valor != null && valor > 0) {
				campos.put("percentualJuros", formataPercentual(valor));
				campos.put("qtdeDiasJuros", qtdeDiasJuros);
				break addJuros;
			}

			valor = getDouble(boleto, "JUROS_VALOR_MENSAL", null);
			if (valor != null && valor > 0) {
				campos.put("vlJuros", formataMoeda(valor));
				campos.put("qtdeDiasJuros", qtdeDiasJuros);
				break addJuros;
			}

			valor = getDouble(boleto, "JUROS_VALOR_DIARIO", null);
			if (valor != null && valor > 0) {
				campos.put("vlJurosAoDia", formataMoeda(valor));
				campos.put("qtdeDiasJuros", qtdeDiasJuros);
				break addJuros;
			}
		}

		addMulta: {
			// MULTA_PERCENTUAL serves only as the default when MULTA_ATRASO_PERCENTUAL is not
			// given; a positive percent takes precedence over MULTA_ATRASO_VALOR.
			Double valor = getDouble(boleto, "MULTA_ATRASO_PERCENTUAL", getDouble(boleto, "MULTA_PERCENTUAL", null));
			String qtdeDiasMulta = "1";
			if (valor != null && valor > 0.0) {
				campos.put("percentualMulta", formataPercentual(valor));
				campos.put("qtdeDiasMulta", qtdeDiasMulta);
				break addMulta;
			}

			valor = getDouble(boleto, "MULTA_ATRASO_VALOR", null);
			if (valor != null && valor > 0.0) {
				campos.put("vlMulta", formataMoeda(valor));
				campos.put("qtdeDiasMulta", qtdeDiasMulta);
				break addMulta;
			}

		}

		// Both keys must be present; if getDouble returns null for the value, formataMoeda turns
		// it into an empty vlDesconto1.
		if (boleto.containsKey("DESCONTO_VALOR") && boleto.containsKey("DESCONTO_DATA_LIMITE")) {
			campos.put("vlDesconto1", formataMoeda(getDouble(boleto, "DESCONTO_VALOR", null)));
			campos.put("dataLimiteDesconto1", formatarData(getDate(boleto, "DESCONTO_DATA_LIMITE", null)));
		}

		addOpt(campos, "nomePagador", boleto, "PAGADOR_NOME", 70);
		addOpt(campos, "logradouroPagador", boleto, "PAGADOR_LOGRADOURO", 40);
		addOpt(campos, "nuLogradouroPagador", boleto, "PAGADOR_NUMERO", 10);
		addOpt(campos, "complementoLogradouroPagador", boleto, "PAGADOR_COMPLEMENTO", 15);
		// Only exactly 8 digits are sent, split 5/3: 01310-100 gives cepPagador 01310 and
		// complementoCepPagador 100.
		String cep = StrUtils.somenteNumeros(getString(boleto, "PAGADOR_CEP", null));
		if (cep != null && cep.length() == 8) {
			campos.put("cepPagador", cep.substring(0, 5));
			campos.put("complementoCepPagador", cep.substring(5));
		}
		addOpt(campos, "bairroPagador", boleto, "PAGADOR_BAIRRO", 40);
		campos.put("municipioPagador", getString(boleto, "PAGADOR_MUNICIPIO", null));
		campos.put("ufPagador", getString(boleto, "PAGADOR_UF", null));
		// Defaults to empty so the length check always has a value; up to 11 digits, including
		// none, gives indicator 1, and longer gives 2.
		String cpfcnpjPag = StrUtils.somenteNumeros(getString(boleto, "PAGADOR_DOCUMENTO", ""));
		if (cpfcnpjPag.length() <= 11)
			campos.put("cdIndCpfcnpjPagador", "1");
		else
			campos.put("cdIndCpfcnpjPagador", "2");
		campos.put("nuCpfcnpjPagador", cpfcnpjPag);
		addOpt(campos, "endEletronicoPagador", boleto, "PAGADOR_EMAIL", 70);

		return campos;
	}

	private static String formatarData(Date data) {
		synchronized (SDF) {
			return SDF.format(data);
		}
	}

	/**
	 * Null becomes an empty string; otherwise the two-decimal text from BRUtils.formatarNumero is
	 * used with any comma removed.
	 */
	private String formataMoeda(Double valor) {
		return valor == null ? "" : BRUtils.formatarNumero(valor, 2).replace(",", "");
	}

	/**
	 * AGENCIA takes precedence; AGENCIA_NUMERO is required only when AGENCIA is null or empty.
	 */
	private String getAgencia(Map<String, Object> boleto) throws L2Exception {
		String agencia = getString(boleto, "AGENCIA", null);
		if (!StrUtils.isNullOrEmpty(agencia))
			return agencia;

		return getStringObg(boleto, "AGENCIA_NUMERO", "Informe a 'AGENCIA_NUMERO'.");
	}

	/**
	 * Skips null or empty values and cuts longer ones to qtdeMax characters, so an 80-character
	 * name becomes its first 70.
	 */
	private void addOpt(Map<String, Object> campos, String campo, Map<String, Object> boleto, String atributo, int qtdeMax) {
		String valorTmp = getString(boleto, atributo, null);
		if (!StrUtils.isNullOrEmpty(valorTmp)) {
			if (valorTmp.length() > qtdeMax) {
				valorTmp = valorTmp.substring(0, qtdeMax);
			}
			campos.put(campo, valorTmp);
		}
	}

	/**
	 * Serializes the fields, signs the JSON with the keystore certificate and posts it as a SOAP
	 * 1.1 request, recording the request JSON, URL and raw reply in response; a new signer is
	 * built from the path and password on each call.
	 */
	private static void registrarTitulo(String keyStorePath, String keyStorePsw, String endpoint, Map<String, Object> parametros, Map<String, Object> response)
			throws Exception {
		String json = JsonUtils.toJson(parametros);
		response.put("_REQUISICAO_JSON", json);

		X509CertA1Signer signer = new X509CertA1Signer(keyStorePath, keyStorePsw);

		String signedJson = signer.signJson(json, keyStorePsw);

		String url = "https://cobranca.bradesconetempresa.b.br" + endpoint;
		response.put("_REQUISICAO_URL", url);

		String httpResponse = signer.postSOAP11(url, signedJson, "UTF-8", null, "");

		if (DEBUG)
			System.out.println("Resposta do servidor:\n" + httpResponse);

		response.put("_RESPOSTA", httpResponse);
	}

	/**
	 * Same steps as the map overload, but the caller's JSON is sent without serialization.
	 */
	private static void registrarTitulo(String keyStorePath, String keyStorePsw, String endpoint, String json, Map<String, Object> response) throws Exception {

		response.put("_REQUISICAO_JSON", json);
		X509CertA1Signer signer = new X509CertA1Signer(keyStorePath, keyStorePsw);

		String signedJson = signer.signJson(json, keyStorePsw);

		String url = "https://cobranca.bradesconetempresa.b.br" + endpoint;
		response.put("_REQUISICAO_URL", url);

		String httpResponse = signer.postSOAP11(url, signedJson, "UTF-8", null, "");

		if (DEBUG)
			System.out.println("Resposta do servidor:\n" + httpResponse);

		response.put("_RESPOSTA", httpResponse);
	}

	@Override
	public Map<String, Object> alterarBoleto(Map<String, Object> boleto) throws L2Exception {
		// Always throws; this class supports registration only.
		throw new L2Exception("Não suportado: alterarBoleto (BRADESCO).");
	}

	@Override
	public Map<String, Object> baixarBoleto(Map<String, Object> boleto) throws L2Exception {
		throw new L2Exception("Não suportado: baixarBoleto (BRADESCO).");
	}

	/**
	 * Synchronized on the class because the shared DecimalFormat is not thread-safe; 2.5 formats
	 * as 002.50000 and becomes 00250000 once the dot is dropped.
	 */
	private static synchronized String formataPercentual(double valor) {
		return WsBradesco.PERCENTUAL.format(valor).replace(".", "");
	}

	@Override
	public Map<String, Object> consultarBoleto(Map<String, Object> boleto) throws L2Exception {
		throw new L2Exception("Não suportado: consultarBoleto (BRADESCO).");
	}

	@Override
	public Map<String, Object> getInfos() {
		// Certificate details come from a newly built signer; any failure is recorded under
		// CERTIFICADO_ERRO and the base infos are still returned.
		Map<String, Object> infos = super.getInfos();
		try {
			X509CertA1Signer signer = new X509CertA1Signer(keyStorePath, keyStorePassword);
			infos.put("CERTIFICADO_NOME", signer.getCommonName());
			infos.put("CERTIFICADO_DATA_INICIAL", signer.getStartDate());
			infos.put("CERTIFICADO_DATA_EXPIRACAO", signer.getExpirationDate());

		} catch (Exception e) {
			infos.put("CERTIFICADO_ERRO", e.getMessage());
		}

		return infos;
	}
}
