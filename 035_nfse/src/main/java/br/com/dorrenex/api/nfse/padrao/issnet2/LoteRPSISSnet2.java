/*
 * Adapts the ABRASF 2 batch builder to the ISSnet 2.04 layout. It renames the root and per-RPS
 * info tags, puts the ABRASF namespace on the root only, and nests the issuer CNPJ and municipal
 * registration inside one Prestador element. It also creates RPSISSnet2 entries. buildCpfCNPJ must
 * run before buildInscricaoMunicipal, because the latter appends into the Prestador element the
 * former stores.
 */
package br.com.dorrenex.api.nfse.padrao.issnet2;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;
import br.com.dorrenex.api.utils.StrUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSISSnet2 extends LoteRPSABRASF2 {
	/**
	 * Null until buildCpfCNPJ runs; buildInscricaoMunicipal writes into it.
	 */
	private Element prestador;
    public LoteRPSISSnet2(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
        super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
    }
	@Override
	protected Element createDocElement(Document doc,String tagName) {
		Element element = super.createDocElement(doc,tagName);
		// Comparing against getTopTagName means a subclass that changes the root name still gets
		// the namespace on its own root.
		if (tagName.equals(getTopTagName())){
			element.setAttribute("xmlns","http://www.abrasf.org.br/nfse.xsd");
		}
		return element;
	}
	@Override
	protected String getInfRpsTagName() {
		return "InfDeclaracaoPrestacaoServico";
	}
	@Override
	protected String fixElementName(Element elm, String strTag) {
		// Both names are returned exactly as given, bypassing any renaming the superclass applies.
		if (strTag.equals("EnviarLoteRpsEnvio") || strTag.equals("LoteRps")) {
			return strTag;
		} else {
			return super.fixElementName(elm,strTag);
		}
		}
	@Override
	protected String getTopTagName(){
		return "EnviarLoteRpsEnvio";
	}
	@Override
	protected void buildCpfCNPJ(Element lote){
		prestador = Util.addXMLElement(lote,fixElementName(lote,"Prestador"));
		Element cpfCnpj = Util.addXMLElement(prestador,fixElementName(lote,"CpfCnpj"));
		setElementAttributes(cpfCnpj);
		Element cnpj = Util.addXMLElement(cpfCnpj,fixElementName(cpfCnpj,"Cnpj"),getCNPJ());
		setElementAttributes(cnpj);
	}
	@Override
	protected void buildInscricaoMunicipal(Element lote){
		// A null or empty registration omits the element instead of writing an empty tag.
		if(!StrUtils.isNullOrEmpty(getInscricaoMunicipal())) {
			Element insc = Util.addXMLElement(prestador, fixElementName(lote, "InscricaoMunicipal"), getInscricaoMunicipal());
			setElementAttributes(insc);
		}
	}
	@Override
	protected String getLoteRpsTagName() {
		return "EnviarLoteRpsEnvio";
	}
	@Override
    protected String getXML(boolean assinarRPS,boolean assinarLote) throws Exception {
    	// The assinarLote argument is ignored, so the batch XML is always requested signed.
    	return super.getXML(assinarRPS,true);
	}
	@Override
	public RPSABRASF novoRPS(int numero, String serie, int tipo) {
		// incRPS runs before getRpsCount is read, so the index passed to the new RPS reflects this
		// call's update.
		incRPS();
		RPSISSnet2 rps = new RPSISSnet2(this,numero, serie, tipo,getRpsCount());
		getRPSs().add(rps);
		return rps;
	}
}
