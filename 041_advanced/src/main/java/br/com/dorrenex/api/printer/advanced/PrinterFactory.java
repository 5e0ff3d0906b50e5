/*
 * Picks and builds a printer driver from a printer name and a parameter map. An empty name is
 * replaced by the name of the system's default print service. The manufacturer comes from
 * IMPRESSORA_FABRICANTE, or else from the name itself, and is tested in order against Zebra,
 * Bematech, Daruma, Tanca and RAW. Any other value builds a RawPrinter with several command
 * entries set to empty arrays. Several branches write defaults into the caller's map before
 * handing it to the driver.
 */
package br.com.dorrenex.api.printer.advanced;

import br.com.dorrenex.api.printer.advanced.fabricante.bematech.BematechPrinter;
import br.com.dorrenex.api.printer.advanced.fabricante.daruma.DarumaPrinter;
import br.com.dorrenex.api.printer.advanced.fabricante.outras.RawPrinter;
import br.com.dorrenex.api.printer.advanced.fabricante.tanca.TancaPrinter;
import br.com.dorrenex.api.printer.advanced.fabricante.zebra.ZebraPrinter;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.FileNotFoundException;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class PrinterFactory {
	public static final String TIPO_ZEBRA = "ZEBRA";
	public static final String TIPO_BEMATECH = "BEMATECH";
	public static final String TIPO_DARUMA = "DARUMA";
	public static final String TIPO_TANCA = "TANCA";
	public static final String TIPO_RAW = "RAW";

	public static DirectPrinterInterface get(String impressoraNome, Map<String, Object> parametros) throws L2Exception {
		DirectPrinterInterface p = null;

		if (StrUtils.isNullOrEmpty(impressoraNome)) {
			PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
			// A missing name with no default printer is an error, not a null result.
			if (defaultService == null)
				throw new L2Exception("Nenhuma impressora definida como padrão encontrada.");
			impressoraNome = defaultService.getName();
		}

		String fabricante = null;

		if (parametros.containsKey(AbsPrinter.IMPRESSORA_FABRICANTE) && parametros.get(AbsPrinter.IMPRESSORA_FABRICANTE) != null) {
			fabricante = String.valueOf(parametros.get(AbsPrinter.IMPRESSORA_FABRICANTE));
		}

		if (StrUtils.isNullOrEmpty(fabricante))
			fabricante = impressoraNome;

		// && binds tighter than ||, so the name is searched only when the manufacturer was taken
		// from it. A name of ZDesigner GC420t with no manufacturer parameter matches; with the
		// manufacturer set to BEMATECH it goes to the Bematech branch.
		if (TIPO_ZEBRA.equalsIgnoreCase(fabricante) || fabricante.equals(impressoraNome) && (impressoraNome.toUpperCase().contains("ZEBRA ") || impressoraNome.toUpperCase().contains("ZDESIGNER "))) {
			if (!parametros.containsKey(AbsPrinter.IMPRESSORA_NOME))
				parametros.put(AbsPrinter.IMPRESSORA_NOME, impressoraNome);

			try {
				p = new ZebraPrinter(parametros);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new L2Exception("Falha ao tentar acessar a impressora ZEBRA.");
			}

		} else if (TIPO_BEMATECH.equalsIgnoreCase(fabricante)) {
			String porta = parametros.containsKey("PORTA") ? String.valueOf(parametros.get("PORTA")) : null;
			if (StrUtils.isNullOrEmpty(porta))
				porta = "USB";
			String modelo = parametros.containsKey("MODELO") ? String.valueOf(parametros.get("MODELO")) : null;
			if (StrUtils.isNullOrEmpty(modelo))
				modelo = "7";

			// COLUNAS_NUM and BAUD_RATE default to 48 and 0; values that are present but not
			// numeric throw NumberFormatException.
			int colunas = parametros.containsKey("COLUNAS_NUM") ? Integer.valueOf(String.valueOf(parametros.get("COLUNAS_NUM"))) : 48;
			int baud = parametros.containsKey("BAUD_RATE") ? Integer.valueOf(String.valueOf(parametros.get("BAUD_RATE"))) : 0;
			p = new BematechPrinter(porta, modelo, colunas, baud);

		} else if (TIPO_DARUMA.equalsIgnoreCase(fabricante)) {
			p = new DarumaPrinter(parametros);
		} else if (TIPO_TANCA.equalsIgnoreCase(fabricante) || impressoraNome.toUpperCase().contains("TANCA ")) {
			if (!parametros.containsKey(AbsPrinter.IMPRESSORA_NOME))
				parametros.put(AbsPrinter.IMPRESSORA_NOME, impressoraNome);

			try {
				p = new TancaPrinter(parametros);
			} catch (FileNotFoundException e) {
				// On FileNotFoundException, here and in both RawPrinter branches, only the stack
				// trace is printed and the method returns null.
				e.printStackTrace();
			}
		} else if (TIPO_RAW.equalsIgnoreCase(fabricante)) {
			try {
				p = new RawPrinter(parametros);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {			
			if (fabricante.toUpperCase().contains("ELGIN"))
				parametros.put("RESET", new byte[] {});
		
			// These keys are overwritten with empty arrays even when the caller supplied them.
			parametros.put("GUILHOTINA_TOTAL", new byte[] {});
			parametros.put("GUILHOTINA_PARCIAL", new byte[] {});
			parametros.put("TEXTO_ESQUERDA", new byte[] {});
			parametros.put("TEXTO_CENTRO", new byte[] {});
			parametros.put("TEXTO_DIREITA", new byte[] {});

			if (!parametros.containsKey(AbsPrinter.IMPRESSORA_NOME))
				parametros.put(AbsPrinter.IMPRESSORA_NOME, impressoraNome);

			if (!parametros.containsKey(AbsPrinter.IMPRESSORA_FABRICANTE))
				parametros.put(AbsPrinter.IMPRESSORA_FABRICANTE, impressoraNome);

			try {
				p = new RawPrinter(parametros);
			} catch (FileNotFoundException e) {
				e.printStackTrace();

			}
		}
		return p;
	}
}
