/*
 * Connects the boleto API to Banco do Brasil's cobrancas v2 REST service. init reads credentials,
 * an optional client certificate and default agreement numbers, and must run before any request.
 * Each operation (register, change, write off, query) builds a JSON body or a query string and
 * gets its headers from getAuthorizationHeaders, which caches an OAuth client-credentials token
 * until expireAt. It then sends through newHttpRequest, which adds the developer key header and
 * uses the certificate's socket factory when one is set. readJsonBoleto maps parsed responses onto
 * the library's uppercase keys, and buildError turns failures into ERRO_MENSAGEM.
 */
package br.com.dorrenex.api.boleto.ws.bb;

import br.com.dorrenex.api.boleto.VersionInfo;
import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertPEM;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Banco do Brasil - Boleto API v2
 */
public class WsBB extends WsBase implements BancoWS
{

	/**
	 * Maps species names to the bank's numeric document type. The case-insensitive comparator lets
	 * "dm", "Dm" and "DM" all find 2, so a new entry is only needed when letters or accents
	 * differ, as with CAMBIO and CÂMBIO. Codes 26 to 30 and 34 to 98 have no name here, but
	 * getCodigoEspecie still accepts them given as digits.
	 */
	private static Map<String, Integer> especies = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
	public static final String PARAM_ESCOPO =  "ESCOPO";
	public static final String PARAM_ESCOPOS =  "ESCOPOS";
	public static final String PARAM_DEVELOPER_APPLICATION_KEY = "developer_application_key";
	/**
	 * Marks "no valid token". It is one millisecond after the epoch, so expireAt.before(now) is
	 * true for it and getAccessToken refreshes.
	 */
	private static final Date OLD_DATE;
	
	static
	{
		 // '01' - Cheque
		 especies.put("CH", 1);
		 especies.put("Cheque", 1);
		// '02' - Duplicata de Venda Mercantil
		  especies.put("DM", 2);
		  especies.put("Duplicata de Venda Mercantil", 2);
		    especies.put("DUPLICATA MERCANTIL", 2);
		  
		// '03' - Duplicata por Indicação
		  especies.put("DUPLICATA MTIL POR INDICACAO", 3);
		  especies.put("MTIL", 3);
		  
		 // '04' - Duplicata de Prestação de Serviço
		  especies.put("DUPLICATA DE SERVICO", 4);
		  especies.put("DS", 4);
		  
		 // '05' - Duplicata de Prestação de Serviço por Indicação
		  especies.put("DUPLICATA DE SRVC P/INDICACAO", 5);
		  
		  // '06' - Duplicata Rural
		    especies.put("DUPLICATA RURAL", 6);
		    
		    // '07' - Letra de Câmbio
		    especies.put("LETRA DE CAMBIO", 7);
		    especies.put("LETRA DE CÂMBIO", 7);
		    especies.put("LC", 7);
		    
		    // '08' - Nota de Crédito Comercial
		    especies.put("NOTA DE CREDITO COMERCIAL", 8);
		    
		    // '09' - Nota de Crédito para Exportação
		    especies.put("NOTA DE CREDITO A EXPORTACAO", 9);
		    
		    // '10' - Nota de Crédito Industrial
		    especies.put("NOTA DE CREDITO INDULTRIAL", 10);
		    especies.put("NOTA DE CREDITO INDUSTRIAL", 10);
		    
		    // '11' - Nota de Crédito Rural
		    especies.put("NOTA DE CREDITO RURAL", 11);
		    
		    // '12' - Nota Promissória
		    especies.put("NOTA PROMISSORIA", 12);
		    
		    // '13' - Nota Promissória Rural
		    especies.put("NOTA PROMISSORIA RURAL", 13);
		    
		    // '14' - Triplicata Mercantil
		    especies.put("TRIPLICATA MERCANTIL", 14);
		    
		    // '15' - Triplicata de Prestação de Serviço
		    especies.put("TRIPLICATA DE SERVICO", 15);
		    
		    // '16' - Nota de Seguro
		    especies.put("NOTA DE SEGURO", 16);
		    
		    // '17' - Recibo
		    especies.put("RECIBO", 17);
		    
		    // '18' - Fatura
		    especies.put("FATURA", 18);
		    especies.put("FAT", 18);
		    
		    // '19' - Nota de Débito
		    especies.put("NOTA DE DEBITO", 19);
		    
		    // '20' - Apólice de Seguro
		    especies.put("APOLICE DE SEGURO", 20);
		    
		    // '21' - Mensalidade Escolar        
		    especies.put("MENSALIDADE ESCOLAR", 21);
		    
		    // '22' - Parcela de Consórcio
		    especies.put("PARCELA DE CONSORCIO", 22);
		    
		    // '23' - Dívida Ativa da União         
		    especies.put("DIVIDA ATIVA DA UNIAO", 23);
		    
		    // '24' - Dívida Ativa de Estado      
		    especies.put("DIVIDA ATIVA DE ESTADO", 24);
		    
		    // '25' - Dívida Ativa de Município  
		    especies.put("DIVIDA ATIVA DE MUNICIPIO", 25);
		    
		    // '31' - Cartão de Crédito
		    especies.put("CARTAO DE CREDITO", 31);
		    
		    // '32' - Boleto de Proposta
		    especies.put("BOLETO PROPOSTA", 32);
		    especies.put("BP", 32);
		    
		    // '33' - Boleto de Aporte
		    especies.put("BOLETO APORTE", 33);
		    
		    // '99' - Outros
		    especies.put("Outros", 99);
		    
		    OLD_DATE = new Date( 1L );
	}
	
