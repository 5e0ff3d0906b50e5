package br.com.dorrenex.api.nfse.uf.ba;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;
import br.com.dorrenex.api.utils.L2Exception;

public class SalvadorRPS extends RPSABRASF {

	public SalvadorRPS(LoteRPS lote, int numero, String serie, int tipo, int sequencia) {
		super(lote, numero, serie, tipo, sequencia);
	}


	@Override
	public void setIBSCBS(String xml) throws L2Exception {
		// IBS/CBS goes under Servico here, with no special handling for a "_" root.
		setIBSCBS(this.Servico, xml);
	}

	@Override
    protected String getIdValue(int sequencia, int numero, String serie, int tipo) {
        // Only sequencia forms the id, e.g. 7 gives "rps7"; numero, serie and tipo are ignored.
        return "rps" + String.valueOf(sequencia);
    }
}
