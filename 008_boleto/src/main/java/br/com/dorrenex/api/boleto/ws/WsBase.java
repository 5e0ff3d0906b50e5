/*
 * Serves as the base for bank web-service clients, storing the bank code and name given to the
 * constructor. Subclasses use it to read typed values out of loosely typed request maps with
 * defaults, send HTTP calls and read incoming payloads, then assemble response maps with
 * newResponseMap and the shared key constants. After a successful registration, gerarPDF can copy
 * fields from the response into the boleto map and render a temporary PDF. alterarBoleto and
 * getAuthentication throw L2Exception unless a subclass overrides them. The one shared mutable
 * state is the static VALOR_15 formatter, which only the synchronized getValor15 touches.
 */
package br.com.dorrenex.api.boleto.ws;

import br.com.dorrenex.api.boleto.MakerProxy;
import br.com.dorrenex.api.boleto.VersionInfo;
import br.com.dorrenex.api.boleto.bancos.BancoCore;
import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;

public abstract class WsBase {
	
	/**
	 * Keys of the response maps built by subclasses, with each value's type in the trailing
	 * comments. P_SUCESSO and SUCESSO hold the same text, as do P_SERVIDOR_RESPOSTA and
	 * SERVIDOR_RESPOSTA, so each pair addresses a single map entry.
	 */
	public static final String P_ERRO_MENSAGEM = "ERRO_MENSAGEM";//String
	public static final String P_ERRO_CODIGO = "ERRO_CODIGO";

	public static final String P_SUCESSO = "SUCESSO";//boolean

	public static final String P_REQUISICAO_METODO = "REQUISICAO_METODO";//String
	public static final String P_REQUISICAO_CONTEUDO = "REQUISICAO_CONTEUDO";//String
	/**
	 * Unlike its siblings, this key's text keeps the "P_" prefix, so readers must use the constant
	 * rather than the bare name.
	 */
	public static final String P_REQUISICAO_HEADERS = "P_REQUISICAO_HEADERS";
	public static final String P_REQUISICAO_URL = "REQUISICAO_URL";//String
	public static final String P_SERVIDOR_RESPOSTA_HEADERS = "SERVIDOR_RESPOSTA_HEADERS";//String
	public static final String P_SERVIDOR_RESPOSTA_CODIGO = "SERVIDOR_RESPOSTA_CODIGO";//Integer
	public static final String P_SERVIDOR_RESPOSTA = "SERVIDOR_RESPOSTA";//String

	public static final String P_NOSSO_NUMERO = "NOSSO_NUMERO";//String
	public static final String P_CODIGO_BARRAS = "CODIGO_BARRAS";//String
	public static final String P_LINHA_DIGITAVEL = "LINHA_DIGITAVEL";//String
	
	public static final String P_ACCESS_TOKEN = "ACCESS_TOKEN";//String --- getAuthentication
	public static final String P_DATA_EXPIRACAO = "DATA_EXPIRACAO";//Date ----- getAuthentication
	public static final String P_AUTORIZACAO_DADOS = "AUTORIZACAO_DADOS";//Map<String, Object> -- getAuthentication

	/**
	 * Written by newResponseMap at the start of every response map.
	 */
	protected static final String API_VERSAO = "API_VERSAO";
	protected static final String API_DATA_COMPILACAO = "API_DATA_COMPILACAO";

	//Resposta | All
	public static final String SERVIDOR_RESPOSTA = "SERVIDOR_RESPOSTA";
	public static final String SITUACAO_DESCRICAO = "SITUACAO_DESCRICAO";//String ----- para boolean SUCESSO
	public static final String SUCESSO = "SUCESSO";//boolean

	/**
	 * Static and non-final, so one switch governs every instance; when true, httpRequest prints
	 * each header and the payload to standard output.
	 */
	public static boolean DEBUG = false;
	
	private String bancoCodigo;
	private String bancoNome;

	/**
	 * The code and name are what getBancoCodigo and getBancoNome return, used in the default
	 * exception messages and in getInfos.
	 */
	public WsBase(String codigo, String nome) {
		super();
		bancoCodigo = codigo;
		bancoNome = nome;
	}
	
