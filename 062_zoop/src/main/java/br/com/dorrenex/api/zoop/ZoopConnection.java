package br.com.dorrenex.api.zoop;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.L2LicenseException;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Client for the Zoop marketplace API. Each call returns a TreeMap holding the server's JSON
 * fields plus upper-case aliases, with SUCESSO telling whether the request succeeded.
 */
public class ZoopConnection implements Serializable{

	// controle de mapeamento dos campos
	private static final String FORMATO_NUMEROS = "NUMEROS";
	private static final String FORMATO_DATA = "DATA";
	private static final String FORMATO_EMAIL = "EMAIL";
	private static final String FORMATO_LISTA = "LISTA";
	private static final String FORMATO_MOEDA = "MOEDA";
	private static final String FORMATO_LOGICO = "LOGICO";
	private static final String FORMATO_PERCENTUAL = "PERCENTUAL";
	private static final String FORMATO_LETRAS = "LETRAS";

	private static final long serialVersionUID = 7364562755242292896L;

	private static final String ZOOP_WEBHOOK_URL = "webhooks";
	private static final String ZOOP_TRANSACAO_URL = "transactions";
	private static final String ZOOP_COMPRADORES_URL = "buyers";
	private static final String ZOOP_VENDEDORES_URL = "sellers";
	private static final String ZOOP_EVENTS_URL = "events";
	
	private static final String ITEM_SUCESSO = "SUCESSO";
	private static final String ITEM_RESPOSTA = "RESPOSTA";
	private static final String ITEM_ERRO_DESCRICAO = "ERRO_DESCRICAO";
	private static final String ITEM_DIVISOES = "DIVISOES";
	private static final String ITEM_TRANSACOES = "TRANSACOES";
	private static final String ITEM_DIVISAO_ID = "DIVISAO_ID";
	private static final String ITEM_COMPRADOR_ID = "COMPRADOR_ID";
	private static final String ITEM_VENDEDOR_ID = "VENDEDOR_ID";
	private static final String ITEM_EVENTO_ID = "EVENTO_ID";
	private static final String ITEM_TRANSACAO_ID = "TRANSACAO_ID";
	private static final String ITEM_EVENTO_ORIGEM = "EVENTO_ORIGEM";
	private static final String ITEM_SITUACAO = "SITUACAO";
	private static final String ITEM_RECIBO_ID = "RECIBO_ID";
	private static final String ITEM_TAXAS = "TAXAS";
	private static final String ITEM_VALOR = "VALOR";
	private static final String ITEM_DATA_PAGAMENTO = "DATA_PAGAMENTO";
	private static final String ITEM_DATA_VENCIMENTO = "DATA_VENCIMENTO";

	// url base da api do marketplace
	private String baseUrl = null;

	// chave publica de acesso
	private final String marketplaceId;
		
	// chave de autenticacao basica
	private final String basicAuth;
	
	// controle: algumas facilidades de teste ou demonstracao
	private boolean isTest, isTrial;

	// customizacao para realizar conversao ao padrao esperado
	private static final Map<String, String> FORMATACAO = new TreeMap<>();
	
	// habilita o print de mensagens na tela
	private static boolean DEBUG = false;

	private static final String VERSAO_DATA = "2020-01-02", VERSAO_NUMERO = "1.0.0";
	
	static{
		FORMATACAO.put("first_name", FORMATO_LETRAS);
		FORMATACAO.put("last_name", FORMATO_LETRAS);
		FORMATACAO.put("email", FORMATO_EMAIL);
		FORMATACAO.put("phone_number", FORMATO_NUMEROS);
		FORMATACAO.put("taxpayer_id", FORMATO_NUMEROS);
		FORMATACAO.put("birthdate", FORMATO_DATA);
		FORMATACAO.put("description", FORMATO_LETRAS);
		FORMATACAO.put("address.line1", "");
		FORMATACAO.put("address.line2", "");
		FORMATACAO.put("address.line3", "");
		FORMATACAO.put("address.neighborhood", FORMATO_LETRAS);
		FORMATACAO.put("address.city", FORMATO_LETRAS);
		FORMATACAO.put("address.state", FORMATO_LETRAS);
		FORMATACAO.put("address.postal_code", FORMATO_NUMEROS);
		FORMATACAO.put("address.country_code", FORMATO_LETRAS);
		FORMATACAO.put("statement_descriptor", FORMATO_LETRAS+":22");
		FORMATACAO.put("amount", FORMATO_MOEDA);
		FORMATACAO.put("percentage", FORMATO_PERCENTUAL);
		FORMATACAO.put("liable", FORMATO_LOGICO);
		FORMATACAO.put("charge_processing_fee", FORMATO_LOGICO);
		FORMATACAO.put("split_rules.percentage", FORMATO_PERCENTUAL);
		FORMATACAO.put("split_rules.amount", FORMATO_MOEDA);
		FORMATACAO.put("split_rules.liable", FORMATO_LOGICO);
		FORMATACAO.put("split_rules.charge_processing_fee", FORMATO_LOGICO);
		FORMATACAO.put("payment_method.expiration_date", FORMATO_DATA);
		FORMATACAO.put("payment_method.top_instructions", FORMATO_LISTA);
		FORMATACAO.put("source.card.expiration_month", FORMATO_NUMEROS);
		FORMATACAO.put("source.card.expiration_year", FORMATO_NUMEROS);
		FORMATACAO.put("source.card.card_number", FORMATO_NUMEROS);
		FORMATACAO.put("source.card.security_code", FORMATO_NUMEROS);
		FORMATACAO.put("installment_plan.number_installments", FORMATO_NUMEROS);
	}

	
	/**
	 * 
	 * @param username
	 * @param marketplaceId
	 */
	public ZoopConnection(final String username, final String marketplaceId){
		this.marketplaceId = marketplaceId;
		// A key starting with "zpk_test_" marks a test account. isTest and isTrial are fixed here
		// for the life of the object.
		this.isTest = username.startsWith("zpk_test_");
		this.isTrial = !Authorization.hasAuth("ZOOP", VERSAO_DATA);
		
		// HTTP Basic auth with the key as user name and an empty password: "key:" is
		// Base64-encoded after "Basic ".
		final byte[] bAuth = (username+":").getBytes();
		this.basicAuth = "Basic "+Base64.encode(bAuth);
		
		// Endpoints are appended to this without a leading slash, so the trailing slash here is
		// required.
		this.baseUrl = String.format("https://api.zoop.ws/v1/marketplaces/%s/", this.marketplaceId);
	}


