/*
 * Adapts the ABRASF flow to the Santa Cruz do Sul web service. The constructor reads production
 * and homologation base URLs from parameter configuration and supplies built-in defaults.
 * getURLWebservice then appends a service name for each operation to whichever base the
 * environment flag selects. getSOAPAction and prepararMensagem map the same operation codes to a
 * SOAP action and to a wrapper element whose one child holds the escaped inner XML as text. An
 * operation code with no case here throws at URL lookup but gets empty strings for its action and
 * message.
 */
package br.com.dorrenex.api.nfse.uf.rs;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class SantaCruzDoSul extends MunicipioABRASF {
	
	/**
	 * IBGE municipality code; it goes to the superclass and is the key for reading parameters in
	 * the constructor.
	 */
	public static final int RS_SANTA_CRUZ_DO_SUL = 4316808;
	
	/**
	 * Base URLs set by the constructor. The defaults end with a slash, so the service names in
	 * getURLWebservice are appended with no separator, and a configured value needs that trailing
	 * slash too.
	 */
	private String hmgServer = null;
	private String prdServer = null;
	
	public SantaCruzDoSul() throws XPathExpressionException, IOException, L2Exception {
		super(RS_SANTA_CRUZ_DO_SUL);
		
		// The third argument is the default passed to PadraoFactory.getParamValue for each
		// environment.
		this.prdServer = PadraoFactory.getParamValue(RS_SANTA_CRUZ_DO_SUL, "webservices/producao/url", "http://nfse.santacruz.rs.gov.br/thema-nfse/services/");
		this.hmgServer = PadraoFactory.getParamValue(RS_SANTA_CRUZ_DO_SUL, "webservices/homologacao/url", "http://grphml.santacruz.rs.gov.br/thema-nfse-hml/services/");
	}
	
	@Override
	public String getURLWebservice(int metodo) throws Exception {
		// The environment flag is read on each call, so changing it after construction changes the
		// base that is chosen.
		String url = getAmbienteProducao() ? prdServer : hmgServer;
		
		// The four query operations share one endpoint and differ only in SOAP action and wrapper
		// element. For example, NFS_CONSULTAR_LOTE in homologation gives the homologation base
		// followed by NFSEconsulta.
		switch (metodo) {
		case NFS_ENVIAR_LOTE:
			return url + "NFSEremessa";
		case NFS_CONSULTAR_SITUACAO_LOTE:
		case NFS_CONSULTAR_NFS:
		case NFS_CONSULTAR_LOTE:
		case NFS_CONSULTAR_NFS_POR_RPS:
			return url + "NFSEconsulta";
		case NFS_CANCELAR_NFS:
			return url + "NFSEcancelamento";
		}
		
		// Any operation code without a case above ends here, including range queries and note
		// generation.
		throw new Exception("M\ufffdtodo n\ufffdo suportado: (" + metodo + "), no ambiente de " + (getAmbienteProducao() ? "producao" : "homologacao"));
	}

	@Override
	public String getSOAPAction(int operacao) {
		switch (operacao) {
		case NFS_ENVIAR_LOTE:
			return "urn:recepcionarLoteRps";
		case NFS_CONSULTAR_SITUACAO_LOTE:
			return "urn:consultarSituacaoLoteRps";
		case NFS_CONSULTAR_NFS:
			return "urn:consultarNfse";
		case NFS_CONSULTAR_LOTE:
			return "urn:consultarLoteRps";
		case NFS_CONSULTAR_NFS_POR_RPS:
			return "urn:consultarNfsePorRps";
		case NFS_CANCELAR_NFS:
			return "urn:cancelarNfse";
		}
		
		// Operation codes with no case get an empty action.
		return "";
	}

	@Override
	public String prepararMensagem(int operacao, String mensagem) {
		switch (operacao) {
		case NFS_ENVIAR_LOTE:
			// The inner document is escaped and sent as text inside one parameter element rather
			// than as nested XML. The situation query names that parameter loteXML, while all
			// other operations use xml.
			return "<EnviarLoteRPS xmlns=\"http://server.nfse.thema.inf.br\">" +
					"<xml>" + Util.escapeXMLString(mensagem) + "</xml>" +
					"</EnviarLoteRPS>";
		case NFS_CONSULTAR_SITUACAO_LOTE:
			return "<ConsultarSituacaoLoteRPS xmlns=\"http://server.nfse.thema.inf.br\">" +
					"<loteXML>" + Util.escapeXMLString(mensagem) + "</loteXML>" +
					"</ConsultarSituacaoLoteRPS>";
		case NFS_CONSULTAR_NFS:
			return "<ConsultarNfse xmlns=\"http://server.nfse.thema.inf.br\">" +
					"<xml>" + Util.escapeXMLString(mensagem) + "</xml>" +
					"</ConsultarNfse>";
		case NFS_CONSULTAR_LOTE:
			return "<ConsultarLoteRPS xmlns=\"http://server.nfse.thema.inf.br\">" +
					"<xml>" + Util.escapeXMLString(mensagem) + "</xml>" +
					"</ConsultarLoteRPS>";
		case NFS_CONSULTAR_NFS_POR_RPS:
			return "<ConsultarNfseRPS xmlns=\"http://server.nfse.thema.inf.br\">" +
					"<xml>" + Util.escapeXMLString(mensagem) + "</xml>" +
					"</ConsultarNfseRPS>";
		case NFS_CANCELAR_NFS:
			return "<cancelarNfse xmlns=\"http://server.nfse.thema.inf.br\">" +
					"<xml>" + Util.escapeXMLString(mensagem) + "</xml>" +
					"</cancelarNfse>";
		}
		
		return "";
	}

	@Override
	public String getLoteIdAttribute() {
		return "";
	}

	@Override
	public String getVersaoDados() {
		return "";
	}

	@Override
	public String getSOAPVersion() {
		// Requests to this service are built as SOAP 1.1.
		return "1.1";
	}
}
