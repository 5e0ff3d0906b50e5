/*
 * Computes the weighted digit sums behind modulo 10 and modulo 11 check digits. Every calculation
 * reads the key from right to left and multiplies each digit by a cycling weight. calculeMod11 and
 * calculeMod10 pass the key to their summing methods and return only the bare remainder, so the
 * caller must turn it into a digit. The long overloads convert the number to its decimal string
 * first. getMod11 computes its sum itself with fixed weights 2..9, and no state is shared between
 * calls.
 */
package br.com.dorrenex.api.boleto.utils;

public class Modulo {

 	public static int calculeMod11(String key, int beginIndex, int endIndex) throws IllegalArgumentException {
        int soma = calculeSomaSequencialMod11(key, beginIndex, endIndex);
        // The remainder itself is returned, e.g. "123" with weights 2..9: 3*2 + 2*3 + 1*4 = 16,
        // and 16 % 11 = 5.
        return soma % 11;
    }

    public static int calculeMod11(long number, int beginIndex, int endIndex) {
        return calculeMod11(String.valueOf(number), beginIndex, endIndex);
    }

    public static int calculeSomaSequencialMod11(String key, int beginIndex, int endingIndex)
                                                                                                          throws IllegalArgumentException {
    	int soma = 0;
    	
        StringBuilder sbToSum = new StringBuilder(key);
        // Reversing lets the loop start at the rightmost character, so the rightmost character
        // always gets weight beginIndex.
        sbToSum.reverse();
        key = sbToSum.toString();
        char[] chars = key.toCharArray();
        
        int peso = beginIndex;
        // Character.getNumericValue maps letters to 10..35 and other symbols to -1, so non-digit
        // characters change the sum instead of raising an error.
        for (char c : chars) {
            soma += (peso * Character.getNumericValue(c));
            peso++;
            // Past endingIndex the weight wraps back to beginIndex, giving the cycle begin..end,
            // begin...
            if (peso > endingIndex) {
            	peso = beginIndex;
            }
        }
        return soma;
    }

    public static int calculeMod10(long number, int beginIndex, int endingIndex) {
        return calculeMod10(String.valueOf(number), beginIndex, endingIndex);
    }

    /**
     * Calcula o método Mod10.
     * 
     * @param number
     * 
     * @return o resto da soma por 10
     */
    public static int calculeMod10(String number, int beginIndex, int endingIndex) throws IllegalArgumentException {
        int soma = calculeSomaSequencialMod10(number, beginIndex, endingIndex);
        return soma % 10;
    }

    /**
     * Se a soma dos algarismos obtidos em cada etapa for maior do que 9, os dois
     * algarismos number serão somados, por exemplo, o algarismo number 12 será 1+2
     * e se o number 18 será 8+1, para efeito da soma total.
     * 
     * @param key
     * 
     * @return soma
     */
    public static int calculeSomaSequencialMod10(String key, int beginIndex, int endingIndex)
                                                                                                          throws IllegalArgumentException {
        int soma = 0;
        int dezena;
        int unidade;

        StringBuilder sbToSum = new StringBuilder(key);
        sbToSum.reverse();
        key = sbToSum.toString();

        char[] chars = key.toCharArray();
        
        // The rightmost digit gets endingIndex, and the weight then alternates with beginIndex.
        int peso = endingIndex;
        for (char c : chars) {
            int number = peso * Character.getNumericValue(c);
            
            // Two-digit products add their digits instead, e.g. begin 1 and end 2 on "58": 8*2 =
            // 16 counts as 7 and 5*1 = 5, so the sum is 12 and calculeMod10 gives 2.
            if (number > 9) {
                dezena = number / 10;
                unidade = number % 10;
                
                soma = soma + dezena + unidade;
            } else {
                soma = soma + number;
            }
            
            if (peso == endingIndex) {
            	peso = beginIndex;
            } else {
            	peso = endingIndex;
            }
        }
        return soma;
    }
    
	public static int getMod11(String num, int base, int r) {	
		int soma = 0;
		int dv = 0;
		int peso = 2;
		int base2 = 9;
		int digito = 0;
		String s[] = new String[num.length() + 1];
		String n[] = new String[num.length() + 1];
		int resto;
		
		for (int i = num.length(); i > 0; i--) {
			// -->para cada algarismo, da direita pra esquerda, multiplica os
			// algarismos por 2,3,4,5,6,7,8,9,2,3,...
			s[i] = num.substring(i - 1, i);
			n[i] = String.valueOf(Integer.parseInt(s[i]) * peso);

			soma += Integer.parseInt(n[i]);
			// At 9 the weight is set to 1 and then incremented, so the next digit gets 2 again.
			if (peso == base2) {
				peso = 1;
			}
			peso++;
		}
		
		if (digito == 0) {
			// The result is soma*10 mod 11 with 10 mapped to 0, e.g. "123" sums to 16, and 160 %
			// 11 = 6.
			dv = (soma * 10) % 11;
			if (dv == 10) {
				dv = 0;
			}
		}
		else {
			resto = soma % 11;
			dv = resto;
		}
		
		return dv;
	}
}
