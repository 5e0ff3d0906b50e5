/*
 * Builds the lot XML as a bare tbnfd root element, with no envelope, header or lot number. Each
 * RPS made through novoRPS appends its own nfd element under that root, which it reaches through
 * getListaRPS. getXML then serializes the whole document without signing it.
 */
package br.com.dorrenex.api.nfse.padrao.smarapd;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSSmarapd extends LoteRPS {

	/**
	 * Set by initXML to the tbnfd root itself, so each RPS element hangs directly under the
	 * document root.
	 */
	private Element ListaRps;
	private int rpsCount = 0;

	public LoteRPSSmarapd(Conector conector, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conector, "", cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected Document initXML(int numeroLote, String inscricaoMunicipal) throws Exception {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document doc = documentBuilder.newDocument();

		Element root = doc.createElement("tbnfd");
		doc.appendChild(root);

		ListaRps = root;
		return doc;
	}

	@Override
	public RPS novoRPS(int numero, String serie, int tipo) {
		// Incremented before the RPS is built, so the first RPS gets sequence 1, the second 2, and
		// so on.
		rpsCount++;
		return new RPSSmarapd(this, numero, serie, tipo, rpsCount);
	}

	@Override
	public Element getListaRPS() {
		return ListaRps;
	}

	@Override
	protected void finalizeXML() {
		// Nada...
	}

	@Override
	public String getXML(boolean assinar) throws Exception {
		finalizeXML();
		return Util.xmlToString(getDocument());
	}
}
