/*
 * Sicredi boleto rules: prepare() runs BancoCore's preparation, then pads the nosso número to 8
 * digits and reduces the account to its digits, padded to 7. getAgenciaCodCedenteFormatado,
 * getNossoNumeroCompleto and montarCampoLivre slice or concatenate those padded values. The nosso
 * número DV is a weighted modulo-11 over agency plus account plus nosso número. The campo livre
 * ends with its own modulo-11 check digit over everything before it.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.ModUtil;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

public class Sicredi extends BancoCore {

    public Sicredi(DadosBoleto boleto) {
        super(boleto);

    }

    public String getCarteiraFormatada() {
        return boleto.getCarteira();
    }

    public void prepare() throws Exception {
        super.prepare();

        boleto.setNossoNumero(StrUtils.concatLeft(boleto.getNossoNumero(), 8, "0"));


        // Non-digit characters are stripped before padding, so an account such as 12.345-6 becomes
        // 0123456.
        boleto.setContaCorrente(StrUtils.concatLeft(StrUtils.somenteNumeros(boleto.getContaCorrente()), 7, "0"));

    }

    public void validate() throws Exception {
        super.validate();

        if (StrUtils.isNullOrEmpty(boleto.getNossoNumero()))
            throw new L2Exception("O nosso número (NOSSO_NUMERO) deve ser informado.");

        if (StrUtils.isNullOrEmpty(boleto.getContaCorrente()))
            throw new L2Exception("O número da conta corrente (CONTA_CORRENTE_NUMERO) deve ser informado.");

        if (StrUtils.isNullOrEmpty(boleto.getCarteira()))
            throw new L2Exception("A carteira (CARTEIRA) deve ser informada.");

    }

    public static boolean isCompatible(String banco) {
        if (!"Sicredi".equalsIgnoreCase(banco) &&
                !"748".equalsIgnoreCase(banco))
            return false;

        return true;
    }

    public String getNumero() {
        return "748";
    }

    public String getAgenciaCodCedenteFormatado() {
        String contaCorrente = boleto.getContaCorrente();
        // Splits the 7-digit account as 2 plus 5, e.g. agency 0101 and account 1234567 give
        // 0101.12.34567. The substrings need the 7-digit account that prepare produces.
        return boleto.getAgencia() + "." + contaCorrente.substring(0, 2) + "." + contaCorrente.substring(2, 7);
    }


    public String getNossoNumeroDv() {
        if (StrUtils.isNullOrEmpty(boleto.getNossoNumeroDv()))
            return caclNossoNumeroDv(boleto.getAgencia() + boleto.getContaCorrente() + boleto.getNossoNumero());
        else return boleto.getNossoNumeroDv().trim();
    }

    public static String caclNossoNumeroDv(String agencia, String conta, String nossoNumero) {
        return caclNossoNumeroDv(agencia + conta + nossoNumero);
    }


    /**
     * Weights cycle 4,3,2,9,8,7,6,5 from the left, and their 19 entries cover a 4-digit agency,
     * 7-digit account and 8-digit nosso número; longer input throws ArrayIndexOutOfBoundsException
     * and a non-digit throws NumberFormatException. The digit is 11 minus the sum mod 11, with 10
     * and 11 mapped to 0: a sum of 22 gives 0, a sum of 23 gives 0, and a sum of 24 gives 9.
     */
    private static String caclNossoNumeroDv(String valor) {
        int soma = 0;
        int[] pesos = {4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
        for (int i = 0; i < valor.length(); i++) {
            soma += pesos[i] * Integer.parseInt(valor.substring(i, i + 1));
        }

        int digito = 11 - (soma % 11);

        if (digito == 10 || digito == 11)
            digito = 0;

        return String.valueOf(digito);
    }

    public String getNossoNumeroCompleto() {
        String nossoNumero = boleto.getNossoNumero();

        // Shows the first two nosso número digits, a slash, the remaining digits and the DV, e.g.
        // 24012345 becomes 24/012345-d.
        return nossoNumero.substring(0, 2) + "/" + nossoNumero.substring(2) + "-" + getNossoNumeroDv();

    }

    /**
     * A two-character carteira is used directly as the prefix; otherwise 1 is prepended, so the
     * default 3 gives 13. After the account, a zero boleto value puts 0 in the flag position and
     * any other value puts 1, followed by a fixed 0.
     */
    protected String montarCampoLivre() {
        String prefixo;

        if (StrUtils.isNullOrEmpty(getCarteira())) {
            prefixo = "11";
        } else if (getCarteira().length() == 2) {
            prefixo = getCarteira();
        } else {
            prefixo = "1" + getCarteira();
        }

        String campoLivre = prefixo +
                boleto.getNossoNumero() +
                getNossoNumeroDv() +
                boleto.getAgencia() +
                boleto.getContaCorrente() +
                (boleto.getValorBoleto().doubleValue() == 0 ? "0" : "1") +
                "0";

        // The final check digit is ModUtil.getMod11 over all preceding characters, so it must be
        // appended last.
        campoLivre += ModUtil.getMod11(campoLivre, 2, 9);


        return campoLivre;
    }

    /**
     * A null or blank carteira falls back to 3.
     */
    private String getCarteira() {
        if (boleto.getCarteira() == null || boleto.getCarteira().trim().equals(""))
            return "3";
        else
            return boleto.getCarteira();
    }

    public String getNumeroCompleto() {
        return "748-X";
    }


    /**
     * Prints the campo livre by position: charge type, carteira type, nosso número with its DV,
     * agency, then posto, account and the final digit at position 24.
     */
    public static void debugCampoLivre(String campoLivre) {
        System.out.printf("Tipo da cobranca: %s;\n", campoLivre.substring(0, 1));
        System.out.printf("Tipo da carteira: %s;\n", campoLivre.substring(1, 2));
        System.out.printf("NOSSO NUMERO: %s - %s.\n", campoLivre.substring(2, 10), campoLivre.substring(10, 11));
        System.out.printf("Agencia: %s\n", campoLivre.substring(11, 15));
        System.out.printf("Posto: %s; Conta: %s; DV: %s\n", campoLivre.substring(15, 17), campoLivre.substring(17, 22), campoLivre.substring(24, 25));
    }
}
