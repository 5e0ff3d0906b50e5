package br.com.dorrenex.api.nfse.padrao.betha;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.utils.StrUtils;

import org.w3c.dom.Element;

/**
 * Classe que representa o RPS na Betha
 */
public class RPSBetha extends RPSABRASF2 {
	
	public RPSBetha(LoteRPS loteRPS, int numRPS, String serieRPS, int tipoRPS, int sequencia) {
		super(loteRPS, numRPS, serieRPS, tipoRPS, sequencia);
	}
	
	protected void addCodigoPaisPadrao(Element elem) {
		// Não tem país padrão na Betha
    }
	
	/**
	 * A rate of zero or less is left out of the values element. canAddAliquota applies the same
	 * rule, so the two must stay in step.
	 */
	protected void addAliquota(Element elemValores, double valorAliquota) {
    	if(valorAliquota > 0) {
    		super.addAliquota(elemValores, valorAliquota);
    	}
    }
	
	protected boolean canAddAliquota(double aliquota) {
		return aliquota > 0;
	}
	
	/**
	 * The element is left out entirely when the lote has no municipal registration.
	 */
	protected void buildInscricaoMunicipal(Element parentNode, LoteRPSABRASF loteRPS) {
		if (!StrUtils.isNullOrEmpty(loteRPS.getInscricaoMunicipal())) {
			Util.addXMLElement(parentNode, fixElementName(parentNode, "InscricaoMunicipal"), loteRPS.getInscricaoMunicipal());
		}
	}
	
	/**
	 * Atribui os dados sobre os serviços e valores contidos no RPS
	 * 
	 * @param codigoCnae - campo ignorado quando o município está configurado para remover o CNAE
	 */
	public void setDadosServico(String itemListaServico, String codigoCnae, String codigoTributacaoMunicipio, 
			String discriminacao, int codigoMunicipio, int codigoMunicipioIncidencia) {
		// The cast assumes the connector's municipality is a MunicipioBetha; any other type throws
		// ClassCastException.
		String cnae = codigoCnae;
		if (((MunicipioBetha) getLoteRPS().getConector().getMunicipio()).getRemoverCNAE()) {
			cnae = null;
		}
		super.setDadosServico(itemListaServico, cnae, codigoTributacaoMunicipio, discriminacao, codigoMunicipio, codigoMunicipioIncidencia);
    }
	
}
