/*
 * Returns a DirectPrinterInterface for a printer name, choosing the implementation from a
 * manufacturer setting. It also writes settings into props for the chosen printer to read.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.impressao.bematech.BematechPrinter;
import br.com.dorrenex.api.sefaz.impressao.daruma.DarumaPrinter;
import br.com.dorrenex.api.sefaz.impressao.elgin.ElginPrinter;
import br.com.dorrenex.api.sefaz.impressao.outras.RawPrinter;
import br.com.dorrenex.api.sefaz.impressao.tanca.TancaPrinter;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.FileNotFoundException;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class PrinterFactory {

	public static final String TIPO_BEMATECH = "BEMATECH";
	public static final String TIPO_DARUMA = "DARUMA";
	public static final String TIPO_TANCA = "TANCA";
	public static final String TIPO_ELGIN = "ELGIN_E1";
	public static final String TIPO_RAW = "RAW";
	
	/**
	 * If no name is given, the default print service's name is used, and a missing default raises
	 * L2Exception. The manufacturer comes from IMPRESSORA_FABRICANTE when that value is set and
	 * non-empty, otherwise from the printer name. Matching ignores case and runs in order:
	 * Bematech, Daruma, Tanca (also when the name merely contains TANCA), Elgin E1, then RAW.
	 * Anything else becomes a RawPrinter configured through props.
	 */
	public static DirectPrinterInterface get(String nomePrinter, Map<String, Object> props) throws L2Exception {
		
		if(StrUtils.isNullOrEmpty(nomePrinter)) {
			PrintService servicoImpressoraPadrao = PrintServiceLookup.lookupDefaultPrintService();
			if(servicoImpressoraPadrao == null) {
				throw new L2Exception("Nenhuma impressora definida como padr\u00e3o encontrada.");
			}
			nomePrinter = servicoImpressoraPadrao.getName();
		}
		
		String nomeFabricante = null;
		// props must be non-null, and callers see every key this method adds.
		if(props.containsKey("IMPRESSORA_FABRICANTE") && props.get("IMPRESSORA_FABRICANTE") != null) {
			nomeFabricante = String.valueOf(props.get("IMPRESSORA_FABRICANTE"));
		}
		if(StrUtils.isNullOrEmpty(nomeFabricante)) {
			nomeFabricante = nomePrinter;
		}
		if(TIPO_BEMATECH.equalsIgnoreCase(nomeFabricante)) {
			return new BematechPrinter(props);
		}
		if(TIPO_DARUMA.equalsIgnoreCase(nomeFabricante)) {
			return new DarumaPrinter(props);
		}
		// For Tanca and Elgin, IMPRESSORA_NOME is set only when absent, so a name the caller
		// supplied wins.
		if(TIPO_TANCA.equalsIgnoreCase(nomeFabricante) || nomePrinter.toUpperCase().contains("TANCA")) {
			if(!props.containsKey("IMPRESSORA_NOME")) {
				props.put("IMPRESSORA_NOME", nomePrinter);
			}
			TancaPrinter printerTanca = null;
			try {
				printerTanca = new TancaPrinter(props);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return printerTanca;
		}
		if(TIPO_ELGIN.equalsIgnoreCase(nomeFabricante)) {
			if(!props.containsKey("IMPRESSORA_NOME")) {
				props.put("IMPRESSORA_NOME", nomePrinter);
			}
			return new ElginPrinter(props);
		}
		if(TIPO_RAW.equalsIgnoreCase(nomeFabricante)) {
			RawPrinter rPrinter = null;
			try {
				rPrinter = new RawPrinter(props);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return rPrinter;
		}
		
		//OUTRAS IMPRESSORAS COM COMANDOS RAW
		if(nomeFabricante.toUpperCase().contains("ELGIN")) {
			// These puts overwrite any caller values for the same keys. RESET is added only when
			// the manufacturer text contains ELGIN.
			props.put("RESET", new byte[]{});
		}
		props.put("GUILHOTINA_TOTAL", new byte[]{});
		props.put("GUILHOTINA_PARCIAL", new byte[]{});
		props.put("TEXTO_ESQUERDA", new byte[]{});
		props.put("TEXTO_CENTRO", new byte[]{});
		props.put("TEXTO_DIREITA", new byte[]{});
		
		if(!props.containsKey("IMPRESSORA_NOME")) {
			props.put("IMPRESSORA_NOME", nomePrinter);
		}
		if(!props.containsKey("IMPRESSORA_FABRICANTE")) {
			props.put("IMPRESSORA_FABRICANTE", nomePrinter);
		}
		// For Tanca, RAW and this fallback, a FileNotFoundException from the constructor is
		// printed and null is returned instead of thrown.
		try {
			return new RawPrinter(props);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