	/**
	 * Cria o mapa das informacoes de split
	 * @param recipient
	 * @param liable
	 * @param charge_processing_fee
	 * @param percentage
	 * @param amount
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws L2Exception
	 */
	public Map<String, Object> buildSplitMap(final String recipient, final boolean liable, final boolean charge_processing_fee, final Double percentage, final Double amount) throws NoSuchAlgorithmException, IOException, L2Exception{
		final Map<String, Object> dados;
		
		// percentual e valor nao pode ser informados ao mesmo tempo
		if( percentage != null && percentage > 0 && amount != null && amount > 0 ){
			throw new L2Exception("Informe somente o valor, ou somente o percentual. A combinação dos dois não é permitida.");
		}
		
		dados = new TreeMap<String, Object>();
		dados.put("recipient", recipient);
		dados.put("liable", liable);
		dados.put("charge_processing_fee", charge_processing_fee);
		if( percentage != null && percentage > 0 ){
			dados.put("percentage", percentage);
		}
		if( amount != null && amount > 0 ){
			dados.put("amount", amount);
		}
		
		return dados;
	}
	

	/**
	 * Cria uma nova regra de split para uma transacao Zoop, utiliza formato MAPA
	 * 
	 * @param transacao_id
	 * @param recipient
	 * @param liable
	 * @param charge_processing_fee
	 * @param percentage
	 * @param amount
	 * @return Mapa de dados
	 * @throws L2Exception 
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 */
	public Map<String, Object> splitCriarRegra(final String transacao_id, final String recipient, final boolean liable, 
			final boolean charge_processing_fee, final Double percentage, final Double amount) throws NoSuchAlgorithmException, IOException, L2Exception{
		Map<String, Object> dados, result;
		String jsonData, targetUrl;
		int status;
		
		dados = buildSplitMap(recipient, liable, charge_processing_fee, percentage, amount);
		dados = buildMap(dados);
		jsonData = JsonUtils.toJson(dados, true);

		result = new TreeMap<String, Object>();
		targetUrl = this.baseUrl + ZOOP_TRANSACAO_URL + "/" + transacao_id + "/"+"split_rules";
		
		status = sendData(targetUrl, "POST", jsonData, null, result);
		
		if( status == 200 || status == 201 ){
			// DIVISAO_ID aliases the new rule's "id". The license check only runs after a
			// successful call.
			result.put(ITEM_DIVISAO_ID, result.get("id"));
			checkLic();
		}
		
		return result;
	}
	
	/**
	 * Lista as regras de split
	 * @param conexao
	 * @param transacao_id
	 * @return Mapa de dados
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws L2Exception
	 */
	public Map<String, Object> splitListarRegras(final ZoopConnection conexao, final String transacao_id) throws NoSuchAlgorithmException, IOException, L2Exception{
		String targetUrl;
    	Map<String, Object> result;
		int status;

		result = new TreeMap<String, Object>();
		targetUrl = this.baseUrl + ZOOP_TRANSACAO_URL + "/" + transacao_id + "/"+"split_rules";
		
		status = sendData(targetUrl, "GET", null, null, result);
		
		if( status == 200 ){
			@SuppressWarnings("unchecked")
			final List<Map<String, Object> > items = (List<Map<String, Object> >) result.get("items");
			for(Map<String, Object> item : items){
				String id = (String) item.get("id");
				item.put(ITEM_DIVISAO_ID, id);
			}
			
			result.put(ITEM_DIVISOES, items);
			
			return result;
		}else{
			return result;
		}
	}


