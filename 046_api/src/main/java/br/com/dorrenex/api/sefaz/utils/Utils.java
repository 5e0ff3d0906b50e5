package br.com.dorrenex.api.sefaz.utils;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers for reading streams, checking text and converting between state abbreviations and their
 * two-digit codes.
 */
public class Utils {

  /**
   * Abbreviation to code. "XX" maps to 99, so getUfSigla("99") returns "XX".
   */
  private static final Map<String, Integer> UFs = new TreeMap<>();
  static {
    UFs.put("RO", 11); UFs.put("AC", 12); UFs.put("AM", 13); UFs.put("RR", 14); UFs.put("PA", 15); UFs.put("AP", 16); UFs.put("TO", 17);
    UFs.put("MA", 21); UFs.put("PI", 22); UFs.put("CE", 23); UFs.put("RN", 24); UFs.put("PB", 25); UFs.put("PE", 26); UFs.put("AL", 27); UFs.put("SE", 28); UFs.put("BA", 29);
    UFs.put("MG", 31); UFs.put("ES", 32); UFs.put("RJ", 33); UFs.put("SP", 35);
    UFs.put("PR", 41); UFs.put("SC", 42); UFs.put("RS", 43);
    UFs.put("MS", 50); UFs.put("MT", 51); UFs.put("GO", 52); UFs.put("DF", 53);
    UFs.put("XX", 99);
  }

  /**
   * Full state names, with and without accents, mapped to abbreviations. Keys are exact and
   * case-sensitive.
   */
  private static final Map<String, String> UFsALIAS = new TreeMap<>();
  static {
    UFsALIAS.put("Rondônia", "RO"); UFsALIAS.put("Acre", "AC"); UFsALIAS.put("Amazonas", "AM"); UFsALIAS.put("Roraima", "RR"); UFsALIAS.put("Pará", "PA"); UFsALIAS.put("Para", "PA"); UFsALIAS.put("Amapá", "AP"); UFsALIAS.put("Tocantins", "TO");
    UFsALIAS.put("Maranhão", "MA"); UFsALIAS.put("Piauí", "PI"); UFsALIAS.put("Ceará", "CE"); UFsALIAS.put("Rio Grande do Norte", "RN"); UFsALIAS.put("Paraíba", "PB"); UFsALIAS.put("Pernambuco", "PE"); UFsALIAS.put("Alagoas", "AL"); UFsALIAS.put("Sergipe", "SE"); UFsALIAS.put("Bahia", "BA");
    UFsALIAS.put("Minas Gerais", "MG"); UFsALIAS.put("Espírito Santo", "ES"); UFsALIAS.put("Espirito Santo", "ES"); UFsALIAS.put("Rio de Janeiro", "RJ"); UFsALIAS.put("São Paulo", "SP"); UFsALIAS.put("Sao Paulo", "SP"); UFsALIAS.put("S. Paulo", "SP");
    UFsALIAS.put("Paraná", "PR");
    UFsALIAS.put("Santa Catarina", "SC"); UFsALIAS.put("Rio Grande do Sul", "RS");
    UFsALIAS.put("Mato Grosso do Sul", "MS"); UFsALIAS.put("Mato Grosso", "MT"); UFsALIAS.put("Goiás", "GO"); UFsALIAS.put("Distrito Federal", "DF");
  }

  /**
   * Lê o conteúdo do inputStream e retorna como um String.
   *
   * @param stream InputStream a ser lido o conteúdo.
   * @return String: Conteúdo completo do InputStream lido.
   * @throws IOException Caso ocorra falhas na leitura do InputStream.
   */
  public static String getString(InputStream stream) throws IOException {
    if (stream == null) {
      // A null stream yields this marker text instead of null or an exception.
      return "**NULL**";
    } else {
      // The reader uses the platform default charset and is not closed, so the caller still owns
      // the stream.
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
      StringBuilder sb = new StringBuilder();
      String line = null;
      while ((line = reader.readLine()) != null) {
        // Every line gets "\n", so the result always ends with a newline and "\r\n" endings become
        // "\n".
        sb.append(line).append("\n");
      }
      return sb.toString();
    }
  }

  /**
   * Valida se o texto passado é nulo ou vázio.
   *
   * @param dados String: Valor a ser validado.
   * @return boolean: Verdadeiro ( <i>true</i> ), o texto é <b>nulo</b> vázio, seria igual a um branco. Caso contrário ( <i>false</i> ) contem dados válidos.
   */
  public static boolean isNullOrEmpty(String dados) {
    // Text made only of whitespace counts as empty.
    return dados == null || dados.trim().length() == 0;
  }

  /**
   * Retorna os números presente na String que contém mais caracteres do que números.
   * <p>Esta é a mesma chamada para o método: {@link StrUtils#somenteNumeros(String)}</p>
   *
   * @param doc String: Texto a ser retornado somente os números.
   * @return String: Contendo todos os números.
   * @throws IOException Caso ocorra alguma falha.
   */
  public static String somenteNumeros(String doc) throws IOException {
    return StrUtils.somenteNumeros(doc);
  }

  /**
   * Retorna o código da UF com base na sigla passada.
   *
   * @param uf String: Sigla da UF (exemplo: SP ou PR, MG, RS e etc).
   * @return int: Código da sigla setada, eg: SP: 35.
   * @throws L2Exception Caso a sigla não exista ou não for reconhecida.
   */
  public static int getUfCod(String uf) throws L2Exception {
    // The match is case-sensitive, so "sp" falls through to the numeric parse and fails. Any
    // integer string is returned unchecked ("7" gives 7), and null throws NullPointerException
    // from the TreeMap rather than L2Exception.
    if (UFs.containsKey(uf)) {
      return UFs.get(uf);
    } else {
      try {
        return Integer.valueOf(uf);
      } catch (Exception e) {
        throw new L2Exception("Não foi possível determinar o código da UF: " + uf);
      }
    }
  }

  /**
   * Retorna a sigla da UF com base no código passado.
   *
   * @param uf String: Código desejado da UF.
   * @return String: Sigla informada na UF, eg: UF: 35 - Sigla: SP.
   * @throws L2Exception Caso o código da UF não exista ou não for reconhecida.
   */
  public static String getUfSigla(String uf) throws L2Exception {
    try {
      // Numbers are tried first: "35" and "035" both give "SP", while " 35" fails to parse and
      // falls through.
      Integer ufCodigo = Integer.parseInt(uf);
      if (UFs.containsValue(ufCodigo)) {
        for (Map.Entry<String, Integer> item : UFs.entrySet()) {
          if (item.getValue().equals(ufCodigo)) {
            return item.getKey();
          }
        }
      }
    } catch (Exception e) {
    }
    // An abbreviation that is already known is returned unchanged. An unknown code such as "10"
    // reaches the exception.
    if (UFs.containsKey(uf)) {
      return uf;
    }
    throw new L2Exception("Não foi possível determinar o código da UF: " + uf);
  }
}
