package br.com.dorrenex.api.nfse.uf.pr;

import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Curitiba extends MunicipioABRASF {

	public static final int PR_CURITIBA = 4106902;
	
	private static String REQUISICAO_PADRAO = "<#MENSAGEM# xmlns=\"http://www.e-governeapps2.com.br/\">\n#DADOS#\n</#MENSAGEM#>";

	public Curitiba() {
		super(PR_CURITIBA);
	}
	
	@Override
	public String getIdAttribute() {
		return "Id";
	}
	
	@Override
	public String getURLWebservice(int nTipoMsg) throws Exception {
		if (getAmbienteProducao()) {
			throw new Exception("Método não suportado: (" + nTipoMsg + "), no ambiente de " + ((getAmbienteProducao()) ? "produção" : "homologação"));
		}
		return "http://200.189.192.82/pilotonota_webservice/NfseWs.asmx?WSDL";
	}
	
	@Override
	protected String getResponseText(String p) throws ParserConfigurationException, SAXException, IOException {
    	return fixXML(p);
	}
	
	@Override
	public String prepararMensagem(int nTipoMsg, String sDados) {
		String tipo = "";
		switch (nTipoMsg) {
		case 0:
			tipo = "RecepcionarLoteRps";
			break;
		case 1:
			tipo = "ConsultarSituacaoLoteRps";
			break;
		case 3:
			tipo = "ConsultarNfse";
			break;
		case 4:
			tipo = "ConsultarLoteRps";
			break;
		case 5:
			tipo = "ConsultarNfsePorRps";
			break;
		case 6:
			tipo = "ConsultarNfsePorFaixa";
			break;
		case 7:
			tipo = "GerarNfseRequest";
			break;
		case 8:
			tipo = "CancelarNfse";
			break;
		}
		// sDados goes in unescaped, so it must already be well-formed XML. #MENSAGEM# is replaced
		// first, so a "#MENSAGEM#" inside the data is left as is.
		return REQUISICAO_PADRAO.replace("#MENSAGEM#", tipo).replace("#DADOS#", sDados);
	}
	
	@Override
	public String getSOAPAction(int nTipoMsg) {
		switch (nTipoMsg) {
		case 0:
			return "http://www.e-governeapps2.com.br/RecepcionarLoteRps";
		case 1:
			return "http://www.e-governeapps2.com.br/ConsultarSituacaoLoteRps";
		case 3:
			return "http://www.e-governeapps2.com.br/ConsultarNfse";
		case 4:
			return "http://www.e-governeapps2.com.br/ConsultarLoteRps";
		case 5:
			return "http://www.e-governeapps2.com.br/ConsultarNfsePorRps";
		case 6:
			return "http://www.e-governeapps2.com.br/ConsultarNfsePorFaixa";
		case 7:
			return "http://www.e-governeapps2.com.br/GerarNfse";
		case 8:
			return "http://www.e-governeapps2.com.br/CancelarNfse";
		}
		return "";
	}
	
	@Override
	public String getVersaoDados() {
		return "";
	}
	
	@Override
	protected String getXMLHeader() {
		return "";
	}
	
	@Override
	public String getABRASFNS() {
		return "http://www.e-governeapps2.com.br/";
	}
	
}
