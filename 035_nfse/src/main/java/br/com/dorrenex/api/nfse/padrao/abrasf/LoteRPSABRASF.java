/*
 * Builds an ABRASF batch of RPS documents as a DOM tree, then serializes it and optionally signs
 * it. initXML creates the root: EnviarLoteRpsEnvio wrapping LoteRps, or LoteRps alone when the top
 * tag name resolves to null. It then adds NumeroLote, the CNPJ, the municipal registration, a
 * QuantidadeRps placeholder and an empty ListaRps. novoRPS counts and stores each new RPS. getXML
 * calls finalizeXML to write that count into QuantidadeRps, so it depends on initXML having
 * created that element first. The protected hooks let subclasses change tag names, the id format,
 * the CNPJ block, element naming and the RPS type.
 */
package br.com.dorrenex.api.nfse.padrao.abrasf;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSABRASF extends LoteRPS {
	private List<RPS> listaRPS = new ArrayList<RPS>();
	protected List<RPS> getRPSs() {
		return listaRPS;
	};
	
	@Override
	public RPS getRPS(int index) {
		return getRPSs().get(index);
	}
	
	@Override
	public int getQtdRPS()  {
		return getRPSs().size();
	}
	
	/**
	 * Set by initXML and returned by getListaRPS; it stays null until initXML runs.
	 */
	Element ListaRps;
	/**
	 * Counts novoRPS calls. It is the sequence passed to each new RPS and the value written into
	 * QuantidadeRps.
	 */
	private int rpsCount = 0;
	private Element qtdElement;
	
	public LoteRPSABRASF(Conector conector, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		this(conector, "", cnpj, inscricaoMunicipal, numeroLote);
	}

	public LoteRPSABRASF(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	/**
	 * Only the element named like getTopTagName gets the xmlns attribute, and only when the
	 * municipality's namespace is non-null. For every other element passed in, this does nothing
	 * in this class.
	 */
	protected void setElementAttributes(Element elem) {
		if (elem.getNodeName().equals(getTopTagName())) {
			String ns = getConector().getMunicipio().getABRASFNS();
			if (ns != null)
				elem.setAttribute("xmlns", ns); 
		}
	}
	
	/**
	 * Identity hook for renaming elements. The first argument is the parent element, or null for
	 * top-level names. A null result for the top tag makes LoteRps the document root.
	 */
	protected String fixElementName(Element elem, String elementName) {
		return elementName;
	}
	
	protected Document createDocument() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}
	
	protected Element createDocElement(Document doc, String tagName) {
		return doc.createElement(fixElementName(null,tagName));
	}
	
	@Override
	protected Document initXML(int numeroLote, String inscricaoMunicipal) throws Exception {
		Document doc = createDocument();

		// Sobe as engrenagens do XML
		Municipio container = getConector().getMunicipio();
		Element root = null;
		Element rootLote = null;
		String topTagName = fixElementName(null,getTopTagName());
		if (topTagName != null) {
			root = createDocElement(doc,topTagName);
			setElementAttributes(root);
			doc.appendChild(root);
			
			rootLote = Util.addXMLElement(root, createDocElement(doc,fixElementName(root,"LoteRps"))); 
		} else {
			rootLote = root = createDocElement(doc, fixElementName(null,"LoteRps"));
			doc.appendChild(root);
		}

		setElementAttributes(rootLote);
		
		// An empty attribute name means the lote gets no id. Otherwise the attribute is set to
		// getIdValue; here lote 15 gives "15".
		if (!container.getLoteIdAttribute().equals(""))
			rootLote.setAttribute(container.getLoteIdAttribute(), getIdValue(numeroLote));
		
		String versao = container.getVersaoDados();
		if (!versao.equals(""))
			rootLote.setAttribute("versao", versao);

		setElementAttributes(Util.addXMLElement(rootLote, fixElementName(rootLote, "NumeroLote"), numeroLote));

		buildCpfCNPJ(rootLote);
		
		buildInscricaoMunicipal(rootLote);

		// Written as 0 at build time; finalizeXML later replaces it with the real count.
		qtdElement = Util.addXMLElement(rootLote, fixElementName(rootLote, "QuantidadeRps"),0);
		
		ListaRps = Util.addXMLElement(rootLote,fixElementName(rootLote,"ListaRps"));
		
		return doc;
	}
	
	protected String getTopTagName() {
		return "EnviarLoteRpsEnvio";
	}

	protected String getIdValue(int numLote) {
		return String.valueOf(numLote);
	}

	protected void buildInscricaoMunicipal(Element rootLote) {
		if (!StrUtils.isNullOrEmpty(getInscricaoMunicipal()))
			setElementAttributes(Util.addXMLElement(rootLote, fixElementName(rootLote, "InscricaoMunicipal"), getInscricaoMunicipal()));
	}

	protected void buildCpfCNPJ(Element rootLote) {
		setElementAttributes(Util.addXMLElement(rootLote, fixElementName(rootLote, "Cnpj"), getCNPJ()));
	}

	@Override
	public RPSABRASF novoRPS(int numero, String serie, int tipo) {
		// The counter goes up before createRPS, so the first RPS gets sequence 1 and the third
		// call passes 3.
		incRPS();
		RPSABRASF RPS = createRPS(numero, serie, tipo, rpsCount);
		getRPSs().add(RPS);
		return RPS;
	}
	
	protected void incRPS() {
		rpsCount++;
	}
	
	protected int getRpsCount() {
		return rpsCount;
	}

	protected RPSABRASF createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSABRASF(this, numero, serie, tipo, sequencia);
	}

	@Override
	public Element getListaRPS() {
		return ListaRps;
	}

	@Override
	protected void finalizeXML() {
		// Uses the current counter each time, so repeated getXML calls after more RPS are added
		// report the updated count.
		qtdElement.setTextContent(String.valueOf(rpsCount));		
	}

	@Override
	public String getXML(boolean assinar) throws Exception {
		// A single flag signs both the RPS elements and the lote, or neither.
		return getXML(assinar, assinar);
	}

	protected String xmlToString(Document doc) throws TransformerException {
		return Util.xmlToString(doc, getConector().getMunicipio().getXMLEncoding());
	}
	
	/**
	 * Both signatures use the municipality's encoding and its per-tag signature-id setting. The
	 * RPS elements are signed first, so the lote signature's digest is computed over content that
	 * already includes the RPS signatures.
	 */
	protected String getXML(boolean assinarRPS, boolean assinarLote) throws Exception {
		finalizeXML();
		
		String strXML = xmlToString(getDocument());
				
		if (assinarRPS)
			strXML = getConector().getCert().signXML(strXML, getConector().getMunicipio().getXMLEncoding(), getInfRpsTagName(), getConector().getMunicipio().getIncludeSigantureId(getInfRpsTagName()));

		if (assinarLote)
			strXML = getConector().getCert().signXML(strXML, getConector().getMunicipio().getXMLEncoding(), getLoteRpsTagName(), getConector().getMunicipio().getIncludeSigantureId(getLoteRpsTagName()));
		
		return strXML;
	}

	protected String getLoteRpsTagName() {
		return "LoteRps";
	}

	protected String getInfRpsTagName() {
		return "InfRps";
	}	
}
