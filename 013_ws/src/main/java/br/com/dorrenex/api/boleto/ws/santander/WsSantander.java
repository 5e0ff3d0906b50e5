/*
 * Issues, changes, writes off and looks up boletos through a bank's JSON web service over HTTPS,
 * using a client certificate for TLS and an OAuth client-credentials bearer token. init must run
 * first: it reads the credentials and certificate, picks the production or sandbox base URL, and
 * then either checks or creates the workspace or fetches a token. Each operation builds a request
 * Map from uppercase input keys and sends it through callBancoSantander, which adds the headers,
 * parses the JSON reply into the result map and sets SUCESSO, SITUACAO_DESCRICAO and
 * ERRO_MENSAGEM. The dadosBoleto methods then copy the bank's field names into the uppercase keys
 * callers read. The token and its expiry are instance state shared by every request and renewed on
 * demand by getAuthorization.
 */
package br.com.dorrenex.api.boleto.ws.santander;

import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.HttpResponse;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertPEM;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLProtocolException;

/**
 * One instance holds one configured connection: the certificate, token, workspace and defaults
 * from init stay in fields across calls, so the token is reused until it nears expiry.
 */
public class WsSantander extends WsBase implements BancoWS {
	
	/**
	 * Gives the TLS socket factory for the token request and every API request, and feeds
	 * getInfos; only init sets it, so a request made before init has no certificate to use.
	 */
	private X509Cert cert;
	private String access_token;
	/**
	 * Starts at the epoch so that, together with the null token, the first isAccessTokenValid
	 * check always fails and forces a refresh.
	 */
	private Date    accessTokenExpiresDate = new Date(0);
	private String client_id;
	private String client_secret;
	/**
	 * Starts true; isTrial sets it to false once the authorization check passes and never sets it
	 * back, so after one success the check is not repeated.
	 */
	private boolean _isTrial=true;
	
	private final static String URL_PRODUCAO = "https://trust-open.api.santander.com.br/";
	private final static String URL_HOMOLOGACAO = "https://trust-sandbox.api.santander.com.br/";
	
	private String serverUrl; // será definida passando os parâmetros HOMOLOGACAO / PRODUÇÃO
	private Map<String,Object> auth; // Informações da autenticação. Será definida quando a autenticação for realizada
	/**
	 * Required by init; it is the path segment of the bank-slip calls in incluirBoleto,
	 * alterarBoleto and baixarBoleto and the id that createWorkspace looks up or creates.
	 */
	private String workspace_id;
	/** Se estiver em produção */
	private boolean producao;
	/** Se deve gerar o PDF do boleto na inclusão */
	private boolean gerarPdf;
	/**
	 * Default for the per-boleto BOLETO_GERAR_PIX flag; incluirBoleto lets boleto data override
	 * it.
	 */
	private boolean gerarPix;
	/**
	 * Default PIX key type and key; init requires both only when gerarPix is true, otherwise
	 * either may stay null.
	 */
	private String pixChaveTipo;
	private String pixChaveCodigo;
	/**
	 * Default covenant for alterarBoleto and baixarBoleto when the form has no CONVENIO_NUMERO,
	 * and the covenant code sent when createWorkspace makes a new workspace.
	 */
	private String convenioNumero;
	/** Respostas da consulta / criação de workspaces (WORKSPACE_CREATE) */
	private Map<String,Object> workspaces;
	
	/**
	 * Matches four bank aliases ignoring case; for example "033" and "33" both return true, while
	 * "0033" or "Santander S.A." return false.
	 */
	public static boolean isCompatible(String banco) {
		if ("Banco Santander".equalsIgnoreCase(banco)) return true;
		if ("Santander".equalsIgnoreCase(banco)) return true;
		if ("33".equalsIgnoreCase(banco)) return true;
		if ("033".equalsIgnoreCase(banco)) return true;
		return false;
	}

	/**
	 * Passes the bank code and short name to WsBase, which keeps the shared request helpers.
	 */
	public WsSantander() {
		super("033","Santander");
	}

	/**  
	 * Deve ser informado o CLIENT_ID (CHAVE DE CLIENTE), CLIENT_SECRET (SEGREDO DE CLIENTE) e WORKSPACE_ID, além de
	 * KEY (CHAVE PRIVADA em PEM) e CER (CERTIFICADO PÚBLICO em PEM) ou
	 * CERTIFICADO_PFX (CERTIFICADO DIGITAL PFX/P12) + CERTIFICADO_SENHA
	 */
	@Override
	public void init(boolean producao, Map<String, Object> dados, FlowExecutor flow) throws Exception {
		// Resolves the trial flag before anything else; the return value is ignored here, but a
		// passing check is cached in _isTrial for the later value limits.
		this.isTrial(); // verificar autorização
		this.producao=producao;
		this.client_id = getStringObg(dados, "client_id","O item 'CLIENT_ID' é obrigatório.");
		this.client_secret = getStringObg(dados, "client_secret","O item 'CLIENT_SECRET' é obrigatório.");
		//
		this.workspace_id = getStringObg(dados, "WORKSPACE_ID","O item 'WORKSPACE_ID' é obrigatório.");
		//
		this.serverUrl = producao ? URL_PRODUCAO:URL_HOMOLOGACAO;
		//
		if (dados.containsKey("KEY")) {
			String key=(String)dados.get("KEY");
			String cer=(String)dados.get("CER");
			this.cert = new X509CertPEM(key, cer,null);
		} else {
			String certificado_pfx = getStringObg(dados, "CERTIFICADO_PFX","O item 'CERTIFICADO_PFX' é obrigatório.");
			String certificado_senha = getStringObg(dados, "CERTIFICADO_SENHA","O item 'CERTIFICADO_SENHA' é obrigatório.");
			this.cert = new X509CertA1(certificado_pfx, certificado_senha);
		}
		// Reading the CPF/CNPJ forces the certificate to be parsed now, so a wrong format or
		// password fails init with an L2Exception instead of failing on the first request.
		try {
			this.cert.getCPFCNPJ(true);
		} catch(Exception e) {
			e.printStackTrace();
			throw new L2Exception("BOLETO SANTANDER: Falha ao tentar ler o certificado. Verifique o formato e a senha do arquivo.");
		}		
		this.convenioNumero = getString(dados,"CONVENIO_NUMERO",null);
		this.gerarPdf = getBoolean(dados,"BOLETO_GERAR_PDF",false);
		//
		this.gerarPix = getBoolean(dados, "BOLETO_GERAR_PIX", false);
		// When PIX is on by default the receiver key type and key are mandatory at init; otherwise
		// they are kept as optional defaults that a boleto can still use or replace.
		if (gerarPix) {
			this.pixChaveTipo = getStringObg2(dados, "PIX_RECEBEDOR_CHAVE_TIPO","Informe o tipo da chave PIX do recebedor.");
			this.pixChaveCodigo = getStringObg2(dados, "PIX_RECEBEDOR_CHAVE_CODIGO","Informe a chave PIX do recebedor.");
		} else {
			this.pixChaveTipo = getString(dados, "PIX_RECEBEDOR_CHAVE_TIPO",null);
			this.pixChaveCodigo = getString(dados, "PIX_RECEBEDOR_CHAVE_CODIGO",null);
		}
		//
		if (getBoolean(dados, "WORKSPACE_CREATE", false)) {
			this.createWorkspace(this.workspace_id, this.convenioNumero);
		} else {
			this.refreshAccessToken();
		}
	}
	
