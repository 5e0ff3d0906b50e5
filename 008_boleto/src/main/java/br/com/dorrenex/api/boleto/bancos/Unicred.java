/*
 * Shared Unicred boleto layout, with the bank number supplied by a subclass. prepare pads nosso
 * número, agência and conta corrente with "0" through StrUtils.concatLeft to 10, 4 and 9
 * characters. validate demands those fields plus the account check digit, and montarCampoLivre
 * joins them into the 25-position free field. prepare must run before montarCampoLivre, since the
 * raw values have no fixed widths.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.ModUtil;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

public abstract class Unicred extends BancoCore {
	
	/**
	 * Bank number given by the subclass constructor and returned as is by getNumero.
	 */
	private String numero_banco;

	protected Unicred(DadosBoleto boleto, String numero_banco){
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
		boleto.setNossoNumero(StrUtils.concatLeft(boleto.getNossoNumero(), 10, "0"));
		boleto.setAgencia(StrUtils.concatLeft(boleto.getAgencia(),4, "0"));
		boleto.setContaCorrente(StrUtils.concatLeft(boleto.getContaCorrente(), 9, "0"));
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
		// With no DV supplied, it is computed by ModUtil.getMod11 over the padded nosso número
		// with arguments 9 and 2; a supplied DV is only trimmed.
		if (StrUtils.isNullOrEmpty(boleto.getNossoNumeroDv()))
			return String.valueOf(ModUtil.getMod11(boleto.getNossoNumero(), 9, 2));
		else
			return boleto.getNossoNumeroDv().trim();
	}

	@Override
	public String getNossoNumeroCompleto() {
		return boleto.getNossoNumero() + "-" + getNossoNumeroDv();
	}

	@Override
	protected String montarCampoLivre() {
		// Example: agência "12", conta "345" with DV "6" and nosso número "12345" give "0012" +
		// "000000345" + "6" + "0000012345" + DV; the total reaches 25 only when the account DV is
		// one character.
		return boleto.getAgencia() 		// 4 digitos
		  	 + boleto.getContaCorrente() // 9 digitos
		  	 + boleto.getContaCorrenteDv()	// 1 digitos
		  	 + boleto.getNossoNumero()   // 10 digitos
		  	 + getNossoNumeroDv()  		 // 1 digito
		;//total 25 posições
	}

}
