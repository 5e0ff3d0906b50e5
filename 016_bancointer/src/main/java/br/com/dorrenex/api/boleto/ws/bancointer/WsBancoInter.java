/*
 * Connects the generic boleto interface to the bank's cobrança REST API, using an A1 client
 * certificate for mutual TLS and an OAuth client-credentials bearer token. init must run first: it
 * loads credentials, scope, account and flags and checks that the certificate opens. Every call
 * then goes through setupHeaders, which reuses or renews the cached token, and the callBancoInter
 * overloads, which send the request and merge the JSON reply into a result map. The dadosBoleto
 * overloads copy the bank's field names onto the generic upper-case keys. Issuing, querying and
 * cancelling pick the v3 billing endpoint (boleto with Pix) or the v2 boleto endpoint, depending
 * on the Pix flag or on which identifier is supplied.
 */
package br.com.dorrenex.api.boleto.ws.bancointer;

import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.HttpResponse;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.utils.Base64;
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

public class WsBancoInter extends WsBase implements BancoWS {

	private String //
			certificadoPfx, //
			certificadoSenha;
	private X509CertA1 cert;

	private String access_token;
	/**
	 * Starts at the epoch, so isAccessTokenValid is false before the first request and forces a
	 * token fetch.
	 */
	private Date accessTokenExpiresDate = new Date(0);

	private String client_id, //
			client_secret;
	/**
	 * Starts true so that the isTrial call in init asks Authorization; init then stores that
	 * answer here.
	 */
	private boolean _isTrial = true;

	private static final String URL_PRODUCAO = "https://cdpj.partners.bancointer.com.br";

	private String serverUrl;
	private String scope;

	/**
	 * Holds the URL, form body, headers and server reply of the most recent token request, exposed
	 * through getAuth.
	 */
	private Map<String, Object> auth;

	/**
	 * Optional; when set, setupHeaders sends it as the x-conta-corrente header on every API call.
	 */
	private String xContaCorrente;

	/**
	 * Instance default for the Pix flow; issuing from a map can override it per call with
	 * BOLETO_GERAR_PIX.
	 */
	private boolean gerarPix;

	public static boolean isCompatible(String nome) {
		// Matches any of five spellings or bank codes, ignoring case; anything else, null
		// included, is rejected.
		if (!"BancoInter".equalsIgnoreCase(nome) && //
				!"Inter".equalsIgnoreCase(nome) && //
				!"Banco Inter".equalsIgnoreCase(nome) && //
				!"77".equalsIgnoreCase(nome) && //
				!"077".equalsIgnoreCase(nome))
			return false;

		return true;
	}

	public void init(boolean producao, Map<String, Object> parametros, FlowExecutor executor) throws L2Exception {
		// There is no test host, so a non-production init fails at once; serverUrl is always the
		// production URL.
		if (!producao)
			throw new L2Exception(
					"O Banco Inter não possui ambiente de homologação/testes. Use o ambiente de produção com boletos de até R$ 10,00 para testes/desenvolvimento/homologação.");

		this._isTrial = isTrial();

		this.client_id = getStringObg(parametros, "CLIENT_ID", "O item 'CLIENT_ID' é obrigatório.");
		this.client_secret = getStringObg(parametros, "CLIENT_SECRET", "O item 'CLIENT_SECRET' é obrigatório.");
		// ESCOPO supplies the default scope and SCOPE, when present, overrides it.
		this.scope = getString(parametros, "ESCOPO", "boleto-cobranca.read boleto-cobranca.write");
		this.scope = getString(parametros, "SCOPE", scope);
		this.xContaCorrente = getString(parametros, "X-CONTA-CORRENTE", null);

		this.serverUrl = URL_PRODUCAO;

		this.certificadoPfx = getStringObg(parametros, "CERTIFICADO_PFX", "O item 'CERTIFICADO_PFX' é obrigatório.");
		this.certificadoSenha = getStringObg(parametros, "CERTIFICADO_SENHA",
				"O item 'CERTIFICADO_SENHA' é obrigatório.");

		this.cert = new X509CertA1(certificadoPfx, certificadoSenha);

		try {
			// Reading the CPF/CNPJ forces the PFX to be opened, so a wrong format or password
			// fails here with a clear message rather than on the first HTTP call.
			this.cert.getCPFCNPJ(true);
		} catch (Exception e) {
			e.printStackTrace();
			throw new L2Exception(
					"BOLETO INTER: Falha ao tentar ler o certificado. Verifique o formato e a senha do arquivo.");
		}

		this.gerarPix = getBoolean(parametros, "BOLETO_GERAR_PIX", true);

	}