	/**
	 * Devolve os dados de divisao
	 * @param conexao
	 * @param transacao_id
	 * @param split_id
	 * @return Mapa de dados
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws L2Exception
	 */
	public Map<String, Object> splitDeletarRegra(final ZoopConnection conexao, final String transacao_id, final String split_id) throws NoSuchAlgorithmException, IOException, L2Exception{
		String targetUrl;
    	Map<String, Object> result;
		int status;

		result = new TreeMap<String, Object>();
		targetUrl = this.baseUrl + ZOOP_TRANSACAO_URL + "/" + transacao_id + "/"+"split_rules/"+split_id;
		
		status = sendData(targetUrl, "DELETE", null, null, result);
		
		// Any 2xx status counts as success here.
		if( status >= 200 && status <= 299 ){
			final String id = (String) result.get("id");
			result.put(ITEM_DIVISAO_ID, id);
		}

		return result;
	}

	
	/**
	 * Pesquisa os dados da transacao Zoop
	 * 
	 * @param transacao_id ID da transacao
	 * @return Map<String, Object> dados da transacao
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 * @throws L2Exception 
	 */
	public Map<String, Object> getTransacaoByID(final String transacao_id) throws NoSuchAlgorithmException, IOException, L2Exception{
		String targetUrl;
    	Map<String, Object> result;
		int status;

		result = new TreeMap<String, Object>();
		targetUrl = this.baseUrl + ZOOP_TRANSACAO_URL + "/" + transacao_id;
		
		status = sendData(targetUrl, "GET", null, null, result);
		
		if( status == 200 || status == 201 ){
			setTransacaoFields(result);
		}

		return result;
	}

	
	/**
	 * Devolve os dados processados encontrados na resposta do servidor, os mesmos ja sofreram tratamento e normalizacao
	 * de alguns tipos de dados
	 * @param result
	 * @throws L2LicenseException 
	 */
	private void setTransacaoFields(final Map<String, Object> result) throws L2LicenseException {
		// Adds upper-case aliases beside Zoop's own fields. The dates are converted with
		// DateUtils.getDate.
		result.put(ITEM_TRANSACAO_ID, result.get("id"));
		result.put(ITEM_SITUACAO, result.get("status"));
		result.put(ITEM_TAXAS, result.get("fees"));
		result.put(ITEM_VALOR, result.get("amount"));
		result.put(ITEM_DATA_PAGAMENTO, DateUtils.getDate(result.get("paid_at")));
		result.put(ITEM_DATA_VENCIMENTO, DateUtils.getDate(result.get("expected_on")));

		checkLic();
	}
	

