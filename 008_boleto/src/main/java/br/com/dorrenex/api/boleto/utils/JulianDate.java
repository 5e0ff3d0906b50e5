package br.com.dorrenex.api.boleto.utils;

/**
 * Número do dia juliano de uma data do calendário gregoriano (usado pelo HSBC para o dia do ano).
 */
public class JulianDate {

	/**
	 * @param data { ano, mês (1 a 12), dia }
	 * @return O número do dia juliano (1º de janeiro de 2000 = 2451545).
	 */
	public static double toJulian(int[] data) {
		int a = (14 - data[1]) / 12;
		int y = data[0] + 4800 - a;
		int m = data[1] + 12 * a - 3;
		return data[2] + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
	}
}