	/**
	 * Posts the client id, secret, scope and grant type as a form to the token endpoint over the
	 * certificate's SSL socket factory. It records request and reply in auth, and caches the token
	 * and its expiry on success. It returns false when the reply is not JSON or has no
	 * access_token, and throws the request's own exception when the call failed with one.
	 */
	private boolean refreshAccessToken() throws Exception {

		Map<String, String> headers = new LinkedHashMap<String, String>();

		headers.put("Content-Type", "application/x-www-form-urlencoded");

		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("client_id", client_id);
		form.put("client_secret", client_secret);
		form.put("scope", scope);
		form.put("grant_type", "client_credentials");

		Map<String, Object> authData = newResponseMap();

		String url = this.serverUrl + "/oauth/v2/token";
		byte[] body = HttpRequest.wwwFormUrlEncoded(form);

		authData.put("REQUISICAO_CONTEUDO", body);
		authData.put("REQUISICAO_URL", url);
		authData.put("P_REQUISICAO_HEADERS", headers);
		this.auth = authData;

		HttpRequest request = new HttpRequest(url, "POST", headers, body);
		boolean sucesso = request.execute(cert.getSSLSocketFactory());
		String stringResponse = request.getStringResponse();
		authData.put("SUCESSO", sucesso);
		authData.put("SERVIDOR_RESPOSTA", stringResponse);
		authData.put("SERVIDOR_RESPOSTA_CODIGO", request.getStatus());

		if (sucesso) {
			// Envelope OK.
			Map<String, Object> tokenMap = new TreeMap<String, Object>();
			if (JsonUtils.jsonToMap(stringResponse, tokenMap) && tokenMap.containsKey("access_token")) {
				setAccessToken((String) tokenMap.get("access_token"));

				// Example: expires_in 3600 gives now plus 3,600,000 ms minus 5,000 ms, so the
				// token is renewed about 5 seconds before the server's stated expiry.
				long parseLong = Long.parseLong(String.valueOf(tokenMap.get("expires_in")));
				long expiresAt = System.currentTimeMillis() + parseLong * 1000L - 5000L;
				setAccessTokenExpiresDate(new Date(expiresAt));

				return true;
			}
		} else {
			if (WsBase.DEBUG)
				System.out.println("Banco Inter: Refresh token error: " + stringResponse);

			if (request.getException() != null)
				throw request.getException();
		}

		return false;
	}

	/**
	 * Sends a caller-built JSON body unchanged. On the v3 route the POST reply carries only
	 * codigoSolicitacao, so a follow-up query fills in barcode, digitable line and Pix data before
	 * mapping.
	 */
	public Map<String, Object> incluirBoleto(String corpo) throws L2Exception {

		Map<String, Object> resultado = new LinkedHashMap<String, Object>();

		if (this.gerarPix) {
			callBancoInter("/cobranca/v3/cobrancas", "POST", null, corpo, resultado);

			String codigoSolicitacao = getString(resultado, "codigoSolicitacao", null);

			if (!StrUtils.isNullOrEmpty(codigoSolicitacao)) {
				Map<String, Object> consulta = new TreeMap<String, Object>();
				consulta.put("BOLETO_ID", codigoSolicitacao);

				resultado.putAll(consultarBoleto(consulta));
			}
		} else {
			callBancoInter("/cobranca/v2/boleto", "POST", null, corpo, resultado);
		}

		// The result map is passed as both source and target, so a PDF is fetched only if the
		// reply itself has BOLETO_GERAR_PDF.
		dadosBoleto(resultado, resultado);

		return resultado;
	}

