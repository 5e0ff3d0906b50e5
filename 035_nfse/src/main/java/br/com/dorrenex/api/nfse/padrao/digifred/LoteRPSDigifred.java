/*
 * ABRASF 2 batch for DIGIFRED that changes how the provider's registration number, the CpfCnpj
 * block and the batch Id are built, and creates DIGIFRED RPS objects. The parent's XML build calls
 * these overrides, so each change here alters the generated batch XML.
 */
package br.com.dorrenex.api.nfse.padrao.digifred;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.utils.StrUtils;

import org.w3c.dom.Element;

public class LoteRPSDigifred extends LoteRPSABRASF2  
{
	public LoteRPSDigifred(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception 
	{
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
 
	@Override
	protected void buildInscricaoMunicipal(Element parent) 
	{
		// A null or empty registration number leaves out the InscricaoMunicipal element entirely.
		if(!StrUtils.isNullOrEmpty(getInscricaoMunicipal())) 
		{
			// The element name goes through fixElementName, and setElementAttributes is then
			// applied to the new element.
			setElementAttributes(Util.addXMLElement(parent, fixElementName(parent, "InscricaoMunicipal"), getInscricaoMunicipal()));
		}
	}
	

	@Override
	protected void buildCpfCNPJ(Element parent) 
	{
		// The document is always written as Cnpj inside CpfCnpj, never as Cpf.
		Element el = Util.addXMLElement(parent, "CpfCnpj");
		Util.addXMLElement(el, "Cnpj", getCNPJ());
	}
	
	@Override
	protected String getIdValue(int numeroLote) 
	{
		// Parts are joined with no separator. Example: CNPJ "111", inscricao "22" and numeroLote 3
		// give "Lote111223".
		return "Lote" + getCNPJ() + getInscricaoMunicipal() + String.valueOf(numeroLote);
	}
	
	@Override
	protected RPSABRASF2 createRPS(int numeroRPS, String serieRPS, int tipoRPS , int sequencia) 
	{
		// The batch passes itself as the owner, so each RPS is tied to this batch.
		return new RPSDigifred(this, numeroRPS, serieRPS, tipoRPS, sequencia);
	}
}