	/**
	 * Pesquisa os dados da transacao Zoop
	 * @param reference_id ID da referência
	 * @param qtdLimite Qtd limite
	 * @return Map<String, Object> dados da transacao
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 * @throws L2Exception 
	 */
	public Map<String, Object> getTransacaoByReference(final String reference_id, final int qtdLimite) throws NoSuchAlgorithmException, IOException, L2Exception {
		String targetUrl;
    	Map<String, Object> result;
		int status;

		result = new TreeMap<String, Object>();
		// At least one result is requested even for a qtdLimite of 0 or less, newest first.
		// reference_id is URL-encoded and must not be null.
		targetUrl = this.baseUrl + ZOOP_TRANSACAO_URL + "?limit="+Math.max(1, qtdLimite)+"&sort=time-descending&offset=0&reference_id=" + URLEncoder.encode(reference_id, "UTF-8");
		
		status = sendData(targetUrl, "GET", null, null, result);
		
		if( status >= 200 && status <= 299 ){
			@SuppressWarnings("unchecked")
			final List<Map<String, Object> > items = (List<Map<String, Object> >) result.get("items");
			for(Map<String, Object> item : items){
				setTransacaoFields(item);
			}

			result.put(ITEM_TRANSACOES, items);
			
			return result;
		}else{
			return result;
		}
	}




	
	/**
	 * Cria uma nova transacao Zoop
	 * @param costumer_id
	 * @param amount
	 * @param description
	 * @param statement_descriptor
	 * @param reference_id
	 * @param on_behalf_of
	 * @param dadosTransacao
	 * @return Map<String, Object> Dados da transacao
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public Map<String, Object> novaTransacao(final String costumer_id, final BigDecimal amount, final String description, final String statement_descriptor, final String reference_id, final String on_behalf_of, final Map<String, Object> dadosTransacao) throws NoSuchAlgorithmException, IOException{
		
		// Fills and returns the caller's own map without sending anything; executarTransacao sends
		// it. Currency defaults to BRL only when absent, while the other fields are always
		// overwritten, even with null.
		dadosTransacao.put("amount" , amount);
		if( ! dadosTransacao.containsKey("currency") ){
			dadosTransacao.put("currency" , "BRL");
		}
		dadosTransacao.put("description" , description);
		dadosTransacao.put("on_behalf_of" , on_behalf_of);		
		dadosTransacao.put("reference_id", reference_id);
		dadosTransacao.put("statement_descriptor", statement_descriptor);
		
		dadosTransacao.put("customer", costumer_id);
		
		return dadosTransacao;
	}
	
	

	/**
	 * Executa uma transacao Zoop criada previamente
	 * @param dadosTransacao
	 * @return dados do retorno da transacao Zoop
	 * @throws NoSuchAlgorithmException
	 * @throws IOException 
	 * @throws L2Exception 
	 */
	public Map<String, Object> executarTransacao(final Map<String, Object> dadosTransacao) throws NoSuchAlgorithmException, IOException, L2Exception{
		String targetUrl, jsonData;
		Map<String, Object> result, payment_method;
		int status;
		
		targetUrl = this.baseUrl + ZOOP_TRANSACAO_URL;
		
		// buildMap returns a new map, so dadosTransacao itself stays in the caller's flat,
		// unformatted form.
		final Map<String, Object> dados = buildMap(dadosTransacao);
		result = new TreeMap<String, Object>();
		jsonData = JsonUtils.toJson(dados, true);
		
		status = sendData(targetUrl, "POST", jsonData, null, result);
		
		if( status == 200 || status == 201 ){
			
			result.put(ITEM_TRANSACAO_ID, result.get("id"));
			result.put(ITEM_TAXAS, result.get("fees"));
			if( result.containsKey("payment_method") ){
				payment_method = (Map<String, Object>) result.get("payment_method");
				// Boleto fields are copied to upper-case keys only when the payment method
				// resource is "boleto"; otherwise they are absent.
				if( "boleto".equals(payment_method.get("resource")) ){
					result.put("BOLETO_LINK", payment_method.get("url"));
					result.put("BOLETO_NOSSO_NUMERO", payment_method.get("reference_number"));
					result.put("BOLETO_DATA_VENCIMENTO", DateUtils.getDate(payment_method.get("expiration_date")));
					result.put("BOLETO_CODIGO_BARRAS", payment_method.get("barcode"));
					result.put("BOLETO_DOCUMENTO", payment_method.get("document_number"));
				}
			}
		}
		
		// Runs whatever the response status was, on the formatted map rather than the caller's.
		checkLic(dados, result);
		
		return result;
	}
	

	/**
	 * Checa a licenca de uso deste modulo de acesso ao servidor de terceiros
	 * @throws L2LicenseException
	 */
	private void checkLic() throws L2LicenseException {
		// Test keys (see the constructor) never run the license check.
		if(isTest){
			return;
		}
		if( isTrial ){
			// This gives 0 to 99. Four of those values (17, 27, 35, 45) trigger the check, so a
			// trial install runs it on about 4 of every 100 calls.
			final int r = (int) (Math.random()*100);

			switch (r) {
			case 17:
			case 27:
				Authorization.checkAuth("ZOOP", VERSAO_DATA, "Versão de demonstração. Acesse http://www.fornecedor.example/ e adquira uma licença.");
				break;
			case 35:
			case 45:
				Authorization.checkAuth("ZOOP", VERSAO_DATA, "Versão de demonstração. Acesse https://www.FORNECEDOR.example/ e adquira uma licença.");
				break;
			default:
				break;
			}
		}
	}


	/** 
	 * Checa a licenca de uso deste modulo de acesso ao servidor de terceiros
	 * @param dadosTransacao
	 * @param result
	 */
	@SuppressWarnings("unchecked")
	private void checkLic(final Map<String, Object> dadosTransacao, final Map<String, Object> result) {
		String v;
		
		if(isTest){
			return;
		}

		if( isTrial && dadosTransacao.containsKey("amount")){
			v = String.valueOf(dadosTransacao.get("amount"));
			try{
				if(Double.parseDouble(v)>9.99){
					Authorization.checkAuth("ZOOP", VERSAO_DATA, "A versão de demonstração só aceita operações de até R$ 9,99.");
				}
			}catch (Exception e) {}
		}
	}


	/**
	 * Lista os webhooks cadastrados no marketplace
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws L2Exception
	 */
	public Map<String, Object> getWebhooks() throws NoSuchAlgorithmException, IOException, L2Exception {
		String targetUrl;
    	Map<String, Object> result;
		int status;

		result = new TreeMap<String, Object>();
		targetUrl = this.baseUrl + ZOOP_WEBHOOK_URL;
		
		status = sendData(targetUrl, "GET", null, null, result);
		
		if( status == 200 || status == 201 ){
			checkLic();
		}

		return result;
	}

	
	/**
	 * Cria um novo webhook para receber notificacoes do servidor Zoop
	 * @param webHookUrl
	 * @param method
	 * @param description
	 * @param events
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws L2Exception
	 */
	public Map<String, Object> addWebhook(final String webHookUrl, final String method, final String description, final List<String> events) throws NoSuchAlgorithmException, IOException, L2Exception {
		String targetUrl, jsonData;
		Map<String, Object> result, dadosWebhook;
		int status;
		
		result = new TreeMap<String, Object>();
		targetUrl = this.baseUrl + ZOOP_WEBHOOK_URL;
		
		dadosWebhook = new TreeMap<String, Object>();
		dadosWebhook.put("method", method);
		dadosWebhook.put("url", webHookUrl);
		dadosWebhook.put("description", description);
		// A null event list is sent as an empty array rather than left out.
		dadosWebhook.put("event", events==null?new ArrayList<String>():events);
		
		jsonData = JsonUtils.toJson(dadosWebhook, true);
		
		status = sendData(targetUrl, "POST", jsonData, null, result);
		
		if( status == 200 || status == 201 ){
			checkLic();
		}

		return result;
	}


