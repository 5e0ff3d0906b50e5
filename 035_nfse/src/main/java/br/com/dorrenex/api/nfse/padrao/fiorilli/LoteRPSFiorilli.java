/*
 * Adapts the ABRASF 2 batch to Fiorilli. It fixes the batch Id format, creates RPSFiorilli items,
 * strips accents before serialization and names the root as the synchronous send request.
 */
package br.com.dorrenex.api.nfse.padrao.fiorilli;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.nfse.xml.XmlUtils;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSFiorilli extends LoteRPSABRASF2 {

	public LoteRPSFiorilli(Conector connector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(connector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	/**
	 * Writes the batch CNPJ under CpfCnpj/Cnpj. No CPF element is produced here.
	 */
	protected void buildCpfCNPJ(Element prestador) {
		Element e = Util.addXMLElement(prestador, "CpfCnpj");
		Util.addXMLElement(e, "Cnpj", getCNPJ());
	}

	@Override
	protected String getIdValue(int numeroLote) {
		return "Lote" + getCNPJ() + getInscricaoMunicipal() + String.valueOf(numeroLote);
	}

	@Override
	protected RPSABRASF2 createRPS(int numeroRPS, String serieRPS, int tipoRPS, int sequencia) {		
		return new RPSFiorilli(this, numeroRPS, serieRPS, tipoRPS, sequencia);
	}

	/**
	 * Accents are removed across the whole document in place before serializing, so the DOM itself
	 * changes too.
	 */
	protected String xmlToString(Document doc) throws TransformerException {
		XmlUtils.removerAcentos(doc.getDocumentElement());
		return super.xmlToString(doc);
	}

	@Override
	public String getXML(boolean assinar) throws Exception {
		return getXML(false, assinar);
	}

	@Override
	protected String getTopTagName() {
		return "EnviarLoteRpsSincronoEnvio";
	}

}
