/*
 * Builds Banese (code 047) boleto data around the ASBACE key. prepare pads the nosso número to 8
 * digits, and getNossoNumeroDv derives its check digit from the agência's last three digits plus
 * the nosso número. montarCampoLivre concatenates agência, account, nosso número, that DV and the
 * bank code, then appends two key check digits.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.ModUtil;
import br.com.dorrenex.api.utils.StrUtils;

public class Banese extends BancoCore {

	public Banese(DadosBoleto boleto) {
		super(boleto);
	}

	@Override
	public String getNumero() {
		return "047";
	}
	
	/**
     * Retorna a carteira formatada.
     */
	public String getCarteiraFormatada() {
		return boleto.getCarteira();
	}

	public String getAgenciaCodCedenteFormatado() {
		return boleto.getAgencia() + " / " + boleto.getCodCliente();
	}
	
	public String getNossoNumeroCompleto() {
		return boleto.getNossoNumero() + "" + getNossoNumeroDv();
	}
	
    protected String montarCampoLivre() {
    	//COD ASBACE - Banese 
    	return geraChaveASBACE(boleto.getAgencia(), boleto.getContaCorrente(), boleto.getNossoNumero(), getNossoNumeroDv());
    }

	/**
	 * Luhn-style digit: weights alternate 2,1 from the left, products above 9 lose 9, and the DV
	 * is 10 minus the sum mod 10, or 0. Example "12": 2 + 2 = 4, DV 6.
	 */
	private static int calculaD1(String chave){
		int result = 0;
		int peso = 2;
		int valor = 0;
		int aux = 0;
		for (int i = 0; i < chave.length(); i++) {
			valor = Integer.parseInt(chave.substring(i,i+1));
		    aux = peso * valor;
		    if (aux > 9) {
		    	valor = aux - 9;
		    }
		    if (aux < 10){
		    	valor = aux;
		    }
		    result += valor;
		    if (peso == 2) {
		    	peso = 1;
		    }
		    else{
		    	peso = 2;
		    }
		}
		int dv = result % 10;
		if (dv == 0) {
			dv = 0;
		}
		else if (dv > 0) {
			dv = 10 - dv;
		}
		return dv;
	}
	/**
	 * Weights run from 7 down to 2 and repeat over the key plus dv1; remainder 0 gives 0 and above
	 * 1 gives 11 minus it, while remainder 1 bumps dv1 (9 wraps to 0) and recomputes.
	 */
	private static int calculaD2(String chave, int dv1){
		int result = 0;
		int peso=7;
		int valor=0;
		chave += dv1;
		for (int i = 0; i < chave.length(); i++) {
			valor = Integer.parseInt(chave.substring(i,i+1));
		    result += (valor*peso--);
		    if (peso == 1) {
		    	peso = 7;
		    }
		}
		int dv = result % 11;
		if (dv == 0) {
			dv = 0;
		}
		if (dv == 1) {
			if (++dv1 == 10) {
				dv1 = 0;
			}
			dv = calculaD2(chave.substring(0, chave.length() - 1) , dv1);
		}
		else if (dv > 1) {
			dv = 11 - dv;
		}
		return dv;
	}
	private static int restoD2(String chave) {
		int result = 0;
		int peso = 7;
		for (int i = 0; i < chave.length(); i++) {
			result += Integer.parseInt(chave.substring(i, i + 1)) * peso--;
			if (peso == 1) {
				peso = 7;
			}
		}
		return result % 11;
	}
	private static String geraChaveASBACE(String agencia, String contaCorrente, String nossoNumero, String nossoNumeroDv) {
		// Needs an agência of at least 2 digits; after prepare the key is 2 + 9 + 8 + 1 + 3 = 23
		// digits, and dv1 and dv2 bring it to 25.
		agencia = agencia.substring(agencia.length() - 2);
		contaCorrente = StrUtils.concatLeft(contaCorrente, 9, "0");
		String chave = agencia + contaCorrente + nossoNumero + nossoNumeroDv + "047";
		int dv1 = calculaD1(chave);
		int dv2 = calculaD2(chave, dv1);
		// Repeats calculaD2's bumping of dv1 so that the first digit written is the one dv2 was
		// computed with.
		while (restoD2(chave + dv1) == 1) {
			if (++dv1 == 10) {
				dv1 = 0;
			}
		}
		return chave + dv1 + dv2;
	}
	/**
	 * Método que gera o dígito verificador do nosso número do Banco Banese.
	 * @return Retorna o dígito verificador do nosso número.
	 */

	public String getNossoNumeroDv() {
		String txt = boleto.getAgencia();
		// Needs an agência of at least 3 digits, or substring throws.
		txt = txt.substring(txt.length() - 3);
		return String.valueOf(calculaDVNossoNumero(txt + boleto.getNossoNumero()));
	}
	private static int calculaDVNossoNumero(String campo) {
		return ModUtil.getMod11(campo, 9, 2);
	}
	
	public void prepare() {
		String nn = boleto.getNossoNumero();
		boleto.setNossoNumero(StrUtils.concatLeft(nn, 8, "0"));
	}

	public static boolean isCompatible(String nomeBancoCodigo) {
		return ("Banese".equalsIgnoreCase(nomeBancoCodigo) || "047".equalsIgnoreCase(nomeBancoCodigo) || "47".equalsIgnoreCase(nomeBancoCodigo));
	}
    
    public static void main(String[] args) {
    	System.out.println(calculaDVNossoNumero("00900000001"));
	}

}
