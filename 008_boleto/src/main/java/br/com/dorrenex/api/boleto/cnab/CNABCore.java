/*
 * Base class for bank-specific CNAB handlers that build remittance files and read return files.
 * Subclasses supply the bank code and name, detail and footer writing and closing. This class
 * keeps the beneficiary map given to setDadosCedente and offers lenient getters that turn loosely
 * typed parameter maps into booleans, numbers, strings and dates. For reading, getItem cuts
 * fixed-width lines by 1-based inclusive columns, and getResumo and getBoleto turn a header line
 * and a detail line into TreeMaps keyed by field name, with money columns read as cents and
 * divided by 100.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.math.BigInteger;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public abstract class CNABCore
  implements CNABIntf
{
  private Map<String, Object> dadosCedente;
  protected static final String OCORRENCIA_REJEITADO = "REJEITADO";
  protected static final String OCORRENCIA_BAIXA = "BAIXA";
  protected static final String OCORRENCIA_LIQUIDACAO = "LIQUIDACAO";
  protected static final String OCORRENCIA_ENTRADA = "ENTRADA";
  protected static final String OCORRENCIA_ALTERACAO = "ALTERACAO";
  protected static final String OCORRENCIA_TARIFA = "TARIFA";
  protected static final int FORMATO_TEXTO = 0;
  protected static final int FORMATO_INTEIRO = 11;
  protected static final int FORMATO_MOEDA = 12;
  protected static final int FORMATO_DATA = 99;
  
  protected abstract String getDescBanco();
  
  protected abstract String getCodBanco();
  
  /**
   * getBoleto returns null for any line that does not start with this record type, so header and
   * trailer lines are skipped. Subclasses may override it for layouts that mark detail lines
   * differently.
   */
  protected String getTipoDetalhe()
  {
    return "1";
  }
  
  public void setDadosCedente(Map<String, Object> map)
    throws L2Exception
  {
    // The caller's map is kept by reference, so later changes the caller makes to it are seen by
    // subclasses that call getDadosCedente.
    this.dadosCedente = map;
  }
  
  protected Map<String, Object> getDadosCedente()
  {
    return this.dadosCedente;
  }
  
  public abstract void addDetalhe(Map<String, Object> dadosBoleto)
    throws Exception;
  
  protected abstract void addFooter(Map<String, Object> informacoes);
  
  public abstract void close(Map<String, Object> informacoes);
  
  /**
   * A missing key, or a value that is neither Boolean nor String, gives false. Strings count as
   * true when they equal true, t, S, sim or A ignoring case, so "N", "false" or "1" give false.
   */
  protected boolean getBoolean(Map<String, Object> parametros, String name)
  {
    Object valor = parametros.get(name);
    if (valor == null) {
      return false;
    }
    if ((valor instanceof Boolean)) {
      return ((Boolean)valor).booleanValue();
    }
    if ((valor instanceof String))
    {
      String s = (String)valor;
      return ("true".equalsIgnoreCase(s)) || ("t".equalsIgnoreCase(s)) || ("S".equalsIgnoreCase(s)) || ("sim".equalsIgnoreCase(s)) || ("A".equalsIgnoreCase(s));
    }
    return false;
  }
  
  protected String getString(Map<String, Object> parametros, String name)
  {
    Object retorno = parametros.get(name);
    if (retorno == null) {
      return null;
    }
    return String.valueOf(retorno);
  }
  
  /**
   * Tries the keys in order and returns the first non-null value, so {"NOME", "RAZAO"} falls back
   * to RAZAO when NOME is absent. Returns null when no key is present or the array is empty.
   */
  protected String getString(Map<String, Object> parametros, String[] names)
  {
    String retorno = null;
    for (String name : names)
    {
      retorno = getString(parametros, name);
      if (retorno != null) {
        return retorno;
      }
    }
    return retorno;
  }
  
  /**
   * Parses the value's text form, so a Double, an Integer or a numeric String all work.
   * Non-numeric text throws NumberFormatException.
   */
  protected Double getDouble(Map<String, Object> parametros, String name)
  {
    Object retorno = parametros.get(name);
    if (retorno == null) {
      return null;
    }
    return Double.valueOf(String.valueOf(retorno));
  }
  
  /**
   * Missing or empty values give 0 instead of null. Other non-integer text, such as "1.5", throws
   * NumberFormatException.
   */
  protected int getInt(Map<String, Object> parametros, String name)
  {
    Object retorno = parametros.get(name);
    if ((retorno != null) && (!StrUtils.isNullOrEmpty(String.valueOf(retorno)))) {
      return Integer.valueOf(String.valueOf(retorno)).intValue();
    }
    return 0;
  }
  
  /**
   * Follows the same rule as getInt but has no int range limit, and gives BigInteger.ZERO for
   * missing or empty values.
   */
  protected BigInteger getBigInt(Map<String, Object> parametros, String name)
  {
    Object retorno = parametros.get(name);
    if ((retorno != null) && (!StrUtils.isNullOrEmpty(String.valueOf(retorno)))) {
      return new BigInteger(String.valueOf(retorno));
    }
    return BigInteger.ZERO;
  }
  
  /**
   * Only a missing key is turned into null here; every other value is converted by
   * DateUtils.getDate.
   */
  protected Date getDate(Map<String, Object> parametros, String name)
  {
    Object retorno = parametros.get(name);
    if (retorno == null) {
      return null;
    }
    return DateUtils.getDate(retorno);
  }
  
  /**
   * The bank code, columns 1 to 3 of the line (CNAB 240).
   */
  public static String getBanco(String linha)
  {
    return getItem(linha, 1, 3);
  }
  
  /**
   * Reads a header line by fixed columns and parses its six-digit ddMMyy dates with
   * DateUtils.toDate. ARQUIVO_NUM_REGISTROS is always set to 0 here.
   */
  public Map<String, Object> getResumo(String linha)
  {
    Map<String, Object> map = new TreeMap();
    map.put("BANCO", getItem(linha, 77, 79));
    map.put("BENEFICIARIO_NOME", getItem(linha, 47, 76));
    map.put("BANCO_NOME", getItem(linha, 80, 94));
    map.put("ARQUIVO_DATA_GERACAO", DateUtils.toDate(getItem(linha, 95, 100), "ddMMyy"));
    map.put("ARQUIVO_DATA_CREDITO", DateUtils.toDate(getItem(linha, 380, 385), "ddMMyy"));
    map.put("ARQUIVO_TIPO_OPERACAO", getItem(linha, 3, 9));
    map.put("ARQUIVO_TIPO_SERVICO", getItem(linha, 12, 19));
    map.put("ARQUIVO_NUM_REGISTROS", Integer.valueOf(0));
    return map;
  }
  
  /**
   * The line must reach column 400 or substring throws StringIndexOutOfBoundsException.
   */
  public Map<String, Object> getBoleto(String linha)
  {
    if (!linha.startsWith(getTipoDetalhe())) {
      return null;
    }
    Map<String, Object> map = new TreeMap();
    map.put("AGENCIA_NUMERO", getItem(linha, 18, 21));
    map.put("DATA_OCORRENCIA", DateUtils.toDate(getItem(linha, 111, 116), "ddMMyy"));
    map.put("DATA_VENCIMENTO", DateUtils.toDate(getItem(linha, 147, 152), "ddMMyy"));
    // Amounts are whole cents: columns 153-165 holding "0000000015050" give 15050 / 100 = 150.50.
    // A blank column makes Long.valueOf throw NumberFormatException.
    map.put("VALOR_BOLETO", Double.valueOf(Long.valueOf(getItem(linha, 153, 165)).longValue() / 100.0D));
    map.put("VALOR_TARIFAS", Double.valueOf(Long.valueOf(getItem(linha, 176, 188)).longValue() / 100.0D));
    map.put("VALOR_ABATIMENTOS", Double.valueOf(Long.valueOf(getItem(linha, 228, 240)).longValue() / 100.0D));
    map.put("VALOR_OUTROS_RECEBIMENTOS", Double.valueOf(Long.valueOf(getItem(linha, 280, 292)).longValue() / 100.0D));
    map.put("VALOR_RECEBIDO", Double.valueOf(Long.valueOf(getItem(linha, 254, 266)).longValue() / 100.0D));
    // Unlike the other amounts, this one goes through getMoeda, so a blank column gives 0.0
    // instead of an exception.
    map.put("VALOR_LANCAMENTO", Double.valueOf(getMoeda(linha, 306, 318)));
    map.put("VALOR_DESCONTOS", Double.valueOf(Long.valueOf(getItem(linha, 241, 253)).longValue() / 100.0D));
    map.put("VALOR_JUROS", Double.valueOf(Long.valueOf(getItem(linha, 267, 279)).longValue() / 100.0D));
    map.put("DATA_CREDITO", DateUtils.toDate(getItem(linha, 296, 301), "ddMMyy"));
    map.put("TIPO_OCORRENCIA", getItem(linha, 109, 110));
    map.put("SEQUENCIAL_REGISTRO", getItem(linha, 395, 400));
    return map;
  }
  
  /**
   * Blank columns give 0.0; otherwise the digits are cents, so "0000000012345" gives 123.45.
   */
  protected static double getMoeda(String linha, int inicio, int fim)
  {
    String item = getItem(linha, inicio, fim);
    return item.trim().length() > 0 ? Long.valueOf(item).longValue() / 100.0D : 0.0D;
  }
  
  /**
   * Columns are 1-based and both ends are inclusive: getItem(linha, 1, 3) is substring(0, 3), the
   * first three characters.
   */
  protected static String getItem(String linha, int inicio, int fim)
  {
    return linha.substring(inicio - 1, fim);
  }
  
  /**
   * Expects eight-digit ddMMyyyy dates, unlike the ddMMyy dates in getResumo and getBoleto. Blank
   * text or "00000000" gives null.
   */
  protected static Date getDate(String linha, int inicio, int fim)
  {
    String item = getItem(linha, inicio, fim);
    return (item == null) || ("".equals(item.trim())) || ("00000000".equals(item)) ? null : DateUtils.toDate(getItem(linha, inicio, fim), "ddMMyyyy");
  }
  
  protected static String getString(String linha, int inicio, int fim)
  {
    String item = getItem(linha, inicio, fim);
    return item == null ? null : item.trim();
  }
}
