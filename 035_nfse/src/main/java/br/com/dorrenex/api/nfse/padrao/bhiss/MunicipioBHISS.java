/*
 * Supplies BHISS rules on top of the ABRASF municipality base. Service URLs come from
 * configuration for each environment, SOAP actions sit in the ws.bhiss.pbh.gov.br namespace, and
 * request messages are built by filling a template with the operation's message name and the
 * escaped XML. It also sets data version 1.00, does not sign ConsultarLoteRpsEnvio, and treats an
 * E79 return as an already cancelled note. Batches are LoteRPSBHISS, created without the company
 * name.
 */
package br.com.dorrenex.api.nfse.padrao.bhiss;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;
import br.com.dorrenex.api.nfse.xml.XmlUtils;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MunicipioBHISS extends MunicipioABRASF {
	/**
	 * Placeholder for the message element name. It appears in both the opening and closing tags of
	 * REQUISICAO_PADRAO, and replace fills both.
	 */
	private static String MENSAGEM 		= "#MENSAGEM#";
	/**
	 * Placeholder for the escaped request XML. It is replaced last, so text inside the XML is
	 * never scanned for #MENSAGEM#.
	 */
	private static String DADOS			= "#DADOS#";
	
	/**
	 * Here the cabecalho is entity-escaped instead of CDATA-wrapped, so it reaches the service as
	 * text, with version 1.00 matching getVersaoDados.
	 */
	private static String CABECALHO_PADRAO = "" +
		"<nfseCabecMsg>" +
		"&lt;?xml version=&apos;1.0&apos; encoding=&apos;UTF-8&apos;?&gt;&lt;cabecalho xmlns=&quot;http://www.abrasf.org.br/nfse.xsd&quot; versao=&quot;1.00&quot;&gt;&lt;versaoDados&gt;1.00&lt;/versaoDados&gt;&lt;/cabecalho&gt;" + 
		"</nfseCabecMsg>";
	
	/*Envelope inicio*/
	private static final String SOAP_EVELOPE_HB = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header/><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";
	
	/**
	 * Static fields are initialised in textual order, so MENSAGEM, DADOS and CABECALHO_PADRAO must
	 * stay declared above this template.
	 */
	private static String REQUISICAO_PADRAO = "<nsMG:" + MENSAGEM + " xmlns:nsMG=\"http://ws.bhiss.pbh.gov.br\">"
			+ CABECALHO_PADRAO
			+ "<nfseDadosMsg>"
			+ DADOS
			+ "</nfseDadosMsg>"
			+ "</nsMG:" + MENSAGEM + ">";
	
	/**
	 * Both are set once in the constructor from the factory's configuration lookup, and
	 * getURLWebservice picks one according to the environment.
	 */
	private String ambProducaoURL;
	private String ambHomologacaoURL;

	public MunicipioBHISS(int codMunicipio, String ambProducaoURL, String ambHomologacaoURL) {
		super(codMunicipio);
		this.ambProducaoURL = ambProducaoURL;
		this.ambHomologacaoURL = ambHomologacaoURL;
	}

	@Override
	public String getIdAttribute() {
		return "Id";
	}
	
	/**
	 * The operacao argument is ignored; the URL depends only on the environment chosen.
	 */
	@Override
	public String getURLWebservice(int operacao) throws Exception {
		if (getAmbienteProducao()) {
			return this.ambProducaoURL;
		}
		
		return this.ambHomologacaoURL;
	}
	
	protected String getSoapEnvelop() {
		return SOAP_EVELOPE_HB;
	}
	
	/**
	 * The motivo is always replaced by null before delegating.
	 */
	public String cancelarNFSe(X509Cert cert, String cpfCnpj, String inscricaoMunicipal, String numeroNFSe, String codigoCancelamento, String motivo) throws Exception {
		return super.cancelarNFSe(cert, cpfCnpj, inscricaoMunicipal, numeroNFSe, codigoCancelamento, null);
	}
	
	/**
	 * Unlisted operations leave msg empty. For example, NFS_GERAR_NFSE with xml <a/> produces
	 * <nsMG:GerarNfseRequest ...>, then the header, then nfseDadosMsg holding the escaped <a/>,
	 * then the closing tag.
	 */
	public String prepararMensagem(int operacao, String xml) {
		String msg = "";
		switch (operacao) {
			case NFS_ENVIAR_LOTE: msg = "RecepcionarLoteRpsRequest"; break;
			case NFS_CONSULTAR_SITUACAO_LOTE: msg = "ConsultarSituacaoLoteRpsRequest"; break;
			case NFS_CONSULTAR_NFS: msg = "ConsultarNfseRequest"; break;
			case NFS_CONSULTAR_LOTE: msg = "ConsultarLoteRpsRequest"; break;
			case NFS_CONSULTAR_NFS_POR_RPS: msg = "ConsultarNfsePorRpsRequest"; break;
			case NFS_CONSULTAR_NFS_FAIXA: msg = "ConsultarNfsePorFaixaRequest"; break;
			case NFS_GERAR_NFSE: msg = "GerarNfseRequest"; break;
			case NFS_CANCELAR_NFS: msg = "CancelarNfseRequest"; break;
			default : break;
		}
		return REQUISICAO_PADRAO.replace(MENSAGEM, msg).replace(DADOS, Util.escapeXMLString(xml));
	}
	
	/**
	 * Unlisted operations get an empty action. These actions are full URIs in the BHISS namespace,
	 * and the list includes the query by range.
	 */
	public String getSOAPAction(int operacao) {
		switch (operacao) {
			case NFS_ENVIAR_LOTE: return "http://ws.bhiss.pbh.gov.br/RecepcionarLoteRps";
			case NFS_CONSULTAR_SITUACAO_LOTE: return "http://ws.bhiss.pbh.gov.br/ConsultarSituacaoLoteRps";
			case NFS_CONSULTAR_NFS: return "http://ws.bhiss.pbh.gov.br/ConsultarNfse";
			case NFS_CONSULTAR_LOTE: return "http://ws.bhiss.pbh.gov.br/ConsultarLoteRps";
			case NFS_CONSULTAR_NFS_POR_RPS: return "http://ws.bhiss.pbh.gov.br/ConsultarNfsePorRps";
			case NFS_CONSULTAR_NFS_FAIXA: return "http://ws.bhiss.pbh.gov.br/ConsultarNfsePorFaixa";
			case NFS_GERAR_NFSE: return "http://ws.bhiss.pbh.gov.br/GerarNfse";
			case NFS_CANCELAR_NFS: return "http://ws.bhiss.pbh.gov.br/CancelarNfse";
			default : return "";
		}
	}
	
	public String getABRASFNS() {
		return "http://www.abrasf.org.br/nfse.xsd";
	}
	
	@Override
	public String getVersaoDados() {
		return "1.00";
	}
	
	/**
	 * razaoSocial is dropped because LoteRPSBHISS is constructed without it.
	 */
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSBHISS(conector, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected String[] getXMLTopNodes() {
		return new String[] {"CompNfse", "CancelarNfseResposta", "ConsultarSituacaoLoteRpsResposta"};
	}
	
	/**
	 * ConsultarLoteRpsEnvio is sent unsigned, and every other node keeps the base decision.
	 */
	protected boolean getAssinarXMLEnvio(String nomeNo) {
		return "ConsultarLoteRpsEnvio".equals(nomeNo)?false:super.getAssinarXMLEnvio(nomeNo);
	}
	
	/**
	 * Replaces the base handling without calling it. The response counts as a successful
	 * cancellation only when some MensagemRetorno has a Codigo child equal to E79, meaning already
	 * cancelled. In that case the code and success flag are stored. Otherwise false is returned
	 * and mDados is not touched.
	 */
	protected boolean processarCancelamento(Map<String, Object> mDados, Document doc) {
		NodeList listNodes = doc.getElementsByTagNameNS("*", "MensagemRetorno");
		for (int i = 0; i < listNodes.getLength(); i++) {
			Node nodeMessage = listNodes.item(i);
			Node codigo = XmlUtils.getChildNode(nodeMessage, "Codigo");
			if (codigo != null && "E79".equals(codigo.getTextContent())) { //NFSe ja cancelada
				mDados.put("CANCELAMENTO_CODIGO", "E79");
				mDados.put("CANCELAMENTO_SUCESSO", true);
				return true;
			}
		}
		return false;
	}

}
