/*
 * Creates, queries and cancels boletos through the bank's REST API over mutual TLS, using a client
 * certificate loaded in init. Every API call goes through callBancoInter. It builds headers with a
 * bearer token, which refreshAccessToken fetches by OAuth client credentials and caches until just
 * before it expires. It then sends JSON and merges the parsed reply, status code and error fields
 * into a result map. Issuing, querying and cancelling choose between v3 endpoints (boleto with
 * PIX, keyed by codigoSolicitacao/BOLETO_ID) and v2 endpoints (keyed by NOSSO_NUMERO). dadosBoleto
 * copies the bank's field names into the library's upper-case keys and can download the PDF. init
 * must run first, because it sets the certificate, credentials and server URL that every call
 * uses.
 */
package br.com.dorrenex.api.boleto.ws.bancointer;

import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.HttpResponse;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertPEM;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.L2LicenseException;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLProtocolException;

/**
 * Each instance keeps its own cached token and configuration, which all calls made through it
 * share.
 */
public class WsBancoInter extends WsBase implements BancoWS {
	private X509Cert cert;
	private String access_token;
	/**
	 * Starting at the epoch makes isAccessTokenValid false until the first successful refresh.
	 */
	private Date accessTokenExpiresDate = new Date(0);
	private String client_id;
	private String client_secret;
	/**
	 * Starts true so isTrial does the license lookup on its first call; once the lookup succeeds
	 * it becomes false and is never checked again for this instance.
	 */
	private boolean _isTrial = true;
	private static final String URL_PRODUCAO = "https://cdpj.partners.bancointer.com.br";
	private static final String URL_HOMOLOGACAO = "https://cdpj-sandbox.partners.uatinter.co";
	/**
	 * Chosen in init from the production flag; every relative API path is appended to it.
	 */
	private String serverUrl;
	private String scope;
	/**
	 * Request and response details of the most recent token request, returned by getAuth; null
	 * until the first refresh.
	 */
	private Map<String, Object> auth;
	/**
	 * Optional account identifier, sent as a header by setupHeaders only when not empty.
	 */
	private String xContaCorrente;
	/**
	 * Default choice between the v3 (with PIX) and v2 issuing endpoints; incluirBoleto(Map) can
	 * override it per call with BOLETO_GERAR_PIX.
	 */
	private boolean gerarPix;
	private boolean producao;
	
	/**
	 * Accepts the bank's names or its code with or without the leading zero, ignoring case, so
	 * "inter" and "77" both match.
	 */
	public static boolean isCompatible(String nome) {
		return "BancoInter".equalsIgnoreCase(nome) || "Inter".equalsIgnoreCase(nome) || 
			"Banco Inter".equalsIgnoreCase(nome) || 
			"77".equalsIgnoreCase(nome) || "077".equalsIgnoreCase(nome);
	}
	public WsBancoInter() {
		super("077", "Banco Inter");
	}
	
	/**
	 * Calls isTrial early, so in production a missing license can already throw L2LicenseException
	 * here.
	 */
	@Override
	public void init(boolean _producao, Map<String,Object> parametros, FlowExecutor flowExecutor) throws L2Exception {
		this.producao = _producao;
		isTrial();

		this.client_id = getStringObg(parametros, "CLIENT_ID", "O item 'CLIENT_ID' é obrigatório.");
		this.client_secret = getStringObg(parametros, "CLIENT_SECRET", "O item 'CLIENT_SECRET' é obrigatório.");
		this.scope = getString(parametros, "ESCOPO", "boleto-cobranca.read boleto-cobranca.write");
		// SCOPE is read second with the ESCOPO value as its default, so SCOPE wins when both are
		// given; with neither, the read/write charge scope is used.
		this.scope = getString(parametros, "SCOPE", this.scope);

		this.xContaCorrente = getString(parametros, "X-CONTA-CORRENTE", null);
		this.serverUrl = this.producao ? URL_PRODUCAO : URL_HOMOLOGACAO;
		
		// When KEY is present, a PEM key and certificate pair is used and CER is not required;
		// otherwise the PFX content and its password are both mandatory.
		if(parametros.containsKey("KEY")) {
			String chavePem = (String) parametros.get("KEY");
			String certPem = (String) parametros.get("CER");
			
			cert = new X509CertPEM(chavePem, certPem, null);
		}
		else { // certificado A1 (PFX)
			String certificadoPfx = getStringObg(parametros, "CERTIFICADO_PFX", "O item 'CERTIFICADO_PFX' é obrigatório.");
			String certificadoSenha = getStringObg(parametros, "CERTIFICADO_SENHA", "O item 'CERTIFICADO_SENHA' é obrigatório.");

			cert = new X509CertA1(certificadoPfx, certificadoSenha);
		}
		try {
			// Reading the document number forces the certificate to be parsed now, so a wrong
			// format or password fails in init with a readable message instead of on the first
			// HTTP call.
			cert.getCPFCNPJ(true); // valida o certificado
		} catch (Exception e) {
				e.printStackTrace();
				throw new L2Exception("BOLETO INTER: Falha ao tentar ler o certificado. Verifique o formato e a senha do arquivo.");
		}
		
		gerarPix = getBoolean(parametros, "BOLETO_GERAR_PIX", true);
	}
	/**
	 * Returns true only when the request succeeds and the JSON reply holds access_token. A success
	 * without a token returns false. A failed request throws the exception recorded by
	 * HttpRequest, if there is one, and otherwise returns false.
	 */
	private boolean refreshAccessToken() throws Exception {
		Map _headers = new LinkedHashMap();
		_headers.put("Content-Type", "application/x-www-form-urlencoded");
		
		Map formData = new LinkedHashMap();
		formData.put("client_id", client_id);
		formData.put("client_secret", client_secret);
		formData.put("scope", this.scope);
		formData.put("grant_type", "client_credentials");

		Map authResponse = newResponseMap();
		String url = serverUrl + "/oauth/v2/token";
		byte[] body = HttpRequest.wwwFormUrlEncoded(formData);
		// The request is stored in auth before it is sent, so getAuth shows what was sent even
		// when execute fails.
		authResponse.put("REQUISICAO_CONTEUDO", body);
		authResponse.put("REQUISICAO_URL", url);
		authResponse.put("P_REQUISICAO_HEADERS", _headers);
		this.auth = authResponse;
		
		HttpRequest request = new HttpRequest(url, "POST", _headers, body);
		boolean ok = request.execute(cert.getSSLSocketFactory());
		String rsp = request.getStringResponse();
		authResponse.put("SUCESSO", ok);
		authResponse.put("SERVIDOR_RESPOSTA", rsp);		
		authResponse.put("SERVIDOR_RESPOSTA_CODIGO", request.getStatus());

		if(ok) {
	        Map parsed = new TreeMap();
	        if(JsonUtils.jsonToMap(rsp, parsed)) {
	          if(parsed.containsKey("access_token")) {
	            setAccessToken((String) parsed.get("access_token"));
	            long expires_in = Long.parseLong(String.valueOf(parsed.get("expires_in")));
	            // Five seconds are taken off so a token is not used at the very end of its life;
	            // expires_in 3600 at time T gives an expiry of T + 3,595,000 ms. A missing
	            // expires_in becomes "null" and Long.parseLong throws.
	            long tempoExpira = System.currentTimeMillis() + (expires_in * 1000) - 5000;
	            Date expiracao = new Date(tempoExpira);
	            this.setAccessTokenExpiresDate(expiracao);
	            return true;
	          }
	        }
		}
		else {
			System.err.printf("Banco Inter: Refresh token error (%d - %s): \"%s\"\n", request.getStatus(), request.getStatusMessage(), rsp);
			if(request.getException() != null) {
				throw request.getException();
			}
		}
		return false;
	}
	@Override
	public Map<String, Object> incluirBoleto(String json) throws L2Exception {
		Map result = new LinkedHashMap();
		
		if(gerarPix) {
			// Passing null headers makes setupHeaders build the default set, which includes the
			// bearer token.
			this.callBancoInter("/cobranca/v3/cobrancas", "POST", null, json, result);
	
			String codigoSolicitacao = getString(result, "codigoSolicitacao", null);
			if(!StrUtils.isNullOrEmpty(codigoSolicitacao)) {
				Map p = new TreeMap();
				p.put("BOLETO_ID", codigoSolicitacao);
				result.putAll(consultarBoleto(p));
			}
		}
		else {
			this.callBancoInter("/cobranca/v2/boleto", "POST", null, json, result);
		}
		
		dadosBoleto(result, result);
		
		return result;
	}
	
