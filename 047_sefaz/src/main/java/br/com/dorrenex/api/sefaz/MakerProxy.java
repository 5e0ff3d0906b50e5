/*
 * Wraps SEFAZ connector setup, XML signing, web-service calls for NF-e, CT-e and MDF-e, building
 * of request and event XML, DANFE generation and direct printing behind static methods that take
 * and return plain objects and strings. l2sSEFAZInitConector builds the connector object, and
 * every other connector-based method receives it back as an Object and resolves it through
 * getConector. Builders that read connector state (environment, UF code, CPF/CNPJ) need
 * l2sSEFAZDefinirDocEmissor to have set the emitter document first, or they throw or write an
 * empty document. Production use (environment 1, or tpAmb 1 in the XML) triggers Authorization
 * checks before many actions. Printing shares the static _ultimaImpressora, which
 * l2sSEFAZImpressaoConfiguraImpressora sets and l2sSEFAZImprimirDANFE reads.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertA3;
import br.com.dorrenex.api.icp.X509CertMsCapi;
import br.com.dorrenex.api.sefaz.cte2.CTe2;
import br.com.dorrenex.api.sefaz.impressao.DirectPrinterInterface;
import br.com.dorrenex.api.sefaz.impressao.ImprimirDANFE;
import br.com.dorrenex.api.sefaz.impressao.ImprimirDANFETexto;
import br.com.dorrenex.api.sefaz.impressao.PrinterFactory;
import br.com.dorrenex.api.sefaz.mdfe.MDFe;
import br.com.dorrenex.api.sefaz.nfe3.LerXML;
import br.com.dorrenex.api.sefaz.nfe3.NFe3;
import br.com.dorrenex.api.sefaz.sat.CFeXMLBuilder;
import br.com.dorrenex.api.sefaz.utils.BRUtils;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.sefaz.utils.XMLUtil;
import br.com.dorrenex.api.sefaz.xml.NFeXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.XMLBuilderIntf;
import br.com.dorrenex.api.sefaz.xml.XMLValidator;
import br.com.dorrenex.api.sefaz.xml.XmlDistribuicao;
import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.xpath.XPathException;

public class MakerProxy {

	/**
	 * Certificate type names accepted by l2sSEFAZInitConector, compared ignoring case, so "a1"
	 * selects the A1 implementation too.
	 */
	public static final String CERTIFICADO_A1 = "A1";
	public static final String CERTIFICADO_A3 = "A3";
	public static final String CERTIFICADO_MSCAPI = "MsCapi";
	
	private static final String AMBIENTE_PRODUCAO = "1";
	/**
	 * Environment code for production; the other code in use here is 2, written as a literal where
	 * the connector is created.
	 */
	private static final int AMBIENTE_PRODUCAO_INT = 1;
	
	public static final String VERSAO = "1.6.4";
    public static final String BUILD_DATE = "2016-08-26";
    
    /**
     * Mutable and shared by all callers; its only use here is as the debug flag handed to
     * XMLValidator.validarXML.
     */
    public static boolean DEBUG = false;
	
    
	/**
	 * Chooses the certificate implementation from certTipo, runs the matching license check first
	 * when producao is true, then builds the connector for the UF with environment 1 or 2 and
	 * attaches the certificate. An unrecognised or null certTipo leaves cert null and ends in an
	 * L2Exception that names the type.
	 */
	public static final Object l2sSEFAZInitConector(String uf, boolean producao, String certTipo, String certConfPath, String certPass) throws Exception {
		
		X509Cert cert = null;
		if(CERTIFICADO_A1.equalsIgnoreCase(certTipo)) {

			if(producao) {
				Authorization.checkAuth("SEFAZ-A1", BUILD_DATE);
			}
            
			cert = new X509CertA1(certConfPath, certPass);
			
		} else if(CERTIFICADO_A3.equalsIgnoreCase(certTipo)) {

			if(producao) {
				Authorization.checkAuth("SEFAZ-A3", BUILD_DATE);
			}
			cert = new X509CertA3(certConfPath, certPass);

		} else if(CERTIFICADO_MSCAPI.equalsIgnoreCase(certTipo)) {

			if(producao) {
				Authorization.checkAuth("SEFAZ-MSCAPI", BUILD_DATE);
			}
			cert = new X509CertMsCapi(certConfPath, certPass);

		}
		
		
		if(cert != null) {
			// producao true gives environment 1 and false gives 2; this value later fills tpAmb in
			// every XML built from the connector.
			SEFAZConector sefazCon = new SEFAZConector(uf, producao ? AMBIENTE_PRODUCAO_INT : 2);
			sefazCon.setCert(cert);
			return sefazCon;
		} else {
			// Reached for any type other than the three constants, so the caller gets an error
			// rather than a connector without a certificate.
			throw new L2Exception("Tipo de conector não suportado: "+certTipo);
		}
		
		
	}
	
	/**
	 * Normalises the service type before storing it: hyphens are removed and the text is
	 * upper-cased with Locale.US, so "nf-e" becomes "NFE" whatever the default locale's casing
	 * rules are. A null tipo throws NullPointerException.
	 */
	public static final void l2sSEFAZConectorDefinirTipoServico(Object conO, String tipo) throws Exception {
		
		SEFAZConector connector = getConector(conO);
		tipo = tipo.replaceAll("-", "").toUpperCase(Locale.US);
		connector.setTipoServico(tipo);
		
	}
	
	/**
	 * Stores the emitter's name, state registration and CPF/CNPJ on the connector; the
	 * distribution, download and inutilization builders below read the CPF/CNPJ set here.
	 */
	public static void l2sSEFAZDefinirDocEmissor(Object conO, String cnpj, String inscEstadual, String razaoSocial) throws L2Exception, XPathException, IOException {
		SEFAZConector con = getConector(conO);
		con.setNome(razaoSocial);
		con.setInscEstadual(inscEstadual);
		con.setCpfCnpj(cnpj);
	}
	
	/**
	 * Every method below resolves its connector argument through here, so each accepts whatever
	 * SEFAZConector.getConector accepts.
	 */
	private static SEFAZConector getConector(Object connector) throws L2Exception, XPathException, IOException {
		return SEFAZConector.getConector(connector);
	}
	
	/**
	 * Returns a TreeMap, so keys come back in alphabetical order. The connector is resolved
	 * outside the try, so its failures propagate. Any exception while reading the certificate is
	 * caught and its message goes under "ERRO", alongside whatever fields were already stored
	 * before the failure.
	 */
	public static Map<String, Object> l2sSEFAZCertificadoObterDados(Object conO) throws L2Exception, XPathException, IOException {

		Map<String, Object> dados = new TreeMap<String, Object>();
		
		SEFAZConector con = getConector(conO);
		try {
			
			dados.put("DATA_INICIO", con.getCert().getStartDate());
			dados.put("DATA_VENCIMENTO", con.getCert().getExpirationDate());
			
			dados.put("DOCUMENTO", con.getCert().getCPFCNPJ());
			dados.put("LOCALIDADE", con.getCert().getLocality());
			dados.put("UF", con.getCert().getProvince());
			dados.put("NOME", con.getCert().getCommonName());
			
		} catch (Exception e) {
			dados.put("ERRO", e.getMessage());
		}
		
		
		return dados;
	}
	
	public static void l2sSEFAZDefinirServidor(Object conO, String servidor) throws L2Exception, XPathException, IOException {
		SEFAZConector con = getConector(conO);
		con.setServidorEntrega(servidor);
	}
	
	/**
	 * The trust store is set on the connector's certificate object, not on the connector, so a
	 * connector whose certificate is replaced later loses it.
	 */
	public static void l2sSEFAZConectorDefinirTrustStore(Object conO, String trustStoreFileName, String trustStorePassword) throws L2Exception, XPathException, IOException {
		SEFAZConector nfe = getConector(conO);
		nfe.getCert().setTrustStore(trustStoreFileName, trustStorePassword);
	}
	
	/**
	 * Delegates to the certificate attached to the connector, so the list depends on the
	 * certificate type chosen at creation.
	 */
	public static final List<String> l2sSEFAZConectorListarCertificados(Object connector) throws Exception {
		SEFAZConector nfeConn = getConector(connector);
		return nfeConn.getCert().getCertificados();
	}
	
	
	/**
	 * Generic call for any named service and version; the third argument to callService is always
	 * null from here.
	 */
	public static final String l2sSEFAZCallWS(Object connector, String svcName, String svcVersion, String xmlData) throws Exception {

		SEFAZConector nfeConn = getConector(connector);
		
		return nfeConn.callService(svcName, svcVersion, null, xmlData);
		
	}
	
	/**
	 * Signs the element named by tag with the connector's certificate, using utf-8 encoding.
	 */
	public static final String l2sSEFAZAssinarXML(Object conO, String xml, String tag) throws Exception {
		
		SEFAZConector connector = getConector(conO);
		
		//Sem licença SEFAZ-XML só é permitido assinar XML de ambiente de homologação
		if(!Authorization.hasAuth("SEFAZ-XML", BUILD_DATE)) {
			// Either signal of production blocks signing without the license: a connector in
			// environment 1, or "tpAmb>1<" found anywhere past the first character of the XML.
			if(connector.getTipoAmbiente() == 1 || xml.indexOf("tpAmb>1<") > 0) { //Em ambiente de produção 
				throw new L2Exception("É necessário ter uma licença da API de SEFAZ-XML para executar esta ação no XML informado.");
			}
		}
		
		String xmlAssinado = connector.getCert().signXML(xml, "utf-8", tag);
		
		return xmlAssinado;
	}
	
	/**
	 * Both QR-code methods delegate to NFCeHelper with the signed XML and the token id and CSC
	 * pair; one returns the XML with the QR data added, the other only the data.
	 */
	public static final String l2sSEFAZNFCeXMLAdicionarDadosQrCode(String xmlAssinado, String cldToken, String csc) throws Exception {
		return NFCeHelper.addQrCode(xmlAssinado, cldToken, csc);
	}
	
	public static final String l2sSEFAZNFCeObterDadosQrCode(String xmlAssinado, String cldToken, String csc) throws Exception {
		return NFCeHelper.getQrCode(xmlAssinado, cldToken, csc);
	}
	
	public static final String l2sSEFAZNfeStatusServico(Object conO, String xmlDados) throws Exception {
		NFe3 nfeConn = getNFe(conO);
		return nfeConn.callNfeStatusServico(xmlDados);
	}
	
	public static final String l2sSEFAZNfeAutorizacao(Object conO, String xmlLote) throws Exception {
		NFe3 nfeConn = getNFe(conO);
		return nfeConn.callNFeAutorizacao(xmlLote);
	}
	
	/**
	 * Input shorter than 50 characters is taken as a bare receipt number and wrapped into
	 * consReciNFe by l2sSEFAZNfeRetAutorizacaoXML; for example a 15-digit receipt becomes a full
	 * request with the connector's tpAmb. Longer input is sent as ready XML.
	 */
	public static final String l2sSEFAZNfeRetAutorizacao(Object conO, String xmlConsultaLote) throws Exception {
		NFe3 nfeConn = getNFe(conO);
		if(xmlConsultaLote.length() < 50) {
			xmlConsultaLote = l2sSEFAZNfeRetAutorizacaoXML(conO, xmlConsultaLote);
		}
		return nfeConn.callNFeRetAutorizacao(xmlConsultaLote);
	}
	
	public static final String l2sSEFAZNfeConsultaCadastro(Object conO, String xmlConsultaCadastro) throws Exception {
		// Removes the XML declaration only in these two exact spellings (double quotes, UTF-8 or
		// utf-8); other spellings of the declaration stay in the request.
		xmlConsultaCadastro = xmlConsultaCadastro.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "").replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");
		NFe3 nfeConn = getNFe(conO);
		return nfeConn.callNfeConsultaCadastro(xmlConsultaCadastro);
	}
	
	public static final String l2sSEFAZNfeConsultaProtocolo(Object connector, String xmlConsultaProtocolo) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeConsultaProtocolo(xmlConsultaProtocolo);
	}
	
	public static final String l2sSEFAZNfeCancelamento(Object connector, String xmlDados) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeCancelamento(xmlDados);
	}
	
	public static final String l2sSEFAZNfeRecepcaoEvento(Object connector, String xmlEvento) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callSEFAZRecepcaoEvento(xmlEvento);	}
	
	public static final String l2sSEFAZNfeInutilizacao(Object connector, String xmlDados) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeInutilizacao(xmlDados);
	}
	
	public static final String l2sSEFAZNfeDistribuicaoDFe(Object connector, String xml) throws Exception {

		NFe3 nfeConn = getNFe(connector);
		
		// Input with no '<' is taken as the last NSU alone. Only its digits are kept, left-padded
		// with '0' to 15 places, so "123" becomes "000000000000123". The request is then built
		// from the connector's environment, UF code and document. An 11-digit document goes in the
		// <CPF> tag, and any other goes in the <CNPJ> tag.
		if(!xml.contains("<")) { //Não tem TAG de XML: foi informado somente o último NSU
			SEFAZConector sefazConn = getConector(connector);
			if(StrUtils.isNullOrEmpty(sefazConn.getCPFCNPJ())) {
				throw new L2Exception("Este cerficado não possue CNPJ ou CPF definido. Informe o CNPJ/CNPF antes de prosseguir.");
			}
			
			String docTag = StrUtils.somenteNumeros(sefazConn.getCPFCNPJ()).length() == 11 ? "CPF" : "CNPJ";
			xml = "<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">\n<tpAmb>"+sefazConn.getTipoAmbiente()+"</tpAmb>"+
			         "<cUFAutor>"+sefazConn.getCodUF()+"</cUFAutor>"+
					 "<"+docTag+">"+sefazConn.getCPFCNPJ()+"</"+docTag+">"+
			         "<distNSU>"+
					    "<ultNSU>"+StrUtils.concatLeft(StrUtils.somenteNumeros(xml), 15, "0")+"</ultNSU>"+
					  "</distNSU>"+
			       "</distDFeInt>";

		}
		// Input that already contains '<' is sent unchanged, so a full distDFeInt written by the
		// caller skips the CPF/CNPJ check above.
		return nfeConn.callNfeDistribuicaoDFe(xml);
	}
	
	public static final String l2sSEFAZNfeConsultaDest(Object connector, String xml) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeConsultaDest(xml);
	}
	
	/**
	 * Builds the destination-query XML from the connector's environment and CPF/CNPJ; indNFe,
	 * indEmi and ultNSU are passed to NFeXMLBuilder as given.
	 */
	public static final String l2sSEFAZNfeConsultaDestXML(Object connector, int indNFe, int indEmi, String ultNSU) throws Exception {
		SEFAZConector nfeConn = getConector(connector);
		return NFeXMLBuilder.getXMLConsultaNFEDest(nfeConn.getTipoAmbiente(), nfeConn.getCPFCNPJ(), indNFe, indEmi, ultNSU);
	}
	
	/**
	 * A non-String argument leaves xml empty, which has no '<', so it goes to
	 * l2sSEFAZNfeXMLDownloadNF; this is how a List of access keys reaches the builder.
	 */
	public static final String l2sSEFAZNfeDownloadNF(Object connector, Object xmlO) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		String xml = "";
		if(xmlO instanceof String) {
			xml = (String)xmlO;
		}

		if(!xml.contains("<")) { //Não tem TAG de XML: foram informadas as chaves de acesso
			xml = l2sSEFAZNfeXMLDownloadNF(connector, xmlO);
		}

		return nfeConn.callNfeDownloadNF(xml);
	}

	/**
	 * Builds a downloadNFe request. The document is reduced to digits and must not be empty, and
	 * it always goes in the CNPJ tag. chNFesO may be a List, one key per element, or a single
	 * value; each key is reduced to digits, so "NFe3516..." gives "3516...".
	 */
	private static String l2sSEFAZXmlObterXMLDownloadNFe(boolean ambProducao, String versaoDados, String cnpj, Object chNFesO) throws L2Exception {
		
		cnpj = StrUtils.somenteNumeros(cnpj);
		if(StrUtils.isNullOrEmpty(cnpj)) {
			throw new L2Exception("O CNPJ ou CPF deve ser informado.");
		}
		
		StringBuilder xml = new StringBuilder();
		
		xml.append("<downloadNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\""+versaoDados+"\">");
			xml.append("<tpAmb>").append( ambProducao ? "1" : "2" ).append("</tpAmb>");
			xml.append("<xServ>DOWNLOAD NFE</xServ>");
			xml.append("<CNPJ>").append( cnpj ).append("</CNPJ>");
			
			List<String> chNFeList = new ArrayList<String>();
			if(chNFesO instanceof List) {
				
				List<?> list = (List<?>)chNFesO;
				for(int i=0; i<list.size(); i++) {
					// String.valueOf turns a null element into "null", which has no digits, so
					// that entry becomes an empty chNFe element.
					String chNFe = String.valueOf(list.get(i));
					chNFeList.add( chNFe );
				}
				
			} else {
				chNFeList.add( String.valueOf(chNFesO) );
			}
			
			for(int i=0; i<chNFeList.size(); i++) {
				String chNFe = StrUtils.somenteNumeros(chNFeList.get( i ));
				xml.append("<chNFe>").append(chNFe).append("</chNFe>");
			}

		xml.append("</downloadNFe>");
		
		
		return xml.toString();
	}
	
	/**
	 * Needs the emitter document set on the connector; the data version comes from the connector's
	 * NF-e settings for "NfeDownloadNF", and production is inferred from environment 1.
	 */
	public static final String l2sSEFAZNfeXMLDownloadNF(Object connector, Object chaveNFeO) throws Exception {
		SEFAZConector sefazConn = getConector(connector);
		if(StrUtils.isNullOrEmpty(sefazConn.getCPFCNPJ())) {
			throw new L2Exception("Este cerficado não possue CNPJ ou CPF definido. Informe o CNPJ/CNPF antes de prosseguir.");
		}
		
		return l2sSEFAZXmlObterXMLDownloadNFe(sefazConn.getTipoAmbiente()==AMBIENTE_PRODUCAO_INT, sefazConn.getNFe().getVersaoDados("NfeDownloadNF"), sefazConn.getCPFCNPJ(), chaveNFeO);
	}
	
	public static final Map<String, Object> l2sSEFAZProcessarXML(String xml) throws Exception {
		return LerXML.processarXML(xml);
	}
	
	/**
	 * The SEFAZ-XML license is checked here for every environment, unlike the builders that check
	 * only in production. The XSD path is resolved from the XML and the given path before
	 * validation.
	 */
	public static final String l2sSEFAZValidarXML(String xml, String xsdPath) throws Exception {
		
		Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);
		
		xsdPath = XmlUtils.detectXSDFile(xml, xsdPath);
		
		return XMLValidator.validarXML(XmlUtils.getXmlText(xml), xsdPath, DEBUG); 

	}
	
	/**
	 * Builds consSitNFe from a key in either "NFe..." or digit form; the license is checked only
	 * when the connector is in production, and the version is the connector's default NF-e data
	 * version.
	 */
	public static final String l2sSEFAZNfeConsultaSitXML(Object connector, String chNFe) throws Exception {
		chNFe = getChNFe(chNFe);
		
		SEFAZConector con = getConector(connector);
		
		if(con.getTipoAmbiente() == AMBIENTE_PRODUCAO_INT) {
			Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);
		}
		
	    StringBuilder sb = new StringBuilder();
	    sb.append("<consSitNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(con.getNFe().getVersaoDados()).append("\">");
		sb.append("<tpAmb>").append(con.getTipoAmbiente()).append("</tpAmb>");
		sb.append("<xServ>CONSULTAR</xServ>");
		sb.append("<chNFe>").append(chNFe).append("</chNFe>");
		sb.append("</consSitNFe>");
		
		return sb.toString();
	}
	
	/**
	 * Same event XML as the overload below, with the event time taken as the current moment.
	 */
	public static final String l2sSEFAZCCeXML(Object connector, String idLote, String cOrgao, String CNPJ, String chNFe, String tpEvento, long nSeqEvento, String descEvento, String xCorrecao, String xCondUso) throws Exception {
		return l2sSEFAZCCeXML(connector, idLote, cOrgao, CNPJ, chNFe, new Date(), tpEvento, nSeqEvento, descEvento, xCorrecao, xCondUso);
	}
	
	/**
	 * Builds an envEvento with one evento for the given event type. The key is normalised through
	 * getChNFe and the CNPJ reduced to digits. descEvento, xCorrecao and xCondUso are escaped and
	 * always written, even when empty. The version attributes all come from the connector's
	 * "envEvento" data version.
	 */
	public static final String l2sSEFAZCCeXML(Object connector, String idLote, String cOrgao, String CNPJ, String chNFe, Date dhEvento, String tpEvento, long nSeqEvento, String descEvento, String xCorrecao, String xCondUso) throws Exception {
		if(getConector(connector).getTipoAmbiente() == 1 ) {
			Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);
		}
		
		chNFe = getChNFe(chNFe);
		CNPJ = StrUtils.somenteNumeros(CNPJ);
		
		SEFAZConector nfeConn = getConector(connector);

		// Event Id is "ID" + event type + 44-digit key + sequence padded to two digits; type
		// 110110 with sequence 1 gives "ID110110" + key + "01".
		String eventID = "ID"+tpEvento+chNFe+StrUtils.concatLeft(String.valueOf(nSeqEvento), 2, "0");
		
		StringBuilder sb = new StringBuilder();
		sb.append("<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"");
			sb.append(nfeConn.getNFe().getVersaoDados("envEvento")).append("\">");
		sb.append("<idLote>").append(idLote).append("</idLote>");
			sb.append("<evento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(nfeConn.getNFe().getVersaoDados("envEvento")).append("\">");
				sb.append("<infEvento Id=\"").append(eventID).append("\">");
				// An empty cOrgao falls back to the connector's numeric UF code.
				sb.append("<cOrgao>").append(StrUtils.isNullOrEmpty(cOrgao) ? String.valueOf(nfeConn.getCodUF()) : cOrgao).append("</cOrgao>");
				sb.append("<tpAmb>").append(nfeConn.getTipoAmbiente()).append("</tpAmb>");
				sb.append("<CNPJ>").append(CNPJ).append("</CNPJ>");
				sb.append("<chNFe>").append(chNFe).append("</chNFe>");
				// dhEvento is formatted through NFeXMLBuilder's "TDateTimeUTC" format, the same
				// one used by l2sSEFAZXmlEventoGenerico.
				sb.append("<dhEvento>").append(NFeXMLBuilder.formatarValor(dhEvento, "TDateTimeUTC")).append("</dhEvento>");
				sb.append("<tpEvento>").append(tpEvento).append("</tpEvento>");
				sb.append("<nSeqEvento>").append(nSeqEvento).append("</nSeqEvento>");
				sb.append("<verEvento>1.00</verEvento>");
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
	 * Normalises an access key: a leading "NFe" or "NFE" is removed and then everything but digits
	 * is dropped, so "NFe3516 0000..." yields "35160000...". A null key throws
	 * NullPointerException.
	 */
	private static String getChNFe(String chNFe) {
		if(chNFe.startsWith("NFe")) {
			chNFe = chNFe.replace("NFe", "");
		}
		if(chNFe.startsWith("NFE")) {
			chNFe = chNFe.replace("NFE", "");
		}
		chNFe = StrUtils.somenteNumeros(chNFe);
		return chNFe;
	}
	
	/**
	 * Wraps a receipt number into consReciNFe with the connector's default NF-e data version and
	 * environment; nRec is inserted unescaped.
	 */
	public static final String l2sSEFAZNfeRetAutorizacaoXML(Object connector, String nRec) throws Exception {
		SEFAZConector nfeConn = getConector(connector);
		
 	    StringBuilder sb = new StringBuilder();
	    sb.append("<consReciNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(nfeConn.getNFe().getVersaoDados()).append("\">");
		sb.append("<tpAmb>").append(nfeConn.getTipoAmbiente()).append("</tpAmb>");
		sb.append("<nRec>").append(nRec).append("</nRec>");
		sb.append("</consReciNFe>");
		return sb.toString();
	}
	
	/**
	 * Builds ConsCad for the given UF, converted to its abbreviation by BRUtils.getUFSigla. The
	 * document is reduced to digits: up to 11 digits goes in CPF, more goes in CNPJ, so
	 * "12.345.678/0001-90" (14 digits) becomes a CNPJ element. An empty document gives an empty
	 * CPF element.
	 */
	public static final String l2sSEFAZNfeConsultaCadastroXML(Object connector, String uf, String doc) throws Exception {

		if(getConector(connector).getTipoAmbiente() == 1 ) {
			Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);
		}
		
		uf = BRUtils.getUFSigla(uf);
	    NFe3 nfeConn = getNFe(connector);
	    
		doc = Utils.somenteNumeros(doc);
		
 	    StringBuilder sb = new StringBuilder();
	    sb.append("<ConsCad xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(nfeConn.getVersaoDados("NfeConsultaCadastro")).append("\" >");
	      sb.append("<infCons><xServ>CONS-CAD</xServ>");
		   sb.append("<UF>").append(uf).append("</UF>");
		   if(doc.length() <= 11) {
			   sb.append("<CPF>").append(doc).append("</CPF>");
		   } else {
			   sb.append("<CNPJ>").append(doc).append("</CNPJ>");
		   }
		   sb.append("</infCons></ConsCad>");
		return sb.toString();
	}
	
	/**
	 * Public accessor to the NF-e service object held by the connector; the NF-e methods above all
	 * go through it.
	 */
	public static NFe3 getNFe(Object connector) throws L2Exception, XPathException, IOException {
		return getConector(connector).getNFe();
	}
	
	//CTe
	
	public static final String l2sSEFAZCteRecepcao(Object connector, String xmlDados) throws Exception {
		// The CT-e methods forward the given XML to the connector's CT-e service object unchanged,
		// except status, which can build its own request.
		return getCTe(connector).callCteRecepcao(xmlDados);
	}

	public static final String l2sSEFAZCteRetRecepcao(Object connector, String xmlDados) throws Exception {
		return getCTe(connector).callCteRetRecepcao(xmlDados);
	}
	
	public static final String l2sSEFAZCteCancelamento(Object connector, String xmlDados) throws Exception {
		return getCTe(connector).callCteCancelamento(xmlDados);
	}
	
	public static final String l2sSEFAZCteInutilizacao(Object connector, String xmlDados) throws Exception {
		return getCTe(connector).callCteInutilizacao(xmlDados);
	}
	
	public static final String l2sSEFAZCteConsultaProtocolo(Object connector, String xmlDados) throws Exception {
		return getCTe(connector).callCteConsultaProtocolo(xmlDados);
	}
	
	public static final String l2sSEFAZCteStatusServico(Object connector, String xmlDados) throws Exception {
		CTe2 cteCon = getCTe(connector);
		// Empty or null input builds consStatServCte from the CT-e data version and the
		// connector's environment; any other input is sent as given.
		if(StrUtils.isNullOrEmpty(xmlDados)) { //Monta o XML se não informou
			
			StringBuilder xml = new StringBuilder();
			
			xml.append("<consStatServCte versao=\"").append(cteCon.getVersaoDados()).append("\" xmlns=\"http://www.portalfiscal.inf.br/cte\">");
			xml.append("<tpAmb>").append(cteCon.getConector().getTipoAmbiente()).append("</tpAmb>");
			xml.append("<xServ>STATUS</xServ>");
			xml.append("</consStatServCte>");
			
			xmlDados = xml.toString();
		}
		return getCTe(connector).callCteStatusServico(xmlDados);
	}
	
	public static final String l2sSEFAZCteRecepcaoEvento(Object connector, String xmlDados) throws Exception {
		return getCTe(connector).callCteRecepcaoEvento(xmlDados);
	}
	
	private static CTe2 getCTe(Object connector) throws L2Exception, XPathException, IOException {
		return getConector(connector).getCTe();
	}
	
	/**
	 * Builds a batch from a single NFeXMLBuilder or a List of notes; any other argument, null
	 * included, throws. The license is checked only in production.
	 */
	public static final String l2sSEFAZNfeXMLMontarLote(Object connector, String versao, long idLote, int indSinc, Object notas) throws Exception {
		
		if(getConector(connector).getTipoAmbiente() == 1 ) {
			Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);
		}

		NFeXMLBuilder builder;
		if(notas instanceof NFeXMLBuilder) {
			NFeXMLBuilder xmlNota = (NFeXMLBuilder)notas;
	        builder = NFeXMLBuilder.criarLote(versao, idLote, indSinc, xmlNota);
		} else if(notas instanceof List) {
			List<?> listaNotas = (List<?>)notas;
			builder = NFeXMLBuilder.criarLote(versao, idLote, indSinc, listaNotas);
		} else {
			throw new L2Exception("Informe as NF-e que irão compor o lote.");
		}
        return builder.getXML();
		
	}
	
	/**
	 * dhEmissao is converted with DateUtils.getDate, so it need not be a Date. The returned
	 * builder is bound to the connector and is the object later passed to
	 * l2sSEFAZNfeXMLDefinirValor and l2sSEFAZNfeXMLObterChNFe.
	 */
	public static final NFeXMLBuilder l2sSEFAZNfeXMLCriarNFe(Object connector, Object dhEmissao, String modelo, String serie, String nNF, int tpEmissao, String cNF, String versao) throws Exception {
		
		if(getConector(connector).getTipoAmbiente() == 1 ) {
			Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);
		}

		Date dataTratada = DateUtils.getDate(dhEmissao);
		
		NFeXMLBuilder xmlBuilder = NFeXMLBuilder.criarNFe(getConector(connector), dataTratada, modelo, serie, nNF, tpEmissao, cNF, versao);
		
		return xmlBuilder;
	}
	
	/**
	 * Sets a value in an NF-e or CF-e builder. tagName is a slash-separated path and no level may
	 * be empty: "emit/xNome" passes, while "emit//xNome" and "/emit" throw. String.split drops
	 * trailing empty parts, so "emit/" passes this check.
	 */
	public static final void l2sSEFAZNfeXMLDefinirValor(Object xmlObject, String tagName, Object value, String maskFormat) throws Exception {
		
		XMLBuilderIntf builder = getXMLBuilder(xmlObject);

		if(StrUtils.isNullOrEmpty(tagName)) {
			throw new L2Exception("O nome da tag não pode ser vazio.");
		}
		String[] path = tagName.split("/");
		for(String nodeName : path) {
			if(StrUtils.isNullOrEmpty(nodeName)) { //Nenhum nível do caminho pode ser vazio
				throw new L2Exception("O nome da tag não pode ser vazio: '"+nodeName+"'");
			}
		}
		
		builder.setValue(tagName, value, maskFormat);
	}
	
	public static final String l2sSEFAZNfeXMLObterChNFe(Object xmlObject) throws Exception {
		
		XMLBuilderIntf builder = getXMLBuilder(xmlObject);

		return builder.getChaveAcesso();
	}
	
	/**
	 * Both branches create the temporary PDF in the default temp directory and differ only in the
	 * file-name prefix; the overload below does the work with no extras.
	 */
	public static final String l2sSEFAZNfeGerarDANFE(String xml, String logomarca, String cIdToken, String csc) throws Exception {

		String tempDir = System.getProperty("java.io.tmpdir");
		File outputFile;
		if(!Utils.isNullOrEmpty(tempDir)) {
			outputFile = File.createTempFile("danfe_l2s_tmp", ".pdf");
		} else {
			outputFile = File.createTempFile("danfe_l2s_t", ".pdf");
		}
		
		return l2sSEFAZNfeGerarDANFE(xml, logomarca, cIdToken, csc, null, outputFile.getAbsolutePath());
	}
	
	/**
	 * outputFile may be empty (a temp file is created), a directory (a temp file is created inside
	 * it) or a file path used as is. Returns the absolute path of the PDF written.
	 */
	public static final String l2sSEFAZNfeGerarDANFE(String xml, String logomarca, String cIdToken, String csc, Object extras, String outputFile) throws Exception {
		
		File oFile;
		if(Utils.isNullOrEmpty(outputFile)) {
			oFile = File.createTempFile("l2s_danfe_tmp_", ".pdf");
		} else {
			oFile = new File(outputFile);
			//verifica o tipo de saída: se é um diretório ou arquivo
			if(oFile.isDirectory()) { //Diretório
				oFile = File.createTempFile("l2s_danfe_t_", ".pdf", oFile);
			}
		}
		
		//Validação da API por tipo de ambiente (só não valida se for ambiente de homologação)
		if(xml.indexOf("<tpAmb>1<") > 0) { //Em ambiente de produção 
			Authorization.checkAuth("SEFAZ-DANFE", BUILD_DATE);
		}
		
		// An empty logo path is turned into null before rendering.
		if(Utils.isNullOrEmpty(logomarca)) {
			logomarca = null;
		}
		
		Map<String, Object> extrasMap = getMap(extras);
		ImprimirDANFE.buildPDF(xml, logomarca, oFile, cIdToken, csc, extrasMap);
		
		return oFile.getAbsolutePath();
	}
	
	/**
	 * Copies any Map into a new TreeMap with keys turned into strings through String.valueOf;
	 * anything else, null included, gives an empty map. The result is always a new map, so callers
	 * such as the Bematech setup can add entries without touching the caller's map. Keys that
	 * convert to the same string keep the last value copied.
	 */
	private static final Map<String, Object> getMap(Object extras) {
		Map<String, Object> result = new TreeMap<String, Object>();
		
		if(extras != null && extras instanceof Map) {
			Map<?, ?> extrasM = (Map<?, ?>)extras;
			for(Map.Entry<?, ?> item : extrasM.entrySet()) {
				String key = String.valueOf(item.getKey());
				Object value = item.getValue();
				result.put(key, value);
			}
			return result;
		} else {
			return result;
		}
	}
	
	/**
	 * Tries the NF-e builder lookup first and falls back to the CF-e one when it returns null, so
	 * one setter and key getter serve both builder kinds.
	 */
	private static XMLBuilderIntf getXMLBuilder(Object xmlObject) throws L2Exception {

		XMLBuilderIntf xmlB = NFeXMLBuilder.getXMLBuilder(xmlObject);
		if(xmlB != null) {
			return xmlB;
		}
		
		return CFeXMLBuilder.getXMLBuilder(xmlObject);
	}
	
	public static String l2sSEFAZXmlDistribuicao(String xml, String protocolo, String chaveAcesso) throws Exception {
		return XmlDistribuicao.build(xml, protocolo, chaveAcesso);
	}


	/**
	 * Builds a cancNFe with a fixed version; chNFe and nProt are inserted as given, so the key is
	 * not normalised here, and only xJust is escaped.
	 */
	public static String l2sSEFAZXmlCancelarNFe(boolean ambProducao, String chNFe, String nProt, String xJust) {
		return "<cancNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"2.00\">"+
			"<infCanc Id=\"ID"+chNFe+"\">"+
			     "<tpAmb>"+(ambProducao ? "1" : "2")+"</tpAmb>"+
			     "<xServ>CANCELAR</xServ>"+
			     "<chNFe>"+chNFe+"</chNFe>"+
			     "<nProt>"+nProt+"</nProt>"+
			     "<xJust>"+XMLUtil.escapeXMLString(xJust)+"</xJust>"+
			"</infCanc>"+
			"</cancNFe>";
	}
	
	/**
	 * Turns the int batch number into text and calls the String overload.
	 */
	public static String l2sSEFAZXmlCartaCorrecao110111(boolean tpAmb, int lote, String cOrgao, String CNPJ, String chNFe, Date dhEvento, int nSeqEvento, String nProt, String xJust) throws Exception {
		return l2sSEFAZXmlCartaCorrecao110111(tpAmb, String.valueOf(lote), cOrgao, CNPJ, chNFe, dhEvento, nSeqEvento, nProt, xJust);
	}
	
	/**
	 * Builds a 110111 event with description "Cancelamento" and a fixed version. The key goes
	 * through getChNFe and the CNPJ is reduced to digits. Unlike the other builders, the result
	 * starts with an XML declaration.
	 */
	public static String l2sSEFAZXmlCartaCorrecao110111(boolean tpAmb, String lote, String cOrgao, String CNPJ, String chNFe, Date dhEvento, int nSeqEvento, String nProt, String xJust) throws Exception {
		chNFe = getChNFe(chNFe);
		CNPJ = StrUtils.somenteNumeros(CNPJ);
		
		String tpEvento = "110111";
		String descEvento = "Cancelamento";
		
		String tz = DateUtils.format(dhEvento, "Z");		
		// The "Z" offset such as "-0300" is split into "-03" and "00" and put back as "-03:00";
		// those characters are not pattern letters, so they appear literally after the seconds.
		String dhEventoStr = DateUtils.format(dhEvento, "yyyy-MM-dd'T'HH:mm:ss"+tz.substring(0, 3)+":"+tz.substring(3,5));
		
		xJust = XMLUtil.escapeXMLString(xJust);
		
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><idLote>"+lote+"</idLote>"+
		"<evento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">"+
		"<infEvento Id=\"ID"+tpEvento+chNFe+StrUtils.concatLeft(String.valueOf(nSeqEvento), 2, "0")+"\">"+
		"<cOrgao>"+cOrgao+"</cOrgao>"+
		"<tpAmb>"+(tpAmb ? "1" : "2")+"</tpAmb>"+
		"<CNPJ>"+CNPJ+"</CNPJ>"+
		"<chNFe>"+chNFe+"</chNFe>"+
		"<dhEvento>"+dhEventoStr+"</dhEvento>"+
		"<tpEvento>"+tpEvento+"</tpEvento>"+
		 (nSeqEvento < 1 ? "" : "<nSeqEvento>"+nSeqEvento+"</nSeqEvento>")+
		"<verEvento>1.00</verEvento>"+
		"<detEvento versao=\"1.00\">"+
		"<descEvento>"+descEvento+"</descEvento>"+
			(StrUtils.isNullOrEmpty(nProt) ? "" : "<nProt>"+nProt+"</nProt>")+
			"<xJust>"+xJust+"</xJust>"+
		"</detEvento>"+
		"</infEvento>"+
		"</evento>"+
		"</envEvento>";
		
		return xml;
	}


	/**
	 * Carta de Correcao event: fixed type 110110 and description, handed to
	 * l2sSEFAZXmlEventoGenerico.
	 */
	public static String l2sSEFAZXmlEventoCorrecao(boolean tpAmb, int lote, String cOrgao, String CNPJ, String chNFe, Date dhEvento, int nSeqEvento, String xCorrecao, String xCondUso) throws Exception {
		String tpEvento = "110110";
		String descEvento = "Carta de Correcao";
		
		return l2sSEFAZXmlEventoGenerico(tpAmb, tpEvento, descEvento, lote, cOrgao, CNPJ, chNFe, dhEvento, nSeqEvento, xCorrecao, xCondUso);
	}

	/**
	 * Builds a single-event envEvento for any type with a fixed version. The license is checked
	 * only for production. xCorrecao and xCondUso are escaped and written only when not empty,
	 * while descEvento is written as given. The Id follows the same "ID" + type + key + two-digit
	 * sequence layout as l2sSEFAZCCeXML.
	 */
	public static String l2sSEFAZXmlEventoGenerico(boolean tpAmb, String tpEvento, String descEvento, int lote, String cOrgao, String CNPJ, String chNFe, Date dhEvento, int nSeqEvento, String xCorrecao, String xCondUso) throws Exception {
		chNFe = getChNFe(chNFe);
		CNPJ = StrUtils.somenteNumeros(CNPJ);
		
		String dhEventoStr = NFeXMLBuilder.formatarValor(dhEvento, "TDateTimeUTC");
		
		String tipoAmbiente = (tpAmb ? "1" : "2");

		//Validação da API por tipo de ambiente (só não valida se for ambiente de homologação)
		if(tpAmb) {  //Em produção
			Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);
		}
		
		String eventID = "ID"+tpEvento+chNFe+StrUtils.concatLeft(String.valueOf(nSeqEvento), 2, "0");
		
		StringBuilder sb = new StringBuilder();
		sb.append("<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">");
			sb.append("<idLote>").append(lote).append("</idLote>");
			sb.append("<evento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">");
				sb.append("<infEvento Id=\"").append(eventID).append("\">");
				sb.append("<cOrgao>").append(cOrgao).append("</cOrgao>");
				sb.append("<tpAmb>").append(tipoAmbiente).append("</tpAmb>");
				sb.append("<CNPJ>").append(CNPJ).append("</CNPJ>");
				sb.append("<chNFe>").append(chNFe).append("</chNFe>");
				sb.append("<dhEvento>").append(dhEventoStr).append("</dhEvento>");
				sb.append("<tpEvento>").append(tpEvento).append("</tpEvento>");
				sb.append("<nSeqEvento>").append(nSeqEvento).append("</nSeqEvento>");
				sb.append("<verEvento>1.00</verEvento>");
				sb.append("<detEvento versao=\"1.00\">");
					sb.append("<descEvento>").append(descEvento).append("</descEvento>");
					if(!StrUtils.isNullOrEmpty(xCorrecao)) {
						sb.append("<xCorrecao>").append(XMLUtil.escapeXMLString(xCorrecao)).append("</xCorrecao>");
					}					
					if(!StrUtils.isNullOrEmpty(xCondUso)) {
						sb.append("<xCondUso>").append(XMLUtil.escapeXMLString(xCondUso)).append("</xCondUso>");
					}
				sb.append("</detEvento>");
				sb.append("</infEvento>");
			sb.append("</evento>");
		sb.append("</envEvento>");
		
		return sb.toString();
	}
	
	/**
	 * Builds an inutNFe for a range of numbers using the connector's UF code, environment and
	 * CPF/CNPJ, which is inserted as stored, not reduced to digits.
	 */
	public static final String l2sSEFAZXmlInutilizarNFe(Object connector, Object anoO, String modelo, String serie, int numNFini,	int numNFfim, String justificativa) throws Exception {
		SEFAZConector sefazConn = getConector(connector);
		String cnpj = sefazConn.getCPFCNPJ();

		int cUF = sefazConn.getCodUF();
		
		//<Id + UF + ano + cnpj + mod + serie + nfi + nff>
		
		int ano;
		// The year comes from a Date (getYear plus 1900) or from parsing the argument's text; a
		// text that is not an integer throws NumberFormatException.
		if(anoO instanceof Date) {
			Date dtAno = (Date)anoO;
			ano = dtAno.getYear() + 1900;
		} else {
			ano = Integer.parseInt( String.valueOf(anoO) );
		}
		// Two-digit year: 2016 % 2000 gives 16, and 2005 gives 5, padded to "05".
		String sAno = BRUtils.concatLeft(String.valueOf(ano % 2000), 2, "0");
		
		// The Id joins UF, year, document, model padded to 2, series padded to 3 and both numbers
		// padded to 9: model "55", series "1", numbers 10 to 12 give "55" + "001" + "000000010" +
		// "000000012" after the UF, year and document.
		String id = "ID"+cUF+sAno+cnpj+BRUtils.concatLeft(modelo, 2, "0")+BRUtils.concatLeft(serie, 3, "0")+BRUtils.concatLeft(String.valueOf(numNFini), 9, "0")+BRUtils.concatLeft(String.valueOf(numNFfim), 9, "0");
		
		return  "<inutNFe versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">\n"+
		      "<infInut Id=\""+id+"\">\n"+
		      "<tpAmb>"+String.valueOf(sefazConn.getTipoAmbiente())+"</tpAmb>"+
		      "<xServ>INUTILIZAR</xServ>"+
		      "<cUF>"+cUF+"</cUF>"+
		      "<ano>"+sAno+"</ano>"+
		      "<CNPJ>"+cnpj+"</CNPJ>"+
		      "<mod>"+modelo+"</mod>"+
		      "<serie>"+serie+"</serie>"+
		      "<nNFIni>"+numNFini+"</nNFIni>"+
		      "<nNFFin>"+numNFfim+"</nNFFin>"+
		      "<xJust>"+XMLUtil.escapeXMLString(justificativa)+"</xJust>"+
		      "</infInut></inutNFe>";
	}
	
	/**
	 * Variant without a connector: the CNPJ is reduced to digits, the UF is converted to its
	 * numeric code by BRUtils.getUFNumber, and the version attribute is "3.10" instead of "2.00".
	 */
	public static String l2sSEFAZXmlInutilizarNFe(boolean ambProducao, String cUF, String cnpj, Object anoO, String modelo, String serie, int numNFini, int numNFfim, String justificativa) throws Exception {
		
		cnpj = StrUtils.somenteNumeros(cnpj);

		cUF = String.valueOf( BRUtils.getUFNumber(cUF) );
		
		//<Id + UF + ano + cnpj + mod + serie + nfi + nff>
		
		int ano;
		if(anoO instanceof Date) {
			Date dtAno = (Date)anoO;
			ano = dtAno.getYear() + 1900;
		} else {
			ano = Integer.parseInt( String.valueOf(anoO) );
		}
		String sAno = StrUtils.concatLeft(String.valueOf(ano % 2000), 2, "0");
		
		String id = "ID"+cUF+sAno+cnpj+BRUtils.concatLeft(modelo, 2, "0")+BRUtils.concatLeft(serie, 3, "0")+BRUtils.concatLeft(String.valueOf(numNFini), 9, "0")+BRUtils.concatLeft(String.valueOf(numNFfim), 9, "0");
		
		return  "<inutNFe versao=\"3.10\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infInut Id=\""+id+"\">"+
		 "<tpAmb>"+(ambProducao ? "1" : "2")+"</tpAmb>"+
		 "<xServ>INUTILIZAR</xServ>"+
		 "<cUF>"+cUF+"</cUF>"+
         "<ano>"+sAno+"</ano>"+
         "<CNPJ>"+cnpj+"</CNPJ>"+
         "<mod>"+modelo+"</mod>"+
         "<serie>"+serie+"</serie>"+
         "<nNFIni>"+numNFini+"</nNFIni>"+
         "<nNFFin>"+numNFfim+"</nNFFin>"+
         "<xJust>"+XMLUtil.escapeXMLString(justificativa)+"</xJust></infInut></inutNFe>";
	}

	/**
	 * Last printer built by l2sSEFAZImpressaoConfiguraImpressora, shared by all callers and used
	 * when printing is called without a printer.
	 */
	public static Object _ultimaImpressora = null;
	/**
	 * A null impressora falls back to the last configured printer; any non-null value must be a
	 * DirectPrinterInterface or the cast throws ClassCastException.
	 */
	public static final boolean l2sSEFAZImprimirDANFE(String xml, String logomarca, String cIdToken, String csc, Object extras, Object impressora) throws Exception {
		
		DirectPrinterInterface printer = (DirectPrinterInterface)(impressora == null ? _ultimaImpressora : impressora);
		return ImprimirDANFETexto.imprimirDireto(xml, logomarca, cIdToken, csc, printer, getMap(extras));
	}
	
	/**
	 * PORTA and MODELO are written after the extras are copied, so they override extras entries
	 * with those keys. Returns true only when the factory gave a printer.
	 */
	public static final boolean l2sSEFAZImpressaoConfiguraBematech(String porta, String modelo, Object extras) throws Exception {
		Map<String, Object> parametros = getMap(extras);
		parametros.put("PORTA", porta);
		parametros.put("MODELO", modelo);
		if( l2sSEFAZImpressaoConfiguraImpressora("BEMATECH", parametros) != null ) {
			return true;
		}
		return false;
	}
	
	/**
	 * The factory result is stored as the shared last printer even when it is null, which then
	 * becomes the fallback for printing.
	 */
	public static final DirectPrinterInterface l2sSEFAZImpressaoConfiguraImpressora(String tipo, Object parametros) throws Exception {
		DirectPrinterInterface printer = PrinterFactory.get(tipo, getMap(parametros));
		_ultimaImpressora = printer;
		return printer;
	}
	
	
	
	//MDF-e
	
	private static MDFe getMDFe(Object connector) throws L2Exception, XPathException, IOException {
		return getConector(connector).getMDFe();
	}
	
	public static final String l2sSEFAZMDFeStatusServico(Object connector, String xmlDados) throws Exception {
		MDFe mdfeCon = getMDFe(connector);
		// Empty or null input builds consStatServMDFe with the connector's environment; other
		// input is sent as given.
		if(StrUtils.isNullOrEmpty(xmlDados)) { //Monta o XML se não informou
			
			xmlDados = 
					"<consStatServMDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\"1.00\">"+
					"<tpAmb>"+mdfeCon.getConector().getTipoAmbiente()+"</tpAmb>"+
					"<xServ>STATUS</xServ>"+
					"</consStatServMDFe>";
		}
		return mdfeCon.callMDFeStatusServico(xmlDados);
	}
	
	public static final String l2sSEFAZMDFeRecepcao(Object connector, String xmlDados) throws Exception {
		MDFe mdfeCon = getMDFe(connector); 
		return mdfeCon.callMDFeRecepcao(xmlDados);
	}
	
	public static final String l2sSEFAZMDFeRetRecepcao(Object connector, String xmlDados) throws Exception {
		MDFe mdfeCon = getMDFe(connector);
		// Input shorter than 50 characters is taken as a receipt number and wrapped in
		// consReciMDFe; longer input is sent as ready XML.
		if(xmlDados.length() < 50) {
			xmlDados = "<consReciMDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\"1.00\">"+
											"<tpAmb>"+mdfeCon.getConector().getTipoAmbiente()+"</tpAmb>"+
											"<nRec>"+xmlDados+"</nRec>"+
										"</consReciMDFe>";
		}
		return mdfeCon.callMDFeRetRecepcao(xmlDados);
	}

	public static final String l2sSEFAZMDFeRecepcaoEvento(Object connector, String xmlDados) throws Exception {
		MDFe mdfeCon = getMDFe(connector);
		return mdfeCon.callMDFeRecepcaoEvento(xmlDados);
	}
	
	public static final String l2sSEFAZMDFeConsulta(Object connector, String xmlDados) throws Exception {
		MDFe mdfeCon = getMDFe(connector);
		// Input of at most 44 characters is taken as an access key, reduced to digits and wrapped
		// in consSitMDFe; longer input is sent as ready XML.
		if(xmlDados.length() <= 44) {
			xmlDados = StrUtils.somenteNumeros(xmlDados);
			xmlDados = "<consSitMDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\"1.00\">"+
						"<tpAmb>"+mdfeCon.getConector().getTipoAmbiente()+"</tpAmb>"+
						"<xServ>CONSULTAR</xServ>"+
						"<chMDFe>"+xmlDados+"</chMDFe>"+
						"</consSitMDFe>";
		}		
		return mdfeCon.callMDFeConsulta(xmlDados);
	}
	
	/**
	 * Sent unchanged; unlike status, receipt and query, no request is built here for short input.
	 */
	public static final String l2sSEFAZMDFeConsNaoEnc(Object connector, String xmlDados) throws Exception {
		MDFe mdfeCon = getMDFe(connector);
		return mdfeCon.callMDFeConsNaoEnc(xmlDados);
	}
	
}