	/**
	 * Returns null only when the key is absent. A Number is truncated by intValue, so 12.9 gives
	 * 12. Anything else is parsed from its text, so "12.5", or a stored null (text "null"), throws
	 * NumberFormatException.
	 */
	protected Integer getInt(Map<String, Object> mapa, String campo) {
		if (mapa.containsKey(campo)) {
			Object o = mapa.get(campo);
			return (o instanceof Number) ? ((Number)o).intValue() : Integer.parseInt(String.valueOf(o));
		}
		return null;
	}

	/**
	 * Same rules as getInt, widened to long.
	 */
	protected Long getLong(Map<String, Object> mapa, String campo) {
		if (mapa.containsKey(campo)) {
			Object o = mapa.get(campo);
			return (o instanceof Number) ? ((Number)o).longValue() : Long.parseLong(String.valueOf(o));
		}
		return null;
	}

	/**
	 * Absent, null and empty values all throw L2Exception carrying exactly the caller's msg; no
	 * length limit applies.
	 */
	protected String getStringObg(Map<String, Object> mapa, String campo, String msg) throws L2Exception {
		String r = getString(mapa, campo, null, -1);
		if (StrUtils.isNullOrEmpty(r)) {
			throw new L2Exception(msg);
		}
		return r;
	}

	/**
	 * The message always names the field, e.g. campo "CEP" with msg null gives "O campo deve ser
	 * preenchido: 'CEP'.", and with msg "x" gives "... 'CEP' - x".
	 */
	protected String getStringObg2(Map<String, Object> mapa, String campo, String msg) throws L2Exception {
		String r = getString(mapa, campo, null, -1);
		if (StrUtils.isNullOrEmpty(r)) {
			if (msg == null) {
				throw new L2Exception(String.format("O campo deve ser preenchido: '%s'.", campo));
			}
			throw new L2Exception(String.format("O campo deve ser preenchido: '%s' - %s", campo, msg));
		}
		return r;
	}

	protected String getString(Map<String, Object> mapa, String campo, String defaultValue) {
		return getString(mapa, campo, defaultValue, -1);
	}

	/**
	 * Non-string values go through String.valueOf, so Integer 7 becomes "7". A maxLength of zero
	 * or less means no limit; "ABCDEF" with 4 gives "ABCD". A missing key and a null value both
	 * yield defaultValue.
	 */
	protected String getString(Map<String, Object> mapa, String campo, String defaultValue, int maxLength) {
		if (mapa.containsKey(campo)) {
			Object o = mapa.get(campo);
			if (o == null) {
				return defaultValue;
			}
			String s = String.valueOf(o);
			if (maxLength > 0 && s.length() > maxLength) {
				s = s.substring(0, maxLength);
			}
			return s;
		}
		return defaultValue;
	}

	/**
	 * Conversion is left to DateUtils.getDate, and any null result falls back to defaultValue.
	 */
	protected Date getDate(Map<String, Object> mapa, String campo, Date defaultValue) {
		if (mapa.containsKey(campo)) {
			Date d = DateUtils.getDate(mapa.get(campo));
			if (d != null) {
				return d;
			}
		}
		return defaultValue;
	}


	/**
	 * Null or blank text keeps defaultValue, and the chosen number is formatted by
	 * BRUtils.formatarNumero with two decimals. Unlike getDouble, unparseable text lets
	 * NumberFormatException reach the caller.
	 */
	protected String getMoeda(Map<String, Object> mapa, String campo, Double defaultValue) {
		Double d = defaultValue;
		if (mapa.containsKey(campo)) {
			Object o = mapa.get(campo);
			if (o != null) {
				if (o instanceof Number) {
					d = ((Number)o).doubleValue();
				} else {
					String s = String.valueOf(o);
					if (s.trim().length() > 0) {
						d = Double.parseDouble(s);
					}
				}
			}
		}
		return BRUtils.formatarNumero(d, 2);
	}

	/**
	 * Unparseable text, including whitespace-only "  ", prints a stack trace and returns
	 * defaultValue. An empty string returns the default without trying to parse.
	 */
	protected static Double getDouble(Map<String, Object> mapa, String campo, Double defaultValue) {
		Double d = defaultValue;
		if (mapa.containsKey(campo)) {
			Object o = mapa.get(campo);
			if (o == null) {
				return defaultValue;
			}
			if (o instanceof Number) {
				d = ((Number)o).doubleValue();
			} else {
				String s = String.valueOf(o);
				if (s.length() == 0) {
					return defaultValue;
				}
				
				try {
					d = Double.parseDouble(s);
				} catch (Exception e) {
					e.printStackTrace();
					return defaultValue;
				}
			}
		}
		return d;
	}

