/*
 * Adapts the ABRASF base to municipality 4106902. The message type number picks both the wrapper
 * element placed around the raw XML data and the matching SOAP action, all under one namespace.
 * Only the homologation endpoint exists: in production every URL lookup throws. Responses pass
 * through fixXML before the base class reads them, and the data version and XML header are empty
 * strings.
 */
package br.com.dorrenex.api.nfse.uf.pr;

import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Curitiba extends MunicipioABRASF {

	public static final int PR_CURITIBA = 4106902;
	
	/**
	 * #MENSAGEM# is replaced in both the opening and closing tag, and #DADOS# by the payload,
	 * which is inserted unescaped so it stays child XML.
	 */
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
		// A message type without a case leaves tipo empty, which yields tags with no element name.
		// For NFS_ENVIAR_LOTE and data <X/> the result is <RecepcionarLoteRps xmlns=...>, a line
		// holding <X/>, then the closing tag.
		switch (nTipoMsg) {
		case NFS_ENVIAR_LOTE:
			tipo = "RecepcionarLoteRps";
			break;
		case NFS_CONSULTAR_SITUACAO_LOTE:
			tipo = "ConsultarSituacaoLoteRps";
			break;
		case NFS_CONSULTAR_NFS:
			tipo = "ConsultarNfse";
			break;
		case NFS_CONSULTAR_LOTE:
			tipo = "ConsultarLoteRps";
			break;
		case NFS_CONSULTAR_NFS_POR_RPS:
			tipo = "ConsultarNfsePorRps";
			break;
		case NFS_CONSULTAR_NFS_FAIXA:
			tipo = "ConsultarNfsePorFaixa";
			break;
		case NFS_GERAR_NFSE:
			tipo = "GerarNfseRequest";
			break;
		case NFS_CANCELAR_NFS:
			tipo = "CancelarNfse";
			break;
		}
		return REQUISICAO_PADRAO.replace("#MENSAGEM#", tipo).replace("#DADOS#", sDados);
	}
	
	@Override
	public String getSOAPAction(int nTipoMsg) {
		switch (nTipoMsg) {
		case NFS_ENVIAR_LOTE:
			return "http://www.e-governeapps2.com.br/RecepcionarLoteRps";
		case NFS_CONSULTAR_SITUACAO_LOTE:
			return "http://www.e-governeapps2.com.br/ConsultarSituacaoLoteRps";
		case NFS_CONSULTAR_NFS:
			return "http://www.e-governeapps2.com.br/ConsultarNfse";
		case NFS_CONSULTAR_LOTE:
			return "http://www.e-governeapps2.com.br/ConsultarLoteRps";
		case NFS_CONSULTAR_NFS_POR_RPS:
			return "http://www.e-governeapps2.com.br/ConsultarNfsePorRps";
		case NFS_CONSULTAR_NFS_FAIXA:
			return "http://www.e-governeapps2.com.br/ConsultarNfsePorFaixa";
		case NFS_GERAR_NFSE:
			return "http://www.e-governeapps2.com.br/GerarNfse";
		case NFS_CANCELAR_NFS:
			return "http://www.e-governeapps2.com.br/CancelarNfse";
		}
		// Types not listed above get an empty SOAP action.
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
