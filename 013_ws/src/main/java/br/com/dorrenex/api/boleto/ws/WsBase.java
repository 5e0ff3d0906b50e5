package br.com.dorrenex.api.boleto.ws;

import br.com.dorrenex.api.boleto.VersionInfo;
import br.com.dorrenex.api.boleto.bancos.BancoCore;
import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base for the bank connections. It holds the bank code and name, plus static helpers that read
 * loosely typed maps whose values may be a Number, a String or null.
 */
public abstract class WsBase {

	/**
	 * Descrição do Erro.
	 */
	public static final String P_ERRO_MENSAGEM = "ERRO_MENSAGEM";

	/**
	 * Código do erro. Esse código retorno normalmente pelo banco.
	 */
	public static final String P_ERRO_CODIGO = "ERRO_CODIGO";
	
	/**
	 * Boolean indicando o sucesso da chamada.
	 */
	public static final String P_SUCESSO = "SUCESSO";
	
	/**
	 * Método http utilizado (POST/GET/PUT etc)
	 */
	public static final String P_REQUISICAO_METODO = "REQUISICAO_METODO";
	
	/**
	 * Conteúdo enviado para o servidor remoto. 
	 */
	public static final String P_REQUISICAO_CONTEUDO = "REQUISICAO_CONTEUDO";

	/**
	 * Headers da requisição.
	 */
	public static final String P_REQUISICAO_HEADERS = "P_REQUISICAO_HEADERS";
	
	/**
	 * URL completa.
	 */
	public static final String P_REQUISICAO_URL = "REQUISICAO_URL";

	/**
	 * Headers da resposta.
	 */
	public static final String P_SERVIDOR_RESPOSTA_HEADERS = "SERVIDOR_RESPOSTA_HEADERS";

	/**
	 * Código do status http da resposta (200, 400 ...)
	 */
	public static final String P_SERVIDOR_RESPOSTA_CODIGO = "SERVIDOR_RESPOSTA_CODIGO";
	
	/**
	 * Resposta bruta do servidor remoto.
	 */
	public static final String P_SERVIDOR_RESPOSTA = "SERVIDOR_RESPOSTA";

	/**
	 * Nosso Numero
	 */
	public static final String P_NOSSO_NUMERO = "NOSSO_NUMERO";
	
	/**
	 * Código de barras ITF 44 dígitos.
	 */
	public static final String P_CODIGO_BARRAS = "CODIGO_BARRAS";

	/**
	 * Linha digitável.
	 */
	public static final String P_LINHA_DIGITAVEL = "LINHA_DIGITAVEL";
	
	public static final String P_ACCESS_TOKEN = "ACCESS_TOKEN";
	
	public static final String P_DATA_EXPIRACAO = "DATA_EXPIRACAO";
	
	public static final String P_AUTORIZACAO_DADOS = "AUTORIZACAO_DADOS";
	
	protected static final String API_VERSAO			= "API_VERSAO";
	protected static final String API_DATA_COMPILACAO	= "API_DATA_COMPILACAO";

	public static final String SERVIDOR_RESPOSTA = "SERVIDOR_RESPOSTA";
	
	/**
	 * Todos os bancos devem retornar essa propriedade juntamente com o código do erro do banco.<br>
	 * O campo e usado como tabela de referencia para exibição de descrição com um código comum.
	 * 
	 */
	public static final String SITUACAO_DESCRICAO = "SITUACAO_DESCRICAO";

	/**
	 * Debug (Apenas para desenvolvimento).
	 */
	public static boolean DEBUG = false;

	/**
	 * Codigo do banco.
	 */
	private String bancoCodigo;

	/**
	 * Nome descritivo do banco.
	 */
	private String bancoNome;

	/**
	 * Formato Moeda.
	 */
	private final static DecimalFormat VALOR_15 = (DecimalFormat) NumberFormat.getInstance();