	/**
	 * Synchronized because VALOR_15 is one shared DecimalFormat whose symbols and pattern are
	 * reset on every call. The pattern gives 13 integer digits, a '.' and two decimals, so 1234.5
	 * becomes "0000000001234.50".
	 */
	protected static synchronized String getValor15(Double valor) {
		DecimalFormatSymbols df = new DecimalFormatSymbols(Locale.US);
		VALOR_15.setDecimalFormatSymbols(df);
		VALOR_15.applyPattern("0000000000000.00");
		return VALOR_15.format(valor);
	}

	/**
	 * Hashes the ISO-8859-1 bytes of base and returns the 32-byte digest as Base64 text (44
	 * characters); any exception yields null.
	 */
	protected static String sha256(String base) {
		try{
			java.security.MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(base.getBytes("ISO8859-1"));

			return Base64.encode(hash);
		} catch(Exception ex){
			return null;
		}
	}

	/**
	 * Taken from the default-locale NumberFormat and cast to DecimalFormat; getValor15 overwrites
	 * its symbols and pattern before each use.
	 */
	private static final DecimalFormat VALOR_15 = (DecimalFormat)NumberFormat.getInstance();

	/**
	 * Charset for outgoing bodies, for decoding responses in httpRequest, and for reading streams
	 * in readPayload.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Delegates to the library HttpRequest; a null payload sends no body, and the result carries
	 * the response text and status code.
	 */
	protected HttpResponse httpRequest2(String url, String method, Map<String, String> headers, String payload) throws Exception {
		HttpRequest httpRequest = new HttpRequest(url, method, headers, payload!= null ? payload.getBytes(DEFAULT_ENCODING) : null);
		httpRequest.execute();
		return new HttpResponse(httpRequest.getStringResponse(), httpRequest.getStatus());
	}

	@SuppressWarnings("deprecation")
	protected HttpResponse httpRequest(String url, String method, Map<String, String> headers, String payload) throws Exception {

		// Connect timeout is 30 seconds and read timeout 120 seconds. headers is iterated
		// directly, so it must not be null.
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(1000 * 30);
		con.setReadTimeout(1000 * 120);
		Entry<String, String> e;

		for (Iterator<Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext(); ) {
			e = it.next();
			if (DEBUG) {
				System.out.println("HEADER: '" + e.getKey() + "' = '" + e.getValue() + "';");
			}
			con.setRequestProperty(e.getKey(), e.getValue());
		}
		if (DEBUG) {
			System.out.println("envelope:\n" + payload);
		}

		// Method and doOutput have to be set before getOutputStream opens the connection, since
		// HttpURLConnection refuses these settings once connected.
		con.setRequestMethod(method);

		con.setDoInput(true);
		if ("GET".equals(method)) {
			con.setDoOutput(false);
		} else {
			con.setDoOutput(true);

			// The body is encoded as UTF-8, like httpRequest2. Any method other than GET needs a
			// non-null payload.
			byte[] jsonData = payload.getBytes(DEFAULT_ENCODING);
			con.getOutputStream().write(jsonData, 0, jsonData.length);
		}

		// Status and body are read later by HttpResponse, which decodes with UTF-8.
		return new HttpResponse(con, DEFAULT_ENCODING);
	}

	/**
	 * Converte a espécie do título para o código de dois dígitos:
	 * "DM" -> "02", "DS" -> "04", "RC" -> "17", "FAT" -> "18", "FI" -> "25";
	 * caso contrário usa os dígitos informados (1 ou 2), ou <b>"99"</b>, se não.
	 */
	protected String getTipoEspecie(String especie) {
		// Matching is case-insensitive, so "dm" gives "02". Any other input keeps only its digits:
		// "N 5" becomes "5" and then "05", while "123" gives "99".
		if (StrUtils.isNullOrEmpty(especie)) {
			return "99";
		}
		if (especie.equalsIgnoreCase("DM")) {
			return "02";
		} else if (especie.equalsIgnoreCase("DS")) {
			return "04";
		} else if (especie.equalsIgnoreCase("RC")) {
			return "17";
		} else if (especie.equalsIgnoreCase("FAT")) {
			return "18";
		} else if (especie.equalsIgnoreCase("FI")) {
			return "25";
		}
		especie = StrUtils.somenteNumeros(especie);
		if (especie.length() == 1) {
			return "0" + especie;
		} else if (especie.length() == 2) {
			return especie;
		}
		return "99";
	}

