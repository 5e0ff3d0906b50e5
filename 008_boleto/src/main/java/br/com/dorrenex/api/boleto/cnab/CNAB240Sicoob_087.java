/*
 * Variant of the 081 reader that reports batch layout 045 and file layout 087. It reuses the
 * parent's header, segment T and segment U parsing and repeats the parent's free-field rule.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Map;

public class CNAB240Sicoob_087 extends CNAB240Sicoob_081 {
  public CNAB240Sicoob_087() throws L2Exception {
  }

  protected String getVersaoLayoutLote() {
    return "045";
  }

  protected int getContaNumeroTamanho() {
    return 12;
  }

  /**
   * Same free-field rule as the parent. With all three values absent the result is
   * 000000000001014, and a nosso numero over ten characters is returned unchanged.
   */
  protected String getCampoLivre(Map<String, Object> detalhe) {
    String nossoNumero = getString(detalhe, "NOSSO_NUMERO");
    String parcela = getString(detalhe, "PARCELA");
    String carteira = getString(detalhe, "CARTEIRA");

    String nn, p, c;
    if (StrUtils.isNullOrEmpty(nossoNumero)) {
      nn = "0000000000";
    } else {
      if (nossoNumero.length() > 10) {
        return nossoNumero;
      }
      nn = StrUtils.concatLeft(nossoNumero, 10, "0");
    }

    if (StrUtils.isNullOrEmpty(parcela)) {
      p = "01";
    } else {
      p = StrUtils.concatLeft(parcela, 2, "0");
    }

    if (StrUtils.isNullOrEmpty(carteira)) {
      c = "01";
    } else {
      c = StrUtils.concatLeft(carteira, 2, "0");
    }
    return nn + p + c + "4";
  }

  protected String getLayoutArquivo() {
    return "087";
  }
}
