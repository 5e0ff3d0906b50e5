/*
 * Itaú boleto logic: it recognises a JSON bolecode response and flattens it into one field map per
 * individual boleto. For a DadosBoleto it derives the nosso número and account check digits, and
 * montarCampoLivre builds the campo livre, which decomporCampoLivre splits back into named fields
 * by position. prepare() first back-fills empty carteira, nosso número, agency and account fields
 * from the campo livre extracted from a LINHA_DIGITAVEL. It then normalises the account to 5
 * characters and the nosso número to at least 8, the widths montarCampoLivre and
 * calcularDigitoVerificador expect.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.Format;
import br.com.dorrenex.api.boleto.utils.ModUtil;
import br.com.dorrenex.api.boleto.utils.Modulo;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Itau extends BancoCore {

    /**
     * Accepts either the raw JSON string or a map holding it under _RESPOSTA. Returns true only
     * when the parsed JSON has a data object containing both dado_boleto and dados_qrcode, the
     * same keys converterBolecode requires. A map without _RESPOSTA, a payload that is not a
     * string, or JSON that fails to parse gives false rather than an exception.
     */
    public static boolean isBolecode(Object dados) {
        if (dados == null) return false;
        if (dados instanceof Map) {
            Map m = (Map) dados;
            if (!m.containsKey("_RESPOSTA")) return false;
            dados = m.get("_RESPOSTA");
        }
        if (dados instanceof String) {
            Map jsonData = new LinkedHashMap();
            if (JsonUtils.jsonToMap((String) dados, jsonData) && jsonData.containsKey("data")) {
                Map data = (Map) jsonData.get("data");
                return data.containsKey("dado_boleto") && data.containsKey("dados_qrcode");
            }
        }

        return false;
    }

    /**
     * Repeats isBolecode's checks but throws L2Exception at each failure. It copies beneficiary,
     * payer, carteira and QR code data into one shared field map, then clones that map once per
     * entry of dados_individuais_boleto, adding the entry's own ids, dates, value, barcode,
     * digitable line and messages. A payload that is not a string returns an empty list.
     */
    @SuppressWarnings("unchecked")
    public static List<Map> converterBolecode(Object dados) throws L2Exception {
        List boletos = new ArrayList();
        if (dados == null) throw new L2Exception("Dados inválidos (NULO).");
        if (dados instanceof Map) {
            Map m = (Map) dados;
            if (!m.containsKey("_RESPOSTA")) throw new L2Exception("Dados inválidos.");
            dados = m.get("_RESPOSTA");
        }
        if (dados instanceof String){
            Map jsonData = new LinkedHashMap();

            if (!JsonUtils.jsonToMap((String) dados, jsonData) || !jsonData.containsKey("data"))
                throw new L2Exception("Dados inválidos (Desconhecido).");
            Map data = (Map) jsonData.get("data");

            if (!data.containsKey("dado_boleto") || !data.containsKey("dados_qrcode"))
                throw new L2Exception("Dados inválidos (Incompleto).");

            // Fields common to every boleto in the response; each per-boleto map starts as a copy
            // of these.
            Map campos = new LinkedHashMap();
            campos.put("BANCO", "341");

            Map beneficiario = (Map) data.get("beneficiario");

            String idBeneficiario = String.valueOf(beneficiario.get("id_beneficiario"));

            // A 12-character id is split as 4 agency digits, 7 account digits and 1 check digit,
            // e.g. 123412345671 gives agency 1234, account 1234567 and DV 1. Any other length
            // leaves these three fields unset, while CONVENIO_NUMERO still receives the whole id.
            if (idBeneficiario.length() == 12) {
                // AG/CC = Agencia/ContaCorrente
                campos.put("AGENCIA_NUMERO", idBeneficiario.substring(0, 4));
                campos.put("CONTA_CORRENTE_NUMERO", idBeneficiario.substring(4, 11));
                campos.put("CONTA_CORRENTE_DV", idBeneficiario.substring(11, 12));
            }

            campos.put("CONVENIO_NUMERO", beneficiario.get("id_beneficiario"));
            campos.put("BENEFICIARIO_NOME", beneficiario.get("nome_cobranca"));

            Map tipoPessoaBeneficiario = (Map) beneficiario.get("tipo_pessoa");
            // The legal-entity number key is preferred when present; otherwise the individual key
            // is read, which gives null if that key is absent too.
            campos.put("BENEFICIARIO_DOCUMENTO", tipoPessoaBeneficiario.containsKey("numero_cadastro_nacional_pessoa_juridica") ? tipoPessoaBeneficiario.get("numero_cadastro_nacional_pessoa_juridica") : tipoPessoaBeneficiario.get("numero_cadastro_nacional_pessoa_fisica"));

            Map dadoBoleto = (Map) data.get("dado_boleto");

            campos.put("CARTEIRA", dadoBoleto.get("codigo_carteira"));

            Map pagador = (Map) dadoBoleto.get("pagador");
            Map pessoa = (Map) pagador.get("pessoa");
            campos.put("PAGADOR_NOME", pessoa.get("nome_pessoa"));

            Map tipoPessoa = (Map) pessoa.get("tipo_pessoa");
            // For the payer the order is reversed: the individual key is checked first, then the
            // legal-entity key.
            campos.put("PAGADOR_DOCUMENTO", tipoPessoa.containsKey("numero_cadastro_pessoa_fisica") ? tipoPessoa.get("numero_cadastro_pessoa_fisica") : tipoPessoa.get("numero_cadastro_pessoa_juridica"));

            Map endereco = (Map) pagador.get("endereco");
            campos.put("PAGADOR_LOGRADOURO", endereco.get("nome_logradouro"));
            campos.put("PAGADOR_BAIRRO", endereco.get("nome_bairro"));
            campos.put("PAGADOR_MUNICIPIO", endereco.get("nome_cidade"));
            campos.put("PAGADOR_UF", endereco.get("sigla_UF"));
            campos.put("PAGADOR_CEP", endereco.get("numero_CEP"));

            Map dadosQrcode = (Map) data.get("dados_qrcode");
            // Prefixing the base64 payload lets the value be used directly as a PNG data URI.
            campos.put("PIX_QRCODE", "data:image/png;base64," + dadosQrcode.get("base64"));
            campos.put("PIX_TXID", dadosQrcode.get("txid"));

            for (Map individual : (List<Map>) dadoBoleto.get("dados_individuais_boleto")) {
                Map boletoMap = new LinkedHashMap();
                // Copying campos gives each boleto its own map, so the per-boleto puts below do
                // not leak into the next entry.
                boletoMap.putAll(campos);

                boletoMap.put("BOLETO_ID", individual.get("id_boleto_individual"));
                boletoMap.put("NOSSO_NUMERO", individual.get("numero_nosso_numero"));
                boletoMap.put("DATA_VENCIMENTO", individual.get("data_vencimento"));
                boletoMap.put("VALOR_BOLETO", individual.get("valor_titulo"));
                boletoMap.put("DOCUMENTO_NUMERO", individual.get("texto_seu_numero"));
                boletoMap.put("CODIGO_BARRAS", individual.get("codigo_barras"));
                boletoMap.put("LINHA_DIGITAVEL", individual.get("numero_linha_digitavel"));
                boletoMap.put("PAGAMENTO_DATA_LIMITE", individual.get("data_limite_pagamento"));

                List mensagens = (List) individual.get("lista_mensagens_cobranca");
                // Each message is appended followed by a newline, so messages A and B give
                // "A\nB\n", and an empty list gives an empty string.
                String instrucoes = "";
                for (Map mensagem : (List<Map>) mensagens) {
                    instrucoes += mensagem.get("mensagem") + "\n";
                }

                boletoMap.put("INSTRUCOES", instrucoes);
                boletos.add(boletoMap);
            }
        }
        return boletos;
    }

    public String getNumero() {
        return "341";
    }

    public Itau(DadosBoleto boleto) {
        super(boleto);
    }

    /**
     * A non-blank stored account DV is returned unchanged. Otherwise a modulo-10 digit is computed
     * over the zero-padded 4-digit agency plus the last 5 account digits; for example, agency 12
     * and account 1234567 are checked as 0012 followed by 34567.
     */
    private String getDvContaCorrente() {
        if (boleto.getDvContaCorrente() != null && !boleto.getDvContaCorrente().trim().equals(""))
            return boleto.getDvContaCorrente();

        String contaCorrente = boleto.getContaCorrente();
        if (contaCorrente.length() > 5) contaCorrente = contaCorrente.substring(contaCorrente.length() - 5);

        return ModUtil.getModulo10(Format.concatLeft(boleto.getAgencia(), 4, "0") + Format.concatLeft(contaCorrente, 5, "0"));
    }

    public String getCarteiraFormatada() {
        return boleto.getCarteira();
    }

    public String getAgenciaCodCedenteFormatado() {
        return boleto.getAgencia() + " / " + boleto.getContaCorrente() + "-" + getDvContaCorrente();
    }

    /**
     * Formatted as carteira/nossoNumero-dv, where dv comes from getNossoNumeroDv and may be stored
     * or computed.
     */
    public String getNossoNumeroCompleto() {
        return boleto.getCarteira() + "/" + boleto.getNossoNumero() + "-" + getNossoNumeroDv();
    }

    /**
     * Concatenates carteira (3), nosso número (8), its DV (1), agency (4), account (5,
     * space-padded), account DV (1) and a fixed 000. These are positions 0-3, 3-11, 11-12, 12-16,
     * 16-21, 21-22 and 22-25, which decomporCampoLivre and prepare read back.
     */
    protected String montarCampoLivre() {
        return new StringBuilder()
                .append(StrUtils.concatLeft(boleto.getCarteira(), 3, "0")) //carteira
                .append(StrUtils.concatLeft(boleto.getNossoNumero(), 8, "0"))  //nn
                .append(getNossoNumeroDv()) //nn_dv
                .append(StrUtils.concatLeft(boleto.getAgencia(), 4, "0")) // agencia
                .append(StrUtils.concatLeft(boleto.getContaCorrente(), 5, " "))
                .append(getDvContaCorrente())
                .append("000")
                .toString();
    }

    /**
     * A non-empty stored DV wins, trimmed; otherwise it is computed from agency, account, carteira
     * and nosso número.
     */
    public String getNossoNumeroDv() {
        if (StrUtils.isNullOrEmpty(boleto.getNossoNumeroDv()))
            return String.valueOf(calcularDigitoVerificador(boleto.getAgencia(), boleto.getContaCorrente(), boleto.getCarteira(), boleto.getNossoNumero()));
        else return boleto.getNossoNumeroDv().trim();
    }

    /**
     * Pads the nosso número to 8 digits. For the carteiras listed below, only carteira plus nosso
     * número is checked; any other carteira also prefixes the zero-padded 4-digit agency and
     * 5-digit account. The DV is 10 minus the modulo-10 result, and a value above 9 becomes 0, so
     * a result of 0 yields digit 0.
     */
    public static int calcularDigitoVerificador(String agencia, String conta, String carteira, String nossoNumero) {
        nossoNumero = Format.concatLeft2(nossoNumero, 8, "0");
        String base;

        if (carteira.equals("112") || carteira.equals("113") ||
                carteira.equals("114") || carteira.equals("126") ||
                carteira.equals("133") || carteira.equals("131") ||
                carteira.equals("146") || carteira.equals("150") ||
                carteira.equals("168")) {
            base = carteira + nossoNumero;
        } else {
            base = Format.concatLeft(agencia, 4, "0") + Format.concatLeft(conta, 5, "0") + carteira + Format.concatLeft2(nossoNumero, 8, "0");
        }
        int dv = 10 - Modulo.calculeMod10(base, 1, 2);
        if (dv > 9) dv = 0;
        return dv;
    }

    /**
     * Splits the campo livre at the positions montarCampoLivre writes. It also stores a DV
     * recalculated from the extracted fields next to the embedded one, so the two can be compared.
     * Input shorter than 25 characters makes substring throw StringIndexOutOfBoundsException.
     */
    public static void decomporCampoLivre(String campoLivre, Map<String, String> map) {
        map.put("CARTEIRA", campoLivre.substring(0, 3));
        map.put("NOSSO_NUMERO", campoLivre.substring(3, 11));
        map.put("NOSSO_NUMERO_DV", campoLivre.substring(11, 12));
        map.put("AGENCIA_NUMERO", campoLivre.substring(12, 16));
        map.put("CONTA_CORRENTE_NUMERO", campoLivre.substring(16, 21));
        map.put("CONTA_CORRENTE_DV", campoLivre.substring(21, 22));
        map.put("NOSSO_NUMERO_DV_CALCULADO", String.valueOf(calcularDigitoVerificador(map.get("AGENCIA_NUMERO"), map.get("CONTA_CORRENTE_NUMERO"), map.get("CARTEIRA"), map.get("NOSSO_NUMERO"))));
        map.put("FIXO", campoLivre.substring(22, 25));
    }

    /**
     * Matches the bank name with or without the accent, ignoring case, or the code 341 that
     * getNumero returns.
     */
    public static boolean isCompatible(String banco) {
        if (!"Itaú".equalsIgnoreCase(banco) &&
                !"Itau".equalsIgnoreCase(banco) &&
                !"341".equalsIgnoreCase(banco))
            return false;

        return true;
    }

    /**
     * Prints each decomposed field in the insertion order that the LinkedHashMap keeps.
     */
    public static void debugCampoLivre(String campoLivre) {
        Map campos = new LinkedHashMap();
        decomporCampoLivre(campoLivre, campos);
        for (Map.Entry entry : (Set<Map.Entry>) campos.entrySet())
            System.out.println(entry.getKey() + ": " + entry.getValue());
    }


    /**
     * When a LINHA_DIGITAVEL is present, its campo livre fills only fields that are still empty,
     * so explicit values take precedence, and the complete nosso número is rebuilt as
     * carteira/nn-dv. Afterwards the account is left-padded, or cut to its last 5 characters
     * (1234567 becomes 34567). A nosso número shorter than 8 is passed to setNossoNumero with
     * width 8. Both values must be non-null at that point, since their length is read.
     */
    @Override
    public void prepare() {
        String linhaDigitavel = (String) boleto.get("LINHA_DIGITAVEL", String.class);

        if (!StrUtils.isNullOrEmpty(linhaDigitavel)) {
            String campoLivre = extrairCampoLivreBoletoBancario(linhaDigitavel);

            if (StrUtils.isNullOrEmpty(boleto.getCarteira()))
                boleto.setCarteira(campoLivre.substring(0, 3));
//carteira

            if (StrUtils.isNullOrEmpty(boleto.getNossoNumero()))
                boleto.setNossoNumero(campoLivre.substring(3, 11));
//nn

            if (StrUtils.isNullOrEmpty(boleto.getNossoNumeroDv()))
                boleto.setNossoNumeroDv(campoLivre.substring(11, 12));

            if (StrUtils.isNullOrEmpty(boleto.getNossoNumeroCompleto()))
                boleto.setNossoNumeroCompleto(campoLivre.substring(0, 3) + "/" + campoLivre.substring(3, 11) + "-" + campoLivre.substring(11, 12));
//nn_completo
            if (StrUtils.isNullOrEmpty(boleto.getAgencia()))
                boleto.setAgencia(campoLivre.substring(12, 16));
//agencia

            if (StrUtils.isNullOrEmpty(boleto.getContaCorrente()))
                boleto.setContaCorrente(campoLivre.substring(16, 21));
//conta

            if (StrUtils.isNullOrEmpty(boleto.getDvContaCorrente()))
                boleto.setDvContaCorrente(campoLivre.substring(21, 22));
//conta_dv

        }


        if (boleto.getContaCorrente().length() < 5)
            boleto.setContaCorrente(Format.concatLeft(boleto.getContaCorrente(), 5, "0"));
        else if (boleto.getContaCorrente().length() > 5)
            boleto.setContaCorrente(boleto.getContaCorrente().substring(boleto.getContaCorrente().length() - 5));

        if (boleto.getNossoNumero().length() < 8)
            boleto.setNossoNumero(boleto.getNossoNumero(), 8);
    }
}
