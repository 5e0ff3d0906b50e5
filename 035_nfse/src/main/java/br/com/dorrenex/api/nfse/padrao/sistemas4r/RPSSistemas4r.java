/*
 * ABRASF 2 RPS variant for Sistemas4r. It adds no default country code to addresses, writes
 * aliquotas only when they are positive, and writes the provider's InscricaoMunicipal only when
 * the lot has one. It also drops the CNAE code whenever the municipality asks for that.
 */
package br.com.dorrenex.api.nfse.padrao.sistemas4r;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.utils.StrUtils;

import org.w3c.dom.Element;

public class RPSSistemas4r extends RPSABRASF2 {

    public RPSSistemas4r(LoteRPS lote, int numero, String serie, int tipo, int sequencia) {

        super(lote, numero, serie, tipo, sequencia);
    }

    /**
     * The empty body means no country code element is added to an address.
     */
    protected void addCodigoPaisPadrao(Element endereco){
        
    }
    
    protected void addAliquota(Element xml, double valor){
		
    	// An aliquota of 0.0 or below writes no element, while 2.0 is passed to the base class.
    	if(valor > 0) {
    		super.addAliquota(xml, valor);
    	}
    	
    }
    
protected boolean canAddAliquota(double aliquota) {
    	
        return aliquota > 0;
    }
    
    protected void buildInscricaoMunicipal(Element xmlPrestador, LoteRPSABRASF lote){
    	
    	// A null or empty inscricao leaves InscricaoMunicipal out of the provider block.
    	if(!StrUtils.isNullOrEmpty(lote.getInscricaoMunicipal())) {
    		
    		Util.addXMLElement(xmlPrestador, fixElementName(xmlPrestador,  "InscricaoMunicipal"), lote.getInscricaoMunicipal());
    	}
    }
        
	@Override
	public void setDadosServico(String codigoItemListaServico, String codigoCNAE,
			String codigoTributacaoMunicipio, String discriminacao,
			int municipioPrestacao, int codigoMunicipioIncidencia) {

		// The cast requires the lot's municipality to be a MunicipioSistemas4r; any other type
		// throws ClassCastException.
		if(((MunicipioSistemas4r)this.getLoteRPS().getConector().getMunicipio()).getRemoverCNAE()) {
			codigoCNAE = null;
		}
		
		 super.setDadosServico(codigoItemListaServico, codigoCNAE,
					codigoTributacaoMunicipio, discriminacao,
					municipioPrestacao, codigoMunicipioIncidencia);
	
	}


}
