/*
 * Builds the XML document for a DUETO batch of RPS. initXML creates the EnviarLoteRpsEnvio root,
 * the LoteRps header and an empty ListaRps, and each RPSDUETO made by novoRPS appends itself to
 * that list. A running counter numbers the RPS and is written into QuantidadeRps only when getXML
 * finalizes the document. Signing happens on the serialized string, InfRps first and LoteRps
 * second, so the lot signature is computed over text that already holds the RPS signatures.
 */
package br.com.dorrenex.api.nfse.padrao.dueto;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSDUETO extends LoteRPS {

	/**
	 * Container that each new RPSDUETO appends its Rps element to, handed out through getListaRPS.
	 */
	Element ListaRps;
	/**
	 * Counts novoRPS calls; it is both the next InfRps id and the final QuantidadeRps value.
	 */
	private int rpsCount = 0;
	/**
	 * Kept so finalizeXML can overwrite the 0 written at creation with the real count.
	 */
	private Element qtdElement;

	public LoteRPSDUETO(Conector conector, String cnpj, String inscricaoMunicipal, int numeroLote)
			throws Exception {
		super(conector, "", cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected Document initXML(int numeroLote, String inscricaoMunicipal) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Municipio municipio = this.getConector().getMunicipio();
		Element root = doc.createElement("EnviarLoteRpsEnvio");
		root.setAttribute("xmlns:tc", "http://tempuri.org/tipos_complexos.xsd");
		root.setAttribute("xmlns:ts", "http://tempuri.org/tipos_simples.xsd");
		doc.appendChild(root);
		Element loteRps = Util.addXMLElement(root, "LoteRps");
		// The attribute name comes from the municipality; for MunicipioDUETO it is "id", so lot 42
		// gets id="42".
		loteRps.setAttribute(municipio.getIdAttribute(), String.valueOf(numeroLote));
		Util.addXMLElement(loteRps, "NumeroLote", numeroLote);
		Util.addXMLElement(loteRps, "Cnpj", getCNPJ());
		Util.addXMLElement(loteRps, "InscricaoMunicipal", getInscricaoMunicipal());
		this.qtdElement = Util.addXMLElement(loteRps, "QuantidadeRps", 0);
		this.ListaRps = Util.addXMLElement(loteRps, "ListaRps");
		return doc;
	}

	@Override
	public RPSDUETO novoRPS(int numero, String serie, int tipo) {
		// Incremented before use, so ids start at 1: three calls give InfRps ids 1, 2, 3 and
		// QuantidadeRps 3.
		rpsCount++;
		return new RPSDUETO(this, numero, serie, tipo, rpsCount);
	}

	@Override
	public Element getListaRPS() {
		return this.ListaRps;
	}

	@Override
	protected void finalizeXML() {
		this.qtdElement.setTextContent(String.valueOf(rpsCount));
	}

	@Override
	public String getXML(boolean assinar) throws Exception {
		// Runs on every call, so the count is current even if RPS were added after an earlier
		// getXML.
		this.finalizeXML();
		String xml = Util.xmlToString(getDocument());
		if (assinar) {
			xml = getConector().getCert().signXML(xml, this.getConector().getMunicipio().getXMLEncoding(), "InfRps",
					false);
			xml = getConector().getCert().signXML(xml, this.getConector().getMunicipio().getXMLEncoding(), "LoteRps",
					false);
		}
		return xml;
	}

}
