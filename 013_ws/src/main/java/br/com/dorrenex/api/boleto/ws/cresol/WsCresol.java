/*
 * Wraps a bank's REST API for registering, changing the due date of, writing off and querying
 * boletos, with OAuth password-grant bearer tokens. Each public operation turns the caller's
 * uppercase parameter map into the API's field names and passes it to callCresol. callCresol gets
 * headers from setupHeaders, which refreshes the token when it has expired, then sends the
 * request, merges the JSON reply into a result map and sets SITUACAO_DESCRICAO and SUCESSO from
 * the HTTP status. dadosBoleto copies reply fields into the uppercase keys callers read. The token
 * and its expiry are instance state shared by all calls, and init must run first because it sets
 * the credentials and serverUrl.
 */
package br.com.dorrenex.api.boleto.ws.cresol;

import br.com.dorrenex.api.boleto.VersionInfo;
import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.HttpResponse;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLProtocolException;

public class WsCresol extends WsBase implements BancoWS {

	/**
	 * Empty body for the write-off PATCH, which serializes to an empty JSON object. It is static
	 * and shared by every instance, so nothing should put entries into it.
	 */
	private static final Map<String, Object> EMPTY_MAP = new TreeMap<String, Object>();

	private String access_token;
	
	/**
	 * Starts at the epoch so that isAccessTokenValid reports false until the first successful
	 * token request.
	 */
	private Date accessTokenExpiresDate = new Date(0);
	private String refresh_token;

	private Date refreshTokenExpiresDate = new Date(0);

	private String username;

	private String password;

	private boolean producao;

	private boolean _isTrial = true;
	
	private static final String URL_PRODUCAO = "https://cresolapi.governarti.com.br/";
	private static final String URL_PRODUCAO_AUTH = "https://cresolauth.governarti.com.br/auth/realms/cresol/protocol/openid-connect/token";
	
	private static final String URL_HOMOLOGACAO = "https://api-dev.governarti.com.br/";
	private static final String URL_HOMOLOGACAO_AUTH = "https://auth-dev.governarti.com.br/auth/realms/cresol/protocol/openid-connect/token";
	
		
	private String serverUrl;
	private String client_id;
	private String client_secret;
	private String scope;

	/**
	 * Record of the last token request (body, URL, headers) and its reply, exposed through getAuth
	 * and replaced on every refresh.
	 */
	private Map<String, Object> auth;
	
	public WsCresol() {
		super("133", "Cresol");
	}
	
	/**
	 * client_id, client_secret and scope fall back to defaults, while username and password are
	 * required and getStringObg is given the message for when they are absent. serverUrl is chosen
	 * before the authorization check, so it is set even if that check throws. In production,
	 * checkAuth runs only when isTrial() returns false.
	 */
	@Override
	public void init(boolean producao, Map<String, Object> params, FlowExecutor flowIn) throws L2Exception, Exception {
		
		this.client_id = getString(params, "client_id", "YOUR_CLIENT_ID");
		this.client_secret = getString(params, "client_secret", "YOUR_CLIENT_SECRET");
		this.scope = getString(params, "scope", "read write");

		this.username = getStringObg(params, "username", "O item 'username' é obrigatório.");
		this.password = getStringObg(params, "password", "O item 'password' é obrigatório.");
		
		// Define o Server URL com base no ambiente (produção ou homologação)
		this.producao = producao;
		this.serverUrl = producao ? URL_PRODUCAO : URL_HOMOLOGACAO;
		
		final String vencimento = "2026-08-13";
		
		if (!producao) {
			Authorization.hasAuth("BOLETO-ONLINE", "CRESOL", vencimento);
		} else {
			if (producao && !isTrial()) {
				// A versão de demonstração não pode ser utilizada em produção.
				Authorization.checkAuth("BOLETO-ONLINE", "CRESOL", VersionInfo.BUILD_DATE, String.format("A versão de demonstração não pode ser utilizada no ambiente de produção. v%s (%s)", "3.7.44", vencimento));
			}
		}
	}
	
