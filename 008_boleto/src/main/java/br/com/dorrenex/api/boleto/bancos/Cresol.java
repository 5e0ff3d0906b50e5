/*
 * Builds bank-133 boleto fields from a DadosBoleto. validate requires agency, both DVs, nosso
 * número, account, carteira and convênio. After the base preparation, prepare zero-fills nosso
 * número to 11, account to 7, carteira to 2 and convênio to 7, and montarCampoLivre concatenates
 * them. The nosso número DV is always computed by weighted modulo 11 over carteira plus nosso
 * número, ignoring any stored DV. decomporCampoLivre splits a built field back into named parts
 * for printing.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class Cresol extends BancoCore {

	public Cresol(DadosBoleto boleto) {
		super(boleto);
	}

	@Override
	public String getCarteiraFormatada() {
		return boleto.getCarteira();
	}
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
		boleto.setNossoNumero(StrUtils.concatLeft(boleto.getNossoNumero(), 11, "0"));
		boleto.setContaCorrente(StrUtils.concatLeft(boleto.getContaCorrente(), 7, "0"));
		boleto.setCarteira(StrUtils.concatLeft(boleto.getCarteira(), 2, "0"));
		boleto.setConvenioNumero(StrUtils.concatLeft(boleto.getConvenioNumero(), 7, "0"));
	}
	
	@Override
	public void validate() throws Exception {
		super.validate();
		if (StrUtils.isNullOrEmpty(boleto.getAgencia()))          { throw new L2Exception("O número da agência (AGENCIA_NUMERO) deve ser informada com 04 digítos."); }
		if (StrUtils.isNullOrEmpty(boleto.getDvAgencia()))        { throw new L2Exception("O DV da agência (AGENCIA_DV) deve ser informada com 01 (um) digíto."); }
		if (StrUtils.isNullOrEmpty(boleto.getNossoNumero()))      { throw new L2Exception("O nosso número (NOSSO_NUMERO) deve ser informado com 11 digitos."); }
		if (StrUtils.isNullOrEmpty(boleto.getContaCorrente()))    { throw new L2Exception("O número da conta corrente (CONTA_CORRENTE_NUMERO) deve ser informado com 07 (sete) digitos."); }
		if (StrUtils.isNullOrEmpty(boleto.getDvContaCorrente()))  { throw new L2Exception("O DV da conta corrente (CONTA_CORRENTE_DV) deve ser informado com 01 (um) digito."); }
		if (StrUtils.isNullOrEmpty(boleto.getCarteira()))         { throw new L2Exception("O número da carteira (CARTEIRA) deve ser informado com 02 digítos."); }
		if (StrUtils.isNullOrEmpty(boleto.getConvenioNumero()))   { throw new L2Exception("O número da Conta do Favorecido no sistema Cresol (CONVENIO_NUMERO) deve ser informado com 07 digítos (sem o DV)."); }
	}
	
	public static boolean isCompatible(String nomeBanco) {
		return  "Cresol".equalsIgnoreCase(nomeBanco)
			|| "133".equals(nomeBanco);
	}
	
	@Override
	public String getNumero() {
		return "133";
	}
	@Override
	public String getAgenciaCodCedenteFormatado() {
		return boleto.getAgencia() + "-" + boleto.getDvAgencia() + "/" + boleto.getContaCorrente() + "-" + boleto.getDvContaCorrente();
	}
	
	@Override
	public String getNossoNumeroDv() {
		// After prepare the input is 2 + 11 = 13 digits, matching the 13 weights. For example,
		// carteira 09 and nosso número 00000000001 give 65, remainder 10, DV 1.
		return caclDvNossoNumero(boleto.getCarteira() + boleto.getNossoNumero());
	}


	private static String caclDvNossoNumero(String num) {
		// CALCULO [ PESOS ] ->        2 7 6 5 4 3 2 7 6 5 4 3 2
		int soma = 0;
		int[] mult = {2,7,6,5,4,3,2,7,6,5,4,3,2};

		for (int i = 0; i < num.length(); i++) {
			soma += mult[i] * Integer.parseInt(num.substring(i, i + 1));
		}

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
	public String getNossoNumeroCompleto() {
		return boleto.getCarteira() + "/" + boleto.getNossoNumero() + "-" + getNossoNumeroDv();
	}
	
	@Override
	protected String montarCampoLivre() {
		// The agency is not padded here or in prepare, so the 4/2/11/7 widths that
		// decomporCampoLivre reads hold only when the agency already has 4 digits. The int 0 is
		// appended as the character "0".
		return boleto.getAgencia() + boleto.getCarteira() + boleto.getNossoNumero() + boleto.getConvenioNumero() + 0;
	}
	@Override
	public String getNumeroCompleto() {
		// Returns the bare code with no check-digit suffix.
		return "133";
	}
	
	/**
	 * Slices at offsets 0, 4, 6, 17 and 24, so the input needs at least 24 characters, and the
	 * trailing "0" is not read. LinkedHashMap keeps the parts in layout order for debugCampoLivre.
	 */
	private static Map<String,Object> decomporCampoLivre(String campoLivre) {
		Map<String,Object> campos = new LinkedHashMap<String, Object>();
		campos.put("AGENCIA_NUMERO",     campoLivre.substring( 0, 4));
		campos.put("CARTEIRA",           campoLivre.substring( 4, 6));
		campos.put("NOSSO_NUMERO",       campoLivre.substring( 6,17));
		campos.put("CONVENIO_NUMERO",    campoLivre.substring(17,24));
		
		return campos;
	}
	
	public static void debugCampoLivre(String campoLivre) {
		for(Map.Entry<String, Object> campo : decomporCampoLivre(campoLivre).entrySet()) {
			System.out.println(campo.getKey() + ": " + campo.getValue());
		}
	}
}
