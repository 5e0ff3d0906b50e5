/*
 * Adjusts ABRASF 2 RPS XML for ACTCONV2. It writes no default country code, and it writes the
 * aliquot only when positive, divided by 100. The municipal registration appears only when
 * present, and service municipality names are turned into IBGE codes.
 */
package br.com.dorrenex.api.nfse.padrao.actconv2;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.utils.StrUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RPSActconv2 extends RPSABRASF2 {
	
	public RPSActconv2(LoteRPS loteRPS, int numero, String serie, int tipo, int sequencia) {
		super(loteRPS, numero, serie, tipo, sequencia);
	}
	
	@Override
	protected void addCodigoPaisPadrao(Element parent) { }
	
	@Override
	protected void addAliquota(Element element, double aliquota) {
		if (aliquota > 0) {
			// For example, 5.0 is passed to the base as 0.05, and zero or negative values write
			// nothing.
			super.addAliquota(element, aliquota/100);
		}
	}
	
	@Override
	protected boolean canAddAliquota(double aliquota) {
		return aliquota > 0;
	}
	
	@Override
	protected void buildInscricaoMunicipal(Element parent, LoteRPSABRASF lote) {
		if (!StrUtils.isNullOrEmpty(lote.getInscricaoMunicipal())) {
			Util.addXMLElement(parent, fixElementName(parent, "InscricaoMunicipal"), lote.getInscricaoMunicipal());
		}
	}
	
	@Override
	public void setDadosServico(String codigoServico, String codigoCNAE, String codigoTributacaoMunicipio, 
			String discriminacao, int codigoMunicipio, int codigoMunicipioIncidencia) {
		// A positive incidence code replaces the service municipality. Municipality 123 with
		// incidence 0 passes 123 and 0, while 123 with 456 passes 456 for both.
		super.setDadosServico(codigoServico, codigoCNAE, codigoTributacaoMunicipio, 
				discriminacao, codigoMunicipioIncidencia > 0 ? codigoMunicipioIncidencia : codigoMunicipio, codigoMunicipioIncidencia);
	}
	
	@Override
	public void setEnderecoPrestacao(String tipoLogradouro, String logradouro, String numero, String complemento, 
			String bairro, String cep, String municipio, String uf, String pais) {
		
		// A value containing non-digits, such as a city name, is replaced by the IBGE code looked
		// up with uf. If the lookup returns null, the text is kept as given.
		if (!StrUtils.isNullOrEmpty(municipio) && !"0".equals(municipio)) {
			//Fixa o Código IBGE
			String soNum = StrUtils.somenteNumeros(municipio);
			if (soNum != null && !soNum.equals(municipio)) {
				String codIBGE = Municipio.getCodIBGE(municipio, uf);
				if (codIBGE != null) municipio = codIBGE;
			}
		}
		// CodigoMunicipio is overwritten when present, but MunicipioIncidencia is added only when
		// missing, so an existing incidence value is kept.
		Node nodeMunicipio = Util.getChildElement(Servico, "CodigoMunicipio");
		if (nodeMunicipio == null) {
			Util.setXMLElement(Servico, "CodigoMunicipio", municipio);
		} else {
			nodeMunicipio.setTextContent(municipio);
		}
		if ((nodeMunicipio = Util.getChildElement(Servico, "MunicipioIncidencia")) == null) {
			Util.addXMLElement(Servico, fixElementName(Servico, "MunicipioIncidencia"), municipio);
		}
	}
	
}
