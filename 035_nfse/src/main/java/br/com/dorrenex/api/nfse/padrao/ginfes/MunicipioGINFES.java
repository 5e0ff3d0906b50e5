/*
 * Configures and talks to the GINFES NFS-e web service for one municipality, on top of the ABRASF
 * behaviour. The constructor resolves the endpoint URLs and namespaces in order: from the
 * arguments, then from the GINFES entry in the municipality XML via getWebServiceConfig, then from
 * hard-coded defaults. Each request method builds its request XML, signs it at a chosen element,
 * and wraps it with prepararMensagem. prepararMensagem fills a SOAP body template whose message
 * name and header depend on the operation. The result is sent through cert.callService with the
 * URL and SOAP action for that same operation. On the way back, fixXML wraps the returned payload
 * in CDATA and getResponseText unescapes it when needed.
 */
package br.com.dorrenex.api.nfse.padrao.ginfes;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.SAXException;

public class MunicipioGINFES extends MunicipioABRASF {
	/**
	 * XML header document sent, escaped, as arg0 in the two-argument requests.
	 */
	protected static String CABECALHO_PADRAO = "<GINFEScab:cabecalho xmlns:GINFEScab=\"http://www.ginfes.com.br/cabecalho_v03.xsd\" versao=\"3\"><versaoDados xmlns=\"\">3</versaoDados></GINFEScab:cabecalho>";
	/**
	 * Single-argument body. #MENSAGEM#, #NS# and #DADOS# are replaced in prepararMensagem.
	 */
	protected static String REQUISICAO_PADRAO1ARG = "<GINFES:#MENSAGEM# xmlns:GINFES=\"#NS#\"><arg0>#DADOS#</arg0></GINFES:#MENSAGEM#>";
	/**
	 * Two-argument body. arg0 carries the escaped header and arg1 the escaped request data.
	 */
	protected static String REQUISICAO_PADRAO2ARG = "<nfSA:#MENSAGEM# xmlns:nfSA=\"#NS#\"><arg0>#HEADER#</arg0><arg1>#DADOS#</arg1></nfSA:#MENSAGEM#>";
	private String ambHomologacao;
	private String ambProducao;
	/**
	 * Namespaces are read only from configuration. The environment picks one of them in
	 * prepararMensagem.
	 */
	protected String nsProducao;
	protected String nsHomologacao;
	
	public MunicipioGINFES(int codigoIBGE, String ambHomologacao, String ambProducao) {
		super(codigoIBGE);
		// A null argument triggers a configuration lookup, and that lookup returns an empty string
		// when nothing matches.
		if (ambHomologacao == null)
			ambHomologacao = getWebServiceConfig(codigoIBGE, "url/homologacao");
		
		if (ambProducao == null)
			ambProducao = getWebServiceConfig(codigoIBGE, "url/producao");
		
		// Both null and empty fall back to the public GINFES endpoints.
		this.ambHomologacao = ((ambHomologacao == null || ambHomologacao.equals(""))?"https://homologacao.ginfes.com.br/ServiceGinfesImpl?wsdl":ambHomologacao);
		this.ambProducao = ((ambProducao == null || ambProducao.equals(""))?"https://producao.ginfes.com.br/ServiceGinfesImpl?wsdl":ambProducao);
		
		nsProducao = getWebServiceConfig(codigoIBGE, "namespace/producao");
		nsHomologacao = getWebServiceConfig(codigoIBGE, "namespace/homologacao");

		if (nsProducao == null || nsProducao.equals("")) {
			nsProducao = "http://producao.ginfes.com.br";
		}
		if (nsHomologacao == null || nsHomologacao.equals("")) {
			nsHomologacao = "http://homologacao.ginfes.com.br";
		}
	}

	@Override
	public String getURLWebservice(@SuppressWarnings("unused") int operacao) throws Exception {
		// Every operation goes to the same URL. Only the environment changes it.
		if (getAmbienteProducao())
			return ambProducao;
		else
			return ambHomologacao;
	}
	
