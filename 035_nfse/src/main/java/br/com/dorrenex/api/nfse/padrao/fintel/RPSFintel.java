/*
 * ABRASF 2 RPS variant that omits the default country code, writes rates only when positive, sends
 * the incidence municipality as the service municipality when one is given, and turns a
 * service-location municipality given by name into its IBGE code before writing it into the
 * Servico element.
 */
package br.com.dorrenex.api.nfse.padrao.fintel;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.utils.StrUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RPSFintel extends RPSABRASF2 {
	public RPSFintel(final LoteRPS lote, int numero, String serie, int tipo, int sequencia) {
		super(lote, numero, serie, tipo, sequencia);		
	}
	
	/**
	 * Left empty so no default country code is added.
	 */
	@Override
	protected void addCodigoPaisPadrao(Element servico) {
	
	}

	@Override
	protected void addAliquota(Element valores, double vlAliquota) {
		// Zero or negative rates are left out of the values element.
		if (vlAliquota > 0) super.addAliquota(valores, vlAliquota);
	}

	@Override
	protected boolean canAddAliquota(double aliquota) {
		return aliquota > 0;
	}

	@Override
	public void setDadosServico(String itemListaServico, String cnae, String codigoTributacaoMunicipio, String discriminacao,
			int codigoMunicipio, int codigoMunicipioIncidencia) {
		// A positive codigoMunicipioIncidencia replaces codigoMunicipio. For example, 7 and
		// 100 pass 7.
		super.setDadosServico(itemListaServico, cnae, codigoTributacaoMunicipio, discriminacao, codigoMunicipioIncidencia > 0 ? codigoMunicipioIncidencia : codigoMunicipio, codigoMunicipioIncidencia);
	}

	@Override
	public void setEnderecoPrestacao(String endPrestServico_tipoLogradouro, String endPrestServico_logradouro,
			String endPrestServico_numeroEndereco, String endPrestServico_complementoEndereco,
			String endPrestServico_bairro, String endPrestServico_cep, String endPrestServico_municipio,
			String endPrestServico_siglaUF, String endPrestServico_codigoPais) {
		// Empty or "0" municipalities are written as given; a value with any non-digit is treated
		// as a name and looked up with the UF, keeping the text unchanged when the lookup returns
		// null.
		if (!StrUtils.isNullOrEmpty(endPrestServico_municipio) && !"0".equals(endPrestServico_municipio)) {
			String codigo = StrUtils.somenteNumeros(endPrestServico_municipio);
					
			if ( codigo != null && !codigo.equals(endPrestServico_municipio) ) {
				// Município informado pelo nome: obter o código IBGE correspondente.
				
				codigo = Municipio.getCodIBGE(endPrestServico_municipio, endPrestServico_siglaUF);
				if ( codigo != null ) endPrestServico_municipio = codigo;
			}
		}
		// CodigoMunicipio is created or overwritten, while MunicipioIncidencia is only added when
		// absent, so an existing incidence value is kept.
		Node element = Util.getChildElement(Servico, "CodigoMunicipio");		
		if (element == null) Util.setXMLElement(Servico, "CodigoMunicipio", endPrestServico_municipio);
		else element.setTextContent(endPrestServico_municipio);
		
		element = Util.getChildElement(Servico, "MunicipioIncidencia");		
		if (element == null) Util.addXMLElement(Servico, fixElementName(Servico, "MunicipioIncidencia"), endPrestServico_municipio);
	}

}
