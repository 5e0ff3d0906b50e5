/*
 * Builds the XML file for a SimWeb lot of RPS. initXML creates the ExportacaoRPSparaNFSE root with
 * an Entidade block, taken from the MunicipioSimWeb CNPJ and name, and a PrestadorServico block.
 * It keeps the RecibosProvisorios element in ListaRps. novoRPS numbers and creates RPSSimWeb
 * objects, which append their RPS elements under that list through getListaRPS. getXML serializes
 * the whole document as it stands.
 */
package br.com.dorrenex.api.nfse.padrao.simweb;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSSimWeb extends LoteRPS {
	
	/**
	 * Set only by initXML and stays null until then; every RPSSimWeb constructor appends to it.
	 */
	private Element ListaRps;
	private int rpsCount = 0;
	
	public LoteRPSSimWeb(Conector conector, String cnpj, String inscricaoMunicipal, int numero) throws Exception{
		super(conector, "", cnpj, inscricaoMunicipal, numero);
	}
	
	@Override
	protected Document initXML(int numeroLote, String inscricaoMunicipal) throws Exception{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		
		// The cast requires the connector's municipality to be a MunicipioSimWeb, which is the
		// type that creates this lot.
		MunicipioSimWeb municipio = (MunicipioSimWeb)getConector().getMunicipio();
		Element exportacao = doc.createElement("ExportacaoRPSparaNFSE");
		doc.appendChild(exportacao);
		
		Element entidade = Util.addXMLElement(exportacao, "Entidade");
		Util.addXMLElement(entidade, "NumCNPJ", municipio.getCNPJEntidade());
		Util.addXMLElement(entidade, "NomEntidade", municipio.getNomeEntidade());
		
		Element prestador = Util.addXMLElement(exportacao, "PrestadorServico");
		// TipoPrestador is 2 for a 14-character document and 1 for anything else, so an 11-digit
		// CPF gives 1.
		Util.addXMLElement(prestador, "TipoPrestador", getCNPJ().length() == 14 ? 2 : 1);
		Util.addXMLElement(prestador, "NumCPFCNPJ", getCNPJ() );
		Util.addXMLElement(prestador, "NomRazaoSocial", getRazaoSocial() );
		// NomFantasia repeats the razao social because the lot receives no separate trade name.
		Util.addXMLElement(prestador, "NomFantasia", getRazaoSocial() );
		// The contact and address elements are written empty so that each one is present in the
		// output.
		Util.addXMLElement(prestador, "NumTelefone", "" );
		Util.addXMLElement(prestador, "DesEmail", "" );
		Util.addXMLElement(prestador, "NomLogradouro", "" );
		Util.addXMLElement(prestador, "NumNumero", "" );
		Util.addXMLElement(prestador, "NomBairro", "" );
		Util.addXMLElement(prestador, "DesComplemento", "" );
		Util.addXMLElement(prestador, "NumCEP", "" );
		Util.addXMLElement(prestador, "DesEstado", "" );
		Util.addXMLElement(prestador, "NomMunicipio", "" );
		
		
		// RecibosProvisorios sits inside PrestadorServico, so every RPS ends up nested under the
		// provider.
		ListaRps = Util.addXMLElement(prestador, "RecibosProvisorios");
		
		return doc;
	}

	@Override
	public RPS novoRPS(int numero, String serie, int tipo) {
		// The counter goes up before the RPS is built, so the first RPS of a lot gets sequencia 1,
		// the second gets 2, and so on.
		rpsCount++;
		return new RPSSimWeb(this,  numero, serie,  tipo, rpsCount);
	}

	@Override
	public String getXML(boolean assinado) throws Exception {
		// finalizeXML adds nothing, so this only serializes the document that initXML and the RPS
		// objects have built.
		finalizeXML();
		return Util.xmlToString(getDocument());
	}

	@Override
	protected void finalizeXML() {
		
	}

	@Override
	public Element getListaRPS() {
		return ListaRps;
	}
	
	

}
