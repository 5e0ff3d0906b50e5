/*
 * Turns a printer name and a parameter map into a DirectPrinterInterface. An empty name is
 * replaced by the name of the system's default print service. IMPRESSORA_FABRICANTE, or the name
 * when that entry is empty, selects a Bematech, Daruma, Tanca or Raw driver. Any other device gets
 * a RawPrinter with default command bytes written into the caller's map, which must therefore be
 * non-null and mutable.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.impressao.bematech.BematechPrinter;
import br.com.dorrenex.api.sefaz.impressao.daruma.DarumaPrinter;
import br.com.dorrenex.api.sefaz.impressao.outras.RawPrinter;
import br.com.dorrenex.api.sefaz.impressao.tanca.TancaPrinter;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.FileNotFoundException;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class PrinterFactory {

    /**
     * Compared case-insensitively against IMPRESSORA_FABRICANTE, or against the printer name when
     * that entry is empty.
     */
    public static final String TIPO_BEMATECH = "BEMATECH";
    public static final String TIPO_DARUMA = "DARUMA";
    public static final String TIPO_TANCA = "TANCA";
    public static final String TIPO_RAW = "RAW";

    public static DirectPrinterInterface get(String nome, Map<String, Object> parameters) throws L2Exception {

        if (StrUtils.isNullOrEmpty(nome)) {
            PrintService printerService = PrintServiceLookup.lookupDefaultPrintService();
            if (printerService == null) {
                throw new L2Exception("Nenhuma impressora definida como padrão encontrada.");
            }
            nome = printerService.getName();
        }

        String fabricante = null;
        // A null value under IMPRESSORA_FABRICANTE is treated like a missing key, and an empty
        // value also falls back to the name.
        if (parameters.containsKey("IMPRESSORA_FABRICANTE")) {
            if (parameters.get("IMPRESSORA_FABRICANTE") != null) {
                fabricante = String.valueOf(parameters.get("IMPRESSORA_FABRICANTE"));
            }
        }

        if (StrUtils.isNullOrEmpty(fabricante)) {
            fabricante = nome;
        }

        // Bematech defaults are port "USB", model "7", 48 columns and baud rate 0. A non-numeric
        // COLUNAS_NUM or BAUD_RATE throws NumberFormatException.
        if (TIPO_BEMATECH.equalsIgnoreCase(fabricante)) {
            String porta = parameters.containsKey("PORTA") ? String.valueOf(parameters.get("PORTA")) : null;
            if (StrUtils.isNullOrEmpty(porta)) {
                porta = "USB";
            }

            String modelo = parameters.containsKey("MODELO") ? String.valueOf(parameters.get("MODELO")) : null;
            if (StrUtils.isNullOrEmpty(modelo)) {
                modelo = "7";
            }

            int numColunas = parameters.containsKey("COLUNAS_NUM") ? Integer.valueOf(String.valueOf(parameters.get("COLUNAS_NUM"))) : 48;
            int taxaSerial = parameters.containsKey("BAUD_RATE") ? Integer.valueOf(String.valueOf(parameters.get("BAUD_RATE"))) : 0;
            DirectPrinterInterface printer = new BematechPrinter(porta, modelo, numColunas, taxaSerial);

            return printer;
        }

        if (TIPO_DARUMA.equalsIgnoreCase(fabricante)) {
            DirectPrinterInterface printer = new DarumaPrinter(parameters);
            return printer;
        }

        // Also matches when the printer name contains "TANCA" in any case, e.g. "tanca-usb". The
        // name is recorded as IMPRESSORA_NOME only when that key is absent.
        if (TIPO_TANCA.equalsIgnoreCase(fabricante) ||
            nome.toUpperCase().contains("TANCA")) {
            if (!parameters.containsKey("IMPRESSORA_NOME")) {
                parameters.put("IMPRESSORA_NOME", nome);
            }

            DirectPrinterInterface printer = null;
            // On FileNotFoundException the stack trace is printed and null is returned, so the
            // caller gets null instead of an exception.
            try {
                printer = new TancaPrinter(parameters);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return printer;
        }

        if (TIPO_RAW.equalsIgnoreCase(fabricante)) {

            DirectPrinterInterface printer = null;
            try {
                printer = new RawPrinter(parameters);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return printer;
        }

        // A manufacturer string containing ELGIN in any case gets an empty RESET sequence.
        if (fabricante.toUpperCase().contains("ELGIN")) {
            parameters.put("RESET", new byte[]{});//Sem reset
        }

        //Comandos padrão (ESC m / ESC j)
        parameters.put("GUILHOTINA_TOTAL", new byte[]{ 0x1B, (byte)'m', 0});
        parameters.put("GUILHOTINA_PARCIAL", new byte[]{ 0x1B, (byte)'m', 0});
        parameters.put("TEXTO_ESQUERDA", new byte[]{ 0x1B, 'j', 0});
        parameters.put("TEXTO_CENTRO", new byte[]{});
        parameters.put("TEXTO_DIREITA", new byte[]{});

        // Name and manufacturer are stored only when missing, so caller-supplied values win.
        if (!parameters.containsKey("IMPRESSORA_NOME")) {
            parameters.put("IMPRESSORA_NOME", nome);
        }

        if (!parameters.containsKey("IMPRESSORA_FABRICANTE")) {
            parameters.put("IMPRESSORA_FABRICANTE", nome);
        }

        DirectPrinterInterface printer = null;
        // Fallback driver for every unmatched device; if it cannot open its output, null is
        // returned.
        try {
            printer = new RawPrinter(parameters);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        return printer;
    }
}