	/**
	 * Looks the workspace up with a GET and returns true at once when the reply's id equals the
	 * workspace_id field; otherwise POSTs a new BILLING workspace carrying one covenant. Every
	 * request and reply is stored in the workspaces map under LISTA, CRIACAO and LISTAGEM keys so
	 * getWorkspaces can show what happened.
	 */
	private boolean createWorkspace(String workspace_id, String convenio) {
		this.workspaces = new LinkedHashMap<String,Object>();
		Map<String,Object> lista=  new LinkedHashMap<String,Object>();
		boolean sucesso = this.callBancoSantander(String.format("collection_bill_management/v2/workspaces/%s",workspace_id), "GET", null, (String)null, lista);
		this.workspaces.put("LISTA", lista);
		this.workspaces.put("LISTA_RESPOSTA", lista.get("SERVIDOR_RESPOSTA"));
		this.workspaces.put("LISTA_SITUACAO", lista.get("HTTP_STATUS_CODE"));
		// A successful GET whose JSON cannot be parsed, or whose id differs from the field, falls
		// through to creation just like a failed GET.
		if (sucesso) {
			String lista_json = String.valueOf(lista.get("SERVIDOR_RESPOSTA"));
			Map<String,Object> workspace =  new LinkedHashMap<String,Object>();
			if (JsonUtils.jsonToMap(lista_json, workspace)) {
				if (this.workspace_id.equals(workspace.get("id"))) {
					// achou
					return true;
				}
			}
		}
		System.out.printf("Santander: workspace_id não encontrado ('%s'), criando um novo.\n",workspace_id);
		Map<String,Object> json = new LinkedHashMap<String,Object>();
		json.put("id", workspace_id);
		json.put("type", "BILLING"); // Categoria da finalidade do workspace. BILLING é o padrão para cobrança de títulos. 
		json.put("description", "Cobrança via Boleto"); // Breve descrição do workspace criado. Texto aberto.
		// The covenant list has a single entry, whose code is whatever init read from
		// CONVENIO_NUMERO.
		List<Object> convenios = new ArrayList<Object>();
		Map<String,Object> convenio_clausula = new LinkedHashMap<String,Object>();
		convenio_clausula.put("code", convenio);
		convenios.add(convenio_clausula);
		json.put("covenants", convenios);
		json.put("bankSlipBillingWebhookActive", false); 
		json.put("pixBillingWebhookActive", false); 
		Map<String,Object> resposta =  new LinkedHashMap<String,Object>();
		sucesso = this.callBancoSantander("collection_bill_management/v2/workspaces", "POST", null, JsonUtils.toJson(json), resposta);
		this.workspaces.put("CRIACAO",resposta);
		this.workspaces.put("CRIACAO_RESPOSTA", resposta.get("SERVIDOR_RESPOSTA"));
		this.workspaces.put("CRIACAO_SITUACAO", resposta.get("HTTP_STATUS_CODE"));
		if (sucesso) {
			System.out.printf("Santander: Workspace criado com sucesso ('%s').\n",workspace_id);
		} else {
			System.err.printf("Santander: Falha ao tentar criar o Workspace ('%s').\n",workspace_id);
			// Tentando listar os workspaces
			Map<String,Object> resposta_consulta=  new LinkedHashMap<String,Object>();
			this.callBancoSantander("collection_bill_management/v2/workspaces", "GET", null, (String)null, resposta_consulta);
			this.workspaces.put("LISTAGEM", resposta_consulta);
			this.workspaces.put("LISTAGEM_RESPOSTA", resposta_consulta.get("SERVIDOR_RESPOSTA"));
			this.workspaces.put("LISTAGEM_SITUACAO", resposta_consulta.get("HTTP_STATUS_CODE"));
			try {
				Map<String,Object> s=  new LinkedHashMap<String,Object>();
				if (JsonUtils.jsonToMap(String.valueOf(resposta_consulta.get("SERVIDOR_RESPOSTA")), s)) {
					List<String> ids = new ArrayList<String>();
					// Expects a content array of objects; each id goes through String.valueOf, so
					// an entry without id adds the text "null", and a wrong shape throws a cast
					// error that the catch prints.
					if (s.containsKey("content")) {
						List<Object> content = (List<Object>)s.get("content");
						for (Object o : content) {
							Map<String,Object> conteudo = (Map<String,Object>)o;
							ids.add(String.valueOf(conteudo.get("id")));
						}
						this.workspaces.put("LISTAGEM_IDS", ids);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sucesso;
	}
	
	/**
	 * Stays null unless init ran createWorkspace, that is, unless WORKSPACE_CREATE was true.
	 */
	public Map<String,Object> getWorkspaces() {
		return this.workspaces;
	}

	/**
	 * Recupera novo ACCESS TOKEN
	 * @return true em caso de sucesso.
	 * @throws Exception em caso de falha na requisição
	 */
	private boolean refreshAccessToken() throws Exception {
		// Sends client_id, client_secret and grant_type=client_credentials as a form-encoded POST
		// to the token path, over the certificate's TLS socket factory; r records the request and,
		// afterwards, the reply and status for getAuth.
		Map<String,String> headers = new LinkedHashMap<String,String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		Map<String,Object> form_data = new LinkedHashMap<String,Object>();
		form_data.put("client_id", this.client_id);
		form_data.put("client_secret", this.client_secret);
		form_data.put("grant_type", "client_credentials");
		Map<String,Object> r = this.newResponseMap();
		String path="auth/oauth/v2/token";
		String url=this.serverUrl+path;
		byte[] form_data_bytes = HttpRequest.wwwFormUrlEncoded(form_data);
		r.put("REQUISICAO_CONTEUDO",new String(form_data_bytes));
		r.put("REQUISICAO_URL",url);
		r.put("P_REQUISICAO_HEADERS",headers);
		this.auth= r; // Define a auhtenticação em caso de erro antes de tentar, para o usuário poder ao menos ver os erros e enviar para o suporte.
		HttpRequest http = new HttpRequest(url, "POST", headers, form_data_bytes);
		// The return value alone decides success; the body and status are recorded whether or not
		// it succeeded.
		boolean success = http.execute(this.cert.getSSLSocketFactory());
		String response = http.getStringResponse();
		r.put("SUCESSO",success);
		r.put("SERVIDOR_RESPOSTA",response);
		r.put("SERVIDOR_RESPOSTA_CODIGO",http.getStatus());
		// {"access_token":"sdadsasdasdasd.asdasdasdasdasd","expires_in":86400,"token_type":"bearer"}
		// access_token
		// token_type
		// expires_in
		if (success) {
			// Parses the token reply into a fresh map, so nothing from an earlier reply can leak
			// into the new token.
			Map<String,Object> m = new TreeMap<String,Object>();
			if (JsonUtils.jsonToMap(response, m)) {
				if (m.containsKey("access_token")) {
					this.setAccessToken((String)m.get("access_token"));
					// expires_in is in seconds; 86400 gives now plus 86,400,000 ms, minus 5,000
					// ms, so the token counts as expired 5 s early. A reply without expires_in
					// passes "null" to parseLong, which throws after the token was stored.
					long expires_in_seconds = Long.parseLong(String.valueOf(m.get("expires_in"))); // vem em segundos
					long data_expiracao_millis = System.currentTimeMillis() + (1000*expires_in_seconds);
					data_expiracao_millis-=5000; // reduz 5seg só por segurança.
					this.setAccessTokenExpiresDate(new Date(data_expiracao_millis));
					return true;
				}
			}
		} else {
			if (DEBUG) System.out.println("Banco Santander: Refresh token error: "+response);
			if (http.getException()!=null) {
				throw http.getException();
			}
		}
		// Also reached when the call succeeded but the JSON lacks access_token or does not parse.
		return false;
	}
	
	/**
	 * Inclui um boleto
	 * @param json o corpo do boleto
	 * @return o boleto incluído + o status da inclusão. 
	 * @throws L2Exception
	 */
	@Override
	public Map<String,Object> incluirBoleto(String json) throws L2Exception {
		// An empty form means dadosBoleto finds no per-boleto overrides, so PDF generation follows
		// the gerarPdf default and its fallbacks can only use the reply.
		return this.incluirBoleto(new TreeMap<String,Object>(),json);
	}
	
	/**
	 * Inclui um boleto
	 * @param boletoDados dados do boleto informados pelo usuário
	 * @param json o corpo do boleto
	 * @return o boleto incluído + o status da inclusão. 
	 * @throws L2Exception
	 */
	public Map<String,Object> incluirBoleto(Map<String,Object> boletoDados,String json) throws L2Exception {
		// POSTs the ready JSON to the workspace's bank_slips path and ignores the boolean result;
		// the caller reads SUCESSO and the error keys from the returned map, which dadosBoleto
		// then enriches using boletoDados as the form.
		Map<String,Object> resposta=  new LinkedHashMap<String,Object>();
		this.callBancoSantander(String.format("collection_bill_management/v2/workspaces/%s/bank_slips",this.workspace_id), "POST", null, json,resposta);
		this.dadosBoleto(boletoDados,resposta);
		return resposta;
	}
	
	/**
	 * Inclui automaticamente o boleto por meio de um MAP com os dados do boleto.
	 * @param boletoDados dados do boleto
	 * @return Map contendo a resposta 
	 * @throws L2Exception 
	 */
	@Override
	public Map<String,Object> incluirBoleto(Map<String,Object> boletoDados) throws L2Exception {
		// The trial limit applies only in production: a VALOR_BOLETO of 10.01 is rejected, 10.00
		// passes, and a missing value is not checked here.
		if (this.producao) {
			if (this.isTrial()) {
				Double valor = this.getDouble(boletoDados,"VALOR_BOLETO",null);
				if (valor!=null) {
					if (valor>10.00) {
						throw new L2Exception("A versão TRIAL do SANTANDER (WS) só pode gerar boletos de até R$ 10,00.");
					}
				}
			}
		}
		Map<String,Object> m= new LinkedHashMap<String,Object>();
		m.put("environment", producao ? "PRODUCAO":"TESTE");
		// Production sends the current milliseconds as a number and test mode sends a string with
		// a TST prefix, so two calls in the same millisecond get the same value.
		m.put("nsuCode", this.producao ? System.currentTimeMillis() : "TST"+System.currentTimeMillis()); // Número de identificação única do título.
		m.put("nsuDate", DateUtils.format(new Date(),"yyyy-MM-dd")); // Data atual. 
		// The covenant comes only from the boleto data; the convenioNumero default from init is
		// not used when issuing.
		m.put("covenantCode", boletoDados.get("CONVENIO_NUMERO"));
		m.put("bankNumber", boletoDados.get("NOSSO_NUMERO")); // Nosso número.
		m.put("clientNumber", boletoDados.get("DOCUMENTO_NUMERO"));
		// formatDate gives null for a missing or unparsable date, so dueDate and issueDate are
		// still sent, with a null value.
		m.put("dueDate", this.formatDate(boletoDados,"DATA_VENCIMENTO"));
		m.put("issueDate", this.formatDate(boletoDados,"DATA_EMISSAO"));
		// addMoeda always adds the key; a missing VALOR_BOLETO is sent as 0.00.
		this.addMoeda(m, "nominalValue", boletoDados, "VALOR_BOLETO");
		Map<String,Object> payer = new LinkedHashMap<String,Object>();
		String payerDocument = this.getString(boletoDados, "PAGADOR_DOCUMENTO","");
		payer.put("name", boletoDados.get("PAGADOR_NOME"));
		// Only digits are counted, so punctuation does not matter: 11 gives CPF, 14 gives CNPJ.
		payer.put("documentType",StrUtils.somenteNumeros(payerDocument).length()>11 ? "CNPJ":"CPF");
		// The document is sent as given, punctuation included; only the type choice above strips
		// it.
		payer.put("documentNumber", payerDocument);
		// Joins street, number and complement with ", ": "Rua A", "10" and "Sala 2" give "Rua A,
		// 10, Sala 2"; each part is added only when its key exists.
		String endereco = getString(boletoDados, "PAGADOR_LOGRADOURO", "");
		if (boletoDados.containsKey("PAGADOR_NUMERO")) endereco+=", "+this.getString(boletoDados, "PAGADOR_NUMERO","");
		if (boletoDados.containsKey("PAGADOR_COMPLEMENTO")) endereco+=", "+boletoDados.get("PAGADOR_COMPLEMENTO");
		payer.put("address", endereco);
		payer.put("neighborhood", boletoDados.get("PAGADOR_BAIRRO"));
		payer.put("city", boletoDados.get("PAGADOR_MUNICIPIO"));
		payer.put("state", boletoDados.get("PAGADOR_UF"));
		// Keeps only digits and inserts the hyphen when exactly 8 remain: "01310100" becomes
		// "01310-100"; other lengths are sent as bare digits.
		String pagador_cep = StrUtils.somenteNumeros(this.getString(boletoDados, "PAGADOR_CEP",null));
		if (!StrUtils.isNullOrEmpty(pagador_cep)) {
			if (pagador_cep.length()==8) {// Adicionar o separador ao CEP
				pagador_cep=pagador_cep.substring(0,5)+"-"+pagador_cep.substring(5);
			}
		}
		payer.put("zipCode", pagador_cep);
		m.put("payer", payer);
		// beneficiary (Pode ser enviado se o cadastro do beneficiário no sistema do Santander for diferente do informado campo da agencia / conta).
		if (boletoDados.containsKey("BENEFICIARIO_NOME")) {
			Map<String,Object> beneficiary = new LinkedHashMap<String,Object>();
			String beneficiaryDocument = this.getString(boletoDados, "BENEFICIARIO_DOCUMENTO","");
			beneficiary.put("name", boletoDados.get("BENEFICIARIO_NOME"));
			beneficiary.put("documentType",StrUtils.somenteNumeros(beneficiaryDocument).length()>11 ? "CNPJ":"CPF");
			beneficiary.put("documentNumber", beneficiaryDocument);
			m.put("beneficiary", beneficiary);
		}
		// Abbreviations go through getTipoEspecie; with no DOCUMENTO_ESPECIE the kind is OUTROS.
		m.put("documentKind", this.getTipoEspecie(this.getString(boletoDados, "DOCUMENTO_ESPECIE","OUTROS")));
		// A discount needs both a limit date and a value; a fixed-value type is always sent, and
		// addDataOpcional leaves out limitDate if the date does not parse.
		if (boletoDados.containsKey("DESCONTO_DATA_LIMITE") && boletoDados.containsKey("DESCONTO_VALOR")) {
			Map<String,Object> discount = new LinkedHashMap<String,Object>();
			discount.put("type", "VALOR_DATA_FIXA"); // PERCENTUAL_DATA_FIXA ou VALOR_DATA_FIXA
			Map<String,Object> discountOne = new LinkedHashMap<String,Object>();
			this.addMoeda(discountOne, "value", boletoDados, "DESCONTO_VALOR");
			this.addDataOpcional(discountOne, "limitDate", boletoDados, "DESCONTO_DATA_LIMITE");
			discount.put("discountOne", discountOne);
			m.put("discount", discount);
		}
		// Fine and interest are sent only when above zero, formatted with two decimals and a dot,
		// so 2 becomes "2.00" and 0.333 becomes "0.33".
		Double finePercentage = this.getDouble(boletoDados, "MULTA_ATRASO_PERCENTUAL", 0.0);
		if (finePercentage>0) {
			m.put("finePercentage", this.formatPercent(finePercentage)); // Multa em percentual para pagamento em atraso.
		}
		Double interestPercentage = this.getDouble(boletoDados, "JUROS_PERCENTUAL_MENSAL", 0.0);
		if (interestPercentage>0) {
			m.put("interestPercentage", this.formatPercent(interestPercentage)); // Juros em percentual para pagamento em atraso.
		}
		// A positive number of calendar days selects DIAS_CORRIDOS and copies the count; zero, a
		// negative number or a missing value selects SEM_PROTESTO.
		Integer protestDays = this.getInt(boletoDados, "PROTESTO_DIAS_CORRIDOS");
		if (protestDays!=null && protestDays>0) {
			m.put("protestType", "DIAS_CORRIDOS"); // SEM_PROTESTO, DIAS_CORRIDOS ou DIAS_UTEIS
			this.addInteiroOpcional(m, "protestQuantityDays", boletoDados, "PROTESTO_DIAS_CORRIDOS");
		} else {
			m.put("protestType", "SEM_PROTESTO");
		}
		// The write-off days are the whole days from due date to payment limit, floored at 60: a
		// limit 90 days after the due date gives 90, one 30 days after gives 60, and a missing
		// date keeps 60.
		int writeOffQuantityDays = 60;
		Date dataVencimento = DateUtils.getDate(boletoDados.get("DATA_VENCIMENTO"));
		Date dataPagamentoLimite = DateUtils.getDate(boletoDados.get("PAGAMENTO_DATA_LIMITE"));
		if (dataPagamentoLimite!=null && dataVencimento!=null) {
			// Por enquanto tem esse padrão:
			//Quantidade mínima de dias a serem considerados para baixa/devolução de um boleto
			//Não é permitido um valor inferior a 60 dias.
			writeOffQuantityDays=(int)Math.max((dataPagamentoLimite.getTime() - dataVencimento.getTime())/86400000L, 60);
		} 
		m.put("writeOffQuantityDays", writeOffQuantityDays);
		m.put("paymentType", "REGISTRO"); // REGISTRO ou DIVERGENTE
		// Messages keep this order: INSTRUCAO_COBRANCA1, INSTRUCAO_COBRANCA2, then each line of
		// INSTRUCOES split on newline.
		List<Object> messages = new ArrayList<Object>();
		if (boletoDados.containsKey("INSTRUCAO_COBRANCA1")) messages.add(String.valueOf(boletoDados.get("INSTRUCAO_COBRANCA1")));
		if (boletoDados.containsKey("INSTRUCAO_COBRANCA2")) messages.add(String.valueOf(boletoDados.get("INSTRUCAO_COBRANCA2")));
		String instrucoes = this.getString(boletoDados,"INSTRUCOES",null);
		if (!StrUtils.isNullOrEmpty(instrucoes)) {
			String[] linhas = instrucoes.split("\n");
			for (String linha : linhas) {
				messages.add(linha);
			}
		}
		//
		boolean boleto_gerar_pix = this.getBoolean(boletoDados, "BOLETO_GERAR_PIX", gerarPix);
		if (boleto_gerar_pix) {
			String pix_recebedor_chave_tipo;
			if (StrUtils.isNullOrEmpty(this.pixChaveTipo)) {
				pix_recebedor_chave_tipo = this.getStringObg(boletoDados, "PIX_RECEBEDOR_CHAVE_TIPO", String.format("O parâmetro '%s' deve ser informado. O tipo de chave PIX deve ser informado (CPF, CNPJ, CELULAR, EMAIL ou EVP).","PIX_RECEBEDOR_CHAVE_TIPO"));
			} else {
				pix_recebedor_chave_tipo = this.getString(boletoDados,"PIX_RECEBEDOR_CHAVE_TIPO",this.pixChaveTipo);
			}
			String pix_recebedor_chave_codigo;
			if (StrUtils.isNullOrEmpty(this.pixChaveCodigo)) {
				pix_recebedor_chave_codigo = this.getStringObg(boletoDados, "PIX_RECEBEDOR_CHAVE_CODIGO", String.format("O parâmetro '%s' deve ser informado. A chave PIX vinculada a conta de cobrança de boleto deve ser informada.","PIX_RECEBEDOR_CHAVE_CODIGO"));		
			} else {
				pix_recebedor_chave_codigo = this.getString(boletoDados,"PIX_RECEBEDOR_CHAVE_CODIGO",this.pixChaveCodigo);		
			}
			Map<String,Object> key = new LinkedHashMap<String,Object>();
			key.put("type",pix_recebedor_chave_tipo);
			key.put("dictKey", pix_recebedor_chave_codigo);
			m.put("key", key);
		}
		m.put("messages", messages);
		// Serializes the request and hands the same boletoDados on, so dadosBoleto later reads the
		// PDF flag and fallback numbers from the caller's data.
		return this.incluirBoleto(boletoDados, JsonUtils.toJson(m));
	}
	
	/**
	 * Replaces the default locale's symbols with a dot decimal separator, so output is the same on
	 * any machine; pattern 0.00 always prints two decimals, with DecimalFormat's default half-even
	 * rounding.
	 */
	private String formatPercent(Double percent) {
		String pattern = "0.00";
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols newSymbol = new DecimalFormatSymbols();
		newSymbol.setDecimalSeparator('.');
		newSymbol.setGroupingSeparator(' ');
		df.setDecimalFormatSymbols(newSymbol);
		df.applyPattern(pattern);
		return df.format(percent);
	}


	/**
	 * Maps the settlement reply's status text onto BOLETO_SITUACAO, keeping unknown values as they
	 * are. It sums every settlementData and writeOffData entry that has both a date and a value
	 * and keeps the latest date: 50.00 on day 5 plus 30.00 on day 9 give VALOR_RECEBIDO 80.0 and
	 * DATA_PAGAMENTO day 9. With no entries the result is 0.0 and null.
	 */
	private void dadosBaixaBoleto(Map<String,Object> form, Map<String,Object> boleto) throws L2Exception {
		String situacao = this.getString(form, "status",null);
		if (situacao!=null) {
			if ("Ativo".equalsIgnoreCase(situacao)) {
				situacao="EM ABERTO";
			} else if ("Baixado".equalsIgnoreCase(situacao)) {
				situacao="BAIXADO";
			} else if ("Liquidado".equalsIgnoreCase(situacao) || "Liquidado parcialmente".equalsIgnoreCase(situacao))  {
				situacao="LIQUIDADO";
			}
			boleto.put("BOLETO_SITUACAO", situacao);
		}
		Double valor=0.0;
		Date datapagamento=null;
		if (form.containsKey("settlementData") && form.get("settlementData") instanceof List) {
			for (Map<String,Object> linha : (List<Map<String,Object>>)form.get("settlementData")) {
				Date dataliquidacao = this.getDate(linha, "settlementDate", null);
				Double valorliquidado = this.getDouble(linha, "settlementValue", null);
				if (dataliquidacao!=null && valorliquidado!=null) {
					if (datapagamento==null || dataliquidacao.after(datapagamento)) {
						datapagamento=dataliquidacao;
					}
					valor+=valorliquidado;
				}
			}
		}
		if (form.containsKey("writeOffData") && form.get("writeOffData") instanceof List) {
			for (Map<String,Object> linha : (List<Map<String,Object>>)form.get("writeOffData")) {
				Date dataliquidacao = this.getDate(linha, "writeOffDate", null);
				Double valorliquidado = this.getDouble(linha, "writeOffValue", null);
				if (dataliquidacao!=null && valorliquidado!=null) {
					if (datapagamento==null || dataliquidacao.after(datapagamento)) {
						datapagamento=dataliquidacao;
					}
					valor+=valorliquidado;
				}
			}
		}
		boleto.put("DATA_PAGAMENTO", datapagamento);
		boleto.put("VALOR_RECEBIDO", valor);
	}
	
	/**
	 * Copies the bank's camelCase fields of the reply into the uppercase keys, applies the trial
	 * limit and, when asked, requests and downloads the PDF; form holds the caller's data and
	 * overrides, boleto is the reply map that is changed in place.
	 */
	private void dadosBoleto(Map<String,Object> form, Map<String,Object> boleto) throws L2Exception {
		if (this.isNotEmpty(boleto, "barcode")) {
			boleto.put("CODIGO_BARRAS", boleto.get("barcode"));
		}
		if (this.isNotEmpty(boleto, "digitableLine")) {
			boleto.put("LINHA_DIGITAVEL", boleto.get("digitableLine"));
		}
		if (this.isNotEmpty(boleto, "txId")) {
			boleto.put("PIX_TXID", this.getString(boleto, "txId", null));
		}
		if (this.isNotEmpty(boleto, "qrCodePix")) {
			boleto.put("PIX_QRCODE", this.getString(boleto, "qrCodePix", null));
		}
		if (boleto.containsKey("bankNumber")) {
			boleto.put("NOSSO_NUMERO", boleto.get("bankNumber"));
		}
		if (boleto.containsKey("clientNumber")) {
			boleto.put("DOCUMENTO_NUMERO", boleto.get("clientNumber"));
		}
		if (this.isNotEmpty(boleto, "nominalValue")) {
			boleto.put("VALOR_BOLETO", boleto.get("nominalValue"));
		}
		if (this.isNotEmpty(boleto, "issueDate")) {
			boleto.put("DATA_EMISSAO", DateUtils.getDate(boleto.get("issueDate")));
		}
		if (this.isNotEmpty(boleto, "dueDate")) {
			boleto.put("DATA_VENCIMENTO", DateUtils.getDate(boleto.get("dueDate")));
		}
		if (boleto.containsKey("status")) {
			String status = this.getString(boleto, "status",null);
			this.definirSituacaoCobranca(boleto, status);
		}
		if (boleto.containsKey("payer")) {
			Map<String,Object> pagador = (Map<String,Object>)boleto.get("payer");
			if (pagador.containsKey("documentNumber")) {
				boleto.put("PAGADOR_DOCUMENTO", pagador.get("documentNumber"));
			}
		}
		String convenio = null;
		String nossoNumero = null;
		// The trial limit here checks VALOR_BOLETO as just copied from the reply's nominalValue,
		// and only in production.
		if (this.isTrial()) {
			Double valor = this.getDouble(boleto, "VALOR_BOLETO",null);
			if (this.producao && valor!=null && valor>10.0) {
				throw new L2Exception("A versão TRIAL de Boleto (Santander) via WebService só pode processar boletos de até R$ 10,00.");
			}
		}
		// The form's BOLETO_GERAR_PDF overrides the init default. The bill code is the digitable
		// line digits from the reply, then from the form, and last "nossoNumero.convenio" from the
		// form, so 123 and 456 give "123.456".
		boolean boleto_gerar_pdf=this.getBoolean(form, "BOLETO_GERAR_PDF",this.gerarPdf);
		if (boleto_gerar_pdf) {
			String code = StrUtils.somenteNumeros(this.getString(boleto, "LINHA_DIGITAVEL",null));
			if (StrUtils.isNullOrEmpty(code)) {
				code = StrUtils.somenteNumeros(this.getString(form, "LINHA_DIGITAVEL",null));
				if (StrUtils.isNullOrEmpty(code)) {
					// Tentando novamente com outras informações para formar o ## BillCode ##
					convenio = this.getString(form, "CONVENIO_NUMERO",null);
					nossoNumero = this.getString(form, "NOSSO_NUMERO",null);
					if (!StrUtils.isNullOrEmpty(convenio) && !StrUtils.isNullOrEmpty(nossoNumero)) {
						code = String.format("%s.%s",nossoNumero,convenio);
					}
				}
			}
			// The payer document in the reply wins over the form's; with no document or no code,
			// no PDF request is made.
			Object document = boleto.containsKey("PAGADOR_DOCUMENTO") ? boleto.get("PAGADOR_DOCUMENTO") : form.get("PAGADOR_DOCUMENTO"); 
			if (!StrUtils.isNullOrEmpty(code) && document != null) {
				try {
					// setupHeaders(null) builds the bearer headers; the request, reply and headers
					// are kept under _PDF_ keys for diagnosis, and only an OK reply whose JSON
					// parses leads to the download of its link.
					Map<String,String> headers = this.setupHeaders(null);
					String body = String.format("{\"payerDocumentNumber\": \"%s\"}",document);// Payer Document Number
					String urlpath=String.format("collection_bill_management/v2/bills/%s/bank_slips",code);
					HttpResponse response = this.callBancoSantander(urlpath, "POST", headers, body);
					boleto.put("_PDF_REQUEST1_URL",serverUrl+urlpath);
					boleto.put("_PDF_REQUEST1_TEXT",body);
					boleto.put("_PDF_RESPONSE1_TEXT",response.text);
					boleto.put("_PDF_RESPONSE1_CODE",response.responseCode);
					boleto.put("_PDF_RESPONSE1_HEADERS",response.getHeaders());
					boleto.put("PDF_REQUISICAO1", response.isOK());
					//
					Map<String,Object> json = new TreeMap<String,Object>();
					if (response.isOK() && JsonUtils.jsonToMap(response.text, json)) {
						this.httpRequestFile(String.valueOf(json.get("link")), boleto);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Compares ignoring case and maps the three known states; any other value, null included, is
	 * stored unchanged.
	 */
	private void definirSituacaoCobranca(Map<String,Object> boleto, String situacao) {
		if ("ATIVO".equalsIgnoreCase(situacao)) {
			boleto.put("BOLETO_SITUACAO", "EM ABERTO");
		} else if ("BAIXADO".equalsIgnoreCase(situacao)) {
			boleto.put("BOLETO_SITUACAO", "BAIXADO");
		} else if ("LIQUIDADO".equalsIgnoreCase(situacao) || "LIQUIDADO PARCIALMENTE".equalsIgnoreCase(situacao))  {
			boleto.put("BOLETO_SITUACAO", "LIQUIDADO");
		} else {
			boleto.put("BOLETO_SITUACAO", situacao);
		}
	}

	/**
	 * Copies an optional integer: null or blank adds nothing, " 15 " adds 15, a Number is
	 * truncated by intValue, a non-numeric string throws NumberFormatException, and any other type
	 * adds the key with null.
	 */
	private void addInteiroOpcional(Map<String,Object> m,String santander, Map<String, Object> boleto,String input) {
		Object o = boleto.get(input);
		if (o==null) return;
		Integer v = null;
		if (o instanceof String) {
			String s = ((String)o).trim();
			if (s.length()==0) return;
			v = Integer.parseInt(s);
		} else if (o instanceof Number) {
			v = ((Number)o).intValue();
		}
		m.put(santander, v);
	}
	
	/**
	 * Adds the date as yyyy-MM-dd only when getDate can read it; otherwise the key is left out.
	 */
	private void addDataOpcional(Map<String,Object> m,String name, Map<String, Object> boleto,String input) {
		Date date = this.getDate(boleto, input, null);
		if (date==null) return;
		m.put(name, DateUtils.format(date,"yyyy-MM-dd"));
	}

	/**
	 * Always adds the key, sending 0.00 when the input is missing.
	 */
	private void addMoeda(Map<String,Object> m,String santander, Map<String, Object> boleto,String input) {
		m.put(santander, getMoeda(boleto, input,new Double(0.00)));
	}
	/**
	 * Same conversion as addMoeda, but a result of exactly "0.00" adds nothing.
	 */
	private void addMoedaOpcional(Map<String,Object> m,String santander, Map<String, Object> boleto,String input) {
		String moeda = getMoeda(boleto, input,new Double(0.00));
		if ("0.00".equals(moeda)) return;
		m.put(santander, moeda);
	}
	
	/**
	 * Turns the base class's grouped, comma-decimal text into a plain dot decimal by dropping dots
	 * and then turning commas into dots: "1.234,56" becomes "1234.56". Swapping the two steps
	 * would delete the decimal point.
	 */
	@Override
	protected String getMoeda(Map d, String param, Double valor) {
		String moeda = super.getMoeda(d, param, valor);
		moeda=moeda.replace(".", "");
		moeda=moeda.replaceAll(",", ".");
		return moeda;
	}

	/**
	 * Accepts any value DateUtils.getDate can read and returns yyyy-MM-dd, or null when the value
	 * is missing or unreadable.
	 */
	private Object formatDate(Map<String,Object> boletoDados, String input) {
		Object o = boletoDados.get(input);
		if (o==null) return null;
		Date date = DateUtils.getDate(o);
		if (date==null) return null;
		return DateUtils.format(date,"yyyy-MM-dd");
	}


	/**
	 * Atualiza um boleto
	 * @throws L2Exception 
	 */
	@Override
	public Map<String,Object> alterarBoleto(Map<String,Object> form) throws L2Exception {
		// Sends a PATCH with the covenant (form value, else the init default, else an error), the
		// required nosso número, and either a new due date or a new value. When both are given
		// only dueDate is sent; VALOR_BOLETO is passed raw, without getMoeda formatting. The reply
		// serves as both form and result for dadosBoleto.
		Map<String,Object> m= new LinkedHashMap<String,Object>();
		if (StrUtils.isNullOrEmpty(this.convenioNumero)) {
			m.put("covenantCode",this.getStringObg2(form, "CONVENIO_NUMERO","O número de convênio deve ser informado."));
		} else {
			m.put("covenantCode",this.getString(form, "CONVENIO_NUMERO", this.convenioNumero));
		}
		m.put("bankNumber",this.getStringObg2(form, "NOSSO_NUMERO","Nosso número do boleto."));
		if (form.containsKey("DATA_VENCIMENTO")) {
			m.put("dueDate",this.formatDate(form, "DATA_VENCIMENTO"));
		} else {
			if (form.containsKey("VALOR_BOLETO")) {
				m.put("nominalValue",form.get("VALOR_BOLETO"));
			} else {
				throw new L2Exception(String.format("Operação não suportada. Informe a data de vencimento ('%s') ou o valor do boleto ('%s')","DATA_VENCIMENTO","VALOR_BOLETO"));
			}
		}
		Map<String,Object> resposta=  new LinkedHashMap<String,Object>();
		this.patchBancoSantander(String.format("collection_bill_management/v2/workspaces/%s/bank_slips",this.workspace_id), m , resposta);
		this.dadosBoleto(resposta,resposta);
		return resposta;
	}

	/**
	 * Baixa um boleto
	 * @throws L2Exception 
	 */
	@Override
	public Map<String,Object> baixarBoleto(Map<String,Object> form) throws L2Exception {
		// Same covenant and nosso número rules as alterarBoleto, plus the BAIXAR operation, sent
		// by PATCH to the same bank_slips path.
		Map<String,Object> m= new LinkedHashMap<String,Object>();
		if (StrUtils.isNullOrEmpty(this.convenioNumero)) {
			m.put("covenantCode",this.getStringObg2(form, "CONVENIO_NUMERO","O número de convênio deve ser informado."));
		} else {
			m.put("covenantCode",this.getString(form, "CONVENIO_NUMERO", this.convenioNumero));
		}
		m.put("bankNumber",this.getStringObg2(form, "NOSSO_NUMERO","Nosso número do boleto."));
		m.put("operation","BAIXAR");
		Map<String,Object> resposta=  new LinkedHashMap<String,Object>();
		this.patchBancoSantander(String.format("collection_bill_management/v2/workspaces/%s/bank_slips",this.workspace_id), m , resposta);
		this.dadosBoleto(resposta,resposta);
		return resposta;
	}

	/**
	 * Consulta um boleto (junto com a situação de pagamento)
	 * @throws L2Exception
	 */
	@Override
	public Map<String,Object> consultarBoleto(Map<String,Object> form) throws L2Exception {
		// Makes two GETs: one by covenant and nosso número for the boleto's data, and one by
		// "convenio.nossonumero" for settlement entries. The first reply becomes the result;
		// dadosBaixaBoleto then overwrites BOLETO_SITUACAO and the payment totals from the second,
		// which is also kept whole under RESPOSTA_BAIXA.
		String convenio = this.getStringObg2(form,"CONVENIO_NUMERO","O número de convênio deve ser informado.");
		String nossonumero = this.getStringObg2(form, "NOSSO_NUMERO", "O nosso número deve ser informado.");
		String urlpath=String.format("collection_bill_management/v2/bills?beneficiaryCode=%s&bankNumber=%s",convenio,nossonumero);
		Map<String,Object> boleto=  new LinkedHashMap<String,Object>();
		this.callBancoSantander(urlpath, "GET", null, (String)null,boleto);
		this.dadosBoleto(form,boleto);
		String urlPath2 = String.format("collection_bill_management/v2/bills/%s.%s?tipoConsulta=settlement",convenio,nossonumero);
		Map<String,Object> baixa =  new LinkedHashMap<String,Object>();
		this.callBancoSantander(urlPath2, "GET", null, (String)null,baixa);
		this.dadosBaixaBoleto(baixa,boleto); // Apenas na baixa que vem o valor, precisa somar todas as linhas informado!
		boleto.put("RESPOSTA_BAIXA", baixa);
		return boleto;
	}

	/**
	 * Reuses a valid token, otherwise refreshes it once; a refresh that returns false becomes an
	 * L2Exception, and a refresh exception propagates to the caller.
	 */
	private String getAuthorization() throws Exception {
		if (this.isAccessTokenValid()==false) {
			if (refreshAccessToken()) {
				return "Bearer " + this.access_token;
			} else {
				throw new L2Exception("Falha na autenticação junto ao banco Santander. Verifique os dados de acesso.");
			}
		} 
		return "Bearer " + this.access_token;
	}

	/**
	 * A token counts as valid only while it is non-null and its stored expiry, already set 5 s
	 * early, is still in the future.
	 */
	private boolean isAccessTokenValid() {
		if (this.access_token==null) return false;
		return accessTokenExpiresDate.after(new Date());
	}

	private void setAccessToken(String access_token) {
		this.access_token=access_token;
	}

	private void setAccessTokenExpiresDate(Date date) {
		this.accessTokenExpiresDate=date;
	}

	/**
	 * Add default headers when the parameter headers is null
	 * @param headers
	 * @return
	 * @throws Exception
	 */
	private Map<String,String> setupHeaders(Map<String,String> headers) throws Exception {
		// Only a null argument gets the full default set, and building it may trigger a token
		// refresh; a caller-supplied map gets just a Content-Type when it lacks one, and no
		// Authorization is added to it.
		if (headers == null) {
			headers = new LinkedHashMap<String,String>();
			headers.put("Authorization", this.getAuthorization());
			headers.put("X-Application-Key", this.client_id); // obrigatório pela API do banco Santander
			headers.put("Content-Type", "application/json");
			headers.put("Accept", "*/*");
		}
		if (!headers.containsKey("Content-Type")) {
			headers.put("Content-Type", "application/json");
		}
		return headers;
	}
	
	/**
	 * A null body sends a PATCH with no content; otherwise the map is serialized with
	 * toJson(boleto, true).
	 */
	private void patchBancoSantander(String path, Map<String, Object> boleto,Map<String,Object> resposta) {
		String buffer=boleto==null? null:JsonUtils.toJson(boleto,true);
		this.callBancoSantander(path, "PATCH", null,buffer,resposta);
	}

	/**
	 * Call the Santander API!
	 * @param path The path (URL) of that call (how to CALL).
	 * @param method The HTTP method.
	 * @param headers The HTTP headers.
	 * @param buffer Request content.
	 * @param resposta The result map.
	 * @return true if the final HTTP status code is between 200 and 299. The response is filled in the last parameter (a Map). 
	 */
	private boolean callBancoSantander(String path,String method, Map<String,String> headers,String buffer, Map<String,Object> resposta) {
		// The body is parsed into resposta before the status switch, so dadosBoleto and checkErros
		// can see the bank's fields. 400 and 422 replies parse the error text when there is one. A
		// 403 throws inside the try, so the catch records ERRO_MENSAGEM, SUCESSO is not set and
		// the method returns false.
		boolean success=false;
		try {
			headers = this.setupHeaders(headers);
			if (DEBUG) System.out.println(buffer);
			//#
			resposta.put("API_VERSAO","3.7.44");
			resposta.put("API_DATA_COMPILACAO","2026-08-13");
			resposta.put("JAVA_VERSION",getJavaVersao());
			//#
			resposta.put("HTTP_REQUISICAO",buffer);
			resposta.put("HTTP_URL",serverUrl+path);
			resposta.put("HTTP_METODO",method);
			HttpResponse response = this.callBancoSantander(path,method,headers,buffer);
			resposta.put("SERVIDOR_RESPOSTA",response.text);
			resposta.put("HTTP_STATUS_CODE",response.responseCode);
			//
			if (response.responseCode == 400 || response.responseCode == 422) {
				JsonUtils.jsonToMap( response.textErr==null ? response.text : response.textErr, resposta);
			} else if (response.responseCode == 403){
				throw new L2Exception("Acesso não autorizado (403).");
			} else {
				if (response.responseCode>=200 && response.responseCode<=299) {
					if (!StrUtils.isNullOrEmpty(response.text)) {
						JsonUtils.jsonToMap(response.text, resposta);
					}
				}
			}
			// Success starts as any 2xx status; only a 207 can change it afterwards.
			success = response.responseCode>=200 && response.responseCode<=299;
			switch(response.responseCode) {
				case 200: // (OK) Requisição realizada com sucesso
				case 201: // (Criado) Novo recurso foi criado de acordo com a última solicitação
				case 202: // (Aceito) Requisição aceita, mas não há ou ainda não existe conteúdo 
					// The single-argument dadosBoleto maps another set of field names; when there
					// is an items list, each element is mapped the same way and the list is
					// exposed as ITENS.
					this.dadosBoleto(resposta);
					if (resposta.containsKey("items")) { // Provavelmente é uma consulta
						List<Object> list = (List<Object>)resposta.get("items");
						for (Object object : list) {
							Map<String,Object> map = (Map<String,Object>)object;
							this.dadosBoleto(map);
						}
						resposta.put("ITENS", list);
					}
					resposta.put("SITUACAO_DESCRICAO", "OK");
					break;
				case 207: // (Multistatus) Requisição válida, mas alguns problemas foram encontrados
					// A 207 counts as success only when checkErros finds no error message in the
					// reply.
					success = !this.checkErros(resposta);
					if (success) {
						resposta.put("SITUACAO_DESCRICAO", "OK");
					} else {
						resposta.put("SITUACAO_DESCRICAO", "Resposta de erro.");
					}
					break;
				case 400: // (Requisição incorreta) Requisição inválida; o cliente falhou; a mensagem de resposta indica o problema
					resposta.put("SITUACAO_DESCRICAO", "A requisição é inválida, dados inválidos.");
					break;
				case 401: // (Não autorizado) A autenticação do cliente falhou
					resposta.put("SITUACAO_DESCRICAO", "Os dados de acesso (usuário / senha) NÃO são válidos.");
					break;
				case 403: // (Acesso recusado) O acesso à API não está ativo ou foi bloqueado para o cliente
					resposta.put("SITUACAO_DESCRICAO", "O acesso à API está bloqueado ou o usuário está bloqueado.");
					break;
				case 422: // (Entidade não processável) Os comandos passados por parâmetro não sao aceitos
					resposta.put("SITUACAO_DESCRICAO", "A Requisição é válida, mas os dados passados não são válidos.");
					break;			
				case 429: // (Muitas requisições) O usuário enviou muitas requisições em um tempo pré-determinado
					resposta.put("SITUACAO_DESCRICAO", "O usuário atingiu o limite de requisições");
					break;					
				case 500: // (Erro interno do servidor) Mensagem de erro padrão para falhas gerais não esperadas que não correspondem às condições anteriores
					resposta.put("SITUACAO_DESCRICAO", "Internal Server Error");
					break;
				default:
					if (success) {
						resposta.put("SITUACAO_DESCRICAO", "OK");
					} else {
						resposta.put("SITUACAO_DESCRICAO", "Erro desconhecido: "+response.responseCode);
					}
					break;
			}
			// Runs again for every status so that message, title or detail always fill
			// ERRO_MENSAGEM, for example on a 400; its return value is ignored here.
			this.checkErros(resposta);
			resposta.put("SUCESSO",success);
		} catch(SSLProtocolException e) {
			String msg=e.getMessage();
			// The handshake-size failure gets an explanatory ERRO_MENSAGEM; any other
			// SSLProtocolException keeps its own message.
			if (msg!=null && msg.contains("size of the handshake")) {
				resposta.put("ERRO_MENSAGEM","Problema na configuração SSL do Java. "+e.getLocalizedMessage());
			} else {
				resposta.put("ERRO_MENSAGEM",e.getLocalizedMessage());
			}
		} catch(Exception e) {
			e.printStackTrace();
			resposta.put("ERRO_MENSAGEM",e.getLocalizedMessage());
		}
		return success;
	}
	
	/**
	 * Copies Portuguese-named reply fields into the uppercase keys, parsing dates and amounts;
	 * fields that are absent are left alone, so values already set stay.
	 */
	private void dadosBoleto(Map<String,Object> m) {
		if (m.containsKey("linhaDigitavel")) m.put("LINHA_DIGITAVEL", m.get("linhaDigitavel"));
		if (m.containsKey("codigoBarras")) m.put("CODIGO_BARRAS", m.get("codigoBarras"));
		if (m.containsKey("nossoNumero")) m.put("NOSSO_NUMERO", m.get("nossoNumero"));
		if (m.containsKey("seuNumero")) m.put("DOCUMENTO_NUMERO", m.get("seuNumero"));
		if (m.containsKey("qrCode")) m.put("PIX_QRCODE", m.get("qrCode"));
		if (m.containsKey("txid")) m.put("PIX_TXID", m.get("txid"));
		if (m.containsKey("dataMovimento")) m.put("DATA_OCORRENCIA", this.getDate(m, "dataMovimento",null));
		if (m.containsKey("dataPagamento")) m.put("DATA_PAGAMENTO", this.getDate(m, "dataPagamento",null));
		if (m.containsKey("valorLiquidado")) m.put("VALOR_RECEBIDO", this.getDouble(m, "valorLiquidado",null));
		if (m.containsKey("jurosLiquido")) m.put("JUROS_VALOR_LIQUIDO", this.getDouble(m, "jurosLiquido",null));
		if (m.containsKey("multaLiquida")) m.put("MULTA_ATRASO_VALOR", this.getDouble(m, "multaLiquida",null));
		if (m.containsKey("descontoLiquido")) m.put("DESCONTO_VALOR", this.getDouble(m, "descontoLiquido",null));
	}


	//-------------------------------------------------------------------------------------
	// HTTPS ACCESS
	//-------------------------------------------------------------------------------------

	private HttpResponse callBancoSantander(String path,String method,Map<String,String> headers,String content) throws Exception {
		// Joins the base URL and path and delegates to httpRequest; the DEBUG output is its only
		// other effect.
		String url = this.serverUrl+path;
		if (DEBUG) System.out.println("URL: "+url);
		if (DEBUG) System.out.println(content);
		HttpResponse response = this.httpRequest(url, method, headers, content);
		if (DEBUG) {
			System.out.println("HTTP STATUS CODE: "+response.responseCode);
			System.out.println("HTTP CHARSET: "+response.charset);
			System.out.println("HTTP TEXT:\n"+response.text);
			System.out.println("HTTP ERRO:\n"+response.textErr);
			System.out.println("HTTP TEXT: **FIM**");
		}
		return response;
	}
	
	/**
	 * message sets ERRO_MENSAGEM first, then title and detail replace it. Example: "Bad Request"
	 * and "dueDate invalid" give "Bad Request - dueDate invalid". Returns true when an error
	 * message was found. A non-string value ends in the catch and is printed.
	 */
	private boolean checkErros(Map<String,Object> resposta) {
		try {
			// status is stored as text, so a numeric status such as 400 becomes "400".
			if (resposta.containsKey("status")) {
				resposta.put("ERRO_CODIGO", String.valueOf(resposta.get("status")));
			}
			if (resposta.containsKey("message")) {
				resposta.put("ERRO_MENSAGEM", (String)resposta.get("message"));
			}
			String title=null;
			String detail=null;
			if (resposta.containsKey("title")) {
				title = (String)resposta.get("title");
			}
			if (resposta.containsKey("detail")) {
				detail = (String)resposta.get("detail");
			}
			if (title!=null || detail!=null) {
				String message=title!=null && detail!=null ? title + " - "+detail : detail != null ? detail : title;
				resposta.put("ERRO_MENSAGEM", message);
			}
			return resposta.containsKey("ERRO_MENSAGEM");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Encodes the body as UTF-8 and executes it over the certificate's socket factory; only a
	 * transport exception is thrown, while an HTTP error status comes back in the response for the
	 * caller to inspect.
	 */
	@Override
	protected HttpResponse httpRequest(String url,String method,Map<String, String> headers,String buffer) throws Exception {
		HttpRequest http;
		if (buffer==null) {
			http = new HttpRequest(url, method, headers, (byte[])null);
		} else {
			http = new HttpRequest(url, method, headers, buffer.getBytes("UTF-8"));
		}
		if (DEBUG) System.out.println("envelope:\n"+buffer);
		http.execute(this.cert.getSSLSocketFactory());
		if (http.getException()!=null) throw http.getException();
		HttpResponse response = new HttpResponse(http.getStringResponse(),http.getStatus());
		response.setHeaders(http.getResponseHeaders());
		return response;
	} 

	
	/**
	 * Downloads the PDF link with a plain request that follows redirects and passes no client
	 * certificate. On success the bytes go to a temporary file whose path is stored in ARQUIVO_PDF
	 * and which is deleted when the JVM exits; on failure the body text is kept for diagnosis.
	 */
	private void httpRequestFile(String url,Map<String,Object> boleto) throws Exception {
		boleto.put("_PDF_LINK",url);
		HttpRequest http = new HttpRequest(url, "GET", null);
		http.setFollowRedirects(true);
		boolean success = http.execute();
		boleto.put("_PDF_RESPONSE_HEADERS",http.getResponseHeaders());
		boleto.put("_PDF_RESPONSE_STATUS",http.getStatus());
		if (success) {
			File file = File.createTempFile("boleto_bancosantander_", ".pdf");
			try (FileOutputStream fout = new FileOutputStream(file)) {
				fout.write(http.getResponse());
			}
			boleto.put("ARQUIVO_PDF",file.getAbsolutePath());
			file.deleteOnExit();
		} else {
			boleto.put("_PDF_RESPONSE_CONTENT", http.getStringResponse());
		}
	} 
	
	
	/**
	 * Maps abbreviations ignoring case, so "np" gives NOTA_PROMISSORIA; null or empty gives
	 * OUTROS, and any other text, such as a full name already in the API's form, is returned
	 * unchanged.
	 */
	@Override
	protected String getTipoEspecie(String tipoEspecie) {
		if (StrUtils.isNullOrEmpty(tipoEspecie)) return "OUTROS";
		if ("DM".equalsIgnoreCase(tipoEspecie)) return "DUPLICATA_MERCANTIL";
		if ("DMI".equalsIgnoreCase(tipoEspecie)) return "DUPLICATA_MERCANTIL_INDICACAO";
		if ("DR".equalsIgnoreCase(tipoEspecie)) return "DUPLICATA_RURAL";
		if ("NP".equalsIgnoreCase(tipoEspecie)) return "NOTA_PROMISSORIA";
		if ("NPR".equalsIgnoreCase(tipoEspecie)) return "NOTA_PROMISSORIA_RURAL";
		if ("NS".equalsIgnoreCase(tipoEspecie)) return "NOTA_SEGUROS";
		if ("REC".equalsIgnoreCase(tipoEspecie)) return "RECIBO";
		if ("LC".equalsIgnoreCase(tipoEspecie)) return "LETRA_CAMBIO";
		if ("ND".equalsIgnoreCase(tipoEspecie)) return "NOTA_DEBITO";
		if ("DSI".equalsIgnoreCase(tipoEspecie)) return "DUPLICATA_SERVICO_INDICACAO";
		if ("BDP".equalsIgnoreCase(tipoEspecie)) return "BOLETO_PROPOSTA";
		if ("CC".equalsIgnoreCase(tipoEspecie)) return "CARTAO_CREDITO";
/*
		DUPLICATA_MERCANTIL	          05 - Duplicata mercantil
		DUPLICATA_MERCANTIL_INDICACAO 06 - Duplicata mercantil por indicação
		DUPLICATA_RURAL	              07 - Duplicata rural
		NOTA_PROMISSORIA              12 - Nota promissória
		NOTA_PROMISSORIA_RURAL	      13 - Nota promissória rural
		NOTA_SEGUROS	              14 - Nota de seguros
		RECIBO	                      17 - Recibo
		LETRA_CAMBIO	              24 - Letra de câmbio
		NOTA_DEBITO	                  25 - Nota de débito
		*DUPLICATA_SERVICO_INDICACAO	  29 - Duplicata de serviço por indicação
		BOLETO_PROPOSTA	              31 - Boleto de proposta
		CARTAO_CREDITO	              32 - Cartão de crédito
		OUTROS	                      99 - Outros
 */
		return tipoEspecie;
	}


	/**
	 * Queries Authorization.hasAuth only while the flag is still true, so one passing check is
	 * cached for the life of the instance.
	 */
	private boolean isTrial() {
		if (this._isTrial) {
			this._isTrial = !Authorization.hasAuth("BOLETO-ONLINE", "SANTANDER", "2026-08-13");
		}
		return this._isTrial;
	}

	/**
	 * Returns the record of the last token request, filled in before the request is sent so it
	 * exists even when the request fails; null until a refresh has been tried.
	 */
	public Map<String, Object> getAuth() {
		return this.auth;
	}


	/**
	 * Delegates to the base class with this instance's certificate.
	 */
	@Override
	public Map<String, Object> getInfos() {
		return this.getInfos(this.cert);
	}

	/**
	 * A forced refresh prints any error instead of throwing it, so the caller reads the result in
	 * the returned record; without forcing, the last record is returned as it is.
	 */
	@Override
	public Map<String, Object> getAuthentication(boolean forceRefreshToken) throws L2Exception {
		if (forceRefreshToken) {
			try {
				this.refreshAccessToken();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.auth;
	}

}
