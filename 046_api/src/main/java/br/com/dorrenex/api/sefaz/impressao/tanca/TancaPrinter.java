/*
 * Builds a raw printer for the TANCA maker by writing the maker name and two cutter byte sequences
 * into the caller's parameter map before RawPrinter's constructor reads it.
 */
package br.com.dorrenex.api.sefaz.impressao.tanca;

import br.com.dorrenex.api.sefaz.impressao.outras.RawPrinter;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.FileNotFoundException;
import java.util.Map;

public class TancaPrinter extends RawPrinter {

	private static final long serialVersionUID = 1803568237152258269L;

	public TancaPrinter(Map<String, Object> parameters)
			throws FileNotFoundException, L2Exception {
		super(fixParameters(parameters));
	}
	
	/**
	 * Runs inside the super(...) argument, so the entries exist before the superclass sees the
	 * map; the caller's own map is changed, and the third byte of each array stays zero.
	 */
	private static Map<String, Object> fixParameters(Map<String, Object> parameters){
		parameters.put("IMPRESSORA_FABRICANTE", "TANCA");
		byte[] guilhotinaTotal = new byte[3];
		guilhotinaTotal[0] = 0x1B; //ESC
		guilhotinaTotal[1] = 0x6D; //m
		parameters.put("GUILHOTINA_TOTAL", guilhotinaTotal);
		byte[] guilhotinaParcial = new byte[3];
		guilhotinaParcial[0] = 0x1B; //ESC
		guilhotinaParcial[1] = 0x69; //i
		parameters.put("GUILHOTINA_PARCIAL", guilhotinaParcial);
		return parameters;
	}

}
