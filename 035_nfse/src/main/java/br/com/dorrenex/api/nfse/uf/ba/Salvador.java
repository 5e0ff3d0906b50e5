/*
 * Configures the Salvador municipality for the ABRASF NFS-e client. It picks an endpoint URL per
 * method and environment, supplies the matching SOAP action and a SOAP 1.1 envelope template, and
 * wraps the escaped request XML inside an operation element in the tempuri.org namespace.
 * newLoteRPS returns a SalvadorLoteRPS, whose createRPS builds a SalvadorRPS, so lotes and RPS
 * made through this class follow the Salvador id rules. Signing is turned off for
 * ConsultarLoteRpsEnvio.
 */
package br.com.dorrenex.api.nfse.uf.ba;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * SOAP 1.1
 *
 */
public class Salvador extends MunicipioABRASF {

	public final static int BA_SALVADOR = 2927408;

	public Salvador() {
		super(BA_SALVADOR);
	}

	private final static String SOAP_EVELOPE_HB = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header/><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";

	@Override
	protected String getSoapEnvelop() {
		return SOAP_EVELOPE_HB;

	}

	
	@Override
	public String getURLWebservice(int tipoMetodo) throws Exception {
		// Both branches accept the same five method codes and differ only in host, nfse for
		// production and notahml otherwise. Any other code falls through to the exception, whose
		// message names the code and the environment.
		if (this.getAmbienteProducao()) {
			switch (tipoMetodo) {
			case NFS_ENVIAR_LOTE:
				return "https://nfse.salvador.ba.gov.br/rps/ENVIOLOTERPS/EnvioLoteRPS.svc";
			case NFS_CONSULTAR_SITUACAO_LOTE:
				return "https://nfse.salvador.ba.gov.br/rps/CONSULTASITUACAOLOTERPS/ConsultaSituacaoLoteRPS.svc" ;
			case NFS_CONSULTAR_NFS: 
					return "https://nfse.salvador.ba.gov.br/rps/CONSULTANFSE/ConsultaNfse.svc";
			case NFS_CONSULTAR_LOTE: 
				return "https://nfse.salvador.ba.gov.br/rps/CONSULTALOTERPS/ConsultaLoteRPS.svc";
			case NFS_CONSULTAR_NFS_POR_RPS: 
				return "https://nfse.salvador.ba.gov.br/rps/CONSULTANFSERPS/ConsultaNfseRPS.svc";
			}
		} else {
			switch (tipoMetodo) {
			case NFS_ENVIAR_LOTE:
				return "https://notahml.salvador.ba.gov.br/rps/ENVIOLOTERPS/EnvioLoteRPS.svc";
			case NFS_CONSULTAR_SITUACAO_LOTE:
				return "https://notahml.salvador.ba.gov.br/rps/CONSULTASITUACAOLOTERPS/ConsultaSituacaoLoteRPS.svc" ;
			case NFS_CONSULTAR_NFS: 
				return "https://notahml.salvador.ba.gov.br/rps/CONSULTANFSE/ConsultaNfse.svc";
			case NFS_CONSULTAR_LOTE: 
				return "https://notahml.salvador.ba.gov.br/rps/CONSULTALOTERPS/ConsultaLoteRPS.svc";
			case NFS_CONSULTAR_NFS_POR_RPS: 
				return "https://notahml.salvador.ba.gov.br/rps/CONSULTANFSERPS/ConsultaNfseRPS.svc";
			}
		}
		throw new Exception("Este m\u00e9todo (" + tipoMetodo + ") n\u00e3o \u00e9 suportado, no ambiente de " + (this.getAmbienteProducao() ? "produ\u00e7\u00e3o" : "homologa\u00e7\u00e3o"));
	}

	@Override
	public String getSOAPAction(int tipoMetodo) {
		// Codes not listed here get an empty SOAP action.
		switch (tipoMetodo) {
		case NFS_ENVIAR_LOTE:
			return "\"http://tempuri.org/IEnvioLoteRPS/EnviarLoteRPS\"";
		case NFS_CONSULTAR_SITUACAO_LOTE:
			return "http://tempuri.org/IConsultaSituacaoLoteRPS/ConsultarSituacaoLoteRPS";
		case NFS_CONSULTAR_NFS: 
			return "http://tempuri.org/IConsultaNfse/ConsultarNfse"; 
		case NFS_CONSULTAR_LOTE: 
			return "http://tempuri.org/IConsultaLoteRPS/ConsultarLoteRPS"; 
		case NFS_CONSULTAR_NFS_POR_RPS: 
			return "http://tempuri.org/IConsultaNfseRPS/ConsultarNfseRPS"; 
		default:
			return "";
		}

	}

	@Override
	public String prepararMensagem(int tipoMetodo, String xml) {
		String ret = "";
		// Each supported request is escaped with Util.escapeXMLString and carried as text in
		// loteXML, or in consultaxml for NFS_CONSULTAR_NFS_POR_RPS. NFS_CONSULTAR_NFS and any
		// unlisted code leave ret as "".
		switch (tipoMetodo) {
		case NFS_ENVIAR_LOTE:
			ret = "<EnviarLoteRPS xmlns=\"http://tempuri.org/\"><loteXML>" + Util.escapeXMLString(xml) + "</loteXML></EnviarLoteRPS>";
			break;
		case NFS_CONSULTAR_SITUACAO_LOTE:
			ret = "<ConsultarSituacaoLoteRPS xmlns=\"http://tempuri.org/\"><loteXML>" + Util.escapeXMLString(xml) + "</loteXML></ConsultarSituacaoLoteRPS>";
			break;
		case NFS_CONSULTAR_NFS: 
			 ret = "";	
			break;
		case NFS_CONSULTAR_LOTE: 
			ret = "<ConsultarLoteRPS xmlns=\"http://tempuri.org/\"><loteXML>" + Util.escapeXMLString(xml) + "</loteXML></ConsultarLoteRPS>";
			break;
		case NFS_CONSULTAR_NFS_POR_RPS: 
			ret = "<ConsultarNfseRPS xmlns=\"http://tempuri.org/\"><consultaxml>" + Util.escapeXMLString(xml) + "</consultaxml></ConsultarNfseRPS>";
			break;
		}
		return ret;
	}

	@Override
	protected boolean getAssinarXMLEnvio(String tipo) {
		// Only ConsultarLoteRpsEnvio is sent unsigned. Every other message type follows the
		// inherited decision.
		if ("ConsultarLoteRpsEnvio".equals(tipo)) {
			return false;
		}
		return super.getAssinarXMLEnvio(tipo);
	}


	@Override
	public String getABRASFNS() {
		return "http://www.abrasf.org.br/ABRASF/arquivos/nfse.xsd";
	}


	/**
	 * getVersaoDados and getLoteIdAttribute both return an empty string in place of the inherited
	 * value.
	 */
	@Override
	public String getVersaoDados() {
		return "";
	}


	@Override
	public String getLoteIdAttribute() {
		return "";
	}


    @Override
    protected String getResponseText(String retorno) throws ParserConfigurationException, SAXException, IOException {
        return super.getResponseText(retorno);
    }

	@Override
    public String getInscricaoMunicipal(String value) {
        // The inscrição municipal is passed through StrUtils.somenteNumeros before use.
        return StrUtils.somenteNumeros(value);
    }

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		// The razaoSocial argument is ignored; the lote always gets an empty one.
		return new SalvadorLoteRPS(conector, cnpj, inscricaoMunicipal, numeroLote);
	}



}