	/**
	 * Encoding padrão da leitura da resposta do servidor. Todos as respostas devem ser convertidos para esse Encoding.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Construtor para classes de conexão com o banco.
	 * 
	 * @param bancoCodigo
	 *            Código do banco
	 * @param bancoNome 
	 * 			  Nome do banco para impressão no boleto.
	 */
	public WsBase(String bancoCodigo, String bancoNome) {
		System.out.printf("L2MAKER-WS-BANCO: %s - %s, V: %s (%s)\n", bancoNome, bancoCodigo, getApiVersao(), getApiDataCompilacao());
		this.bancoCodigo = bancoCodigo;
		this.bancoNome = bancoNome;
	}	

	/**
	 * @param dados
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	protected static Integer getInt(Map<String, Object> dados, String key, Integer defaultValue) {

		// Recupera o valor
		Integer ret = getInt(dados, key);

		// The default applies only to a missing key. A key that is present with a null value
		// reaches Integer.parseInt("null") in getInt and throws.
		if (ret == null) {
			return defaultValue;
		}

		return ret;

	}

	/**
	 * Redurar um numero inteiro do mapeamento.
	 * 
	 * @param dados
	 * @param key
	 */
	protected static Integer getInt(Map<String, Object> dados, String key) {

		// Existe?
		if (dados.containsKey(key)) {

			// Valor
			Object obj = dados.get(key);

			// Númerico?
			if (obj instanceof Number) {
				// The fraction is truncated, so 12.9 gives 12. Strings go to Integer.parseInt, so
				// "12.5" or a null value throws NumberFormatException.
				return ((Number) obj).intValue();
			}

			// Converter string
			return Integer.parseInt(String.valueOf(obj));

		}

		// Chave inexistente
		return null;

	}

	/**
	 * Faz a recuperação do Long
	 * 
	 * @param dados
	 * @param key
	 * @return
	 */
	protected static Long getLong(Map<String, Object> dados, String key) {

		// Existe?
		if (dados.containsKey(key)) {

			// Valor
			Object obj = dados.get(key);

			// Númerico?
			if (obj instanceof Number) {
				// Same rules as getInt: the fraction is truncated, and a null or non-integer
				// string throws NumberFormatException.
				return ((Number) obj).longValue();
			}

			// Converter string
			return Long.parseLong(String.valueOf(obj));

		}

		// Chave inexistente
		return null;
	}

	/**
	 * Recupera uma string obrigatória.
	 * 
	 * @param dados
	 *            Mapeamento com os dados.
	 * @param key
	 *            Chave a ser lida.
	 * @param message
	 *            Mensagem de erro indicando qual campo deve ser passado.
	 * @return
	 * @throws L2Exception
	 */
	protected static String getStringObg(Map<String, Object> dados, String key, String message) throws L2Exception {

		// Leitura do campo tratando o valor null.
		String valor = getString(dados, key, null, -1);

		// A missing key, a null value and an empty string are all rejected with the caller's
		// message.
		if (StrUtils.isNullOrEmpty(valor)) {
			throw new L2Exception(message);
		}

		return valor;

	}

	/**
	 * 
	 * Recupera uma string obrigatória com a exception apenas com o texto do campo.
	 * 
	 * @param dados
	 *            Mapeamento com os dados.
	 * @param key
	 *            Chave a ser lida.
	 * @param descricao
	 *            Descrição do campo.
	 * @return
	 * @throws L2Exception
	 */
	protected static String getStringObg2(Map<String, Object> dados, String key, String descricao) throws L2Exception {

		// Leitura do campo tratando o valor null.
		String valor = getString(dados, key, null, -1);

		if (StrUtils.isNullOrEmpty(valor)) {

			if (descricao == null) {
				// The message always names the key; the description is appended only when one is
				// given.
				throw new L2Exception(String.format("O campo deve ser preenchido: '%s'.", key));
			}
			
			throw new L2Exception(String.format("O campo deve ser preenchido: '%s' - %s", key, descricao));

		}

		return valor;

	}

