/*
 * Santander boleto rules: prepare() pads the account to 5 digits and the nosso número to at least
 * 7. validate() runs BancoCore's checks first, then requires nosso número, account and client
 * code. montarCampoLivre concatenates a fixed 9, the 7-digit client code, the 12-digit nosso
 * número, its DV, the IOS value and the 3-digit carteira. The DV is the stored value, or
 * ModUtil.getMod11 over the nosso número.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.Format;
import br.com.dorrenex.api.boleto.utils.ModUtil;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

public class Santander extends BancoCore {
    public String getNumero() {
        return "033";
    }

    public Santander(DadosBoleto boleto) {
        super(boleto);
    }

    public String getCarteiraFormatada() {
        return boleto.getCarteira();
    }

    public String getAgenciaCodCedenteFormatado() {
        return boleto.getAgencia() + " / " + boleto.getCodCliente();
    }

    public String getNossoNumeroCompleto() {
        return boleto.getNossoNumero() + "-" + getNossoNumeroDv();
    }

    protected String montarCampoLivre() {
        StringBuilder builder = new StringBuilder();
        builder.append("9");

        builder.append(StrUtils.concatLeft(boleto.getCodCliente(), 7, "0"));
        builder.append(StrUtils.concatLeft((boleto.getNossoNumero()), 12, "0"));
        builder.append(String.valueOf(getNossoNumeroDv()));
        // Integer.valueOf drops leading zeros, so an IOS of 07 is appended as 7. A non-numeric or
        // null IOS throws NumberFormatException.
        builder.append(String.valueOf(Integer.valueOf(boleto.getIOS())));
        builder.append(StrUtils.concatLeft(boleto.getCarteira(), 3, "0"));

        return builder.toString();
    }

    public String getNossoNumeroDv() {
        if (StrUtils.isNullOrEmpty(boleto.getNossoNumeroDv()))
            return String.valueOf(ModUtil.getMod11(boleto.getNossoNumero(), 9, 2));
        else return boleto.getNossoNumeroDv().trim();
    }

    /**
     * Static form for callers without a DadosBoleto: it pads to 7 digits before the modulo-11
     * call, so 123 is checked as 0000123.
     */
    public static String getNossoNumeroDv(String nossoNumero) {
        if(nossoNumero.length()<7){
            nossoNumero = StrUtils.concatLeft(nossoNumero, 7, "0");
        }
        return String.valueOf(ModUtil.getMod11(nossoNumero, 9, 2));
    }

    /**
     * Parent checks run before the Santander-specific ones, so a failure there is reported first.
     */
    protected void validate() throws Exception {
        super.validate();

        if (StrUtils.isNullOrEmpty(boleto.getNossoNumero()))
            throw new L2Exception("O nosso número (NOSSO_NUMERO) deve ser informado.");

        if (StrUtils.isNullOrEmpty(boleto.getContaCorrente()))
            throw new L2Exception("O número da conta corrente (CONTA_CORRENTE_NUMERO) deve ser informada com 05 dígitos.");

        if (StrUtils.isNullOrEmpty(boleto.getCodCliente()))
            throw new L2Exception("O código do cliente beneficiário (BENEFICIARIO_COD_CLIENTE) deve ser informada com 07 dígitos.");
    }

    public void prepare() {
        if (boleto.getContaCorrente().length() < 5)
            boleto.setContaCorrente(Format.concatLeft(boleto.getContaCorrente(), 5, "0"));

        if (boleto.getNossoNumero().length() < 7)
            boleto.setNossoNumero(boleto.getNossoNumero(), 7);
    }

    public static boolean isCompatible(String banco) {
        if (!"Santander".equalsIgnoreCase(banco) &&
                !"033".equalsIgnoreCase(banco) &&
                !"33".equalsIgnoreCase(banco))
            return false;

        return true;
    }

}
