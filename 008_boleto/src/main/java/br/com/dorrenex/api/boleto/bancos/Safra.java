/*
 * Safra boleto rules: prepare() pads the account to 8 digits, the nosso número to 9 and the agency
 * to 5 characters, and validate() checks the required fields. montarCampoLivre joins a leading 7,
 * the agency, a 9-digit client or account code, the nosso número with its DV, and a trailing 2.
 * getNossoNumeroDv supplies that DV, computing it by modulo 11 when none is stored. A stored N
 * makes it return an empty string, which switches the campo livre to a 9-digit nosso número with
 * no separate DV.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.Format;
import br.com.dorrenex.api.boleto.utils.ModUtil;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

public class Safra extends BancoCore {

    public String getNumero() {
        return "422";
    }

    public Safra(DadosBoleto boleto) {
        super(boleto);
    }

    public String getCarteiraFormatada() {
        return boleto.getCarteira();
    }

    public String getAgenciaCodCedenteFormatado() {
        // The client code, when present, replaces account plus account DV as the identifier shown
        // after the agency.
        String codigo = StrUtils.isNullOrEmpty(boleto.getCodCliente()) ? boleto.getContaCorrente() + boleto.getDvContaCorrente() : boleto.getCodCliente();
        return boleto.getAgencia() + " / " + codigo;
    }

    public String getNossoNumeroCompleto() {
        return StrUtils.concatLeft(boleto.getNossoNumero(), 9, "0");
    }



    /**
     * The agency is appended as stored, so its width depends on prepare having padded it and on
     * validate rejecting more than 5 characters.
     */
    protected String montarCampoLivre() {
        StringBuilder builder = new StringBuilder();
        // - 7
        builder.append("7");

        // - Agência do beneficiário
        builder.append(boleto.getAgencia());

        // - 9 posições conta corrente + digito verificador
        builder.append(StrUtils.concatLeft(StrUtils.isNullOrEmpty(boleto.getCodCliente()) ?
                boleto.getContaCorrente() + StrUtils.concatLeft(boleto.getDvContaCorrente(), 1, "0") :
                boleto.getCodCliente(), 9, "0"));

        // - 9 posições nosso número (com digito verificador, se houver) + 1 posição fixo 2
        if ("".equals(getNossoNumeroDv())) {
            // With the DV suppressed, all 9 positions hold the nosso número. Otherwise 8 digits
            // plus the DV fill them, which keeps the block at 9 characters when the DV is one
            // character.
            builder.append(StrUtils.concatLeft(boleto.getNossoNumero(), 9, "0"));
        } else {
            builder.append(StrUtils.concatLeft(boleto.getNossoNumero(), 8, "0"));
            builder.append(getNossoNumeroDv());
        }
        builder.append("2");
        return builder.toString();
    }

    public String getNossoNumeroDv() {
        if (StrUtils.isNullOrEmpty(boleto.getNossoNumeroDv()))
            return calcDv(boleto.getNossoNumero());
        else {
            String dv = boleto.getNossoNumeroDv().trim();
            // A stored N means no DV; the empty result makes montarCampoLivre take the 9-digit
            // branch.
            if ("N".equals(dv))
                return "";
            return dv;
        }
    }


    private final static String calcDv(String nossoNumero) {
        return ModUtil.getModulo11(nossoNumero, 9, true);
    }

    public void prepare() {
        if (boleto.getContaCorrente().length() < 8)
            boleto.setContaCorrente(Format.concatLeft(boleto.getContaCorrente(), 8, "0"));

        if (boleto.getNossoNumero().length() < 9) {
            boleto.setNossoNumero(boleto.getNossoNumero(), 9);
        }

        // Appends 00, left-pads and cuts to 5 characters, e.g. 1234 becomes 123400 and then 12340,
        // while 12 becomes 1200 and then 01200.
        if (boleto.getAgencia().length() < 5) {
            String agencia = StrUtils.concatLeft(boleto.getAgencia() + "00", 5, "0").substring(0, 5);
            boleto.setAgencia(agencia);
        }
    }

    public static boolean isCompatible(String banco) {
        if (!"Safra".equalsIgnoreCase(banco) &&
                !"422".equalsIgnoreCase(banco))
            return false;

        return true;
    }


    /**
     * Checks nosso número, agency (at most 5 characters), account and account DV, then delegates
     * to BancoCore's validation last.
     */
    protected void validate() throws Exception {
        if (StrUtils.isNullOrEmpty(boleto.getNossoNumero())) ;


        if (StrUtils.isNullOrEmpty(boleto.getNossoNumero()))
            throw new L2Exception("O parâmetro 'NOSSO_NUMERO' deve ser informado.");

        if (StrUtils.isNullOrEmpty(boleto.getAgencia()))
            throw new L2Exception(String.format("O parâmetro '%s' deve ser informado com 04 (quatro) ou 05 (cinco) caracteres.", "AGENCIA_NUMERO"));

        if (boleto.getAgencia().length() > 5)
            throw new L2Exception(String.format("O parâmetro '%s' deve ter no máximo 05 (cinco) caracteres.", "AGENCIA_NUMERO"));


        if (StrUtils.isNullOrEmpty(boleto.getContaCorrente()))
            throw new L2Exception("O parâmetro 'CONTA_CORRENTE_NUMERO' deve ser informado.");

        if (StrUtils.isNullOrEmpty(boleto.getDvContaCorrente()))
            throw new L2Exception("O parâmetro 'CONTA_CORRENTE_DV' deve ser informado.");

        super.validate();
    }



}