	@Override
	public String prepararMensagem(int operacao, String dados) {
		String mensagem = "";
		String namespace = "";
		// Only the cancel operation and the operations with an empty message name keep this
		// one-argument default.
		String requisicao = REQUISICAO_PADRAO1ARG;
		
		switch (operacao) {
			case NFS_ENVIAR_LOTE:
				mensagem = "RecepcionarLoteRpsV3";
				
				// A per-municipality template under "messagens/" can replace the standard
				// two-argument body.
				requisicao = getMensagemPadrao(mensagem, REQUISICAO_PADRAO2ARG);
				
				// The XML declaration and the header are escaped because they travel as text
				// content inside arg0.
				requisicao = requisicao.replace("#HEADER#", Util.escapeXMLString(getXMLHeader()+CABECALHO_PADRAO));
				
				break;
			case NFS_CONSULTAR_SITUACAO_LOTE:
				mensagem = "ConsultarSituacaoLoteRpsV3";
				namespace = "http://www.ginfes.com.br/servico_consultar_situacao_lote_rps_envio_v03.xsd";
				requisicao = getMensagemPadrao(mensagem, REQUISICAO_PADRAO2ARG);
				requisicao = requisicao.replace("#HEADER#", Util.escapeXMLString(getXMLHeader()+CABECALHO_PADRAO));
				
				break;
			case NFS_CONSULTAR_NFS:
				mensagem = "ConsultarNfseV3";
				namespace = "http://www.ginfes.com.br/servico_consultar_nfse_envio_v03.xsd";
				
				requisicao = getMensagemPadrao(mensagem, REQUISICAO_PADRAO2ARG);
				requisicao = requisicao.replace("#HEADER#", Util.escapeXMLString(getXMLHeader()+CABECALHO_PADRAO));

				
				break;
			case NFS_CONSULTAR_LOTE:
				mensagem = "ConsultarLoteRpsV3";
				namespace = "http://www.ginfes.com.br/servico_consultar_lote_rps_envio_v03.xsd";
				
				requisicao = getMensagemPadrao(mensagem, REQUISICAO_PADRAO2ARG);
				requisicao = requisicao.replace("#HEADER#", Util.escapeXMLString(getXMLHeader()+CABECALHO_PADRAO));
				
				break;
			case NFS_CONSULTAR_NFS_POR_RPS:
				mensagem = "ConsultarNfsePorRpsV3";
				namespace = "http://www.ginfes.com.br/servico_consultar_nfse_rps_envio_v03.xsd";
				
				requisicao = getMensagemPadrao(mensagem, REQUISICAO_PADRAO2ARG);
				requisicao = requisicao.replace("#HEADER#", Util.escapeXMLString(getXMLHeader()+CABECALHO_PADRAO));
				
				break;
			
		    // These two leave mensagem empty and keep the one-argument default template, with no
		    // configuration lookup.
		    case NFS_CONSULTAR_NFS_FAIXA:
		    	mensagem = "";
		    	break;
			case NFS_GERAR_NFSE:
		    	mensagem = "";
		        break;
			case NFS_CANCELAR_NFS:
				mensagem = "CancelarNfse";
				namespace = "http://www.ginfes.com.br/servico_cancelar_nfse_envio";
				
				// Cancellation sends only the data argument, with no header, unless configuration
				// supplies another template.
				requisicao = getMensagemPadrao(mensagem, requisicao);

				break;
		}
		
		// #DADOS# is replaced last, so text inside the escaped request data can never be altered
		// by the other placeholder substitutions.
		requisicao = requisicao.replace("#NS#", getAmbienteProducao()?nsProducao:nsHomologacao);
		requisicao = requisicao.replace("#MENSAGEM#", mensagem);
		requisicao = requisicao.replace("#DADOS#", Util.escapeXMLString(dados));
		
		return requisicao;
	}
	
	protected String getMensagemPadrao(String mensagem, String padrao) {
		// For example, "ConsultarNfseV3" is looked up at webservices/messagens/ConsultarNfseV3. A
		// null or empty value keeps the given template.
		String msg = getWebServiceConfig(getCodIBGE(), "messagens/"+mensagem);
		if (msg != null && !"".equals(msg))
			return msg;
		else
			return padrao;
	}

	@Override
	public String getVersaoDados() {
		return "";
	}
	
