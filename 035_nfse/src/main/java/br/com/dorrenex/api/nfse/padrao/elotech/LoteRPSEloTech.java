package br.com.dorrenex.api.nfse.padrao.elotech;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.nfse.xml.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ELOTECH batch: ABRASF 2 layout without prestador identification, with Prestador renamed and no
 * Id on LoteRps.
 */
public class LoteRPSEloTech extends LoteRPSABRASF2 {

	public LoteRPSEloTech(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote)
			throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected void buildCpfCNPJ(Element identificacao) {
		// nao coloca o cpf e a incricao na identificacao
	}

	@Override
	protected void buildInscricaoMunicipal(Element identificacao) {
		// nao coloca o cpf e a incricao na identificacao
	}

	/**
	 * Every element except LoteRps gets the usual attributes from the parent.
	 */
	@Override
	protected void setElementAttributes(Element element) {
		// nao ajusta o id na tag LoteRps
		if (!element.getNodeName().equals(getTopTagName()))
			super.setElementAttributes(element);
	}

	@Override
	protected String getIdValue(int numeroLote) {
		// No separators: CNPJ "12345678000199", inscription "123", numeroLote 7 give
		// "Lote123456780001991237".
		return "Lote" + getCNPJ() + getInscricaoMunicipal() + String.valueOf(numeroLote);
	}

	@Override
	protected RPSABRASF2 createRPS(int numero, String serie, int tipo, int sequenceRPS) {
		return new RPSEloTech(this, numero, serie, tipo, sequenceRPS);
	}

	@Override
	protected String fixElementName(Element e, String nome) {
		if ("Prestador".equals(nome)) {
			return "DadosPrestador";
		}
		return super.fixElementName(e, nome);
	}

	@Override
	protected String getXML(boolean assinarRPS, boolean assinarLote) throws Exception {
		// Finalization must run before reading the document; only the first child of the root is
		// serialized, after accents are stripped.
		finalizeXML(); // chama o metodo de finalizacao das subclasses se houver
		Node firstChild = getDocument().getDocumentElement().getFirstChild();
		XmlUtils.removerAcentos(firstChild);
		return Util.xmlToString(firstChild, getConector().getMunicipio().getXMLEncoding());
	}

	@Override
	protected String getTopTagName() {
		return "LoteRps";
	}
}