	/**
	 * Builds the request body from the generic keys, sends it to v3 or v2, and returns the merged
	 * reply. Simulation is refused and, when isTrial is true, a value above 10.00 is refused
	 * before any network call.
	 */
	public Map<String, Object> incluirBoleto(Map<String, Object> dados) throws L2Exception {

		if (getBoolean(dados, "SIMULACAO", false))
			throw new L2Exception("Esta banco não suporta simulação de emissão de boleto.");

		if (isTrial()) {
			Double valor = getDouble(dados, "VALOR_BOLETO", null);
			if (valor != null && valor > 10d)
				throw new L2Exception("A versão TRIAL só pode gerar boletos de até R$ 10,00.");
		}

		Map<String, Object> resultado = new LinkedHashMap<String, Object>();

		Map<String, Object> cobranca = new LinkedHashMap<String, Object>();

		// The per-call flag decides both the endpoint and the shape of the payer block further
		// down.
		boolean gerarPix = getBoolean(dados, "BOLETO_GERAR_PIX", this.gerarPix);

		cobranca.put("seuNumero", dados.get("DOCUMENTO_NUMERO"));

		addMoeda(cobranca, "valorNominal", dados, "VALOR_BOLETO");
		cobranca.put("dataVencimento", formatDate(dados, "DATA_VENCIMENTO"));
		// Example: a payment limit 15 days after the due date gives 15; a limit before the due
		// date gives 0 and one past 60 days gives 60. Integer division drops partial days, and
		// with no limit the default 60 stays.
		int diasAgenda = 60;
		Date vencimento = DateUtils.getDate(dados.get("DATA_VENCIMENTO"));
		Date limite = DateUtils.getDate(dados.get("PAGAMENTO_DATA_LIMITE"));
		// Dias entre o vencimento e a data limite de pagamento, entre 0 e 60
		if (limite != null)
			diasAgenda = (int) Math.max(0, Math.min((limite.getTime() - vencimento.getTime()) / (1000 * 60 * 60 * 24),
					60));
		cobranca.put("numDiasAgenda", diasAgenda);

		Map<String, Object> pagador = new LinkedHashMap<String, Object>();
		String documento = StrUtils.somenteNumeros(getString(dados, "PAGADOR_DOCUMENTO", ""));
		pagador.put("cpfCnpj", documento);
		// Counts digits only: an 11-digit CPF gives FISICA and a 14-digit CNPJ gives JURIDICA.
		pagador.put("tipoPessoa", documento.length() > 11 ? "JURIDICA" : "FISICA");
		pagador.put("nome", dados.get("PAGADOR_NOME"));

		Map<String, Object> endereco;
		// The v3 payload puts the address fields directly on the payer, while v2 nests them under
		// an endereco object; the same puts below fill whichever map was chosen.
		if (gerarPix) {
			endereco = pagador;
		} else {
			endereco = new LinkedHashMap<String, Object>();
			pagador.put("endereco", endereco);
		}
		endereco.put("endereco", dados.get("PAGADOR_LOGRADOURO"));
		endereco.put("numero", dados.get("PAGADOR_NUMERO"));
		endereco.put("complemento", dados.get("PAGADOR_COMPLEMENTO"));
		endereco.put("bairro", dados.get("PAGADOR_BAIRRO"));
		endereco.put("cidade", dados.get("PAGADOR_MUNICIPIO"));
		endereco.put("uf", dados.get("PAGADOR_UF"));
		endereco.put("cep", dados.get("PAGADOR_CEP"));
		endereco.put("email", dados.get("PAGADOR_EMAIL"));

		cobranca.put("pagador", pagador);
		addInteiroOpcional(cobranca, "diasProtestoAuto", dados, "PROTESTO_DIAS_CORRIDOS");
		// A discount is sent only when both keys exist. A zero value or an unparseable date drops
		// that single field, while the type still goes out as VALOR.
		if (dados.containsKey("DESCONTO_DATA_LIMITE") && dados.containsKey("DESCONTO_VALOR")) {
			cobranca.put("tipoDesconto", "VALOR");
			addMoedaOpcional(cobranca, "valorDesconto1", dados, "DESCONTO_VALOR");
			addDataOpcional(cobranca, "dataDesconto1", dados, "DESCONTO_DATA_LIMITE");
		}

		Double jurosDiario = getDouble(dados, "JUROS_VALOR_DIARIO", new Double(0));

		// A positive daily amount wins; the monthly percentage is read only when the daily amount
		// is zero or missing, and with neither no mora block is sent.
		if (jurosDiario > 0) {
			Map<String, Object> moraDiaria = new LinkedHashMap<String, Object>();

			moraDiaria.put("taxa", jurosDiario);
			moraDiaria.put("codigo", "VALORDIA");

			cobranca.put("mora", moraDiaria);
		} else {
			Double jurosMensal = getDouble(dados, "JUROS_PERCENTUAL_MENSAL", new Double(0));

			if (jurosMensal > 0) {
				Map<String, Object> moraMensal = new LinkedHashMap<String, Object>();

				moraMensal.put("taxa", jurosMensal);
				moraMensal.put("codigo", "TAXAMENSAL");

				cobranca.put("mora", moraMensal);
			}
		}

		Double multaPercentual = getDouble(dados, "MULTA_ATRASO_PERCENTUAL", new Double(0));

		if (multaPercentual > 0) {
			Map<String, Object> multaMap = new LinkedHashMap<String, Object>();

			multaMap.put("taxa", multaPercentual);
			multaMap.put("codigo", "PERCENTUAL");

			cobranca.put("multa", multaMap);
		}

		Map<String, Object> mensagem = new LinkedHashMap<String, Object>();

		if (dados.containsKey("INSTRUCAO_COBRANCA1"))
			mensagem.put("linha1", String.valueOf(dados.get("INSTRUCAO_COBRANCA1")));

		if (dados.containsKey("INSTRUCAO_COBRANCA2"))
			mensagem.put("linha2", String.valueOf(dados.get("INSTRUCAO_COBRANCA2")));

		// Split on newlines into linha1, linha2 and so on; these overwrite any lines set from
		// INSTRUCAO_COBRANCA1 and 2. Example: two lines replace both.
		String instrucoes = getString(dados, "INSTRUCOES", null);
		if (!StrUtils.isNullOrEmpty(instrucoes)) {
			String[] linhas = instrucoes.split("\n");
			for (int i = 1; i <= linhas.length; i++) {
				mensagem.put("linha" + i, linhas[i - 1]);
			}
		}

		cobranca.put("mensagem", mensagem);

		// After the v3 POST the query by codigoSolicitacao supplies the full boleto data, which
		// consultarBoleto maps itself.
		if (gerarPix) {
			callBancoInter("/cobranca/v3/cobrancas", "POST", null, cobranca, resultado);

			String codigoSolicitacao = getString(resultado, "codigoSolicitacao", null);

			if (!StrUtils.isNullOrEmpty(codigoSolicitacao)) {
				Map<String, Object> consulta = new TreeMap<String, Object>();
				consulta.put("BOLETO_ID", codigoSolicitacao);

				resultado.putAll(consultarBoleto(consulta));
			}
		} else {
			callBancoInter("/cobranca/v2/boleto", "POST", null, cobranca, resultado);

			// The v2 reply is mapped with the caller's data, so flags such as BOLETO_GERAR_PDF
			// given with the request take effect.
			dadosBoleto(dados, resultado);
		}

		return resultado;
	}