	/**
	 * Accepts the bank's short name or its code, with or without leading zeros, ignoring case.
	 * "bb", "1" and "001" match, but "01" does not.
	 */
	public static boolean isCompatible( String tipo )
	{
		if( "BB".equalsIgnoreCase( tipo ) || "1".equalsIgnoreCase( tipo ) || "001".equalsIgnoreCase( tipo ) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the scope string resolved by getEscopos during init. It is null before init has run.
	 */
	public String getScopes(){
		return this.oAuthEscopes;
	}
	/**
	 * Homologation API host, replaced by SERVIDOR_HOMOLOGACAO. It is used only when producao is
	 * false.
	 */
	private String servidorHomologacao = "api.hm.bb.com.br";
	/**
	 * Homologation OAuth host, replaced by SERVIDOR_OAUTH_HOMOLOGACAO. It is likewise used only
	 * outside production.
	 */
	private String servidorOAuthHomologacao = "oauth.hm.bb.com.br";
	
	/**
	 * Stays null unless init finds KEY or a non-empty CERTIFICADO_PFX. While it is null, requests
	 * go out without a client certificate.
	 */
	private X509Cert cert;
	private boolean producao;
	private String client_id;
	private String client_secret;
	/**
	 * Instant after which access_token must be renewed. Starting at OLD_DATE makes the first
	 * request fetch a token.
	 */
	private Date expireAt = OLD_DATE;
	/**
	 * Written only by refreshAuth, together with expireAt. It is reset to null when authentication
	 * fails.
	 */
	private String access_token;// obrigatório para tudo
	private String developer_application_key;
	/**
	 * Holds the complete Authorization header value for the token endpoint, including the "Basic "
	 * prefix.
	 */
	private String basicAuth;
	private String oAuthEscopes;
	/**
	 * The dd.MM.yyyy pattern used for every date written into request bodies.
	 */
	private SimpleDateFormat DMA = new SimpleDateFormat( "dd.MM.yyyy" );
	
	/**
	 * Defaults taken in init. In buildJsonBoleto, a boleto map's own CONVENIO_NUMERO, CARTEIRA and
	 * CARTEIRA_VARIACAO take precedence over them.
	 */
	private Integer numeroConvenio;
	private Integer numeroCarteira;
	private Integer numeroVariacaoCarteira;
	
	/**
	 * Fixes the bank code "001" and the display name passed to WsBase.
	 */
	public WsBB() 
	{
		super( "001", "Banco do Brasil" );
	}
	

	/**
	 * Fills every field that later calls read, so it must run before any request. client_id,
	 * client_secret and developer_application_key are mandatory and fail through getStringObg. The
	 * hosts, certificate, scopes and agreement numbers are optional.
	 */
	@Override
	public void init( boolean producao, Map<String, Object> params,  FlowExecutor flow  ) throws L2Exception
	{
		this.producao =  producao;
		this.client_id = this.getStringObg(params, "client_id", "O item 'client_id' deve ser informado.");
		this.client_secret =  this.getStringObg(params, "client_secret", "O item 'client_secret' deve ser informado.");
		this.developer_application_key =  this.getStringObg(params, PARAM_DEVELOPER_APPLICATION_KEY, "O item 'developer_application_key' deve ser informado.");
		
		// The override is keyed on presence. A key that is present with a null value replaces the
		// default host with null.
		if ( params.containsKey( "SERVIDOR_HOMOLOGACAO" ) )
		{
			this.servidorHomologacao = (String) params.get( "SERVIDOR_HOMOLOGACAO" );
		}
		
		if ( params.containsKey( "SERVIDOR_OAUTH_HOMOLOGACAO" ) )
		{
			this.servidorOAuthHomologacao = (String) params.get( "SERVIDOR_OAUTH_HOMOLOGACAO" );
		}

	      // A PEM key pair takes priority. When KEY is present, CERTIFICADO_PFX is ignored even if
	      // also given.
	      if( params.containsKey( "KEY" ) )
		    {
		    String 	key = (String) params.get( "KEY" );
		    String 	cer = (String) params.get( "CER" );
		    	this.cert = new X509CertPEM( key, cer, null );
		    }
	      
	      else if( params.containsKey( "CERTIFICADO_PFX" ) )
			{
				String pfx = (String) params.get( "CERTIFICADO_PFX" );
				String senha = (String) params.get( "CERTIFICADO_SENHA" );
				
				// An empty or missing PFX string leaves cert null, so requests are sent without a
				// client certificate.
				if( !StrUtils.isNullOrEmpty( pfx ) )
				{
					this.cert = new X509CertA1( pfx, senha );				
				}
			}

		
		// Builds HTTP Basic credentials for the token endpoint: the id and secret are joined with
		// ":" and Base64-encoded, so id "abc" and secret "xyz" encode the text "abc:xyz".
		this.basicAuth =  client_id+":"+client_secret;		
		this.basicAuth = "Basic " + Base64.encode(this.basicAuth.getBytes());
				
		// Fixed at init. refreshAuth sends this value as the OAuth scope.
		this.oAuthEscopes =  this.getEscopos( params );
		
		numeroConvenio = getInt(params, "CONVENIO_NUMERO");
		numeroCarteira = getInt(params, "CARTEIRA" );
		numeroVariacaoCarteira = getInt(params, "CARTEIRA_VARIACAO" );
		
	}
	
	/**
	 * Sends one request synchronously and returns it already executed, so callers read the status
	 * and body straight away. Every call, including the OAuth call from refreshAuth, goes through
	 * here.
	 */
	private HttpRequest newHttpRequest( String url, String metodo, Map<String, String> propriedades,  byte[] dados ) throws Exception
	{
		HttpRequest req;
		
		// Writes into the caller's map. The headers a caller later stores as
		// HTTP_REQUISICAO_CABECALHOS therefore include gw-dev-app-key.
		propriedades.put("gw-dev-app-key", developer_application_key );
		
		
		// Without a certificate, the request uses HttpRequest's default connection.
		if( this.cert == null  )
		{
			req = new HttpRequest(url, metodo, propriedades, dados );
			req.execute();
			
			return req;
		}
				
		// Reading the certificate's CPF/CNPJ forces the key material to be loaded. A wrong format
		// or password is then reported as one clear L2Exception instead of a TLS error.
		try 
		{
			// valida a leitura do certificado antes de usá-lo
			this.cert.getCPFCNPJ( true );
			
		} catch (Exception e) 
		{
			e.printStackTrace();
			throw new L2Exception( "BOLETO BB: Falha ao tentar ler o certificado. Verifique o formato e a senha do arquivo." );
		}
		
		req = new HttpRequest(url, metodo, propriedades, dados );
		// The certificate's socket factory makes the TLS handshake present it as a client
		// certificate.
		req.execute( this.cert.getSSLSocketFactory() );
		
		return req;
	}
	
	
	/**
	 * Sends a JSON body exactly as given. The empty config map means readJsonBoleto and gerarPDF
	 * see no caller parameters.
	 */
	@Override
	public Map<String, Object> incluirBoleto( String jsonBoleto ) throws L2Exception 
	{

		return incluirBoleto( new TreeMap(), jsonBoleto );
	}
	
	/**
	 * Posts the body to /boletos and assembles the result map. Network and parse failures are
	 * folded into SUCESSO false and ERRO_MENSAGEM instead of being thrown.
	 */
	private Map<String, Object> incluirBoleto( Map<String, Object> params, String jsonBoleto ) throws L2Exception 
	{

		Map<String, Object> retorno = VersionInfo.createResponseMap();
	
		// Called outside the try, so a failed token fetch throws L2Exception to the caller rather
		// than going into the result map.
		Map<String, String> headers = getAuthorizationHeaders();
		
		try 
		{

			// The developer key travels both in the query string and, through newHttpRequest, in
			// the gw-dev-app-key header.
			String url = getServerUrl() + "/boletos?gw-dev-app-key="+developer_application_key;
			
			HttpRequest http = newHttpRequest(url, "POST", headers, jsonBoleto.getBytes("UTF-8"));
			
			boolean sucesso = http.isSuccess();
		
			retorno.put("HTTP_REQUISICAO", jsonBoleto);
			retorno.put("HTTP_REQUISICAO_CABECALHOS", headers);
			retorno.put("HTTP_URL", url);
			retorno.put("HTTP_METODO", "POST"  );
			retorno.put("HTTP_STATUS_CODE", http.getStatus() );
			retorno.put("HTTP_STATUS_MESSAGE", http.getStatusMessage() );
			retorno.put("HTTP_RESPOSTA", http.getStringResponse() );
			retorno.put("HTTP_RESPOSTA_CABECALHOS", http.getResponseHeaders() );
			
			retorno.put("SUCESSO", sucesso );
			
			// A 2xx reply counts as success only if its body parses as JSON. Its fields then merge
			// into retorno and are normalised by readJsonBoleto.
			if( sucesso )
			{
				boolean parsed = JsonUtils.jsonToMap( http.getStringResponse(), retorno );
				if( parsed )
				{
					readJsonBoleto( params, retorno );
				}
				else
				{
					// The status was 2xx but the body was not JSON. buildError stores the raw text
					// as ERRO_MENSAGEM, and SUCESSO is overwritten to false.
					buildError( retorno, http );
					retorno.put("SUCESSO", false );
				}
			}
			else
			{
				
				buildError( retorno, http );
				retorno.put("SUCESSO", false );
				
			}
			
			
		}
		catch( Exception err )
		{
			// The HTTP_ entries exist only if the exception came after they were written.
			// ERRO_MENSAGEM then holds the exception text.
			err.printStackTrace();
			retorno.put("SUCESSO", false );
			retorno.put("ERRO_MENSAGEM", err.getLocalizedMessage() );
		}
		
		return retorno;
	}
	
	
	/**
	 * Accepts either a Map of library keys, converted field by field into the bank's JSON, or a
	 * ready JSON String, which is passed through. Required fields missing from a Map raise
	 * L2Exception before anything is sent.
	 */
	private String buildJsonBoleto( Object boleto )	 throws L2Exception
	{
	
		
		if( boleto == null )
		{
			throw new L2Exception("Informe os dados da cobrança (Boleto).");
		}
		else if( boleto instanceof Map )
		{
			Map mapBoleto = (Map) boleto;
			
			Map<String, Object> dados = new LinkedHashMap<>();
			
			// Each agreement number uses the boleto's value when present and otherwise the one
			// read in init.
			dados.put("numeroConvenio", getInt(mapBoleto, "CONVENIO_NUMERO", this.numeroConvenio));
			dados.put("numeroCarteira", getInt(mapBoleto, "CARTEIRA", this.numeroCarteira));
			dados.put("numeroVariacaoCarteira", getInt(mapBoleto, "CARTEIRA_VARIACAO", this.numeroVariacaoCarteira));
			// The modality code is always sent as 1, whatever the input.
			dados.put("codigoModalidade", 1);
			
			addDate( mapBoleto, "DATA_EMISSAO", dados, "dataEmissao", false );
			// DATA_VENCIMENTO and VALOR_BOLETO are the only required fields here, so a map lacking
			// either throws. The emission date and rebate are optional.
			addDate( mapBoleto, "DATA_VENCIMENTO", dados, "dataVencimento", true );
			
			addMoney( mapBoleto, "VALOR_BOLETO", dados, "valorOriginal", true );
			addMoney( mapBoleto, "ABATIMENTO_VALOR", dados, "valorAbatimento", false );
			
			addInteger( mapBoleto, "PROTESTO_DIAS_CORRIDOS", dados, "quantidadeDiasProtesto", false ); // opcional
			addInteger( mapBoleto, "NEGATIVAR_DIAS_CORRIDOS", dados, "quantidadeDiasNegativacao", false ); // opcional
			
			// Acceptance defaults to "N" when DOCUMENTO_ACEITE is missing or empty.
			addString( mapBoleto, "DOCUMENTO_ACEITE", dados, "codigoAceite", false, "N" );
			
			// An unrecognised or missing species yields null, which is still put under
			// codigoTipoTitulo.
			dados.put("codigoTipoTitulo", getCodigoEspecie(getString( mapBoleto, "DOCUMENTO_ESPECIE", null )) );
			
			addString( mapBoleto, "DOCUMENTO_NUMERO", dados, "numeroTituloBeneficiario", false );
			addString( mapBoleto, "NOSSO_NUMERO", dados, "numeroTituloCliente", false );
			addString( mapBoleto, "INSTRUCAO_COBRANCA1", dados, "mensagemBloquetoOcorrencia", false ); // opcional
			
			
		
			// parâmetros OPCIONAIS
			boolean hasDesconto = mapBoleto.get("DESCONTO_DATA_LIMITE") != null && mapBoleto.get("DESCONTO_VALOR") != null;
			
			Map<String, Object> descontoObjj = new LinkedHashMap<>();
			
			// A discount needs both its limit date and its value. If either is missing the object
			// carries only tipo 0, and desconto is still sent.
			if( hasDesconto )
			{
				descontoObjj.put("tipo", 1 );
				
				addDate( mapBoleto, "DESCONTO_DATA_LIMITE", descontoObjj, "dataExpiracao", false );
				addMoney( mapBoleto, "DESCONTO_VALOR", descontoObjj, "valor", false );
				
				dados.put("desconto", descontoObjj );
				
			}
			else
			{
				descontoObjj.put("tipo", 0 );
			}
			
			dados.put("desconto", descontoObjj );
			

			
			///////////////  JUROS ou MORA
			Date dataVencimento = getDate(mapBoleto, "DATA_VENCIMENTO", new Date() );
			// dia seguinte ao vencimento , 24horas
			Date dataLimite = new Date( dataVencimento.getTime() + (86400 * 1000L) );
			
			// Interest is optional. A positive daily value gives tipo 1. Otherwise a positive
			// monthly percentage gives tipo 2. With neither, no jurosMora key is written.
			Double jurosValor = getMoeda2(mapBoleto, "JUROS_VALOR_DIARIO", null );
			Double jurosPercentual = getMoeda2(mapBoleto, "JUROS_PERCENTUAL_MENSAL", null );;
						
			if( jurosValor != null && jurosValor > 0.0 )
			{
				Map<String, Object> juros_mora = new LinkedHashMap<>();
				juros_mora.put("tipo", "1" ); // Valor
				juros_mora.put("valor", jurosValor );
				
				dados.put("jurosMora", juros_mora );
				
			}
			
			else if( jurosPercentual != null && jurosPercentual > 0.0 )
			{
				Map<String, Object> juros_mora = new LinkedHashMap<>();
				juros_mora.put("tipo", "2" ); // Porcentagem
				juros_mora.put("porcentagem", jurosPercentual  );
				
				dados.put("jurosMora", juros_mora );
				
			}
			
			///////////////  MULTA
			
			Map<String, Object> multa_atraso= new LinkedHashMap<>();
			
			Double multaValor = getMoeda2( mapBoleto, "MULTA_ATRASO_VALOR", null );
			Double multaPercentual = getMoeda2(mapBoleto, "MULTA_ATRASO_PERCENTUAL", null );;
			 
			Date multaData = getDate(mapBoleto, "MULTA_ATRASO_DATA", null );;
			
			// Fine follows the same value-before-percentage order as interest, but the multa
			// object is always sent, with tipo 0 when no positive fine is given.
			if( multaValor != null && multaValor > 0.0 )
			{
				multa_atraso.put("tipo", "1" ); // Valor
				// With no MULTA_ATRASO_DATA, the fine starts at dataLimite, exactly 86,400,000 ms
				// after the due date, so a due date at midnight gives midnight of the next day.
				multa_atraso.put("data", DMA.format( multaData == null ? dataLimite : multaData ) ); // sem data informada, dia seguinte ao vencimento
				multa_atraso.put("valor", multaValor );
			}
			else if( multaPercentual != null && multaPercentual > 0.0 )
			{
				multa_atraso.put("tipo", "2" ); // Porcentagem
				multa_atraso.put("data", DMA.format( multaData == null ? dataLimite : multaData )  ); // sem data informada, dia seguinte ao vencimento
				multa_atraso.put("porcentagem", multaPercentual );
			}
			else
			{
				multa_atraso.put("tipo", "0" ); // Sem multa
			}
			
			
			
			dados.put( "multa", multa_atraso );
			
			// DADOS PAGADOR
			
			Map<String, Object> pagador  = new LinkedHashMap<>();
			
			addString( mapBoleto, "PAGADOR_NOME", pagador, "nome", false );
			
			// The raw document text is stripped to digits only when non-empty. "123.456.789-09"
			// becomes 11 digits and tipo 1, and a 14-digit CNPJ gives tipo 2.
			String pagadorCpfCnpj = getString(mapBoleto, "PAGADOR_DOCUMENTO", null);
			
			if( !StrUtils.isNullOrEmpty( pagadorCpfCnpj ) )
			{
				// Only the digits are kept: more than 11 gives tipo 2, otherwise tipo 1.
				pagadorCpfCnpj = StrUtils.somenteNumeros( pagadorCpfCnpj );
				if( pagadorCpfCnpj.length() > 11 )
				{
					pagador.put("tipoInscricao", 2 ); // cnpj
				}
				else
				{
					pagador.put("tipoInscricao", 1 ); // cpf
				}
			}
			
			
			// Always written. It holds the digits-only document when one was given, and otherwise
			// the raw null or empty value.
			pagador.put("numeroInscricao", pagadorCpfCnpj );
			addString( mapBoleto, "PAGADOR_NOME", pagador, "nome", false );    // imprimir boleto
			
			// A missing part is joined as "".
			pagador.put("endereco", 
								
					getString(mapBoleto, "PAGADOR_LOGRADOURO", "") + 
					", "+ getString(mapBoleto, "PAGADOR_NUMERO", "") + 
					". "+ getString(mapBoleto, "PAGADOR_BAIRRO", "") 
			);  // imprimir boleto
			
			addString( mapBoleto, "PAGADOR_CEP", pagador, "cep", false ); // imprimir boleto
			addString( mapBoleto, "PAGADOR_MUNICIPIO", pagador, "cidade", false ); // imprimir boleto
			addString( mapBoleto, "PAGADOR_UF", pagador, "uf", false ); // imprimir boleto
			
			
			dados.put("pagador", pagador );
			
			// BOLETO_GERAR_PIX defaults to false and is sent as "S" or "N".
			dados.put( "indicadorPix", getBoolean(mapBoleto, "BOLETO_GERAR_PIX", false) ? "S" : "N" );
			
			// dados is a LinkedHashMap, so the JSON keeps the insertion order above.
			return JsonUtils.toJson( dados, true );
		}
		else if( boleto instanceof String )
		{
			// A String is taken as finished JSON and sent unchecked.
			return (String) boleto;
		}
		else
		{
			throw new L2Exception("Dados da cobrança (BOLETO) inválidos.");

		}
		
	}	
	
	/**
	 * Resolves a species given as a number, a known name or text containing digits. It returns
	 * null when none of these fit.
	 */
	private Integer getCodigoEspecie( Object especie )
	{
		if( especie == null )
		{
			return null;
		}
		
		if( especie instanceof Number )
		{
			return ((Number) especie).intValue();
		}
		
		String text = String.valueOf( especie );
		
		// The lookup uses the map's case-insensitive comparator, so "fat" finds 18.
		if( especies.containsKey( text ) )
		{
			return especies.get( text );
		}
		
		// Falls back to the digits inside the text. "Espécie 02" becomes "02" and then 2. Text
		// with no digits, or digits too long for an int, gives null.
		text = StrUtils.somenteNumeros( text );
		
		if( !StrUtils.isNullOrEmpty( text ) )
		{
			try 
			{
				return Integer.parseInt(text);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		return null;
	}

/**
 * Reads an optional decimal without rounding. Numbers convert directly and strings parse with
 * Double.parseDouble. A missing value, an unparseable string such as "2,5", or any other type
 * gives defaultValue.
 */
private Double getMoeda2( Map<String, Object> params, String key, Double defaultValue )
{
	Object value = params.get(key);
	
	if( value == null )
	{
		return defaultValue;
	}
	
	Double value2 = null;
	
	if( value instanceof Number )
	{
		value2 = ((Number) value).doubleValue();
	}
	else if( value instanceof String )
	{
		try 
		{
			value2 = Double.parseDouble((String) value);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	if( value2 != null )
	{
		return value2;
	}
	
	return defaultValue;
}
	
	
	/**
	 * Copies an integer only when it can be read. Numbers are truncated (12.9 gives 12), and
	 * strings must be plain integers, so "12.0" is rejected. A rejected or missing value throws
	 * only when required.
	 */
	private void addInteger( Map<String, Object> sourceParams, String sourceKey, Map<String, Object> targetParams, String targetKey, boolean required ) throws L2Exception
	{
		Object value = sourceParams.get(sourceKey);
		
		if( value == null )
		{
			if( required )
			{
				throw new L2Exception("O item '"+sourceKey+"' é obrigatório. Informe um valor válido.");
			}
			return;
		}
		
		Integer value2 = null;
		
		if( value instanceof Number )
		{
			value2 = ((Number) value).intValue();
		}
		else if( value instanceof String )
		{
			try 
			{
				value2 = Integer.parseInt((String) value);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		if( value2 != null )
		{
			targetParams.put(targetKey, value2);
		}
		else if( required )
		{
			throw new L2Exception("O item '"+sourceKey+"' é obrigatório. Informe um inteiro válido.");
		}
	}
	
	private void addString( Map<String, Object> sourceParams, String sourceKey, Map<String, Object> targetParams, String targetKey, boolean required ) throws L2Exception
	{
		addString(sourceParams, sourceKey, targetParams, targetKey, required, null);
	}
	
	/**
	 * Copies non-empty text, turning non-strings into text (123 becomes "123"). An empty string
	 * counts as missing. defaultValue applies only when the field is not required.
	 */
	private void addString( Map<String, Object> sourceParams, String sourceKey, Map<String, Object> targetParams, String targetKey, boolean required, String defaultValue ) throws L2Exception
	{
		Object value = sourceParams.get(sourceKey);
		
		String v;
		
		if( value == null )
		{
			v = null;
		}
		else if( value instanceof String )
		{
			v = (String) value;
		}
		else
		{
			v = String.valueOf(value);
		}
		
		if( v != null && v.length() > 0 )
		{
			targetParams.put(targetKey, v);
		}
		else if( required )
		{
			throw new L2Exception("O item '"+sourceKey+"' é obrigatório. Informe um texto válido.");
		}
		else if( defaultValue != null )
		{
			targetParams.put(targetKey, defaultValue);
		}
	}
	
	
	/**
	 * getDate does the reading. The date is then written in dd.MM.yyyy.
	 */
	private void addDate(  Map<String, Object> sourceParams, String sourceKey,  Map<String, Object> targetParams, String targetKey, boolean required ) throws L2Exception
	{
		Date value = getDate( sourceParams, sourceKey, null );
		
		if( value != null )
		{
			targetParams.put( targetKey, DMA.format( value ) );
		}
		else if( required )
		{
			throw new L2Exception("O item '"+sourceKey+"' é obrigatório. Informe uma data válida.");
		}
	}
	
	
	/**
	 * Copies an amount rounded half-up to two decimals. A present but unparseable value throws
	 * only when required, and is otherwise silently left out.
	 */
	private void addMoney( Map<String, Object> sourceParams, String sourceKey, Map<String, Object> targetParams, String targetKey, boolean required ) throws L2Exception
	{
		Object value = sourceParams.get(sourceKey);
		
		if( value == null )
		{
			if( required )
			{
				throw new L2Exception("O item '"+sourceKey+"' é obrigatório. Informe um valor válido.");
			}
			return;
		}
		
		Double value2 = null;
		
		if( value instanceof Number )
		{
			value2 = ((Number) value).doubleValue();
		}
		else if( value instanceof String )
		{
			try 
			{
				value2 = Double.parseDouble((String) value);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		if( value2 != null )
		{
			// Multiplying by 100, rounding and dividing back rounds to cents: 7.126 becomes 712.6,
			// rounds to 713 and returns as 7.13.
			double round2 = Math.pow(10d, 2d);
		    value2 = (double) Math.round(value2.doubleValue()* round2) / round2;
			targetParams.put(targetKey, value2);
		}
		else if( required )
		{
			throw new L2Exception("O item '"+sourceKey+"' é obrigatório. Informe um valor válido.");
		}
	}
	
	/**
	 * Removes every "," and "." from the superclass's formatted amount, then passes the text to
	 * concatLeft with width 17 and fill "0".
	 */
	@Override
	protected String getMoeda( Map mapBoleto, String key, Double defaultValue )
	{
		
	String value =  super.getMoeda( mapBoleto, key, defaultValue );
		
		return  StrUtils.concatLeft( value.replace(",", "").replaceAll("\\.", ""), 17, "0")  ;

	}
	

	
	/**
	 * Sends a PATCH with numeroConvenio and the changes given: a new due date (DATA_VENCIMENTO)
	 * and a new value (VALOR_BOLETO). The explicit null check gives its own message before
	 * addInteger runs.
	 */
	@Override
	public Map<String, Object> alterarBoleto( Map<String, Object> payLoad ) throws L2Exception 
	{

		// The boleto's identifier becomes part of the PATCH URL. Its absence throws with the given
		// hint.
		String nossoNumero = getStringObg2( payLoad, "NOSSO_NUMERO", "O mesmo enviado como 'numeroTituloCliente'." );
		
		Integer convenio = this.getInt(payLoad, "CONVENIO_NUMERO");
		
		if( convenio == null)
		{
			throw new L2Exception("O item 'CONVENIO_NUMERO'. Informe este número." );
		}
		
		LinkedHashMap change = new LinkedHashMap();
		
		addInteger( payLoad, "CONVENIO_NUMERO", change, "numeroConvenio", true );
		
		LinkedHashMap data = new LinkedHashMap(), valor = new LinkedHashMap();
		addDate( payLoad, "DATA_VENCIMENTO", data, "novaDataVencimento", false );
		// The date change and its indicator are added only when a valid DATA_VENCIMENTO was given.
		// The value change below follows the same rule. With neither, the body holds only
		// numeroConvenio.
		if( !data.isEmpty() )
		{
			change.put("indicadorNovaDataVencimento", "S");
			change.put("alteracaoData", data);
		}
		addMoney( payLoad, "VALOR_BOLETO", valor, "novoValorNominal", false );
		if( !valor.isEmpty() )
		{
			change.put("indicadorNovoValorNominal", "S");
			change.put("alteracaoValor", valor);
		}
		
		String body = JsonUtils.toJson( change );
		
		Map<String, Object> retorno =VersionInfo.createResponseMap();
		
		Map<String, String> headers = getAuthorizationHeaders();
		
		try 
		{
			
			String resource = "/boletos/"+nossoNumero+"?gw-dev-app-key="+developer_application_key;

			
			String url = getServerUrl() + resource;
			
			HttpRequest http = newHttpRequest(url, "PATCH", headers, body.getBytes("UTF-8") );
		
			boolean sucesso = http.isSuccess();
		
			retorno.put("HTTP_REQUISICAO", body);
			retorno.put("HTTP_REQUISICAO_CABECALHOS", headers);
			retorno.put("HTTP_URL", url);
			retorno.put("HTTP_METODO", "PATCH"  );
			retorno.put("HTTP_STATUS_CODE", http.getStatus() );
			retorno.put("HTTP_STATUS_MESSAGE", http.getStatusMessage() );
			retorno.put("HTTP_RESPOSTA", http.getStringResponse() );
			retorno.put("HTTP_RESPOSTA_CABECALHOS", http.getResponseHeaders() );
			
			
			// Unlike registration, failures here do not call buildError. The bank's error text is
			// only available raw in HTTP_RESPOSTA.
			if( sucesso )
			{
				boolean parsed = JsonUtils.jsonToMap( http.getStringResponse(), retorno );
				
				if( !parsed  )
				{
					sucesso = false;
				}
			}
			else
			{
				sucesso = false;
			}
			retorno.put("SUCESSO", sucesso );
		}
		catch( Exception err )
		{
			err.printStackTrace();
			retorno.put("SUCESSO", false );
			retorno.put("ERRO_MENSAGEM", err.getLocalizedMessage() );
		}
	
		return retorno;
	}
		
	/**
	 * Writes off a boleto with POST /boletos/{id}/baixar. The body carries only the agreement
	 * number.
	 */
	@Override
	public Map<String, Object> baixarBoleto( Map<String, Object> payLoad ) throws L2Exception 
	{

		// BOLETO_ID is preferred, and NOSSO_NUMERO is required only when BOLETO_ID is missing or
		// empty.
		String nossoNumero = getString(payLoad, "BOLETO_ID", null);
		
		if(  StrUtils.isNullOrEmpty(nossoNumero) )
		{
			nossoNumero = getStringObg2( payLoad, "NOSSO_NUMERO", "Este 'numeroTituloCliente' é mesmo utilizado na inclusão/consulta do boleto." );
		}
		
		
		Integer convenio = this.getInt(payLoad, "CONVENIO_NUMERO");
		
		if( convenio == null)
		{
			throw new L2Exception(String.format("O item '%s'. Informe esta informação.", "CONVENIO_NUMERO") );
		}
		
		// With convenio 1234567 the body is { "numeroConvenio": 1234567 }.
		String body = String.format("{ \"numeroConvenio\": %d }", convenio );
			
		Map<String, Object> retorno =VersionInfo.createResponseMap();
		
		Map<String, String> headers = getAuthorizationHeaders();
		
		try 
		{
			
			String url = String.format( "%s/boletos/%s/baixar?gw-dev-app-key=%s", getServerUrl(), nossoNumero, developer_application_key );

			
			HttpRequest http = newHttpRequest(url, "POST", headers, body.getBytes("UTF-8") );
		
			boolean sucesso = http.isSuccess();
		
			retorno.put("HTTP_REQUISICAO", body);
			retorno.put("HTTP_REQUISICAO_CABECALHOS", headers);
			retorno.put("HTTP_URL", url);
			retorno.put("HTTP_METODO", "POST"  );
			retorno.put("HTTP_STATUS_CODE", http.getStatus() );
			retorno.put("HTTP_STATUS_MESSAGE", http.getStatusMessage() );
			retorno.put("HTTP_RESPOSTA", http.getStringResponse() );
			retorno.put("HTTP_RESPOSTA_CABECALHOS", http.getResponseHeaders() );
			
			
			if( sucesso )
			{
				boolean parsed = JsonUtils.jsonToMap( http.getStringResponse(), retorno );
				
				if( !parsed  )
				{
					sucesso = false;
				}
			}
			else
			{
				sucesso = false;	
			}
			retorno.put("SUCESSO", sucesso );
		}
		catch( Exception err )
		{
			err.printStackTrace();
			retorno.put("SUCESSO", false );
			retorno.put("ERRO_MENSAGEM", err.getLocalizedMessage() );
		}
	
		return retorno;
	}
	

	
	/**
	 * buildJsonBoleto runs before the request's try block, so its validation errors are thrown
	 * rather than returned in the map. params also serves as the PDF configuration.
	 */
	@Override
	public Map<String, Object> incluirBoleto( Map<String, Object> params ) throws L2Exception
	{
		return incluirBoleto( params, buildJsonBoleto( params ) );  
	}
	
	

	/**
	 * Parses the error body into the given map and sets ERRO_MENSAGEM. A non-JSON body becomes the
	 * message as is. An "erros" list becomes one line per error. Otherwise a top-level "message"
	 * is used, and an empty list leaves no message.
	 */
	private void buildError( Map<String, Object> boleto, HttpRequest http )
	{
		if( !JsonUtils.jsonToMap(http.getStringResponse(), boleto) )
		{
			boleto.put("ERRO_MENSAGEM", http.getStringResponse() );
			return;
		}
		
		
		if( boleto.containsKey( "erros" ) )
		{
			List<Map<String, Object>> erros = (List) boleto.get("erros");
			
			if( erros.size() > 0 )
			{
				StringBuilder sbText = new StringBuilder(  );
				
				
				// Two errors produce "Erros (2): C1 - m1 (PROVIDÊNCIA: p1)\nC2 - m2\n". An empty
				// providencia is left out.
				sbText.append("Erros (").append(erros.size()).append("): ");
				
				for( Map<String, Object> erro:erros )
				{
					String codigo = (String) erro.get("codigo");
					String msg = (String) erro.get("mensagem");
					
					sbText.append( codigo  ).append(" - ").append(msg);
					
					if( erro.containsKey("providencia") )
					{
						if( !"".equals( erro.get("providencia") ) )
						{
							sbText.append(" (PROVIDÊNCIA: ").append( erro.get("providencia") ).append(")");
						}
					}
					sbText.append("\n");
				}
				
				boleto.put("ERRO_MENSAGEM", sbText.toString() );
				
				
			}
			
		}
		
		else if( boleto.containsKey( "message" ) )
		{
			boleto.put("ERRO_MENSAGEM",  boleto.get( "message" ) );
		}
		
	}
	
	
	
	/**
	 * Sends a GET. With an identifier it fetches one boleto, and without one it lists boletos by
	 * filters. Either way the response is normalised by readJsonBoleto, which puts a listing under
	 * LISTA_BOLETOS.
	 */
	@Override
	public Map<String, Object> consultarBoleto( Map<String, Object> payLoad ) throws L2Exception 
	{
		
		Map<String, String> headers = getAuthorizationHeaders();

		Map<String, Object> retorno = VersionInfo.createResponseMap();
		
		StringBuilder url = new StringBuilder();
		
		url.append( this.getServerUrl() );
		 
		// Here NOSSO_NUMERO wins over BOLETO_ID, which is the reverse of baixarBoleto.
		String nossoNumero = getString( payLoad, "NOSSO_NUMERO", getString(payLoad, "BOLETO_ID", null) );

		
		if( !StrUtils.isNullOrEmpty( nossoNumero ) )
		{
			url.append("/boletos/").append( nossoNumero );
			url.append("?gw-dev-app-key=").append( developer_application_key ).append("&");
			 
			 // CAMPO OBRIGATÓRIO
			 String convenio = getStringObg( payLoad, "CONVENIO_NUMERO", "Número do convênio do beneficiário (7 digitos)." );
			 // The one-argument URLEncoder.encode uses the platform default charset. The query
			 // string keeps a trailing "&".
			 url.append("numeroConvenio=").append( URLEncoder.encode(convenio) ).append("&");
			 
		}
		else // sem identificador do boleto: listagem por filtros
		{
			
			url.append("/boletos");
			url.append("?gw-dev-app-key=").append( developer_application_key ).append("&");
			
			 // The listing's situation filter defaults to "B", and modalidadeCobranca below
			 // defaults to "1".
			 String indicadorSituacao = getString( payLoad, "indicadorSituacao", "B" );
			 url.append("indicadorSituacao=").append( URLEncoder.encode( indicadorSituacao )  ).append("&");
			 
			 // CAMPO OBRIGATÓRIO
			 String agencia = getStringObg( payLoad, "AGENCIA_NUMERO", "Número da agência do beneficiário, sem o dígito verificador." );
			 url.append("agenciaBeneficiario=").append( URLEncoder.encode( agencia )  ).append("&");
			 
			 // CAMPO OBRIGATÓRIO
			 String numeroConta = getStringObg( payLoad, "CONTA_CORRENTE_NUMERO", "Número da conta do beneficiário, sem o dígito verificador. Ex: 123873. CAMPO OBRIGATÓRIO." );
			 url.append("contaBeneficiario=").append( URLEncoder.encode( numeroConta )  ).append("&");

			 // Optional filters left unset are still appended, as empty parameters such as
			 // "numeroConvenio=&".
			 String nConvenio = getString(payLoad, "CONVENIO_NUMERO", "");
			 
			 url.append("numeroConvenio=").append( URLEncoder.encode( nConvenio )  ).append("&");
			 
			 
			 String carteiraConvenio = getString( payLoad, "CARTEIRA_CONVENIO", "" );
			 url.append("carteiraConvenio=").append( URLEncoder.encode( carteiraConvenio )  ).append("&");
			 
			 String variacaoCarteiraConvenio = getString( payLoad, "CARTEIRA_VARIACAO", "" );
			 
			 
			 url.append("variacaoCarteiraConvenio=").append( URLEncoder.encode( variacaoCarteiraConvenio )  ).append("&");

			 String modalidadeCobranca = getString(payLoad, "modalidadeCobranca", "1" );
			 
			 url.append("modalidadeCobranca=").append( URLEncoder.encode(modalidadeCobranca)  ).append("&");
			 
			 // One emission date is both the start and the end of the registration range, in
			 // dd.MM.yyyy, as the due-date range.
			 Date inicioRegisro = getDate(payLoad, "DATA_EMISSAO", null);
			 if( inicioRegisro != null )
			 {
				 url.append("dataInicioRegistro=").append( DateUtils.format(inicioRegisro, "dd.MM.yyyy") ).append("&");
				 url.append("dataFimRegistro=").append(DateUtils.format(inicioRegisro, "dd.MM.yyyy") ).append("&");
				 
			 }
			 
			 Date vencimento = getDate(payLoad, "DATA_VENCIMENTO", null);
			 if( vencimento != null )
			 {
				
				 url.append("dataInicioVencimento=").append( DateUtils.format(vencimento, "dd.MM.yyyy") ).append("&");
				 url.append("dataFimVencimento=").append(DateUtils.format(vencimento, "dd.MM.yyyy") ).append("&");
			 }
			
		}
		
		try 
		{
			
			HttpRequest http = newHttpRequest(url.toString(), "GET", headers, null );
		
			boolean sucesso = http.isSuccess();
		
			// Unlike the other operations, request headers are not recorded, and HTTP_REQUISICAO
			// is empty for a GET.
			retorno.put("HTTP_URL", url.toString() );
			retorno.put("HTTP_METODO", "GET"  );
			retorno.put("HTTP_REQUISICAO", ""  );
			retorno.put("HTTP_RESPOSTA",  http.getStringResponse() );
			retorno.put("HTTP_STATUS_CODE", http.getStatus() );
			retorno.put("HTTP_STATUS_MESSAGE", http.getStatusMessage() );
			
			
			if( sucesso )
			{
				boolean parsed = JsonUtils.jsonToMap( http.getStringResponse(), retorno );
				
				if( parsed  )
				{
					readJsonBoleto( payLoad, retorno );
				}
				else 
				{
					buildError( retorno, http );
					sucesso = false;
				}

			}
			else
			{
				buildError( retorno, http );	
				sucesso = false;
			}
			retorno.put("SUCESSO", sucesso );
			
		}
		catch( Exception err )
		{
			err.printStackTrace();
			retorno.put("SUCESSO", false );
			retorno.put("ERRO_MENSAGEM", err.getLocalizedMessage() );
		}
		return retorno;
	}
	
	/**
	 * Parses a bank date in dd.MM.yyyy. A missing key, empty text or unparseable text gives
	 * defaultValue.
	 */
	private static Date readDate( Map<String, Object> payLoad, String key, Date defaultValue )
	{
		if( payLoad.containsKey( key ) )
		{
			// A present null becomes the text "null", which fails to parse and so also yields
			// defaultValue.
			String text = String.valueOf( payLoad.get(key) );
			
			if(StrUtils.isNullOrEmpty( text ) )
			{
				return defaultValue;
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat( "dd.MM.yyyy" );
			
			try 
			{
				return  sdf.parse( text );
				
			} catch (ParseException e) 
			{
				e.printStackTrace();
			}
			
			return defaultValue;
		}
		
		return defaultValue;
	}

	/**
	 * Reads an amount from a response. Numbers convert directly and anything else is parsed as
	 * text. A missing key or unparseable text gives defaultValue, and so does a null value, which
	 * becomes "null".
	 */
	private static Double readMoney( Map<String, Object> payLoad, String key, Double defaultValue  )
	{
		if( payLoad.containsKey( key ) )
		{
			Object value = payLoad.get(key);
			
			if( value instanceof Number )
			{
				return ((Number) value).doubleValue();
			}
			
			String text = String.valueOf( value );
			
			try 
			{
				return Double.parseDouble( text );
				
			} catch ( Exception e) 
			{
				e.printStackTrace();
			}
			
			return defaultValue;
		}
		
		return defaultValue;
	}
	
	
	
/**
 * Adds the library's uppercase keys beside the bank's fields and then calls gerarPDF with config.
 * For a listing, this runs once per boleto, on copies.
 */
private static void readJsonBoleto( Map<String, Object> config, Map<String, Object> mapBoleto )
{
		
		if( mapBoleto.containsKey("boletos") )
		{
			List<Object> boletos = (List) mapBoleto.get("boletos");
			
			List lista = new ArrayList<>();
			
			for( Object item:boletos )
			{
				if( item instanceof Map )
				{
					// Each item is copied into a new map, so the entries under "boletos" keep only
					// the bank's fields. Items that are not maps are dropped.
					Map copia = new LinkedHashMap<>();
					copia.putAll( (Map) item );
					
					
					readJsonBoleto( config, copia );
					
					lista.add( copia );
				}
			}
			
			mapBoleto.put("LISTA_BOLETOS", lista );
						
		}
		else // boleto individual
		{
		
		// Registration and query replies name these fields differently. The first name is used
		// when present, even with a null value, and the second otherwise. BOLETO_ID tries
		// numeroTituloCliente, then numero, then numeroBoletoBB.
		mapBoleto.put("LINHA_DIGITAVEL", mapBoleto.containsKey("codigoLinhaDigitavel") ?  mapBoleto.get("codigoLinhaDigitavel") : mapBoleto.get("linhaDigitavel") );
		mapBoleto.put("CODIGO_BARRAS", mapBoleto.containsKey("textoCodigoBarrasTituloCobranca") ?  mapBoleto.get("textoCodigoBarrasTituloCobranca") : mapBoleto.get("codigoBarraNumerico") );
		mapBoleto.put("BOLETO_ID",  mapBoleto.containsKey("numeroTituloCliente") ?  mapBoleto.get("numeroTituloCliente") : 
				(  mapBoleto.containsKey("numero") ?  mapBoleto.get("numero") : mapBoleto.get("numeroBoletoBB") ) 
				 );
		
		
		
		// Status codes 6 and 11 map to LIQUIDADO, and 7 and 10 to BAIXADO. Every other code maps
		// to EM ABERTO. Without the code, BOLETO_SITUACAO is not set.
		Integer codigoSituacao = getInt(mapBoleto, "codigoEstadoTituloCobranca");
		
		if( codigoSituacao != null )
		{
			switch( codigoSituacao.intValue() )
			{
				case 6:
				case 11:
					mapBoleto.put("BOLETO_SITUACAO", "LIQUIDADO" );
					break;
				case  7:
				case 10:
					mapBoleto.put("BOLETO_SITUACAO", "BAIXADO" );
					break;
				default:
					mapBoleto.put("BOLETO_SITUACAO", "EM ABERTO" );
					
			}
			
			
		}
		
		if( mapBoleto.containsKey("numeroTituloCedenteCobranca") ) // Seu número
		{
			mapBoleto.put("SEU_NUMERO", mapBoleto.get("numeroTituloCedenteCobranca") );
		}
		
		if( mapBoleto.containsKey("numeroTituloCliente") ) // Nosso número
		{
			mapBoleto.put("NOSSO_NUMERO", mapBoleto.get("numeroTituloCliente") );
		}
		
		// The query's field name is checked before the registration's.
		if( mapBoleto.containsKey("dataVencimentoTituloCobranca") )
		{
			mapBoleto.put("DATA_VENCIMENTO", readDate(mapBoleto, "dataVencimentoTituloCobranca", null) );
		}
		else if( mapBoleto.containsKey("dataVencimento") )
		{
			mapBoleto.put("DATA_VENCIMENTO", readDate(mapBoleto, "dataVencimento", null) );
		}
		
		if( mapBoleto.containsKey("dataRegistro") )
		{
			mapBoleto.put("DATA_PROCESSAMENTO", readDate(mapBoleto, "dataRegistro", null) );
		}

		if( mapBoleto.containsKey("dataLimiteRecebimentoTitulo") )
		{
			mapBoleto.put("DATA_LIMITE_PAGAMENTO", readDate(mapBoleto, "dataLimiteRecebimentoTitulo", null) );
		}
		if( mapBoleto.containsKey("valorOriginal") )
		{
			mapBoleto.put("VALOR_BOLETO", readMoney(mapBoleto, "valorOriginal", null) );
		}
	

		if( mapBoleto.containsKey("dataRecebimentoTitulo") )
		{
			mapBoleto.put("DATA_PAGAMENTO", readDate(mapBoleto, "dataRecebimentoTitulo", null) );
		} 

		if( mapBoleto.containsKey("dataCreditoLiquidaca") )
		{
			mapBoleto.put("DATA_CREDITO", readDate(mapBoleto, "dataCreditoLiquidaca", null) );
		} 

		// valorPagoSacado takes priority over valorPago when both exist.
		if( mapBoleto.containsKey("valorPagoSacado") )
		{
			mapBoleto.put("VALOR_RECEBIDO", readMoney(mapBoleto, "valorPagoSacado", null) );
		}	
		else if( mapBoleto.containsKey("valorPago") )
		{
			mapBoleto.put("VALOR_RECEBIDO", readMoney(mapBoleto, "valorPago", null) );
		} 


		if( mapBoleto.containsKey("valorCreditoCedente") )
		{
			mapBoleto.put("VALOR_RECEBIDO_LIQUIDO", readMoney(mapBoleto, "valorCreditoCedente", null) );
		}

		
		if( mapBoleto.containsKey("valorJuroMoraRecebido") )
		{
			mapBoleto.put("VALOR_RECEBIDO_JUROS", readMoney(mapBoleto, "valorJuroMoraRecebido", null) );
		}

		if( mapBoleto.containsKey("valorMultaRecebido") )
		{
			mapBoleto.put("VALOR_RECEBIDO_MULTA", readMoney(mapBoleto, "valorMultaRecebido", null) );
		}
		
		// PIX
		if( mapBoleto.containsKey("qrCode") )
		{
			// qrCode must be a JSON object. Its emv text and txId become the PIX keys.
			Map<String, Object> qrcode = (Map) mapBoleto.get("qrCode");
			
			mapBoleto.put("PIX_QRCODE", qrcode.get("emv"));
			mapBoleto.put("PIX_TXID", 	qrcode.get("txId") );
		}
		
		// PDF
		WsBase.gerarPDF( mapBoleto, config, "001", "BANCO DO BRASIL" );
		
	}
}
	
	
	/**
	 * Fetching the token may trigger a network refresh first, so any request can throw an
	 * authentication L2Exception from here.
	 */
	private Map<String, String> getAuthorizationHeaders() throws L2Exception
	{

		Map<String, String> header = new LinkedHashMap<>();
		
		
		header.put("Authorization", getAccessToken() );
		header.put("Content-Type", "application/json" ); 
		header.put("Accept", "application/json");
		
		return header;
	}

	
	
	/**
	 * Reuses the cached token until expireAt has passed. It calls refreshAuth only then, and
	 * returns the header value with the "Bearer " prefix.
	 */
	protected String getAccessToken() throws L2Exception
	{
	

		if( this.expireAt.before( new Date() ) )
		{
			// gera um novo token
			
			this.refreshAuth();
			
		}
		
		return "Bearer "+ this.access_token;
	}
	
	/**
	 * Requests a client-credentials token with the Basic credentials. On success it stores the
	 * token and computes its expiry. On any failure it clears both and throws L2Exception.
	 */
	private void refreshAuth() throws L2Exception 
	{

		Map<String, String> headers = new TreeMap<>();
		
		headers.put("Authorization", this.basicAuth ); 
		headers.put("Content-Type", "application/x-www-form-urlencoded" );

		
		
		Map<String, Object> formData = new TreeMap<>();
		
		formData.put("grant_type", "client_credentials");
		
		// getEscopos never returns null, so after init the scope is always sent.
		if( this.oAuthEscopes != null )
		{
			formData.put( "scope", this.oAuthEscopes);
		}
		
		try 
		{
			
			Map<String, Object>  jsonToken = new TreeMap<>();
			
			
			byte[] body = HttpRequest.wwwFormUrlEncoded( formData );
			
			
			HttpRequest http = newHttpRequest( getUrlOAuth(), "POST", headers, body );
			
			
			
			// Fails on a non-2xx status, a non-JSON body, or a reply without expires_in. The last
			// case matters because the expiry is computed from it below.
			if( !http.isSuccess() || !JsonUtils.jsonToMap( http.getStringResponse(), jsonToken) || !jsonToken.containsKey("expires_in")  )
			{
				String errMsg = "Erro desconhecido. Code: " + http.getStatus() + ", Content: " + http.getStringResponse();
				
				
				// Clearing the state makes the next getAccessToken try again instead of reusing a
				// stale token.
				this.expireAt = OLD_DATE;
				this.access_token = null;
				
				try
				{
					// Keeps the default message, with the status and body, unless buildError
					// extracts a better one. An exception thrown by buildError replaces the
					// message with its own.
					buildError( jsonToken, http );
					
					if( jsonToken.containsKey("ERRO_MENSAGEM") )
					{
						errMsg = (String) jsonToken.get("ERRO_MENSAGEM");
					}
					
				}
				catch( Exception err )
				{
					err.printStackTrace();
					errMsg = err.getMessage();
				}
				
				System.out.println("Boleto BB:\n"+  http.getStatus() );

				throw new L2Exception("Falha na autenticação do acesso ao servidor do Boleto BB V2: " + errMsg+", Java: "+VersionInfo.getJavaVersion());
				
				
			}
			
			// In production the token is stored only after Authorization.checkAuth returns. An
			// L2Exception from it is rethrown unchanged by the catch below, and any other
			// exception is wrapped.
			if( this.producao )
			{
				br.com.dorrenex.api.utils.v3.Authorization.checkAuth( "BOLETO-ONLINE", "BB", VersionInfo.BUILD_DATE, "A vers\ufffdo de desenvolvimento/demonstra\ufffd\ufffdo s\ufffd pode ser utilizada em homologa\ufffd\ufffdo. (Saiba mais em: HTTPS://www.fornecedor.example/). Vers\ufffdo: 3.7.44." );
			}
			
			Date agora = new Date();
			
			String accessToken = (String) jsonToken.get( "access_token" );
			
			// expires_in vem em segundos
			long future = agora.getTime() + (Integer.valueOf( String.valueOf( jsonToken.get("expires_in") ) )) * 1000;
			
			this.expireAt = new Date( future  );
			this.access_token = accessToken;

		}
		catch( L2Exception err )
		{
			throw err;
		}
		catch( Exception err )
		{
			System.out.println( "Falha ao tentar autorizar o acesso ao Boleto BB V2." );
			err.printStackTrace();
			throw new L2Exception( err );
		}

		
	}
	
	
	/**
	 * Chooses the OAuth scope: a non-empty ESCOPO first, then a non-empty ESCOPOS. Otherwise it
	 * uses the default list of three scopes, separated by spaces.
	 */
	private String getEscopos( Map<String, Object> param )
	{
		
		
		if( param.containsKey( PARAM_ESCOPO ) )
		{
			String scope = (String) param.get( PARAM_ESCOPO );
			
			if( !StrUtils.isNullOrEmpty( scope ) )
			{
				return scope;
			}
		}
		
		
		if( param.containsKey( PARAM_ESCOPOS ) )
		{
			String scope = (String) param.get( PARAM_ESCOPOS );
			
			if( !StrUtils.isNullOrEmpty( scope ) )
			{
				return scope;
			}
		}
		
		return "cobrancas.boletos-requisicao cobrancas.boletos-info cobrancas.convenio-requisicao";
	}
	


	/**
	 * The production host is fixed, while the homologation host comes from servidorHomologacao.
	 * Both end in /cobrancas/v2, to which each operation adds its resource.
	 */
	protected String getServerUrl()
	{
		return producao ? "https://api.bb.com.br/cobrancas/v2" : "https://"+ this.servidorHomologacao +"/cobrancas/v2";
	}	
	
	/**
	 * Works the same way for the token endpoint, with servidorOAuthHomologacao in homologation.
	 */
	private String getUrlOAuth()
	{
		
		return producao ? "https://oauth.bb.com.br/oauth/token" : "https://"+ this.servidorOAuthHomologacao +"/oauth/token";
	}
	
	/**
	 * Returns a single scope, narrower than the three-scope default that getEscopos uses.
	 */
	protected String getEscopoPadrao()
	{
		return "cobrancas.boletos-requisicao";
		
	}

  /**
   * Passes the certificate to the base implementation. It is null when none was configured.
   */
  @Override
	public Map<String, Object> getInfos()
	{
		return getInfos( cert );
	}

}
