/*
 * Registers boletos through a bank's HTTP JSON API for one beneficiary set up by init. init must
 * run before any other call, because it stores the credentials, relationship key and 14-digit
 * identifier that every request header carries. Each registration goes through a callItau
 * overload. That overload gets an OAuth client-credentials token, which this instance caches until
 * five minutes before it expires. It then posts the body and merges the bank's JSON reply and
 * uppercase status keys into one result map. The map-based incluirBoleto builds that body from the
 * caller's generic boleto keys; alter, write-off and query always throw.
 */
package br.com.dorrenex.api.boleto.ws.itau;

import br.com.dorrenex.api.boleto.VersionInfo;
import br.com.dorrenex.api.boleto.utils.Modulo;
import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.HttpResponse;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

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

public class WsItau extends WsBase implements BancoWS {

	private static final DecimalFormat MOEDA;

	static {
		MOEDA = (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
		MOEDA.setDecimalFormatSymbols(dfs);
		MOEDA.applyPattern("#.00");
	}

	/**
	 * SimpleDateFormat is not thread-safe, so every format call on this shared instance is wrapped
	 * in synchronized on it.
	 */
	private static final SimpleDateFormat SDF_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");

	private static final String PARAM_BENEFICIARIO_DOC = "BENEFICIARIO_DOCUMENTO";
	private static final String PARAM_ITAU_CHAVE = "ITAU_CHAVE";
	private static final String PARAM_CLIENT_ID = "CLIENT_ID";
	private static final String PARAM_CLIENT_SECRET = "CLIENT_SECRET";

	private boolean producao;

	/**
	 * Only read by isTrial; nothing in the class assigns it after construction.
	 */
	private boolean _isTrial = true;

	private String clientId;

	private String clientSecret;

	private String itauChave;

	/**
	 * Cached OAuth token, reused by getAccessToken while isAccessTokenValid holds; it is refreshed
	 * lazily on the next call after expiry.
	 */
	private String access_token;

	private Date accessTokenExpiresDate;

	/**
	 * Beneficiary CPF/CNPJ as digits, left-padded to 14, sent as the identificador header and used
	 * as the fallback beneficiary document.
	 */
	private String identificador;

	public WsItau() throws L2Exception {
		super("341", "ITAU");
	}

	/**
	 * The authorization check runs before any configuration is read, so all credential fields stay
	 * unset if it throws.
	 */
	@Override
	public void init(boolean producao, Map<String, Object> config, FlowExecutor flowExecutor) throws L2Exception {
		// Verifica se está liberado para uso...
		if (!producao) {
			Authorization.hasAuth("BOLETO-ONLINE", "ITAU", "2026-08-13");
		} else {
			if (producao && !isTrial()) {
				Authorization.checkAuth("BOLETO-ONLINE", "ITAU", VersionInfo.BUILD_DATE, "A versão de demonstração não pode ser utilizada no ambiente de produção. v3.7.44 (2026-08-13)");
			}
		}

		// Keeps only the digits and pads them, for example a CPF "123.456.789-01" becomes
		// "00012345678901".
		this.identificador = StrUtils.concatLeft(StrUtils.somenteNumeros(
				this.getStringObg(config, PARAM_BENEFICIARIO_DOC, "Informe o CPF ou CNPJ do beneficiário '"+PARAM_BENEFICIARIO_DOC+"'")), 14, "0");
		this.itauChave = this.getStringObg(config, PARAM_ITAU_CHAVE, "Informe a ITAU-CHAVE de relacionamento '"+PARAM_ITAU_CHAVE+"'");
		this.clientId = this.getStringObg(config, PARAM_CLIENT_ID, "Informe o 'CLIENT_ID' fornecido pelo Itaú.");
		this.clientSecret = this.getStringObg(config, PARAM_CLIENT_SECRET, "Informe o 'CLIENT_SECRET' fornecido pelo Itaú.");
		this.producao = producao;
	}

	/**
	 * Overload for a body that is already JSON; unlike the map overload it sends the text as
	 * given, without adding tipo_ambiente, and also records the HTTP_REQUISICAO and HTTP_URL keys.
	 */
	private boolean callItau(String serviceURL, Map<String,String> requestHeader, String requestBody, Map<String,Object> retorno) throws Exception {

		// Montar mapa de dados...
		if (requestHeader == null) {
			// All shown callers pass null, so headers normally start from an empty map; a
			// caller-supplied map is modified in place.
			requestHeader = new TreeMap<String,String>();
		}

		if (!requestHeader.containsKey("Content-Type")) {
			requestHeader.put("Content-Type", "application/json");
		}

		requestHeader.put("Accept", "application/vnd.itau");
		requestHeader.put("itau-chave", this.itauChave);
		// This may perform the token request and throw before any request data is written into
		// retorno.
		requestHeader.put("access_token", this.getAccessToken());
		requestHeader.put("identificador", this.identificador);

		if (DEBUG) {
			System.out.println(requestBody);
		}

		// The request is recorded before sending, so a caller that catches an exception still sees
		// what was attempted.
		retorno.put("_REQUISICAO", requestBody);
		retorno.put("HTTP_REQUISICAO", requestBody);
		retorno.put("_REQUISICAO_URL", serviceURL);
		retorno.put("HTTP_URL", serviceURL);

		HttpResponse res = this.callItau(serviceURL, requestHeader, requestBody);
		retorno.put("SERVIDOR_RESPOSTA", res.text);
		retorno.put("HTTP_STATUS_CODE", res.responseCode);

		// Error bodies for 400 and 422 are read from textErr, and the success body from text.
		// Their JSON keys are merged into retorno next to the uppercase result keys. Other status
		// codes are not parsed, so checkErros then finds no codigo or mensagem.
		if (res.responseCode == 400 || res.responseCode == 422) {
			JsonUtils.jsonToMap(res.textErr, retorno);
		} else if (res.responseCode == 403) {
			throw new L2Exception("Acesso não autorizado (403).");
		} else if (res.responseCode == 200) {
			JsonUtils.jsonToMap(res.text, retorno);
		}

		// Only 200 counts as success; 401, 429 and 500 get a description but leave the bank's own
		// codigo and mensagem unset.
		boolean success = (res.responseCode == 200);
		retorno.put("SUCESSO", success);

		switch (res.responseCode) {
			case 200: retorno.put("SITUACAO_DESCRICAO", "OK"); break;
			case 400: retorno.put("SITUACAO_DESCRICAO", "A requisição é inválida, dados inválidos."); break;
			case 401: retorno.put("SITUACAO_DESCRICAO", "O usuário e senha ou token de acesso são inválidos."); break;
			case 403: retorno.put("SITUACAO_DESCRICAO", "O acesso à API está bloqueado ou o usuário está bloqueado."); break;
			case 422: retorno.put("SITUACAO_DESCRICAO", "A Requisição é válida, mas os dados passados não são válidos."); break;
			case 429: retorno.put("SITUACAO_DESCRICAO", "O usuário atingiu o limite de requisições"); break;
			case 500: retorno.put("SITUACAO_DESCRICAO", "Internal Server Error"); break;
			default: retorno.put("SITUACAO_DESCRICAO", "Erro desconhecido: " + res.responseCode); break;
		}

		// A 403 never gets here because it threw above, even though the switch has a text for it.
		if (!success) {
			this.checkErros(retorno);
		}

		return success;
	}

	/**
	 * Map overload: it adds tipo_ambiente to the caller's body map (2 in production, 1 otherwise)
	 * and serializes it. The token is fetched while building headers, so a token failure leaves
	 * retorno empty.
	 */
	private boolean callItau(String serviceURL, Map<String,String> requestHeader, Map<String,Object> requestBody, Map<String,Object> retorno) throws Exception {
		// Montar mapa de dados...
		if (requestHeader == null) {
			requestHeader = new TreeMap<String,String>();
		}

		if (!requestHeader.containsKey("Content-Type")) {
			requestHeader.put("Content-Type", "application/json");
		}

		requestHeader.put("Accept", "application/vnd.itau");
		requestHeader.put("itau-chave", this.itauChave);
		requestHeader.put("access_token", this.getAccessToken());
		requestHeader.put("identificador", this.identificador);

		requestBody.put("tipo_ambiente", (this.producao ? 2 : 1));

		String requestBodyStr = JsonUtils.toJson(requestBody);
		if (DEBUG) {
			System.out.println(requestBodyStr);
		}

		// Unlike the String overload, only the underscore-prefixed request keys are written.
		retorno.put("_REQUISICAO", requestBodyStr);
		retorno.put("_REQUISICAO_URL", serviceURL);

		HttpResponse res = this.callItau(serviceURL, requestHeader, requestBodyStr);
		retorno.put("SERVIDOR_RESPOSTA", res.text);
		retorno.put("HTTP_STATUS_CODE", res.responseCode);

		// Parsing of error and success bodies and the status descriptions follow the same rules as
		// the String overload.
		if (res.responseCode == 400 || res.responseCode == 422) {
			JsonUtils.jsonToMap(res.textErr, retorno);
		} else if (res.responseCode == 403) {
			throw new L2Exception("Acesso não autorizado (403).");
		} else if (res.responseCode == 200) {
			JsonUtils.jsonToMap(res.text, retorno);
		}

		boolean success = (res.responseCode == 200);
		retorno.put("SUCESSO", success);

		switch (res.responseCode) {
			case 200: retorno.put("SITUACAO_DESCRICAO", "OK"); break;
			case 400: retorno.put("SITUACAO_DESCRICAO", "A requisição é inválida, dados inválidos."); break;
			case 401: retorno.put("SITUACAO_DESCRICAO", "O usuário e senha ou token de acesso são inválidos."); break;
			case 403: retorno.put("SITUACAO_DESCRICAO", "O acesso à API está bloqueado ou o usuário está bloqueado."); break;
			case 422: retorno.put("SITUACAO_DESCRICAO", "A Requisição é válida, mas os dados passados não são válidos."); break;
			case 429: retorno.put("SITUACAO_DESCRICAO", "O usuário atingiu o limite de requisições"); break;
			case 500: retorno.put("SITUACAO_DESCRICAO", "Internal Server Error"); break;
			default: retorno.put("SITUACAO_DESCRICAO", "Erro desconhecido: " + res.responseCode); break;
		}

		if (!success) {
			this.checkErros(retorno);
		}

		return success;
	}

	/**
	 * Reads the lowercase codigo, mensagem and campos keys that callItau merged from the bank's
	 * error JSON. It copies them to ERRO_CODIGO and ERRO_MENSAGEM and composes a readable
	 * ERRO_MENSAGEM_COMPLETA.
	 */
	@SuppressWarnings("unchecked")
	private void checkErros(Map<String, Object> retorno) {

		retorno.put("ERRO_CODIGO", (String) retorno.get("codigo"));
		String mensagem = (String) retorno.get("mensagem");
		retorno.put("ERRO_MENSAGEM", mensagem);

		List<Map<String,Object>> campos = (List<Map<String,Object>>) retorno.get("campos");
		StringBuilder sb = new StringBuilder();
		if (campos != null) {
			// With two rejected fields the text gets numbered lines like "1 - Campo: 'x', Crítica
			// 'y', valor 'z'." and then "2 - ...".
			sb.append("O banco rejeitou a solicitação devido a '").append(mensagem).append("'.");
			sb.append(" Retornando as seguintes críticas:\n");
			int i = 0;
			for (Map<String,Object> map : campos) {
				String campo = (String) map.get("campo");
				String msg = this.getStringValue(map, "mensagem");
				String valor = this.getStringValue(map, "valor");
				sb.append(++i).append(" - Campo: '").append(campo).append("', Crítica '");
				sb.append(msg).append("', valor '").append(valor).append("'.\n");
			}
		} else {
			// Without campos only the general message is included; the trailing header line is
			// still appended.
			sb.append("O banco rejeitou a solicitação devido a '").append(mensagem).append("'.");
			sb.append(" Retornando a seguinte mensagem:\n");
		}
		retorno.put("ERRO_MENSAGEM_COMPLETA", sb.toString());
	}

	/**
	 * Converte o valor do parâmetro para String, aceitando também
	 * valores numéricos.
	 */
	private String getStringValue(Map<String, Object> dados, String param) {
		// Numeric field values in the error list, such as an amount, are therefore rendered
		// instead of failing a String cast; null stays null.
		Object obj = dados.get(param);
		if (obj == null) {
			return null;
		} else if (obj instanceof Number) {
			return ((Number)dados.get(param)).toString();
		}
		return String.valueOf(obj);
	}

	/**
	 * Lowest-level POST shared by the token request and both registration overloads; it does no
	 * status checking, so callers inspect responseCode themselves.
	 */
	private HttpResponse callItau(String serviceURL, Map<String,String> requestHeader, String requestBody) throws Exception {

		if (DEBUG) {
			System.out.println("URL: " + serviceURL);
			System.out.println(requestBody);
		}

		// executa a requisição
		HttpResponse res = this.httpRequest(serviceURL, "POST", requestHeader, requestBody);

		if (DEBUG) {
			System.out.println("HTTP STATUS CODE: " + res.responseCode);
			System.out.println("HTTP CHARSET: " + res.charset);
			System.out.println("HTTP TEXT:\n" + res.text);
			System.out.println("HTTP ERRO:\n" + res.textErr);
			System.out.println("HTTP TEXT: **FIM**");
		}

		return res;
	}

	/**
	 * Requests a new token only when the cached one is missing or past its adjusted expiry;
	 * otherwise it returns the cached value without network access.
	 */
	private String getAccessToken() throws Exception {
		// Verifica se ainda não acabou o access token
		if (!this.isAccessTokenValid()) {
			// Cria o mapa de dados
			Map<String,String> requestHeader = new TreeMap<String,String>();

			// HTTP Basic credentials: "clientId:clientSecret" Base64-encoded into the
			// Authorization header.
			String b64 = (this.clientId + ":" + this.clientSecret);
			b64 = Base64.encode(b64.getBytes());

			requestHeader.put("Authorization", "Basic " + b64);
			requestHeader.put("Content-Type", "application/x-www-form-urlencoded");

			// Corpo da requisição
			String requestBody = "scope=readonly&grant_type=client_credentials";

			// Faz a requisição
			HttpResponse res = this.callItau("https://oauth.itau.com.br/identity/connect/token", requestHeader, requestBody);

			// On failure it prefers the OAuth "error" field of the error body and falls back to
			// the raw error text.
			if (!res.isOK()) {
				// Tenta recuperar a causa...
				Map<String,Object> map = new TreeMap<String,Object>();
				JsonUtils.jsonToMap(res.textErr, map);
				String causa = null;
				if (map.containsKey("error")) {
					causa = String.valueOf(map.get("error"));
				} else {
					causa = res.textErr;
				}
				throw new L2Exception("Falha na autenticação junto ao banco Itaú. Causa: " + causa);
			}

			// Recupera o access_token
			Map<String,Object> map = new TreeMap<String,Object>();
			JsonUtils.jsonToMap(res.text, map);
			this.access_token = (String) map.get("access_token");
			// Expiry is shortened by five minutes to avoid using a token near its end, for example
			// expires_in 3600 gives now plus 3,600,000 ms minus 300,000 ms, that is 55 minutes.
			int exp = Integer.parseInt(String.valueOf(map.get("expires_in")));
			long expire = new Date().getTime();
			expire = expire + exp*1000;
			expire = expire - 300000; // 5 minutos antes
			this.accessTokenExpiresDate = new Date(expire);
		}
		return this.access_token;
	}

	/**
	 * The token is treated as valid only while the stored expiry is still in the future.
	 */
	private boolean isAccessTokenValid() {
		return (this.access_token != null && this.accessTokenExpiresDate.after(new Date()));
	}

	/**
	 * With _isTrial set, the result is whatever Authorization.hasAuth reports; otherwise it is
	 * always true.
	 */
	private boolean isTrial() {
		return (this._isTrial ? Authorization.hasAuth("BOLETO-ONLINE", "ITAU", "2026-08-13") : true);
	}

	/**
	 * Sends caller-built JSON as is; request and HTTP failures are caught and reported in the
	 * returned map under ERRO_MESSAGE and ERRO_MENSAGEM instead of being thrown.
	 */
	@Override
	public Map<String, Object> incluirBoleto(String jsonRequestBody) throws L2Exception {

		Map<String, Object> map = new TreeMap<String,Object>();
		try {

			// On success the bank's codigo_barras and numero_linha_digitavel are also exposed
			// under the uppercase keys used by the other banks.
			if (this.callItau("https://gerador-boletos.itau.com.br/router-gateway-app/public/codigo_barras/registro", null, jsonRequestBody, map)) {
				map.put("CODIGO_BARRAS", map.get("codigo_barras"));
				map.put("LINHA_DIGITAVEL", map.get("numero_linha_digitavel"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			map.put("ERRO_MESSAGE", e.getMessage());
			map.put("ERRO_MENSAGEM", e.getLocalizedMessage());
		}

		return map;
	}

	/**
	 * Validation failures from getStringObg and the payer document check throw before the try
	 * block, while token and HTTP failures are caught into the returned map.
	 */
	@Override
	public Map<String, Object> incluirBoleto(Map<String, Object> boleto) throws L2Exception {

		Map<String, Object> map = new TreeMap<String,Object>();
		Map<String, Object> dados = new TreeMap<String,Object>();

		// Instruções de pagamento...
		dados.put("tipo_registro", 1); // Incluir
		dados.put("tipo_cobranca", 1); // Cobrança
		dados.put("tipo_produto", "00006"); // Empresa
		dados.put("subproduto", "00008"); // SUBPRODUTO_BOLETO
		dados.put("identificador_titulo_empresa", this.getString(boleto, "DOCUMENTO_NUMERO", null));

		// seu_numero gets only the digits of DOCUMENTO_NUMERO and is omitted when none remain,
		// while identificador_titulo_empresa keeps the raw text.
		String seuNumero = StrUtils.somenteNumeros(this.getString(boleto, "DOCUMENTO_NUMERO", null));
		if (!StrUtils.isNullOrEmpty(seuNumero)) {
			dados.put("seu_numero", seuNumero);
		}

		// DOCUMENTO_ACEITE takes precedence; ACEITE is the fallback, with "S" as its default.
		String documentoAceite = this.getString(boleto, "DOCUMENTO_ACEITE", null);
		if (StrUtils.isNullOrEmpty(documentoAceite)) {
			documentoAceite = this.getString(boleto, "ACEITE", "S");
		}
		dados.put("titulo_aceite", documentoAceite);

		String tipoCarteira = this.getStringObg(boleto, "CARTEIRA", "Informe a 'CARTEIRA'.");

		String agencia = this.getStringObg(boleto, "AGENCIA_NUMERO", "O número da agencia é obrigatório 'AGENCIA_NUMERO'.");
		String conta = this.getStringObg(boleto, "CONTA_CORRENTE_NUMERO", "Informe a conta corrente 'CONTA_CORRENTE_NUMERO'.");

		dados.put("tipo_carteira_titulo", tipoCarteira);

		String nossoNumero = this.getStringObg(boleto, "NOSSO_NUMERO", "Informe a identificação do boleto 'NOSSO_NUMERO'.");
		// NOSSO_NUMERO is left-padded to 8 digits before it is used both in the check digit input
		// and in the request.
		nossoNumero = StrUtils.concatLeft(nossoNumero, 8, "0");

		// A caller-supplied NOSSO_NUMERO_DV is sent as given; only when absent is it computed from
		// agency, account padded to 5, wallet padded to 3 and the 8-digit nosso número.
		String nossoNumeroDV = this.getString(boleto, "NOSSO_NUMERO_DV", null);
		if (StrUtils.isNullOrEmpty(nossoNumeroDV)) {
			String dac = agencia + StrUtils.concatLeft(conta, 5, "0") + StrUtils.concatLeft(tipoCarteira, 3, "0") + nossoNumero;
			// The digit is 10 minus the mod-10 result; a result of 3 gives 7, and a result of 0
			// gives 10, which becomes 0.
			int dv = 10 - Modulo.calculeMod10(dac, 1, 2);
			if (dv > 9) {
				dv = 0;
			}
			nossoNumeroDV = String.valueOf(dv);
		}

		dados.put("nosso_numero", nossoNumero);
		dados.put("digito_verificador_nosso_numero", nossoNumeroDV);

		//data_vencimento
		synchronized (SDF_yyyy_MM_dd) {
			dados.put("data_vencimento", SDF_yyyy_MM_dd.format(this.getDate(boleto, "DATA_VENCIMENTO", null)));
		}

		//valor_cobrado
		dados.put("valor_cobrado", this.getMoeda(boleto, "VALOR_BOLETO", null));

		//especie
		String especie = this.getString(boleto, "DOCUMENTO_ESPECIE", null);
		if (StrUtils.isNullOrEmpty(especie)) {
			especie = this.getString(boleto, "TIPO_ESPECIE", null);
		}
		// DOCUMENTO_ESPECIE takes precedence over TIPO_ESPECIE before getEspecie maps it to the
		// bank's two-digit code.
		dados.put("especie", this.getEspecie(especie));

		//data_emissao
		synchronized (SDF_yyyy_MM_dd) {
			dados.put("data_emissao", SDF_yyyy_MM_dd.format(this.getDate(boleto, "DATA_EMISSAO", new Date())));
		}

		//tipo_pagamento
		dados.put("tipo_pagamento", 3);

		//indicador_pagamento_parcial
		dados.put("indicador_pagamento_parcial", false);

		// beneficiario
		Map<String,Object> beneficiario = new TreeMap<String,Object>();
		// A beneficiary document in the boleto overrides the one from init and is padded to 14
		// digits the same way.
		String doc = StrUtils.somenteNumeros(this.getString(boleto, PARAM_BENEFICIARIO_DOC, null));
		if (StrUtils.isNullOrEmpty(doc)) {
			doc = this.identificador;
		} else {
			doc = StrUtils.concatLeft(doc, 14, "0");
		}
		beneficiario.put("cpf_cnpj_beneficiario", doc);
		beneficiario.put("agencia_beneficiario", this.getString(boleto, "AGENCIA_NUMERO", null));
		// Here the account is padded to 7 digits, while the check digit input above uses 5.
		beneficiario.put("conta_beneficiario", StrUtils.concatLeft(this.getStringObg(boleto, "CONTA_CORRENTE_NUMERO", "Informe o item \"CONTA_CORRENTE_NUMERO\"."), 7, "0"));
		beneficiario.put("digito_verificador_conta_beneficiario", this.getString(boleto, "CONTA_CORRENTE_DV", null));
		dados.put("beneficiario", beneficiario);

		// pagador
		Map<String,Object> pagador = new TreeMap<String,Object>();
		String pagadorDocumento = this.getString(boleto, "PAGADOR_DOCUMENTO", null);
		if (StrUtils.isNullOrEmpty(pagadorDocumento)) {
			throw new L2Exception("O item 'PAGADOR_DOCUMENTO' deve ser preenchido com o CPF ou CNPJ do pagador.");
		}

		pagadorDocumento = StrUtils.somenteNumeros(pagadorDocumento);

		// Up to 11 digits is treated as a CPF and padded to 11; longer values are padded to 14,
		// the CNPJ width.
		if (pagadorDocumento.length() <= 11) {
			pagadorDocumento = StrUtils.concatLeft(pagadorDocumento, 11, "0");
		} else {
			pagadorDocumento = StrUtils.concatLeft(pagadorDocumento, 14, "0");
		}

		pagador.put("cpf_cnpj_pagador", pagadorDocumento);

		pagador.put("nome_pagador", this.getString(boleto, "PAGADOR_NOME", "", 30));
		pagador.put("logradouro_pagador", this.getString(boleto, "PAGADOR_LOGRADOURO", "", 15));
		pagador.put("bairro_pagador", this.getString(boleto, "PAGADOR_BAIRRO", "", 15));
		pagador.put("cidade_pagador", this.getString(boleto, "PAGADOR_MUNICIPIO", "", 20));
		pagador.put("uf_pagador", this.getString(boleto, "PAGADOR_UF", "", 2));
		pagador.put("cep_pagador", StrUtils.somenteNumeros(this.getString(boleto, "PAGADOR_CEP", "")));

		String pagadorEmail = this.getString(boleto, "PAGADOR_EMAIL", null);
		// An e-mail longer than 100 characters is silently left out rather than rejected.
		if (!StrUtils.isNullOrEmpty(pagadorEmail) && pagadorEmail.length() <= 100) {
			List<Object> grupo_email_pagador = new ArrayList<Object>();
			Map<String,Object> email = new TreeMap<String,Object>();
			email.put("email_pagador", pagadorEmail);
			grupo_email_pagador.add(email);
			pagador.put("grupo_email_pagador", grupo_email_pagador);
		}

		dados.put("pagador", pagador);

		// moeda
		Map<String,Object> moeda = new TreeMap<String,Object>();
		moeda.put("codigo_moeda_cnab", "09"); // 09 -Real
		dados.put("moeda", moeda);

		// juros
		Map<String,Object> juros = new TreeMap<String,Object>();
		// A nonzero monthly rate selects tipo_juros 8 and is multiplied by 100 before formatting,
		// so 1.0 becomes 100.0 and is sent as "000010000000"; zero or absent selects tipo 5.
		Double percentualJuros = this.getDouble(boleto, "JUROS_PERCENTUAL_MENSAL", null);
		if (percentualJuros != null && percentualJuros != 0) {
			juros.put("tipo_juros", 8);
			juros.put("percentual_juros", this.formatarJuros((percentualJuros*100d)));
		} else {
			juros.put("tipo_juros", 5);
		}
		dados.put("juros", juros);

		// multa
		Map<String,Object> multa = new TreeMap<String,Object>();
		Double percentualMulta = this.getDouble(boleto, "MULTA_ATRASO_PERCENTUAL", null);
		// Unlike interest, the fine percentage is formatted without scaling, so 2.0 is sent as
		// "000000200000"; zero or absent selects tipo_multa 3.
		if (percentualMulta != null && percentualMulta != 0) {
			multa.put("tipo_multa", 2);
			multa.put("percentual_multa", this.formatarJuros(percentualMulta));
		} else {
			multa.put("tipo_multa", 3);
		}
		dados.put("multa", multa);

		// grupo_desconto
		Map<String,Object> desconto = new TreeMap<String,Object>();
		desconto.put("tipo_desconto", 0);
		List<Object> grupoDesconto = new ArrayList<Object>();
		grupoDesconto.add(desconto);
		dados.put("grupo_desconto", grupoDesconto);

		// recebimento_divergente
		Map<String,Object> recebimentoDivergente = new TreeMap<String,Object>();
		recebimentoDivergente.put("tipo_autorizacao_recebimento", "3");
		dados.put("recebimento_divergente", recebimentoDivergente);

		// The body map goes through the map overload, which adds tipo_ambiente before sending.
		try {
			if (this.callItau("https://gerador-boletos.itau.com.br/router-gateway-app/public/codigo_barras/registro", null, dados, map)) {
				map.put("CODIGO_BARRAS", map.get("codigo_barras"));
				map.put("LINHA_DIGITAVEL", map.get("numero_linha_digitavel"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			map.put("ERRO_MESSAGE", e.getMessage());
			map.put("ERRO_MENSAGEM", e.getLocalizedMessage());
		}
		return map;
	}

	/**
	 * Named abbreviations are matched case-insensitively first, and only then are bare digits
	 * accepted.
	 */
	private String getEspecie(String especieInformada) {
		// código da espécie:
		//		17: Nota Promissória
		// 		07: Recibo
		//		01: Duplicata Mercantil
		// outros...: 99

		if ("REC".equalsIgnoreCase(especieInformada)) {
			return "07";
		} else if ("NP".equalsIgnoreCase(especieInformada)) {
			return "17";
		} else if ("DS".equalsIgnoreCase(especieInformada)) {
			return "17";
		} else if ("DM".equalsIgnoreCase(especieInformada)) {
			return "01";
		}

		// One or two digits are accepted, with one digit padded as "5" to "05"; three or more
		// digits, or input with no digits, fall through to "99".
		String codigo = StrUtils.somenteNumeros(especieInformada);
		if (codigo != null) {
			if (codigo.length() == 2) {
				return codigo;
			} else if (codigo.length() == 1) {
				return "0" + codigo;
			}
		}

		return "99";
	}


	/**
	 * Shared and reconfigured on each use under its own lock, so concurrent calls cannot
	 * interleave pattern changes and formatting.
	 */
	private static final DecimalFormat JUROS_15 = (DecimalFormat) NumberFormat.getInstance();

	/**
	 * Transforma um valor em Double em uma String formatada
	 * @param val Valor do Double
	 * @return A String
	 */
	private String formatarJuros(Double val) {
		// The pattern yields 7 integer and 5 decimal digits; removing the dot gives a fixed
		// 12-digit string with 5 implied decimals.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
		synchronized (JUROS_15) {
			JUROS_15.setDecimalFormatSymbols(dfs);
			JUROS_15.applyPattern("0000000.00000");
			return JUROS_15.format(val).replace(".", "");
		}
	}

	/**
	 * Turns the base class's formatted amount into the bank's implied-decimal form: separators are
	 * removed and the result is padded to 17, so a value shown as 150.00 becomes
	 * "00000000000015000".
	 */
	@Override
	protected String getMoeda(Map<String, Object> dados, String name, Double def) {
		String valor = super.getMoeda(dados, name, def);
		// Commas and dots are both removed, so the result depends on the base value always
		// carrying exactly two decimal digits.
		valor = valor.replace(",", "").replaceAll("\\.", "");
		return StrUtils.concatLeft(valor, 17, "0");
	}

	/**
	 * alterarBoleto, baixarBoleto and consultarBoleto always throw an L2Exception, without calling
	 * the bank.
	 */
	@Override
	public Map<String, Object> alterarBoleto(Map<String, Object> boleto) throws L2Exception {
		throw new L2Exception("Não suportado pelo banco Itaú (alterarBoleto).");
	}
	@Override
	public Map<String, Object> baixarBoleto(Map<String, Object> boleto) throws L2Exception {
		throw new L2Exception("Não suportado pelo banco Itaú (baixarBoleto).");
	}
	@Override
	public Map<String, Object> consultarBoleto(Map<String, Object> boleto) throws L2Exception {
		throw new L2Exception("Não suportado pelo banco Itaú (consultarBoleto).");
	}

	public String getVersao() {
		return "V1";
	}

}