	@Override
	public String getSOAPAction(int operacao) {
		// Stays empty for the range query, NFS-e generation and any operation not listed.
		String action = "";
		
		switch (operacao) {
			case NFS_ENVIAR_LOTE:
				action = "ServiceGinfesImpl_RecepcionarLoteRpsV3";  				
				break;
			case NFS_CONSULTAR_SITUACAO_LOTE:				
				action = "ServiceGinfesImpl_ConsultarSituacaoLoteRpsV3";  
				break;
			case NFS_CONSULTAR_NFS:
				action = "ServiceGinfesImpl_ConsultarNfseV3";
				break;
			case NFS_CONSULTAR_LOTE:
				action = "ServiceGinfesImpl_ConsultarLoteRpsV3";
				break;
			case NFS_CONSULTAR_NFS_POR_RPS:
				action = "ServiceGinfesImpl_ConsultarNfsePorRpsV3";
				break;
		    case NFS_CONSULTAR_NFS_FAIXA:
		    	break;
			case NFS_GERAR_NFSE:
		        break;
			case NFS_CANCELAR_NFS:
				action = "ServiceGinfesImpl_CancelarNfseV3";
		}
		
		return action;
	}
	
	@Override
	protected String getResponseText(String response) throws ParserConfigurationException, SAXException, IOException {
		// A text that starts as a batch-submission request is returned as is, without going
		// through the parent's parsing.
		if (response.startsWith("<EnviarLoteRpsEnvio "))
			return response;
		
		String responseText = super.getResponseText(response);
		// Text that already contains '<' is treated as markup and returned unchanged. Otherwise it
		// is unescaped, so "&lt;Resposta&gt;" becomes markup.
		return ((responseText.indexOf("<") != -1)?responseText:Util.unescapeXMLString(responseText));
	}
	
	@Override
	public String cancelarNFSe(X509Cert cert, String cnpj, String inscricaoMunicipal, String numeroNFSe, String codigoVerificacao, @SuppressWarnings("unused") String motivo) throws Exception{
		// The cancellation XML carries only the CNPJ, the municipal registration and the NFS-e
		// number, and it is signed at NumeroNfse.
		String xml = signXML(cert, getCancelarNFSeXML(cnpj, inscricaoMunicipal, numeroNFSe, codigoVerificacao), "NumeroNfse");
		
		return cert.callService(getURLWebservice(NFS_CANCELAR_NFS), "",
				prepararMensagem(NFS_CANCELAR_NFS, xml), getXMLEncoding(), 
				getSOAPVersion(), getSOAPAction(NFS_CANCELAR_NFS));
	}
	
	protected String getCancelarNFSeXML(String cnpj, String inscricaoMunicipal, String numeroNFSe, @SuppressWarnings("unused") String codigoVerificacao) throws Exception {
		// Starts with its own UTF-8 declaration instead of using getXMLHeader.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
				"<CancelarNfseEnvio xmlns=\"http://www.ginfes.com.br/servico_cancelar_nfse_envio\" xmlns:tipos=\"http://www.ginfes.com.br/tipos\">" +
					"<Prestador>"+
						"<tipos:Cnpj>"+cnpj+"</tipos:Cnpj>"+
						"<tipos:InscricaoMunicipal>"+inscricaoMunicipal+"</tipos:InscricaoMunicipal>"+
					"</Prestador>"+						
					"<NumeroNfse>"+numeroNFSe+"</NumeroNfse>"+
				"</CancelarNfseEnvio>";
	}
	
