/*
 * Adapts the ABRASF batch for BHISS. It is built without a company name, its Id is LoteRps_
 * followed by the batch number, and its RPS entries are RPSBHISS.
 */
package br.com.dorrenex.api.nfse.padrao.bhiss;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

/**
 * Classe que representa o Lote Recepcionado pela BHISS
 */
public class LoteRPSBHISS extends LoteRPSABRASF 
{

    public LoteRPSBHISS(Conector conector, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
        super(conector, cnpj, inscricaoMunicipal, numeroLote);
    }
    
    /**
     * Batch 12 gives "LoteRps_12". The CNPJ and registration play no part in the Id.
     */
    protected String getIdValue(int numLoteEnvio) {
    	return "LoteRps_" + String.valueOf(numLoteEnvio);
    }

    protected RPSABRASF createRPS(int numRPS, String serieRPS, int tipoRPS, int sequencia) {
    	return new RPSBHISS(this, numRPS, serieRPS, tipoRPS, sequencia);
    }

}
