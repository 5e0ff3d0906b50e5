/*
 * Adapts the ABRASF 2 batch to Betha. The provider identity is written as a CpfCnpj element that
 * holds only the CNPJ. The batch Id joins a fixed prefix, the CNPJ, the municipal registration and
 * the batch number. Every RPS created in the batch is a RPSBetha.
 */
package br.com.dorrenex.api.nfse.padrao.betha;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

/**
 * Classe que representa o Lote Recpecionado pela Betha
 */
public class LoteRPSBetha extends LoteRPSABRASF2
{

    public LoteRPSBetha(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
        super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
    }
    
    @Override
    protected void buildCpfCNPJ(Element elemCPFCNPJ) {
    	Element elemCNPJ = Util.addXMLElement(elemCPFCNPJ, "CpfCnpj");
    	Util.addXMLElement(elemCNPJ, "Cnpj", getCNPJ());
	}
    
    /**
     * No separators are used, so CNPJ 11222333000181, registration 123 and batch 5 give
     * "Lote112223330001811235".
     */
    protected String getIdValue(int numLoteEnvio) {
    	return "Lote" + getCNPJ() + getInscricaoMunicipal() + String.valueOf(numLoteEnvio);
    }

    /**
     * Returning RPSBetha lets each RPS apply Betha's rules for aliquota, registration and CNAE.
     */
    protected RPSABRASF2 createRPS(int numRPS, String serieRPS, int tipoRPS, int sequencia) {
    	return new RPSBetha(this, numRPS, serieRPS, tipoRPS, sequencia);
    }

}
