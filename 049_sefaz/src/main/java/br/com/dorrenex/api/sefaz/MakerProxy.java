package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertA3;
import br.com.dorrenex.api.icp.X509CertMsCapi;
import br.com.dorrenex.api.sefaz.cte2.CTe2;
import br.com.dorrenex.api.sefaz.impressao.ImprimirDANFE;
import br.com.dorrenex.api.sefaz.nfe3.LerXML;
import br.com.dorrenex.api.sefaz.nfe3.NFe3;
import br.com.dorrenex.api.sefaz.utils.BRUtils;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.sefaz.utils.XMLUtil;
import br.com.dorrenex.api.sefaz.xml.NFeXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.XMLValidator;
import br.com.dorrenex.api.sefaz.xml.XmlDistribuicao;
import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.xpath.XPathException;

/**
 * Static entry point for the SEFAZ API. Connectors and XML builders are kept in static maps keyed
 * by their toString(), so callers may pass either the object itself or that string. A null
 * connector means the last connector opened.
 */
public class MakerProxy {
	
	/**
	 * Certificate type names are compared ignoring case, so "a1" and "mscapi" are accepted too.
	 */
	public static final String CERTIFICADO_A1 = "A1";
	public static final String CERTIFICADO_A3 = "A3";
	public static final String CERTIFICADO_MSCAPI = "MsCapi";
	
	// Mapeamento de todos os conectores       
	private static Map<String, SEFAZConector> _conectores = new TreeMap<String, SEFAZConector>();
	
	/**
	 * Every builder made by l2sSEFAZNfeXMLCriarNFe is stored here under its toString(). Nothing in
	 * this class removes entries.
	 */
	protected static Map<String, NFeXMLBuilder> _xmlBuilders = new TreeMap<String, NFeXMLBuilder>();
	
	// Último conector que foi aberto
	private static String _ultimoConector = null;
	
    // Build date
    private static final String buildDate = "2015-10-06";
	
	/**
	 * Value written to tpAmb for production. The builders in this class write "2" for homologação.
	 */
	private static final String AMBIENTE_PRODUCAO = "1"; 
	
	/**
	 * Inicializa um conector de acesso a SEFAZ, através do certificado informado.
	 * As possibilidades de certificado são: A1, A3 e MsCapi.
	 * Para A1 o configPath é o caminho para o certificado, e para A3 e MsCapi o configPath é um fragmento que será utilizado para localizar o certificado no repositório de certificados do Windows
	 * 
	 * @param uf
	 * @param producao
	 * @param certTipo
	 * @param certConfPath
	 * @param certPass
	 * @throws Exception 
	 */
	public static final Object l2sSEFAZInitConector(String uf, boolean producao, String certTipo, String certConfPath, String certPass) throws Exception {
		// Stays null when certTipo matches none of the three names, and that includes a null
		// certTipo. Only then is the "not supported" exception thrown.
		Object o = null;
		if (CERTIFICADO_A1.equalsIgnoreCase(certTipo)) {
			// The license check runs only for production connectors. Homologação connectors skip
			// it for every certificate type.
			if (producao) {
				Authorization.checkAuth("SEFAZ-A1", buildDate);
			}				
			o = new X509CertA1(certConfPath, certPass);			
		} else if (CERTIFICADO_A3.equalsIgnoreCase(certTipo)) {
			if (producao) {
				Authorization.checkAuth("SEFAZ-A3", buildDate);
			}				
			o = new X509CertA3(certConfPath, certPass);
		} else if (CERTIFICADO_MSCAPI.equalsIgnoreCase(certTipo)) {
			if (producao) {
				Authorization.checkAuth("SEFAZ-MSCAPI", buildDate);
			}			
			o = new X509CertMsCapi(certConfPath, certPass);			
		}					
		
		if (o != null) {
			// Ambiente code used everywhere else through getTipoAmbiente(): true gives 1, false
			// gives 2.
			SEFAZConector sefazCon = new SEFAZConector(uf, producao ? 1 : 2);
			sefazCon.setCert((X509Cert) o);
			
			// The toString() key is what callers can pass back as a string later. It also becomes
			// the default for calls with a null connector. A connector with the same key replaces
			// the earlier entry in the map.
			_ultimoConector = sefazCon.toString();
			_conectores.put(_ultimoConector, sefazCon);
			
			return sefazCon;
		} else {
			throw new L2Exception("Tipo de conector não suportado: " + certTipo);
		}
		
	}	
	
	/**
	 * Define os documentos do emissor. Este método não altera o XML já gerado, apenas, define quais documentos são utilizados para consultar os WS da SEFAZ.
	 * 
	 * @param conO
	 * @param cnpj
	 * @param inscEstadual
	 * @param razaoSocial
	 * @throws L2Exception
	 * @throws XPathException 
	 * @throws IOException 
	 */
	public static void l2sSEFAZDefinirDocEmissor(Object conO, String cnpj, String inscEstadual, String razaoSocial) throws L2Exception, XPathException, IOException {
		SEFAZConector con = getConector(conO);
		
		con.setNome(razaoSocial);
		con.setInscEstadual(inscEstadual);
		con.setCpfCnpj(cnpj);		
	}
	
