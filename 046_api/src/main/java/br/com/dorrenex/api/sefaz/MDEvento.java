/*
 * Builds and signs the XML for a recipient event on an NF-e. The event type may be given as its
 * code or as its description; isSameEvent maps it to the code and an accent-free detEvento, and
 * each type applies its own justification rule. A missing cpfCnpj is taken from the connector,
 * MakerProxy builds the generic event XML, and the result is signed over infEvento.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;

public class MDEvento
{
  public static String buildXML(SEFAZConector conector, String cpfCnpj, long seqTpEvento, String tpEvento, String cOrgao, String chNFe, Date dhEvento, int nSeqEvento, String descEvento)
    throws Exception
  {
    if (StrUtils.isNullOrEmpty(tpEvento)) throw new L2Exception("O tipo do evento deve ser informado.");
    if (StrUtils.isNullOrEmpty(cOrgao)) throw new L2Exception("O cOrgao deve ser informado.");
    if (StrUtils.isNullOrEmpty(chNFe)) throw new L2Exception("A chave da NF-e (chNFe) deve ser informada.");

    int tpAmbiente = conector.getTipoAmbiente();
    String detEvento = null;

    // For 210200 and 210210, any descEvento passed in is discarded.
    if (isSameEvent(tpEvento, "210200", "Confirmacao da Operação")) { tpEvento = "210200";
      detEvento = "Confirmacao da Operacao";
      descEvento = null; }
    else if (isSameEvent(tpEvento, "210210", "Ciencia da Operação")) { tpEvento = "210210";
      detEvento = "Ciencia da Operacao";
      descEvento = null; }
    else if (isSameEvent(tpEvento, "210220", "Desconhecimento da Operação")) {
      tpEvento = "210220";
      detEvento = "Desconhecimento da Operacao";
      // For 210220 the justification is optional, but one that is given needs at least 15
      // characters.
      if (!StrUtils.isNullOrEmpty(descEvento)) {
        if (descEvento.length() < 15)
          throw new L2Exception("A justificativa deve ter 15 caracteres no mínimo.");
      }
    }
    else if (isSameEvent(tpEvento, "210240", "Operação não Realizada")) {
      tpEvento = "210240";
      detEvento = "Operacao nao Realizada";

      if (StrUtils.isNullOrEmpty(descEvento))
        throw new L2Exception("A justificativa deve ser informada com 15 caracteres no mínimo.");
      if (descEvento.length() < 15) {
        throw new L2Exception("A justificativa deve ser informada com 15 caracteres no mínimo.");
      }
    }
    if (StrUtils.isNullOrEmpty(cpfCnpj)) {
      cpfCnpj = conector.getCPFCNPJ();
    }
    // The first argument is true only when tpAmbiente is 1.
    String eventoXML = MakerProxy.l2sSEFAZXmlEventoGenerico(1 == tpAmbiente, tpEvento, detEvento, null, seqTpEvento, cOrgao, cpfCnpj, chNFe, dhEvento, nSeqEvento, null, descEvento, null, "1.00");

    return MakerProxy.l2sSEFAZAssinarXML(conector, eventoXML, "infEvento");
  }

  /**
   * Matches the exact code, the name ignoring case, or the accent-free name ignoring case, so
   * "ciencia da operacao" selects 210210. tpEvento is non-null here because buildXML validates it
   * first.
   */
  private static boolean isSameEvent(String tpEvento, String code, String name)
  {
    if (tpEvento.equals(code)) return true;
    if (name.equalsIgnoreCase(tpEvento)) return true;
    if (StrUtils.removerAcentos(name).equalsIgnoreCase(tpEvento)) return true;
    return false;
  }
}