	/**
	 * Requests a token with the password grant: a form-encoded body with grant_type, username,
	 * password and scope, posted to the token endpoint of the chosen environment. It returns true
	 * only when the call succeeds and the JSON reply contains access_token. It returns false when
	 * the body can't be parsed, when access_token is missing, or when the call fails without an
	 * exception. It rethrows the request's own exception when one is recorded.
	 */
	private boolean refreshAccessToken() throws Exception {
		
		Map<String, String> requestHeaders = new LinkedHashMap<>();
		requestHeaders.put("Content-Type", "application/x-www-form-urlencoded");
		
		Map<String, String> form = new LinkedHashMap<>();
		// As credenciais do cliente seguem nos cabeçalhos
		requestHeaders.put("client_id", client_id);
		requestHeaders.put("client_secret", client_secret);
		form.put("grant_type", "password");
		form.put("username", username);
		form.put("password", password);
		form.put("scope", scope);

		
		Map<String, Object> authResponse = newResponseMap();

		final String URL = producao ? URL_PRODUCAO_AUTH : URL_HOMOLOGACAO_AUTH;
		
		// Formata utilizando o padrão do WWW-Form-URL-encoded
		byte[] content = HttpRequest.wwwFormUrlEncoded(form);
		authResponse.put("REQUISICAO_CONTEUDO", content);
		authResponse.put("REQUISICAO_URL", URL);
		authResponse.put("P_REQUISICAO_HEADERS", requestHeaders);
		// Stored before sending, so getAuth shows the attempt even when the request throws.
		this.auth = authResponse;
		
		HttpRequest request = new HttpRequest(URL, "POST", requestHeaders, content);
		boolean result = request.execute();
		String json = request.getStringResponse();
		authResponse.put("SUCESSO", result);
		authResponse.put("SERVIDOR_RESPOSTA", json);
		authResponse.put("SERVIDOR_RESPOSTA_CODIGO", request.getStatus());
		
		
		if (result == true) {
			// <- Executou a requisição.
			Map<String, Object> retorno = new TreeMap<String, Object>();
			result = JsonUtils.jsonToMap(json, retorno);
			if (result == true) {
				// <- Converteu a resposta...
				if (retorno.containsKey("access_token")) {
					setAccessToken((String) retorno.get("access_token"));
					// String.valueOf accepts expires_in as either a number or a string. A missing
					// key becomes "null", and parseLong throws on that.
					long tempoValidade = Long.parseLong(String.valueOf(retorno.get("expires_in")));
					final long ONE_SECOND = 1000;
					final long FIVE_SECOND = 1000 * 5; // <- Faz o tempo ser 5 segundos mais cedo para "garantir"
					// Example: expires_in 300 at time T gives T + 300000 - 5000, so the token
					// counts as expired 295 seconds after it was issued.
					long tempoRestante = System.currentTimeMillis() + tempoValidade * ONE_SECOND - FIVE_SECOND;
					setAccessTokenExpiresDate(new Date(tempoRestante));
					return true;
				}
			}
		} else {
			if (DEBUG) {
				System.out.println("Refresh token error: " + json);
			}

			if (request.getException() != null) {
				// Propaga a exceção da requisição
				throw request.getException();
			}
		}
		
		return false;
		
	}
	
