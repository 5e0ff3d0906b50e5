/*
 * Builds the DOM for a GINFES batch-submission request and hands out numbered RPS objects for it.
 * initXML creates the EnviarLoteRpsEnvio root with its namespaces and the LoteRps element holding
 * the batch identifiers, a QuantidadeRps placeholder of 0 and an empty ListaRps. Each novoRPS call
 * increments rpsCount and passes it to the new RPSGINFES as its sequence number. getXML writes the
 * final count into QuantidadeRps, serializes the document, and can sign it.
 */
package br.com.dorrenex.api.nfse.padrao.ginfes;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSGINFES extends LoteRPS {
	/**
	 * Container returned by getListaRPS. It is assigned only in initXML.
	 */
	Element ListaRps;
	private int rpsCount = 0;
	private Element qtdElement;
	
	public LoteRPSGINFES(Conector conector, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		// The company name is passed to the base class as an empty string.
		super(conector, "", cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected Document initXML(int numeroLote, String inscricaoMunicipal) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		
		
		Municipio municipio = getConector().getMunicipio();
		
		Element rootNode = doc.createElement("EnviarLoteRpsEnvio");
		rootNode.setAttribute("xmlns", "http://www.ginfes.com.br/servico_enviar_lote_rps_envio_v03.xsd");
		doc.appendChild(rootNode);
		
		Element loteRPSElement =  Util.addXMLElement(rootNode, "LoteRps");
		// The attribute name comes from the municipality ("Id" for MunicipioGINFES), and its value
		// is the batch number.
		loteRPSElement.setAttribute(municipio.getIdAttribute(), String.valueOf(numeroLote));		
		
		rootNode.setAttribute("xmlns:tipos", "http://www.ginfes.com.br/tipos_v03.xsd");
		
		Util.addXMLElement(loteRPSElement, "tipos:NumeroLote", numeroLote);
		Util.addXMLElement(loteRPSElement, "tipos:Cnpj", getCNPJ());
		Util.addXMLElement(loteRPSElement, "tipos:InscricaoMunicipal", getInscricaoMunicipal());
		
		// Holds 0 until finalizeXML replaces it with the number of RPS created.
		qtdElement = Util.addXMLElement(loteRPSElement, "tipos:QuantidadeRps", 0);
		
		ListaRps = Util.addXMLElement(loteRPSElement,"tipos:ListaRps");
		
		return doc;
	}
	
	
	@Override
	public RPSGINFES novoRPS(int numero, String serie, int tipo) {
		// Incremented before construction, so the first RPS gets sequence 1 and the second gets 2.
		rpsCount++;
		return new RPSGINFES(this, numero, serie, tipo, rpsCount);
	}
	
	@Override
	public Element getListaRPS() {
		return ListaRps;
	}
	
	@Override
	protected void finalizeXML() {
		qtdElement.setTextContent(String.valueOf(rpsCount));
	}
	
	@Override
	public String getXML(boolean assinar) throws Exception {
		// The count is rewritten on every call, so an RPS created after an earlier getXML is still
		// counted.
		finalizeXML();
		String xml = Util.xmlToString(getDocument());
		if (assinar)
			xml = getConector().getCert().signXML(xml, getConector().getMunicipio().getXMLEncoding(), "tipos:InfRps", false);
		return xml;
	}
}