	/**
	 * Localiza o usuario comprador
	 * @param cpfCnpj
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws L2Exception
	 */
	public Map<String, Object> getCompradorByDoc(final String cpfCnpj) throws NoSuchAlgorithmException, IOException, L2Exception{
		String targetUrl;
    	Map<String, Object> result;
		int status;

		if( StrUtils.isNullOrEmpty(cpfCnpj)){
			throw new L2Exception("Informe o CNPJ ou CPF que deseja pesquisar.");
		}
		result = new TreeMap<String, Object>();
		final String docCpy = StrUtils.somenteNumeros(cpfCnpj);
		// After removing non-digits, up to 11 digits is searched as an individual (CPF) and
		// anything longer as a business (CNPJ). For example, "123.456.789-09" has 11 digits, so
		// type=individual.
		targetUrl = this.baseUrl + ZOOP_COMPRADORES_URL + "/search?taxpayer_id="+docCpy+"&type="+(docCpy.length()<=11?"individual":"business");
		
		status = sendData(targetUrl, "GET", null, null, result);

		if( status == 200 ){
			result.put(ITEM_COMPRADOR_ID, result.get("id"));
			checkLic();
		}

		return result;
	}
	

	/**
	 * Localiza o usuario comprador
	 * @param id
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws L2Exception
	 */
	public Map<String, Object> getCompradorByID(final String id) throws NoSuchAlgorithmException, IOException, L2Exception{
		String targetUrl;
    	Map<String, Object> result;
		int status;

		result = new TreeMap<String, Object>();
		targetUrl = this.baseUrl + ZOOP_COMPRADORES_URL + "/"+id;
		
		status = sendData(targetUrl, "GET", null, null, result);

		if( status == 200 ){
			result.put(ITEM_COMPRADOR_ID, result.get("id"));
			checkLic();
		}

		return result;
	}
	

	/**
	 * Prepara o mapa de dados para uso na rede
	 * @param dados
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static final Map<String, Object> buildMap(final Map<String, Object> dados){
		final Map<String, Object> dadosMapa = new TreeMap<String, Object>();
		Map<String, Object> grupo, grupo2;
		List<Map<String, Object> > split_rules;
		Object value;
		String[] partes;
		
		for(Map.Entry<String, Object> item : dados.entrySet()){
			final String key = item.getKey();
			
			if( key.equals("split_rules") ){
				final List<Map<String, Object> > regras = new ArrayList<Map<String, Object> >();
				split_rules = (List<Map<String, Object> >) item.getValue();
				for(Map<String, Object> rule : split_rules){
					regras.add(buildMap(rule));
				}
				dadosMapa.put("split_rules", regras);
			}else{
				// Formatting looks up the full dotted key, so FORMATACAO entries use the flat
				// names callers pass in, before nesting.
				value = formatValue(key, item.getValue());
	            // A dotted key becomes a nested map: "address.city" goes to {"address": {"city":
	            // ...}} and "a.b.c" to {"a": {"b": {"c": ...}}}. Keys sharing a prefix share the
	            // same inner map. A plain key with the same name as a group must already hold a
	            // map, or the cast fails.
	            if( key.contains(".") ){
	            	partes = key.split("\\.");
	                grupo = (Map<String, Object>) dadosMapa.get(partes[0]);
	                if( grupo == null ){
	                	grupo = new TreeMap<String, Object>();
	                	dadosMapa.put(partes[0], grupo);
	                }
	                if( partes.length == 3 ){
	                    grupo2 = (Map<String, Object>) grupo.get(partes[1]);
	                    if( grupo2 == null ){
	                    	grupo2 = new TreeMap<String, Object>();
	                    	grupo.put(partes[1], grupo2);
	                    }
	                    grupo2.put(partes[2], value);
	            	}else{
	            		grupo.put(partes[1], value);
	            	}
	            }else{
	            	dadosMapa.put(key, value);
	            }
			}
		}
		
		return dadosMapa;
	}
	
	
	/**
	 * Cria o vendedor
	 * @param dados
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws L2Exception
	 */
	public Map<String, Object> criarVendedor(final Map<String, Object> dados) throws NoSuchAlgorithmException, IOException, L2Exception{
		
		final Map<String, Object> dadosCliente = buildMap(dados);
    	Map<String, Object> result;
		String targetUrl, jsonDate;
		
		result = new TreeMap<String, Object>();
		targetUrl = this.baseUrl + ZOOP_VENDEDORES_URL;
		
		// type is read after buildMap. Only "individual" goes to /individuals; any other value, or
		// none, goes to /businesses. The HTTP status is not checked here, so callers read SUCESSO
		// in the result.
		if( "individual".equals(dadosCliente.get("type")) ){
			targetUrl += "/individuals";
		}else{
			targetUrl += "/businesses";
		}
		
		jsonDate = JsonUtils.toJson(dadosCliente, true);
		sendData(targetUrl, "POST", jsonDate, null, result);
		
		return result;
	}


