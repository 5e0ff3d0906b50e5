/*
 * Copies any map into a new case-insensitive TreeMap keyed by each original key's string form,
 * trimmed and upper-cased; null input returns null.
 */
package br.com.dorrenex.api.boleto.utils;

import java.util.Map;
import java.util.TreeMap;

public class ParamsMap {
	
	public static Map<String,Object> get (Map<?,?> map){
	
		if(map == null) {
			return null;
		}

		Map<String,Object> resultado = new TreeMap<String,Object>(String.CASE_INSENSITIVE_ORDER);
		
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// Keys that become equal after trimming overwrite each other, so the later entry in
			// iteration order wins; a null key becomes "NULL".
			resultado.put(String.valueOf(entry.getKey()).trim().toUpperCase(), entry.getValue());
		}
		
		return resultado;
	}

	
}
