/*
 * Builds boleto data for bank code 707 on top of BancoCore. prepare pads the stored fields to
 * fixed widths, and validate rejects an empty agency, agency DV, nosso número, carteira or
 * convênio. The other methods assemble display strings and the campo livre from the boleto's
 * current values. The nosso número DV is recomputed on every call.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

public class Daycoval extends BancoCore {

	public Daycoval(DadosBoleto boleto) {
		super(boleto);
	}

	@Override
	public String getCarteiraFormatada() {
		return boleto.getCarteira();
	}

	@Override
	public void prepare() throws Exception {		
		super.prepare();
		// The widths 10, 3, 7 and 4 with "0" filler make the campo livre 4+3+7+10+1 = 25
		// characters. They also fix the DV, because extra leading digits would shift which
		// positions get weight 2.
		boleto.setNossoNumero(StrUtils.concatLeft(boleto.getNossoNumero(), 10, "0"));	
		boleto.setCarteira(StrUtils.concatLeft(boleto.getCarteira(), 3, "0"));
		boleto.setConvenioNumero(StrUtils.concatLeft(boleto.getConvenioNumero(), 7, "0"));
		boleto.setAgencia(StrUtils.concatLeft(boleto.getAgencia(), 4, "0"));
	}

	@Override
	public void validate() throws Exception {
		super.validate();
		if (StrUtils.isNullOrEmpty(boleto.getAgencia())) throw new L2Exception("O número da agência (AGENCIA_NUMERO) deve ser informada com 04 dígitos.");
		if (StrUtils.isNullOrEmpty(boleto.getDvAgencia())) throw new L2Exception("O DV da agência (AGENCIA_DV) deve ser informada com 1 dígito.");
		if (StrUtils.isNullOrEmpty(boleto.getNossoNumero())) throw new L2Exception("O nosso número (NOSSO_NUMERO) deve ser informado com até 10 digitos.");
		if (StrUtils.isNullOrEmpty(boleto.getCarteira())) throw new L2Exception("O número da carteira (CARTEIRA) deve ser informado com 03 dígitos.");
		if (StrUtils.isNullOrEmpty(boleto.getConvenioNumero())) throw new L2Exception("O número do convênio (CONVENIO_NUMERO) deve ser informado com 07 dígitos.");
	}

	public static boolean isCompatible(String codigoBanco) {
		// The bank name matches in any letter case, but the code must be exactly "707". Inputs
		// such as "0707" or " 707" return false.
		if ("Daycoval".equalsIgnoreCase(codigoBanco) || "707".equals(codigoBanco)) {
			return true;
		}
		return false;
	}

	@Override
	public String getNumero() {
		return "707";
	}

	@Override
	public String getAgenciaCodCedenteFormatado() {
		
		return boleto.getAgencia() + "-" + boleto.getDvAgencia() + "/" + boleto.getContaCorrente() + "-" + boleto.getDvContaCorrente();
	}

	@Override
	public String getNossoNumeroDv() {
		String strAux = boleto.getAgencia()+boleto.getCarteira()+boleto.getNossoNumero();// Concatena o Nosso Número com a Agência e Carteira
		// Example: agency 0001, carteira 121 and nosso número 0000000001 give 00011210000000001.
		// The digits at indexes 3, 4, 5, 6 and 16 add 1, 2, 2, 2 and 2, so soma is 9, resto is 9
		// and the DV is 1.
		int soma = 0;
		int peso = 0;
		// soma os valores da multiplicação em alternância de 2 e 1 por algarismo recebido
		for (int i = 0; i < strAux.length(); i++) {
			peso = (i % 2 == 0) ? 2 : 1;
			char c = strAux.charAt(i);
			// Every character must be a digit, since Integer.parseInt throws NumberFormatException
			// for letters or spaces in these fields.
			int n = Integer.parseInt("" + c);
			int calc = n*peso; 
			// Adding calc/10 and calc%10 sums the digits of the product. For example, 8×2 = 16
			// contributes 1+6 = 7.
			soma += (calc/10);
			soma += (calc % 10);
		}

		int resto = soma % 10; // obtém o resto da soma para cálculo dos dígitos verificadores
		String digito = "";

		// calcula o dígito verificador
		if (resto == 0) {
			// A remainder of 0 gives DV 0, and any other remainder r gives 10−r, so the result is
			// always one digit.
			digito = String.valueOf(resto);
		} else {
			digito = String.valueOf(10 - resto);
		}
		
		return digito;
	}

	@Override
	public String getNossoNumeroCompleto() {
		return boleto.getAgencia() + boleto.getDvAgencia() + "/" + boleto.getCarteira() + "/" + boleto.getNossoNumero() + "-" + this.getNossoNumeroDv();
	}

	@Override
	protected String montarCampoLivre() {
		return boleto.getAgencia() + boleto.getCarteira() + boleto.getConvenioNumero() + boleto.getNossoNumero() + getNossoNumeroDv();
	}

	@Override
	public String getNumeroCompleto() {
		return "707-2";
	}

}
