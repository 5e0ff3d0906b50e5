/*
 * Builds RPS batches for Thema. Each batch creates RPSThema entries and strips accents from the
 * whole batch document just before it is serialized. Construction and all other batch logic come
 * from the inherited ABRASF batch.
 */
package br.com.dorrenex.api.nfse.padrao.thema;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;
import br.com.dorrenex.api.nfse.xml.XmlUtils;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

public class LoteRPSThema extends LoteRPSABRASF {

	public LoteRPSThema(Conector conector, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conector, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected RPSABRASF createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSThema(this, numero, serie, tipo, sequencia);
	}
	
	@Override
	protected String xmlToString(Document doc) throws TransformerException {
		// Accents are removed in place on the DOM, so the parent serializer sees only unaccented
		// text.
		XmlUtils.removerAcentos(doc);
		return super.xmlToString(doc);
	}	
}
