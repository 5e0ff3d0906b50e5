/*
 * Base for printers that are set up from a parameter map. The constructor reads a REMOVER_ACENTOS
 * flag, and prepareText then uses it to decide whether accents are stripped before text becomes
 * bytes. getUID builds a hash-based identifier once and caches it.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.Serializable;
import java.util.Map;

public abstract class AbsPrinter implements RecoverableObject, Serializable {

	private static final long serialVersionUID = 1L;

	private boolean removerAcentos = false;
	
	private String uid;

	public static final String IMPRESSORA_NOME = "IMPRESSORA_NOME";

	public static final String IMPRESSORA_FABRICANTE = "IMPRESSORA_FABRICANTE";

	public AbsPrinter(Map<String, Object> parameters) {
		// The flag stays false unless the key is present and its value reads as true; the
		// parameters map must not be null.
		removerAcentos = parameters.containsKey("REMOVER_ACENTOS")
				&& getBoolean(parameters, "REMOVER_ACENTOS", false);
	}

	protected byte[] prepareText(String text) {
		if (removerAcentos) {
			text = StrUtils.removerAcentos(text);
		}
		// The no-argument getBytes encodes with the platform default charset.
		return text.getBytes();
	}

	protected boolean getBoolean(Map<String, Object> map, String key,
			boolean defValue) {
		if (map.containsKey(key)) {
			Object value = map.get(key);
			if (value == null) {
				return defValue;
			}
			if (value instanceof Boolean) {
				return (Boolean) value;
			}
			if (value instanceof Number) {
				// intValue truncates, so 0.5 gives false, and zero or negative numbers give false.
				return ((Number) value).intValue() > 0;
			}
			if (value instanceof String) {
				String valueStr = (String) value;
				// Any other text, such as "yes" or "", returns false rather than defValue.
				return "true".equalsIgnoreCase(valueStr) || "1".equals(valueStr) || "Sim".equalsIgnoreCase(valueStr) || "S".equalsIgnoreCase(valueStr);
			}
		}
		return defValue;
	}
	
	@Override
	public String getUID() {
		if(uid==null) {
			// Built on the first call, for example "PRINT:12345", and kept even if hashCode later
			// changes.
			uid = "PRINT:".concat(String.valueOf(hashCode()));
		}
		return uid;
	}
	
}
