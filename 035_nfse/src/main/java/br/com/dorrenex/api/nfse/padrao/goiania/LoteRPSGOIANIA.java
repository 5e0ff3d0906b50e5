/*
 * Builds the Goiânia batch XML on top of the ABRASF 2 batch. Its document root is a GerarNfseEnvio
 * element in the municipality's namespace, and each RPS is created as an RPSGOIANIA. finalizeXML
 * adds nothing, and getListaRPS hands back that root element itself.
 */
package br.com.dorrenex.api.nfse.padrao.goiania;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSGOIANIA extends LoteRPSABRASF2 {

	public LoteRPSGOIANIA(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	/**
	 * The provider is always identified by the Cnpj element; no Cpf branch exists here.
	 */
	protected void buildCpfCNPJ(Element ret) {
		Element cpfcnpj = Util.addXMLElement(ret, "CpfCnpj");
		Util.addXMLElement(cpfcnpj, "Cnpj", getCNPJ());
	}

	protected String getIdValue(int numeroLote) {
		// Concatenates without separators. For example, CNPJ "11", municipal registration "22" and
		// batch 3 give "Lote11223".
		return "Lote" + getCNPJ() + getInscricaoMunicipal() + String.valueOf(numeroLote);
	}

	protected RPSABRASF2 createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSGOIANIA(this, numero, serie, tipo, sequencia);
	}

	protected Document initXML(int numeroLote, String inscricaoMunicipal) throws Exception {
		Document ret = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element listaRPS = ret.createElement(fixElementName(null, "GerarNfseEnvio"));
		// The namespace is set as a plain attribute on an element created without a namespace, so
		// DOM itself does not treat the element as namespaced.
		listaRPS.setAttribute("xmlns", getConector().getMunicipio().getABRASFNS());
		ret.appendChild(listaRPS);
		return ret;
	}

	protected void finalizeXML() {
	}

	public Element getListaRPS() {
		return getDocument().getDocumentElement();
	}

}