	/**
	 * Recuperar um texto do mapeamento.
	 * 
	 * @param dados
	 * @param key
	 *            Campo a ser lido
	 * @param defaultValue
	 *            Texto padrão caso extistir valor NULL ou mapeamento não possua a chave.
	 * 
	 * @return
	 */
	protected static String getString(Map<String, Object> dados, String key, String defaultValue) {
		return getString(dados, key, defaultValue, -1);
	}

	/**
	 * Recupera uma string do mapeamento.
	 * 
	 * @param dados
	 * @param key
	 *            Campo a ser lido
	 * @param defaultValue
	 *            Texto padrão caso o campo não existir ou for NULL.
	 * @param length
	 *            Se tiver conteudo e o tamanho for superior esse valor o texto será cortado.
	 * @return
	 */
	protected static String getString(Map<String, Object> dados, String key, String defaultValue, int length) {

		// Existe?
		if (dados.containsKey(key)) {

			// Valor
			Object obj = dados.get(key);

			// Tem valor?
			if (obj == null) {
				// A present null is treated like a missing key.
				return defaultValue;
			}

			// Recupera
			String ret = String.valueOf(obj);

			// Tamanho invalido?
			if (length > 0 && ret.length() > length) {
				// A length of zero or less means no limit. With length 4, "ABCDEF" becomes "ABCD".
				ret = ret.substring(0, length);
			}

			return ret;

		}

		// Chave inexistente
		return defaultValue;
	}

	/**
	 * Recupera uma data do mapeamento.
	 * 
	 * @param dados
	 * @param key
	 * @param defaultValue
	 *            Texto padrão caso extistir valor NULL ou mapeamento não possua a chave.
	 * @return
	 */
	protected static Date getDate(Map<String, Object> dados, String key, Date defaultValue) {

		// Existe?
		if (dados.containsKey(key)) {

			// Valor
			Date data = DateUtils.getDate(dados.get(key));
			// When DateUtils yields no date, the default is returned, as for a missing key.
			if (data != null) {
				return data;
			}

		}

		return defaultValue;
	}

	/**
	 * Gera o PDF
	 * 
	 * @param ret
	 * @param dados
	 * @param bancoCodigo
	 * @param nomeBase
	 */
	@SuppressWarnings("unchecked")
	protected static void gerarPDF(Map<String, Object> ret, Map<String, Object> dados, String bancoCodigo, String nomeBase) {

		// Flag interna
		if (!getBoolean(dados, "BOLETO_GERAR_PDF", false)) {
			// Every path that skips the PDF leaves its reason in ERRO_MENSAGEM_PDF; only success
			// sets ARQUIVO_PDF. PDF failures never reach the caller as exceptions.
			ret.put("ERRO_MENSAGEM_PDF", "PDF não solicitado.");
			return;
		}

		// Gerar PDF apenas se o Status = SUCESSO=true
		if (getBoolean(ret, "SUCESSO", false)) {

			if (ret.containsKey("LINHA_DIGITAVEL")) {

				try {

					// Adiociana os parametros na mesma posição artificial.
					Map<Object, Object> dados2 = new LinkedHashMap<Object, Object>();
					// Insertion order matters: input values overwrite response values under the
					// same key, and BANCO, set last, overwrites both.
					dados2.putAll(ret);
					dados2.putAll(dados);
					dados2.put("BANCO", bancoCodigo);

					// Modelo
					String modelo = getString(dados, "IMPRESSAO_MODELO", "M2");
					// The file is marked for deletion at JVM exit as soon as it is created, so the path in
					// ARQUIVO_PDF is valid only while this process runs.
					File arquivo = File.createTempFile("l2s_boleto_" + nomeBase, ".pdf");
					arquivo.deleteOnExit();

					// Dados Adicionais
					String linha = (String) ret.get("LINHA_DIGITAVEL");
					// A barcode is derived from the digitable line only when neither map already
					// has one.
					if (!dados2.containsKey("CODIGO_BARRAS") && !StrUtils.isNullOrEmpty(linha)) {
						dados2.put("CODIGO_BARRAS", BancoCore.converterLinhaDigitavelParaCodigoBarras(linha));
					}

					// The defaults below are filled in only for keys that neither map provides.
					if (!dados2.containsKey("CONTA_CORRENTE_NUMERO")) {
						dados2.put("CONTA_CORRENTE_NUMERO", "0");
					}

					if (!dados2.containsKey("NOSSO_NUMERO_DV")) {
						dados2.put("NOSSO_NUMERO_DV", " ");
					}

					if (!dados2.containsKey("CARTEIRA")) {
						dados2.put("CARTEIRA", " ");
					}

					if (!dados2.containsKey("LOCAL_PAGAMENTO1")) {
						dados2.put("LOCAL_PAGAMENTO1", "Pagável em qualquer banco até o vencimento");
					}

					if (!dados2.containsKey("LOCAL_PAGAMENTO2")) {
						dados2.put("LOCAL_PAGAMENTO2", "");
					}

					// Gera
					br.com.dorrenex.api.boleto.MakerProxy.l2sGerarBoletoBancario(dados2, modelo, arquivo.getAbsolutePath());

					// Após salvar o arquivo ele será apagado automaticamente.
					arquivo.deleteOnExit();

					// Caminho do arquivo gerado
					ret.put("ARQUIVO_PDF", arquivo.getAbsolutePath());

				} catch (Exception e) {
					// Generation errors are caught, so ret is still returned, carrying the
					// message.
					e.printStackTrace();
					ret.put("ERRO_MENSAGEM_PDF", e.getMessage());
				}

			} else {
				ret.put("ERRO_MENSAGEM_PDF", "Linha digitavel não foi retornada.");
			}

		} else {
			ret.put("ERRO_MENSAGEM_PDF", "PDF não gerado SUCESSO=falso.");
		}

	}