	/**
	 * A servlet request body is read with its declared encoding and an InputStream as UTF-8.
	 * Anything else goes through String.valueOf, so a String passes through unchanged and null
	 * becomes "null".
	 */
	protected String readPayload(Object param) throws Exception {
		if (param instanceof HttpServletRequest) {
			param = getRequestBody((HttpServletRequest)param);
		} else if (param instanceof InputStream) {
			param = getReadInputStream((InputStream)param, DEFAULT_ENCODING);
		}
		return String.valueOf(param);
	}

	/**
	 * If the request reports no encoding, or the lookup throws, UTF-8 is used.
	 */
	private static final String getRequestBody(HttpServletRequest request) throws Exception {
		String encoding = null;

		try {
			encoding = request.getCharacterEncoding();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (StrUtils.isNullOrEmpty(encoding)) {
			encoding = DEFAULT_ENCODING;
		}

		return getReadInputStream(request.getInputStream(), encoding);
	}

	/**
	 * Reads 128 characters at a time until read stops returning a positive count. A null stream
	 * yields "". Closing the BufferedReader in finally also closes the wrapped stream.
	 */
	private static final String getReadInputStream(InputStream is, String encoding) throws Exception {
		Reader in = null;
		StringBuilder body = new StringBuilder();

		int i = -1;
		try {
			if (is != null) {
				in = new BufferedReader(new InputStreamReader(is, encoding));
				char[] chars = new char[128];
				for (; (i = in.read(chars)) > 0; body.append(chars, 0, i));
			} else {
				body.append("");
			}
		} catch(IOException e) {
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch(IOException ioe) {
					throw ioe;
				}
			}
		}

		return body.toString();
	}

	/**
	 * A Boolean is returned as is, and a Number is true only when intValue is 1, so 2 is false and
	 * 1.9 is true. Text is true only for the listed words, case-insensitively. Any other text,
	 * such as "N" or "", gives false, not defaultValue.
	 */
	protected static boolean getBoolean(Map<String, Object> mapa, String campo, boolean defaultValue) {
		if (mapa.containsKey(campo)) {
			Object o = mapa.get(campo);
			if (o == null) {
				return defaultValue;
			}

			if (o instanceof Boolean) {
				return ((Boolean)o).booleanValue();
			}
			if (o instanceof Number) {
				return ((Number)o).intValue() == 1;
			}
			String s = String.valueOf(o);
			return "S".equalsIgnoreCase(s)
						|| "SIM".equalsIgnoreCase(s)
						|| "T".equalsIgnoreCase(s)
						|| "TRUE".equalsIgnoreCase(s)
						|| "Y".equalsIgnoreCase(s)
						|| "YES".equalsIgnoreCase(s)
						|| "1".equalsIgnoreCase(s)
					;
		}
		return defaultValue;
	}


	/**
	 * LinkedHashMap keeps insertion order, so the version entries come first and the caller's keys
	 * follow.
	 */
	public static Map<String, Object> newResponseMap() {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put(API_VERSAO, getApiVersao());
		r.put(API_DATA_COMPILACAO, getApiDataCompilacao());
		return r;
	}


	/**
	 * Whitespace-only text counts as empty, while a number such as 0 counts as filled.
	 */
	protected boolean isNotEmpty(Map<String, Object> boleto, String campo) {
		if (boleto.containsKey(campo)) {
			Object o = boleto.get(campo);
			if (o == null) {
				return false;
			}
			return (String.valueOf(o)).trim().length() > 0;
		}
		return false;
	}

	public static String getApiDataCompilacao() {
		return "2025-07-11";
	}

	public static String getApiVersao() {
		return "3.6.15";
	}

	
	public static String getJavaVersao() {
		return VersionInfo.getJavaVersion();
	}


	/**
	 * Default for banks without JSON support: always throws L2Exception naming the bank code.
	 * Subclasses that accept JSON override it.
	 */
	public Map<String, Object> alterarBoleto(String json) throws L2Exception {
		String codBanco = getBancoCodigo();
		throw new L2Exception(String.format("Dados em JSON (Letras) nÃ£o suportado por esse banco ('%s'). Utilize o mapeamento.", codBanco));
	}