	/**
	 * Resolution order: null gives the last opened connector. A SEFAZConector instance is returned
	 * as is, even if it is not in the map. Any other value is looked up by String.valueOf.
	 * Anything not found throws L2Exception.
	 */
	private static SEFAZConector getConector(Object connector) throws L2Exception, XPathException, IOException {
		if (connector == null) {
			// The fallback needs a connector to have been opened first. Otherwise callers get the
			// "inform the connector" error instead of a null.
			if ((_ultimoConector == null) || (!_conectores.containsKey(_ultimoConector))) {
				throw new L2Exception("Informe o conector, ou crie um conector antes de chamar os métodos de comunicação ou assinatura.");
			} else {
				return _conectores.get(_ultimoConector);				
			}
		} else if (connector instanceof SEFAZConector) {
			SEFAZConector sefazConn = (SEFAZConector) connector;
			return sefazConn;
		} else if (_conectores.containsKey(String.valueOf(connector))) {
			return _conectores.get(String.valueOf(connector));
		} else {
			throw new L2Exception("Informe o conector");
		}
	}	
	
	/**
	 * Define o servidor para onde os arquivos da NF-e serão enviados (métodos http).
	 * 
	 * @param conO
	 * @param servidor Se o parâmetro for nulo ou vazio, desativa essa opção.
	 * @throws L2Exception
	 * @throws XPathException 
	 * @throws IOException 
	 */	
	public static void l2sSEFAZDefinirServidor(Object conO, String servidor) throws L2Exception, XPathException, IOException {
		SEFAZConector con = getConector(conO);
		
		con.setServidorEntrega(servidor);
	}	
	
	/**
	 * Define a trustStore no conector. Deve existir um conector inicializado
	 * antes de chamar este método.
	 * 
	 * @param conO
	 * @param trustStoreFileName
	 * @param trustStorePassword
	 * @throws L2Exception
	 * @throws XPathException 
	 * @throws IOException 
	 */
	public static void l2sSEFAZConectorDefinirTrustStore(Object conO, String trustStoreFileName, String trustStorePassword) throws L2Exception, XPathException, IOException {
		SEFAZConector nfe = getConector(conO);
		nfe.getCert().setTrustStore(trustStoreFileName, trustStorePassword);
	}
		
	/**
	 * Lista os certificados válidos no conector informado. Deve existir
	 * um conector inicializado antes de chamar este método.
	 * 
	 * @param connector
	 * @return
	 * @throws Exception
	 */
	public static final List<String> l2sSEFAZConectorListarCertificados(Object connector) throws Exception {
		SEFAZConector nfeConn = getConector(connector);
		
		return nfeConn.getCert().getCertificados();
	}
	
	/**
	 * Executa o serviço Web da SEFAZ informado através do conector informado.
	 * 
	 * @param connector
	 * @param svcName
	 * 			Os valores permitidos para o svcName são: <br/>
	 * 			    RecepcaoEvento <br/>
	 *              NFeAutorizacao <br/>
	 *              NFeRetAutorizacao <br/>
	 *              NFeInutilizacao <br/>
	 *              NFeConsultaProtocolo <br/>
	 *              NFeStatusServico <br/>
	 * <br/>
	 * @param svcVersion A versão do serviço a ser executada. <br/>
	 * @param xmlData XML 'Data' a ser enviado para o Webservice. <br/>
	 * @return
	 * @throws Exception 
	 */
	public static final String l2sSEFAZCallWS(Object connector, String svcName, String svcVersion, String xmlData) throws Exception {
		SEFAZConector nfeConn = getConector(connector);
		
		return nfeConn.callService(svcName, svcVersion, null, xmlData);
	}
	
	/**
	 * Assina um XML informado através do conector e da tag informada, retornando o XML assinado.
	 * Deve existir um conector inicializado antes de chamar este método.
	 * 
	 * @param connector
	 * @param xml 
	 * @param tag Nome da tag a ser assinada (infNFe, infEvento,...).
	 * @return XML assinado, sem quebras de linha.
	 * @throws Exception
	 */
	public static final String l2sSEFAZAssinarXML(Object connector, String xml, String tag) throws Exception {						
		SEFAZConector nfeConn = getConector(connector);
		
		// Without a SEFAZ-XML license, signing is allowed only when the connector is homologação
		// and the XML has no "tpAmb>1<". indexOf > 0 is enough here because a real tag always has
		// '<' before "tpAmb".
		if (!Authorization.hasAuth("SEFAZ-XML", buildDate) && 
			((nfeConn.getTipoAmbiente() == 1) || 
			(xml.indexOf("tpAmb>1<") > 0))
		) {
			throw new L2Exception("É necessário ter uma licença da API de SEFAZ-XML para executar esta ação no XML informado.");
		}
		String xmlAssinado = nfeConn.getCert().signXML(xml, "utf-8", tag);
		// Strips all line breaks after signing, as the javadoc promises. "\r\n" is listed first in
		// the alternation so a CRLF pair is removed as one match.
		return xmlAssinado.replaceAll("\\r\\n|\\r|\\n", "");
	}	
	