	/**
	 * Redurar um valor numérico do mapeamento.
	 * 
	 * @param dados
	 * @param key
	 * @return
	 */
	protected String getMoeda(Map<String, Object> dados, String key, Double defaultValue) {

		Double valor = defaultValue;

		// Existe?
		if (dados.containsKey(key)) {

			// Valor
			Object obj = dados.get(key);

			// Valor nulo mantém o padrão
			if (obj != null) {

				// Númerico?
				if (obj instanceof Number) {
					valor = ((Number) obj).doubleValue();
				} else {

					// Converter string
					String str = String.valueOf(obj);
					if (str.trim().length() > 0) {
						// A blank string keeps the default. Any other text that is not a number
						// throws NumberFormatException, unlike getDouble.
						valor = Double.parseDouble(str);
					}

				}

			}

		}

		// The value is always formatted with 2 decimal places.
		return BRUtils.formatarNumero(valor, 2);

	}

	/**
	 * Retorna um valor moeda 15 digitos.
	 * 
	 * @param valor
	 * @return
	 */
	protected static String getValor15(Double valor) {

		// Formato Moeda.
		final DecimalFormatSymbols symbol = new DecimalFormatSymbols(Locale.US);
		// The formatter is static and is reconfigured on every call. Locale.US makes the separator
		// a dot regardless of the machine locale.
		synchronized (VALOR_15) {
			VALOR_15.setDecimalFormatSymbols(symbol);

			// Add a mascara.
			VALOR_15.applyPattern("0000000000000.00");

			// Valor Formatado.
			return VALOR_15.format(valor);
		}

	}

	/**
	 * Convert texto em SHA-256 no formato Base64
	 * 
	 * @param texto
	 *            Texto para gerar o check sum.
	 * @return
	 */
	protected static String sha256(String texto) {

		try {

			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Characters outside ISO-8859-1 are encoded as '?' before hashing. The 32-byte digest
			// gives 44 Base64 characters. Any exception returns null instead of throwing.
			return Base64.encode(md.digest(texto.getBytes("ISO8859-1")));

		} catch (Exception ex) {
			return null;
		}

	}

