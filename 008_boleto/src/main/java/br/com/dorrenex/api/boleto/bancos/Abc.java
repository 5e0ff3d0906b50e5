/*
 * Computes the bank-specific parts of a boleto for bank 246. The inherited calculate flow calls
 * validate, then prepare, then uses the campo livre and nosso número check digit defined here.
 * Validation only rejects null or empty fields. The padding in prepare then makes montarCampoLivre
 * reach exactly 25 characters.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

public class Abc extends BancoCore {

    public Abc(DadosBoleto boleto)
    {
        super(boleto);
    }

    @Override
    public String getCarteiraFormatada() {
		return boleto.getCarteira();
    }

    /**
     * super.prepare() runs first, so the formatted carteira it stores is read before the padding
     * below. A carteira of "1" stays "1" there but becomes "001" here.
     */
    @Override
    public void prepare() throws Exception {
        super.prepare();

        // PREPARACAO DE DADOS
        boleto.setNossoNumero( StrUtils.concatLeft(boleto.getNossoNumero(), 10, "0") );
		boleto.setCarteira( StrUtils.concatLeft(boleto.getCarteira(), 3, "0") );
        boleto.setConvenioNumero( StrUtils.concatLeft( boleto.getConvenioNumero(), 7, "0") );
        boleto.setAgencia( StrUtils.concatLeft( boleto.getAgencia(), 4, "0") );
    }

    /**
     * calculate runs this before prepare, so these checks see the raw input. A short value passes
     * here and is padded later, and the digit counts named in the messages are not checked.
     */
    @Override
    public void validate() throws Exception {
        super.validate();
        if (StrUtils.isNullOrEmpty(boleto.getAgencia())) {
			throw new L2Exception("O número da agência (AGENCIA_NUMERO) deve ser informada com 04 dígitos.");
        }
        if (StrUtils.isNullOrEmpty(boleto.getDvAgencia())) {
			throw new L2Exception("O DV da agência (AGENCIA_DV) deve ser informada com 1 dígito.");
        }
        if (StrUtils.isNullOrEmpty(boleto.getNossoNumero())) {
			throw new L2Exception("O nosso número (NOSSO_NUMERO) deve ser informado com até 10 digitos.");
		}
		if (StrUtils.isNullOrEmpty(boleto.getCarteira())) {
			throw new L2Exception("O número da carteira (CARTEIRA) deve ser informado com 03 dígitos.");
		}
		if (StrUtils.isNullOrEmpty(boleto.getConvenioNumero())) {
			throw new L2Exception("O número do convênio (CONVENIO_NUMERO) deve ser informado com 07 dígitos.");
		}
    }

    public static boolean isCompatible( String banco ) {
        if ("Abc".equalsIgnoreCase( banco ) || "246".equals( banco ) ) {
            return true;
        }
        return false;
    }

    @Override
    public String getNumero() {
		return "246";
    }

    @Override
    public String getAgenciaCodCedenteFormatado() {
        return boleto.getAgencia()  + boleto.getDvAgencia() + "/" + boleto.getConvenioNumero();
    }

    /**
     * Modulus 10 over agency, carteira and nosso número, with weights 2,1,2,... starting at the
     * leftmost digit. A two-digit product adds its own digits. For "1234"+"001"+"0000000005" the
     * sum is 2+2+6+4+2+1=17 (the last product, 10, counts as 1), 17%10=7, so the DV is 10-7=3. A
     * remainder of 0 gives "0", and any non-digit character makes parseInt throw.
     */
    @Override
    public String getNossoNumeroDv() {
        String campo = boleto.getAgencia() 
            + boleto.getCarteira()
            + boleto.getNossoNumero();

        // Módulo 10 com pesos 2 e 1 alternados
        int total = 0;
        int multiplicador = 0;
        int calculo = 0;
        for (int i = 0; i < campo.length(); i++) {
            multiplicador = (i % 2 == 0) ? 2 : 1;
            calculo = (Integer.parseInt("" + campo.charAt( i ))) * multiplicador;
            total = total + ((calculo / 10) + (calculo % 10));
        }
        int dac3 = total % 10;
        if (dac3 == 0) return String.valueOf(dac3); else return String.valueOf(10 - dac3);
    }

    @Override
    public String getNossoNumeroCompleto() {
        return boleto.getAgencia()  + boleto.getDvAgencia() + "/" + boleto.getCarteira() + "/" + boleto.getNossoNumero() + "-" + getNossoNumeroDv();
    }

    /**
     * The padded widths 4+3+7+10, plus the one-digit DV, give the 25 characters that getCampoLivre
     * accepts.
     */
    @Override
    protected String montarCampoLivre() {
		return boleto.getAgencia() + boleto.getCarteira() + boleto.getConvenioNumero() + boleto.getNossoNumero() + this.getNossoNumeroDv();
    }

    /**
     * Returns the bare "246", without the inherited dash and modulus-11 digit.
     */
    @Override
    public String getNumeroCompleto() {
        return getNumero();
    }
}
