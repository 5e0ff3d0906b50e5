/*
 * Adjusts ABRASF 2 RPS XML building: every field includes the time, no default country code is
 * added, InscricaoMunicipal and aliquota appear only when they have values, and numbers use a
 * two-decimal mask.
 */
package br.com.dorrenex.api.nfse.padrao.digifred;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.utils.StrUtils;

import org.w3c.dom.Element;

public class RPSDigifred extends RPSABRASF2 {

  public RPSDigifred(LoteRPS loteRPS, int numeroRPS, String serieRPS, int tipoRPS, int indiceRPS) {
    super(loteRPS, numeroRPS, serieRPS, tipoRPS, indiceRPS);
  }

  @Override
  protected boolean getIncludeTime(Element servicoTag, String fieldName) {
    // Returns true for every tag and field.
    return true;
  }

  @Override
  protected void addCodigoPaisPadrao(Element servicoTag) {
  }

  @Override
  protected void buildInscricaoMunicipal(Element parentTag, LoteRPSABRASF lote) {
    // A null or empty municipal registration leaves the element out.
    if (!StrUtils.isNullOrEmpty(lote.getInscricaoMunicipal())) {
      Util.addXMLElement(parentTag, fixElementName(parentTag, "InscricaoMunicipal"), lote.getInscricaoMunicipal());
    }
  }

  @Override
  protected void addAliquota(Element parentTag, double aliquota) {
    // A zero or negative rate writes no aliquota element.
    if (aliquota > 0) {
      super.addAliquota(parentTag, aliquota);
    }
  }

  @Override
  public void setAliquotas(double aliquotaISS, double aliquotaPIS, double aliquotaCOFINS, double aliquotaINSS, double aliquotaIR, double aliquotaCSLL) {
    // Setting ISS to zero or below drops the whole call, so PIS, COFINS, INSS, IR and CSLL are not
    // stored either.
    if (aliquotaISS > 0) {
      super.setAliquotas(aliquotaISS, aliquotaPIS, aliquotaCOFINS, aliquotaINSS, aliquotaIR, aliquotaCSLL);
    }
  }

  @Override
  protected String getNumberMask() {
    return "0.00";
  }


}