	/**
	 * Requisição HTTP via HttpRequest.
	 * 
	 * @param url
	 * @param metodo
	 * @param headers
	 * @param envelope
	 * @return
	 * @throws Exception
	 */
	protected HttpResponse httpRequest2(String url, String metodo, Map<String, String> headers, String envelope) throws Exception {

		// Nova requisicao
		HttpRequest httpClient = new HttpRequest(url, metodo, headers, (envelope != null) ? envelope.getBytes("UTF-8") : null);

		// Request
		httpClient.execute();

		// Return
		return new HttpResponse(httpClient.getStringResponse(), httpClient.getStatus());

	}

	/**
	 * Requisição HTTP
	 * 
	 * @param url
	 *            Endereço do webservice
	 * @param method
	 *            POST | GET | PUT | DELETE
	 * @param headers
	 *            Mapeamento com o cabeçalho (Headers)
	 * @param envelope
	 *            Corpo da requisição.
	 * @return
	 * @throws Exception
	 */
	protected HttpResponse httpRequest(String url, String method, Map<String, String> headers, String envelope) throws Exception {

		// HttpURLConnection refuses PATCH; HttpRequest sends it.
		if ("PATCH".equals(method)) {
			return httpRequest2(url, method, headers, envelope);
		}

		// Request web
		HttpURLConnection conn = null;

		// cria url de conexão
		URL urlConexao = new URL(url);

		// Conectar
		conn = (HttpURLConnection) urlConexao.openConnection();

		// Timeout connectado e leitura.
		conn.setConnectTimeout(30000);
		// Connect waits up to 30 s and read up to 120 s; exceeding either throws
		// SocketTimeoutException.
		conn.setReadTimeout(120000);

		// Adicionar headers
		for (Map.Entry<String, String> entry : headers.entrySet()) {

			// Debug
			if (DEBUG) {
				// Header values are printed exactly as sent.
				System.out.println("HEADER: '" + entry.getKey() + "' = '" + entry.getValue() + "';");
			}

			// Set
			conn.setRequestProperty(entry.getKey(), entry.getValue());

		}

		// Debug
		if (DEBUG) {
			System.out.println("envelope:\n" + envelope);
		}

		// Conectar
		conn.setRequestMethod(method);
		conn.setDoInput(true);

		// GET?
		if ("GET".equals(method)) {
			// GET sends no body, so the envelope is ignored.
			conn.setDoOutput(false);
		} else {

			// Enviar dados POST, PUT, DELTE
			conn.setDoOutput(true);

			// escreve o envelope
			byte[] bytes = (envelope != null) ? envelope.getBytes(DEFAULT_ENCODING) : new byte[0];
			// The body is encoded as UTF-8, as in httpRequest2; a null body is sent empty.
			OutputStream os = conn.getOutputStream();
			os.write(bytes, 0, bytes.length);

		}

		// The response body is always decoded as UTF-8.
		return new HttpResponse(conn, DEFAULT_ENCODING);

	}

	/**
	 * Retorna o tipo de espécie de acordo com a documentação.<br>
	 * <b>01</b> – CH – Cheque<br>
	 * <b>02</b> – DM – Duplicata Mercantil<br>
	 * <b>04</b> – DS – Duplicata de Serviço<br>
	 * <b>05</b> – nota promissória<br>
	 * <b>06</b> – nota de seguro<br>
	 * <b>08</b> – recibo<br>
	 * <b>98</b> – Duplicata rural<br>
	 * <b>99</b> – conta.<br>
	 * 
	 * <b>17</b> – RC - Recibo de Venda (Mercantil).<br>
	 * <b>18</b> – FAT - Fatura.<br>
	 * <b>25</b> – FI - Financiamento.<br>
	 * 
	 * @param especieCodigo
	 * @return Código da espécie (99 padrão)
	 */
	protected String getTipoEspecie(String especieCodigo) {

		// An empty or missing species gives the default 99.
		if (StrUtils.isNullOrEmpty(especieCodigo)) {
			return "99";
		}

		// The abbreviations are matched ignoring case, before any digit extraction.
		if (especieCodigo.equalsIgnoreCase("DM")) {
			return "02";
		} else if (especieCodigo.equalsIgnoreCase("DS")) {
			return "04";
		} else if (especieCodigo.equalsIgnoreCase("RC")) {
			return "17";
		} else if (especieCodigo.equalsIgnoreCase("FAT")) {
			return "18";
		} else if (especieCodigo.equalsIgnoreCase("FI")) {
			return "25";
		}

		// Texto? Números
		String numeros = StrUtils.somenteNumeros(especieCodigo);

		// One digit is zero-padded and two digits are kept: "5" gives "05" and "12" gives "12".
		// Any other digit count, such as "123", falls back to 99.
		if (numeros.length() == 1) {
			return "0" + numeros;
		} else if (numeros.length() == 2) {
			return numeros;
		}

		return "99";

	}

