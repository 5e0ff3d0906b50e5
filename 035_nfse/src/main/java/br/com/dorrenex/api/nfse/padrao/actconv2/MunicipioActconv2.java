/*
 * Configures an ACTCONV2 municipality on top of the ABRASF 2 base. getAmbienteProducao chooses
 * between the production and homologation URLs and namespaces. Each operation is mapped to a SOAP
 * action and a request wrapper, and cancellation replies are interpreted. The wrappers built by
 * prepararMensagem use the actconv2 prefix, which the envelope from getSoapEnvelop binds to the
 * current environment's namespace. The environment flag is read on every call, so switching it
 * changes every URL, action and namespace returned afterwards.
 */
package br.com.dorrenex.api.nfse.padrao.actconv2;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.nfse.xml.XmlUtils;

import java.util.Date;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MunicipioActconv2 extends MunicipioABRASF2 {
	
	private static final String SOAP_EVELOPE = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:actconv2=\"@@NS@@\"" +
	"><soap:Header/><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";

	private String urlProducao;
	private String urlHomologacao;
	
	public MunicipioActconv2(int codIBGE, String urlHomologacao, String urlProducao, Map<String, Object> parametros) {
		super(codIBGE);
		this.urlProducao = urlProducao;
		this.urlHomologacao = urlHomologacao;
	}
	
	@Override
	protected String getSoapEnvelop() {
		return SOAP_EVELOPE.replace("@@NS@@", getAmbienteProducao() ? "http://nfejf.portalfacil.com.br/nfseserv/webservice/nfse.wsdl"
											: "http://nfejf.portalfacil.com.br/homologacao/webservice/nfse.wsdl");
	}
	
	@Override
	protected boolean isMensagemAlerta(String cCodigo) {
		// Codes starting with A, plus the single code E92, count as alerts: A01 and E92 give true,
		// E91 gives false. A null code throws NullPointerException.
		return (cCodigo.startsWith("A") || "E92".equals(cCodigo));
	}
	
	@Override
	public String getURLWebservice(int operacao) throws Exception {
		// Every operation type uses the same URL; operacao does not affect it.
		if (getAmbienteProducao()) {
			return urlProducao;
		} else return urlHomologacao;
	}
	
	@Override
	public String getXMLconsultaLoteRPS(X509Cert cert, String cnpjContribuinte,
			String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {
		return super.getXMLconsultaLoteRPS(cert, cnpjContribuinte, razaoSocial, inscricaoMunicipal, protocolo);
	}
	
	@Override
	public String getSOAPAction(int operacao) {
		String url = getAmbienteProducao() ? urlProducao : urlHomologacao;
		switch (operacao) {
		case NFS_ENVIAR_LOTE:
		case NFS_GERAR_NFSE:
		case NFS_ENVIAR_LOTE_SINCRONO:
			return "\"" + url + "#RecepcionarLoteRpsSincrono\"";
		case NFS_CONSULTAR_SITUACAO_LOTE:
		case NFS_CONSULTAR_LOTE:
			return "\"" + url + "#ConsultarLoteRps\"";
		case NFS_CONSULTAR_NFS_POR_RPS:
			return "\"" + url + "#ConsultarNfsePorRps\"";
		case NFS_CANCELAR_NFS:
			return "\"" + url + "#CancelarNfse\"";
		}
		return "";
	}

	@Override
	public String prepararMensagem(int operacao, String xml) {
		switch (operacao) {
		case NFS_ENVIAR_LOTE:
		case NFS_GERAR_NFSE:
			return "<actconv2:RecepcionarLoteRpsSincronoRequest><actconv2:nfseCabecMsg></actconv2:nfseCabecMsg>\n<actconv2:nfseDadosMsg>"
			+ "<![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml + "]]></actconv2:nfseDadosMsg></actconv2:RecepcionarLoteRpsSincronoRequest>";
		case NFS_CONSULTAR_SITUACAO_LOTE:
		case NFS_CONSULTAR_LOTE:
			return "<actconv2:ConsultarLoteRpsRequest><actconv2:nfseCabecMsg></actconv2:nfseCabecMsg>\n<actconv2:nfseDadosMsg>"
			+ "<![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml + "]]></actconv2:nfseDadosMsg></actconv2:ConsultarLoteRpsRequest>";
		case NFS_CONSULTAR_NFS_POR_RPS:
			return "<actconv2:ConsultaNfseRps><nfseCabecMsg></nfseCabecMsg>\n<actconv2:nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
			xml + "]]></actconv2:nfseDadosMsg></actconv2:ConsultaNfseRps>";
		case NFS_CANCELAR_NFS:
			return "<actconv2:CancelarNfseRequest>\n<nfseCabecMsg></nfseCabecMsg>\n<actconv2:nfseDadosMsg><![CDATA[" +
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
			xml + "]]></actconv2:nfseDadosMsg>\n</actconv2:CancelarNfseRequest>";
		case NFS_CONSULTAR_NFS:
			return "";
		}
		return "";
	}
	
	@Override
	public String getVersaoDados() {
		return "2.02";
	}
	
	@Override
	public String getLoteIdAttribute() {
		return "";
	}
	
	@Override
	public String getABRASFNS() {
		return getAmbienteProducao() ? "http://nfejf.portalfacil.com.br/nfseserv/schema/nfse_v202.xsd" : "http://nfejf.portalfacil.com.br/homologacao/schema/nfse_v202.xsd";
	}
	
	@Override
	public String getInscricaoMunicipal(String cInscricaoMunicipal) {
		return cInscricaoMunicipal;
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj,
			String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSActconv2(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	@Override
	public String getIdAttribute(String nodeName) {
		// Pedido gets an empty attribute name; any other node name is resolved by the base class.
		if ("Pedido".equals(nodeName)) return "";
		return super.getIdAttribute(nodeName);
	}
	
	@Override
	protected String getCancelarNFSeXML(X509Cert cert, String cnpjContribuinte, String inscricaoMunicipal, String numeroNFSe, String codigoCancelamento, String motivo) throws Exception {
		// The motivo argument is dropped and null is passed in its place, so the base class
		// receives no cancellation reason.
		return super.getCancelarNFSeXML(cert, cnpjContribuinte, inscricaoMunicipal, numeroNFSe, codigoCancelamento, null);
	}
	
	@Override
	protected String[] getXMLTopNodes() {
		String[] result = {"CancelaNfseResponse", "CancelarNfseResposta", "RecepcionarLoteRpsResponse", "ConsultaLoteRpsResponse",
				"ConsultaLoteRpsResult", "CompNfse", "CancelarNfseResposta", "consultarsituacaoloterpsresposta"};
		return result;
	}

	@Override
	protected String processaMensagemRetorno(Map<String, Object> result, NodeList mensagens, int indice) {
		// Both an empty message and a null from the base class come out as null.
		String r = super.processaMensagemRetorno(result, mensagens, indice);
		if ("".equals(r)) return null;
		else return r;
	}
	
	@Override
	protected boolean processarCancelamento(Map<String, Object> result, Document doc) {
		String chave = "";
		
		NodeList nodes = doc.getElementsByTagNameNS("*", "CodigoCancelamento");
		if (nodes.getLength() > 0) {
			result.put("CANCELAMENTO_CODIGO", nodes.item(0).getTextContent());
		} else {
			nodes = doc.getElementsByTagNameNS("*", "MensagemRetorno");
			if (nodes.getLength() > 0) {
				Node n = XmlUtils.getChildNode(nodes.item(0), "Codigo");
				if (n != null) result.put("CANCELAMENTO_CODIGO", n.getTextContent());
				else result.put("CANCELAMENTO_CODIGO", nodes.item(0).getTextContent());
			}
		}
		
		nodes = doc.getElementsByTagNameNS("*", "infConfirmacaoCancelamento");
		if (nodes.getLength() == 0) nodes = doc.getElementsByTagNameNS("*", "InfConfirmacaoCancelamento");
		if (nodes.getLength() == 0) {
			nodes = doc.getElementsByTagNameNS("*", "DataHoraCancelamento");
			if (nodes.getLength() > 0) {
				Date data = getDateTimeValue(nodes.item(0).getTextContent());
				if (null != data) {
					result.put("CANCELAMENTO_DATA_HORA", data);
					result.put("CANCELAMENTO_SUCESSO", true);
				} else {
					// A date that cannot be parsed counts as success only when result already
					// holds E79 under MSG1_CODIGO.
					result.put("CANCELAMENTO_SUCESSO", "E79".equals(result.get("MSG1_CODIGO")));
				}
				return true;
			}
		}
		
		if (nodes.getLength() == 0) nodes = doc.getElementsByTagNameNS("*", "CancelarNfseResposta");
		if (nodes.getLength() > 0) {
			// Sucesso is stored as text here, while the DataHoraCancelamento branch stores a
			// Boolean, so readers of CANCELAMENTO_SUCESSO must handle both types.
			chave = Util.getChildValue(nodes.item(0), "Sucesso");
			result.put("CANCELAMENTO_SUCESSO", chave);
			
			Date d = getDateTimeValue(Util.getChildValue(nodes.item(0), "DataHora"));
			if (d != null) {
				result.put("CANCELAMENTO_DATA_HORA", d);
			}
			return true;
		}
		
		return false;
	}
	
}
