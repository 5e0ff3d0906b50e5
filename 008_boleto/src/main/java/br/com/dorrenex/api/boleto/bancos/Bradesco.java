/*
 * Builds the bank-237 boleto fields from the DadosBoleto held by BancoCore. prepare zero-fills
 * agency, account and nosso número, and validate requires nosso número, agency and carteira before
 * the base checks. montarCampoLivre then packs those values into a fixed-width field. The nosso
 * número check digit is either the stored value or a weighted modulo-11 sum over carteira plus
 * nosso número, and it feeds the printed "carteira/número-DV" form.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.Format;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

public class Bradesco extends BancoCore {

	public Bradesco(final DadosBoleto boleto) {
		super(boleto);
	}

	@Override
	public String getNumero() {
		return "237";
	}

	@Override
	protected String montarCampoLivre() {
		// Parts are zero-filled to 4, 2, 11 and 7 places and end with a literal "0", giving 25
		// characters when no input is wider than its slot.
		return StrUtils.concatLeft(boleto.getAgencia(), 4, "0") + StrUtils.concatLeft(boleto.getCarteira(), 2, "0") + StrUtils.concatLeft(boleto.getNossoNumero(), 11, "0") + StrUtils.concatLeft(boleto.getContaCorrente(), 7, "0") + "0";
	}
	
	@Override
	public String getCarteiraFormatada() {
		return StrUtils.concatLeft(boleto.getCarteira(), 2, "0");
	}
	
	@Override
	public String getAgenciaCodCedenteFormatado() {
		return getAgencia4Digitos(boleto.getAgencia()) + "-" + boleto.getDvAgencia() + " / " + boleto.getContaCorrente() + "-" + boleto.getDvContaCorrente();
	}
	
	@Override
	public String getNossoNumeroCompleto() {
		return getCarteiraFormatada().concat("/").concat(boleto.getNossoNumero()) + "-" + getNossoNumeroDv();
	}
	
	@Override
	public String getNossoNumeroDv() {
		if (boleto.getNossoNumeroDv() == null || "".equals(boleto.getNossoNumeroDv())) {
			return caclDvNossoNumero(boleto.getCarteira(), boleto.getNossoNumero());
		}
		return boleto.getNossoNumeroDv().trim();
	}

	/**
	 * Carteira is cut to its last two digits so that, with the 11-digit nosso número, the weighted
	 * string has exactly 13 digits.
	 */
	public static String caclDvNossoNumero(String numCarteira, String nossoNumero) {
		if (numCarteira.length() > 2) {
			numCarteira = numCarteira.substring(numCarteira.length() - 2, numCarteira.length());
		}
		return Bradesco.caclDvNossoNumero(StrUtils.concatLeft(numCarteira, 2, "0") + StrUtils.concatLeft(nossoNumero, 11, "0"));
	}

	private static String caclDvNossoNumero(String num) {
		// CALCULO [ PESOS ] ->        2 7 6 5 4 3 2 7 6 5 4 3 2
		int soma = 0;
		int[] mult = {2,7,6,5,4,3,2,7,6,5,4,3,2};

		for (int i = 0; i < num.length(); i++) {
			soma += mult[i] * Integer.parseInt(num.substring(i, i + 1));
		}

		// Example: carteira 09 and nosso número 00000000001 give 9×7 + 1×2 = 65, remainder 10, so
		// DV 1. Remainder 1 yields "P" and 0 yields "0". More than 13 digits would run past the
		// weight table, and a non-digit makes parseInt throw.
		int resto = soma % 11;

		if (resto == 1) {
			return "P";
		}
		if (resto == 0) {
			return "0";
		}

		return String.valueOf(11 - resto);
	}
	

	@Override
	public void prepare() {
		if (boleto.getContaCorrente().length() < (7)) {
			boleto.setContaCorrente(Format.concatLeft(boleto.getContaCorrente(), 7, "0"));
		}
		if (boleto.getNossoNumero().length() < (11)) {
			boleto.setNossoNumero(boleto.getNossoNumero(), 11);
		}
		boleto.setAgencia(StrUtils.concatLeft(boleto.getAgencia(), 4, "0"));
	}

	
	@Override
	protected void validate() throws Exception {
		if (StrUtils.isNullOrEmpty(boleto.getNossoNumero())) {
			throw new L2Exception("O parâmetro 'NOSSO_NUMERO' deve ser informado.");
		}
		if (StrUtils.isNullOrEmpty(boleto.getAgencia())) {
			throw new L2Exception("O parâmetro 'AGENCIA_NUMERO' deve ser informado.");
		}
		if (StrUtils.isNullOrEmpty(boleto.getCarteira())) {
			throw new L2Exception("O parâmetro 'CARTEIRA' deve ser informado.");
		}
		super.validate();
	}


	public static boolean isCompatible(String nomeBanco) {
		if (   "Bradesco".equalsIgnoreCase(nomeBanco)
			|| "237".equalsIgnoreCase(nomeBanco)
			|| "BRA".equalsIgnoreCase(nomeBanco)) {
			return true;
		}
		return false;
	}

}
