/*
 * Breaks 47-digit linhas digitáveis into their barcode fields so two of them can be compared field
 * by field. main passes two fixed lines to test2. test2 turns each line into an ordered map
 * through decomporLinhaDigitavel, then prints each key of the first map, as OK on stdout or as a
 * mismatch on stderr. Decomposition converts the line to a barcode through BancoCore and slices it
 * at fixed positions. Bank classes picked by the first three digits then print or add their own
 * campo livre breakdown. test prints the same breakdown for one line directly.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class DebugUtils {
	
	public static void main(String[] args) throws L2Exception {
		test2("34191090080000019161940622040000514170000000100", 
				"34191090080000015161340622040000114170000000100");
	}

	@SuppressWarnings("unused")
	public static void test(String linhaDigitavel, String linhaDigitavel2) throws L2Exception {
		if (linhaDigitavel.length() != 47) {
			throw new L2Exception("Código de barras ou linha digitavel incompleta.");
		}
		String msgTestCodBarras = "";
		String codigoBarras2 = linhaDigitavel2;
		String cLivre2 = null;
		// The second argument may be a 47-digit line, which is converted, or a 44-digit barcode,
		// which is used as is. With any other length, the raw string is compared.
		if (linhaDigitavel2.length() == 47) {
			codigoBarras2 = linhaDigitavel2;
			codigoBarras2 = BancoCore.converterLinhaDigitavelParaCodigoBarras(codigoBarras2);
			cLivre2 = codigoBarras2.substring(19, 44);
		} else if (linhaDigitavel2.length() == 44) {
			codigoBarras2 = linhaDigitavel2;
			cLivre2 = codigoBarras2.substring(19, 44);
		}
		String codigoBarras = BancoCore.converterLinhaDigitavelParaCodigoBarras(linhaDigitavel);
		msgTestCodBarras = codigoBarras.equals(codigoBarras2) ? "OK" : "ERRO";
		System.out.printf("%s => %s == %s (%s)\n", linhaDigitavel, codigoBarras, codigoBarras2, msgTestCodBarras);
		System.out.printf("BANCO: %s\n", codigoBarras.substring(0, 3));
		System.out.printf("MOEDA: %s\n", codigoBarras.substring(3, 4));
		System.out.printf("DV: %s (Dígito verificador do código de barras / Módulo 11)\n", codigoBarras.substring(4, 5));
		System.out.printf("Fator de Vencimento: (%s) %s\n", codigoBarras.substring(5, 9), 
				DateUtils.format(getDateFromFatorVencimento(Long.parseLong(codigoBarras.substring(5, 9))), "dd/MM/yyyy"));
		System.out.printf("Valor nominal: %3.2f (%s)\n", (Double.parseDouble(codigoBarras.substring(9, 19)) / 100.0), codigoBarras.substring(9, 19));
		String campoLivre = codigoBarras.substring(19, 44);
		System.out.printf("CAMPO LIVRE: %s\n", campoLivre);
		String linhaNumerica = StrUtils.somenteNumeros(linhaDigitavel);
		System.out.printf("Campo 1: '%s', DV: %s;\n", linhaNumerica.substring(0, 9), linhaNumerica.substring(9, 10));
		System.out.printf("Campo 2: '%s', DV: %s;\n", linhaNumerica.substring(10, 20), linhaNumerica.substring(20, 21));
		System.out.printf("Campo 3: '%s', DV: %s;\n", linhaNumerica.substring(21, 31), linhaNumerica.substring(31, 32));
		System.out.printf("Campo 4: '%s' (DV GERAL);\n", linhaNumerica.substring(32, 33));
		System.out.printf("Campo 5: '%s'.\n", linhaNumerica.substring(33, 47));
		
		String codBanco = linhaNumerica.substring(0,3);
		if (Sicredi.isCompatible(codBanco)) {
			Sicredi.debugCampoLivre(campoLivre);
		} else if (Inter.isCompatible(codBanco)) {
			Inter.debugCampoLivre(campoLivre);		
		}
		if (Cresol.isCompatible(codBanco)) {
			Cresol.debugCampoLivre(campoLivre);
		}
		if (Itau.isCompatible(codBanco)) {
			Itau.debugCampoLivre(campoLivre);
		}
	}

	public static void test2(String linhaDigitavel, String linhaDigitavel2) throws L2Exception {
		if (linhaDigitavel.length() != 47) {
			throw new L2Exception("Código de barras ou linha digitavel incompleta.");
		}		
		Map<String, String> infCodigo = decomporLinhaDigitavel(linhaDigitavel);
		Map<String, String> infCodigo2 = decomporLinhaDigitavel(linhaDigitavel2);
		for (Map.Entry<String, String> entry : infCodigo.entrySet()) {
			// The second map is expected to have every key of the first. A missing key, such as
			// one added only for a matching bank, leaves valor2 null, and the equals call then
			// throws NullPointerException.
			String valor2 = infCodigo2.get(entry.getKey());
			if (valor2.equals(entry.getValue())) {
				System.out.println(entry.getKey() + ": " + entry.getValue() + " = OK");
			} else {
				System.err.println(entry.getKey() + ": " + entry.getValue()+ " <> '" + valor2 + "' (ERRADA))");
			}
		}
	}

	private static Map<String, String> decomporLinhaDigitavel(String linhaDigitavel) {
		String codigoBarras = BancoCore.converterLinhaDigitavelParaCodigoBarras(linhaDigitavel);
		// LinkedHashMap keeps insertion order, so test2 prints the fields in barcode order.
		Map<String, String> infCodigo = new LinkedHashMap<String, String>();
		infCodigo.put("CODIGO_BARRAS", codigoBarras);
		// The barcode layout is: 0–3 bank, 3 currency, 4 barcode DV, 5–9 due-date factor, 9–19
		// amount, and 19–44 a 25-digit campo livre.
		infCodigo.put("BANCO", codigoBarras.substring(0, 3));
		infCodigo.put("MOEDA", codigoBarras.substring(3, 4));
		infCodigo.put("CODIGO_BARRAS_DV", codigoBarras.substring(4, 5));
		infCodigo.put("FATOR_VENCIMENTO", codigoBarras.substring(5, 9));
		infCodigo.put("DATA_VENCIMENTO", DateUtils.format(getDateFromFatorVencimento(Long.parseLong(codigoBarras.substring(5, 9))), "dd/MM/yyyy"));
		// The ten amount digits are in cents, so "0000000100" becomes 1.00.
		infCodigo.put("VALOR_BOLETO", String.format("%3.2f", (Double.parseDouble(codigoBarras.substring(9, 19)) / 100.0)));
		String campoLivre = codigoBarras.substring(19, 44);
		infCodigo.put("CAMPO LIVRE", campoLivre);
		String linhaNumerica = StrUtils.somenteNumeros(linhaDigitavel);
		// In the line, field 1 is digits 0–8 with its DV at 9. Fields 2 and 3 are ten digits each,
		// followed by a DV. Digit 32 is the general DV, and the last 14 digits form field 5.
		infCodigo.put("Campo 1", linhaNumerica.substring(0, 9));
		infCodigo.put("Campo 1 - DV", linhaNumerica.substring(9, 10));
		infCodigo.put("Campo 2", linhaNumerica.substring(10, 20));
		infCodigo.put("Campo 2 - DV", linhaNumerica.substring(20, 21));
		infCodigo.put("Campo 3", linhaNumerica.substring(21, 31));
		infCodigo.put("Campo 3 - DV", linhaNumerica.substring(31, 32));
		infCodigo.put("Campo 4 (DV Geral)", linhaNumerica.substring(32, 33));
		infCodigo.put("Campo 5", linhaNumerica.substring(33, 47));

		String codBanco = linhaNumerica.substring(0, 3);
		// Sicredi and Inter are mutually exclusive, while Cresol and Itaú are checked separately.
		// Only Itaú writes into the map; the others print at once, so their output comes before
		// test2's comparison.
		if (Sicredi.isCompatible(codBanco)) {
			Sicredi.debugCampoLivre(campoLivre);
		} else if (Inter.isCompatible(codBanco)) {
			Inter.debugCampoLivre(campoLivre);
		}
		if (Cresol.isCompatible(codBanco)) {
			Cresol.debugCampoLivre(campoLivre);
		}
		if (Itau.isCompatible(codBanco)) {
			Itau.decomporCampoLivre(campoLivre, infCodigo);
		}
		return infCodigo;
	}
	
	/**
	 * Factor 1000 maps to 22 February 2025, since GregorianCalendar months are zero-based and 1 is
	 * February. Each unit adds one day, so 1001 gives the 23rd. Subtracting the negative offset
	 * adds three hours.
	 */
	private static Date getDateFromFatorVencimento(long fatorVencimento) {
		long menosTres = -10800000; // GMT-3
		// fatorVencimento is a long, so the 86,400,000 ms per day product is computed in long and
		// cannot overflow int. The base midnight is taken in the JVM default time zone.
		long time = new GregorianCalendar(2025, 1, 22).getTimeInMillis() + ((fatorVencimento - 1000) * 24 * 60 * 60 * 1000) - menosTres;
		return new Date(time); 
	}
}