	/**
	 * Copies fields from the nested cobranca, boleto and pix objects of a v3 reply, then from
	 * top-level v2 keys, onto the generic keys. Top-level keys come later and overwrite earlier
	 * values. It then applies the trial limit to the mapped value and, if requested in dados,
	 * downloads the PDF.
	 */
	private void dadosBoleto(Map<String, Object> dados, Map<String, Object> resultado) throws L2Exception {
		if (resultado.containsKey("cobranca")) {
			// Cast unchecked: this assumes the JSON parser stores nested objects as maps.
			Map<String, Object> cobranca = (Map<String, Object>) resultado.get("cobranca");

			if (cobranca != null) {
				if (isNotEmpty(cobranca, "codigoSolicitacao"))
					resultado.put("BOLETO_ID", cobranca.get("codigoSolicitacao"));

				if (isNotEmpty(cobranca, "valorNominal"))
					resultado.put("VALOR_BOLETO", cobranca.get("valorNominal"));

				if (isNotEmpty(cobranca, "dataEmissao"))
					resultado.put("DATA_EMISSAO", DateUtils.getDate(cobranca.get("dataEmissao")));

				if (isNotEmpty(cobranca, "dataVencimento"))
					resultado.put("DATA_VENCIMENTO", DateUtils.getDate(cobranca.get("dataVencimento")));

				if (isNotEmpty(cobranca, "seuNumero"))
					resultado.put("DOCUMENTO_NUMERO", cobranca.get("seuNumero"));

				if (isNotEmpty(cobranca, "valorTotalRecebimento"))
					resultado.put("VALOR_RECEBIDO", cobranca.get("valorTotalRecebimento"));

				String situacao = getString(cobranca, "situacao", null);

				definirSituacaoCobranca(resultado, situacao);
			}

		}

		if (resultado.containsKey("boleto")) {

			Map<String, Object> boleto = (Map<String, Object>) resultado.get("boleto");

			if (isNotEmpty(boleto, "nossoNumero"))
				resultado.put("NOSSO_NUMERO", boleto.get("nossoNumero"));

			if (isNotEmpty(boleto, "codigoBarras"))
				resultado.put("CODIGO_BARRAS", boleto.get("codigoBarras"));

			if (isNotEmpty(boleto, "linhaDigitavel"))
				resultado.put("LINHA_DIGITAVEL", boleto.get("linhaDigitavel"));

		}

		if (resultado.containsKey("pix")) {
			Map<String, Object> pix = (Map<String, Object>) resultado.get("pix");

			if (isNotEmpty(pix, "txid"))
				resultado.put("PIX_TXID", pix.get("txid"));

			if (isNotEmpty(pix, "pixCopiaECola"))
				resultado.put("PIX_QRCODE", pix.get("pixCopiaECola"));

		}

		if (resultado.containsKey("codigoSolicitacao"))
			resultado.put("BOLETO_ID", resultado.get("codigoSolicitacao"));

		if (resultado.containsKey("nossoNumero"))
			resultado.put("NOSSO_NUMERO", resultado.get("nossoNumero"));

		if (resultado.containsKey("seuNumero"))
			resultado.put("DOCUMENTO_NUMERO", resultado.get("seuNumero"));

		if (resultado.containsKey("codigoBarras"))
			resultado.put("CODIGO_BARRAS", resultado.get("codigoBarras"));

		if (resultado.containsKey("linhaDigitavel"))
			resultado.put("LINHA_DIGITAVEL", resultado.get("linhaDigitavel"));

		if (resultado.containsKey("valorNominal"))
			resultado.put("VALOR_BOLETO", resultado.get("valorNominal"));

		if (resultado.containsKey("dataEmissao"))
			resultado.put("DATA_EMISSAO", DateUtils.getDate(resultado.get("dataEmissao")));

		if (resultado.containsKey("dataVencimento"))
			resultado.put("DATA_VENCIMENTO", DateUtils.getDate(resultado.get("dataVencimento")));

		if (resultado.containsKey("situacao")) {
			String situacao = getString(resultado, "situacao", null);

			definirSituacaoCobranca(resultado, situacao);
		}

		// Runs after mapping, so a query or issue reply above 10.00 raises an exception after the
		// remote call has already been made.
		if (isTrial()) {
			Double valor = getDouble(resultado, "VALOR_BOLETO", null);
			if (valor != null && valor > 10d)
				throw new L2Exception("A versão TRIAL só pode processar boletos de até R$ 10,00.");
		}

		if (getBoolean(dados, "BOLETO_GERAR_PDF", false)) {
			// Gera o PDF
			String boletoId = getString(resultado, "BOLETO_ID", null);
			if (!StrUtils.isNullOrEmpty(boletoId)) {
				// A successful v3 download returns at once; a missing BOLETO_ID or an exception
				// falls through to the v2 path below.
				String url = String.format("%s/cobranca/v3/cobrancas/%s/pdf", serverUrl, boletoId);
				try {
					httpRequestFile(url, setupHeaders(null), resultado);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Sem BOLETO_ID ou falha na API v3: tenta pela API v2 com o nosso número
			String nossoNumero = (String) resultado.get("NOSSO_NUMERO");
			if (!StrUtils.isNullOrEmpty(nossoNumero)) {
				String urlPdfV2 = String.format("%s/cobranca/v2/boletos/%s/pdf", serverUrl, nossoNumero);
				try {
					httpRequestFile(urlPdfV2, setupHeaders(null), resultado);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Folds the bank's status values into three generic states. Example: RECEBIDO becomes
	 * LIQUIDADO and CANCELADO becomes BAIXADO. A null or unknown status leaves BOLETO_SITUACAO as
	 * it was.
	 */
	private void definirSituacaoCobranca(Map<String, Object> resultado, String situacao) {

		if ("EMABERTO".equalsIgnoreCase(situacao) || //
				"VENCIDO".equalsIgnoreCase(situacao) || //
				"ATRASADO".equalsIgnoreCase(situacao) || //
				"A_RECEBER".equalsIgnoreCase(situacao))
			resultado.put("BOLETO_SITUACAO", "EM ABERTO");
		else if ("BAIXADO".equalsIgnoreCase(situacao) || //
				"MARCADO_RECEBIDO".equalsIgnoreCase(situacao)) {
			resultado.put("BOLETO_SITUACAO", "BAIXADO");
		} else if ("PAGO".equalsIgnoreCase(situacao) || //
				"RECEBIDO".equalsIgnoreCase(situacao)) {
			resultado.put("BOLETO_SITUACAO", "LIQUIDADO");
		} else if ("EXPIRADO".equalsIgnoreCase(situacao) || //
				"CANCELADO".equalsIgnoreCase(situacao)) {
			resultado.put("BOLETO_SITUACAO", "BAIXADO");
		}

	}

	/**
	 * Absent or blank values add nothing. Non-numeric text throws NumberFormatException to the
	 * caller, and a value that is neither text nor number stores null under the key.
	 */
	private void addInteiroOpcional(Map<String, Object> destino, String chave, Map<String, Object> origem,
			String chaveOrigem) {
		Object valor = origem.get(chaveOrigem);
		if (valor != null) {
			Integer inteiro = null;
			if (valor instanceof String) {
				String texto = ((String) valor).trim();
				if (texto.length() == 0)
					return;
				inteiro = Integer.parseInt(texto);
			} else if (valor instanceof Number) {
				inteiro = ((Number) valor).intValue();
			}
			destino.put(chave, inteiro);
		}
	}

	private void addDataOpcional(Map<String, Object> destino, String chave, Map<String, Object> origem,
			String chaveOrigem) {
		Date data = getDate(origem, chaveOrigem, null);
		if (data == null)
			return;
		destino.put(chave, DateUtils.format(data, "yyyy-MM-dd"));
	}

	/**
	 * Always adds the key; a missing amount is sent as zero.
	 */
	private void addMoeda(Map<String, Object> destino, String chave, Map<String, Object> origem, String chaveOrigem) {
		destino.put(chave, getMoeda(origem, chaveOrigem, new Double(0)));
	}

	private void addMoedaOpcional(Map<String, Object> destino, String chave, Map<String, Object> origem,
			String chaveOrigem) {
		String moeda = getMoeda(origem, chaveOrigem, new Double(0));
		// Relies on the override below, so zero arrives here as 0.00 and the field is left out.
		if ("0.00".equals(moeda))
			return;
		destino.put(chave, moeda);
	}

	@Override
	protected String getMoeda(Map<String, Object> origem, String chave, Double padrao) {
		// Removes thousands dots and turns the decimal comma into a dot. Example: 1.234,56 becomes
		// 1234.56.
		return super.getMoeda(origem, chave, padrao).replace(".", "").replaceAll(",", ".");
	}

	/**
	 * Returns null, not an error, when the value is missing or cannot be read as a date; otherwise
	 * it returns yyyy-MM-dd.
	 */
	private Object formatDate(Map<String, Object> origem, String chave) {
		Object valor = origem.get(chave);

		if (valor == null)
			return null;

		Date data = DateUtils.getDate(valor);

		if (data == null)
			return null;

		return DateUtils.format(data, "yyyy-MM-dd");
	}

	public Map<String, Object> alterarBoleto(Map<String, Object> dados) throws L2Exception {
		throw new L2Exception("Função não disponível para este banco. Cancele e emita uma nova cobrança.");
	}

	/**
	 * BOLETO_ID is checked first and uses v3, where a cancellation reason is required.
	 * NOSSO_NUMERO uses v2 with digits only, and its reason defaults to APEDIDODOCLIENTE. Without
	 * either key it throws.
	 */
	public Map<String, Object> baixarBoleto(Map<String, Object> dados) throws L2Exception {
		LinkedHashMap<String, Object> resultado = new LinkedHashMap<String, Object>();

		Map<String, Object> cancelamento = new TreeMap<String, Object>();

		if (dados.containsKey("BOLETO_ID")) {
			String boletoId = getStringObg(dados, "BOLETO_ID", "Preencha o item 'BOLETO_ID' para baixar o boleto.");

			cancelamento.put("motivoCancelamento", getStringObg(dados, "MOTIVO_CANCELAMENTO",
					"Preencha o item 'MOTIVO_CANCELAMENTO' com até 50 caracteres para cancelar o boleto."));

			String json = JsonUtils.toJson(cancelamento, true);

			callBancoInter(String.format("/cobranca/v3/cobrancas/%s/cancelar", boletoId), "POST", null, json, resultado);
		} else if (dados.containsKey("NOSSO_NUMERO")) {
			String nossoNumero = StrUtils
					.somenteNumeros(getStringObg(dados, "NOSSO_NUMERO", "Preencha o item 'NOSSO_NUMERO' para baixar o boleto."));

			cancelamento.put("motivoCancelamento", getString(dados, "MOTIVO_CANCELAMENTO", "APEDIDODOCLIENTE"));

			String json = JsonUtils.toJson(cancelamento, true);

			callBancoInter(String.format("/cobranca/v2/boletos/%s/cancelar", nossoNumero), "POST", null, json, resultado);
		} else {
			throw new L2Exception("Informe o 'NOSSO_NUMERO' do boleto a ser baixado/cancelado.");
		}

		return resultado;
	}

	public Map<String, Object> consultarBoleto(Map<String, Object> dados) throws L2Exception {

		LinkedHashMap<String, Object> resultado = new LinkedHashMap<String, Object>();

		// Uses isNotEmpty, so an empty BOLETO_ID falls through to the NOSSO_NUMERO lookup, unlike
		// baixarBoleto, which only checks that the key exists.
		if (isNotEmpty(dados, "BOLETO_ID")) {

			String boletoId = getStringObg(dados, "BOLETO_ID",
					"Preencha o item 'BOLETO_ID' para consultar o boleto com PIX.");

			callBancoInter(String.format("/cobranca/v3/cobrancas/%s", boletoId), "GET", null, (Map) null, resultado);

			// Passes the caller's data so that BOLETO_GERAR_PDF in the query also triggers a PDF
			// download.
			dadosBoleto(dados, resultado);

		} else if (dados.containsKey("NOSSO_NUMERO")) {

			String nossoNumero = StrUtils
					.somenteNumeros(getStringObg(dados, "NOSSO_NUMERO", "Preencha o item 'NOSSO_NUMERO' para consultar o boleto."));

			callBancoInter(String.format("/cobranca/v2/boletos/%s", nossoNumero), "GET", null, (Map) null, resultado);

			dadosBoleto(dados, resultado);
		} else
			throw new L2Exception("Informe o 'NOSSO_NUMERO' ou 'DATA_OCORRENCIA' para consulta de boleto(s).");

		return resultado;
	}

	/**
	 * Renews the token only when none is cached or it has expired; a renewal that returns false
	 * throws, and exceptions from the request propagate.
	 */
	private String getAuthorization() throws Exception {

		if (!isAccessTokenValid()) {
			if (refreshAccessToken())
				return "Bearer " + access_token;
			else
				throw new L2Exception(
						"Falha na autenticação junto ao banco Sicredi. Verifique os dados de acesso.");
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
	 * With no headers given it builds the default set, including a bearer token, which may fetch a
	 * new one. Caller-supplied headers get no Authorization header and are changed in place. Both
	 * paths add the account header and a default JSON content type.
	 */
	private Map<String, String> setupHeaders(Map<String, String> headers) throws Exception {
		if (headers == null) {
			headers = new TreeMap<String, String>();
			headers.put("Authorization", getAuthorization());
			headers.put("Content-Type", "application/json");
			headers.put("Accept", "*/*");
		}

		if (!StrUtils.isNullOrEmpty(xContaCorrente))
			headers.put("x-conta-corrente", xContaCorrente);

		if (!headers.containsKey("Content-Type"))
			headers.put("Content-Type", "application/json");

		return headers;
	}

	private boolean callBancoInter(String url, String metodo, Map<String, String> cabecalhos,
			Map<String, Object> corpo, Map<String, Object> resultado) {
		// A null body stays null so GET requests are sent without content.
		return callBancoInter(url, metodo, cabecalhos,
				(corpo == null) ? null : JsonUtils.toJson(corpo, true), resultado);
	}

	/**
	 * Records request details in the result, sends the call, parses JSON from success, 400 and 422
	 * replies into the same map, and sets SITUACAO_DESCRICAO from the status code. It never
	 * throws: any exception is stored as ERRO_MENSAGEM and the method returns false.
	 */
	private boolean callBancoInter(String url, String metodo, Map<String, String> cabecalhos, String corpo,
			Map<String, Object> resultado) {

		boolean sucesso = false;

		try {
			Map<String, String> headers = setupHeaders(cabecalhos);

			if (WsBase.DEBUG)
				System.out.println(corpo);

			resultado.put("API_VERSAO", "3.0.1");
			resultado.put("API_DATA_COMPILACAO", "2024-03-14");
			resultado.put("HTTP_REQUISICAO", corpo);
			resultado.put("HTTP_URL", url);

			HttpResponse response = callBancoInter(url, metodo, headers, corpo);

			resultado.put("SERVIDOR_RESPOSTA", response.text);
			resultado.put("HTTP_STATUS_CODE", response.responseCode);

			// For validation errors the error stream, when present, carries the JSON with title
			// and detail that checkErros reads later.
			if (response.responseCode == 400
					|| response.responseCode == 422) {
				JsonUtils.jsonToMap(response.textErr == null ? response.text : response.textErr, resultado);

			} else if (response.responseCode == 403) {
				// Thrown inside the try, so it is caught below: the message ends up in
				// ERRO_MENSAGEM, SUCESSO is not written and the method returns false.
				throw new L2Exception("Acesso não autorizado (403).");

			} else if (response.responseCode >= 200 && response.responseCode <= 299
					&& !StrUtils.isNullOrEmpty(response.text)) {

				JsonUtils.jsonToMap(response.text, resultado);

			}

			// Any 2xx code counts as success here; for 207 the switch below corrects it according
			// to the error fields.
			sucesso = response.responseCode >= 200 && response.responseCode <= 299;

			switch (response.responseCode) {
			case 200:
			case 201:
			case 202:

				dadosBoleto(resultado);

				// List replies are mapped item by item and exposed again under ITENS.
				if (resultado.containsKey("items")) {

					List<Map> list = (List<Map>) resultado.get("items");

					for (Map<String, Object> item : (List<Map>) list) {
						dadosBoleto(item);
					}

					resultado.put("ITENS", list);
				}

				resultado.put("SITUACAO_DESCRICAO", "OK");

				break;

			case 207:

				// A multi-status reply counts as success only if no error message is found in it.
				sucesso = !checkErros(resultado);

				if (sucesso)
					resultado.put("SITUACAO_DESCRICAO", "OK");
				else
					resultado.put("SITUACAO_DESCRICAO", "Resposta de erro.");

				break;

			case 400:
				resultado.put("SITUACAO_DESCRICAO", "A requisição é inválida, dados inválidos.");
				break;

			case 401:
				resultado.put("SITUACAO_DESCRICAO", "Os dados de acesso (usuário / senha) NÃO são válidos.");
				break;

			case 403:
				resultado.put("SITUACAO_DESCRICAO", "O acesso à API está bloqueado ou o usuário está bloqueado.");
				break;

			case 422:
				resultado.put("SITUACAO_DESCRICAO",
						"A Requisição é válida, mas os dados passados não são válidos.");
				break;

			case 429:
				resultado.put("SITUACAO_DESCRICAO", "O usuário atingiu o limite de requisições");
				break;

			case 500:
				resultado.put("SITUACAO_DESCRICAO", "Internal Server Error");
				break;

			default:

				if (sucesso)
					resultado.put("SITUACAO_DESCRICAO", "OK");
				else
					resultado.put("SITUACAO_DESCRICAO", "Erro desconhecido: " + response.responseCode);
				break;
			}

			// Runs for every status so that ERRO_CODIGO and ERRO_MENSAGEM are filled even when the
			// switch already chose a description; its return value is ignored here.
			checkErros(resultado);

			resultado.put("SUCESSO", sucesso);

		} catch (SSLProtocolException e) {
			String message = e.getMessage();

			// Only this handshake-size case writes a message; other SSL protocol errors leave the
			// result without ERRO_MENSAGEM and return false.
			if (message != null && message.contains("size of the handshake")) {
				resultado.put("ERRO_MENSAGEM", "Problema na configuração SSL do Java. " + e.getLocalizedMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultado.put("ERRO_MENSAGEM", e.getLocalizedMessage());
		}
		return sucesso;
	}

	/**
	 * Maps flat fields of a single reply or list item onto generic keys, converting dates and
	 * amounts through the base helpers. It leaves the original keys in place and does not touch
	 * the trial limit or the PDF.
	 */
	private void dadosBoleto(Map<String, Object> dados) {
		if (dados.containsKey("linhaDigitavel"))
			dados.put("LINHA_DIGITAVEL", dados.get("linhaDigitavel"));

		if (dados.containsKey("codigoBarras"))
			dados.put("CODIGO_BARRAS", dados.get("codigoBarras"));

		if (dados.containsKey("nossoNumero"))
			dados.put("NOSSO_NUMERO", dados.get("nossoNumero"));

		if (dados.containsKey("seuNumero"))
			dados.put("DOCUMENTO_NUMERO", dados.get("seuNumero"));

		if (dados.containsKey("qrCode"))
			dados.put("PIX_QRCODE", dados.get("qrCode"));

		if (dados.containsKey("txid"))
			dados.put("PIX_TXID", dados.get("txid"));

		if (dados.containsKey("dataMovimento"))
			dados.put("DATA_OCORRENCIA", getDate(dados, "dataMovimento", null));

		if (dados.containsKey("dataPagamento"))
			dados.put("DATA_PAGAMENTO", getDate(dados, "dataPagamento", null));

		if (dados.containsKey("valorLiquidado"))
			dados.put("VALOR_RECEBIDO", getDouble(dados, "valorLiquidado", null));

		if (dados.containsKey("jurosLiquido"))
			dados.put("JUROS_VALOR_LIQUIDO", getDouble(dados, "jurosLiquido", null));

		if (dados.containsKey("multaLiquida"))
			dados.put("MULTA_ATRASO_VALOR", getDouble(dados, "multaLiquida", null));

		if (dados.containsKey("descontoLiquido"))
			dados.put("DESCONTO_VALOR", getDouble(dados, "descontoLiquido", null));
	}

	/**
	 * Prefixes the production server URL to the API path and delegates to httpRequest, printing
	 * request and reply only when DEBUG is set.
	 */
	private HttpResponse callBancoInter(String url, String metodo, Map<String, String> headers, String corpo)
			throws Exception {

		String urlCompleta = (serverUrl + url);

		if (WsBase.DEBUG) {
			System.out.println("URL: " + urlCompleta);
			System.out.println(corpo);
		}

		HttpResponse response = httpRequest(urlCompleta, metodo, headers, corpo);

		if (WsBase.DEBUG) {
			System.out.println("HTTP STATUS CODE: " + response.responseCode);
			System.out.println("HTTP CHARSET: " + response.charset);
			System.out.println("HTTP TEXT:\n" + response.text);
			System.out.println("HTTP ERRO:\n" + response.textErr);
			System.out.println("HTTP TEXT: **FIM**");
		}

		return response;
	}

	/**
	 * The combined title and detail ("title - detail"), or whichever of them exists, replaces
	 * message in ERRO_MENSAGEM. The method returns true when an error message was found, and false
	 * when none was or one of these values is not a String.
	 */
	private boolean checkErros(Map<String, Object> dados) {
		// status is copied as text whatever its type; a non-String message, title or detail raises
		// ClassCastException, which is caught below.
		try {

			if (dados.containsKey("status"))
				dados.put("ERRO_CODIGO", String.valueOf(dados.get("status")));

			if (dados.containsKey("message"))
				dados.put("ERRO_MENSAGEM", (String) dados.get("message"));

			String titulo = null;
			if (dados.containsKey("title"))
				titulo = (String) dados.get("title");

			String detalhe = null;
			if (dados.containsKey("detail"))
				detalhe = (String) dados.get("detail");

			if (titulo != null || detalhe != null) {
				dados.put("ERRO_MENSAGEM",
						(titulo != null && detalhe != null) ? (titulo + " - " + detalhe)
								: (detalhe != null) ? detalhe : titulo);
			}

			return dados.containsKey("ERRO_MENSAGEM");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected HttpResponse httpRequest(String url, String metodo, Map<String, String> headers, String corpo)
			throws Exception {
		// Encodes the body as UTF-8, and every request uses the certificate's socket factory for
		// client authentication.
		HttpRequest request = new HttpRequest(url, metodo, headers, corpo == null ? null : corpo.getBytes("UTF-8"));

		if (WsBase.DEBUG)
			System.out.println("envelope:\n" + corpo);

		request.execute(this.cert.getSSLSocketFactory());
		return new HttpResponse(request.getStringResponse(), request.getStatus());
	}

	/**
	 * Expects a JSON reply whose pdf field holds Base64. It decodes it into a temp file, stores
	 * the path in ARQUIVO_PDF and marks the file for deletion when the JVM exits. It returns the
	 * HTTP success flag even when no pdf field was present.
	 */
	protected boolean httpRequestFile(String url, Map<String, String> headers, Map<String, Object> resultado)
			throws Exception {
		HttpRequest request = new HttpRequest(url, "GET", headers);

		boolean sucesso = request.execute(this.cert.getSSLSocketFactory());

		String stringResponse = request.getStringResponse();

		if (sucesso) {
			// Resposta JSON.
			Map<String, Object> json = new TreeMap<String, Object>();
			if (JsonUtils.jsonToMap(stringResponse, json)) {
				resultado.put("_PDF_RESPONSE", stringResponse);

				String pdf = getString(json, "pdf", null);

				if (!StrUtils.isNullOrEmpty(pdf)) {
					File file = File.createTempFile("boleto_bancointer_", ".pdf");

					byte[] bs = Base64.decode(pdf);

					FileOutputStream stream = new FileOutputStream(file);
					stream.write(bs);
					stream.close();

					resultado.put("ARQUIVO_PDF", file.getAbsolutePath());

					file.deleteOnExit();
				}
			}

		}
		return sucesso;
	}

	/*
	 * Converte a sigla da espécie do título para o código usado pela API do
	 * Banco Inter.
	 */
	@Override
	protected String getTipoEspecie(String especie) {
		// Blank input maps to OUTROS, DM and DMI share one code, and an unknown abbreviation is
		// returned unchanged.
		if (StrUtils.isNullOrEmpty(especie))
			return "OUTROS";

		if ("DMI".equalsIgnoreCase(especie) || //
				"DM".equalsIgnoreCase(especie))
			return "DUPLICATA_MERCANTIL_INDICACAO";

		if ("DR".equalsIgnoreCase(especie))
			return "DUPLICATA_RURAL";

		if ("NP".equalsIgnoreCase(especie))
			return "NOTA_PROMISSORIA";

		if ("NPR".equalsIgnoreCase(especie))
			return "NOTA_PROMISSORIA_RURAL";

		if ("NS".equalsIgnoreCase(especie))
			return "NOTA_SEGUROS";

		if ("REC".equalsIgnoreCase(especie))
			return "RECIBO";

		if ("LC".equalsIgnoreCase(especie))
			return "LETRA_CAMBIO";

		if ("ND".equalsIgnoreCase(especie))
			return "NOTA_DEBITO";

		if ("DSI".equalsIgnoreCase(especie))
			return "DUPLICATA_SERVICO_INDICACAO";

		if ("BDP".equalsIgnoreCase(especie))
			return "BOLETO_PROPOSTA";

		if ("CC".equalsIgnoreCase(especie))
			return "CARTAO_CREDITO";

		return especie;
	}

	/**
	 * While _isTrial is true the answer comes from Authorization.hasAuth on every call; once it is
	 * false the method returns true.
	 */
	private boolean isTrial() {
		if (_isTrial)
			return Authorization.hasAuth("BOLETO-ONLINE", "BANCOINTER", "2024-03-14");

		return true;
	}

	/**
	 * Null until the first token request has run.
	 */
	public Map<String, Object> getAuth() {
		return auth;
	}

}
