/*
 * Registers boletos through a bank's HTTP API. init reads the beneficiary document, the
 * relationship key and the OAuth client credentials, and incluirBoleto turns a flat map of input
 * keys into the nested JSON the API expects. Each registration goes through callItau, which adds
 * the fixed headers and an access token that getAccessToken fetches or reuses from a per-instance
 * cache. It then posts the JSON and merges the response or error body into one result map. init
 * must run before any request, because the headers and the token call read the fields it sets.
 */
package br.com.dorrenex.api.boleto.ws.itau;

import br.com.dorrenex.api.boleto.utils.Modulo;
import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.HttpResponse;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Dados necessários: BENEFICIARIO_DOC (CPF ou CNPJ), CONTA_CORRENTE_NUMERO,
 * CONTA_CORRENTE_DV, ITAU_CHAVE, CLIENT_ID, CLIENT_SECRET
 *
 */
public class WsItau extends WsBase implements BancoWS {
	private static final String PARAM_BENEFICIARIO_DOC = "BENEFICIARIO_DOCUMENTO";
	private static final String PARAM_ITAU_CHAVE = "ITAU_CHAVE";
	private static final String PARAM_CLIENT_ID = "CLIENT_ID";
	private static final String PARAM_CLIENT_SECRET = "CLIENT_SECRET";
	private static final DecimalFormat MOEDA;
	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared instance in incluirBoleto
	 * is wrapped in a synchronized block on it.
	 */
	private static final SimpleDateFormat SDF_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");
	static {
		// With US symbols and the pattern "#.00", this formatter gives 1430.8 as "1430.80" and 0.5
		// as ".50", always with a dot and two decimals.
		MOEDA = (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
		MOEDA.setDecimalFormatSymbols(dfs);
		MOEDA.applyPattern("#.00");
	}
	private boolean producao;
	/**
	 * Starts as true, so isTrial consults Authorization.hasAuth instead of returning true
	 * directly.
	 */
	private boolean _isTrial = true;
	private String clientId;
	private String clientSecret;
	private String itauChave;
	/**
	 * Cached token and its local expiry instant, filled by getAccessToken and checked by
	 * isAccessTokenValid.
	 */
	private String access_token;
	private Date accessTokenExpiresDate;
	/**
	 * The beneficiary CPF/CNPJ as digits only, normalized through concatLeft to width 14 with "0".
	 * It is sent as a header on every call and is the fallback beneficiary document in
	 * incluirBoleto.
	 */
	private String identificador;
	
	/**
	 * clientId recebido junto com o clientSecret e informado pelo banco;
	 * clientSecret recebido junto com o clientId e informado pelo banco;
	 * itauChave identificador de relacionamento entre
	 * beneficiário e recebedor (banco);
	 * identificador CPF ou CNPJ do beneficiário (único a cada beneficiário).
	 */
	public void init(boolean producao, Map<String, Object> parametros) throws L2Exception {
		// checkAuth runs only for production when isTrial() is false, that is, when hasAuth
		// returned false while _isTrial was set.
		if (producao && !isTrial()) {
			Authorization.checkAuth("BOLETO-ONLINE", "ITAU", "2019-10-24",
					"A versão de demonstração não pode ser utilizada no ambiente de produção. v1.7.1 (2019-10-24)");
		}
		// Punctuation is stripped first, so "123.456.789-09" becomes "12345678909" before it is
		// normalized to 14 characters.
		this.identificador = StrUtils.concatLeft(StrUtils.somenteNumeros(
				getStringObg(parametros, PARAM_BENEFICIARIO_DOC, "Informe o CPF ou CNPJ do beneficiário 'BENEFICIARIO_DOCUMENTO'")), 14, "0");
		this.itauChave = getStringObg(parametros, PARAM_ITAU_CHAVE, "Informe a ITAU-CHAVE de relacionamento 'ITAU_CHAVE'");
		this.clientId =  getStringObg(parametros, PARAM_CLIENT_ID, "Informe o 'CLIENT_ID' fornecido pelo Itaú.");
		this.clientSecret = getStringObg(parametros, PARAM_CLIENT_SECRET, "Informe o 'CLIENT_SECRET' fornecido pelo Itaú.");
		// Stored last, so a missing required parameter throws before the instance switches
		// environment.
		this.producao = producao;
	}


	private boolean callItau(String url, Map<String, String> headers, Map<String, Object> dadosMap, Map<String, Object> respostaMap)
			throws Exception {
		
		// The caller's map is modified in place when one is given. A null map gets a fresh one so
		// the fixed headers can still be added.
		if (headers == null) {
			headers = new TreeMap<String, String>();
		}
		
		// Content-Type is set only when the caller did not choose one, while Accept and the three
		// identity headers are always overwritten.
		if (!headers.containsKey("Content-Type")) {
			headers.put("Content-Type", "application/json");
		}
		headers.put("Accept", "application/vnd.itau");

		headers.put("itau-chave", itauChave);
		// getAccessToken may make its own HTTP call here when the cached token is missing or near
		// expiry, so one registration can cost two requests.
		headers.put("access_token", getAccessToken());
		headers.put("identificador", identificador);
		// The environment flag is written into the caller's body map, with 2 for production and 1
		// otherwise.
		dadosMap.put("tipo_ambiente", ((producao ? 2 : 1)));

		String reqJSON = JsonUtils.toJson(dadosMap);
		if (DEBUG) {
			System.out.println(reqJSON);
		}

		// Storing the request JSON and URL before the call keeps them in the result even when the
		// call fails.
		respostaMap.put("_REQUISICAO", reqJSON);
		respostaMap.put("_REQUISICAO_URL", url);

		HttpResponse resposta = callItau(url, headers, reqJSON);

		respostaMap.put("SERVIDOR_RESPOSTA", resposta.text);
		respostaMap.put("HTTP_STATUS_CODE", resposta.responseCode);
		// The bank's body keys are merged directly into respostaMap. For 400 and 422 they come
		// from the error stream and for 200 from the normal one, so keys such as "codigo",
		// "mensagem" and "campos" become top-level entries read by checkErros.
		if (resposta.responseCode == 400 || resposta.responseCode == 422) {
			JsonUtils.jsonToMap(resposta.textErr, respostaMap);
		} else if (resposta.responseCode == 403) {
			// A 403 throws after SERVIDOR_RESPOSTA and HTTP_STATUS_CODE are stored but before
			// SUCESSO and SITUACAO_DESCRICAO are set. incluirBoleto catches it into the error
			// keys.
			throw new L2Exception("Acesso não autorizado (403).");
		} else if (resposta.responseCode == 200) {
			JsonUtils.jsonToMap(resposta.text, respostaMap);
		}

		// Only status 200 counts as success; any other code, including other 2xx codes, gives
		// false.
		boolean sucesso = resposta.responseCode == 200;
		respostaMap.put("SUCESSO", sucesso);
		switch (resposta.responseCode) {
		case 200:
			respostaMap.put("SITUACAO_DESCRICAO", "OK");
			break;
		case 400:// ERRO;
			respostaMap.put("SITUACAO_DESCRICAO", "A requisição é inválida, dados inválidos.");
			break;
		case 401:// Unauthorized;
			respostaMap.put("SITUACAO_DESCRICAO", "O usuário e senha ou token de acesso são inválidos.");
			break;
		case 403:// Forbidden;
			respostaMap.put("SITUACAO_DESCRICAO", "O acesso à API está bloqueado ou o usuário está bloqueado.");
			break;
		case 422:
			respostaMap.put("SITUACAO_DESCRICAO", "A Requisição é válida, mas os dados passados não são válidos.");
			break;
		case 429:
			respostaMap.put("SITUACAO_DESCRICAO", "O usuário atingiu o limite de requisições");
			break;
		case 500://Internal Server Error.
			respostaMap.put("SITUACAO_DESCRICAO", "Internal Server Error");
			break;
		default:
			respostaMap.put("SITUACAO_DESCRICAO", "Erro desconhecido: " + resposta.responseCode);
			break;
		}

		if (!sucesso) {
			checkErros(respostaMap);
		}

		return sucesso;
	}

	/**
	 * Copies the merged "codigo" and "mensagem" into ERRO_CODIGO and ERRO_MENSAGEM and builds a
	 * readable summary. With campos = [{"campo":"valor_cobrado","mensagem":"x","valor":143}] it
	 * produces the header line plus "1 - Campo: 'valor_cobrado', Crítica 'x', valor '143'.".
	 */
	private void checkErros(Map<String, Object> respostaMap) {
		// {"codigo":"PEF018","mensagem":"Error al ejecutar drools"}

		String codigo = (String) respostaMap.get("codigo");
		respostaMap.put("ERRO_CODIGO", codigo);

		String mensagem = (String) respostaMap.get("mensagem");
		respostaMap.put("ERRO_MENSAGEM", mensagem);

		StringBuilder msg = new StringBuilder();

		// When the body has no "campos" list, only the header line with the general message is
		// produced.
		List campos = (List) respostaMap.get("campos");

		int qtd = 0;
		if (campos != null) {
			msg.append("O banco rejeitou a solicitação devido a '").append(mensagem)
				.append("'. Retornando as seguintes críticas:\n");
			for (Object campoItem : campos) {
				Map<String, Object> campo = (Map) campoItem;
				String campoCampo = (String) campo.get("campo");
				String campoMensagem = getStringValue(campo, "mensagem");
				String campoValor = getStringValue(campo, "valor");

				qtd++;
				msg.append(qtd).append(" - Campo: '").append(campoCampo)
					.append("', Crítica '").append(campoMensagem).append("', valor '").append(campoValor).append("'.\n");
			}
		} else {
			msg.append("O banco rejeitou a solicitação devido a '").append(mensagem)
				.append("'. Retornando a seguinte mensagem:\n");
		}

		respostaMap.put("ERRO_MENSAGEM_COMPLETA", msg.toString());

	}

	/**
	 * Numbers from the parsed JSON are turned into text with toString, so a numeric "valor" prints
	 * as its digits rather than failing a String cast. Missing keys give null.
	 */
	private String getStringValue(Map<String, Object> campo, String key) {
		Object v = campo.get(key);
		if (v == null) {
			return null;
		} else if (v instanceof Number) {
			Number n = (Number) campo.get(key);
			return n.toString();
		} else {
			return String.valueOf(v);
		}
	}

	/**
	 * Lower-level overload that posts a raw body string. It serves both the JSON registration call
	 * and the form-encoded token request, and prints request and response details only when DEBUG
	 * is on.
	 */
	private HttpResponse callItau(String url, Map<String, String> headers, String reqJSON) throws Exception {
		if (DEBUG) {
			System.out.println("URL: " + url);
			System.out.println(reqJSON);
		}

		HttpResponse resposta = httpRequest(url, "POST", headers, reqJSON);

		if (DEBUG) {
			System.out.println("HTTP STATUS CODE: " + resposta.responseCode);
			System.out.println("HTTP CHARSET: " + resposta.charset);
			System.out.println("HTTP TEXT:\n" + resposta.text);
			System.out.println("HTTP ERRO:\n" + resposta.textErr);
			System.out.println("HTTP TEXT: **FIM**");
		}
		return resposta;
	}

	private String getAccessToken() throws Exception {
		// A new token is requested only when none is cached or its stored expiry has passed.
		// Otherwise the cached value is returned as is.
		if (!isAccessTokenValid()) {
			Map<String, String> headers = new TreeMap<String, String>();
			// Builds HTTP Basic credentials as "clientId:clientSecret" in Base64. getBytes uses
			// the platform default charset.
			String credentials = new StringBuilder(String.valueOf(clientId)).append(":").append(clientSecret).toString();
			String basicValue = Base64.encode(credentials.getBytes());
			headers.put("Authorization", new StringBuilder("Basic ").append(basicValue).toString());
			headers.put("Content-Type", "application/x-www-form-urlencoded");

			HttpResponse r = callItau("https://oauth.itau.com.br/identity/connect/token", headers,
					"scope=readonly&grant_type=client_credentials");
			if (!r.isOK()) {
				Map<String, Object> respostaErro = new TreeMap<String, Object>();
				JsonUtils.jsonToMap(r.textErr, respostaErro);
				String errDesc;
				// The error text shown is the "error" field of the JSON body when present, and
				// otherwise the raw error text.
				if (respostaErro.containsKey("error")) {
					errDesc = String.valueOf(respostaErro.get("error"));
				} else {
					errDesc = r.textErr;
				}
				throw new L2Exception("Falha na autenticação junto ao banco Itaú. Causa: " + errDesc);
			}

			Map<String, Object> resposta = new TreeMap<String, Object>();
			JsonUtils.jsonToMap(r.text, resposta);
			this.access_token = (String) resposta.get("access_token");
			int expires_in = Integer.parseInt(String.valueOf(resposta.get("expires_in")));
			// The expiry is kept five minutes before the server's limit. For example, expires_in =
			// 3600 makes the token reusable for 55 minutes from now.
			long dtExpiracao = new Date().getTime() + (expires_in * 1000) - (5 * 60 * 1000);
			accessTokenExpiresDate = new Date(dtExpiracao);
		}
		return this.access_token;
	}

	/**
	 * Dentro do prazo? Então o token é considerado válido.
	 */
	private boolean isAccessTokenValid() {
		// Token criado e não expirado?
		if (this.access_token != null && accessTokenExpiresDate.after(new Date())) {
			return true;
		}
		return false;
	}

	private boolean isTrial() {
		if (_isTrial) {
			// hasAuth is consulted with the same product and bank arguments that init passes to
			// checkAuth.
			return Authorization.hasAuth("BOLETO-ONLINE", "ITAU", "2019-10-24");
		}
		return true;
	}

	/**
	 * Required inputs are read by getStringObg before the try block, so a missing CARTEIRA,
	 * agency, account or NOSSO_NUMERO throws L2Exception to the caller. Failures during the HTTP
	 * call are instead returned inside the map.
	 */
	public Map<String, Object> incluirBoleto(Map<String, Object> dados) throws L2Exception {
		Map<String, Object> respostaMap = new TreeMap<String, Object>();

		Map<String, Object> dadosJSON = new TreeMap<String, Object>();
		dadosJSON.put("tipo_registro", 1); //Fixo
		dadosJSON.put("tipo_cobranca", 1); //Fixo
		dadosJSON.put("tipo_produto", "00006"); //Fixo
		dadosJSON.put("subproduto", "00008"); //Fixo
		
		dadosJSON.put("identificador_titulo_empresa", getString(dados, "DOCUMENTO_NUMERO", null));
		
		// seu_numero keeps only the digits of DOCUMENTO_NUMERO and is left out of the JSON when
		// none remain, while identificador_titulo_empresa gets the value unchanged.
		String seu_numero = StrUtils.somenteNumeros(getString(dados, "DOCUMENTO_NUMERO", null));
		if (!StrUtils.isNullOrEmpty(seu_numero))
			dadosJSON.put("seu_numero", seu_numero);
		
		dadosJSON.put("titulo_aceite", getString(dados, "ACEITE", "S"));
		String carteira = getStringObg(dados, "CARTEIRA", "Informe a 'CARTEIRA'.");
		String agenciaNumero = getStringObg(dados, "AGENCIA_NUMERO", "O número da agencia é obrigatório 'AGENCIA_NUMERO'.");
		String contaCorrenteNumero = getStringObg(dados, "CONTA_CORRENTE_NUMERO", "Informe a conta corrente 'CONTA_CORRENTE_NUMERO'.");

		dadosJSON.put("tipo_carteira_titulo", carteira);

		String nossoNumero = getStringObg(dados, "NOSSO_NUMERO", "Informe a identificação do boleto 'NOSSO_NUMERO'.");
		String nossoNumeroDv = getString(dados, "NOSSO_NUMERO_DV", null);
		if (StrUtils.isNullOrEmpty(nossoNumeroDv)) {
			// DV calculado sobre agência + conta (5) + carteira + nosso número.
			String nn = new StringBuilder(String.valueOf(agenciaNumero))
				.append(StrUtils.concatLeft(contaCorrenteNumero, 5, "0"))
				.append(carteira)
				.append(nossoNumero)
				.toString();
			
			// When no DV is given, it is 10 minus the result of Modulo.calculeMod10 over agency,
			// account normalized to 5 characters, carteira and nosso número concatenated.
			nossoNumeroDv = String.valueOf(10-Modulo.calculeMod10(nn, 1, 2));
		}
			
		dadosJSON.put("nosso_numero", nossoNumero);
		dadosJSON.put("digito_verificador_nosso_numero", nossoNumeroDv);

		// Formato: "2019-11-30"
		synchronized (SDF_yyyy_MM_dd) {
			dadosJSON.put("data_vencimento", SDF_yyyy_MM_dd.format(getDate(dados, "DATA_VENCIMENTO", null)));
		}
				
		// VALOR_BOLETO goes through the overridden getMoeda, which removes separators and
		// normalizes to 17 characters.
		dadosJSON.put("valor_cobrado", getMoeda(dados, "VALOR_BOLETO", null));

		dadosJSON.put("especie", getEspecie(getString(dados, "TIPO_ESPECIE", null)));
		
		synchronized (SDF_yyyy_MM_dd) {
			dadosJSON.put("data_emissao", SDF_yyyy_MM_dd.format(getDate(dados, "DATA_EMISSAO", new Date())));
		}
		dadosJSON.put("tipo_pagamento", 3); //Valor diverso
		dadosJSON.put("indicador_pagamento_parcial", false);
		
		Map<String, Object> beneficiario = new TreeMap<String, Object>();
		String cpf_cnpj_beneficiario = StrUtils.somenteNumeros(getString(dados, "BENEFICIARIO_DOCUMENTO", null));
		if (StrUtils.isNullOrEmpty(cpf_cnpj_beneficiario)) {
			// A per-boleto BENEFICIARIO_DOCUMENTO overrides the one given to init. Otherwise the
			// already normalized identificador is reused.
			cpf_cnpj_beneficiario = identificador;
		} else {
			cpf_cnpj_beneficiario = StrUtils.concatLeft(cpf_cnpj_beneficiario, 14, "0");
		}
		beneficiario.put("cpf_cnpj_beneficiario", cpf_cnpj_beneficiario);

		beneficiario.put("agencia_beneficiario", getString(dados, "AGENCIA_NUMERO", null));
		
		// The account here is normalized to 7 characters, unlike the 5 used for the DV calculation
		// above.
		beneficiario.put("conta_beneficiario", StrUtils.concatLeft(getStringObg(dados, "CONTA_CORRENTE_NUMERO",
				"Informe o item \"CONTA_CORRENTE_NUMERO\"."), 7, "0"));
		
		beneficiario.put("digito_verificador_conta_beneficiario", getString(dados, "CONTA_CORRENTE_DV", null));
		dadosJSON.put("beneficiario", beneficiario);

		String docCpfCnpj = StrUtils.somenteNumeros(getString(dados, "PAGADOR_DOCUMENTO", ""));
		// Documents of up to 11 digits are treated as CPF and normalized to 11 characters, and
		// longer ones to 14.
		if (docCpfCnpj.length() <= 11) {
			docCpfCnpj = StrUtils.concatLeft(docCpfCnpj, 11, "0");
		} else {
			docCpfCnpj = StrUtils.concatLeft(docCpfCnpj, 14, "0");
		}

		// Dados do pagador/consumidor.
		Map<String, Object> pagador = new TreeMap<String, Object>();
		pagador.put("cpf_cnpj_pagador", docCpfCnpj);
		// Each pagador text field is read with a size argument of 30, 15, 15, 20 or 2.
		pagador.put("nome_pagador", getString(dados, "PAGADOR_NOME", "", 30));
		pagador.put("logradouro_pagador", getString(dados, "PAGADOR_LOGRADOURO", "", 15));
		pagador.put("bairro_pagador", getString(dados, "PAGADOR_BAIRRO", "", 15));
		pagador.put("cidade_pagador", getString(dados, "PAGADOR_MUNICIPIO", "", 20));
		pagador.put("uf_pagador", getString(dados, "PAGADOR_UF", "", 2));
		pagador.put("cep_pagador", StrUtils.somenteNumeros(getString(dados, "PAGADOR_CEP", "")));

		String email = getString(dados, "PAGADOR_EMAIL", null);
		// The e-mail group is sent only for a non-empty address of at most 100 characters;
		// otherwise the key is omitted entirely.
		if (!StrUtils.isNullOrEmpty(email) && email.length() <= 100) {
			List<Map<String, Object>> grupo_email_pagador = new ArrayList<Map<String, Object>>();
			Map<String, Object> email_pagador = new TreeMap<String, Object>();
			email_pagador.put("email_pagador", email);
			grupo_email_pagador.add(email_pagador);
			
			pagador.put("grupo_email_pagador", grupo_email_pagador);
		}
		dadosJSON.put("pagador", pagador);
		
		Map<String, Object> moeda = new TreeMap<String, Object>();
		// Fixo: Real "09"
		moeda.put("codigo_moeda_cnab", "09");

		dadosJSON.put("moeda", moeda);

		{
			Map<String, Object> juros = new TreeMap<String, Object>();
			Double jurosPercentualMensal = getDouble(dados, "JUROS_PERCENTUAL_MENSAL", null);
			// Both null and zero select the no-interest type, so no percentual_juros key is sent.
			if (jurosPercentualMensal == null || jurosPercentualMensal == 0d) {
				// Dispensar juros
				juros.put("tipo_juros", 5);
			} else {
				// Tipo juros: PERCENTUAL MENSAL
				juros.put("tipo_juros", 8);
				// The monthly rate is multiplied by 100 before formatting. For example, 0.5
				// becomes 50.0, which formats as "000005000000".
				juros.put("percentual_juros", formatarJuros(jurosPercentualMensal * 100d));

			}
			dadosJSON.put("juros", juros);
		}

		{
			Map<String, Object> multa = new TreeMap<String, Object>();
			Double multaAtrasoPercentual = getDouble(dados, "MULTA_ATRASO_PERCENTUAL", null);
			if (multaAtrasoPercentual == null || multaAtrasoPercentual == 0d) {
				multa.put("tipo_multa", 3); //Dispensar Multa
			} else {
				multa.put("tipo_multa", 2); //Percentual
				// Unlike interest, the fine percentage is formatted as given. For example, 2.0
				// becomes "000000200000".
				multa.put("percentual_multa", formatarJuros(multaAtrasoPercentual));
			}
			dadosJSON.put("multa", multa);
		}

		// Sem desconto; o grupo_desconto é enviado como lista.
		Map<String, Object> semDesconto = new TreeMap<String, Object>();
		semDesconto.put("tipo_desconto", 0); // Fixo.
		List<Map> grupo_desconto = new ArrayList<Map>();
		grupo_desconto.add(semDesconto);
		dadosJSON.put("grupo_desconto", grupo_desconto);

		// Sem instrução (Seguir texto do boleto).
		Map<String, Object> recebimento_divergente = new TreeMap<String, Object>();
		recebimento_divergente.put("tipo_autorizacao_recebimento", "3"); // Fixo.
		dadosJSON.put("recebimento_divergente", recebimento_divergente);
		
		try {
			String url = "https://gerador-boletos.itau.com.br/router-gateway-app/public/codigo_barras/registro";
			// On success the bank's barcode and typeable-line keys are also copied under
			// upper-case names. On failure the map already holds the status description and error
			// summary.
			if (callItau(url, null, dadosJSON, respostaMap)) {
				// Sucesso
				// "codigo_barras": "80890000001430800001070730203444663000292886",
				// "numero_linha_digitavel": "80890000001-4 30800001070-9 73020344466-3 30002928860-8",
				// "pdf": "JVBERi0xLjQKJ"
				respostaMap.put("CODIGO_BARRAS", respostaMap.get("codigo_barras"));
				respostaMap.put("LINHA_DIGITAVEL", respostaMap.get("numero_linha_digitavel"));
			}
		} catch (Exception ex) {
			// Any exception here, including the 403 and authentication L2Exceptions, is logged and
			// recorded in the map, so the caller gets a map back instead of an exception.
			ex.printStackTrace();
			respostaMap.put("ERRO_MESSAGE", ex.getMessage());
			respostaMap.put("ERRO_MENSAGEM", ex.getLocalizedMessage());
		}
		

		return respostaMap;
	}

	/**
	 * Known mnemonics map to fixed codes, with NP and DS both giving "17". Otherwise the digits
	 * are used when there are one or two of them ("5" gives "05"), and anything else gives "99".
	 */
	private String getEspecie(String especie) {
		if ("REC".equalsIgnoreCase(especie)) {
			return "07";
		} else if ("NP".equalsIgnoreCase(especie)) { //Nota promissória;
			return "17";
		} else if ("DS".equalsIgnoreCase(especie)) { //Duplicata de serviço;
			return "17";
		} else if ("DM".equalsIgnoreCase(especie)) { //Duplicata mercantil
			return "01";
		} else {
			String num = StrUtils.somenteNumeros(especie);
			if (num != null) {
				if (num.length() == 2) {
					return num;
				} else if (num.length() == 1) {
					return "0" + num;
				}
			}
		}
		return "99";
	}
	
	// Formata com 7 dígitos inteiros e 5 decimais, sem o separador decimal.
	private String formatarJuros(Double valor) {
		// The shared formatter is reconfigured and used inside one lock, so another thread cannot
		// change its pattern between applyPattern and format.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
		synchronized (JUROS_15) {
			JUROS_15.setDecimalFormatSymbols(dfs);
			JUROS_15.applyPattern("0000000.00000");
			String s = JUROS_15.format(valor);
			// Removing the dot leaves 12 digits. For example, 2.5 formats as "0000002.50000" and
			// is sent as "000000250000".
			return s.replace(".", "");
		}
	}
	/**
	 * One static formatter shared by all instances. formatarJuros sets its symbols and pattern on
	 * every call.
	 */
	private static final DecimalFormat JUROS_15 = (DecimalFormat) NumberFormat.getInstance();
	

	/**
	 * Item "valor_cobrado" .
	 * - no máximo 17 caracteres;
	 * - apenas números;
	 * - com duas casas decimais;
	 * - não pode conter ponto, vírgula ou espaço;
	 */
	@Override
	protected String getMoeda(Map<String, Object> dados, String key, Double defValue) {
		// The base value is stripped of both commas and dots and then normalized to 17 characters.
		// For example, "143.08" becomes "14308" before padding.
		String s = super.getMoeda(dados, key, defValue);
		s = s.replace(",", "").replaceAll("\\.", "");
		s = StrUtils.concatLeft(s, 17, "0");
		return s;
	}

	
	/*
	 * RECURSOS NÃO PREVISTOS E/OU NÃO SUPORTADOS NESTA VERSÃO...
	 */
	
	@Override
	public Map<String, Object> alterarBoleto(Map<String, Object> dadosO) throws L2Exception {
		// The bank operations for changing, cancelling and querying always throw, so callers get
		// an L2Exception instead of a result map.
		throw new L2Exception("Não suportado pelo banco Itaú (alterarBoleto).");
	}

	@Override
	public Map<String, Object> baixarBoleto(Map<String, Object> dados) throws L2Exception {
		throw new L2Exception("Não suportado pelo banco Itaú (baixarBoleto).");
	}

	@Override
	public Map<String, Object> consultarBoleto(Map<String, Object> dados) throws L2Exception {
		throw new L2Exception("Não suportado pelo banco Itaú (consultarBoleto).");
	}



}
