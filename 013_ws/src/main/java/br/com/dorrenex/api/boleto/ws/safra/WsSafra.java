/*
 * Registers and looks up boletos through the Safra bank's REST gateway, turning the caller's flat
 * key map into the nested JSON the bank expects and its replies back into result maps. init must
 * run first, because it picks the production or homologation host and loads the credentials and
 * optional A1 certificate. incluirBoleto and consultarBoleto both get a bearer token from
 * getAccessToken, which reuses the cached token until just before it expires, and then send the
 * request through callSafra. incluirBoleto builds its body with addObgValue, addOptValue and
 * formatValue, and both operations turn a non-OK reply into a failure map through montarErro.
 */
package br.com.dorrenex.api.boleto.ws.safra;

import br.com.dorrenex.api.boleto.VersionInfo;
import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.HttpResponse;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class WsSafra extends WsBase implements BancoWS {

	/**
	 * Static, so in production the checkAuth call in init runs once per JVM and is skipped for
	 * every later instance.
	 */
	private static boolean __hasAuth = false;

	/**
	 * When true, the plain-HTTP paths of callSafra print the URL, the form parameters and the full
	 * response to standard output.
	 */
	private static boolean DEBUG = false;

	/**
	 * Two-decimal pattern with US symbols, so a point is always the decimal separator: 1234.5
	 * formats as "1234.50", and 0.5 as ".50" because '#' drops the leading zero.
	 */
	private static final DecimalFormat MOEDA = (DecimalFormat) NumberFormat.getInstance();
	static {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		MOEDA.setDecimalFormatSymbols(symbols);
		MOEDA.applyPattern("#.00");
	}

	/**
	 * Type codes that choose formatValue's conversion branch; TIPO_TEXTO matches no case and
	 * leaves the value unchanged.
	 */
	private static final int TIPO_TEXTO = 0;
	private static final int TIPO_DATE = 10;
	private static final int TIPO_MOEDA = 20;
	private static final int TIPO_PERCENTUAL = 40;
	private static final int TIPO_NUMERO = 50;

	/**
	 * Keys added to every result map so callers can see the HTTP status and the request that was
	 * sent.
	 */
	private static final String P_HTTP_STATUS = "HTTP_STATUS";
	private static final String P__JSON_REQUISICAO = "_JSON_REQUISICAO";

	private String client_id;
	private String username;
	private String password;
	private X509Cert x509cert;

	/**
	 * Cached bearer token, together with its expiry; getAccessToken fills both and
	 * isAccessTokenValid reads them.
	 */
	private String access_token;
	private Date accessTokenExpiresDate;

	/**
	 * Homologation host until init replaces it according to the environment flag.
	 */
	private String servidor = "https://api-hml.safranegocios.com.br/";

	public WsSafra() {
		// Passes the bank code and bank name to WsBase.
		super("422", "Safra");

	}

	/**
	 * Maps a document-kind text or code to the two-digit species code sent as "especie". A
	 * one-digit code is zero-padded ("1" becomes "01") and a two-digit code passes through;
	 * otherwise known names or abbreviations are matched ignoring case ("DUP" gives "01"), and
	 * anything else, including a null or empty value, gives "09".
	 */
	private final static String getEspecieDocumento(String s) {
		// Default (outro)
		if (StrUtils.isNullOrEmpty(s))
			return "09";

		// 1 DUP DUPLICATA;
		// 2 NP NOTAS PROMISSÓRIAS;
		// 3 NS NOTAS DE SEGURO;
		// 5 REC RECIBOS;

		// Código numérico informado diretamente
		String codigo = StrUtils.somenteNumeros(s);

		// The digits taken from s decide first, so an input that contains one or two digits
		// returns here and never reaches the name matching below.
		if (codigo.length() == 1)
			return "0" + codigo;
		else if (codigo.length() == 2)
			return codigo;

		// Duplicata
		if ("DUPLICATA".equalsIgnoreCase(s) || "DUP".equalsIgnoreCase(s) || "DM".equalsIgnoreCase(s))
			return "01";

		// Nota Promissória
		if ("NOTA PROMISSÓRIA".equalsIgnoreCase(s) || "NOTA PROMISSORIA".equalsIgnoreCase(s) || "NP".equalsIgnoreCase(s))
			return "02";

		// Nota de Seguro
		if ("APÓLICE / NOTA DE SEGURO".equalsIgnoreCase(s)//
				|| "APÓLICE".equalsIgnoreCase(s)//
				|| "APOLICE".equalsIgnoreCase(s)//
				|| "NOTA DE SEGURO".equalsIgnoreCase(s) //
				|| "NS".equalsIgnoreCase(s))
			return "03";

		// Recibo
		if ("RECIBO".equalsIgnoreCase(s) || "REC".equalsIgnoreCase(s))
			return "05";

		// Duplicata de Serviço
		if ("DUPLICATA DE SERVIÇO".equalsIgnoreCase(s)//
				|| "DUPLICATA DE SERVICO".equalsIgnoreCase(s)//
				|| "DS".equalsIgnoreCase(s))
			return "09";

		// Default (outro)
		return "09";
	}

	/**
	 * Sends a request with a raw body. When a certificate was configured, the call goes through
	 * X509Cert.callServer with that client certificate; otherwise it goes through
	 * WsBase.httpRequest. Any failure is wrapped in L2Exception, and the DEBUG dump only happens
	 * on the plain-HTTP path.
	 */
	private HttpResponse callSafra(String caminho, String method, Map<String, String> headers, String messageBody) throws L2Exception {
		if (x509cert != null) {
			try {
				HttpURLConnection conn = x509cert.callServer(servidor + caminho, method, headers, messageBody, false);
				return new HttpResponse(conn, "UTF-8");
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new L2Exception(ex);
			}
		} else {
			HttpResponse resp;
			try {
				resp = httpRequest(servidor + caminho, method, headers, messageBody);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new L2Exception(ex);
			}

			if (DEBUG) {
				System.out.println("HTTP STATUS CODE: " + resp.responseCode);
				System.out.println("HTTP CHARSET: " + resp.charset);
				System.out.println("HTTP TEXT:\n" + resp.text);
				System.out.println("HTTP ERRO:\n" + resp.textErr);
				System.out.println("HTTP TEXT: **FIM**");
			}

			return resp;
		}
	}

	/**
	 * Posts a form-urlencoded body built from usrPass. Values are URL-encoded and keys are not.
	 * Because the caller passes a TreeMap, the pairs come out in key order, each followed by "&",
	 * for example "client_id=...&grant_type=password&password=...&refresh_token=&username=...&".
	 */
	private HttpResponse callSafra(String caminho, Map<String, String> headers, Map<String, String> usrPass) throws L2Exception {
		if (DEBUG) {
			System.out.println("URL: " + caminho);
			System.out.println(usrPass);
		}

		HttpResponse resp;
		try {

			StringBuilder builder = new StringBuilder();

			for (Map.Entry<String, String> e : usrPass.entrySet()) {
				builder.append(e.getKey()).append("=").append(URLEncoder.encode(e.getValue(), "UTF-8")).append("&");
			}

			resp = httpRequest(servidor + caminho, "POST", headers, builder.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new L2Exception(ex);
		}

		if (DEBUG) {
			System.out.println("HTTP STATUS CODE: " + resp.responseCode);
			System.out.println("HTTP CHARSET: " + resp.charset);
			System.out.println("HTTP TEXT:\n" + resp.text);
			System.out.println("HTTP ERRO:\n" + resp.textErr);
			System.out.println("HTTP TEXT: **FIM**");
		}

		return resp;
	}

	private boolean isAccessTokenValid() {
		// Checks the token first, so the expiry date is only read once a token has been stored.
		return (access_token != null && accessTokenExpiresDate.after(new Date()));
	}

	/**
	 * Must run before any bank operation. In production the authorization check runs only while
	 * __hasAuth is false and then sets it. It then selects the host, reads the required
	 * CLIENTE_ID, USUARIO and SENHA values (getStringObg is given a message for each missing one),
	 * and builds an A1 certificate only when CERTIFICADO is non-empty.
	 */
	@Override
	public void init(boolean ambienteProducao, Map<String, Object> configuracao, FlowExecutor flow) throws Exception {

		if (!ambienteProducao) {
			Authorization.hasAuth("BOLETO-ONLINE", "SAFRA", "2026-08-13");
		} else {
			if (!__hasAuth && ambienteProducao) {
				Authorization.checkAuth("BOLETO-ONLINE", "SAFRA", VersionInfo.BUILD_DATE, "A versão de demonstração não pode ser utilizada no ambiente de produção. v3.7.44 (2026-08-13)");
				__hasAuth = true;
			}
			//
			// SE CHEGOU AQUI, O AMBIENTE É DE PRODUÇÃO e __hasAuth == true
			// garantindo que a autenticação foi realizada.
		}

		// Produção | Homologação
		servidor = (ambienteProducao ? "https://api.safranegocios.com.br/" : "https://api-hml.safranegocios.com.br/");

		// These three values feed the password-grant form in getAccessToken.
		client_id = getStringObg(configuracao, "CLIENTE_ID", "Informe o \"CLIENTE_ID\" ('client_id')  fornecido pelo Banco Safra.");

		username = getStringObg(configuracao, "USUARIO", "Informe o \"USUARIO\" ('username') fornecido pelo Banco Safra.");
		password = getStringObg(configuracao, "SENHA", "Informe o \"SENHA\" ('password') fornecido pelo Banco Safra.");

		String certificado = getString(configuracao, "CERTIFICADO", null);
		String certificadoSenha = getString(configuracao, "CERTIFICADO_SENHA", null);

		// Without a certificate, x509cert stays null, and callSafra with a raw body then uses the
		// plain httpRequest path.
		if (!StrUtils.isNullOrEmpty(certificado))
			x509cert = new X509CertA1(certificado, certificadoSenha);
	}

	/**
	 * Returns the cached token while it is still valid. Otherwise it requests a new one with the
	 * OAuth2 password grant. On failure it throws with the "error" field of the error body, or the
	 * whole body when that field is absent.
	 */
	private String getAccessToken() throws L2Exception {
		if (!isAccessTokenValid()) {

			Map<String, String> headers = new TreeMap<>();

			headers.put("Content-Type", "application/x-www-form-urlencoded");

			TreeMap<String, String> usrPass = new TreeMap<String, String>();

			usrPass.put("client_id", client_id);
			usrPass.put("username", username);
			usrPass.put("password", password);
			usrPass.put("refresh_token", "");
			usrPass.put("grant_type", "password");

			HttpResponse resp = callSafra("gateway/v1/oauth2/token", headers, usrPass);

			if (!resp.isOK()) {
				Map<String, Object> err = new TreeMap<>();
				JsonUtils.jsonToMap(resp.textErr, err);

				String erro = (err.containsKey("error") ? String.valueOf(err.get("error")) : resp.textErr);

				throw new L2Exception("Falha na autenticação junto ao banco Safra. Causa: " + erro);

			} else {
				Map<String, Object> token = new TreeMap<>();
				JsonUtils.jsonToMap(resp.text, token);

				// The token and its lifetime are read from the success body; a missing or
				// non-numeric expires_in makes parseInt throw.
				access_token = (String) token.get("access_token");

				// adiciona 1min de tolerância:
				int expires_in = Integer.parseInt(String.valueOf(token.get("expires_in")));
				// Expires one minute early so a token is not used right at its limit; expires_in
				// of 3600 gives now plus 3,600,000 ms minus 60,000 ms, about 59 minutes.
				long expiresAt = new Date().getTime() + expires_in * 1000 - 60000L;

				accessTokenExpiresDate = new Date(expiresAt);
			}

		}

		return access_token;
	}

	@Override
	public Map<String, Object> incluirBoleto(String json) throws L2Exception {
		// Only the map form of incluirBoleto is implemented; the JSON-string form always throws.
		throw new L2Exception("Não suportado.");
	}

	/**
	 * Builds the failure result from the error body. When the body has "message", the text is
	 * "code - message" (for example "400 - invalid"), and a missing code shows as "null".
	 * Otherwise the raw body is the message. The parsed fields stay in the map alongside the
	 * standard keys, and SUCESSO is false.
	 */
	private Map<String, Object> montarErro(final String textoErro, final int status, String requisicao) {
		Map<String, Object> ret = new TreeMap<>();
		JsonUtils.jsonToMap(textoErro, ret);

		String erroMessage;
		if (ret.containsKey("message")) {
			String code = String.valueOf(ret.get("code"));
			erroMessage = code + " - " + String.valueOf(ret.get("message"));
		} else {
			erroMessage = textoErro;
		}

		ret.put("SERVIDOR_RESPOSTA", textoErro);
		ret.put("ERRO_MENSAGEM", erroMessage);
		ret.put(P_HTTP_STATUS, status);
		ret.put(P__JSON_REQUISICAO, requisicao);
		ret.put("SUCESSO", false);

		return ret;
	}

	@Override
	public Map<String, Object> incluirBoleto(Map<String, Object> dados) throws L2Exception {

		// ---------------------------------------------------------------------------------------------------------------------------------------------------------
		Map<String, Object> jsonObj = new TreeMap<String, Object>();

		// -------------------------------------------------------------------------------------------------------------------------------------------------------

		addObgValue(jsonObj, "agencia", dados, "AGENCIA_NUMERO", TIPO_NUMERO);

		// -------------------------------------------------------------------------------------------------------------------------------------------------------
		addObgValue(jsonObj, "conta", dados, "CONTA_CORRENTE_NUMERO", TIPO_NUMERO);

		// boleto
		Map<String, Object> documento = new TreeMap<>();
		// The documento map is placed in jsonObj now and filled in afterwards; the later put at
		// the end stores the same object again.
		jsonObj.put("documento", documento);

		addObgValue(documento, "numero", dados, "NOSSO_NUMERO", TIPO_NUMERO);
		addObgValue(documento, "numeroCliente", dados, "BENEFICIARIO_COD_CLIENTE", TIPO_TEXTO);
		// String.valueOf turns a missing ESPECIE into the text "null", which matches no name and
		// so maps to "09".
		documento.put("especie", getEspecieDocumento(String.valueOf(dados.get("ESPECIE"))));
		addObgValue(documento, "dataVencimento", dados, "DATA_VENCIMENTO", TIPO_DATE);
		addObgValue(documento, "valor", dados, "VALOR_BOLETO", TIPO_MOEDA);
		// The currency code is fixed at 9 for every boleto.
		documento.put("codigoMoeda", Integer.valueOf(9));
		addOptValue(documento, "quantidadeDiasProtesto", dados, "DIAS_PROTESTO", TIPO_NUMERO);

		// TODO: Validar isso
		addOptValue(documento, "identificacaoAceite", dados, "ACEITE", TIPO_TEXTO);

		// Only non-null, non-empty inputs produce these optional keys, so absent values are left
		// out of the JSON entirely.
		addOptValue(documento, "campoLivre", dados, "DOCUMENTO_NUMERO", TIPO_TEXTO);

		// A discount block is sent only when DESCONTO_VALOR parses to more than zero; its value is
		// passed as TIPO_TEXTO, so the caller's original value is sent unchanged.
		if (getNumber(dados.get("DESCONTO_VALOR")).compareTo(BigDecimal.ZERO) == 1) {
			Map<String, Object> dPreco = new TreeMap<>();
			addOptValue(dPreco, "data", dados, "DESCONTO_DATA_LIMITE", TIPO_DATE);
			addOptValue(dPreco, "valor", dados, "DESCONTO_VALOR", TIPO_TEXTO);

			dPreco.put("tipoDesconto", "1");

			documento.put("desconto", dPreco);
		}

		/**
		 * <pre>
		 * "multa": {
		 *  "dataMulta": "2022-08-13",
		 * 	"dataJuros": "2022-07-13",
		 * 	"taxaJuros": 10.0,			// <-- JUROS_PERCENTUAL_MENSAL entre 0 e 100% 
		 * 	"taxaMulta": 2.0			// <-- MULTA_PERCENTUAL entre 0 e 100%
		 * }
		 * </pre>
		 */
		Map<String, Object> multa = new TreeMap<>();

		// The multa block is always attached, even when all four inputs are missing and it stays
		// empty.
		addOptValue(multa, "dataMulta", dados, "MULTA_DATA", TIPO_DATE);
		addOptValue(multa, "dataJuros", dados, "JUROS_DATA", TIPO_DATE);

		// Percentages are divided by 100 in formatValue, so an input of 2 is sent as 0.02.
		addOptValue(multa, "taxaJuros", dados, "JUROS_PERCENTUAL_MENSAL", TIPO_PERCENTUAL);
		addOptValue(multa, "taxaMulta", dados, "MULTA_PERCENTUAL", TIPO_PERCENTUAL);

		documento.put("multa", multa);

		// Pagador
		Map<String, Object> pagador = new TreeMap<>();
		addOptValue(pagador, "nome", dados, "PAGADOR_NOME", TIPO_TEXTO);

		// Only the digits of the payer document are kept; with more than 11 digits the payer is a
		// legal entity ("J", as with a 14-digit CNPJ), otherwise an individual ("F", as with an
		// 11-digit CPF).
		String codPagador = StrUtils.somenteNumeros(String.valueOf(dados.get("PAGADOR_DOCUMENTO")));

		if (codPagador.length() > 0) {
			pagador.put("tipoPessoa", (codPagador.length() > 11 ? "J" : "F"));
			pagador.put("numeroDocumento", codPagador);
		}

		Map<String, Object> pagadorEndereco = new TreeMap<>();

		String logradouro = (String) dados.get("PAGADOR_LOGRADOURO");
		String num = (String) dados.get("PAGADOR_NUMERO");

		// The street number is appended to the street ("Rua A" and "10" become "Rua A, 10"), or
		// used alone when there is no street; logradouro is always put, even as null.
		if (!StrUtils.isNullOrEmpty(num))
			logradouro = (StrUtils.isNullOrEmpty(logradouro) ? num : logradouro + ", " + num);
		pagadorEndereco.put("logradouro", logradouro);

		addOptValue(pagadorEndereco, "bairro", dados, "PAGADOR_BAIRRO", TIPO_TEXTO);
		// City names are cut to 15 characters, so "São José dos Campos" is sent as "São José dos
		// Ca".
		addOptValue(pagadorEndereco, "cidade", dados, "PAGADOR_MUNICIPIO", TIPO_TEXTO, 15);
		addOptValue(pagadorEndereco, "uf", dados, "PAGADOR_UF", TIPO_TEXTO);

		addOptValue(pagadorEndereco, "cep", dados, "PAGADOR_CEP", TIPO_NUMERO);

		pagador.put("endereco", pagadorEndereco);

		documento.put("pagador", pagador);

		// Beneficiário
		Map<String, Object> beneficiario = new TreeMap<>();

		{

			addOptValue(beneficiario, "nome", dados, "BENEFICIARIO_NOME", TIPO_TEXTO);
			// The beneficiary is always sent as a legal entity, whatever its document holds.
			beneficiario.put("tipoPessoa", "J");

			// TODO: validar nossa documentação, getting: 'email'
			addOptValue(beneficiario, "email", dados, "BENEFICIARIO_EMAIL", TIPO_TEXTO);

			addOptValue(beneficiario, "numeroDocumento", dados, "BENEFICIARIO_DOCUMENTO", TIPO_TEXTO);

			Map<String, Object> beneficiarioEndereco = new TreeMap<>();
			{
				addOptValue(beneficiarioEndereco, "logradouro", dados, "BENEFICIARIO_LOGRADOURO", TIPO_TEXTO);
				addOptValue(beneficiarioEndereco, "bairro", dados, "BENEFICIARIO_BAIRRO", TIPO_TEXTO);
				addOptValue(beneficiarioEndereco, "cidade", dados, "BENEFICIARIO_MUNICIPIO", TIPO_TEXTO, 15);
				addOptValue(beneficiarioEndereco, "uf", dados, "BENEFICIARIO_UF", TIPO_TEXTO);
				addOptValue(beneficiarioEndereco, "cep", dados, "BENEFICIARIO_CEP", TIPO_TEXTO);
			}
			beneficiario.put("endereco", beneficiarioEndereco);

		}

		documento.put("beneficiario", beneficiario);

		// Instruções...
		List<Object> mensagens = new ArrayList<>();
		{

			{
				String tmpMsg = (String) dados.get("INSTRUCOES");
				if (!StrUtils.isNullOrEmpty(tmpMsg)) {
					// Each line of INSTRUCOES becomes one message with a 1-based position: "A\nB"
					// gives position 1 "A" and position 2 "B".
					String[] tmpMsgs = tmpMsg.split("\n");

					// uma mensagem por linha
					for (int i = 0; i < tmpMsgs.length; i++) {
						Map<String, Object> msg = new TreeMap<>();
						msg.put("posicao", 1 + i);
						msg.put("descricao", tmpMsgs[i]);

						mensagens.add(msg);
					}
				}
			}

		}
		documento.put("mensagens", mensagens);

		// END
		// ----------------------------------------------------------------------------------------------------------------

		jsonObj.put("documento", documento);

		// The final JSON is kept so it can be returned under _JSON_REQUISICAO in both the success
		// and the failure result.
		String json = JsonUtils.toJson(jsonObj, true);

		// Monta o cabeçalho de requisição-----
		Map<String, String> headers = new TreeMap<String, String>();

		headers.put("Content-Type", "application/json");
		headers.put("Safra-Correlation-ID", "41fa65a3-1a71-4437-a169-5bd209eb2d3a");

		// Autêntication Bearer {access_token}
		String accessToken = getAccessToken();
		headers.put("Authorization", ("Bearer " + accessToken));

		// The token must be fetched before this call, because getAccessToken may itself make an
		// HTTP request to refresh it.
		HttpResponse resp = callSafra("gateway/cobrancas/v1/boletos", "POST", headers, json);

		if (resp.isOK()) {
			Map<String, Object> ret = new TreeMap<>();
			JsonUtils.jsonToMap(resp.text, ret);

			// On success the parsed body is returned with the bank's "data" fields copied to
			// CODIGO_BARRAS and NOSSO_NUMERO; a body without "data" makes these lookups throw.
			Map<String, Object> data = (Map<String, Object>) ret.get("data");
			String nossoNumero = String.valueOf(data.get("numero"));
			String numeroCliente = String.valueOf(data.get("numeroCliente"));

			ret.put("CODIGO_BARRAS", (String) data.get("codigoBarras"));
			ret.put("NOSSO_NUMERO", nossoNumero);
			ret.put("SERVIDOR_RESPOSTA", resp.text);
			ret.put("SUCESSO", true);
			ret.put(P_HTTP_STATUS, resp.responseCode);
			ret.put(P__JSON_REQUISICAO, json);

			return ret;
		}

		return montarErro(resp.textErr, resp.responseCode, json);
	}

	/**
	 * Skips null or empty-string inputs. Otherwise it converts the value through formatValue and
	 * truncates it to size characters when size is positive.
	 */
	private void addOptValue(Map<String, Object> jsonObj, String pDestino, Map<String, Object> dados, String pOrigem,
			int tipo, int size) {
		Object obj = dados.get(pOrigem);
		if (obj == null || "".equals(obj)) {
			return;
		}

		obj = formatValue(obj, tipo, size);

		jsonObj.put(pDestino, obj);
	}

	private void addOptValue(Map<String, Object> jsonObj, String pDestino, Map<String, Object> dados, String pOrigem,
			int tipo) {
		addOptValue(jsonObj, pDestino, dados, pOrigem, tipo, -1);
	}

	/**
	 * Converts by type code. MOEDA gives a BigDecimal with two decimals. NUMERO turns numbers into
	 * a long and keeps only the digits of text. DATE is formatted as yyyy-MM-dd. PERCENTUAL is
	 * divided by 100. Truncation applies to the string form, so a truncated value is returned as a
	 * String.
	 */
	private Object formatValue(Object obj, int tipo, int size) {

		if (obj == null)
			return null;

		switch (tipo) {
		case TIPO_MOEDA:
			obj = getNumber(obj);
			break;

		case TIPO_NUMERO:
			if (obj instanceof Number)
				obj = ((Number) obj).longValue();
			else
				obj = StrUtils.somenteNumeros(String.valueOf(obj));
			break;

		case TIPO_DATE:
			obj = DateUtils.format(DateUtils.getDate(obj), "yyyy-MM-dd");
			break;

		case TIPO_PERCENTUAL:
			// TODO: VALIDAR PERCENTUAL
			// Convertendo percentual (divide por 100)
			obj = getNumber(obj).divide(new BigDecimal(100.D));
			break;

		default:
			break;
		}

		if (size > 0) {
			String str = String.valueOf(obj);
			if (str.length() > size)
				return str.substring(0, size);
		}

		return obj;
	}

	/**
	 * Parses any value into a BigDecimal truncated, not rounded, to two decimals: 10.999 gives
	 * 10.99. Null, or text that parseDouble rejects (such as "10,50" with a comma), gives zero
	 * after printing the stack trace.
	 */
	private BigDecimal getNumber(Object value) {
		if (value == null)
			return BigDecimal.ZERO;

		if (value instanceof Number)
			return BigDecimal.valueOf(((Number) value).doubleValue()).setScale(2, BigDecimal.ROUND_DOWN);

		try {
			Double db = Double.valueOf(Double.parseDouble(String.valueOf(value)));
			return BigDecimal.valueOf(db.doubleValue()).setScale(2, BigDecimal.ROUND_DOWN);
		} catch (Exception err) {
			err.printStackTrace();

			return BigDecimal.ZERO;
		}
	}

	/**
	 * Same conversion as addOptValue but with no truncation, and a missing or empty input throws
	 * an L2Exception that names the source key.
	 */
	private void addObgValue(Map<String, Object> jsonObj, String pDestino, Map<String, Object> dados, String pOrigem,
			int tipo) throws L2Exception {
		Object obj = dados.get(pOrigem);

		if (obj == null || "".equals(obj))
			throw new L2Exception(String.format("Informe o parâmetro obrigatório: '%s'.", pOrigem));

		obj = formatValue(obj, tipo, -1);

		jsonObj.put(pDestino, obj);
	}

	@Override
	public Map<String, Object> alterarBoleto(Map<String, Object> dados) throws L2Exception {
		throw new L2Exception("Não suportado: alterarBoleto (SAFRA).");
	}

	@Override
	public Map<String, Object> baixarBoleto(Map<String, Object> dados) throws L2Exception {
		throw new L2Exception("Não suportado: baixarBoleto (SAFRA).");
	}

	@Override
	public Map<String, Object> consultarBoleto(Map<String, Object> par) throws L2Exception {

		// Builds the lookup query from four keys; a missing key is sent as the text "null". The
		// account is read from CONTA_NUMERO, not from the CONTA_CORRENTE_NUMERO key used on
		// inclusion.
		String qString = "";
		try {
			{
				String NOSSO_NUMERO = URLEncoder.encode(String.valueOf(par.get("NOSSO_NUMERO")), "UTF-8");
				String CONTA_NUMERO = URLEncoder.encode(String.valueOf(par.get("CONTA_NUMERO")), "UTF-8");
				String AGENCIA_NUMERO = URLEncoder.encode(String.valueOf(par.get("AGENCIA_NUMERO")), "UTF-8");

				String NUMERO_CLIENTE = URLEncoder.encode(String.valueOf(par.get("BENEFICIARIO_COD_CLIENTE")), "UTF-8");

				qString = "agencia=" + AGENCIA_NUMERO + "&conta=" + CONTA_NUMERO + "&numero=" + NOSSO_NUMERO
						+ "&numeroCliente=" + NUMERO_CLIENTE;

			}
		}

		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Monta o cabeçalho de requisição-----
		Map<String, String> headers = new TreeMap<String, String>();

		headers.put("Content-Type", "application/json");

		// Escrevendo o token.
		// Authorization Bearer {access_token}
		String accessToken = getAccessToken();
		headers.put("Authorization", ("Bearer " + accessToken));

		headers.put("Safra-Correlation-ID", "175fafc2-0e4a-4a88-a5aa-4b4a75a7a91a");
		headers.put("Safra-Client-ID", "YOUR_SAFRA_CLIENT_ID");

		HttpResponse resp = callSafra("gateway/cobrancas/v1/boletos?" + qString + "", "GET", headers, "");

		// The success mapping matches incluirBoleto, except that the request field is empty and no
		// HTTP status is added. On failure, the query string is reported as the request.
		if (resp.isOK()) {
			Map<String, Object> ret = new TreeMap<>();
			JsonUtils.jsonToMap(resp.text, ret);

			Map<String, Object> data = (Map<String, Object>) ret.get("data");
			String nossoNumero = String.valueOf(data.get("numero"));
			String numeroCliente = String.valueOf(data.get("numeroCliente"));

			ret.put("CODIGO_BARRAS", (String) data.get("codigoBarras"));
			ret.put("NOSSO_NUMERO", nossoNumero);
			ret.put("SERVIDOR_RESPOSTA", resp.text);
			ret.put(P__JSON_REQUISICAO, "");
			ret.put("SUCESSO", true);

			return ret;
		}

		return montarErro(resp.textErr, resp.responseCode, qString);
	}

	@Override
	public Map<String, Object> getInfos() {
		// Passes the configured certificate, which may be null, to the WsBase info builder.
		return super.getInfos(x509cert);
	}
}