	/**
	 * Cria o comprador
	 * @param dados
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws L2Exception
	 */
	public Map<String, Object> criarComprador(final Map<String, Object> dados) throws NoSuchAlgorithmException, IOException, L2Exception{
		
		final Map<String, Object> dadosCliente = buildMap(dados);
		Map<String, Object> result;
		String targetUrl, jsonDate;
		int status;
		
		result = new TreeMap<String, Object>();
		targetUrl = this.baseUrl + ZOOP_COMPRADORES_URL;
		
		jsonDate = JsonUtils.toJson(dadosCliente, true);

		status = sendData(targetUrl, "POST", jsonDate, null, result);
		
		if( status == 200 || status == 201 ){
			result.put(ITEM_COMPRADOR_ID, result.get("id"));
			checkLic();
		}
		
		return result;
	}

	
	/**
	 * Devolve a ID do evento que pode ser usado para recuperar a transacao.<BR>
	 * Confira os dados retornados:<BR>
	 * <ul>
	 * <li>ITEM_TRANSACAO_ID</li>
	 * <li>ITEM_VENDEDOR_ID</li>
	 * <li>ITEM_COMPRADOR_ID</li>
	 * </ul>
	 * 
	 * O primeiro evento normalmente vem assim: ITEM_EVENTO_ORIGEM: transaction<BR>
	 * Os outro evento normalmente vem assim: ITEM_EVENTO_ORIGEM: balance<BR>
	 * <BR>
	 * Exemplo:<BR>
	 * result = zoop.getEvent("evt_EXEMPLO"); //executa uma look up para pegar a transação<BR>
	 * result = zoop.getTransacaoByID( result.get(ITEM_TRANSACAO_ID) ); //pega o pagamento de outro evento<BR>
	 * System.out.println( JsonUtils.toJson(result, true) ); //imprime o resultado<BR>
	 * <BR>
	 * <BR>
	 * 	// Lendo todos os campos retornados do evento<BR>
	 *	chaves = new TreeSet<>(result.keySet());<BR>
	 *	for(String c : chaves){<BR>
	 *		System.out.println(c+" => "+result.get(c));<BR>
	 *	}
	 * 
	 * @param event_id
	 * @return Mapa com os dados do evento
	 * @throws L2Exception
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public Map<String, Object> getEvent(final String event_id) throws NoSuchAlgorithmException, IOException, L2Exception{

		if( StrUtils.isNullOrEmpty(event_id) ){
			throw new L2Exception("ID do evento não informado.");
		}
		
		String targetUrl;
		Map<String, Object> result;
		int status;
		
		result = new TreeMap<String, Object>();

		targetUrl = this.baseUrl + ZOOP_EVENTS_URL + "/"+event_id;
		status = sendData(targetUrl, "GET", null, null, result);
		if( status == 200 || status == 201 ){
			checkLic();
			final String origem;
			final String origem_id;
			result.put(ITEM_EVENTO_ID, result.get("id"));
			origem = String.valueOf(result.get("type"));
			origem_id = String.valueOf(result.get("object"));
			// NA ZOOP AS ORIGENS SAO DIFERENTES: transaction.payment_expiration, transaction, updates, payment, withdraw, balance
			final String[] origemPartes = origem.split("\\.");
			if( origemPartes.length > 0 ){
				result.put(ITEM_EVENTO_ORIGEM, origemPartes[0]);
			}
			// Any type starting with "transaction" yields a transaction id, while seller and buyer
			// must match exactly.
			if( origem.startsWith("transaction") ){
				result.put(ITEM_TRANSACAO_ID, origem_id);
			}
			if("seller".equals(origem)){
				result.put(ITEM_VENDEDOR_ID, origem_id);
			}
			if("buyer".equals(origem)){
				result.put(ITEM_COMPRADOR_ID, origem_id);
			}
			
		}
		return result;
	}

	/**
	 * Uso interno para corrigir os tipos de dados, quando necessario
	 * @param keyName
	 * @param value
	 * @return
	 */
	private static final Object formatValue(final String keyName, Object value) {
		String formato;
    	
    	if( value == null ){
    		return null;
    	}
    	
    	// Keys without an entry, and entries whose format matches no branch below (the empty ones
    	// and the LETRAS ones), come out as plain text via String.valueOf.
    	if( FORMATACAO.containsKey(keyName) ){
    		formato = FORMATACAO.get(keyName);
    		if( FORMATO_NUMEROS.equals(formato) ){
    			return StrUtils.somenteNumeros(String.valueOf(value));
    		}else if( FORMATO_DATA.equals(formato) ){
    			Date dt = DateUtils.getDate(value);
    			// Any date accepted by DateUtils.getDate is sent as yyyy-MM-dd.
    			return DateUtils.format(dt, "yyyy-MM-dd");
    		}else if( FORMATO_EMAIL.equals(formato) ){
    			return String.valueOf(value).toLowerCase();
    		}else if( FORMATO_LISTA.equals(formato) ){
    			// Each line of the text becomes one array element: "a\nb" gives ["a", "b"].
    			return String.valueOf(value).split("\n");
    		}else if( FORMATO_MOEDA.equals(formato) ){
    			// Zoop expects amounts in cents with no decimals, so the value is scaled by 100
    			// and rounded to a whole number: 10.5 becomes 1050 and is sent as the text "1050".
    			BigDecimal v = convertToDouble(value);
    			v = v.multiply(new BigDecimal(100));
    			// especifico da Zoop: valor enviado em centavos, sem casas decimais
    			return String.format("%.0f", v.doubleValue());
    		}else if( FORMATO_PERCENTUAL.equals(formato) ){
    			// Sent as the decimal text of the BigDecimal. A BigDecimal input keeps its own
    			// scale, so 12.50 stays "12.50".
    			return String.valueOf(convertToDouble(value));
    		}else if( FORMATO_LOGICO.equals(formato) ){
    			// Booleans are sent as the integers 1 and 0, not as text.
    			return getBoolean(value) ? 1 : 0;
    		}
    	}
		return value == null ? null : String.valueOf(value);
	}
	
	
	/**
	 * Devolve true se o valor for TRUE, SIM, T, S, 1 ou V
	 * @param value
	 * @return
	 */
	private static boolean getBoolean(final Object value){
		if( value == null ){
			return false;
		}
		if( value instanceof Boolean ){
			return ((Boolean) value).booleanValue();
		}else if( value instanceof Number ){
			// Only numbers whose int part is 1 count as true, so 2 is false and 1.7 is true.
			if( ((Number) value).intValue() == 1 ){
				return true;
			}else{
				return false;
			}
		}
		final String v = String.valueOf(value);
		// The text match is case-insensitive. Anything else, including "NAO" or "0", is false.
		if ( v.equalsIgnoreCase("TRUE") || v.equalsIgnoreCase("SIM") || 
			 v.equalsIgnoreCase("T")    || v.equalsIgnoreCase("S") ||
			 v.equalsIgnoreCase("1")    || v.equalsIgnoreCase("V") ){
	      return true;
	   }
		return false;
	}
	
