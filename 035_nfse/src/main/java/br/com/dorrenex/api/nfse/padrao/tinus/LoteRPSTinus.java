package br.com.dorrenex.api.nfse.padrao.tinus;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class LoteRPSTinus extends br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2 {

	public LoteRPSTinus(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected RPSABRASF2 createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSTinus(this, numero, serie, tipo, sequencia);
	}
	
	/**
	 * This class always signs the RPSs but not the lote, and ignores the caller's flags.
	 */
	@Override
	protected String getXML(boolean assinarRPS, boolean assinarLote) throws Exception {
		return super.getXML(true, false);
	}
	
	@Override
	protected String fixElementName(Element rpsElement, String nome) {
		if ("EnviarLoteRpsEnvio".equals(nome))
			return null;
		
		//TODO: talvez seja mais flexivel dar uma olhadinha nas configs do munin
		return super.fixElementName(rpsElement, nome); 
	}
}
