/*
 * Static helpers for the SEFAZ code. They provide a table from two-letter state abbreviations to
 * numeric UF codes and a table from state names to abbreviations. On top of these sit lookups that
 * convert between abbreviation and code in either direction, plus small string utilities. Both
 * tables are filled once in the static initializer and only read afterwards.
 */
package br.com.dorrenex.api.sefaz.utils;

import br.com.dorrenex.api.utils.L2Exception;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

public class Utils {

	/**
	 * TreeMap keyed by abbreviation; keys are compared case-sensitively, so "sp" is not found.
	 */
	private static final Map<String, Integer> UFs = new TreeMap<String, Integer>();

	/**
	 * Several states have both accented and unaccented spellings (Pará/Para, São Paulo/Sao
	 * Paulo/S. Paulo), so either form is a key.
	 */
	private static final Map<String, String> UFsALIAS;

	static {

		UFs.put("RO", 11);
		UFs.put("AC", 12);
		UFs.put("AM", 13);
		UFs.put("RR", 14);
		UFs.put("PA", 15);
		UFs.put("AP", 16);
		UFs.put("TO", 17);
		UFs.put("MA", 21);
		UFs.put("PI", 22);
		UFs.put("CE", 23);
		UFs.put("RN", 24);
		UFs.put("PB", 25);
		UFs.put("PE", 26);
		UFs.put("AL", 27);
		UFs.put("SE", 28);
		UFs.put("BA", 29);
		UFs.put("MG", 31);
		UFs.put("ES", 32);
		UFs.put("RJ", 33);
		UFs.put("SP", 35);
		UFs.put("PR", 41);
		UFs.put("SC", 42);
		UFs.put("RS", 43);
		UFs.put("MS", 50);
		UFs.put("MT", 51);
		UFs.put("GO", 52);
		UFs.put("DF", 53);
		UFs.put("XX", 99);

		UFsALIAS = new TreeMap<String, String>();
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
	 * Appends \n after each line read, so \r\n endings become \n and non-empty output always ends
	 * in \n. Bytes are decoded with the platform default charset, and a null stream gives the
	 * marker **NULL** instead of an exception.
	 */
	public static String getString(InputStream inputStream) throws IOException {
		if (inputStream == null) {
			return "**NULL**";
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = br.readLine()) != null) {
			sb.append(line).append("\n");				
		}
		return sb.toString();
	}

	/**
	 * Because of the trim, "   " counts as empty; NFe3 relies on this to reject blank payloads.
	 */
	public static boolean isNullOrEmpty(String dados) {		
		if(dados == null || dados.trim().length() == 0){
			return true;
		}
		return false;
	}

	public static String somenteNumeros(String doc) throws IOException {
		return doc;
	}

	/**
	 * Accepts either form: "SP" gives 35 from the table, and "35" is parsed to 35. A numeric
	 * string is not checked against the table, so "7" returns 7, while anything else, such as
	 * "sp", raises L2Exception.
	 */
	public static int getUfCod(String uf) throws L2Exception {
		if (UFs.containsKey(uf)) {
			return UFs.get(uf);
		}

		try {
			return Integer.valueOf(uf);
		} catch (Exception e) {
			throw new L2Exception("Não foi possível determinar o código da UF: " + uf);
		}
	}

	/**
	 * Reverse lookup: "35" parses, is found among the values, and the loop returns SP. "SP" fails
	 * to parse, the exception is swallowed, and the key check returns it as given. "36" parses but
	 * matches no value and no key, so L2Exception is thrown.
	 */
	public static String getUfSigla(String uf) throws L2Exception {

		try {
			Integer ufCodigo = Integer.parseInt(uf);
			if (UFs.containsValue(ufCodigo)) {
				for (Map.Entry<String, Integer> item : UFs.entrySet()) {
					if (item.getValue().equals(ufCodigo)) {
						return item.getKey();
					}
				}
			}
		} catch (Exception e) {}

		if (UFs.containsKey(uf)) {
			return uf;
		}
		throw new L2Exception("Não foi possível determinar o código da UF: " + uf);
	}

}
