/*
 * Talks to a GovBR-standard NFS-e web service for one municipality by specialising the ABRASF
 * municipality. It chooses the production or homologation URL by environment and maps each
 * operation code to a SOAP action. It wraps the service XML, escaped, inside the xmlEnvio element
 * of the matching tempuri.org method. The query and cancellation messages are built by string
 * concatenation with an empty header. Batches are built by LoteRPSGovBR, given this class's empty
 * version.
 */
package br.com.dorrenex.api.nfse.padrao.govbr;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MunicipioGovBR extends MunicipioABRASF {

	private String urlProducao;
	private String urlHomolagacao;

	public MunicipioGovBR(int codIBGE, String urlHomolagacao, String urlProducao) {
		super(codIBGE);
		this.urlProducao = urlProducao;
		this.urlHomolagacao = urlHomolagacao;
	}

	@Override
	public String getURLWebservice(int operacao) throws Exception {
		// The operation code does not change the URL; each environment has a single endpoint for
		// all operations.
		return this.getAmbienteProducao() ? this.urlProducao : this.urlHomolagacao;
	}

	@Override
	protected String getSoapEnvelop() {
		// A SOAP 1.1 envelope with an empty Header. @@BODY@@ marks where the message body is
		// placed.
		return "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"+
				"<soapenv:Header/>"+
				"<soapenv:Body>@@BODY@@</soapenv:Body>"+
				"</soapenv:Envelope>";
	}

	@Override
	public String getSOAPAction(int operacao) {
		// Sending a batch and cancelling use the INFSEGeracao contract, while the queries use
		// INFSEConsultas. Any other code yields an empty action.
		switch (operacao) {
		case NFS_ENVIAR_LOTE: return "http://tempuri.org/INFSEGeracao/RecepcionarLoteRps";
		case NFS_CONSULTAR_SITUACAO_LOTE: return "http://tempuri.org/INFSEConsultas/ConsultarSituacaoLoteRps";
		case NFS_CONSULTAR_LOTE: return "http://tempuri.org/INFSEConsultas/ConsultarLoteRps";
		case NFS_CONSULTAR_NFS_POR_RPS: return "http://tempuri.org/INFSEConsultas/ConsultarNfsePorRps";
		case NFS_CONSULTAR_NFS: return "http://tempuri.org/INFSEConsultas/ConsultarNfse";
		case NFS_CANCELAR_NFS: return "http://tempuri.org/INFSEGeracao/CancelarNfse";
		default: return "";
		}
	}

	@Override
	public String prepararMensagem(int operacao, String xmlLote) {
		// Each wrapper escapes xmlLote with Util.escapeXMLString, so the inner XML travels as text
		// content of xmlEnvio rather than as child elements. All five wrappers are built on every
		// call, and only one is returned.
		String envRecepcionarLoteRPS = "<RecepcionarLoteRps xmlns=\"http://tempuri.org/\">" +
				"<xmlEnvio>"+Util.escapeXMLString(xmlLote)+"</xmlEnvio>" +
		 "</RecepcionarLoteRps>";
		
		String envConsultarSituacaoLoteRps = "<ConsultarSituacaoLoteRps xmlns=\"http://tempuri.org/\">" +
				"<xmlEnvio>"+Util.escapeXMLString(xmlLote)+"</xmlEnvio>" +
		 "</ConsultarSituacaoLoteRps>";

		String envConsultarLoteRps = "<ConsultarLoteRps xmlns=\"http://tempuri.org/\">" +
				"<xmlEnvio>"+Util.escapeXMLString(xmlLote)+"</xmlEnvio>" +
		 "</ConsultarLoteRps>";
		
		String envCancelarNfse = "<CancelarNfse xmlns=\"http://tempuri.org/\">"+
				"<xmlEnvio>"+Util.escapeXMLString(xmlLote)+"</xmlEnvio>"+
				"</CancelarNfse>";

		String envConsultarNfsePorRps = "<ConsultarNfsePorRps xmlns=\"http://tempuri.org/\">"+
				"<xmlEnvio>"+Util.escapeXMLString(xmlLote)+"</xmlEnvio>"+
				"</ConsultarNfsePorRps>";

		String xml = "";
		switch (operacao) {
		case NFS_ENVIAR_LOTE: xml = envRecepcionarLoteRPS; break;
		case NFS_CONSULTAR_LOTE: xml = envConsultarLoteRps; break;
		case NFS_CONSULTAR_SITUACAO_LOTE: xml = envConsultarSituacaoLoteRps; break;
		case NFS_CONSULTAR_NFS_POR_RPS: xml = envConsultarNfsePorRps; break;
		case NFS_CANCELAR_NFS: xml = envCancelarNfse; break;
		// This case has no body, so control leaves the switch with xml still empty. The same empty
		// result comes back for any unknown code.
		case NFS_CONSULTAR_NFS:
		}
		return xml;
	}

	@Override
	public String getVersaoDados() {
		// newLoteRPS passes this empty value to LoteRPSGovBR. That batch then omits the versao
		// attribute and writes an empty lot Id.
		return "";
	}

	@Override
	public String getLoteIdAttribute() {
		return "";
	}
	
	@Override
	protected String getXMLHeader() {
		// Returning empty means the query and cancel messages start directly at their root
		// element, with no XML declaration.
		return "";
	}

	@Override
	public String getABRASFNS() {
		// The namespace matches the tempuri.org namespace used in the SOAP wrappers and actions.
		return "http://tempuri.org/";
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSGovBR(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote, getVersaoDados());
	}

	@Override
	public String getXMLconsultaSituacaoLoteRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, String numeroLoteRps) throws Exception {
		// The provider is identified by CNPJ and municipal registration. numeroLoteRps is written
		// into Protocolo.
		String xml =
				getXMLHeader()+
						"<ConsultarSituacaoLoteRpsEnvio>"+
						"<Prestador>"+
						"<Cnpj>"+cnpj+"</Cnpj>"+
						"<InscricaoMunicipal>"+inscricaoMunicipal+"</InscricaoMunicipal>"+
						"</Prestador>"+
						"<Protocolo>"+numeroLoteRps+"</Protocolo>"+
						"</ConsultarSituacaoLoteRpsEnvio>";
		return xml;
	}
	
	@Override
	public String getXMLconsultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal, String numeroLoteRps) throws Exception {
		String xml =
				getXMLHeader()+
						"<ConsultarLoteRpsEnvio>"+
						"<Prestador>"+
						"<Cnpj>"+cnpj+"</Cnpj>"+
						"<InscricaoMunicipal>"+inscricaoMunicipal+"</InscricaoMunicipal>"+
						"</Prestador>"+
						"<Protocolo>"+numeroLoteRps+"</Protocolo>"+
						"</ConsultarLoteRpsEnvio>";
		return xml;
	}

	@Override
	protected String getXMLconsultaRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, int numero, String serie, int tipo) throws Exception {
		// Identifies the RPS by number, series and type. For example, 15, "A", 1 yields Numero 15,
		// Serie A and Tipo 1.
		String xml =
				getXMLHeader()+
						"<ConsultarNfseRpsEnvio>"+
						"<IdentificacaoRps>"+
						"<Numero>"+numero+"</Numero>"+
						"<Serie>"+serie+"</Serie>"+
						"<Tipo>"+tipo+"</Tipo>"+
						"</IdentificacaoRps>"+
						"<Prestador>"+
						"<Cnpj>"+cnpj+"</Cnpj>"+
						"<InscricaoMunicipal>"+inscricaoMunicipal+"</InscricaoMunicipal>"+
						"</Prestador>"+
						"</ConsultarNfseRpsEnvio>";
		return xml;
	}

	@Override
	protected String getCancelarNFSeXML(X509Cert cert, String cnpj, String inscricaoMunicipal, String numeroNFSe, String codigoCancelamento, String motivo) throws Exception {
		// The cancel request carries the NFS-e number, provider CNPJ and registration, and this
		// municipality's IBGE code from getCodIBGE.
		String xml =
				getXMLHeader()+
						"<CancelarNfseEnvio>"+
						"<Pedido>"+
						"<InfPedidoCancelamento>"+
						"<IdentificacaoNfse>" +
						"<Numero>"+numeroNFSe+"</Numero>" +
						"<Cnpj>"+cnpj+"</Cnpj>" +
						"<InscricaoMunicipal>"+inscricaoMunicipal+"</InscricaoMunicipal>"+
						"<CodigoMunicipio>"+getCodIBGE()+"</CodigoMunicipio>"+
						"</IdentificacaoNfse>" +
						"<CodigoCancelamento>"+codigoCancelamento+"</CodigoCancelamento>" +
						"</InfPedidoCancelamento>"+
						"</Pedido>"+
						"</CancelarNfseEnvio>";
		return xml;
	}


    @Override
    protected String getResponseText(String response) throws ParserConfigurationException, SAXException, IOException {
        // When the base text begins with "?<", only the first "?" is removed and the rest is
        // trimmed. Pattern.quote is needed because replaceFirst treats its argument as a regex, so
        // "?<Resposta/>" becomes "<Resposta/>".
        String result = super.getResponseText(response);
        if (result.startsWith("?<"))
            result = result.replaceFirst(Pattern.quote("?"), "").trim();
        return result;
    }

}
