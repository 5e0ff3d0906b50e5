/*
 * Adapts the ABRASF 2.03 municipality contract to Tinus. Every operation posts to one endpoint
 * under the environment's base URL; the operation code only selects the quoted SOAP action and the
 * wrapper element placed around the data. Requests carry no XML declaration and are embedded in
 * REQUISICAO_PADRAO, which declares the nfse and nfse1 prefixes that the hand-built lote query
 * uses. cancelarNFSe signs its own Pedido and calls the service directly, and situation queries
 * are routed to the lote query.
 */
package br.com.dorrenex.api.nfse.padrao.tinus;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MunicipioTinus extends MunicipioABRASF2 {
	private String urlProducao;
	private String urlHomolagacao;
	/**
	 * Read by both getSOAPAction and prepararMensagem, so the send-batch action and wrapper tag
	 * always agree; true selects the synchronous variant.
	 */
	boolean loteSincrono = true;
	
	public MunicipioTinus(int codigo, String producao, String homologacao) {
		super(codigo);
		
		urlProducao = producao;
		urlHomolagacao = homologacao;
	}

	@Override
	public String getURLWebservice(int metodo) throws Exception {
		String url = getAmbienteProducao() ? urlProducao : urlHomolagacao;
		
		// The method code is ignored: for example, a cancel and a lote query in production both
		// post to urlProducao + "WSNFSE203.Service2.nfseSOAP.cls".
		return url + "WSNFSE203.Service2.nfseSOAP.cls";
	}
	
	@Override
	protected String getSoapEnvelop() {
		return "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header/><soapenv:Body>@@BODY@@</soapenv:Body></soapenv:Envelope>"; 
	}
	

	@Override
	public String getSOAPAction(int metodo) {	
		switch (metodo) {
			case NFS_ENVIAR_LOTE:
				if (loteSincrono) {
					// Actions are returned with their surrounding double quotes included.
					return "\"http://nfse.abrasf.org.br/WSNFSE203.Service2.nfseSOAP.EnviarLoteRpsSincronoEnvio\""; 
				} else            
					return "\"http://nfse.abrasf.org.br/WSNFSE203.Service2.nfseSOAP.EnviarLoteRpsEnvio\"";
													
			case NFS_CONSULTAR_LOTE:
				return "\"http://nfse.abrasf.org.br/WSNFSE203.Service2.nfseSOAP.ConsultarLoteRpsEnvio\"";
			case NFS_CONSULTAR_NFS_POR_RPS:
				return "\"http://nfse.abrasf.org.br/WSNFSE203.Service2.nfseSOAP.ConsultarNfseRpsEnvio\"";
				
			case NFS_CONSULTAR_NFS:
				return "";
			case NFS_CONSULTAR_SITUACAO_LOTE:
				//TODO:
				return "";
			case NFS_GERAR_NFSE:
				return "\"http://nfse.abrasf.org.br/WSNFSE203.Service2.nfseSOAP.GerarNfseEnvio\"";
			case NFS_CANCELAR_NFS:
				return "\"http://nfse.abrasf.org.br/WSNFSE203.Service2.nfseSOAP.CancelarNfseEnvio\"";				
		}
		
		return "";
	}

	/**
	 * Template with three placeholders: #MENSAGEM# names both the outer element and its closing
	 * tag, #NS# sets the default namespace of the data, and #DADOS# is replaced by the data
	 * itself.
	 */
	private static String REQUISICAO_PADRAO ="<nfse:#MENSAGEM# xmlns:nfse=\"http://nfse.abrasf.org.br\" xmlns:nfse1=\"http://www.abrasf.org.br/nfse.xsd\"><nfse:nfseDadosMsg xmlns=\"#NS#\">#DADOS#</nfse:nfseDadosMsg></nfse:#MENSAGEM#>";
	
	private String getDefaultNameSpace() {
		return "http://www.abrasf.org.br/nfse.xsd";
	}
	
	
	@Override
	public String prepararMensagem(int metodo, String xml) {
		String tag = "";
		
		switch (metodo) {
			case NFS_ENVIAR_LOTE:
				tag = loteSincrono ? "EnviarLoteRpsSincronoEnvio" : "EnviarLoteRpsEnvio";
				break;
			case NFS_CONSULTAR_LOTE:
				tag = "ConsultarLoteRpsEnvio";
				break;
			// NFSE queries use the same wrapper as RPS queries, and the situation query uses the
			// same wrapper as the lote query.
			case NFS_CONSULTAR_NFS:
				tag = "ConsultarNfseRpsEnvio";
				break;
			case NFS_CONSULTAR_SITUACAO_LOTE:
				tag = "ConsultarLoteRpsEnvio";
				break;
			case NFS_CONSULTAR_NFS_POR_RPS:
				tag = "ConsultarNfseRpsEnvio";
				break;
			case NFS_GERAR_NFSE:
				tag = "GerarNfseEnvio";
				break;
			case NFS_CANCELAR_NFS:
				tag = "CancelarNfseEnvio";
				break;
		}
		 
		// #DADOS# is replaced last, so placeholder-like text inside the payload is never
		// substituted. The payload goes in as markup, unescaped. replaceAll matches #MENSAGEM#
		// literally because it holds no regex metacharacters.
		return REQUISICAO_PADRAO.replace("#NS#", getDefaultNameSpace()).replaceAll("#MENSAGEM#", tag).replace("#DADOS#", xml);
	}

	@Override
	public String getIdAttribute(String tag) {
		if ("Pedido".equals(tag))
			return ""; //desativa
		else
			return "Id";
	}
 
	@Override
	public String getVersaoDados() {
		return "2.03";
	}
	
	@Override
	public String getLoteIdAttribute() {
		return "Id";
	}

	@Override
	protected String getXMLHeader() {
		// No XML declaration, because the payload is embedded inside the wrapper element, where a
		// declaration cannot appear.
		return "";
	}

	@Override
	public String getABRASFNS() {
		return getDefaultNameSpace();
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSTinus(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected String getResponseText(String xmlStr) throws ParserConfigurationException, SAXException, IOException {
		// Responses are passed on as the raw string, with no inner element extracted.
		return xmlStr;
	}
	
    
	@Override
	public String getXMLEncoding() {
		return "UTF-8";
	}
	
	@Override
	public String consultaSituacaoLoteRPS(Conector conector, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {
		// Situation queries are answered by the lote query with the same arguments.
		return consultaLoteRPS(conector, cnpj, razaoSocial, inscricaoMunicipal, protocolo);
	}
		
	@Override
	public String getXMLconsultaSituacaoLoteRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, String protocolo) throws Exception {
		throw new L2Exception("Não suportado.");		
	}
	
	@Override
	public String getXMLconsultaLoteRPS(
			X509Cert cert, String cnpj, String razaoSocial, 
			String inscricaoMunicipal, String protocolo) 
					throws Exception {
		
		// The elements below carry the nfse1 prefix, which only the wrapper template binds, so
		// this fragment is namespace-complete only after prepararMensagem embeds it.
		boolean assinar = getAssinarXMLEnvio("ConsultarLoteRpsEnvio");
				
		StringBuilder sbXML = new StringBuilder();
		
		sbXML.append(getXMLHeader());		
		// When signing is configured for ConsultarLoteRpsEnvio, Prestador gets id="assinar" and is
		// the element signXML signs.
		sbXML.append("<nfse1:Prestador").append(assinar ?  " id=\"assinar\" " : "").append("><nfse1:CpfCnpj><nfse1:Cnpj>").append(cnpj).append("</nfse1:Cnpj></nfse1:CpfCnpj>");
		if (!StrUtils.isNullOrEmpty(inscricaoMunicipal))
			sbXML.append("<nfse1:InscricaoMunicipal>").append(inscricaoMunicipal).append("</nfse1:InscricaoMunicipal>");
		
		sbXML.append("</nfse1:Prestador>");
		sbXML.append("<nfse1:Protocolo>").append(protocolo).append("</nfse1:Protocolo>");

		String dadosXML = sbXML.toString();
		if (assinar)
			dadosXML = signXML(cert, dadosXML, "Prestador");
		
		return dadosXML;			
	}
	
	@Override
	protected String getCancelarNFSeXML(X509Cert cert, String cnpj, String inscricaoMunicipal, String nota, String codigo, String motivo) throws Exception {
		// Cancellation requests are built by cancelarNFSe below; this hook only throws.
		throw new L2Exception("Não suportador.");		
	}
	
	@Override
	public String cancelarNFSe(X509Cert cert, String cnpj, String inscricaoMunicipal, java.util.Map<String, Object> dados) throws Exception {
		// String.valueOf turns a missing or null entry into the text "null", which then reaches
		// the XML. Only ADN_CHAVE is checked, and its element is omitted when the key is absent.
		String numero = String.valueOf(dados.get("NFSE_NUMERO"));
		String codigo = String.valueOf(dados.get("CANCELAMENTO_CODIGO"));
		
		String adnChave = dados.containsKey("ADN_CHAVE") ?  String.valueOf(dados.get("ADN_CHAVE")) : null;
		String adnCodMotivo = String.valueOf(dados.get("ADN_COD_MOTIVO"));
		String adnMotivo = String.valueOf(dados.get("ADN_MOTIVO"));
		
		// The signed element is InfPedidoCancelamento, whose Id comes from the note number; for
		// example, number 1523 gives Cancelamento_NF1523. The inscription is omitted when null or
		// empty, and only ADNMotivo is escaped.
		String xmlDados = signXML(cert, "<Pedido xmlns=\"http://www.abrasf.org.br/nfse.xsd\" >" + 
				"<InfPedidoCancelamento Id=\"Cancelamento_NF" + numero + "\">" + 
					"<IdentificacaoNfse>" + 
						"<Numero>" + numero + "</Numero>" + 
						"<CpfCnpj><Cnpj>" + cnpj + "</Cnpj></CpfCnpj>" + 
						(inscricaoMunicipal != null && !"".equals(inscricaoMunicipal) ? ("<InscricaoMunicipal>" + inscricaoMunicipal + "</InscricaoMunicipal>") : "") + 
						"<CodigoMunicipio>" + getCodIBGE()  + "</CodigoMunicipio>" + 
					"</IdentificacaoNfse>" + 
					"<CodigoCancelamento>" + codigo + "</CodigoCancelamento>" + 
						(adnChave != null ? "<ADNChave>" + adnChave + "</ADNChave>" : "") + 
						"<ADNCodMotivo>" + adnCodMotivo + "</ADNCodMotivo>" + 
						"<ADNMotivo>" + escaparXML(adnMotivo) + "</ADNMotivo>" +  
						
				"</InfPedidoCancelamento>" + 
			"</Pedido>", "InfPedidoCancelamento");
		
		// The signed Pedido is wrapped in CancelarNfseEnvio and posted with the cancel action and
		// this municipality's envelope, encoding and SOAP version; the service reply is returned.
		return cert.callService(getURLWebservice(NFS_CANCELAR_NFS), getSoapEnvelop(), getSoapHeader(cert), prepararMensagem(NFS_CANCELAR_NFS, xmlDados), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CANCELAR_NFS));
	}

	/**
	 * & is replaced first so the entities added by the later replacements are not escaped again;
	 * quotes are left as they are. Example: a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escaparXML(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}


	@Override
	protected String getXMLconsultaRPS(X509Cert cert, String cnpj, String inscricaoCPFCNPJ, int numero, String serie, int tipo) throws Exception {
		// Builds two sibling elements in the ABRASF namespace, IdentificacaoRps and Prestador,
		// with no wrapper and no signature; the inscription element is written even when its value
		// is empty.
		String inscricaoMunicipal = getInscricaoMunicipal(inscricaoCPFCNPJ);
				
		String dados ="<IdentificacaoRps xmlns=\"http://www.abrasf.org.br/nfse.xsd\">" + 
					  "<Numero>" + numero + "</Numero>" + 
					  "<Serie>" + serie + "</Serie>" + 
					  "<Tipo>" + tipo + "</Tipo>" + 
				"</IdentificacaoRps>" + 
					"<Prestador xmlns=\"http://www.abrasf.org.br/nfse.xsd\">" + 
					  "<CpfCnpj><Cnpj>" + cnpj + "</Cnpj></CpfCnpj>" + 
					  "<InscricaoMunicipal>" + inscricaoMunicipal + "</InscricaoMunicipal>" +
				"</Prestador>";
		
		return dados;
	}
	
	@Override
	protected boolean processarCancelamento(Map<String, Object> out, Document doc) {
		NodeList nNota;
	    // The cancellation code is copied whenever a CodigoCancelamento element exists. The result
	    // element is looked up as Confirmacao, then Cancelamento, then CancelarNfseResult, and the
	    // first match is read.
	    nNota = doc.getElementsByTagNameNS("*", "CodigoCancelamento");
		if (nNota.getLength() > 0) 
			out.put("CANCELAMENTO_CODIGO", nNota.item(0).getTextContent());
		
		
		nNota = doc.getElementsByTagNameNS("*", "Confirmacao");
		if (nNota.getLength() == 0)		
			nNota = doc.getElementsByTagNameNS("*", "Cancelamento");
		
		if (nNota.getLength() == 0) { 
			nNota = doc.getElementsByTagNameNS("*", "CancelarNfseResult") ;
		}
		
		
		
		if (nNota.getLength() > 0) {	
			Node e = nNota.item(0);					
			// Both success flags start false and become true only when the DataHoraCancelamento
			// child yields a date. A found element without that date still returns true but
			// reports failure.
			out.put("CANCELAMENTO_SUCESSO", false);
			out.put("SUCESSO", false);
			Date dt = getDateTimeValue(Util.getChildValue(e, "DataHoraCancelamento"));
			if (dt != null) { 
				out.put("CANCELAMENTO_DATA_HORA", dt);	
				out.put("CANCELAMENTO_SUCESSO", true);
				out.put("SUCESSO", true);
			}
			return true;				
		}
		
		return false;
	}
}
