/*
 * Municipality base for a family of ABRASF-style services. It keeps one production and one
 * homologation URL, and fixes data version 2.01, the 'Id' lot attribute, the ABRASF namespace,
 * UTF-8 and SOAP 1.2.
 */
package br.com.dorrenex.api.nfse.absmap;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.utils.StrUtils;

public abstract class MunicipioAbsMap extends Municipio {

	private String urlProducao;
	private String urlHomologacao;
	
	public MunicipioAbsMap(int codMunicipio, String urlProducao, String urlHomologacao) {
		this.urlProducao = urlProducao;
		this.urlHomologacao = urlHomologacao;
	}
	
	@Override
	public String getURLWebservice(int operacao) throws Exception {
		if( getAmbienteProducao() ) {
			return urlProducao;
		}
		return urlHomologacao;
	}

	@Override
	public String getVersaoDados() {
		return "2.01";
	}

	@Override
	public String getLoteIdAttribute() {
		return "Id";
	}

	@Override
	public String getABRASFNS() {
		return "http://www.abrasf.org.br/nfse.xsd";
	}

	@Override
	public String getInscricaoMunicipal(String im) {
		return StrUtils.somenteNumeros(im);
	}
	
	@Override
	public String getXMLEncoding() {
		return "UTF-8";
	}

	@Override
	public String getSOAPVersion() {
		return "1.2";
	}

}
