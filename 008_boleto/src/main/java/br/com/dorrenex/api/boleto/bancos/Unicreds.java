/*
 * Unicreds boleto layout that adds a wallet code. prepare pads nosso número, agência, carteira and
 * conta corrente with "0" via StrUtils.concatLeft to 11, 4, 2 and 7 characters, and validate also
 * demands carteira and the account check digit. montarCampoLivre builds the 25-position free field
 * from the padded values. The nosso número DV is computed over carteira plus nosso número, so
 * prepare must run before it and before montarCampoLivre.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.ModUtil;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

public abstract class Unicreds extends BancoCore {
	
	private String numero_banco;

	protected Unicreds(DadosBoleto boleto, String numero_banco){
		super(boleto);
		this.numero_banco = numero_banco;
	}
	
	@Override
	public String getCarteiraFormatada() {
		return boleto.getContaCorrente();
	}

	@Override
	public void prepare() throws Exception {
		super.prepare();
		boleto.setNossoNumero(StrUtils.concatLeft(boleto.getNossoNumero(), 11, "0"));
		boleto.setAgencia(StrUtils.concatLeft(boleto.getAgencia(),4, "0"));
		boleto.setCarteira(StrUtils.concatLeft(boleto.getCarteira(),2, "0"));
		boleto.setContaCorrente(StrUtils.concatLeft(boleto.getContaCorrente(), 7, "0"));
	}

	@Override
	public void validate() throws Exception {
		super.validate();
		
		if (StrUtils.isNullOrEmpty(boleto.getNossoNumero()))
			throw new L2Exception("O nosso número (NOSSO_NUMERO) deve ser informado.");
		
		if (StrUtils.isNullOrEmpty(boleto.getContaCorrente()))
			throw new L2Exception("O número da conta corrente (CONTA_CORRENTE_NUMERO) deve ser informado.");
		
		if (StrUtils.isNullOrEmpty(boleto.getContaCorrenteDv()))
			throw new L2Exception("O digito verificador da conta corrente (CONTA_CORRENTE_DV) deve ser informado.");

		if (StrUtils.isNullOrEmpty(boleto.getAgencia()))
			throw new L2Exception("O número da agência (AGENCIA_NUMERO) deve ser informado.");
		
		if (StrUtils.isNullOrEmpty(boleto.getCarteira()))
			throw new L2Exception("A carteira (CARTEIRA) deve ser informada.");
	}

	@Override
	public String getNumero() {
		return numero_banco;
	}

	@Override
	public String getAgenciaCodCedenteFormatado() {
		return boleto.getAgencia()+" / "+boleto.getContaCorrente()+boleto.getContaCorrenteDv();
	}

	@Override
	public String getNossoNumeroDv() {
		if (StrUtils.isNullOrEmpty(boleto.getNossoNumeroDv())) {
			// ModUtil.getModulo11b runs over the padded carteira followed by the padded nosso
			// número (13 characters) with argument 7; a "-1" result is printed as "P".
			String ddv = ModUtil.getModulo11b(boleto.getCarteira() + boleto.getNossoNumero(), 7);
			if ("-1".equals(ddv))
				return "P";
			return ddv;
		} else {
			return boleto.getNossoNumeroDv().trim();
		}
	}

	@Override
	public String getNossoNumeroCompleto() {
		// Example: carteira "09", nosso número "00000000123" and DV d give "09/00000000123-d".
		return boleto.getCarteira() + "/" + boleto.getNossoNumero() + "-" + getNossoNumeroDv();
	}

	@Override
	protected String montarCampoLivre() {
		// Neither check digit enters this field, and the last position is a fixed "0". Example:
		// "0101" + "09" + "00000000123" + "0004567" + "0".
		return boleto.getAgencia() 		 // 4 digitos
		  	 + boleto.getCarteira() 	 // 2 digitos
		  	 + boleto.getNossoNumero()   // 11 digitos
		  	 + boleto.getContaCorrente() // 7 digitos
		  	 + "0"						 // 1 digito
		;//total 25 posições
	}

}
