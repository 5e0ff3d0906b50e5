/*
 * Builds the RPS batch XML for the NFE-CIDADES pattern from the ABRASF 2 batch. As in the
 * ModernizacaoPublica batch, the provider is identified by CNPJ only, the Id concatenates "Lote",
 * CNPJ, municipal registration and batch number, and RPS entries are RPSNfeCidades. In addition,
 * the root element is EnviarLoteRpsSincronoEnvio, and every getXML(boolean) call goes to the
 * two-argument form with true as the first argument. Accents are stripped from the whole DOM just
 * before serialization.
 */
package br.com.dorrenex.api.nfse.padrao.nfecidades;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.nfse.xml.XmlUtils;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSNfeCidades extends LoteRPSABRASF2 {
	public LoteRPSNfeCidades(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	@Override
	protected void buildCpfCNPJ(Element parentElement) {
		Element cpfCnpjElement = Util.addXMLElement(parentElement, "CpfCnpj");
		Util.addXMLElement(cpfCnpjElement, "Cnpj", getCNPJ());
	}
	
	@Override
	protected String getIdValue(int numeroLote) {
		// For example, CNPJ "11222333000144", municipal registration "987" and batch 5 give
		// "Lote112223330001449875".
		return "Lote" + getCNPJ() + getInscricaoMunicipal() + String.valueOf(numeroLote);
	}
	
	@Override
	protected RPSABRASF2 createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSNfeCidades(this, numero, serie, tipo, sequencia);
	}
	
	@Override
	protected String xmlToString(Document xml) throws TransformerException {
		// The removal works on the DOM passed in, so that document stays accent-free after this
		// call. It must come before super.xmlToString, or the output would keep the accents.
		XmlUtils.removerAcentos(xml.getDocumentElement());
		return super.xmlToString(xml);
	}
	
	@Override
	public String getXML(boolean assinado) throws Exception {
		return getXML(true, assinado);
	}
	
	@Override
	protected String getTopTagName() {
		return "EnviarLoteRpsSincronoEnvio";
	}
	
}