	/**
	 * Recuperar o texto do corpo da requisição
	 * 
	 * @param req
	 * @return
	 * @throws Exception
	 */
	protected String readPayload(Object req) throws Exception {

		// Lê o corpo da requisico
		Object retorno;

		// Servelet?
		if (req instanceof InputStream) {
			// A raw stream is read as UTF-8; any other request object is handed to HttpRequest.
			retorno = HttpRequest.getReadInputStream((InputStream) req, DEFAULT_ENCODING);
		} else {
			retorno = HttpRequest.getRequestBody(req);			
		}

		// A null body becomes the text "null".
		return String.valueOf(retorno);

	}

	/**
	 * Obter um flag do dados.<br>
	 * Valores verdadeiros: Boolean true, número 1 ou os textos S, SIM, T, TRUE, Y, YES e 1. Qualquer outro valor é False.
	 * O valor default é retornado quando a chave não existir ou o valor for NULL.
	 * Não diferencia maiusculas de minusculas.
	 * 
	 * @param dados
	 *            Mapeamento que contem o dado.
	 * @param key
	 *            Chave
	 * @param defaultValue
	 *            Valor default quando a chave não existir.
	 * @return TRUE ou FALSE conforme configuração.
	 */
	protected static boolean getBoolean(Map<String, Object> dados, String key, boolean defaultValue) {

		// Chave existe?
		if (dados.containsKey(key)) {

			Object valor = dados.get(key);
			if (valor == null) {
				return defaultValue;
			} else if (valor instanceof Boolean) {
				return ((Boolean) valor).booleanValue();
			} else if (valor instanceof Number) {
				// The number is truncated before the comparison, so 1.9 counts as true and 2 as
				// false.
				return ((Number) valor).intValue() == 1;
			}

			// Valida o texto.
			String ret = String.valueOf(valor);
			// The text is not trimmed, so " S" is false.
			return "S".equalsIgnoreCase(ret) ||
					"SIM".equalsIgnoreCase(ret) ||
					"T".equalsIgnoreCase(ret) ||
					"TRUE".equalsIgnoreCase(ret) ||
					"Y".equalsIgnoreCase(ret) ||
					"YES".equalsIgnoreCase(ret) ||
					"1".equalsIgnoreCase(ret);
		}

		return defaultValue;
	}

	/**
	 * Cria um novo response
	 * 
	 * @return
	 */
	public static Map<String, Object> newResponseMap() {

		// LinkedHashMap keeps the version fields first in the response.
		Map<String, Object> dados = new LinkedHashMap<String, Object>();

		// Versão compilação
		dados.put(API_VERSAO, "3.7.44");
		// These literals must match getApiVersao and getApiDataCompilacao.
		dados.put(API_DATA_COMPILACAO, "2026-08-13");

		// Retornar
		return dados;

	}
	
	/**
	 * Verifica se a propriedade está preenchida.
	 * 
	 * @param dados Mapeamento com os dados.
	 * @param chave Chave.
	 * @return TRUE se tiver o valor e for texto, FALSE o contrario.
	 */
	protected boolean isNotEmpty(Map<String, Object> dados, String chave) {

		// Existe a propriedade?
		if (dados.containsKey(chave)) {

			Object valor = dados.get(chave);
			
			// Valor nulo?
			if (valor == null) {
				return false;
			}
			
			// A value that is only whitespace counts as empty.
			return String.valueOf(valor).trim().length() > 0;

		}

		return false;

	}
	