	/**
	 * Sends the caller's JSON text unchanged. The result map is passed as both arguments to
	 * baixarPDF, so the BOLETO_GERAR_PDF flag is looked up in the merged reply.
	 */
	@Override
	public Map<String, Object> incluirBoleto(String registerRequest) throws L2Exception {
		
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		
		callCresol("titulos", "POST", null, registerRequest, result);

		baixarPDF(result, result);
		
		return result;
	}
	
	
	/**
	 * 		Inclui título de cobrança.
	 */
	@Override
	public Map<String, Object> incluirBoleto(Map<String, Object> paramsIn) throws L2Exception {
		
		// Builds the request body from uppercase input keys. The optional money, date and integer
		// items are left out when they are empty or zero, so the API never receives them as zero
		// values.
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		
		final boolean BOLETO_GERAR_PIX = getBoolean(paramsIn, "BOLETO_GERAR_PIX", true);
		
		params.put("id", getInt(paramsIn, "BOLETO_ID"));
		if (paramsIn.containsKey("NOSSO_NUMERO")) {
			params.put("nossoNumero", getString(paramsIn, "NOSSO_NUMERO", null));
			if (paramsIn.containsKey("NOSSO_NUMERO_DV")) {
				params.put("dvNossoNumero", getString(paramsIn, "NOSSO_NUMERO_DV", null));
			}
		}
		params.put("idEspecie", getIdEspecie(getString(paramsIn, "DOCUMENTO_ESPECIE", null)));
		
		final String PAGADOR_DOCUMENTO = String.valueOf(paramsIn.get("PAGADOR_DOCUMENTO"));
		// Anything longer than 11 digits counts as a company document (CNPJ). Only digits are
		// counted, so punctuation is ignored. A missing document becomes "null", which has no
		// digits, and is typed as an individual (CPF).
		final int PAGADOR_TIPO = (PAGADOR_DOCUMENTO.replaceAll("\\D", "").length() > 11) ? 1 : 0;  // 0 -> CPF | 1 -> CNPJ
		params.put("tipoPagador", PAGADOR_TIPO);
		params.put("docPagador", paramsIn.get("PAGADOR_DOCUMENTO"));
		params.put("pagadorNome", paramsIn.get("PAGADOR_NOME"));
		// getStringValue turns numeric input into text, so the street and house number are always
		// sent as strings.
		params.put("pagadorEndereco", getStringValue(paramsIn, "PAGADOR_LOGRADOURO"));
		params.put("pagadorEnderecoNumero", getStringValue(paramsIn, "PAGADOR_NUMERO"));
		params.put("pagadorBairro", paramsIn.get("PAGADOR_BAIRRO"));
		params.put("pagadorCep", paramsIn.get("PAGADOR_CEP"));
		params.put("pagadorCidade", paramsIn.get("PAGADOR_MUNICIPIO"));
		params.put("pagadorUf", paramsIn.get("PAGADOR_UF"));

		params.put("numeroDocumento", paramsIn.get("DOCUMENTO_NUMERO"));
		// formatDate gives null when the key is missing or DateUtils.getDate can't read the value.
		params.put("dtVencimento", formatDate(paramsIn, "DATA_VENCIMENTO"));
		// The document date is always today, whatever the input holds.
		params.put("dtDocumento", formatDate(new Date()));

		// valorNominal is always sent. A missing VALOR_BOLETO yields the 0.00 default instead of
		// being left out.
		addMoeda(params, "valorNominal", paramsIn, "VALOR_BOLETO");
		
		addMoedaOpcional(params, "valorDesconto", paramsIn, "DESCONTO_VALOR");
		
		// Verifica as regras de juros
		final Double JU_VALOR_MES = getDouble(paramsIn, "JUROS_VALOR_MENSAL", 0.0d);
		final Double JU_PERCENTUAL_MES = getDouble(paramsIn, "JUROS_PERCENTUAL_MENSAL", 0.0d);
		
		
		// A fixed amount takes precedence when both interest kinds are positive. For example,
		// JUROS_VALOR_MENSAL 2.5 with JUROS_PERCENTUAL_MENSAL 1 gives VALOR_FIXO with only the
		// fixed value.
		if (JU_VALOR_MES > 0) {
			params.put("cdTipoJuros", "VALOR_FIXO");
			addMoedaOpcional(params, "valorJuros", paramsIn, "JUROS_VALOR_MENSAL");
		} else if (JU_PERCENTUAL_MES > 0) {
			params.put("cdTipoJuros", "VALOR_PERCENTUAL");
			// The percentage goes through the same currency formatting as money values.
			addMoedaOpcional(params, "valorJuros", paramsIn, "JUROS_PERCENTUAL_MENSAL");
		} else {
			params.put("cdTipoJuros", "ISENTO");
		}
		
		addDataOpcional(params, "dtLimiteDesconto", paramsIn, "DESCONTO_DATA_LIMITE");
		
		final Double MT_VALOR = getDouble(paramsIn, "MULTA_ATRASO_VALOR", 0.0d);
		final Double MT_PERCENTUAL = getDouble(paramsIn, "MULTA_ATRASO_PERCENTUAL", 0.0d);

		// Verifica as regras de multa
		if (MT_VALOR > 0) {
			params.put("cdTipoMulta", "VALOR_FIXO");
			addMoedaOpcional(params, "valorMulta", paramsIn, "MULTA_ATRASO_VALOR");
		} else if (MT_PERCENTUAL > 0) {
			params.put("cdTipoMulta", "VALOR_PERCENTUAL");
			addMoedaOpcional(params, "valorMulta", paramsIn, "MULTA_ATRASO_PERCENTUAL");
		} else {
			params.put("cdTipoMulta", "ISENTO");
		}
		
		addInteiroOpcional(params, "nrProtestoDias", paramsIn, "PROTESTO_DIAS_CORRIDOS");
		
		// The map overload serializes params to JSON before sending.
		callCresol("titulos", "POST", null, params, result);

		baixarPDF(paramsIn, result);
		
		return result;
	}