	/**
	 * Devolve o Charset com mais confianca
	 * @param connection
	 * @param charsetDef
	 * @return
	 */
	private String getCharset(final HttpURLConnection connection, final String charsetDef){
		try{
		    final String contentType = connection.getHeaderField("Content-Type");
		    if( StrUtils.isNullOrEmpty(contentType) || !contentType.contains("charset=")){
		    	return charsetDef;
		    }
		    final int idx = contentType.indexOf("charset=");
		    // Takes everything after "charset=", so "application/json; charset=utf-8" gives
		    // "utf-8". An unknown or illegal name, or any exception, falls back to charsetDef.
		    final String charsetName = contentType.substring(idx+8).trim();
		    if( ! Charset.isSupported(charsetName) ){
		    	return charsetDef;
		    }
		    return charsetName;
		}catch (Exception e) {
			return charsetDef;
		}
	}
	
	
	
	/**
	 * Envia um HTTP REQUEST
	 * @param targetUrl
	 * @param verb
	 * @param postData
	 * @param headers
	 * @param result
	 * @return codigo de resposta HTTP
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws L2Exception
	 */
	private int sendData(final String targetUrl, final String verb, final String postData, Map<String, String> headers, final Map<String, Object> result) throws IOException, NoSuchAlgorithmException, L2Exception {
		final String protocol = "TLSv1.2";
		final StringBuilder successOutput = new StringBuilder(), erroOutput = new StringBuilder();
		
		String enabledProtocols = System.getProperty("https.protocols");
		if( enabledProtocols == null || enabledProtocols.indexOf("TLSv1.2") < 0 ){
			if( enabledProtocols == null ){
				enabledProtocols = "";
			}
			if( ! enabledProtocols.endsWith(",") ){
				enabledProtocols += ",";
			}
			//Forcar a habilitação do TLSv1.2 
			enabledProtocols += "TLSv1.2";
			// This changes a JVM-wide property, so every later HTTPS connection in the process
			// sees it too. TLSv1.2 is only appended when absent, so repeated calls do not grow the
			// list.
			System.setProperty("https.protocols", enabledProtocols);
			if(DEBUG) System.out.println("Habilitando protocolos: "+enabledProtocols);
		}

		
		if( headers == null ){
			headers = new TreeMap<String, String>();
		}
		// The caller's headers map is modified. Authorization and Accept are always overwritten,
		// and Content-Type is set only when there is a body.
		headers.put("Authorization", this.basicAuth);
		if( postData != null){
			headers.put("Content-Type", "application/json");
		}
		headers.put("Accept", "application/json");
		
		if(DEBUG){
			System.out.println("URL: "+targetUrl);
			System.out.println("Protocol: "+protocol);
			System.out.println("VERB: "+verb);
			System.out.println("POST: "+postData);
			for(Map.Entry<String, String> hItem : headers.entrySet()){
				// a credencial nao deve aparecer no log
				final String hValue = "Authorization".equals(hItem.getKey()) ? "***" : hItem.getValue();
				System.out.println("HEADER: "+hItem.getKey()+" = "+hValue);
			}
		}
		
		// The request body (null for GET and DELETE) is kept in the result even when the call
		// fails.
		result.put("_REQUISICAO", postData);

		// Create connection
		final URL url = new URL(targetUrl); 
		HttpURLConnection con;
		
		con = (HttpURLConnection) url.openConnection();
		// Allows 30 s to connect and 2 min to read the response.
		con.setConnectTimeout(30000);
		con.setReadTimeout(120000);
		con.setRequestMethod(verb);
		con.setInstanceFollowRedirects(true);
		con.setDoInput(true);
		
		for(Map.Entry<String, String> hItem : headers.entrySet()){
			con.addRequestProperty(hItem.getKey(), hItem.getValue());
		}
		
		if( postData != null ){ // faz o POST dos dados apenas se informado
			// Content-length counts UTF-8 bytes, not characters, so accented text is measured
			// correctly.
			final byte[] body = postData.getBytes("UTF-8");
			con.setRequestProperty("Content-length", String.valueOf(body.length));
			con.setDoOutput(true);
			// faz o POST em si
			DataOutputStream output = new DataOutputStream(con.getOutputStream());
			output.write(body);
			if(DEBUG) System.out.println("SEND: "+postData);
			output.close();
		}
	
		final int responseCode = con.getResponseCode();

		final String charset = getCharset(con, "UTF-8");
		
		if( responseCode > 0  && responseCode < 299 ){
			successOutput.append( StrUtils.getString(con.getInputStream(), charset) );
			if(DEBUG) System.out.println("OUT:\n"+ successOutput.toString());
			// A success body that is not JSON raises an error. Otherwise its fields are merged
			// straight into result alongside RESPOSTA and SUCESSO.
			if( ! JsonUtils.jsonToMap(successOutput.toString(), result) ){
				throw new L2Exception("Resposta inesperada do servidor ZOOP.");
			}
			result.put(ITEM_RESPOSTA, successOutput.toString());
			result.put(ITEM_SUCESSO, true);
			return con.getResponseCode();
		}else{
			result.put(ITEM_SUCESSO, false);
			if( erroOutput == null ){
				return responseCode;
			}
			
			erroOutput.append( StrUtils.getString(con.getErrorStream(), charset) );
			if(DEBUG) System.out.println("ERR:\n"+ erroOutput.toString());
			result.put(ITEM_RESPOSTA, erroOutput.toString());
			// Error bodies are merged into result the same way. A non-JSON error body throws
			// instead of returning the status.
			if( ! JsonUtils.jsonToMap(erroOutput.toString(), result) ){
				throw new L2Exception("Resposta de ERRO inesperada do servidor ZOOP.");
			}
			String erroDesc = null;
			Map<String, Object> error;
			// The description comes from error.message, then error.status, then the raw body.
			if( result.containsKey("error") ){
				error = (Map<String, Object>) result.get("error");
				if( error.containsKey("message")){
					erroDesc = (String) error.get("message");
				}
				if( StrUtils.isNullOrEmpty(erroDesc) && error.containsKey("status")){
					erroDesc = (String) error.get("status");
				}
			}
			if( StrUtils.isNullOrEmpty(erroDesc) ){
				erroDesc = erroOutput.toString();
			}
			result.put(ITEM_ERRO_DESCRICAO, erroDesc);
			return responseCode;
		}
	}

	/**
	 * Converte um valor em double usando um BigDecimal
	 * 
	 * @param value
	 * @return
	 */
	private static final BigDecimal convertToDouble(Object value) {
		if( value instanceof BigDecimal ){
			return (BigDecimal) value;
		}else if( value instanceof Number ){
			// Other numbers and text go through a double first, so the BigDecimal carries the
			// double's binary value rather than the decimal text.
			return new BigDecimal(((Number) value).doubleValue());
		}else{
			return new BigDecimal(Double.parseDouble(String.valueOf(value)));
		}
	}


}
