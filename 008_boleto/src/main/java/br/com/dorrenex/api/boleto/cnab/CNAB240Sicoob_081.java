/*
 * Reads CNAB 240 return files for this layout and supplies the layout codes and free field used
 * when producing them, on top of CNAB240Bancoob. getBoleto first passes each row to
 * checkHeaderLote, which records the batch layout version in versaoLayoutLote when the row is a
 * batch header, and then hands the row to getBoleto044. That method branches on the segment letter
 * at position 14. A T segment yields a boleto map built from the parent's fields plus this
 * layout's positions, while a U segment only writes settlement values into the shared ctx map and
 * yields null. getResumo adds this layout's header fields to the parent's summary.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Map;

public class CNAB240Sicoob_081 extends CNAB240Bancoob {
  /**
   * Stays null until a row with 1 at position 8 passes through checkHeaderLote. It then keeps that
   * row's positions 14-16 for every later row read by this instance.
   */
  private String versaoLayoutLote;

  public CNAB240Sicoob_081() throws L2Exception {
  }

  protected String getVersaoLayoutLote() {
    return "044";
  }

  protected int getContaNumeroTamanho() {
    return 12;
  }

  /**
   * Builds the free field from a 10-character nosso numero, a 2-character parcela, a 2-character
   * carteira and a closing 4. With all three values absent it is 0000000000 + 01 + 01 + 4 =
   * 000000000001014. A nosso numero longer than ten characters is returned on its own, and parcela
   * and carteira are ignored.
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
    return "081";
  }

  public Map<String, Object> getResumo(String row) {
    Map<String, Object> resumo = super.getResumo(row);

    resumo.put("BENEFICIARIO_CODIGO", getString(row, 33, 52));
    resumo.put("AGENCIA_NUMERO", getString(row, 53, 57));
    resumo.put("AGENCIA_DV", getString(row, 58, 58));
    resumo.put("CONTA_CORRENTE_NUMERO", getString(row, 59, 70));
    resumo.put("CONTA_CORRENTE_DV", getString(row, 71, 71));
    resumo.put("BENEFICIARIO_DOCUMENTO", getString(row, 19, 32));
    resumo.put("BENEFICIARIO_NOME", getString(row, 73, 102));
    resumo.put("ARQUIVO_NUM_SEQUENCIAL", getItem(row, 158, 163));
    resumo.put("ARQUIVO_DATA_GERACAO", getDate(row, 144, 157));

    return resumo;
  }

  public Map<String, Object> getBoleto(Map<String, Object> ctx, String row) {
    if (checkHeaderLote(row)) {
      return null;
    }

    // Versions 044 and 043 reach getBoleto044, and so does any other stored value, including null.
    if ("044".equals(this.versaoLayoutLote) || "043".equals(this.versaoLayoutLote)) {
      return getBoleto044(ctx, row);
    }

    return getBoleto044(ctx, row);
  }

  private Map<String, Object> getBoleto044(Map<String, Object> ctx, String row) {
    // The segment letter at position 14 selects which fields the row carries.
    String segmento = getItem(row, 14, 14);

    if ("T".equals(segmento)) {
      Map<String, Object> b = super.getBoleto(ctx, row);
      b.put("CARTEIRA", getItem(row, 58, 58));
      b.put("AGENCIA_NUMERO", getString(row, 18, 22));
      b.put("AGENCIA_DV", getItem(row, 23, 23));
      b.put("CONTA_CORRENTE_NUMERO", getString(row, 24, 35));
      b.put("CONTA_CORRENTE_DV", getItem(row, 36, 36));
      b.put("NOSSO_NUMERO", getString(row, 38, 57));
      b.put("NOSSO_NUMERO_COMPLETO", getString(row, 38, 57));
      b.put("DOCUMENTO_NUMERO", getString(row, 59, 73));
      // DOCUMENTO_NUMERO is always put on the line above, so only an empty value switches it to
      // positions 106-130.
      if (!b.containsKey("DOCUMENTO_NUMERO") || "".equals(b.get("DOCUMENTO_NUMERO"))) {
        b.put("DOCUMENTO_NUMERO", getString(row, 106, 130));
      }
      b.put("DATA_VENCIMENTO", getDate(row, 74, 81));
      b.put("VALOR_BOLETO", getMoeda(row, 82, 96));
      b.put("PAGADOR_DOCUMENTO", getString(row, 134, 148));
      b.put("PAGADOR_NOME", getString(row, 149, 188));
      return b;
    } else if ("U".equals(segmento)) {
      // Segment U values go into ctx rather than into a returned map, so they reach the caller
      // only through ctx.
      ctx.put("BOLETO_SITUACAO", getTipoOperacao(getItem(row, 16, 17)));
      ctx.put("VALOR_ACRESCIMOS", getMoeda(row, 18, 32));
      ctx.put("DESCONTO_VALOR", getMoeda(row, 33, 47));
      ctx.put("ABATIMENTO_VALOR", getMoeda(row, 48, 62));
      ctx.put("VALOR_RECEBIDO", getMoeda(row, 78, 92));
      ctx.put("DATA_OCORRENCIA", getDate(row, 138, 145));
    }

    // Rows whose segment is neither T nor U also give null.
    return null;
  }

  // Guarda a versão do layout quando a linha é um header de lote
  private boolean checkHeaderLote(String row) {
    // Position 8 holding 1 marks a batch header; any other row leaves versaoLayoutLote unchanged.
    if (!"1".equals(getItem(row, 8, 8))) {
      return false;
    }

    this.versaoLayoutLote = getItem(row, 14, 16);
    return false;
  }
}