	/**
	 * 
	 * @param renovar Não utilizado!
	 * @return
	 * @throws L2Exception
	 */
	public Map<String, Object> getAuthentication(boolean renovar) throws L2Exception {
		// Throws L2Exception with the bank code unless a subclass overrides it; renovar has no
		// effect here.
		String codBanco = getBancoCodigo();
		throw new L2Exception(String.format("NÃ£o suportada para este banco (getAuthentication / '%s').", codBanco));
	}

	/**
	 * Acts only when the response's SUCESSO is true, the boleto asks for BOLETO_GERAR_PDF, and a
	 * LINHA_DIGITAVEL exists. It writes bank, nosso número, line, barcode and PIX data into the
	 * caller's boleto map before rendering. Any failure is printed and swallowed, so the response
	 * then simply lacks ARQUIVO_PDF.
	 */
	protected void gerarPDF(Map<String, Object> incluirBoletoResponse, Map<String, Object> boleto, String codBanco, String nossoNumero) {
		if (getBoolean(incluirBoletoResponse, "SUCESSO", false)) {
			if (getBoolean(boleto, "BOLETO_GERAR_PDF", false) && incluirBoletoResponse.containsKey("LINHA_DIGITAVEL")) {
				try {
					boleto.put("BANCO", codBanco);
					if (incluirBoletoResponse.containsKey("NOSSO_NUMERO")) {
						boleto.put("NOSSO_NUMERO", incluirBoletoResponse.get("NOSSO_NUMERO"));
					}
					if (incluirBoletoResponse.containsKey("NOSSO_NUMERO_DV")) {
						boleto.put("NOSSO_NUMERO_DV", incluirBoletoResponse.get("NOSSO_NUMERO_DV"));
					}
					// The value is cast to String; a non-String value throws ClassCastException,
					// which the catch below absorbs.
					String linhaDigitavel = (String)incluirBoletoResponse.get("LINHA_DIGITAVEL");
					boleto.put("LINHA_DIGITAVEL", linhaDigitavel);
					// When the response has no barcode, it is derived from the linha digitável by
					// BancoCore.
					boleto.put("CODIGO_BARRAS", incluirBoletoResponse.containsKey("CODIGO_BARRAS") ? (String)incluirBoletoResponse.get("CODIGO_BARRAS") : BancoCore.converterLinhaDigitavelParaCodigoBarras(linhaDigitavel));

					boleto.put("PIX_QRCODE", incluirBoletoResponse.get("PIX_QRCODE"));
					// Rendering model defaults to "M2" when IMPRESSAO_MODELO is absent or null.
					String modelo = getString(boleto, "IMPRESSAO_MODELO", "M2");
					File arquivo = File.createTempFile("l2s_boleto_" + nossoNumero, ".pdf");
					MakerProxy.l2sGerarBoletoBancario(boleto, modelo, arquivo.getAbsolutePath());
					// The file is removed only at JVM exit, so callers must use the ARQUIVO_PDF
					// File before then.
					arquivo.deleteOnExit();
					incluirBoletoResponse.put("ARQUIVO_PDF", arquivo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same as getInfos(null): bank data and version keys only, with no certificate fields.
	 */
	public Map<String, Object> getInfos() {
		return getInfos(null);
	}
	
	/**
	 * Certificate read errors are stored under CERTIFICADO_ERRO rather than thrown, so the bank
	 * data is always returned.
	 */
	protected Map<String, Object> getInfos(X509Cert cert) {
		Map<String, Object> mapa = newResponseMap();
		mapa.put("BANCO_CODIGO", getBancoCodigo());
		mapa.put("BANCO_NOME", getBancoNome());
		if (cert != null) {
			try {
				mapa.put("CERTIFICADO_NOME", cert.getCommonName());
				mapa.put("CERTIFICADO_DATA_INICIAL", cert.getStartDate());
				mapa.put("CERTIFICADO_DATA_EXPIRACAO", cert.getExpirationDate());
			} catch (Exception e) {
				mapa.put("CERTIFICADO_ERRO", e.getMessage());
			}
		}
		return mapa;
	}

	public String getBancoCodigo() {
		return bancoCodigo;
	}

	public String getBancoNome() {
		return bancoNome;
	}
}
