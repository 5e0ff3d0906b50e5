/*
 * ABRASF 2 lot variant for Sistemas4r. It writes the provider identification as a CpfCnpj block
 * holding only Cnpj, builds the lot Id by plain concatenation, and creates RPSSistemas4r entries
 * so each RPS in the lot uses that class's overrides.
 */
package br.com.dorrenex.api.nfse.padrao.sistemas4r;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class LoteRPSSistemas4r extends LoteRPSABRASF2 {

    public LoteRPSSistemas4r(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
    
    
    protected void buildCpfCNPJ(Element identificacao){
		// The value is always written under Cnpj, whatever the length of the document returned by
		// getCNPJ.
		Element cpfCnpj = Util.addXMLElement(identificacao, "CpfCnpj");
		Util.addXMLElement(cpfCnpj, "Cnpj", getCNPJ());
	}
        
        
        
    protected String getIdValue(int numeroLote) {
    	
		// No separators. CNPJ "11222333000181", inscricao "123" and numeroLote 5 give
		// "Lote112223330001811235".
		return "Lote"+getCNPJ()+""+ getInscricaoMunicipal()+String.valueOf(numeroLote);
	}
    
    /**
     * Hook used by the ABRASF 2 lot so that every RPS of this lot is an RPSSistemas4r.
     */
    protected RPSABRASF2 createRPS(int numero, String serie, int tipo, int sequencia){
		return new RPSSistemas4r(this, numero, serie, tipo, sequencia);
	}
}
