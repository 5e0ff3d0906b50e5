package br.com.dorrenex.api.httpcmd;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class BaseHttpHandler implements CommandHandler {
	protected static final String RETURN_VOID = "*VOID*";

	@Override
	public HttpResponse handler(String resourcePath, Map<String, String> params) {
		try {
			String responseTxt = callHandler(resourcePath, params);
			if (responseTxt==null) {
				responseTxt = coreCallHandler(resourcePath, params);
				if (responseTxt==null) {
					throw new L2Exception("Não suportada na camada cliente: " + resourcePath);
				}
			}
			return new HttpResponse(HttpURLConnection.HTTP_OK, responseTxt);
		} catch (Exception e) {
			e.printStackTrace();
			return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
		}
	}
	
	/** Implementadores devem tratar suas próprias funções, e retornar null quando não souber tratar.  Assim, o coreCallHandler será chamado */
	protected abstract String callHandler(String resourcePath, Map<String, String> params) throws Exception;
	
	/** Trata as chamadas comuns a todas as aplicações, como PING */
	protected String coreCallHandler(String resourcePath, Map<String, String> params) throws Exception {
		// This matches any path ending in PING, whatever prefix it has.
		if (resourcePath.endsWith("PING")) {
			return "PONG";
		}
		return null;
	}
	
	/** Transforma uma lista de Strings em um objeto JSON tipo array []. */
	protected String toJson(List<String> values) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("[");
		for (String value: values) {
			// The "[" is the only character before the first element, so a length above 1 means an
			// element is already written and a separator is needed. An empty list yields "[]".
			if (sb.length()>1) sb.append(", ");
			sb.append("\"");
			sb.append(escapeJsonString(value));
			sb.append("\"");
		}
		sb.append("]");
		
		return sb.toString();
	}
	
	private static String escapeJsonString(String value) {
		if (value == null) return null;
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/** Transforma um array de Strings em um objeto JSON tipo array []. */
	protected String toJson(String[] values) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("[");
		for (String value: values) {
			if (sb.length()>1) sb.append(", ");
			sb.append("\"");
			sb.append(value);
			sb.append("\"");
		}
		sb.append("]");
		
		return sb.toString();
	}
	
	/** Transforma um mapa em um objeto json do tipo {} */
	protected String toJson(Map<String, Object> values) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("{");
		for (String key: values.keySet()) {
			if (sb.length()>1) sb.append(", ");
			sb.append("\"");sb.append(key);sb.append("\" : ");
			sb.append(toJson(values.get(key)));
		}
		sb.append("}");
		
		return sb.toString();
	}
	
	/** Transforma objetos em valores JSON - quando Long retorna o valor sem aspas, nos demais retorna entre aspas*/
	protected String toJson(Object value) {
		if (value instanceof Long) {
			return String.valueOf(value);
		}
		// Only Long is left unquoted. Integer and Double come out as quoted strings, and null
		// becomes the quoted text "null".
		String valueStr = String.valueOf(value).replace("\n", "\\n");
		
		return "\"" + valueStr + "\"";
	}
	
	protected int getInteger(Map<String, String> params, String key) {
		// The long is narrowed to int, so 4294967297 becomes 1.
		return (int)getLong(params, key);
	}
	
	protected long getLong(Map<String, String> params, String key) {
		String value = getString(params, key);
		// A missing or empty value gives 0. Non-numeric text throws NumberFormatException.
		return StrUtils.isNullOrEmpty(value) ? 0 : Long.parseLong(value);
	}
	
	protected boolean getBoolean(Map<String, String> params, String key) {
		String value = getString(params, key);
		return !StrUtils.isNullOrEmpty(value) ? 
				( value.equals("1") || (value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("t")) || (value.equalsIgnoreCase("S")) ||(value.equalsIgnoreCase("V"))) : 
				false;
	}
	
	protected Date getDate(Map<String, String> params, String key) {
		return DateUtils.getDate( getString(params, key) );
	}
	
	protected String getString(Map<String, String> params, String key) {
		return params.get(key);
	}
	
	protected Double getDouble(Map<String, String> params, String key) {
		// A missing key throws NullPointerException, unlike getLong, which returns 0.
		return Double.valueOf( params.get(key) );
	}
	protected Object getObject(Map<String, String> params, String key) {
		return params.get(key);
	}
	
}
