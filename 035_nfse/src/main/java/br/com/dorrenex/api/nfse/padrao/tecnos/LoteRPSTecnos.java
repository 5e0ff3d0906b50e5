/*
 * Makes a batch of RPS entries for this provider in the ABRASF 2 layout. Each entry is an
 * RPSTecnos, and the root tag is EnviarLoteRpsSincronoEnvio. Accents are stripped from the whole
 * document before it is turned into a string. getXML(assinar) always passes false as its second
 * argument.
 */
package br.com.dorrenex.api.nfse.padrao.tecnos;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.nfse.xml.XmlUtils;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

public class LoteRPSTecnos extends LoteRPSABRASF2 {
	public LoteRPSTecnos(Conector conector, String razaoSocialPrestador, String cpfCnpjPrestador,
			String inscricaoMunicipalPrestador, int numeroLote) throws Exception {
		super(conector, razaoSocialPrestador, cpfCnpjPrestador, inscricaoMunicipalPrestador, numeroLote);
	}

	@Override
	protected RPSABRASF2 createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSTecnos(this, numero, serie, tipo, sequencia);
	}

	@Override
	protected String getTopTagName() {
		return "EnviarLoteRpsSincronoEnvio";
	}

	@Override
	protected String xmlToString(Document doc) throws TransformerException {
		// Removes accents from every node under the root, so the serialized text carries no
		// accented characters.
		XmlUtils.removerAcentos(doc.getDocumentElement());
		return super.xmlToString(doc);
	}

	@Override
	public String getXML(boolean assinar) throws Exception {
		return getXML(assinar, false);
	}
}
