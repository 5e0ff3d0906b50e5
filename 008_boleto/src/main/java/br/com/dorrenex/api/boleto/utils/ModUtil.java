package br.com.dorrenex.api.boleto.utils;

/**
 * Check-digit helpers. All of them read the input right to left, and each character must be a
 * decimal digit or Integer.parseInt throws NumberFormatException.
 */
public class ModUtil {
	
	/**
	 * Weights alternate 2,1,2,... starting at the rightmost digit. For "123", 3*2+2*1+1*2 = 10,
	 * the remainder is 0, and 10 - 0 = 10 becomes "0". An empty string also gives "0".
	 */
	public static String getModulo10(String num) {
		// Variaveis
		int total = 0;
		int peso = 2;
		int base = 10;
		// Calculos
		for (int i = num.length(); i > 0; i--) {
			String s = num.substring(i - 1, i);
			int n = Integer.parseInt(s) * peso;
			// A two-digit product is replaced by the sum of its digits, so 7*2=14 counts as 1+4=5.
			if (n >= base)
				n = (n % base) + n / base;
			total += n;
			if (peso == 2)
				peso = 1;
			else
				peso = 2;
		}
		int resto = total % base;
		int digito = base - resto;
		if (digito > 9)
			digito = 0;
		return Integer.valueOf(digito).toString();
	}
	
	/**
	 * Returns only the weighted sum, with weights cycling 2..7, not a digit.
	 */
	private static int getModulo11(String num) {
		// Variaveis
		int total = 0;
		int peso = 2;
		int base = 11;
		// Calculos
		for (int i = num.length(); i > 0; i--) {
			String s = num.substring(i - 1, i);
			int n = Integer.parseInt(s) * peso;
			total += n;
			peso++;
			if (peso > 7)
				peso = 2;
		}
		return total;
	}
	
	public static String getModulo11(String num, int base) {
		return getModulo11(num, base, true);
	}
	
	/**
	 * Only base 7 or 9 resets the weight cycle, to 2..7 or 2..9; any other base lets the weight
	 * keep growing. The raw digit 11 - soma%11 lies in 1..11, so with ajustarDigito false the result
	 * can be "10" or "11".
	 */
	public static String getModulo11(String num, int base, boolean ajustarDigito) {
		// Variaveis
		int fator = 2;
		int soma = 0;
		// Calculos
		for (int i = num.length(); i > 0; i--) {
			String s = num.substring(i - 1, i);
			soma += Integer.parseInt(s) * fator;
			fator++;
			if ((fator > 7) && (base == 7))
				fator = 2;
			else if ((fator > 9) && (base == 9))
				fator = 2;
		}
		// Calcula o digito de modulo 11 de forma padrão
		int digito = 11 - soma % 11;
		// Ajustando retorno de digito
		if (ajustarDigito && (digito > 9) && (base == 7)) {
			digito = 0;
		} else if (ajustarDigito && ((digito == 0) || (digito == 1) || (digito > 9))
				&& (base == 9)) {
			digito = 1;
		}
		return Integer.valueOf(digito).toString();
	}
	
	public static String getModulo11b(String num, int base) {
		// Variaveis
		int fator = 2;
		int soma = 0;
		// Calculos
		for (int i = num.length(); i > 0; i--) {
			String s = num.substring(i - 1, i);
			soma += Integer.parseInt(s) * fator;
			fator++;
			if ((fator > 7) && (base == 7)) {
				fator = 2;
			} else if ((fator > 9) && (base == 9)) {
				fator = 2;
			}
		}
		// Agora, o calculo eh diferente da versao padrao
		int resto = (soma % 11);
		int digito;
		// A remainder of 1 yields "-1" rather than a digit.
		if (resto == 1) // se o resto for igual a 1
			digito = -1;
		else if (resto == 0) // se de o resto for 0
			digito = 0;
		else {
			// O Calculo Padrao eh feito abaixo
			digito = 11 - resto;
		}
		return Integer.valueOf(digito).toString();
	}
	
	/**
	 * Weights cycle 2..9 from the right. For "1234" the sum is 8+9+8+5=30, and 300 % 11 = 3.
	 */
	public static int getMod11(String str, int base, int numBase) {
		int result = 0;
		int minNumMultiplier = 2;
		int maxNumMultiplier = 9;
		int dac = 0;
		int i = 0, k;
		String[] pos = new String[str.length() + 1];
		String[] num = new String[str.length() + 1];
		
		for (k = str.length(); k > 0; k--) {
			// -->para cada algarismo, da direita pra esquerda, multiplica os
			// algarismos por 2,3,4,5,6,7,8,9,2,3,...
			pos[k] = str.substring(k - 1, k);
			num[k] = String.valueOf(Integer.parseInt(pos[k]) * minNumMultiplier);
			
			i += Integer.parseInt(num[k]);
			if (minNumMultiplier == maxNumMultiplier) {
				minNumMultiplier = 1;
			}
			minNumMultiplier++;
		}
		
		if (result == 0) {
			dac = (i * 10) % 11;
			if (dac == 10) {
				dac = 0;
			}
		} else {
			dac = i % 11;
		}
		
		return dac;
	}
	
	public static final String keepOnlyNumbers(String str) {
		StringBuffer strBuffer = new StringBuffer();
		
		for (int i = 0; i < str.length(); i++) {
			
			char ch = str.charAt(i);
			// Character.isDigit also accepts non-ASCII Unicode digits.
			if (Character.isDigit(ch)) {
				strBuffer.append(ch);
			}
		}
		
		return strBuffer.toString();
	}
	
	public static final String concatLeft(String value, int len, String c) {
		StringBuilder sb = new StringBuilder();
		int comp = len - value.length();
		
		// A longer value keeps its rightmost len characters, so "12345" with len 3 gives "345". A
		// pad string longer than one character returns "".
		if (comp < 0) {
			sb.append(value.substring(-comp));
		} else {
			if (c.length() <= 1) {
				while ((comp--) > 0) {
					sb.append(c);
				}
				
				sb.append(value);
			}
		}
		return sb.toString();
	}
	
	protected static String completarAEsquerda(String value, int len, String c) {
		StringBuilder sb = new StringBuilder();
		int comp = len - value.length();
		// Unlike concatLeft, truncation keeps the leftmost len characters.
		if (comp < 0) {
			sb.append(value.substring(0, len));
		} else {
			if (c.length() <= 1) {
				while ((comp--) > 0) {
					sb.append(c);
				}
				sb.append(value);
			}
		}
		return sb.toString();
	}
}
