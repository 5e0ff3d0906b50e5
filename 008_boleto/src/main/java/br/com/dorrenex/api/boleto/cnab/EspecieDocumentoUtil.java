/*
 * Maps a boleto document kind, given as a full name or an abbreviation, to a two-digit species
 * code, matching without regard to case and accepting spellings with or without Portuguese
 * accents. The checks run top to bottom and the first match wins; unmatched input falls back to
 * StrUtils.somenteNumeros, and anything else gives 99.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.StrUtils;

public class EspecieDocumentoUtil
{
  public static String getCodigo(String especie)
  {
    if (StrUtils.isNullOrEmpty(especie)) {
      return "99";
    }
    if ((especie.equalsIgnoreCase("DUPLICATA")) || (especie.equalsIgnoreCase("DUP")) || (especie.equalsIgnoreCase("DM"))) {
      return "01";
    }
    if ((especie.equalsIgnoreCase("NOTA PROMISSÓRIA")) || (especie.equalsIgnoreCase("NOTA PROMISSORIA")) || ("NP".equalsIgnoreCase(especie))) {
      return "02";
    }
    if ((especie.equalsIgnoreCase("APÓLICE / NOTA DE SEGURO")) || (especie.equalsIgnoreCase("APÓLICE")) || (especie.equalsIgnoreCase("APOLICE")) || (especie.equalsIgnoreCase("NOTA DE SEGURO")) || ("NS".equalsIgnoreCase(especie))) {
      return "03";
    }
    if ("CS".equalsIgnoreCase(especie)) {
      return "04";
    }
    if ((especie.equalsIgnoreCase("RECIBO")) || (especie.equalsIgnoreCase("REC")) || (especie.equalsIgnoreCase("RC"))) {
      return "05";
    }
    if ((especie.equalsIgnoreCase("DUPLICATA DE SERVIÇO")) || (especie.equalsIgnoreCase("DUPLICATA DE SERVICO")) || (especie.equalsIgnoreCase("DS"))) {
      return "06";
    }
    if ((especie.equalsIgnoreCase("LETRA DE CAMBIO")) || (especie.equalsIgnoreCase("LETRA DE CÂMBIO"))) {
      return "07";
    }
    if ("LC".equalsIgnoreCase(especie)) {
      return "10";
    }
    if ("DS".equalsIgnoreCase(especie)) {
      return "12";
    }
    // When StrUtils.somenteNumeros returns "5", the code becomes "05"; a two-character result is
    // kept as is; an empty result or three or more characters gives "99".
    String codigo = StrUtils.somenteNumeros(especie);
    if (codigo.length() == 2) {
      return codigo;
    }
    if (codigo.length() == 1) {
      return "0" + codigo;
    }
    return "99";
  }
}
