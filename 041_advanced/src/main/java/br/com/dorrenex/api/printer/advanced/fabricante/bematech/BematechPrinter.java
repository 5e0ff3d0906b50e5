package br.com.dorrenex.api.printer.advanced.fabricante.bematech;

import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.printer.advanced.DirectPrinterInterface;
import br.com.dorrenex.api.utils.L2Exception;

import java.util.Map;
import java.util.TreeMap;

/**
 * The Bematech printer of printer.advanced: the sefaz.impressao.bematech.BematechPrinter (the same
 * printer code, whose methods are those of DirectPrinterInterface), built from port, model, columns
 * and baud rate. Its UID is the agent's handle, as AbsPrinter's.
 */
public class BematechPrinter extends br.com.dorrenex.api.sefaz.impressao.bematech.BematechPrinter implements DirectPrinterInterface, RecoverableObject {
	private static final long serialVersionUID = 1L;
	private String uid;

	public BematechPrinter(String porta, String modelo, int colunasPorLinha, int taxaSerial) throws L2Exception {
		super(parametros(porta, modelo, colunasPorLinha, taxaSerial));
	}

	private static Map<String, Object> parametros(String porta, String modelo, int colunasPorLinha, int taxaSerial) {
		Map<String, Object> parametros = new TreeMap<String, Object>();
		parametros.put("PORTA", porta);
		parametros.put("MODELO", modelo);
		parametros.put("COLUNAS_NUM", colunasPorLinha);
		parametros.put("BAUD_RATE", taxaSerial);
		return parametros;
	}

	public String getUID() {
		if (uid == null)
			uid = "PRINT:" + this.hashCode();
		return uid;
	}
}