	/**
	 * Rejects SIMULACAO, and in trial mode rejects a VALOR_BOLETO above 10 before anything is
	 * sent. It then maps the library's keys into the bank's JSON and posts it to v3 or v2.
	 */
	@Override
	public Map<String, Object> incluirBoleto(Map<String, Object> params) throws L2Exception {
		if(getBoolean(params, "SIMULACAO", false)) {
			throw new L2Exception("Esta banco não suporta simulação de emissão de boleto.");
		}
		
		if(isTrial()) {
			Double vb = getDouble(params, "VALOR_BOLETO", null);
			if(vb != null && vb > 10) {
				throw new L2Exception("A versão TRIAL só pode gerar boletos de até R$ 10,00.");
			}
		}
		Map result = new LinkedHashMap();

		Map data = new LinkedHashMap();
		
		// This local shadows the field, and every branch below uses it, so the caller's
		// BOLETO_GERAR_PIX overrides the init setting for this call only.
		boolean gerarPix = getBoolean(params, "BOLETO_GERAR_PIX", this.gerarPix);
		
		data.put("seuNumero", params.get("DOCUMENTO_NUMERO"));
		// An absent VALOR_BOLETO falls back to 0 through getMoeda's default.
		addMoeda(data, "valorNominal", params, "VALOR_BOLETO");
		data.put("dataVencimento", formatDate(params, "DATA_VENCIMENTO"));
		// Used when PAGAMENTO_DATA_LIMITE is absent; the value sent is between 0 and 60.
		int numDiasAgenda = 60;
		// BI Campo Obrigatório - Quantidade de dias corridos após o vencimento, para o cancelamento automático do boleto.
		// numDiasAgenda = dataLimiteRecebimento - dataVencimento (entre 0 e 60)
		Date dataVencimento = DateUtils.getDate(params.get("DATA_VENCIMENTO"));
		Date dataLimite = DateUtils.getDate(params.get("PAGAMENTO_DATA_LIMITE"));
		if(dataLimite != null && dataVencimento != null) {
			// Whole days between the due date and the limit, clamped to 0..60: due on the 10th
			// with a limit on the 25th gives 15, a limit before the due date gives 0, and 90 days
			// later gives 60. Partial days are truncated by integer division.
			numDiasAgenda = (int) (Math.max(0, (dataLimite.getTime() - dataVencimento.getTime()) / (1000*60*60*24)));
			numDiasAgenda = Math.min(numDiasAgenda, 60);
		}
		data.put("numDiasAgenda", numDiasAgenda);
		
		// BI Pagador - Tipo de Pessoa: FISICA para CPF e JURIDICA para CNPJ.
		Map pagador = new LinkedHashMap();
		// A missing PAGADOR_DOCUMENTO becomes an empty string, which is sent as an empty cpfCnpj
		// and classed as FISICA.
		String pagadorDocumento = StrUtils.somenteNumeros(getString(params, "PAGADOR_DOCUMENTO", ""));
		pagador.put("cpfCnpj", pagadorDocumento);
		// Only the digits are sent and counted: 11 digits or fewer is sent as FISICA,
		// more as JURIDICA.
		pagador.put("tipoPessoa", pagadorDocumento.length() > 11 ? "JURIDICA" : "FISICA");
		pagador.put("nome", params.get("PAGADOR_NOME"));
		// The v3 body takes the address fields directly on pagador, while v2 nests them in a
		// separate map under pagador.endereco; end points at whichever map should receive them.
		Map end;
		if(gerarPix) {
			end = pagador;
		}
		else {
			end = new LinkedHashMap();
			pagador.put("endereco", end);
		}
		end.put("endereco", params.get("PAGADOR_LOGRADOURO"));
		end.put("numero", params.get("PAGADOR_NUMERO"));
		end.put("complemento", params.get("PAGADOR_COMPLEMENTO"));
		end.put("bairro", params.get("PAGADOR_BAIRRO"));
		end.put("cidade", params.get("PAGADOR_MUNICIPIO"));
		end.put("uf", params.get("PAGADOR_UF"));
		end.put("cep", params.get("PAGADOR_CEP"));
		end.put("email", params.get("PAGADOR_EMAIL"));
		data.put("pagador", pagador);
		
		addInteiroOpcional(data, "diasProtestoAuto", params, "PROTESTO_DIAS_CORRIDOS");
		// A discount is sent only when both keys are present. addMoedaOpcional drops a zero value,
		// but tipoDesconto is still sent.
		if(params.containsKey("DESCONTO_DATA_LIMITE") && params.containsKey("DESCONTO_VALOR")) {
			data.put("tipoDesconto", "VALOR");
			addMoedaOpcional(data, "valorDesconto1", params, "DESCONTO_VALOR");
			addDataOpcional(data, "dataDesconto1", params, "DESCONTO_DATA_LIMITE");
		}
		// A percentage above 0 takes precedence and the fixed value is ignored; otherwise
		// VALORFIXO is sent with the value, which is 0 when neither is given, so multa is always
		// present.
		Double multaPercentual = getDouble(params, "MULTA_ATRASO_PERCENTUAL", new Double(0));
		Double multaValor = getDouble(params, "MULTA_ATRASO_VALOR", new Double(0));
		// Multa
		Map multa = new LinkedHashMap();
		if(multaPercentual > 0) {
			multa.put("taxa", multaPercentual);
			multa.put("codigo", "PERCENTUAL");
		}
		else {
			multa.put("valor", multaValor);
			multa.put("codigo", "VALORFIXO");
		}
		data.put("multa", multa);
		Double jurosValor = getDouble(params, "JUROS_VALOR_DIARIO", new Double(0));;
		Double jurosTaxa = getDouble(params, "JUROS_PERCENTUAL_MENSAL", new Double(0));
		// Juros
		Map mora = new LinkedHashMap();
		// A monthly rate above 0 takes precedence; otherwise VALORDIA is sent with the daily
		// value, defaulting to 0, so mora is always present.
		if(jurosTaxa > 0) {
			mora.put("taxa", jurosTaxa);
			mora.put("codigo", "TAXAMENSAL");
		}
		else {
			mora.put("valor", jurosValor);
			mora.put("codigo", "VALORDIA");
		}
		data.put("mora", mora);

		// Msg/boleto
		Map msg = new LinkedHashMap();
		// The two instruction keys fill linha1 and linha2 first. INSTRUCOES then overwrites from
		// linha1 upward, so "a\nb" replaces both lines with "a" and "b", and every extra line adds
		// another linhaN.
		if(params.containsKey("INSTRUCAO_COBRANCA1")) {
			msg.put("linha1", String.valueOf(params.get("INSTRUCAO_COBRANCA1")));
		}
		if(params.containsKey("INSTRUCAO_COBRANCA2")) {
			msg.put("linha2", String.valueOf(params.get("INSTRUCAO_COBRANCA2")));
		}
		String instrucoes = getString(params, "INSTRUCOES", null);
		if(!StrUtils.isNullOrEmpty(instrucoes)) {
			String[] linhas = instrucoes.split("\n");
			for(int i=1; i<=linhas.length; i++) {
				msg.put("linha" + i, linhas[i-1]);
			}
		}
		data.put("mensagem", msg);
		
		// The v3 create reply carries only the request code, so the charge is queried until it
		// leaves EM_PROCESSAMENTO.
		if(gerarPix) {
			this.callBancoInter("/cobranca/v3/cobrancas", "POST", null, data, result);
			String codigoSolicitacao = getString(result, "codigoSolicitacao", null);

			if(!StrUtils.isNullOrEmpty(codigoSolicitacao)) {
				Map p = new LinkedHashMap();
				p.put("BOLETO_ID", codigoSolicitacao);
				// Passed through so consultarBoleto's dadosBoleto downloads the PDF, which happens
				// on every query in the loop while it is set.
				p.put("BOLETO_GERAR_PDF", params.get("BOLETO_GERAR_PDF"));
				List<Map> list = new ArrayList();
				Map consulta = null;
				String situacao = null;
				int cont = 0;
				// consulta novamente enquanto o boleto estiver em processamento
				do {
					// Up to five queries. Waits of 3, 4, 5, 6 and 7 seconds follow each query that
					// is still processing, so the loop can take about 25 seconds. A reply without
					// cobranca leaves situacao null and ends the loop after the first wait.
					consulta = consultarBoleto(p);
					list.add(consulta);
					
					if(consulta.containsKey("cobranca")) {
						Map cobranca = (Map) consulta.get("cobranca");
						if(cobranca != null) {
							situacao = getString(cobranca, "situacao", null); // EM_PROCESSAMENTO
							if("EM_PROCESSAMENTO".equals(situacao) == false) {
								break;
							}
						}
					}
					try {
						Thread.sleep(3000 + (1000 * cont));
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
					cont++;
				}
				while("EM_PROCESSAMENTO".equals(situacao) && cont < 5);
				// The last query's keys overwrite the create reply, and every query's map is kept
				// in order under CONSULTAS_BOLETO.
				result.putAll(consulta);
				result.put("CONSULTAS_BOLETO", list);
				
				return result;
			}
		}
		else {
			this.callBancoInter("/cobranca/v2/boleto", "POST", null, data, result);
			dadosBoleto(params, result);
		}
		// Reached without mapping on the v3 path when no request code came back, so the result
		// holds only the raw create reply and its status fields.
		return result;
	}
	/**
	 * Reads the v3 nested maps (cobranca, boleto, pix) first and the v2 flat keys after, so a flat
	 * key overwrites the same upper-case key taken from a nested map. The trial value check and an
	 * optional PDF download follow.
	 */
	private void dadosBoleto(Map<String, Object> params, Map<String, Object> result) throws L2Exception {
		if(result.containsKey("cobranca")) {
			Map cobranca = (Map) result.get("cobranca");
			if(cobranca != null) {
				if(isNotEmpty(cobranca, "codigoSolicitacao")) result.put("BOLETO_ID", cobranca.get("codigoSolicitacao"));
				if(isNotEmpty(cobranca, "valorNominal")) result.put("VALOR_BOLETO", cobranca.get("valorNominal"));
				if(isNotEmpty(cobranca, "dataEmissao")) result.put("DATA_EMISSAO", DateUtils.getDate(cobranca.get("dataEmissao")));
				if(isNotEmpty(cobranca, "dataVencimento")) result.put("DATA_VENCIMENTO", DateUtils.getDate(cobranca.get("dataVencimento")));
				if(isNotEmpty(cobranca, "seuNumero")) result.put("DOCUMENTO_NUMERO", cobranca.get("seuNumero"));
				if(isNotEmpty(cobranca, "valorTotalRecebimento")) result.put("VALOR_RECEBIDO", cobranca.get("valorTotalRecebimento"));
				
				String situacao = getString(cobranca, "situacao", null);
				if("EM_PROCESSAMENTO".equals(situacao)) {
				}
				definirSituacaoCobranca(result, situacao);
			}
		}
		if(result.containsKey("boleto")) {
			Map boleto = (Map) result.get("boleto");
			if(isNotEmpty(boleto, "nossoNumero")) result.put("NOSSO_NUMERO", boleto.get("nossoNumero"));
			if(isNotEmpty(boleto, "codigoBarras")) result.put("CODIGO_BARRAS", boleto.get("codigoBarras"));
			if(isNotEmpty(boleto, "linhaDigitavel")) result.put("LINHA_DIGITAVEL", boleto.get("linhaDigitavel"));
		}
		if(result.containsKey("pix")) {
			Map pix = (Map) result.get("pix");
			if(isNotEmpty(pix, "txid")) result.put("PIX_TXID", pix.get("txid"));
			if(isNotEmpty(pix, "pixCopiaECola")) result.put("PIX_QRCODE", pix.get("pixCopiaECola"));
		}
		if(result.containsKey("codigoSolicitacao")) result.put("BOLETO_ID", result.get("codigoSolicitacao"));
		if(result.containsKey("nossoNumero")) result.put("NOSSO_NUMERO", result.get("nossoNumero"));
		if(result.containsKey("seuNumero")) result.put("DOCUMENTO_NUMERO", result.get("seuNumero"));
		if(result.containsKey("codigoBarras")) result.put("CODIGO_BARRAS", result.get("codigoBarras"));
		if(result.containsKey("linhaDigitavel")) result.put("LINHA_DIGITAVEL", result.get("linhaDigitavel"));
		if(result.containsKey("valorNominal")) result.put("VALOR_BOLETO", result.get("valorNominal"));
		if(result.containsKey("dataEmissao")) result.put("DATA_EMISSAO", DateUtils.getDate(result.get("dataEmissao")));
		if(result.containsKey("dataVencimento")) result.put("DATA_VENCIMENTO", DateUtils.getDate(result.get("dataVencimento")));
		if(result.containsKey("situacao")) definirSituacaoCobranca(result, getString(result, "situacao", null));

		// This check runs after the bank has replied, so in trial mode issuing or querying a
		// boleto above 10 throws even though the request was already made.
		if(isTrial()) {
			Double vb = getDouble(result, "VALOR_BOLETO", null);
			if(vb != null && vb > 10) {
				throw new L2Exception("A versão TRIAL só pode processar boletos de até R$ 10,00.");
			}
		}
		// The v3 PDF by BOLETO_ID is tried first and returns when no exception occurs. Only an
		// exception leads to the v2 attempt by NOSSO_NUMERO. Download failures are printed, not
		// thrown.
		if(getBoolean(params, "BOLETO_GERAR_PDF", false)) {
			String id = getString(result, "BOLETO_ID", null);
			if(!StrUtils.isNullOrEmpty(id)) {
				String url = String.format("%s/cobranca/v3/cobrancas/%s/pdf", this.serverUrl, id);
				try {
					Map hds = setupHeaders(null);
					this.httpRequestFile(url, hds, result);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String nossoNumero = (String) result.get("NOSSO_NUMERO");
			if(!StrUtils.isNullOrEmpty(nossoNumero)) {
				String url = String.format("%s/cobranca/v2/boletos/%s/pdf", this.serverUrl, nossoNumero);
				try {
					Map hds = setupHeaders(null);
					this.httpRequestFile(url, hds, result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Maps the bank's statuses onto three library states, ignoring case. Any other value,
	 * including EM_PROCESSAMENTO and null, leaves BOLETO_SITUACAO unchanged.
	 */
	private void definirSituacaoCobranca(Map<String, Object> result, String situacao) {
		if("EMABERTO".equalsIgnoreCase(situacao) || "VENCIDO".equalsIgnoreCase(situacao) ||
				"ATRASADO".equalsIgnoreCase(situacao) || "A_RECEBER".equalsIgnoreCase(situacao)) {
			result.put("BOLETO_SITUACAO", "EM ABERTO");
		}
		else if("BAIXADO".equalsIgnoreCase(situacao) || "MARCADO_RECEBIDO".equalsIgnoreCase(situacao)) {
			result.put("BOLETO_SITUACAO", "BAIXADO");
		}
		else if("PAGO".equalsIgnoreCase(situacao) || "RECEBIDO".equalsIgnoreCase(situacao)) {
			result.put("BOLETO_SITUACAO", "LIQUIDADO");
		}
		else if("EXPIRADO".equalsIgnoreCase(situacao) || "CANCELADO".equalsIgnoreCase(situacao)) {
			result.put("BOLETO_SITUACAO", "BAIXADO");
		}
	}
	/**
	 * A blank string is skipped and a non-numeric string throws NumberFormatException. Any other
	 * type stores null under outKey.
	 */
	private void addInteiroOpcional(Map<String, Object> data, String outKey, Map<String, Object> params, String inKey) {
		Object in = params.get(inKey);
		if(in != null) {
			Integer out = null;
			if(in instanceof String) {
				String s = ((String) in).trim();
				if(s.length() == 0) {
					return;
				}
				out = Integer.parseInt(s);
			}
			else if(in instanceof Number) {
				// Fractional numbers are truncated by intValue, so 5.9 becomes 5.
				out = ((Number) in).intValue();
			}
			
			data.put(outKey, out);
		}
	}
	/**
	 * Here data is the destination and params the source.
	 */
	private void addDataOpcional(Map<String, Object> data, String outKey, Map<String, Object> params, String inKey) {
		// When getDate yields null, nothing is added, so the key stays absent from the request.
		Date in = getDate(params, inKey, null);
		if(in == null) {
			return;
		}
		String out = DateUtils.format(in, "yyyy-MM-dd");
		
		data.put(outKey, out);
	}

	private void addMoeda(Map<String, Object> dados, String outKey, Map<String, Object> params, String inKey) {
		dados.put(outKey, this.getMoeda(params, inKey, new Double(0)));
	}


	/**
	 * A value that is "0.00" after the override's conversion is treated as absent and not sent.
	 */
	private void addMoedaOpcional(Map<String, Object> dados, String outKey, Map<String, Object> params, String inKey) {
		String out = this.getMoeda(params, inKey, new Double(0));
		if("0.00".equals(out)) {
			return;
		}
		dados.put(outKey, out);
	}
	
	/**
	 * Dots are removed before commas become dots, so "1.234,56" turns into "1234.56". Reversing
	 * the two steps would delete the new decimal point as well.
	 */
	@Override
	protected String getMoeda(Map params, String key, Double defaultValue) {
		// remover os pontos de milhar
		return super.getMoeda(params, key, defaultValue).replace(".", "").replaceAll(",", ".");
	}
	/**
	 * Returns null for both an absent and an unparseable date; otherwise it returns the date as
	 * yyyy-MM-dd.
	 */
	private Object formatDate(Map<String, Object> params, String key) {
		Object in = params.get(key);
		if(in == null) {
			return null;
		}
		Date d = DateUtils.getDate(in);
		if(d == null) {
			return null;
		}
		return DateUtils.format(d, "yyyy-MM-dd");
	}
	
	/**
	 * Always throws; a charge is changed by cancelling it and issuing a new one.
	 */
	@Override
	public Map<String, Object> alterarBoleto(Map<String, Object> dados) throws L2Exception {
		throw new L2Exception("Função não disponível para este banco. Cancele e emita uma nova cobrança.");
	}
	/**
	 * BOLETO_ID takes precedence. The v3 cancel requires MOTIVO_CANCELAMENTO, while the v2 cancel
	 * uses digits only from NOSSO_NUMERO and defaults the reason to "APEDIDODOCLIENTE". HTTP and
	 * token failures come back inside the map from callBancoInter rather than being thrown.
	 */
	@Override
	public Map<String, Object> baixarBoleto(Map<String, Object> params) throws L2Exception {
		LinkedHashMap resposta = new LinkedHashMap();
		Map body = new TreeMap();
		
		if(params.containsKey("BOLETO_ID")) {
			String id = getStringObg(params, "BOLETO_ID", "Preencha o item 'BOLETO_ID' para baixar o boleto.");
			body.put("motivoCancelamento", getStringObg(params, "MOTIVO_CANCELAMENTO", "Preencha o item 'MOTIVO_CANCELAMENTO' com até 50 caracteres para cancelar o boleto."));
			String content = JsonUtils.toJson(body, true);
			
			this.callBancoInter(String.format("/cobranca/v3/cobrancas/%s/cancelar", id), "POST", null, content, resposta);
		}
		else if(params.containsKey("NOSSO_NUMERO")) {
			String nossoNumero = StrUtils.somenteNumeros(getStringObg(params, "NOSSO_NUMERO", "Preencha o item 'NOSSO_NUMERO' para baixar o boleto."));
			
			body.put("motivoCancelamento", getString(params, "MOTIVO_CANCELAMENTO", "APEDIDODOCLIENTE"));
			String content = JsonUtils.toJson(body, true);
			
			this.callBancoInter(String.format("/cobranca/v2/boletos/%s/cancelar", nossoNumero), "POST", null, content, resposta);
		}
		else {
			throw new L2Exception("Informe o 'NOSSO_NUMERO' do boleto a ser baixado/cancelado.");
		}
		return resposta;
	}

	/**
	 * isNotEmpty means an empty BOLETO_ID falls through to the NOSSO_NUMERO path. Both paths run
	 * dadosBoleto with the caller's params, so BOLETO_GERAR_PDF there triggers a download.
	 */
	@Override
	public Map<String, Object> consultarBoleto(Map<String, Object> params) throws L2Exception {
		LinkedHashMap resposta = new LinkedHashMap();

		if(isNotEmpty(params, "BOLETO_ID")) {
			String id = getStringObg(params, "BOLETO_ID", "Preencha o item 'BOLETO_ID' para consultar o boleto com PIX.");
			this.callBancoInter(String.format("/cobranca/v3/cobrancas/%s", id), "GET", null, (Map)null, resposta);
			dadosBoleto(params, resposta);
		}
		else if(params.containsKey("NOSSO_NUMERO")) {
			String nossoNumero = StrUtils.somenteNumeros(getStringObg(params, "NOSSO_NUMERO", "Preencha o item 'NOSSO_NUMERO' para consultar o boleto."));
			this.callBancoInter(String.format("/cobranca/v2/boletos/%s", nossoNumero), "GET", null, (Map)null, resposta);
			dadosBoleto(params, resposta);
		}
		else {
			throw new L2Exception("Informe o 'NOSSO_NUMERO' ou 'DATA_OCORRENCIA' para consulta de boleto(s).");
		}
		return resposta;
	}
	/**
	 * Reuses the cached token while it is valid. Otherwise it refreshes once and throws
	 * L2Exception when the refresh returns false; exceptions from the refresh propagate.
	 */
	private String getAuthorization() throws Exception {
	    if (!isAccessTokenValid()) {
	    	if(refreshAccessToken()) {
				return "Bearer " + this.access_token;
	    	}
	    	throw new L2Exception("Falha na autenticação junto ao banco Inter. Verifique os dados de acesso.");
	    }
	    return "Bearer " + this.access_token;
	}
	private boolean isAccessTokenValid() {
	    return this.access_token != null && this.accessTokenExpiresDate.after(new Date());
	}
	private void setAccessToken(String access_token) {
	    this.access_token = access_token;
	}
	private void setAccessTokenExpiresDate(Date accessTokenExpiresDate) {
	    this.accessTokenExpiresDate = accessTokenExpiresDate;
	}
	/**
	 * With null headers it builds the default set, and getAuthorization may refresh the token
	 * there. Headers supplied by the caller get no Authorization, only the account header and a
	 * default Content-Type.
	 */
	private Map<String, String> setupHeaders(Map<String, String> headers) throws Exception {
	    if (headers == null) {
	    	headers = new TreeMap<String, String>();
	    	headers.put("Authorization", this.getAuthorization());
	    	headers.put("Content-Type", "application/json");
	    	headers.put("Accept", "*/*");
	    }
	    if(!StrUtils.isNullOrEmpty(xContaCorrente)) {
	    	// identifica a conta corrente quando informada nos parâmetros
	    	headers.put("x-conta-corrente", xContaCorrente);
	    }
	    if(!headers.containsKey("Content-Type")) {
	    	headers.put("Content-Type", "application/json");
	    }
	    return headers;
	}
	/**
	 * A null body sends no content; otherwise the map is serialized as pretty-printed JSON.
	 */
	private boolean callBancoInter(String url, String method, Map<String, String> headers,
			Map<String, Object> body, Map<String, Object> resposta) {
		return this.callBancoInter(url, method, headers, (body == null ? null : JsonUtils.toJson(body, true)), resposta);
	}
	/**
	 * Returns true for 2xx replies, except that 207 counts only when checkErros finds no error
	 * message. Every exception, including token failures and the 403 L2Exception, is caught and
	 * stored under ERRO_MENSAGEM, and SUCESSO is then left unset.
	 */
	private boolean callBancoInter(String url, String method, Map<String, String> headers, String content,
			Map<String, Object> resposta) {
	    boolean ok = false;
	    try {
		    headers = setupHeaders(headers);
		    
		    if(DEBUG) System.out.println(content);
		    
		    resposta.put("API_VERSAO", "3.7.44");
		    resposta.put("API_DATA_COMPILACAO", "2026-08-13");
		    resposta.put("HTTP_REQUISICAO", content);
		    resposta.put("HTTP_URL", url);
		    HttpResponse rsp = this.callBancoInter(url, method, headers, content);
		    
		    resposta.put("SERVIDOR_RESPOSTA", rsp.text);
		    resposta.put("HTTP_STATUS_CODE", rsp.responseCode);
		    // For 400 and 422 the error body is parsed into the response, using textErr when it is
		    // not null, so the bank's status, title and detail reach checkErros.
		    if (rsp.responseCode == 400 || rsp.responseCode == 422) {
		    	JsonUtils.jsonToMap(rsp.textErr == null ? rsp.text : rsp.textErr, resposta);
		    }
		    else if(rsp.responseCode == 403) {
		        // Throwing leaves the try, so the catch below stores this text as ERRO_MENSAGEM.
		        throw new L2Exception("Acesso não autorizado (403).");
		    }
		    else if(rsp.responseCode >= 200 && rsp.responseCode <= 299) {
		    	if(!StrUtils.isNullOrEmpty(rsp.text)) {
				    JsonUtils.jsonToMap(rsp.text, resposta);
		    	}
		    }
		    
		    ok = rsp.responseCode >= 200 && rsp.responseCode <= 299;
		    switch(rsp.responseCode){
		      case 200:
		      case 201:
		      case 202:
		    	  // Maps flat fields of the reply itself, then of each entry in items, which is
		    	  // exposed again as ITENS. Each entry is cast to Map.
		    	  this.dadosBoleto(resposta);
		    	  if(resposta.containsKey("items")) {
		    		  List lst = (List) resposta.get("items");
		    		  for(Map l : (List<Map>) lst) {
		    			  this.dadosBoleto(l);
		    		  }
		    		  resposta.put("ITENS", lst);
		    	  }
		    	  
			      resposta.put("SITUACAO_DESCRICAO", "OK");
			      break;
		      case 207:
		    	  ok = !this.checkErros(resposta);
		    	  if(ok) {
				      resposta.put("SITUACAO_DESCRICAO", "OK");
		    	  }
		    	  else {
		    		  resposta.put("SITUACAO_DESCRICAO", "Resposta de erro.");
		    	  }
		    	  break;
		      case 400:
		        resposta.put("SITUACAO_DESCRICAO", "A requisição é inválida, dados inválidos.");
		        break;
		      case 401:
		        resposta.put("SITUACAO_DESCRICAO", "Os dados de acesso (usuário / senha) NÃO são válidos.");
		        break;
		      case 403:
		        resposta.put("SITUACAO_DESCRICAO", "O acesso à API está bloqueado ou o usuário está bloqueado.");
		        break;
		      case 422:
		        resposta.put("SITUACAO_DESCRICAO","A Requisição é válida, mas os dados passados não são válidos.");
		        break;
		      case 429:
		        resposta.put("SITUACAO_DESCRICAO", "O usuário atingiu o limite de requisições");
		        break;
		      case 500:
		        resposta.put("SITUACAO_DESCRICAO", "Internal Server Error");
		        break;
			  default:
				  if(ok) {
				      resposta.put("SITUACAO_DESCRICAO", "OK");
				  }
				  else {
					  resposta.put("SITUACAO_DESCRICAO", "Erro desconhecido: " + rsp.responseCode);
				  }
		    }
		    
		    // Runs for every status so any bank error fields become ERRO_CODIGO and ERRO_MENSAGEM;
		    // its result is used only in the 207 case above.
		    checkErros(resposta);

		    resposta.put("SUCESSO", ok);
	    } catch(SSLProtocolException e) {
	    	// The handshake-size message gets an SSL configuration hint; other SSLProtocolException
	    	// messages are recorded as given.
	    	final String message = e.getMessage();
	    
	        // verifica se é a mensagem correspondente ao problema
	        if(message != null && message.contains("size of the handshake")) {
	          resposta.put("ERRO_MENSAGEM", "Problema na configuração SSL do Java. " + e.getLocalizedMessage());
	        }
	        else {
	          resposta.put("ERRO_MENSAGEM", e.getLocalizedMessage());
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	        resposta.put("ERRO_MENSAGEM", e.getLocalizedMessage());
	    }
	    return ok;
	}
	/**
	 * Copies flat reply fields to library keys, converting dates with getDate and amounts with
	 * getDouble.
	 */
	private void dadosBoleto(Map<String, Object> resposta) {
		if(resposta.containsKey("linhaDigitavel")) resposta.put("LINHA_DIGITAVEL", resposta.get("linhaDigitavel"));
		if(resposta.containsKey("codigoBarras")) resposta.put("CODIGO_BARRAS", resposta.get("codigoBarras"));
		if(resposta.containsKey("nossoNumero")) resposta.put("NOSSO_NUMERO", resposta.get("nossoNumero"));
		if(resposta.containsKey("seuNumero")) resposta.put("DOCUMENTO_NUMERO", resposta.get("seuNumero"));
		if(resposta.containsKey("qrCode")) resposta.put("PIX_QRCODE", resposta.get("qrCode"));
		if(resposta.containsKey("txid")) resposta.put("PIX_TXID", resposta.get("txid"));
		
		if(resposta.containsKey("dataMovimento")) resposta.put("DATA_OCORRENCIA", this.getDate(resposta, "dataMovimento", null));
		if(resposta.containsKey("dataPagamento")) resposta.put("DATA_PAGAMENTO", this.getDate(resposta, "dataPagamento", null));
		if(resposta.containsKey("valorLiquidado")) resposta.put("VALOR_RECEBIDO", this.getDouble(resposta, "valorLiquidado", null));
		if(resposta.containsKey("jurosLiquido")) resposta.put("JUROS_VALOR_LIQUIDO", this.getDouble(resposta, "jurosLiquido", null));
		if(resposta.containsKey("multaLiquida")) resposta.put("MULTA_ATRASO_VALOR", this.getDouble(resposta, "multaLiquida", null));
		if(resposta.containsKey("descontoLiquido")) resposta.put("DESCONTO_VALOR", this.getDouble(resposta, "descontoLiquido", null));
	}
	
	/**
	 * Prefixes the configured server URL to the relative path and logs the exchange when DEBUG is
	 * on.
	 */
	private HttpResponse callBancoInter(String url, String method, Map<String, String> headers, String content)
			throws Exception {
	    HttpResponse httpResponse;

	    String fullUrl = this.serverUrl + url;
	    
	    if(DEBUG) {
		    System.out.println("URL: " + fullUrl);
		    System.out.println(content);
	    }
	    httpResponse = this.httpRequest(fullUrl, method, headers, content);

	    if(DEBUG) {
		    System.out.println("HTTP STATUS CODE: " + httpResponse.responseCode);
		    System.out.println("HTTP CHARSET: " + httpResponse.charset);
		    System.out.println("HTTP TEXT:\n" + httpResponse.text);
		    System.out.println("HTTP ERRO:\n" + httpResponse.textErr);
		    System.out.println("HTTP TEXT: **FIM**");
	    }
	    
	    return httpResponse;
	}
	/**
	 * status becomes ERRO_CODIGO. title and detail replace message in ERRO_MENSAGEM, joined as
	 * "title - detail" when both exist, such as "Bad Request - x". Returns true when an error
	 * message was found, false when none was or a cast fails.
	 */
	private boolean checkErros(Map<String, Object> resposta) {
		boolean sucesso = false;
		try {
			if(resposta.containsKey("status")) {
				resposta.put("ERRO_CODIGO", String.valueOf(resposta.get("status")));
			}
			if(resposta.containsKey("message")) {
				resposta.put("ERRO_MENSAGEM", (String) resposta.get("message"));
			}
			String title = null;
			if(resposta.containsKey("title")) {
				title = (String) resposta.get("title");
			}
			String detail = null;
			if(resposta.containsKey("detail")) {
				detail = (String) resposta.get("detail");
			}
			if(title != null || detail != null) {
				resposta.put("ERRO_MENSAGEM", (title != null && detail != null) ? title + " - " + detail : (detail != null ? detail : title));
			}
			sucesso = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return sucesso && resposta.containsKey("ERRO_MENSAGEM");
	}
	
	/**
	 * Sends the content as UTF-8 through the certificate's socket factory. The boolean from
	 * execute is ignored; the status code decides success in the callers.
	 */
	@Override
	protected HttpResponse httpRequest(String url, String method, Map<String, String> headers, String content) throws Exception {
	    
	    HttpRequest httpRequest = new HttpRequest(url, method, headers, content == null ? null : content.getBytes("UTF-8"));
	    
	    if(DEBUG) System.out.println("envelope:\n" + content);
	    httpRequest.execute(cert.getSSLSocketFactory());
		
		return new HttpResponse(httpRequest.getStringResponse(), httpRequest.getStatus());
	}
	/**
	 * Expects a JSON reply whose pdf field holds Base64 content. The raw JSON goes into
	 * _PDF_RESPONSE and the decoded file path into ARQUIVO_PDF. It returns execute's result even
	 * when no pdf field is found.
	 */
	protected boolean httpRequestFile(String url, Map<String, String> headers, Map<String, Object> resultado) throws Exception {
	    
	    HttpRequest httpRequest = new HttpRequest(url, "GET", headers);
	    boolean ok = httpRequest.execute(cert.getSSLSocketFactory());
	    
	    String response = httpRequest.getStringResponse();
	    if(ok) {
	    	
		    TreeMap parsed = new TreeMap();
		    if(JsonUtils.jsonToMap(response, parsed)) {
		    	resultado.put("_PDF_RESPONSE", response);
		    	String pdf = getString(parsed, "pdf", null);
		    	if(!StrUtils.isNullOrEmpty(pdf)) {
				    File file = File.createTempFile("boleto_bancointer_", ".pdf");
				    byte[] pdfBytes = Base64.decode(pdf);
				    FileOutputStream out = new FileOutputStream(file);
				    try {
				    	out.write(pdfBytes);
				    } finally {
				    	// Closing in finally releases the stream even when the write fails.
				    	out.close();
				    }
	
				    resultado.put("ARQUIVO_PDF", file.getAbsolutePath());
				    // The temporary file is removed when the JVM exits, so a caller needing it
				    // longer must copy it.
				    file.deleteOnExit();
		    	}
		    }
		}
	    
		return ok;
	}	
	/**
	 * Codes not listed are returned unchanged, so "XYZ" stays "XYZ"; DM and DMI map to the same
	 * value.
	 */
	@Override
	protected String getTipoEspecie(String especie) {
		// converte a sigla da espécie do título para o código do banco; padrão "OUTROS"
		if(StrUtils.isNullOrEmpty(especie)) return "OUTROS";
		if("DMI".equalsIgnoreCase(especie) || "DM".equalsIgnoreCase(especie)) return "DUPLICATA_MERCANTIL_INDICACAO";
		if("DR".equalsIgnoreCase(especie)) return "DUPLICATA_RURAL";
		if("NP".equalsIgnoreCase(especie)) return "NOTA_PROMISSORIA";
		if("NPR".equalsIgnoreCase(especie)) return "NOTA_PROMISSORIA_RURAL";
		if("NS".equalsIgnoreCase(especie)) return "NOTA_SEGUROS";
		if("REC".equalsIgnoreCase(especie)) return "RECIBO";
		if("LC".equalsIgnoreCase(especie)) return "LETRA_CAMBIO";
		if("ND".equalsIgnoreCase(especie)) return "NOTA_DEBITO";
		if("DSI".equalsIgnoreCase(especie)) return "DUPLICATA_SERVICO_INDICACAO";
		if("BDP".equalsIgnoreCase(especie)) return "BOLETO_PROPOSTA";
		if("CC".equalsIgnoreCase(especie)) return "CARTAO_CREDITO";
		
		return especie;
	}
	/**
	 * Static, so all instances share one count of production calls made without a license.
	 */
	private static int _trialCount;

	/**
	 * In production without a license, each call adds one to the shared count and throws when the
	 * count modulo 15 is 2, 10 or 14, as on the 2nd, 10th, 14th and 17th calls; other calls return
	 * true.
	 */
	private boolean isTrial() throws L2LicenseException {
		if(this._isTrial)
		{
			this._isTrial = !Authorization.hasAuth("BOLETO-ONLINE", "BANCOINTER", "2026-08-13");
				if(this._isTrial && this.producao) {
					_trialCount++;
					switch(_trialCount % 15) {
					case 2:
						throw new L2LicenseException("A licença 'BOLETO-ONLINE: BANCOINTER' não foi localizada. Ela é necessária em produção.");
					case 10:
						throw new L2LicenseException("A licença 'BOLETO-ONLINE: BANCOINTER' não foi localizada.");
					case 14:
						throw new L2LicenseException("A licença 'BOLETO-ONLINE: BANCOINTER' não foi localizada. Ative a licença antes.");
					}
				}
			}
		return _isTrial;
	}
	
	/**
	 * Null until the first token request; afterwards it describes the most recent one.
	 */
	public Map<String, Object> getAuth() {
		return auth;
	}
}
