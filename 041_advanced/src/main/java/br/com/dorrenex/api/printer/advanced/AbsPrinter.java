/*
 * Base class for printer drivers. The constructor reads the REMOVER_ACENTOS option, prepareText
 * turns text into printer bytes and strips accents first when that option is on, and getUID builds
 * an instance id on first use and caches it.
 */
package br.com.dorrenex.api.printer.advanced;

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

	public AbsPrinter(Map<String, Object> parametros) {

		// Both the key check and getBoolean must pass, so a missing key leaves accent removal off.
		this.removerAcentos = parametros.containsKey("REMOVER_ACENTOS") && getBoolean(parametros, "REMOVER_ACENTOS", false);
	}

	protected byte[] prepareText(String text) {
		if (removerAcentos)
			text = StrUtils.removerAcentos(text);
		return text.getBytes();
	}

	protected boolean getBoolean(Map<String, Object> map, String parm, boolean defValue) {
		if (map.containsKey(parm)) {
			Object val = map.get(parm);
			if (val != null) {
				if (val instanceof Boolean) {
					return ((Boolean) val);
				} else if (val instanceof Number) {
					// Any number whose int part is positive counts as true, so 2.9 gives true
					// while 0.5 and negatives give false.
					return ((Number) val).intValue() > 0;
				} else if (val instanceof String) {
					String sVal = (String) val;
					return "true".equalsIgnoreCase(sVal) || "1".equals(sVal) || "Sim".equalsIgnoreCase(sVal) || "".equalsIgnoreCase(sVal);
				}
			}
		}
		return defValue;
	}

	public String getUID() {
		if (uid == null)
			uid = "PRINT:" + this.hashCode();
		return uid;
	}
}
