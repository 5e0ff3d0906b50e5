/*
 * Builds boletos for bank code 077. prepare pads agency, carteira, convênio and nosso número to 4,
 * 3, 7 and 10 digits. validate requires agency, agency DV and convênio. The campo livre joins
 * these with the nosso número DV into 25 digits. The DV is the supplied one when present,
 * otherwise ModUtil's modulo 10 over agency, carteira and nosso número. debugCampoLivre cuts a
 * campo livre back apart at the same boundaries.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.ModUtil;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

public class Inter extends BancoCore {

	public Inter(DadosBoleto boleto) {
		super(boleto);
	}
	
	public static boolean isCompatible(String codigoBanco) {
		// Both "077" and "77" are accepted, but getNumero always reports "077".
		if ("Inter".equalsIgnoreCase(codigoBanco) || "077".equals(codigoBanco) || "77".equals(codigoBanco)) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void validate() throws Exception {
		super.validate();
		if (StrUtils.isNullOrEmpty(boleto.getAgencia())) throw new L2Exception(String.format("O item '%s' deve ser informado (04 digitos).", "AGENCIA_NUMERO"));
		if (StrUtils.isNullOrEmpty(boleto.getDvAgencia())) throw new L2Exception(String.format("O item '%s' deve ser informado (01 digito).", "AGENCIA_DV"));
		if (StrUtils.isNullOrEmpty(boleto.getConvenioNumero())) throw new L2Exception(String.format("O item '%s' deve ser informado com 07 digitos.", "CARTEIRA_CONVENIO"));
	}
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
		boleto.setAgencia(StrUtils.concatLeft(boleto.getAgencia(), 4, "0"));
		boleto.setCarteira(StrUtils.concatLeft(boleto.getCarteira(), 3, "0"));
		boleto.setConvenioNumero(StrUtils.concatLeft(boleto.getConvenioNumero(), 7, "0"));
        boleto.setNossoNumero(StrUtils.concatLeft(boleto.getNossoNumero(), 10, "0"));
	}

	@Override
	public String getCarteiraFormatada() {
		return boleto.getCarteira();
	}

	@Override
	public String getNumero() {
		return "077";
	}

	@Override
	public String getAgenciaCodCedenteFormatado() {
		return boleto.getAgencia() + boleto.getDvAgencia() + "/" + boleto.getConvenioNumero();
	}

	@Override
	public String getNossoNumeroCompleto() {
		return boleto.getAgencia() + boleto.getDvAgencia() + "/" + getCarteiraFormatada() + "/" + boleto.getNossoNumero() + "-" + getNossoNumeroDv();
	}

	@Override
	protected String montarCampoLivre() {
		return boleto.getAgencia() + boleto.getCarteira() + boleto.getConvenioNumero() + boleto.getNossoNumero() + getNossoNumeroDv();
	}

	@Override
	public String getNossoNumeroDv() {
		// A non-empty supplied DV is returned as it is. Changing the nosso número after a DV has
		// been set therefore does not update the DV.
		if (!StrUtils.isNullOrEmpty(boleto.getNossoNumeroDv()))
			return boleto.getNossoNumeroDv();
		return caclDvNossoNumero(boleto.getAgencia(), boleto.getCarteira(), boleto.getNossoNumero());
	}

	public static String caclDvNossoNumero(String agencia, String carteira, String nossoNum) {
		return ModUtil.getModulo10(agencia + carteira + nossoNum);
	}

	public static void debugCampoLivre(String campoLivre) {
        // The offsets mirror montarCampoLivre: 0–4 agency, 4–7 carteira, 7–14 convênio (printed as
        // OPERACAO), 14–24 nosso número and 24 its DV. A string shorter than 25 characters throws
        // StringIndexOutOfBoundsException.
        System.out.printf("AGENCIA: %s; (Sem DV)\n", campoLivre.substring(0, 4));
        System.out.printf("CARTEIRA: %s;\n", campoLivre.substring(4, 7));
        System.out.printf("OPERACAO: %s;\n", campoLivre.substring(7, 14));
        System.out.printf("NOSSO NUMERO: %s - %s.\n", campoLivre.substring(14, 24), campoLivre.substring(24, 25));
	}
	
}
