/*
 * Adapts the ABRASF lote builder for the Memory layout. The root EnviarLoteRpsEnvio element gets
 * its namespace and schema attributes, every lote gets the same fixed id value, and each RPS the
 * lote creates is a RPSMemory.
 */
package br.com.dorrenex.api.nfse.padrao.memory;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

import org.w3c.dom.Element;

public class LoteRPSMemory extends LoteRPSABRASF {

	public LoteRPSMemory(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected void setElementAttributes(Element el) {
		// Only the root request element receives these declarations; every other element passes
		// through unchanged.
		if (el.getNodeName().equals("EnviarLoteRpsEnvio")) {
			el.setAttribute("xmlns", "http://www.publica.inf.br");
			el.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			el.setAttribute("xsi:schemaLocation", "http://www.publica.inf.br schema_nfse_v02.xsd");
		}
	}

	@Override
	protected String getIdValue(int loteNumero) {
		// The lote number is ignored, so each lote built here carries this same id value.
		return "assinar";
	}

	@Override
	public String getXML(boolean includeSignature) throws Exception {
		return this.getXML(includeSignature, false);
	}
	
	@Override
	protected RPSABRASF createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSMemory(this, numero, serie, tipo, sequencia);
	}

}