	/**
	 * Downloads the PDF only when BOLETO_GERAR_PDF is true and the reply yielded a BOLETO_ID,
	 * which dadosBoleto copies from the API's id. On success the file path is put under
	 * ARQUIVO_PDF. Any exception is printed and swallowed, so the caller still gets the
	 * registration or query result.
	 */
	private void baixarPDF(Map<String, Object> paramsIn, Map<String, Object> result) {
		final boolean BAIXAR_PDF = getBoolean(paramsIn, "BOLETO_GERAR_PDF", false);
		if (BAIXAR_PDF) {
			String boletoId = getStringValue(result, "BOLETO_ID");
			if (!StrUtils.isNullOrEmpty(boletoId)) {
				String url = String.format("%stitulos/pdf/%s", serverUrl, boletoId);
				try {
					// setupHeaders(null) builds a new set of headers carrying the bearer token,
					// and may trigger a token refresh.
					httpRequestFile(url, setupHeaders(null), result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Skips missing values and blank strings. A non-numeric string makes parseInt throw
	 * NumberFormatException. A value that is neither a String nor a Number is stored as null.
	 */
	private void addInteiroOpcional(Map<String, Object> destino, String chaveDestino, Map<String, Object> source, String chaveOrigem) {
		Object o = source.get(chaveOrigem);
		if (o != null) {
			Integer inteiro = null;
			if (o instanceof String) {
				String str = ((String) o).trim();
				if (str.length() == 0) {
					// <- sem valor
					return;
				} else {
					inteiro = Integer.parseInt(str);
				}
			} else if (o instanceof Number) {
				inteiro = ((Number) o).intValue();
			}
			destino.put(chaveDestino, inteiro);
		}
	}

	private void addDataOpcional(Map<String, Object> map, String chaveDestino, Map<String, Object> source, String chaveOrigem) {
		// The getDate call gets null as its default, so an absent key leaves the destination
		// untouched.
		Date dataOrigem = getDate(source, chaveOrigem, null);
		if (dataOrigem == null) {
			return; // Data opcional
		}
		String data = DateUtils.format(dataOrigem, "yyyy-MM-dd");
		map.put(chaveDestino, data);
	}

	private void addMoeda(Map<String, Object> destino, String chaveDestino, Map<String, Object> source, String chaveOrigem) {
		destino.put(chaveDestino, getMoeda(source, chaveOrigem, 0.00d));
	}

	/**
	 * Skips keys that are missing, null or blank after trimming. Otherwise it stores the untrimmed
	 * text.
	 */
	private void addTextoOpcional(Map<String, Object> destino, String chaveDestino, Map<String, Object> source, String chaveOrigem) {
		if (!source.containsKey(chaveOrigem)) {
			return;
		}
		if (source.get(chaveOrigem) == null) {
			return;
		}
		String conteudo = String.valueOf(source.get(chaveOrigem));
		if ("".equals(conteudo.trim())) {
			return;
		}
		destino.put(chaveDestino, conteudo);
	}

	private void addMoedaOpcional(Map<String, Object> destino, String chaveDestino, Map<String, Object> source, String chaveOrigem) {
		String valor = getMoeda(source, chaveOrigem, 0.00d);
		// Compares against the text produced by this class's getMoeda override, so a zero amount
		// is left out of the body.
		if ("0.00".equals(valor)) {
			return;
		}
		destino.put(chaveDestino, valor);
	}
	
	@Override
	protected String getMoeda(Map valores, String chaveValor, Double valorPadrao) {
		String retorno = super.getMoeda(valores, chaveValor, valorPadrao);
		retorno = retorno.replace(".", "");
		retorno = retorno.replaceAll(",", ".");
		return retorno;
	}

	private String formatDate(Map<String, Object> params, String chave) {
		Object o = params.get(chave);
		if (o == null) {
			return null;
		}
		Date date = DateUtils.getDate(o);
		if (date == null) {
			return null;
		}
		return DateUtils.format(date, "yyyy-MM-dd");
	}

	private String formatDate(Date date) {
		if (date == null) {
			return null;
		}
		return DateUtils.format(date, "yyyy-MM-dd");
	}

	/**
	 * Only due-date changes are supported: DATA_VENCIMENTO is sent by PUT to titulos/{id}. The
	 * full call result is nested under ALTERACAO_VENCIMENTO, with SUCESSO and SITUACAO_DESCRICAO
	 * copied to the top level.
	 */
	@Override
	public Map<String, Object> alterarBoleto(Map<String, Object> paramsIn) throws L2Exception {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		if (!paramsIn.containsKey("BOLETO_ID")) {
			throw new L2Exception("Informe o 'BOLETO_ID' do boleto a ser alterado.");
		}
		
		// The cast expects BOLETO_ID to be a String. A value of another type throws
		// ClassCastException here.
		final String boletoId = (String) paramsIn.get("BOLETO_ID");

		if (paramsIn.containsKey("DATA_VENCIMENTO")) {
			Map<String, Object> resultado = new LinkedHashMap<String, Object>();
			Map<String, Object> parametros = new LinkedHashMap<String, Object>();
			Date data = getDate(paramsIn, "DATA_VENCIMENTO", null);
			parametros.put("dtVencimento", DateUtils.format(data, "yyyy-MM-dd"));
			callCresol(String.format("titulos/%s", boletoId), "PUT", null, parametros, resultado);
			
			result.put("ALTERACAO_VENCIMENTO", resultado);
			result.put("SUCESSO", resultado.get("SUCESSO"));
			result.put("SITUACAO_DESCRICAO", resultado.get("SITUACAO_DESCRICAO"));
		} else {
			throw new L2Exception("Informe a nova data de vencimento: DATA_VENCIMENTO");
		}
		return result;
	}
	
	@Override
	public Map<String, Object> baixarBoleto(Map<String, Object> params) throws L2Exception {
		
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		
		if (params.containsKey("BOLETO_ID")) {
			String boletoId = getStringObg(params, "BOLETO_ID", "Preencha o item 'BOLETO_ID' para baixar o boleto.");
			callCresol(
					String.format("titulos/%s/operacao/baixar", boletoId),
					"PATCH",
					null,
					EMPTY_MAP,
					result
				);
		} else {
			throw new L2Exception("Informe o 'BOLETO_ID' do boleto a ser baixado.");
		}
		
		return result;
	}
	
	@Override
	public Map<String, Object> consultarBoleto(Map<String, Object> params) throws L2Exception {
		
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		
		if (params.containsKey("BOLETO_ID")) {
			String boletoId = getStringObg(params, "BOLETO_ID", "Preencha o item 'BOLETO_ID' para consultar o boleto.");
			callCresol(
					String.format("titulos/%s", boletoId),
					"GET",
					null,
					(Map<String, Object>) null,
					result
				);

			baixarPDF(params, result);

		} else {
			// For example, PAGINA 2 appends "&pagina=2" to the query.
			String paginacao = (params.containsKey("PAGINA")) ? "&pagina=" + params.get("PAGINA") : "";
			String status = "";
			if (params.containsKey("BOLETO_SITUACAO")) {
				// Maps the caller's situation names to API status values, and passes any other
				// value through as given. For example, BAIXADO queries only BAIXADO_MANUALMENTE,
				// not the other write-off statuses.
				String valorStatus = getStringValue(params, "BOLETO_SITUACAO");
				if("EM ABERTO".equals(valorStatus)) {
					valorStatus = "EM_ABERTO";
				} else if ("BAIXADO".equals(valorStatus)) {
					valorStatus = "BAIXADO_MANUALMENTE";
				} else if ("LIQUIDADO".equals(valorStatus)) {
					valorStatus = "LIQUIDADO";
				}
				status = "&status=" + valorStatus;
			}
			if (params.containsKey("DATA_OCORRENCIA")) {
				Date data = getDate(params, "DATA_OCORRENCIA", null);
				if (data == null) {
					throw new L2Exception("A data de liquidação deve ser informada ('DATA_OCORRENCIA')");
				}
				String date = DateUtils.format(data, "yyyy-MM-dd");
				// The start and end dates are the same day, so the query covers exactly that date.
				callCresol(
						String.format("titulos?dt_processamento_ini=%s&dt_processamento_fim=%s%s%s", date, date, status, paginacao),
						"GET",
						null,
						(Map<String, Object>) null,
						result
					);
				
			} else if (params.containsKey("DATA_VENCIMENTO")) {
				Date data = getDate(params, "DATA_VENCIMENTO", null);
				if (data == null) {
					throw new L2Exception("A data de vencimento deve ser informada ('DATA_VENCIMENTO')");
				}
				String date = DateUtils.format(data, "yyyy-MM-dd");
				callCresol(
						String.format("titulos?dt_vencimento_ini=%s&dt_vencimento_fim=%s%s%s", date, date, status, paginacao),
						"GET",
						null,
						(Map<String, Object>) null,
						result
					);
			} else {
				throw new L2Exception("Informe o 'BOLETO_ID', 'DATA_VENCIMENTO', ou 'DATA_OCORRENCIA' para consulta de boleto(s).");
			}
		}
		
		return result;
	}

	
	/**
	 * Reuses the cached token while it is valid, and otherwise requests a new one. A false return
	 * from the refresh becomes an L2Exception, while exceptions from the request propagate.
	 */
	private String getAuthorization() throws Exception {
		if (!isAccessTokenValid()) {
			if (!refreshAccessToken()) {
				throw new L2Exception("Falha na autenticação junto ao banco Cresol. Verifique os dados de acesso (usuário e senha).");
			}
		}
		return "Bearer " + access_token;
	}
	
	private boolean isAccessTokenValid() {
		return access_token != null && accessTokenExpiresDate.after(new Date());
	}

	private void setAccessToken(String access_token) {
		this.access_token = access_token;
	}
	
	private void setAccessTokenExpiresDate(Date accessTokenExpiresDate) {
		this.accessTokenExpiresDate = accessTokenExpiresDate;
	}
	
	
	/**
	 * Given null, it builds the full set with the bearer token. A caller-supplied map only gets a
	 * default Content-Type and no Authorization header.
	 */
	private Map<String, String> setupHeaders(Map<String, String> headers) throws Exception {
		if (headers == null) {
			headers = new LinkedHashMap<>();
			headers.put("Authorization", getAuthorization());
			headers.put("Content-Type", "application/json");
			headers.put("Accept", "*/*");
		}
		if (!headers.containsKey("Content-Type")) {
			headers.put("Content-Type", "application/json");
		}
		return headers;
	}
	
	private boolean callCresol(String url, String method, Map<String, String> headers, Map<String, Object> paramsIn, Map<String, Object> result) {
		// A null map produces a null body, as the GET queries need.
		return callCresol(url, method, headers, paramsIn == null ? null : JsonUtils.toJson(paramsIn, true), result);
	}
	
	/**
	 * Records version stamps, the URL and the body, sends the request and stores the raw reply and
	 * status. It then merges the parsed JSON into result and sets SITUACAO_DESCRICAO, error fields
	 * and SUCESSO. Exceptions are caught and reported through ERRO_MENSAGEM, so the method returns
	 * false instead of throwing.
	 */
	@SuppressWarnings("unchecked")
	private boolean callCresol(String url, String method, Map<String, String> headers, String json, Map<String, Object> result) {
		boolean success = false;
		try {
			headers = setupHeaders(headers);
			if (DEBUG) {
				System.out.println(json);
			}
			result.put("API_VERSAO", "3.7.44");
			result.put("API_DATA_COMPILACAO", "2026-08-13");
			
			result.put("HTTP_URL", url);
			result.put("HTTP_REQUISICAO", json);
			HttpResponse response = callCresol(url, method, headers, json);
			result.put("SERVIDOR_RESPOSTA", response.text);
			result.put("HTTP_STATUS_CODE", response.responseCode);
			// The error body is parsed into result so that fields such as message reach
			// checkErros. textErr is preferred when it is present.
			if (response.responseCode == 400 || response.responseCode == 422) {
				// 400 - Bad Request
				// 422 - If the Request is valid, but not the data passed.
				JsonUtils.jsonToMap((response.textErr == null ? response.text : response.textErr), result);
			} else if (response.responseCode == 403) {
				// Thrown inside the try block and caught by the general catch below, so result
				// gets this text as ERRO_MENSAGEM, SUCESSO is never set and false is returned.
				throw new L2Exception("Acesso não autorizado (403).");
			} else if (response.responseCode >= 200 && response.responseCode <= 299) {
				// Extrai em um Objeto, que pode ser um Map ou uma List (collections)
				Object ret = JsonUtils.jsonToObject(response.text);
				// A list reply is kept under RETORNO_ITENS. An object reply is merged at the top
				// level, where its keys overwrite entries with the same name that were put
				// earlier.
				if (ret instanceof List<?>) {
					result.put("RETORNO_ITENS", ret);
				} else if (ret instanceof Map<?, ?>) {
					result.putAll((Map<String, Object>) ret);
				}
			}
			success = (response.responseCode >= 200 && response.responseCode <= 299); // <- Check STATUS 2xx

			// Processa o retorno
			switch (response.responseCode) {
				case 200:
				case 201:
				case 202:
					// Each listed title is normalized in place, and ITENS refers to the same list.
					if (result.containsKey("RETORNO_ITENS")) {
						List<Map<String, Object>> lista = (List<Map<String, Object>>) result.get("RETORNO_ITENS");
						for (Map<String, Object> boleto : lista) {
							dadosBoleto(boleto);
						}
						// Duplica o campo para facilitar obter a lista:
						result.put("ITENS", lista);
					} else {
						dadosBoleto(result);
					}
					result.put("SITUACAO_DESCRICAO", "OK");
					break;
				case 401:
					result.put("SITUACAO_DESCRICAO", "Os dados de acesso (usuário / senha) Não são válidos.");
					break;
				case 403:
					result.put("SITUACAO_DESCRICAO", "O acesso à API está bloqueado ou o usuário está bloqueado.");
					break;
				case 400:
					result.put("SITUACAO_DESCRICAO", "A requisição é inválida, dados inválidos.");
					break;
				case 429:
					result.put("SITUACAO_DESCRICAO", "O usuário atingiu o limite de requisições");
					break;
				case 422:
					result.put("SITUACAO_DESCRICAO", "A Requisição é válida, mas os dados passados não são válidos.");
					break;
				// For 207 the outcome depends on checkErros: any error message found turns the
				// call into a failure.
				case 207: 
					// Verifica os itens de erro da resposta
					success = !checkErros(result);
					if (success) {
						result.put("SITUACAO_DESCRICAO", "OK");
					} else {
						result.put("SITUACAO_DESCRICAO", "Resposta de erro.");
					}
					break;
				// Also covers the 2xx codes without their own case, such as 204, and any unlisted
				// error code. Case order inside a switch does not affect which case matches.
				default:
					if (success) {
						result.put("SITUACAO_DESCRICAO", "OK");
					} else {
						result.put("SITUACAO_DESCRICAO", "Erro desconhecido: " + response.responseCode);
					}
					break;
				case 500:
					result.put("SITUACAO_DESCRICAO", "Internal Server Error");
					break;
			}
			// Runs for every status so that the error fields are copied into result. Its return
			// value is ignored here.
			checkErros(result);
			result.put("SUCESSO", success);
		} catch (javax.net.ssl.SSLProtocolException e) {
			String message = e.getMessage();
			result.put("ERRO_MENSAGEM", e.getLocalizedMessage());
			if (message != null) {
				if (message.contains("size of the handshake")) {
					result.put("ERRO_MENSAGEM", "Problema na configuração SSL do Java. " + e.getLocalizedMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.put("ERRO_MENSAGEM", e.getLocalizedMessage());
		}
		return success;
	}
	
	/**
	 * Copies API fields into the uppercase keys callers read. It maps the API status onto EM
	 * ABERTO, BAIXADO or LIQUIDADO, and takes the settlement details from the occurrence list.
	 */
	private void dadosBoleto(Map<String, Object> boleto) {
		if (boleto.containsKey("id")) {
			boleto.put("BOLETO_ID", boleto.get("id"));
		}
		if (boleto.containsKey("nossoNumero")) {
			boleto.put("NOSSO_NUMERO", boleto.get("nossoNumero"));
		}
		if (boleto.containsKey("codigoBarras")) {
			boleto.put("CODIGO_BARRAS", boleto.get("codigoBarras"));
		}
		if (boleto.containsKey("linhaDigitavel")) {
			boleto.put("LINHA_DIGITAVEL", boleto.get("linhaDigitavel"));
		}

		// Dados do boleto
		if (boleto.containsKey("status")) {
			// For example, BAIXADO_PROTESTADO becomes BAIXADO. Statuses not listed below are
			// stored unchanged.
			String situacao = getStringValue(boleto, "status");
			if ("LIQUIDADO".equals(situacao)) {
				situacao = "LIQUIDADO";
			} else if ("BAIXADO_MANUALMENTE".equals(situacao)) {
				situacao = "BAIXADO";
			} else if ("BAIXADO_PROTESTADO".equals(situacao)) {
				situacao = "BAIXADO";
			} else if ("BAIXADO_DECURSO_DE_PRAZO".equals(situacao)) {
				situacao = "BAIXADO";
			} else if ("EM_ABERTO".equals(situacao) || "EM_PROCESSAMENTO".equals(situacao) || "LIQUIDACAO_EM_PROCESSAMENTO".equals(situacao)) {
				situacao = "EM ABERTO";
			}
			boleto.put("BOLETO_SITUACAO", situacao);
		}
		if (boleto.containsKey("ocorrencias")) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> ocorrencias = (List<Map<String, Object>>) boleto.get("ocorrencias");
			for (Map<String, Object> ocorrencia : ocorrencias) {
				// codigoOcorrencia = 0 -> Liquidado
				
				String tipo = getStringValue(ocorrencia, "tipo");
				// Only type C occurrences with code 0 set the dates. When several match, later
				// ones overwrite earlier ones, so the last in the list wins.
				if ("C".equals(tipo)) {
					if (ocorrencia.containsKey("codigoOcorrencia") && getInt(ocorrencia, "codigoOcorrencia") == 0) {
						boleto.put("DATA_OCORRENCIA", getDate(ocorrencia, "dtOcorrencia", null));
						if (ocorrencia.containsKey("dtCredito")) {
							boleto.put("DATA_PAGAMENTO", getDate(ocorrencia, "dtCredito", null));
						}
						if (boleto.containsKey("valor")) {
							// The received value is taken from the title's own valor field, not
							// from the occurrence.
							boleto.put("VALOR_RECEBIDO", getDouble(boleto, "valor", null));
						}
					}
				}
			}
		}
	}

	private HttpResponse callCresol(String url, String method, Map<String, String> headers, String json) throws Exception {
		// url is a path relative to the environment's base URL.
		final String fullUrl = serverUrl + url;
		if (DEBUG) {
			System.out.println("URL: " + fullUrl);
			System.out.println(json);
		}
		HttpResponse response = httpRequest(fullUrl, method, headers, json);
		if (DEBUG) {
			System.out.println("HTTP STATUS CODE: " + response.responseCode);
			System.out.println("HTTP CHARSET: " + response.charset);
			System.out.println("HTTP TEXT:\n" + response.text);
			System.out.println("HTTP ERRO:\n" + response.textErr);
			System.out.println("HTTP TEXT: **FIM**");
		}
		return response;
	}

	private boolean checkErros(Map<String, Object> result) {
		// Copia os itens de erro para o resultado. Retorna verdadeiro se houver mensagem de erro e
		// falso se não houver ou se a cópia falhar.
		try {
			if (result.containsKey("status")) {
				result.put("ERRO_CODIGO", String.valueOf(result.get("status")));
			}
			if (result.containsKey("message")) {
				result.put("ERRO_MENSAGEM", (String) result.get("message"));
			}
			return result.containsKey("ERRO_MENSAGEM");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Numbers go through toString, so Integer 42 becomes "42". A missing key gives null.
	 */
	private String getStringValue(Map<String, Object> boleto, String key) {
		// TODO: Transformar em utilitário
		Object o = boleto.get(key);
		if (o == null) {
			return null;
		}
		return (o instanceof Number) ? ((Number) boleto.get(key)).toString() : String.valueOf(o);
	}

	/**
	 * The body is sent as UTF-8. It throws only when execute fails and has recorded an exception,
	 * so a non-2xx reply comes back as a normal response with its status.
	 */
	@Override
	protected HttpResponse httpRequest(String urlUnparsed, String verb, Map<String, String> headers, String envelope) throws Exception {
		
		HttpRequest request = new HttpRequest(urlUnparsed, verb, headers, envelope == null ? null : envelope.getBytes("UTF-8"));
		if (DEBUG) {
			System.out.println("envelope:\n" + envelope);
		}
		
		if (!request.execute() && request.getException() != null) {
			throw request.getException();
		}
		return new HttpResponse(request.getStringResponse(), request.getStatus());
	}
	
	/**
	 * Writes the reply bytes to a new temp file, stores its absolute path under ARQUIVO_PDF and
	 * marks the file for deletion when the JVM exits. Nothing is written when execute returns
	 * false.
	 */
	protected boolean httpRequestFile(String urlUnparsed, Map<String, String> headers, Map<String, Object> resultado) throws Exception {
		
		HttpRequest request = new HttpRequest(urlUnparsed, "GET", headers);
		boolean result = request.execute();
		if (result) {
			File temp = File.createTempFile("boleto_cresol_", ".pdf");
			byte[] bytes = request.getResponse();
			FileOutputStream fos = new FileOutputStream(temp);
			try {
				fos.write(bytes);
			} finally {
				fos.close();
			}
			resultado.put("ARQUIVO_PDF", temp.getAbsolutePath());
			temp.deleteOnExit();
		}
		return result;
	}

	private boolean isTrial() {
		if (_isTrial) {
			return Authorization.hasAuth("BOLETO-ONLINE", "CRESOL", "2026-08-13");
		}
		// Não é uma versão TRIAL
		return true;
	}
	
	/**
	 * Null until the first token request, because refreshAccessToken is what fills it.
	 */
	public Map<String, Object> getAuth() {
		return auth;
	}
	
	private int getIdEspecie(String especie) {
		return 2; //TODO: Remover - Substituir a função por receber o id direto.
	}

}
