/*
 * Builds each RPS for this standard on top of ABRASF 2. It writes no default country code, and it
 * adds the aliquota and the provider's inscrição only when they are present. It also makes the
 * service municipality follow the incidence city or the service-location city.
 */
package br.com.dorrenex.api.nfse.padrao.abase;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.utils.StrUtils;

import org.w3c.dom.Element;

public class RPSAbase extends RPSABRASF2 {

	public RPSAbase(LoteRPS aLoteRPS, int aNumero, String aSerie, int aTipo, int aSequencia) {
		super(aLoteRPS, aNumero, aSerie, aTipo, aSequencia);
	}
	
	/**
	 * A no-op override, so the parent writes nothing here.
	 */
	protected void addCodigoPaisPadrao(Element docRef) {
	}
	/**
	 * Rates of zero or below are skipped: 0.0 writes nothing, while 2.5 goes to the parent.
	 */
	protected void addAliquota(Element docRef, double aliquota) {
		if (aliquota > 0.0) {
			super.addAliquota(docRef, aliquota);
		}
	}
	
	protected boolean canAddAliquota(double aAliquota) {
		return aAliquota > 0;
	}
	
	/**
	 * A null or empty inscrição omits the element instead of writing an empty tag.
	 */
	protected void buildInscricaoMunicipal(Element docRef, LoteRPSABRASF lote) {
		if (!StrUtils.isNullOrEmpty(lote.getInscricaoMunicipal())) {
			Util.addXMLElement(docRef, fixElementName(docRef, "InscricaoMunicipal"), lote.getInscricaoMunicipal());
		}
	}
	
	/**
	 * A positive codigoMunicipioIncidencia takes the place of codigoMunicipio.
	 */
	public void setDadosServico(String itemListaServico, String codigoCnae, String codigoTributacaoMunicipio, String discriminacao, int codigoMunicipio, int codigoMunicipioIncidencia) {
		MunicipioAbase municipio = (MunicipioAbase) getLoteRPS().getConector().getMunicipio();
		
		// For example, (3550308, 0) sends 3550308 and 0, while (3550308, 3304557) sends 3304557 as
		// both codes.
		super.setDadosServico(itemListaServico, codigoCnae, codigoTributacaoMunicipio, discriminacao,
				codigoMunicipioIncidencia > 0? codigoMunicipioIncidencia: codigoMunicipio, codigoMunicipioIncidencia);
	}
	
	public void setEnderecoPrestacao(String tipoLogradouro, String logradouro, String numero, String complemento, String bairro, String cep, String codigoCidade, String siglaUF, String codigoPais) {
		// When StrUtils.somenteNumeros changes the code, the code is looked up through
		// Municipio.getCodIBGE with siglaUF. An empty code, "0", an all-digit code or an
		// unresolved lookup is used exactly as given.
		if (!StrUtils.isNullOrEmpty(codigoCidade) && !"0".equals(codigoCidade)) {
			String apenasNumeros = StrUtils.somenteNumeros(codigoCidade);
			if (apenasNumeros != null && !apenasNumeros.equals(codigoCidade)) {
				String codIBGE = Municipio.getCodIBGE(codigoCidade, siglaUF);
				if (codIBGE != null) {
					codigoCidade = codIBGE;
				}
			}
		}
		
		// CodigoMunicipio in Servico is overwritten. MunicipioIncidencia is added with the same
		// city only when absent, so an existing one is kept.
		Util.getChildElement(Servico, "CodigoMunicipio").setTextContent(codigoCidade);
		if (Util.getChildElement(Servico, "MunicipioIncidencia") == null) {
			Util.addXMLElement(Servico, fixElementName(Servico, "MunicipioIncidencia"), codigoCidade);
		}
	}
}