	/**
	 * Data da compilação da API.
	 * 
	 * @return dados o formato yyyy-MM-dd.
	 */
	public static String getApiDataCompilacao() {
		return "2026-08-13";
	}
	
	/**
	 * Versão da API.
	 * 
	 * @return Versão da API.
	 */
	public static String getApiVersao() {
		return "3.7.44";
	}
	
	/**
	 * Versão do Java instalada na máquina.
	 * 
	 * @return Versão do Java.
	 */
	public static String getJavaVersao() {
		return VersionInfo.getJavaVersion();
	}
	
	/**
	 * Alterar JSON (Letras).
	 * 
	 * @param dados
	 * @return
	 * @throws L2Exception
	 */
	public Map<String, Object> alterarBoleto(String dados) throws L2Exception {
		// The default rejects JSON text; banks that accept it override this method.
		throw new L2Exception(String.format("Dados em JSON (Letras) não suportado por esse banco ('%s'). Utilize o mapeamento.", getBancoCodigo()));
	}

	/**
	 * Retorna a Chave de consulta do token.
	 * 
	 * @param force
	 * @return dados a chave e data da expiração.
	 */
	public Map<String, Object> getAuthentication(boolean force) throws L2Exception {
		// The default means no token support; banks with token authentication override it.
		throw new L2Exception(String.format("Não suportada para este banco (getAuthentication / '%s').", getBancoCodigo()));
	}
	
	/**
	 * Obter um valor númerico do dados.
	 * 
	 * @param dados
	 *            Mapeamento que contem o dado.
	 * @param key
	 *            Nome do atributo.
	 * @param defaultValue
	 *            Valor padrão para inicializar a variavel.
	 * @return Valor númerico no formato exponencial.
	 */
	@SuppressWarnings("unchecked")
	protected Double getDouble(Map dados, String key, Double defaultValue) {
		
		// Valor
		Double ret = defaultValue;

		// Fórmula?
		if (dados.containsKey(key)) {

			// Valor original
			Object obj = dados.get(key);

			// Númerico?
			if (obj == null) {
				// Unlike getMoeda, an empty or unparseable string returns the default instead of
				// throwing.
				return defaultValue;
			} else if (obj instanceof Number) {
				ret = ((Number) obj).doubleValue();
			} else {

				// Valor texto
				String str = String.valueOf(obj);

				// Devem ser convertidos no formato númerico.
				if (str.length() > 0) {

					try {
						ret = Double.parseDouble(str);
					} catch (Exception e) {
						e.printStackTrace();
						return defaultValue;
					}

				} else {
					return defaultValue;
				}

			}

		}

		return ret;

	}


	/**
	 * Detalhes da conexão.
	 * 
	 * @return Mapeamento com os dados.
	 */
	public Map<String, Object> getInfos() {
		return getInfos(null);
	}
	
	/**
	 * Detalhes da conexão.
	 * @param cert Certificado digital (NULL não utilizado).
	 * @return Mapeamento com os dados.
	 */
	protected Map<String, Object> getInfos(X509Cert cert) {

		Map<String, Object> dados = newResponseMap();
		
		// Dados
		dados.put("BANCO_CODIGO", getBancoCodigo());
		dados.put("BANCO_NOME", getBancoNome());
		
		// Certificate read errors are stored in CERTIFICADO_ERRO and are never thrown.
		if (cert != null) {
			try {

				dados.put("CERTIFICADO_NOME", cert.getCommonName());
				dados.put("CERTIFICADO_DATA_INICIAL", cert.getStartDate());
				dados.put("CERTIFICADO_DATA_EXPIRACAO", cert.getExpirationDate());
				
			} catch (Exception e) {
				dados.put("CERTIFICADO_ERRO", e.getMessage());
			}
		}
		
		return dados;
	}

	public String getBancoCodigo() {
		return bancoCodigo;
	}

	public String getBancoNome() {
		return bancoNome;
	}
}
