/*
 * Produces boleto fields under bank code 237 with the same layout as Bradesco: zero-filled agency,
 * carteira, nosso número and account followed by a "0". The nosso número DV is a modulo-11 sum
 * with weights 2,7,6,5,4,3,2 repeating. prepare pads the fields, validate requires nosso número,
 * agency and carteira, and the formatting methods read the padded values.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.Format;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

public class CredSis extends BancoCore {

	public CredSis(final DadosBoleto boleto) {
		super(boleto);
	}

	@Override
	public String getNumero() {
		return "237";
	}

	@Override
	protected String montarCampoLivre() {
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
			// Unlike Bradesco's public helper, this does not cut the carteira to its last two
			// digits first, so a carteira of at most two digits is needed to keep the string
			// within the 13 weights.
			return CredSis.caclDvNossoNumero(StrUtils.concatLeft(boleto.getCarteira(), 2, "0") + StrUtils.concatLeft(boleto.getNossoNumero(), 11, "0"));
		}
		return boleto.getNossoNumeroDv().trim();
	}

	private static String caclDvNossoNumero(String num) {
		// CALCULO [ PESOS ] ->        2 7 6 5 4 3 2 7 6 5 4 3 2
		int soma = 0;
		int[] mult = {2,7,6,5,4,3,2,7,6,5,4,3,2};

		for (int i = 0; i < num.length(); i++) {
			soma += mult[i] * Integer.parseInt(num.substring(i, i + 1));
		}

		// Remainder 1 maps to "P", 0 maps to "0", and any other r maps to 11 − r. For example,
		// carteira 09 and nosso número 00000000001 sum to 65, remainder 10, DV 1.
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


	/**
	 * Accepts the same names and code as Bradesco.isCompatible, compared case-insensitively; null
	 * gives false.
	 */
	public static boolean isCompatible(String nomeBanco) {
		if (   "Bradesco".equalsIgnoreCase(nomeBanco)
			|| "237".equalsIgnoreCase(nomeBanco)
			|| "BRA".equalsIgnoreCase(nomeBanco)) {
			return true;
		}
		return false;
	}

}
