/*
 * Supplies the rules for bank 085 to the inherited calculate flow, which validates, then prepares,
 * then builds the line and barcode from montarCampoLivre. The nosso número has no separate check
 * digit. The complete nosso número is just the padded account, its DV and the nosso número joined
 * together.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

public class Ailos extends BancoCore {

    public Ailos(DadosBoleto boleto) {
        super(boleto);
    }

    @Override
    public String getCarteiraFormatada() {
        return boleto.getCarteira();
    }

    /**
     * Pads the nosso número to 9, account to 7, carteira to 2 and convênio to 6. The agency is
     * left as given, since it appears only in the formatted agency/cedente text.
     */
    @Override
    public void prepare() throws Exception {
        super.prepare();

        // PREPARACAO DE DADOS
        boleto.setNossoNumero( StrUtils.concatLeft(boleto.getNossoNumero(), 9, "0" ) );
        boleto.setContaCorrente( StrUtils.concatLeft(boleto.getContaCorrente(), 7, "0" ) );
		boleto.setCarteira( StrUtils.concatLeft(boleto.getCarteira(), 2, "0") );
		boleto.setConvenioNumero( StrUtils.concatLeft(boleto.getConvenioNumero(), 6, "0") );
    }

    /**
     * Runs before prepare, so only null or empty values are rejected. Lengths are fixed later by
     * padding.
     */
    @Override
    public void validate() throws Exception {
        super.validate();
        if (StrUtils.isNullOrEmpty(boleto.getAgencia())) {
			throw new L2Exception("O número da agência (AGENCIA_NUMERO) deve ser informada com 4 dígitos.");
        }
        if (StrUtils.isNullOrEmpty(boleto.getDvAgencia())) {
			throw new L2Exception("O DV da agência (AGENCIA_DV) deve ser informada com 1 dígito.");
        }
        if (StrUtils.isNullOrEmpty(boleto.getNossoNumero())) {
			throw new L2Exception("O nosso número (NOSSO_NUMERO) deve ser informado com 9 digitos.");
        }
        if (StrUtils.isNullOrEmpty(boleto.getContaCorrente())) {
			throw new L2Exception("O número da conta corrente (CONTA_CORRENTE_NUMERO) deve ser informado com 7 digitos.");
        }
        if (StrUtils.isNullOrEmpty(boleto.getDvContaCorrente())) {
			throw new L2Exception("O DV da conta corrente (CONTA_CORRENTE_DV) deve ser informado com 1 digito.");
		}
		if (StrUtils.isNullOrEmpty(boleto.getCarteira())) {
			throw new L2Exception("O número da carteira (CARTEIRA) deve ser informado com 02 dígitos.");
		}
		if (StrUtils.isNullOrEmpty(boleto.getConvenioNumero())) {
			throw new L2Exception("O número do convênio (CONVENIO_NUMERO) deve ser informado com 06 dígitos.");
		}
    }

	/**
	 * Accepts "Asilo" in any letter case, or the bank number with or without its leading zero.
	 */
	public static boolean isCompatible( String banco ) {
		if( "Asilo".equalsIgnoreCase( banco ) || "085".equals( banco ) || "85".equals( banco ) ) {
			return true;
		}
		return false;
	}

    @Override
    public String getNumero() {
        return "085";
    }

    @Override
    public String getAgenciaCodCedenteFormatado() {
		return boleto.getAgencia() + "-" + boleto.getDvAgencia() + "/" + boleto.getContaCorrente() + "-" + boleto.getDvContaCorrente(); // Agencia/Conta/Dv
    }

    /**
     * No check digit is computed, so the stored nosso número DV is an empty string.
     */
    @Override
    public String getNossoNumeroDv() {
        return "";
    }

    @Override
    public String getNossoNumeroCompleto() {
        return boleto.getContaCorrente() + boleto.getDvContaCorrente() + boleto.getNossoNumero();
    }

    /**
     * The parts are 6+7+DV+9+2 characters long. With a one-digit account DV this gives the 25 that
     * getCampoLivre requires, and any other DV length makes it throw.
     */
    @Override
    protected String montarCampoLivre() {
		return boleto.getConvenioNumero() + boleto.getContaCorrente() + boleto.getDvContaCorrente() + boleto.getNossoNumero() + boleto.getCarteira();
    }

    /**
     * Fixed "085-0" replaces the inherited modulus-11 computation over getNumero.
     */
    @Override
    public String getNumeroCompleto() {
        return "085-0";
    }
}
