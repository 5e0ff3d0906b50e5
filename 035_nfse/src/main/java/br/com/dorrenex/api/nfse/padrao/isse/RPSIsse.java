/*
 * Builds an ISSE RPS from the ABRASF 2 builder. It skips the default country code, any rate that
 * is not positive and an empty municipal inscription. Its service data passes the CNAE through the
 * municipality's getRemoverCNAE setting. Instances come from LoteRPSIsse.
 */
package br.com.dorrenex.api.nfse.padrao.isse;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.utils.StrUtils;

import org.w3c.dom.Element;

public class RPSIsse extends RPSABRASF2 {
	
	public RPSIsse(LoteRPS lote, int numero, String serie, int tipo,
			int sequencia) {
		super(lote, numero, serie, tipo, sequencia);
	}

	@Override
	protected void addCodigoPaisPadrao(Element eEnderecoExterior) {
		// não padronizar
	}

	
	/**
	 * Rates of 0 or below are skipped here and also rejected by canAddAliquota, so both checks
	 * agree.
	 */
	@Override
	protected void addAliquota(Element eValores, double aliquota) {
		if (aliquota > 0){
			super.addAliquota(eValores, aliquota);
		}
	}
	
	
	@Override
	protected boolean canAddAliquota(double aliquota) {
		return aliquota > 0;
	}
	
	
	
	/**
	 * Replaces the parent's output completely. When the lot's inscription is null or empty, no
	 * element is added.
	 */
	@Override
	protected void buildInscricaoMunicipal(Element ePrestador, LoteRPSABRASF loteRPS) {
		if(!StrUtils.isNullOrEmpty(loteRPS.getInscricaoMunicipal()))
			Util.addXMLElement(ePrestador, fixElementName(ePrestador, "InscricaoMunicipal"), loteRPS.getInscricaoMunicipal());
	}

	/**
	 * With MunicipioIsse.getRemoverCNAE returning false, codigoCnae reaches the parent unchanged.
	 */
	@Override
	public void setDadosServico(String itemListaServico, String codigoCnae,
			String codigoTributacaoMunicipio, String discriminacao, int codigoMunicipio,
			int codigoMunicipioIncidencia) {
		
		// The municipality must be a MunicipioIsse or the cast fails. When getRemoverCNAE is true,
		// codigoCnae is replaced with null.
		super.setDadosServico(itemListaServico, ((MunicipioIsse)getLoteRPS().getConector().getMunicipio()).getRemoverCNAE() ? null : codigoCnae, codigoTributacaoMunicipio, discriminacao, codigoMunicipio, codigoMunicipioIncidencia);
	}
	

}
