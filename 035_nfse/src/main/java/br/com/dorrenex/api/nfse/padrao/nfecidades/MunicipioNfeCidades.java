/*
 * Adapts the ABRASF 2 municipality to the NFE-CIDADES service, which uses data version 2.01 and
 * the ABRASF namespace. Each request is built from one template. The operation's Request element
 * name fills #MENSAGEM#, and the escaped payload fills #DADOS#, next to a fixed header that is
 * already entity-escaped. The result fills the envelope's @@BODY@@. The URL depends only on the
 * environment. Cancellation drops the reason, and several overrides just delegate to
 * MunicipioABRASF2.
 */
package br.com.dorrenex.api.nfse.padrao.nfecidades;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MunicipioNfeCidades extends MunicipioABRASF2 {
	private String urlProducao;
	private String urlHomologacao;
	private static final String SOAP_EVELOPE_HB = "<soap:Envelope "
			+ "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soap:Header/><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";
	/**
	 * Already written with entities because it is inserted as text into nfseCabecMsg without being
	 * escaped again. Inside element text, both the literal and the &quot; quotes are valid.
	 */
	private static String CABECALHO_PADRAO = "&lt;cabecalho xmlns=\"http://www.abrasf.org.br/nfse.xsd\" versao=&quot;2.01&quot;&gt;&lt;versaoDados&gt;2.01&lt;/versaoDados&gt;&lt;/cabecalho&gt;";
	/**
	 * #MENSAGEM# appears in both the opening and the closing tag, so both must receive the same
	 * name.
	 */
	private static String REQUISICAO_PADRAO = "<tns:#MENSAGEM# xmlns:tns=\"http://nfse.abrasf.org.br\">\n" +
												"<nfseCabecMsg>" + CABECALHO_PADRAO + "</nfseCabecMsg>\n" +
												"<nfseDadosMsg>#DADOS#</nfseDadosMsg>\n" +
												"</tns:#MENSAGEM#>";
	
	/**
	 * Production comes first here, the reverse of the ModernizacaoPublica constructor.
	 * NfeCidadesFactory passes the values in this order.
	 */
	public MunicipioNfeCidades(int codigoMunicipio, String urlProducao, String urlHomologacao) {
		super(codigoMunicipio);
		this.urlProducao = urlProducao;
		this.urlHomologacao = urlHomologacao;
	}
	
	@Override
	protected String getSoapEnvelop() {
		return SOAP_EVELOPE_HB;
	}
	
	@Override
	public String getURLWebservice(int operation) throws Exception {
		return this.getAmbienteProducao() ? this.urlProducao : this.urlHomologacao;
	}
	
	@Override
	public String getSOAPAction(int operation) {
		// Situation and batch queries both map to ConsultarLoteRps. NFS_CONSULTAR_NFS and unknown
		// operations get an empty action.
		switch (operation) {
			case NFS_ENVIAR_LOTE:
				return "http://nfse.abrasf.org.br/RecepcionarLoteRps";
			case NFS_CONSULTAR_SITUACAO_LOTE:
				return "http://nfse.abrasf.org.br/ConsultarLoteRps";
			case NFS_CONSULTAR_LOTE:
				return "http://nfse.abrasf.org.br/ConsultarLoteRps";
			case NFS_CONSULTAR_NFS_POR_RPS:
				return "http://nfse.abrasf.org.br/ConsultarNfsePorRps";
			case NFS_GERAR_NFSE:
				return "http://nfse.abrasf.org.br/GerarNfse";
			case NFS_ENVIAR_LOTE_SINCRONO:
				return "http://nfse.abrasf.org.br/RecepcionarLoteRpsSincrono";
			case NFS_CANCELAR_NFS:
				return "http://nfse.abrasf.org.br/CancelarNfse";
		}
		return "";
	}

	@Override
	public String prepararMensagem(int operation, String xml) {
		// An operation with no case keeps the empty name, which then fills both tags of the
		// template.
		String requisicao = "";
		switch (operation) {
			case NFS_ENVIAR_LOTE:
				requisicao = "RecepcionarLoteRpsRequest";
				break;
			case NFS_CONSULTAR_SITUACAO_LOTE:
				requisicao = "ConsultarLoteRpsRequest";
				break;
			case NFS_CONSULTAR_NFS:
				requisicao = "ConsultarNfseServicoPrestadoRequest";
				break;
			case NFS_CONSULTAR_LOTE:
				requisicao = "ConsultarLoteRpsRequest";
				break;
			case NFS_CONSULTAR_NFS_POR_RPS:
				requisicao = "ConsultarNfsePorRpsRequest";
				break;
			case NFS_GERAR_NFSE:
				requisicao = "GerarNfseRequest";
				break;
			case NFS_CANCELAR_NFS:
				requisicao = "CancelarNfseRequest";
				break;
			case NFS_ENVIAR_LOTE_SINCRONO:
				requisicao = "RecepcionarLoteRpsSincronoRequest";
		}
		String dados = Util.escapeXMLString(xml);
		// String.replace substitutes every occurrence. For NFS_GERAR_NFSE, this gives
		// tns:GerarNfseRequest as both the opening and the closing tag around header and data.
		return REQUISICAO_PADRAO.replace("#MENSAGEM#", requisicao).replace("#DADOS#", dados);
	}
	
	protected String getResponseText(String soapXML) throws ParserConfigurationException, SAXException, IOException {
		return super.getResponseText(soapXML);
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
	public String getInscricaoMunicipal(String inscricaoMunicipal) {
		return StrUtils.somenteNumeros(inscricaoMunicipal);
	}
	
	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSNfeCidades(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	@Override
	protected String[] getXMLTopNodes() {
		// Lists the response root names handled for this service, including two spellings of the
		// cancel response, CancelarNfseResposta and cancelarnfseresposta.
		return new String[]{"ConsultarLoteRpsResponse", "CompNfse"
				, "CancelarNfseResposta"
				, "ConsultarLoteRpsResposta"
				, "cancelarnfseresposta",
				"recepcionarLoteRpsResponse"
		};
	}
	
	@Override
	public String getIdAttribute(String name) {
		// The Pedido element gets an empty Id value. Other names fall through to the ABRASF 2
		// rule.
		return "Pedido".equals(name) ? "" : super.getIdAttribute(name);
	}
	
	@Override
	protected String getCancelarNFSeXML(X509Cert certificado, String cnpj, String inscricaoMunicipal, String numero, String codigoCancelamento, String motivo) throws Exception {
		// The reason argument is replaced with null, so the caller's motivo never reaches the
		// cancellation XML.
		return super.getCancelarNFSeXML(certificado, cnpj, inscricaoMunicipal, numero, codigoCancelamento, null);
		
	}
	
	@Override
	public String enviarLote(X509Cert certificado, LoteRPS rps) throws Exception {
		return super.enviarLote(certificado, rps);
	}
	
	@Override
	protected int getEndpointIdRecepcionarLoteRps() {
		return 10;
	}
	
	@Override
	public String consultaLoteRPS(X509Cert certificado, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {
		return super.consultaLoteRPS(certificado, cnpj, razaoSocial, inscricaoMunicipal, protocolo);
	}
	
	@Override
	public String consultaSituacaoLoteRPS(X509Cert certificado, String cnpj, String inscricaoMunicipal, String protocolo) throws Exception {
		return super.consultaSituacaoLoteRPS(certificado, cnpj, inscricaoMunicipal, protocolo);
	}
	
	@Override
	public String getXMLEncoding() {
		return "UTF-8";
	}
	
}