	@Override
	protected String getXMLHeader() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	}
	
	@Override
	protected boolean getAssinarPedidoCancelamento() {
		return false;
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, @SuppressWarnings("unused") String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		// The company name is dropped, because LoteRPSGINFES takes none.
		return new LoteRPSGINFES(conector, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	@Override
	public String getABRASFNS() {
		return "http://www.ginfes.com.br/servico_enviar_lote_rps_envio_v03.xsd";
	}
	
	@Override
	public String getIdAttribute() {
		// LoteRPSGINFES uses this name for the batch-number attribute on LoteRps.
		return "Id";
	}
	
	@Override
	protected String signXML(X509Cert cert, String xml, String tag) throws Exception {
		// Every signature in this class uses the municipality's encoding, with false as the last
		// argument.
		return cert.signXML(xml, getXMLEncoding(), tag, false);
	}
	
	@Override
	public String consultaLoteRPS(X509Cert cert, String cnpj, @SuppressWarnings("unused") String razaoSocial, String inscricaoMunicipal,
			String protocolo) throws Exception {
		String pedido = getXMLHeader()+
				"<ConsultarLoteRpsEnvio xmlns=\"http://www.ginfes.com.br/servico_consultar_lote_rps_envio_v03.xsd\" xmlns:tipos=\"http://www.ginfes.com.br/tipos_v03.xsd\">"+
					"<Prestador>"+
						"<tipos:Cnpj>"+cnpj+"</tipos:Cnpj>"+
						"<tipos:InscricaoMunicipal>"+inscricaoMunicipal+"</tipos:InscricaoMunicipal>"+
					"</Prestador>"+
					"<Protocolo>"+protocolo+"</Protocolo>"+
				"</ConsultarLoteRpsEnvio>";
		
		
		// Signed at the Protocolo element. The query-by-RPS request below is signed at Prestador
		// instead.
		pedido = signXML(cert, pedido, "Protocolo");
		
		
		return cert.callService(getURLWebservice(NFS_CONSULTAR_LOTE), "", prepararMensagem(NFS_CONSULTAR_LOTE, pedido), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_LOTE));
	}
	
	@Override
	public String consultaSituacaoLoteRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, String protocolo) throws Exception {
		String pedido = getXMLHeader()+
				"<ConsultarSituacaoLoteRpsEnvio xmlns=\"http://www.ginfes.com.br/servico_consultar_situacao_lote_rps_envio_v03.xsd\" "+
				" xmlns:tipos=\"http://www.ginfes.com.br/tipos_v03.xsd\">"+
					"<Prestador>"+
						"<tipos:Cnpj>"+cnpj+"</tipos:Cnpj>"+
						"<tipos:InscricaoMunicipal>"+inscricaoMunicipal+"</tipos:InscricaoMunicipal>"+
					"</Prestador>"+
					"<Protocolo>"+protocolo+"</Protocolo>"+
				"</ConsultarSituacaoLoteRpsEnvio>";
		
		pedido = signXML(cert, pedido, "Protocolo");
		
		return cert.callService(getURLWebservice(NFS_CONSULTAR_SITUACAO_LOTE), "", prepararMensagem(NFS_CONSULTAR_SITUACAO_LOTE, pedido), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_SITUACAO_LOTE));
	}

	@Override
	public String consultaRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, int numeroRPS, String serieRPS, int tipoRPS) throws Exception {
		String pedido = getXMLHeader()+
				"<ConsultarNfseRpsEnvio xmlns=\"http://www.ginfes.com.br/servico_consultar_nfse_rps_envio_v03.xsd\" "+ 
				" xmlns:tipos=\"http://www.ginfes.com.br/tipos_v03.xsd\">"+
					"<IdentificacaoRps>"+
						"<tipos:Numero>"+numeroRPS+"</tipos:Numero>"+
						"<tipos:Serie>"+serieRPS+"</tipos:Serie>"+
						"<tipos:Tipo>"+tipoRPS+"</tipos:Tipo>"+
					"</IdentificacaoRps>"+
					"<Prestador>"+
						"<tipos:Cnpj>"+cnpj+"</tipos:Cnpj>"+
						"<tipos:InscricaoMunicipal>"+inscricaoMunicipal+"</tipos:InscricaoMunicipal>"+
					"</Prestador>"+
				"</ConsultarNfseRpsEnvio>";
		
		pedido = signXML(cert, pedido, "Prestador");
		
		return cert.callService(getURLWebservice(NFS_CONSULTAR_NFS_POR_RPS), "", prepararMensagem(NFS_CONSULTAR_NFS_POR_RPS, pedido), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_NFS_POR_RPS));
	}
	
	@Override
	public String fixXML(String response) {
		// The payload inside return is wrapped in CDATA, so the escaped or embedded XML it carries
		// is kept as text when the envelope is parsed. A newline is placed before the closing
		// marker.
		response = response
			.replace("<return>", "<return><![CDATA[")
			.replace("</return>", "\n]]></return>");
		return super.fixXML(response);
	}
	
	@SuppressWarnings("deprecation")
	public static String getWebServiceConfig(int codIBGE, String path) {
		String value = "";
		try {
			// Selects the municipality entry by IBGE code and the GINFES system, then the path
			// under webservices. For example, code 1234567 with "url/producao" reads
			// /municipios/municipio[@codIBGE='1234567' and
			// @sistema='GINFES']/webservices/url/producao. A missing node evaluates to "", and a
			// thrown error also leaves "".
			value = XPathFactory.newInstance().newXPath().compile("/municipios/municipio[@codIBGE='"+codIBGE+"' and @sistema='GINFES']/webservices/"+path).evaluate(Municipio.getXMLMunicipios());
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	@Override
	public String getPadrao() {
		// The same name is used as the sistema filter in getWebServiceConfig.
		return "GINFES";
	}
}