	/**
	 * Executa um http post para o serviço NfeStatusServico.
	 * 
	 * @param connector Conector criado através do método l2sSEFAZInitConector
	 * @param xmlDados XML que será enviado dentro do envelope da chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception 
	 */	
	public static final String l2sSEFAZNfeStatusServico(Object connector, String xmlDados) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeStatusServico(xmlDados);
	}
	
	/**
	 * Executa um http post para o serviço NfeAutorizacao.
	 * <i>O xmlLote pode ser feito manualmente a partir da nota montada, neste caso deve-se ajustar a tag tpAmb manualmente para 1 (produção) ou 2 (homologação). 
	 * Outra opção é executar a rotina 'l2sSEFAZNfeXMLMontarLote'</i>
	 * 
	 * @param connector Conector criado através do método l2sSEFAZInitConector
	 * @param xmlLote XML de lote (tag enviNFe) que será enviado dentro do envelope da chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception 
	 */		
	public static final String l2sSEFAZNfeAutorizacao(Object connector, String xmlLote) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNFeAutorizacao(xmlLote);
	}
	
	/**
	 * Executa um http post para o serviço NfeRetAutorizacao.
	 * 
	 * @param connector Conector criado através do método l2sSEFAZInitConector
	 * @param xmlConsultaLote XML (tag consReciNFe) que será enviado dentro do envelope da chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception 
	 */		
	public static final String l2sSEFAZNfeRetAutorizacao(Object connector, String xmlConsultaLote) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNFeRetAutorizacao(xmlConsultaLote);
	}
	
	/**
	 * Executa um http post para o serviço NfeConsultaCadastro.
	 * 
	 * @param connector Conector criado através do método l2sSEFAZInitConector
	 * @param xmlConsultaCadastro XML (tag ConsCad) que será enviado dentro do envelope da chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception 
	 */	
	public static final String l2sSEFAZNfeConsultaCadastro(Object connector, String xmlConsultaCadastro) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeConsultaCadastro(xmlConsultaCadastro);
	}
	
	/**
	 * Executa um http post para o serviço NfeConsultaProtocolo.
	 * 
	 * @param connector Conector criado através do método l2sSEFAZInitConector
	 * @param xmlConsultaProtocolo XML (tag consSitNFe) que será enviado dentro do envelope da chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception 
	 */	
	public static final String l2sSEFAZNfeConsultaProtocolo(Object connector, String xmlConsultaProtocolo) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeConsultaProtocolo(xmlConsultaProtocolo);
	}
	
	/**
	 * Executa um http post para o serviço NfeCancelamento.
	 * 
	 * @param connector Conector criado através do método l2sSEFAZInitConector
	 * @param xmlDados XML que será enviado dentro do envelope da chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception 
	 */	
	public static final String l2sSEFAZNfeCancelamento(Object connector, String xmlDados) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		
		return nfeConn.callNfeCancelamento(xmlDados);
	}
			
	/**
	 * Executa um http post para o serviço RecepcaoEvento (Carta de Correção).
	 * 
	 * @param connector Conector criado através do método l2sSEFAZInitConector
	 * @param xmlEvento XML que será enviado dentro do envelope da chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception 
	 */	
	public static final String l2sSEFAZNfeRecepcaoEvento(Object connector, String xmlEvento) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		
		return nfeConn.callSEFAZRecepcaoEvento(xmlEvento);
	}			
	
	/**
	 * Executa um http post para o serviço NfeInutilizacao.
	 * 
	 * @param connector Conector criado através do método l2sSEFAZInitConector
	 * @param xmlDados XML (tag inutNFe) que será enviado dentro do envelope da chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception 
	 */	
	public static final String l2sSEFAZNfeInutilizacao(Object connector, String xmlDados) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		
		return nfeConn.callNfeInutilizacao(xmlDados);
	}	
	
	/**
	 * Executa um http post para o serviço NfeDistribuicaoDFe.
	 * 
	 * @param connector Conector criado através do método l2sSEFAZInitConector
	 * @param xml XML que será enviado dentro do envelope da chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception 
	 */		
	public static final String l2sSEFAZNfeDistribuicaoDFe(Object connector, String xml) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		
		return nfeConn.callNfeDistribuicaoDFe(xml);
	}
	
	/**
	 * Executa um http post para o serviço NfeConsultaDest.
	 * 
	 * @param connector
	 *            Conector criado através do método l2sSEFAZInitConector
	 * @param xml
	 *            XML que será enviado dentro do envelope da
	 *            chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception
	 */
	public static final String l2sSEFAZNfeConsultaDest(Object connector, String xml) throws Exception {
		NFe3 nfeConn = getNFe(connector);

		return nfeConn.callNfeConsultaDest(xml);
	}
	
	/**
	 * Executa um http post para o serviço NfeDownloadNF.
	 * 
	 * @param connector Conector criado através do método l2sSEFAZInitConector
	 * @param xml XML (tag downloadNfe) que será enviado dentro do envelope da chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception 
	 */		
	public static final String l2sSEFAZNfeDownloadNF(Object connector, String xml) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		
		return nfeConn.callNfeDownloadNF(xml);
	}		
		
	/**
	 * Processa um arquivo XML e preenche um Map com as informações mapeadas da estrutura.
	 * 
	 * @param xml
	 * @return
	 * @throws Exception
	 */
	public static final Map<String, Object> l2sSEFAZProcessarXML(String xml) throws Exception {		
		return LerXML.processarXML(xml);
	}	
	
	/**
	 * Valida um XML informado através de um XSD. O XSD a ser utilizado é detectado a partir do XML e do caminho informado.
	 * 
	 * @param xml XML em texto ou nome de arquivo.
	 * @param xsdPath O caminho para o XSD, ou pasta onde estão os XSDs.
	 * @return Resultado da validação.
	 * @throws Exception
	 */	
	public static final String l2sSEFAZValidarXML(String xml, String xsdPath) throws Exception {
		Authorization.checkAuth("SEFAZ-XML", buildDate);
		
		// xsdPath is replaced by the XSD file chosen from the XML and the given path or folder.
		// getXmlText accepts XML text or a file name. The license here is checked in both
		// environments, unlike the XML builders.
		xsdPath = XmlUtils.detectXSDFile(xml, xsdPath);
		return XMLValidator.validarXML(XmlUtils.getXmlText(xml), xsdPath, false);
	}

	/**
	 * Monta o XML de consulta da situação atual da NF-e (consSitNFe).
	 * 
	 * @param connector
	 * @param chNFe
	 * @return XML para ser utilizado na consulta no WebService (NfeConsultaProtocolo) 
	 * @throws Exception 
	 */
	public static final String l2sSEFAZNfeConsultaSitXML(Object connector, String chNFe) throws Exception {
		SEFAZConector con = getConector(connector);
		
		// The license is required only when the connector is in production.
		if (con.getTipoAmbiente() == 1) {		
			Authorization.checkAuth("SEFAZ-XML", buildDate);
		}
		
		StringBuilder sb = new StringBuilder();
		// The version comes from the connector's NFe getVersaoDados() with no service name. Event
		// and cadastro XML ask for a named service instead.
		sb.append("<consSitNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(con.getNFe().getVersaoDados()).append("\">");
	    sb.append("<tpAmb>").append(con.getTipoAmbiente()).append("</tpAmb>");
	    sb.append("<xServ>CONSULTAR</xServ>");
	    sb.append("<chNFe>").append(chNFe).append("</chNFe>");
	    sb.append("</consSitNFe>");
	    
	    return sb.toString();
	}
		
	/**
	 * Monta os parâmetros para o envio de um evento de carta de correção para a sefaz.
	 * 
	 * @param connector
	 * @param idLote
	 * @param cOrgao
	 * @param CNPJ
	 * @param chNFe
	 * @param tpEvento
	 * @param nSeqEvento
	 * @param descEvento
	 * @param xCorrecao
	 * @param xCondUso
	 * @return
	 * @throws Exception
	 */
	public static final String l2sSEFAZCCeXML(Object connector, String idLote, String cOrgao, String CNPJ, String chNFe, String tpEvento, long nSeqEvento, String descEvento, String xCorrecao, String xCondUso)	throws Exception {
		// getConector is resolved twice. With a null connector both calls return the last opened
		// connector, so the license check and the XML refer to the same one.
		if (getConector(connector).getTipoAmbiente() == 1) {		
			Authorization.checkAuth("SEFAZ-XML", buildDate);
		}
		
		SEFAZConector nfeConn = getConector(connector);
		
		StringBuilder sb = new StringBuilder();		
		sb.append("<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(nfeConn.getNFe().getVersaoDados("envEvento")).append("\">");
		sb.append("<idLote>").append(idLote).append("</idLote>");
		sb.append("<evento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(nfeConn.getNFe().getVersaoDados("envEvento")).append("\">");
		// Id is "ID" + tpEvento + chNFe + nSeqEvento padded to 2 digits. For example tpEvento
		// 110110 with sequence 1 ends in "…01".
		sb.append("<infEvento Id=\"ID").append(tpEvento).append(chNFe).append(StrUtils.concatLeft(String.valueOf(nSeqEvento), 2, "0")).append("\">");		
		sb.append("<cOrgao>").append(StrUtils.isNullOrEmpty(cOrgao) ? String.valueOf(nfeConn.getCodUF()) : cOrgao).append("</cOrgao>");
		sb.append("<tpAmb>").append(nfeConn.getTipoAmbiente()).append("</tpAmb>");
		sb.append("<CNPJ>").append(CNPJ).append("</CNPJ>");
		sb.append("<chNFe>").append(chNFe).append("</chNFe>");
		sb.append("<tpEvento>").append(tpEvento).append("</tpEvento>");
		sb.append("<nSeqEvento>").append(nSeqEvento).append("</nSeqEvento>");
		sb.append("<detEvento versao=\"").append(nfeConn.getNFe().getVersaoDados("envEvento")).append("\">");
		sb.append("<descEvento>").append(XMLUtil.escapeXMLString(descEvento)).append("</descEvento>");
		sb.append("<xCorrecao>").append(XMLUtil.escapeXMLString(xCorrecao)).append("</xCorrecao>");
		sb.append("<xCondUso>").append(XMLUtil.escapeXMLString(xCondUso)).append("</xCondUso>");
		sb.append("</detEvento>");
		sb.append("</infEvento>");		
		sb.append("</evento>");
		sb.append("</envEvento>");
		
		return sb.toString();		
	}	
	
	/**
	 * Monta o XML de consulta do recibo de lote (consReciNFe).
	 * 
	 * @param connector
	 * @param nRec Número do recibo do lote.
	 * @return XML para ser utilizado na consulta de autorização no WebService (NFeRetAutorizacao) 
	 * @throws Exception 
	 */
	public static final String l2sSEFAZNfeRetAutorizacaoXML(Object connector, String nRec) throws Exception {
		// Builds consReciNFe with the connector's tpAmb. No license check is made here.
		SEFAZConector nfeConn = getConector(connector);
		
		StringBuilder sb = new StringBuilder();
		sb.append("<consReciNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(nfeConn.getNFe().getVersaoDados()).append("\">");
	    sb.append("<tpAmb>").append(nfeConn.getTipoAmbiente()).append("</tpAmb>");
	    sb.append("<nRec>").append(nRec).append("</nRec>");
	    sb.append("</consReciNFe>");
	    
	    return sb.toString();
	}
	
	public static final String l2sSEFAZNfeConsultaCadastroXML(Object connector, String uf, String doc) throws Exception {
		if (getConector(connector).getTipoAmbiente() == 1) {		
			Authorization.checkAuth("SEFAZ-XML", buildDate);
		}
		
		NFe3 nfeConn = getNFe(connector);
		// Only the length of the result of somenteNumeros decides the tag. 11 characters or fewer,
		// including an empty value, go into CPF. 14 characters go into CNPJ.
		doc = Utils.somenteNumeros(doc);
		
		StringBuilder sb = new StringBuilder();
		// Version is looked up under the service name "NfeConsultaCadastro".
		sb.append("<ConsCad xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(nfeConn.getVersaoDados("NfeConsultaCadastro")).append("\" >");
		sb.append("<infCons><xServ>CONS-CAD</xServ>");
		sb.append("<UF>").append(uf).append("</UF>");
		// Até 11 dígitos é tratado como CPF, acima disso como CNPJ
		if (doc.length() <= 11) {
			sb.append("<CPF>").append(doc).append("</CPF>");
		} else {
			sb.append("<CNPJ>").append(doc).append("</CNPJ>");
		}
		sb.append("</infCons></ConsCad>");		
		
		return sb.toString();
	}	
	
	private static NFe3 getNFe(Object connector) throws L2Exception, XPathException, IOException {
		return getConector(connector).getNFe();
	}	
	
	/**
	 * Executa um http post para o serviço de recepção de CT-e.
	 * 
	 * @param connector Conector criado através do método l2sSEFAZInitConector
	 * @param xmlDados XML que será enviado dentro do envelope da chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception 
	 */			
	public static final String l2sSEFAZCteRecepcao(Object connector, String xmlDados) throws Exception {
		return getCTe(connector).callCteRecepcao(xmlDados);
	}
	
	/**
	 * Executa um http post para o serviço de retorno da recepção de CT-e.
	 * 
	 * @param connector Conector criado através do método l2sSEFAZInitConector
	 * @param xmlDados XML que será enviado dentro do envelope da chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception 
	 */				
	public static final String l2sSEFAZCteRetRecepcao(Object connector, String xmlDados) throws Exception {
		return getCTe(connector).callCteRetRecepcao(xmlDados);
	}
	
	/**
	 * Executa um http post para o serviço de cancelamento de CT-e.
	 * 
	 * @param connector Conector criado através do método l2sSEFAZInitConector
	 * @param xmlDados XML que será enviado dentro do envelope da chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception 
	 */				
	public static final String l2sSEFAZCteCancelamento(Object connector, String xmlDados) throws Exception {
		return getCTe(connector).callCteCancelamento(xmlDados);
	}		
	
	/**
	 * Executa um http post para o serviço de inutilização de CT-e.
	 * 
	 * @param connector Conector criado através do método l2sSEFAZInitConector
	 * @param xmlDados XML que será enviado dentro do envelope da chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception 
	 */				
	public static final String l2sSEFAZCteInutilizacao(Object connector, String xmlDados) throws Exception {		
		return getCTe(connector).callCteInutilizacao(xmlDados);
	}	
	
	/**
	 * Executa um http post para o serviço de consulta de protocolo de CT-e.
	 * 
	 * @param connector Conector criado através do método l2sSEFAZInitConector
	 * @param xmlDados XML que será enviado dentro do envelope da chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception 
	 */				
	public static final String l2sSEFAZCteConsultaProtocolo(Object connector, String xmlDados) throws Exception {
		return getCTe(connector).callCteConsultaProtocolo(xmlDados);
	}	
	
	/**
	 * Executa um http post para o serviço de status de CT-e.
	 * 
	 * @param connector Conector criado através do método l2sSEFAZInitConector
	 * @param xmlDados XML que será enviado dentro do envelope da chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception 
	 */				
	public static final String l2sSEFAZCteStatusServico(Object connector, String xmlDados) throws Exception {
		return getCTe(connector).callCteStatusServico(xmlDados);
	}	
	
	/**
	 * Executa um http post para o serviço de recepção de eventos de CT-e.
	 * 
	 * @param connector Conector criado através do método l2sSEFAZInitConector
	 * @param xmlDados XML que será enviado dentro do envelope da chamada SOAP.
	 * @return XML de retorno do webservice da sefaz.
	 * @throws Exception 
	 */				
	public static final String l2sSEFAZCteRecepcaoEvento(Object connector, String xmlDados) throws Exception {
		return getCTe(connector).callCteRecepcaoEvento(xmlDados);
	}	
	
	private static CTe2 getCTe(Object connector) throws L2Exception, XPathException, IOException {
		return getConector(connector).getCTe();
	}		
	
	/**
	 * Cria um XML de lote para ser utilizado no serviço NfeAutorizacao.
	 * 
	 * @param connector
	 * @param versao Informar a versão de envio dos dados do lote (versão do enviNFe).
	 * @param idLote
	 * @param indSinc Envio síncrono ou assíncrono. 1 - Síncrono; 0 - Assíncrono
	 * @param notas
	 * 		Recebe uma lista de objetos NFeXMLBuilder, ou apenas um NFeXMLBuilder para ser montado um lote unitário.
	 * @return
	 * @throws Exception
	 */	
	@SuppressWarnings("unchecked")
	public static final String l2sSEFAZNfeXMLMontarLote(Object connector, String versao, long idLote, int indSinc, Object notas) throws Exception {
		if (getConector(connector).getTipoAmbiente() == 1) {		
			Authorization.checkAuth("SEFAZ-XML", buildDate);
		}
		
		// Cria o XML de lote 
		NFeXMLBuilder builder;
		
		// Accepts a single builder or a List. The list elements are cast unchecked and not
		// verified here. null or any other type throws L2Exception.
		if (notas instanceof NFeXMLBuilder) {
			NFeXMLBuilder xmlNota = (NFeXMLBuilder) notas;
			builder = NFeXMLBuilder.criarLote(versao, idLote, indSinc, xmlNota);			
		} else if (notas instanceof List) {
			List<NFeXMLBuilder> listaNotas = (List<NFeXMLBuilder>) notas;
			builder = NFeXMLBuilder.criarLote(versao, idLote, indSinc, listaNotas);
		} else {
			throw new L2Exception("Informe as NF-e que irão compor o lote.");
		}
		
		return builder.getXML();
	}

	/**
	 * Inicializa a criação de um XML de NF-e, de acordo com os parâmetros informados.
	 * 
	 * @param connector
	 * @param dhEmissao Aceita um objeto tipo java.util.Date, ou uma string formatada como uma data no formato definido através do método setDefaultDateFormat do utilitário de tratamento de strings (br.com.dorrenex.api.utils.StrUtils).
	 * @param modelo Deve ser informado: 55 (Nfe) ou 65 (NfCe).
	 * @param serie Número da série.
	 * @param nNF Número da nota.
	 * @param tpEmissao Tipo de emissão. 1=Normal, 2=Contingência FS-IA, 3=Contingência SCAN, 4=Contingência Papel
	 * @param cNF Código da nota. Esta opção é utilizada para especificar o código da nota a ser utilizado na montagem da chave de acesso. Não deve ser confundido com o número da nota (parâmetro nNF).
	 * @param versao Versão do documento (Ex: 2.00/3.10/4.00)
	 * @return 
	 * 		NFeXMLBuilder com a nota montada. Este XML pode ser utilizado para adicionar as tags e atributos necessários para definir os valores da nota.
	 * @throws Exception
	 */
	public static final NFeXMLBuilder l2sSEFAZNfeXMLCriarNFe(Object connector, Object dhEmissao, String modelo, String serie, String nNF, int tpEmissao, String cNF, String versao) throws Exception {
		if (getConector(connector).getTipoAmbiente() == 1) {		
			Authorization.checkAuth("SEFAZ-XML", buildDate);
		}
		
		// dhEmissao may be a Date or a string in the date format set through
		// StrUtils.setDefaultDateFormat.
		Date dataTratada = DateUtils.getDate(dhEmissao);
		NFeXMLBuilder xmlBuilder = NFeXMLBuilder.criarNFe(getConector(connector), dataTratada, modelo, serie, nNF, tpEmissao, cNF, versao);
		// Registered so that later calls can pass the builder's toString() instead of the object.
		_xmlBuilders.put(xmlBuilder.toString(), xmlBuilder);		
		return xmlBuilder;
	}	
	
	/**
	 * Define um valor para uma tag dentro do XML. Caso a tag não esteja relacionada, o método lançará um erro.
	 * 
	 * @param xmlObject Retorno do método "l2sSEFAZNfeXMLCriarNFe". É a referencia em memória para a classe. Possui a nota atual que está sendo montada. 
	 * @param tagName O parâmetro tagName pode ser, por exemplo, "cCredPresumido", que é uma tag filha, ou, pode ser a concatenação do caminho para a tag, por exemplo, "IPITrib.cCredPresumido". Esta segunda opção facilita bastante a localização da tag, principalmente quando ela aparece em grupos diferentes do documento. Ou ainda, Itens destacados (imposto II, Fatura, ...).
	 * @param value Recebe qualquer valor para a tag (o valor será automaticamente adaptado de acordo com o formato da tag). 
	 * @param maskFormat Caso seja necessário uma máscara específica, deve ser indicado neste parâmetro.
	 * @throws Exception
	 */
	public static final void l2sSEFAZNfeXMLDefinirValor(Object xmlObject, String tagName, Object value, String maskFormat) throws Exception {
		NFeXMLBuilder builder = getXMLBuilder(xmlObject);
		builder.setValue(tagName, value, maskFormat);
	}
	
	/**
	 * Accepts the builder or its registered toString() key, resolved the same way as in
	 * l2sSEFAZNfeXMLDefinirValor.
	 */
	public static final String l2sSEFAZNfeXMLObterChNFe(Object xmlObject) throws Exception {
		NFeXMLBuilder builder = getXMLBuilder(xmlObject);
		return builder.getChNFe();
	}		
	
	/**
	 * Cria um PDF (DANFE) representando a NF-e informada em um arquivo temporário.
	 * 
	 * @param xml
	 * @param logomarca
	 * @return Nome do arquivo PDF gerado.
	 * @throws Exception 
	 */
	public static final String l2sSEFAZNfeGerarDANFE(String xml, String logomarca) throws Exception {		
		// tempDir only picks the prefix. Both branches create the file in the default temporary
		// directory.
		String tempDir = System.getProperty("java.io.tmpdir");
		
		File outputFile;
		if (!Utils.isNullOrEmpty(tempDir)) {
			outputFile = File.createTempFile("danfe_l2s_tmp", ".pdf");
		} else {
			outputFile = File.createTempFile("danfe_l2s_t", ".pdf");
		}
		
		// createTempFile has already created the empty file. The overload below therefore sees an
		// existing file, not a directory, and writes the PDF into it.
		return l2sSEFAZNfeGerarDANFE(xml, logomarca, outputFile.getAbsolutePath());
	}	
	
	/**
	 * Retorna o nome do arquivo PDF gerado.
	 * 
	 * @param xml
	 * @param logomarca
	 * @param outputFile Caminho para o arquivo de saída (arquivo ou pasta). Caso seja apenas uma pasta, o sistema criará um arquivo com nome randômico dentro dessa pasta.
	 * @return Nome do arquivo PDF gerado.
	 * @throws Exception
	 */
	public static final String l2sSEFAZNfeGerarDANFE(String xml, String logomarca, String outputFile) throws Exception {
		
		File oFile;
		// null or empty gives a random temp file. An existing directory gives a random file inside
		// it. Any other path is used exactly as given, and it is resolved before the license
		// check.
		if (Utils.isNullOrEmpty(outputFile)) {
			// Cria um arquivo temporário com nome aleatório.
			oFile = File.createTempFile("l2s_danfe_tmp_", ".pdf");
		} else {
			oFile = new File(outputFile);
			if (oFile.isDirectory()) {
				oFile = File.createTempFile("l2s_danfe_t_", ".pdf", oFile);
			}
		}
		
		// The DANFE license is needed only when the XML has "<tpAmb>1<" after position 0.
		// Homologação notes are printed without it.
		if (xml.indexOf("<tpAmb>1<") > 0) {
			Authorization.checkAuth("SEFAZ-DANFE", buildDate);
		}
		
		// An empty logo path is passed to buildPDF as null.
		if (Utils.isNullOrEmpty(logomarca)) {
			logomarca = null;
		}
		
		ImprimirDANFE.buildPDF(xml, logomarca, oFile);
		
		return oFile.getAbsolutePath();
	}
	
	/**
	 * null throws, a builder instance is returned directly, and any other value is looked up by
	 * String.valueOf in _xmlBuilders. An unknown key throws with the key in the message.
	 */
	private static NFeXMLBuilder getXMLBuilder(Object xmlObject) throws L2Exception {
		if (xmlObject == null) {
			throw new L2Exception("O XML não pode ser nulo.");
		} else if (xmlObject instanceof NFeXMLBuilder) {
			return (NFeXMLBuilder) xmlObject;
		} else if (!_xmlBuilders.containsKey(String.valueOf(xmlObject))) {
			throw new L2Exception("O XML informado ('" + String.valueOf(xmlObject) + "') não existe.");
		} else {
			NFeXMLBuilder xmlBuilder = _xmlBuilders.get(String.valueOf(xmlObject));
			return xmlBuilder;
		}
	}

	/**
	 * Monta o XML de distribuição a partir do XML, do protocolo e da chave de acesso informados.
	 * 
	 * @param xml
	 * @param protocolo
	 * @param chaveAcesso
	 * @return
	 */
	public static String l2sSEFAZXmlDistribuicao(String xml, String protocolo, String chaveAcesso) throws Exception {
		return XmlDistribuicao.build(xml, protocolo, chaveAcesso);
	}
	
	public static String l2sSEFAZXmlCancelarNFe(boolean ambProducao, String chNFe, String nProt, String xJust) {
		StringBuilder sb = new StringBuilder();
		// cancNFe is built at fixed version 2.00. Id is "ID" + chNFe, and chNFe is used as
		// received. Only xJust is escaped; the other values are appended raw.
		sb.append("<cancNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"2.00\">");
		sb.append("<infCanc Id=\"ID").append(chNFe).append("\">");
		sb.append("<tpAmb>").append(ambProducao ? AMBIENTE_PRODUCAO : "2").append("</tpAmb>");
		sb.append("<xServ>CANCELAR</xServ>");
		sb.append("<chNFe>").append(chNFe).append("</chNFe>");
		sb.append("<nProt>").append(nProt).append("</nProt>");
		sb.append("<xJust>").append(XMLUtil.escapeXMLString(xJust)).append("</xJust>");
		sb.append("</infCanc>");
		sb.append("</cancNFe>");
		
		return sb.toString();
	}
	
	/**
	 * Monta um XML para o serviço recepcaoEvento na versão 1.00
	 * 
	 * @param tpAmb Ambiente (true: Produção, false: Homologação)
	 * @param lote
	 * @param cOrgao
	 * @param CNPJ
	 * @param chNFe
	 * @param dhEvento
	 * @param nSeqEvento
	 * @param nProt
	 * @param xJust
	 * @return
	 * @throws Exception
	 */
	public static String l2sSEFAZXmlCartaCorrecao110111(boolean tpAmb, int lote, String cOrgao, String CNPJ, String chNFe, Date dhEvento, int nSeqEvento, String nProt, String xJust) throws Exception {
		// Removes every "NFe" in the key, so "NFe3515…" becomes "3515…" before it is used in the
		// Id and in chNFe.
		chNFe = chNFe.replace("NFe", "");
		CNPJ = StrUtils.somenteNumeros(CNPJ);
		String tpEvento = "110111";
		// tpEvento is fixed at 110111 with descEvento "Cancelamento". In the XML below, nSeqEvento
		// is left out when it is below 1 and nProt is left out when null or empty. The Id still
		// carries the padded sequence, so 0 gives "00". Only xJust is escaped.
		String descEvento = "Cancelamento";
		
		// Offset of dhEvento as "+hhmm" or "-hhmm", for example "-0300".
		String tz = DateUtils.format(dhEvento, "Z");
		// The offset is split into "-03" + ":" + "00" and appended to the pattern. This gives
		// "yyyy-MM-ddTHH:mm:ss-03:00". Signs, digits and ':' are not pattern letters, so they pass
		// through as literal text. substring(0, 3) and substring(3, 5) assume the offset is
		// exactly 5 characters.
		String dhEventoStr = DateUtils.format(dhEvento, "yyyy-MM-dd'T'HH:mm:ss" + tz.substring(0, 3) + ":" + tz.substring(3, 5));
		
		// O Id do evento é formado por 'ID' + tpEvento + chave + sequência do evento.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><idLote>" + String.valueOf(lote) + "</idLote>" + 
				"<evento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">" + 
				"<infEvento Id=\"ID" + tpEvento + chNFe + StrUtils.concatLeft(String.valueOf(nSeqEvento), 2, "0") + "\">" +
				"<cOrgao>" + cOrgao + "</cOrgao>" + 
				"<tpAmb>" + (tpAmb ? AMBIENTE_PRODUCAO : "2") + "</tpAmb>" + 
				"<CNPJ>" + CNPJ + "</CNPJ>" + 
				"<chNFe>" + chNFe + "</chNFe>" + 
				"<dhEvento>" + dhEventoStr + "</dhEvento>" + 
				"<tpEvento>" + tpEvento + "</tpEvento>" + 
				((nSeqEvento < 1) ? "" : ("<nSeqEvento>" + nSeqEvento + "</nSeqEvento>")) + 
				"<verEvento>1.00</verEvento>" + 
				"<detEvento versao=\"1.00\">" + 
				"<descEvento>" + descEvento + "</descEvento>" + 
				(StrUtils.isNullOrEmpty(nProt) ? "" : ("<nProt>" + nProt + "</nProt>")) +
				"<xJust>" + XMLUtil.escapeXMLString(xJust) + "</xJust>" + 
				"</detEvento></infEvento></evento></envEvento>";
		
		return xml;
	}	
	
	/**
	 * Monta um XML de inutilização de numeração de NF-e (inutNFe) na versão 3.10.
	 * 
	 * @param ambProducao Ambiente (true: Produção, false: Homologação)
	 * @param cUF
	 * @param cnpj
	 * @param anoO Ano, como java.util.Date ou número.
	 * @param modelo
	 * @param serie
	 * @param numNFini
	 * @param numNFfim
	 * @param justificativa
	 * @return
	 * @throws Exception
	 */
	public static String l2sSEFAZXmlInutilizarNFe(boolean ambProducao, String cUF, String cnpj, Object anoO, String modelo, String serie, int numNFini, int numNFfim, String justificativa) throws Exception {		
		cnpj = StrUtils.somenteNumeros(cnpj);
		// cUF is rewritten to the decimal text of the value getUFNumber returns. That same text
		// goes into the Id and into cUF.
		cUF = String.valueOf(BRUtils.getUFNumber(cUF));
		
		int ano;
		if (anoO instanceof Date) {
			Date dtAno = (Date) anoO;
			// Date.getYear() counts years from 1900, so adding 1900 gives the calendar year.
			ano = dtAno.getYear() + 1900;
		} else {
			// Any other value, null included, goes through String.valueOf. Text that is not an
			// integer makes parseInt throw NumberFormatException.
			ano = Integer.parseInt(String.valueOf(anoO));
		}		
		// Two-digit year: 2015 % 2000 = 15 gives "15", and 2005 gives 5, padded to "05". This
		// gives the last two digits only for years 2000 to 2099.
		String sAno = StrUtils.concatLeft(String.valueOf(ano % 2000), 2, "0");
		
		// Id layout: "ID" + cUF + year(2) + cnpj + modelo(2) + serie(3) + first number(9) + last
		// number(9). For example serie "1" becomes "001" and 10 becomes "000000010", with '0'
		// added on the left by concatLeft.
		String id = "ID" + cUF + sAno + cnpj + BRUtils.concatLeft(modelo, 2, "0") + BRUtils.concatLeft(serie, 3, "0")
					+ BRUtils.concatLeft(String.valueOf(numNFini), 9, "0") + BRUtils.concatLeft(String.valueOf(numNFfim), 9, "0");
		
		StringBuilder sb = new StringBuilder();
		
		// Fixed version 3.10. The tags below carry modelo, serie and the numbers unpadded; only
		// the Id uses the padded forms.
		sb.append("<inutNFe versao=\"3.10\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infInut Id=\"").append(id).append("\">");
		sb.append("<tpAmb>").append(ambProducao ? AMBIENTE_PRODUCAO : "2").append("</tpAmb>");
		sb.append("<xServ>INUTILIZAR</xServ>");
		sb.append("<cUF>").append(cUF).append("</cUF>");
		sb.append("<ano>").append(sAno).append("</ano>");
		sb.append("<CNPJ>").append(cnpj).append("</CNPJ>");
		sb.append("<mod>").append(modelo).append("</mod>");
		sb.append("<serie>").append(serie).append("</serie>");
		sb.append("<nNFIni>").append(numNFini).append("</nNFIni>");
		sb.append("<nNFFin>").append(numNFfim).append("</nNFFin>");
		// The justificativa is the only value here passed through escapeXMLString.
		sb.append("<xJust>").append(XMLUtil.escapeXMLString(justificativa)).append("</xJust>");
		sb.append("</infInut></inutNFe>");
		
		return sb.toString();
	}	
	
}
