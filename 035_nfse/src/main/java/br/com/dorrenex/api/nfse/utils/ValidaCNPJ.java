/*
 * Checks a CNPJ: digits only, exactly 14, not all alike, and both check digits recomputed, the
 * second over the first thirteen.
 */
package br.com.dorrenex.api.nfse.utils;

import br.com.dorrenex.api.utils.StrUtils;

/**
 * CNPJ check digits (modulo 11, weights 2 to 9 from the right).
 */
public class ValidaCNPJ {

	public static boolean isCNPJ(String cnpj) {
		if (cnpj == null) return false;
		String s = StrUtils.somenteNumeros(cnpj);
		if (s.length() != 14 || s.chars().distinct().count() == 1) return false;
		return s.charAt(12) == dv(s, 12) && s.charAt(13) == dv(s, 13);
	}

	private static char dv(String s, int len) {
		int soma = 0, peso = 2;
		for (int i = len - 1; i >= 0; i--) {
			soma += (s.charAt(i) - '0') * peso;
			peso = peso == 9 ? 2 : peso + 1;
		}
		int r = soma % 11;
		// Remainder 0 or 1 gives 0; a sum of 200 leaves 2, giving 9.
		return (char) ('0' + (r < 2 ? 0 : 11 - r));
	}
}
