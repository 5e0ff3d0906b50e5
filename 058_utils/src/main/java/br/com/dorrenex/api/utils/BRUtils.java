package br.com.dorrenex.api.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps Brazilian state abbreviations (UF) to their two-digit numeric codes and back.
 */
public class BRUtils {

	/**
	 * Abbreviation to numeric code. "XX"/99 stands for abroad. Each code is unique, so a reverse
	 * lookup finds at most one key.
	 */
	private static final Map<String, Integer> UFs = new TreeMap<String, Integer>();
	/**
	 * Keys are exact-case state names. Unaccented spellings such as "Sao Paulo" are separate keys.
	 */
	private static final Map<String, String> UFsALIAS = new TreeMap<String, String>();

	static {
		UFs.put("RO", 11); // Rondônia
		UFs.put("AC", 12); // Acre
		UFs.put("AM", 13); // Amazonas
		UFs.put("RR", 14); // Roraima
		UFs.put("PA", 15); // Pará
		UFs.put("AP", 16); // Amapá
		UFs.put("TO", 17); // Tocantins

		UFs.put("MA", 21); // Maranhão
		UFs.put("PI", 22); // Piauí
		UFs.put("CE", 23); // Ceará
		UFs.put("RN", 24); // Rio Grande do Norte
		UFs.put("PB", 25); // Paraíba
		UFs.put("PE", 26); // Pernambuco
		UFs.put("AL", 27); // Alagoas
		UFs.put("SE", 28); // Sergipe
		UFs.put("BA", 29); // Bahia

		UFs.put("MG", 31); // Minas Gerais
		UFs.put("ES", 32); // Espírito Santo
		UFs.put("RJ", 33); // Rio de Janeiro
		UFs.put("SP", 35); // São Paulo

		UFs.put("PR", 41); // Paraná
		UFs.put("SC", 42); // Santa Catarina
		UFs.put("RS", 43); // Rio Grande do Sul

		UFs.put("MS", 50); // Mato Grosso do Sul
		UFs.put("MT", 51); // Mato Grosso
		UFs.put("GO", 52); // Goiás
		UFs.put("DF", 53); // Distrito Federal

		UFs.put("XX", 99); // Exterior

		UFsALIAS.put("Rondônia", "RO");
		UFsALIAS.put("Acre", "AC");
		UFsALIAS.put("Amazonas", "AM");
		UFsALIAS.put("Roraima", "RR");
		UFsALIAS.put("Pará", "PA");
		UFsALIAS.put("Para", "PA");
		UFsALIAS.put("Amapá", "AP");
		UFsALIAS.put("Tocantins", "TO");

		UFsALIAS.put("Maranhão", "MA");
		UFsALIAS.put("Piauí", "PI");
		UFsALIAS.put("Ceará", "CE");
		UFsALIAS.put("Rio Grande do Norte", "RN");
		UFsALIAS.put("Paraíba", "PB");
		UFsALIAS.put("Pernambuco", "PE");
		UFsALIAS.put("Alagoas", "AL");
		UFsALIAS.put("Sergipe", "SE");
		UFsALIAS.put("Bahia", "BA");

		UFsALIAS.put("Minas Gerais", "MG");
		UFsALIAS.put("Espírito Santo", "ES");
		UFsALIAS.put("Espirito Santo", "ES");
		UFsALIAS.put("Rio de Janeiro", "RJ");
		UFsALIAS.put("São Paulo", "SP");
		UFsALIAS.put("Sao Paulo", "SP");
		UFsALIAS.put("S. Paulo", "SP");

		UFsALIAS.put("Paraná", "PR");
		UFsALIAS.put("Santa Catarina", "SC");
		UFsALIAS.put("Rio Grande do Sul", "RS");

		UFsALIAS.put("Mato Grosso do Sul", "MS");
		UFsALIAS.put("Mato Grosso", "MT");
		UFsALIAS.put("Goiás", "GO");
		UFsALIAS.put("Distrito Federal", "DF");
	}

	/**
	 * Obtém o número que representa a UF.
	 * 
	 * @param uf Sigla ou número da UF
	 * @return Número que representa a UF
	 * @throws L2Exception
	 */
	public static int getUfCod(String uf) throws L2Exception {
		// A known abbreviation wins. Otherwise the text must be an integer and is returned
		// unchecked, so "35" gives 35 and "7" gives 7.
		if (UFs.containsKey(uf)) {
			return UFs.get(uf);
		}
		else {
			try {
				return Integer.valueOf(uf);
			} catch (Exception e) {}
			// Keys are case-sensitive, so "sp" ends here along with any other non-numeric text.
			throw new L2Exception("Não foi possível determinar o código da UF: " + uf);
		}
	}

	/**
	 * Obtém a sigla que representa a identidade da UF.
	 * 
	 * @param uf Sigla ou número da UF
	 * @return Sigla que representa a UF
	 * @throws L2Exception
	 */
	public static String getUfSigla(String uf) throws L2Exception {
		try {
			// Numeric input such as "35" is mapped back to "SP" by scanning values. Non-numeric
			// text throws here and falls through to the abbreviation check.
			final Integer ufCodigo = Integer.parseInt(uf);
			if (UFs.containsValue(ufCodigo)) {
				for (Map.Entry<String, Integer> item : UFs.entrySet()) {
					if (item.getValue().equals(ufCodigo)) {
						return item.getKey();
					}
				}
			}
		} catch (Exception e) {}
		// An abbreviation is returned unchanged only when it is in the table.
		if (UFs.containsKey(uf)) {
			return uf;
		}
		throw new L2Exception("Não foi possível determinar o código da UF: " + uf);
	}
	
	/**
	 * Converte um número no formato Americano para número
	 * 
	 * @param numberUS
	 * @return Number Objeto númerico equivalente
	 * @throws ParseException
	 */
	public static final Number converterNumero(String numberUS) throws ParseException {
		// US symbols make '.' the decimal mark: "1234.5" gives 1234.5, and "12" parses to a Long.
		// The pattern has no grouping, so parsing stops at a comma: "1,234.5" gives 1.
		DecimalFormat nf = (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
		nf.setDecimalFormatSymbols(dfs);
		nf.applyPattern("#.##");
		
		return nf.parse(numberUS);
	}
	
	/**
	 * Formata número no formato Brasileiro
	 * @param valor
	 * @param decimais
	 * @return String
	 */
	public static final String formatarNumero(Number valor, int decimais) {
		return formatarNumero(valor.doubleValue(), decimais);
	}

	/**
	 * Formata número no formato Brasileiro
	 * @param valor
	 * @param decimais
	 * @return String
	 */
	public static final String formatarNumero(double valor, int decimais) {

		// Separators are set explicitly so the output ignores the default locale. The masks have
		// no grouping, so 1234.5 with 2 decimals gives "1234,50".
		DecimalFormat nf = (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator(',');
		dfs.setGroupingSeparator('.');
		nf.setDecimalFormatSymbols(dfs);

		// Any decimais other than 0–4 or 10 falls back to this two-decimal mask.
		String mask = "0.00";
		switch (decimais) {
		case 0:
			mask = "###0";
			break;
		case 1:
			mask = "###0.0";
			break;
		case 2:
			mask = "###0.00";
			break;
		case 3:
			mask = "###0.000";
			break;
		case 4:
			mask = "###0.0000";
			break;
		case 10:
			mask = "###0.0000000000";
			break;
		}

		nf.applyPattern(mask);

		return nf.format(valor);
	}
	
}
