/*
 * Acts as a static facade over SEFAZ connectors, holding the shared state that the other calls
 * rely on. It creates a SEFAZConector with a certificate and registers it under its toString key,
 * then resolves that connector (or the last one created) for every later call. Those calls reach
 * the NF-e and CT-e web services, sign XML, build request XML text and render DANFE PDFs. NF-e
 * builders are kept in a second map so callers can refer to them by a string key. In production,
 * license checks through Authorization run before certificate loading, signing, XML building and
 * DANFE generation.
 */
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
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.xpath.XPathException;

public class MakerProxy {

	/**
	 * Certificate type names accepted by l2sSEFAZInitConector; they are compared
	 * case-insensitively, so "a1" also selects the A1 loader.
	 */
	public static final String CERTIFICADO_A1 = "A1";
	public static final String CERTIFICADO_A3 = "A3";
	public static final String CERTIFICADO_MSCAPI = "MsCapi";
	
	/**
	 * Connector registry keyed by each connector's toString, so a caller that only holds that
	 * string can reach the connector again through getConector.
	 */
	private static Map<String,SEFAZConector> _conectores = new TreeMap<String,SEFAZConector>();
	
	/**
	 * Builders created by l2sSEFAZNfeXMLCriarNFe, keyed by toString, so getXMLBuilder can resolve
	 * either the object or its string form.
	 */
	protected static Map<String,NFeXMLBuilder> _xmlBuilders = new TreeMap<String,NFeXMLBuilder>();
	
	/**
	 * Key of the most recently created connector; getConector uses it whenever the caller passes
	 * null or the text "null".
	 */
	private static String _ultimoConector = null;

	/**
	 * Passed to every Authorization license check made in this class.
	 */
	private static final String buildDate = "2015-12-20";
	
	private static final String AMBIENTE_PRODUCAO = "1";
	
	/**
	 * Picks the certificate loader from certTipo and runs the license check for that type before
	 * loading, but only in production. producao maps to tpAmb 1, otherwise 2. For example, ("SP",
	 * false, "a3", path, pass) loads an A3 certificate without a license check and creates a
	 * connector with tpAmb 2. An unrecognised type reaches the final L2Exception.
	 */
	public static final Object l2sSEFAZInitConector(String uf, boolean producao, String certTipo, String certConfPath, String certPass) throws Exception{
		SEFAZConector sefazCon = null;
		
		X509Cert cert = null;
		if(CERTIFICADO_A1.equalsIgnoreCase(certTipo)){
			if(producao){
				Authorization.checkAuth("SEFAZ-A1",buildDate);
			}
			cert = new X509CertA1(certConfPath, certPass);
		}else if(CERTIFICADO_A3.equalsIgnoreCase(certTipo)){
			if(producao){
				Authorization.checkAuth("SEFAZ-A3",buildDate);
			}
			cert = new X509CertA3(certConfPath, certPass);
		}else if(CERTIFICADO_MSCAPI.equalsIgnoreCase(certTipo)){
			if(producao){
				Authorization.checkAuth("SEFAZ-MSCAPI",buildDate);
			}
			cert = new X509CertMsCapi(certConfPath, certPass);
		}		
		// cert stays null only when certTipo matched none of the three constants.
		if(cert != null){
			sefazCon = new SEFAZConector(uf, (producao ? 1 : 2));
			sefazCon.setCert(cert);
			// Each new connector replaces the previous default, so later calls that pass null go
			// to this one.
			_ultimoConector = sefazCon.toString();
			_conectores.put(_ultimoConector, sefazCon);
			return sefazCon;
		}		
		
		throw new L2Exception("Tipo de conector não suportado: " + certTipo);
	}
	
	public static final void l2sSEFAZConectorDefinirTipoServico(Object conO, String tipo) throws Exception{
		SEFAZConector connector = getConector(conO);
		// Removes hyphens and upper-cases with Locale.US so the result does not depend on the
		// platform locale; for example "ab-c" becomes "ABC". A null tipo fails here with a
		// NullPointerException.
		tipo = tipo.replaceAll("-", "").toUpperCase(Locale.US);
		connector.setTipoServico(tipo);
	}

	/**
	 * Stores the issuer's identification on the resolved connector as given; nothing is validated
	 * here.
	 */
	public static void l2sSEFAZDefinirDocEmissor(final Object conO,
			final String cnpj, final String inscEstadual,
			final String razaoSocial) throws L2Exception, XPathException, IOException {
		final SEFAZConector con = getConector(conO);
		con.setNome(razaoSocial);
		con.setInscEstadual(inscEstadual);
		con.setCpfCnpj(cnpj);
	}	
	
	/**
	 * Resolves in this order: null or "null" goes to the last created connector, if it is still
	 * registered. A SEFAZConector instance is returned as is, even if it is not registered. Any
	 * other value is looked up by its String.valueOf key. An unknown key, or a missing default,
	 * raises L2Exception.
	 */
	private static SEFAZConector getConector(Object connector) throws L2Exception, XPathException, IOException{
		// The "null" text check covers callers that pass a null value already converted to a
		// string.
		if((connector == null) || ("null".equalsIgnoreCase(String.valueOf(connector)))){
			if(_ultimoConector != null && _conectores.containsKey(_ultimoConector)){
				return _conectores.get(_ultimoConector);
			}
			throw new L2Exception("Informe o conector, ou crie um conector antes de chamar os métodos de comunicação ou assinatura.");	
		}else{
			if(connector instanceof SEFAZConector){
				final SEFAZConector sefazConn = (SEFAZConector)connector;
				return sefazConn;
			}else {
				if(!_conectores.containsKey(String.valueOf(connector))){
					throw new L2Exception("Informe o conector");						
				}
				return _conectores.get(String.valueOf(connector));
			}
		}
	}
	
	public static void l2sSEFAZDefinirServidor(final Object conO,
			final String servidor) throws L2Exception, XPathException, IOException {
		final SEFAZConector con = getConector(conO);
		con.setServidorEntrega(servidor);
	}

	/**
	 * Sets the trust store on the connector's certificate object, so it applies to every later
	 * call made with that certificate.
	 */
	public static void l2sSEFAZConectorDefinirTrustStore(final Object conO, final String trustStoreFileName, final String trustStorePassword) throws L2Exception, XPathException, IOException {
		final SEFAZConector nfe = getConector(conO);
		nfe.getCert().setTrustStore(trustStoreFileName, trustStorePassword);
	}
	
	public static final List<String> l2sSEFAZConectorListarCertificados(Object connector) throws Exception{
		final SEFAZConector nfeConn = getConector(connector);
		return nfeConn.getCert().getCertificados();
	}	
	
	/**
	 * Generic entry point: the service name and version are passed straight to the connector, with
	 * null as the third argument.
	 */
	public static final String l2sSEFAZCallWS(Object connector, String svcName, String svcVersion, String xmlData) throws Exception{
		SEFAZConector nfeConn = getConector(connector);
		return nfeConn.callService(svcName, svcVersion, null, xmlData);
	}	
	
	/**
	 * Without a SEFAZ-XML license, signing is refused when the connector is in production or the
	 * XML contains "tpAmb>1<". Otherwise it proceeds, which allows homologation XML to be signed
	 * without a license.
	 */
	public static final String l2sSEFAZAssinarXML(Object conO, String xml, String tag) throws Exception{
		SEFAZConector connector = getConector(conO);
		if(!Authorization.hasAuth("SEFAZ-XML", buildDate)){
			if((connector.getTipoAmbiente() == 1) || (xml.indexOf("tpAmb>1<") > 0)){
				throw new L2Exception("É necessário ter uma licença da API de"
						+ " SEFAZ-XML para executar esta ação no XML informado.");
			}
		}
		String xmlAssinado = connector.getCert().signXML(xml, "utf-8", tag);
		// Strips every CR, LF and CRLF from the signed text, so "a\r\nb" becomes "ab" and the
		// result is a single line.
		return xmlAssinado.replaceAll("\\r\\n|\\r|\\n", "");
	}
	
	public static final String l2sSEFAZNFCeXMLAdicionarDadosQrCode(String xmlAssinado, String cldToken, String csc) throws Exception {		
		return NFCeHelper.addQrCode(xmlAssinado, cldToken, csc);
	}
	
	/**
	 * The NF-e service wrappers below all resolve the connector through getNFe and forward the XML
	 * unchanged to the matching NFe3 call.
	 */
	public static final String l2sSEFAZNfeStatusServico(Object conO, String xmlDados) throws Exception{
		NFe3 nfeConn = getNFe(conO);
		return nfeConn.callNfeStatusServico(xmlDados);		
	}
	
	public static final String l2sSEFAZNfeAutorizacao(Object conO, String xmlLote) throws Exception{
		NFe3 nfeConn = getNFe(conO);
		return nfeConn.callNFeAutorizacao(xmlLote);
	}
	
	public static final String l2sSEFAZNfeRetAutorizacao(Object conO, String xmlConsultaLote) throws Exception{
		NFe3 nfeConn = getNFe(conO);
		return nfeConn.callNFeRetAutorizacao(xmlConsultaLote);
	}
	
	public static final String l2sSEFAZNfeConsultaCadastro(Object conO, String xmlConsultaCadastro) throws Exception{
		NFe3 nfeConn = getNFe(conO);
		return nfeConn.callNfeConsultaCadastro(xmlConsultaCadastro);
	}
	
	public static final String l2sSEFAZNfeConsultaProtocolo(Object connector, String xmlConsultaProtocolo) throws Exception{
		final NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeConsultaProtocolo(xmlConsultaProtocolo);
	}	
	
	public static final String l2sSEFAZNfeCancelamento(Object connector, String xmlDados) throws Exception{
		final NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeCancelamento(xmlDados);
	}
	
	public static final String l2sSEFAZNfeRecepcaoEvento(Object connector, String xmlEvento) throws Exception{
		final NFe3 nfeConn = getNFe(connector);
		return nfeConn.callSEFAZRecepcaoEvento(xmlEvento);
	}
	
	public static final String l2sSEFAZNfeInutilizacao(Object connector, String xmlDados) throws Exception{
		final NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeInutilizacao(xmlDados);
	}
	
	public static final String l2sSEFAZNfeDistribuicaoDFe(Object connector, String xml) throws Exception{
		final NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeDistribuicaoDFe(xml);
	}
	
	public static final String l2sSEFAZNfeConsultaDest(Object connector, String xml) throws Exception{
		final NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeConsultaDest(xml);
	}
	
	public static final String l2sSEFAZNfeDownloadNF(Object connector, String xml) throws Exception{
		final NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeDownloadNF(xml);
	}
	
	/**
	 * Parses NF-e XML locally; no connector or license is involved.
	 */
	public static final Map<String,Object> l2sSEFAZProcessarXML(String xml) throws Exception {
		return LerXML.processarXML(xml);
	}
	
	/**
	 * Requires the SEFAZ-XML license in every environment. detectXSDFile may choose the schema
	 * path from the XML content before validation.
	 */
	public static final String l2sSEFAZValidarXML(String xml, String xsdPath) throws Exception {		
		Authorization.checkAuth("SEFAZ-XML",buildDate);
		xsdPath = XmlUtils.detectXSDFile(xml, xsdPath);
		return XMLValidator.validarXML(XmlUtils.getXmlText(xml), xsdPath, false);		
	}
	
	/**
	 * Builds the consSitNFe request using the connector's data version and tpAmb; chNFe is
	 * inserted as given.
	 */
	public static final String l2sSEFAZNfeConsultaSitXML(Object connector, String chNFe) throws Exception{
		SEFAZConector con = getConector(connector);
		if(con.getTipoAmbiente() == 1){
			Authorization.checkAuth("SEFAZ-XML",buildDate);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<consSitNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(con.getNFe().getVersaoDados()).append("\">");
		sb.append("<tpAmb>").append(con.getTipoAmbiente()).append("</tpAmb>");
		sb.append("<xServ>CONSULTAR</xServ>");
		sb.append("<chNFe>").append(chNFe).append("</chNFe>");
		sb.append("</consSitNFe>");
		return sb.toString();
	}
	
	public static final String l2sSEFAZCCeXML(Object connector, String idLote, String cOrgao, String CNPJ, String chNFe, 
			String tpEvento, long nSeqEvento, String descEvento, String xCorrecao, String xCondUso) throws Exception {
		// Uses the current time as dhEvento.
		return l2sSEFAZCCeXML(connector, idLote, cOrgao, CNPJ, chNFe, new Date(), tpEvento, nSeqEvento, descEvento, xCorrecao, xCondUso);
	}
	
	public static final String l2sSEFAZCCeXML(Object connector, String idLote, String cOrgao, String CNPJ, String chNFe, Date dhEvento,
			String tpEvento, long nSeqEvento, String descEvento, String xCorrecao, String xCondUso) throws Exception{
		// The license check applies only to production connectors; homologation requests are built
		// without it.
		if(getConector(connector).getTipoAmbiente() == 1){
			Authorization.checkAuth("SEFAZ-XML",buildDate);
		}
		// String.replace removes every "NFe" occurrence, so both the Id and chNFe carry the bare
		// key.
		if(chNFe.startsWith("NFe")){
			chNFe = chNFe.replace("NFe", "");
		}
		SEFAZConector nfeConn = getConector(connector);
		// The event Id joins "ID", tpEvento, the key and nSeqEvento passed through
		// StrUtils.concatLeft with width 2 and filler "0".
		String eventID = "ID" + tpEvento + chNFe + StrUtils.concatLeft(String.valueOf(nSeqEvento), 2, "0");		
		StringBuilder sb = new StringBuilder();
		sb.append("<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(nfeConn.getNFe().getVersaoDados("envEvento")).append("\">");
		sb.append("<idLote>").append(idLote).append("</idLote>");
		sb.append("<evento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(nfeConn.getNFe().getVersaoDados("envEvento")).append("\">");
			sb.append("<infEvento Id=\"").append(eventID).append("\">");
				// An empty cOrgao falls back to the connector's UF code.
				sb.append("<cOrgao>").append(StrUtils.isNullOrEmpty(cOrgao) ? String.valueOf(nfeConn.getCodUF()) : cOrgao).append("</cOrgao>");
				sb.append("<tpAmb>").append(nfeConn.getTipoAmbiente()).append("</tpAmb>");
				sb.append("<CNPJ>").append(StrUtils.somenteNumeros(CNPJ)).append("</CNPJ>");
				sb.append("<chNFe>").append(chNFe).append("</chNFe>");
				sb.append("<dhEvento>").append(NFeXMLBuilder.formatarValor(dhEvento, "TDateTimeUTC")).append("</dhEvento>");
				sb.append("<tpEvento>").append(tpEvento).append("</tpEvento>");
				sb.append("<nSeqEvento>").append(nSeqEvento).append("</nSeqEvento>");
				sb.append("<verEvento>1.00</verEvento>");
				sb.append("<detEvento versao=\"").append(nfeConn.getNFe().getVersaoDados("envEvento")).append("\">");
					// These free-text fields are escaped so characters such as '&' or '<' do not
					// break the XML.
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
	 * Builds consReciNFe for a receipt number; unlike the other builders here, it makes no license
	 * check.
	 */
	public static final String l2sSEFAZNfeRetAutorizacaoXML(Object connector, String nRec) throws Exception{
		final SEFAZConector nfeConn = getConector(connector);
		final StringBuilder sb = new StringBuilder();
		sb.append("<consReciNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(nfeConn.getNFe().getVersaoDados()).append("\">");
		sb.append("<tpAmb>").append(nfeConn.getTipoAmbiente()).append("</tpAmb>");
		sb.append("<nRec>").append(nRec).append("</nRec>");
		sb.append("</consReciNFe>");
		return sb.toString();
	}
	
	public static final String l2sSEFAZNfeConsultaCadastroXML(Object connector, String uf, String doc) throws Exception{
		if(getConector(connector).getTipoAmbiente() == 1){
			Authorization.checkAuth("SEFAZ-XML",buildDate);
		}
		NFe3 nfeConn = getNFe(connector); 
		// Keeps digits only. Then 11 or fewer digits are sent as CPF and longer values as CNPJ;
		// for example, "123.456.789-01" gives 11 digits and becomes a CPF.
		doc = Utils.somenteNumeros(doc);
		StringBuilder sb = new StringBuilder();
		sb.append("<ConsCad xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(nfeConn.getVersaoDados("NfeConsultaCadastro")).append("\" >");
		sb.append("<infCons><xServ>CONS-CAD</xServ>");
		sb.append("<UF>").append(uf).append("</UF>");
		if(doc.length() <= 11){
			sb.append("<CPF>").append(doc).append("</CPF>");
		}else{
			sb.append("<CNPJ>").append(doc).append("</CNPJ>");
		}
		sb.append("</infCons></ConsCad>");
		
		return sb.toString();
	}
	
	private static NFe3 getNFe(Object connector) throws L2Exception, XPathException, IOException{
		return getConector(connector).getNFe();
	}

	
	/**
	 * The CT-e wrappers resolve the connector through getCTe and forward the XML unchanged.
	 */
	public static final String l2sSEFAZCteRecepcao(Object connector, String xmlDados) throws Exception{
		return getCTe(connector).callCteRecepcao(xmlDados);
	}
	
	public static final String l2sSEFAZCteRetRecepcao(Object connector, String xmlDados) throws Exception{
		return getCTe(connector).callCteRetRecepcao(xmlDados);
	}
	
	public static final String l2sSEFAZCteCancelamento(Object connector, String xmlDados) throws Exception{
		return getCTe(connector).callCteCancelamento(xmlDados);
	}
	
	public static final String l2sSEFAZCteInutilizacao(Object connector, String xmlDados) throws Exception{
		return getCTe(connector).callCteInutilizacao(xmlDados);
	}
	
	public static final String l2sSEFAZCteConsultaProtocolo(Object connector, String xmlDados) throws Exception{
		return getCTe(connector).callCteConsultaProtocolo(xmlDados);
	}

	public static final String l2sSEFAZCteStatusServico(Object connector, String xmlDados) throws Exception{
		CTe2 cteCon = getCTe(connector);
		
		// When no XML is given, a default consStatServCte is built from the CT-e data version and
		// the connector's tpAmb.
		if(StrUtils.isNullOrEmpty(xmlDados)){
			final StringBuilder xml = new StringBuilder();
	        xml.append("<consStatServCte versao=\"").append(cteCon.getVersaoDados())
	        	.append("\" xmlns=\"http://www.portalfiscal.inf.br/cte\">")
	        .append("<tpAmb>").append(cteCon.getConector().getTipoAmbiente()).append("</tpAmb>")
	        .append("<xServ>STATUS</xServ>")
	        .append("</consStatServCte>");
			xmlDados = xml.toString();
		}
		
		return getCTe(connector).callCteStatusServico(xmlDados);
	}
	
	public static final String l2sSEFAZCteRecepcaoEvento(Object connector, String xmlDados) throws Exception{
		return getCTe(connector).callCteRecepcaoEvento(xmlDados);
	}
	
	private static CTe2 getCTe(Object connector) throws L2Exception, XPathException, IOException{
		return getConector(connector).getCTe();
	}
	
	/**
	 * notas may be a single builder or a List of builders. List elements are cast without
	 * checking, so other element types fail inside criarLote. Any other value raises L2Exception.
	 */
	public static final String l2sSEFAZNfeXMLMontarLote(Object connector, String versao, long idLote, int indSinc, Object notas) throws Exception{
		if(getConector(connector).getTipoAmbiente() == 1){
			Authorization.checkAuth("SEFAZ-XML",buildDate);
		}
		NFeXMLBuilder builder;
		if(notas instanceof NFeXMLBuilder){
			NFeXMLBuilder xmlNota = (NFeXMLBuilder)notas;
			builder = NFeXMLBuilder.criarLote(versao, idLote, indSinc, xmlNota);
		}else if(notas instanceof List<?>){
			@SuppressWarnings("unchecked")
			List<NFeXMLBuilder> listaNotas =  (List<NFeXMLBuilder>)notas;
			builder = NFeXMLBuilder.criarLote(versao, idLote, indSinc, listaNotas );
		}else{
			throw new L2Exception("Informe as NF-e que irão compor o lote.");
		}				
		
		return builder.getXML();
	}
	
	/**
	 * dhEmissao is converted by DateUtils.getDate. The new builder is registered by its toString
	 * so later calls may pass either the object or that string.
	 */
	public static final NFeXMLBuilder l2sSEFAZNfeXMLCriarNFe(Object connector, Object dhEmissao, String modelo, String serie, String nNF, int tpEmissao, String cNF,
			final String versao) throws Exception{
		if(getConector(connector).getTipoAmbiente() == 1){
			Authorization.checkAuth("SEFAZ-XML",buildDate);
		}
		Date dataTratada = DateUtils.getDate(dhEmissao);
		
		NFeXMLBuilder xmlBuilder = NFeXMLBuilder.criarNFe(getConector(connector),  dataTratada, modelo, serie, nNF, tpEmissao,
				cNF, versao);
		
		_xmlBuilders.put(xmlBuilder.toString(), xmlBuilder);
		
		return xmlBuilder;
	}

	
    /**
     * Resolves the builder through getXMLBuilder and sets the tag value with the optional mask.
     */
    public static final void l2sSEFAZNfeXMLDefinirValor(Object xmlObject, String tagName, Object value, String maskFormat) throws Exception{
        final NFeXMLBuilder builder = getXMLBuilder(xmlObject);
        builder.setValue(tagName, value, maskFormat);
    }	
	
	
	public static final String l2sSEFAZNfeXMLObterChNFe(Object xmlObject) throws Exception{
		final NFeXMLBuilder builder = getXMLBuilder(xmlObject);
		return builder.getChNFe();
	}
	
	
	public static final String l2sSEFAZNfeGerarDANFE(String xml, String logomarca) throws Exception {
		// Renders without QR-code token and CSC.
		return l2sSEFAZNfeGerarDANFE(xml, logomarca, null, null);
	}
	
	/**
	 * Both branches create the file in the default temporary directory and differ only in prefix.
	 * The empty file created here is then passed as a path to the five-argument overload, which
	 * writes the PDF into it.
	 */
	public static final String l2sSEFAZNfeGerarDANFE(String xml, String logomarca, String cIdToken, String csc) throws Exception {
		String tempDir = System.getProperty("java.io.tmpdir");
        File outputFile;
        if(!Utils.isNullOrEmpty(tempDir)){
        	outputFile = File.createTempFile("danfe_l2s_tmp", ".pdf");
        }else{
        	outputFile = File.createTempFile("danfe_l2s_t", ".pdf");
        }
		
        return l2sSEFAZNfeGerarDANFE(xml, logomarca, cIdToken, csc, outputFile.getAbsolutePath());
	}
	
	public static final String l2sSEFAZNfeGerarDANFE(String xml, String logomarca, String cIdToken, String csc, String outputFile) throws Exception {
		File oFile;
		// An empty path gives a new temporary file. A directory gives a new temporary file inside
		// it. Any other path is used as is.
		if(Utils.isNullOrEmpty(outputFile)){
			oFile = File.createTempFile("l2s_danfe_tmp_", ".pdf");
		}else{
			oFile = new File(outputFile);
			if(oFile.isDirectory()){
				oFile = File.createTempFile("l2s_danfe_t_", ".pdf", oFile);
			}
		}
		
		// The license check runs only when the XML contains "<tpAmb>1<" after its first character.
		if(xml.indexOf("<tpAmb>1<") > 0){
			Authorization.checkAuth("SEFAZ-DANFE", buildDate);
		}
		
		// An empty logo path is turned into null before it is passed to ImprimirDANFE.
		if(Utils.isNullOrEmpty(logomarca)){
			logomarca = null;
		}
		
		ImprimirDANFE.buildPDF(xml, logomarca, oFile, cIdToken, csc);			
		
		return oFile.getAbsolutePath();
	}	
	
	/**
	 * A null value raises L2Exception, and a builder instance is returned directly. Anything else
	 * must match a key registered by l2sSEFAZNfeXMLCriarNFe.
	 */
	private static NFeXMLBuilder getXMLBuilder(Object xmlObject) throws L2Exception{
		if(xmlObject == null){
			throw new L2Exception("O XML não pode ser nulo.");
		}
		
		if(xmlObject instanceof NFeXMLBuilder){
			return (NFeXMLBuilder)xmlObject;
		}
		
		if(!_xmlBuilders.containsKey(String.valueOf(xmlObject))){
			throw new L2Exception("O XML informado ('" + String.valueOf(xmlObject) + "') não existe.");
		}
		
		NFeXMLBuilder xmlBuilder = _xmlBuilders.get(String.valueOf(xmlObject));
		
		return xmlBuilder;
	}	

	

	public static String l2sSEFAZXmlDistribuicao(String xml, String protocolo, String chaveAcesso)throws Exception{
		return XmlDistribuicao.build(xml, protocolo, chaveAcesso);		
	}
	
	/**
	 * Needs no connector: tpAmb comes from the flag (1 when true, 2 otherwise), and the schema
	 * version is fixed at 2.00.
	 */
	public static String l2sSEFAZXmlCancelarNFe(boolean ambProducao, String chNFe, String nProt, String xJust){
		String xml;
		
		StringBuilder sb = new StringBuilder();
		sb.append("<cancNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"2.00\">");
		  sb.append("<infCanc Id=\"ID").append(chNFe).append("\">");
		    sb.append("<tpAmb>").append((ambProducao ? "1" : "2")).append("</tpAmb>");
		    sb.append("<xServ>CANCELAR</xServ>");
		    sb.append("<chNFe>").append(chNFe).append("</chNFe>");
		    sb.append("<nProt>").append(nProt).append("</nProt>");
		    //O campo xJust precisa ser escapeado pois pode conter caracteres
		    //como '&', '<', etc. que irão quebrar a estrutura do xml caso enviados sem serem tratados.
		    sb.append("<xJust>").append(XMLUtil.escapeXMLString(xJust)).append("</xJust>");
		  sb.append("</infCanc>");
		sb.append("</cancNFe>");
		
		xml = sb.toString();

		return xml;
	}
	
	public static String l2sSEFAZXmlCartaCorrecao110111(boolean tpAmb, int lote, String cOrgao, String CNPJ, String chNFe, Date dhEvento,
			int nSeqEvento, 
			String nProt, String xJust)throws Exception{
		// Removes "NFe" from the key and keeps only digits in the CNPJ before they go into the Id
		// and body.
		chNFe = chNFe.replace("NFe", "");
		CNPJ = StrUtils.somenteNumeros(CNPJ);
		String tpEvento = "110111";
		
		String descEvento = "Cancelamento";
		
		// "Z" yields an offset such as "-0300". substring(0,3) gives "-03" and substring(3,5)
		// gives "00", which are rejoined as "-03:00" at the end of the pattern.
		String tz = DateUtils.format(dhEvento, "Z");
		String dhEventoStr = DateUtils.format(dhEvento, "yyyy-MM-dd'T'HH:mm:ss" + tz.substring(0,3) + ":"+tz.substring(3,5));
		//2012-09-01T13:00:00-03:00

		final String xml = 
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
				"<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">"+
					"<idLote>" + String.valueOf(lote) + "</idLote>"+
					"<evento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">" +
						"<infEvento Id=\"ID"+tpEvento + chNFe + StrUtils.concatLeft(String.valueOf(nSeqEvento), 2, "0") + "\">"+
							"<cOrgao>" + cOrgao + "</cOrgao>"+
							"<tpAmb>" + (tpAmb ? "1" : "2") + "</tpAmb>"+
							"<CNPJ>" + CNPJ + "</CNPJ>"+
							"<chNFe>" + chNFe + "</chNFe>"+
							"<dhEvento>" + dhEventoStr + "</dhEvento>"+
							"<tpEvento>" + tpEvento + "</tpEvento>"+
							(nSeqEvento < 1 ? "" : "<nSeqEvento>" + nSeqEvento + "</nSeqEvento>")+
							"<verEvento>1.00</verEvento>"+
							"<detEvento versao=\"1.00\">"+
								"<descEvento>" + descEvento + "</descEvento>"+
								(StrUtils.isNullOrEmpty(nProt) ? "" : "<nProt>" + nProt + "</nProt>")+
								"<xJust>" + XMLUtil.escapeXMLString(xJust) + "</xJust>"+
							"</detEvento>"+
						"</infEvento>"+
					"</evento>"+
				"</envEvento>";
		
		return xml;
	}
	
	public static String l2sSEFAZXmlInutilizarNFe(boolean ambProducao, String cUF, String cnpj, Object anoO, 
			String modelo, String serie, int numNFini, int numNFfim, String justificativa) throws Exception{
		// Keeps digits only in the CNPJ and turns the UF into its numeric code through
		// BRUtils.getUFNumber.
		cnpj = StrUtils.somenteNumeros(cnpj);
		cUF = String.valueOf(BRUtils.getUFNumber(cUF));
		int ano;
		// A Date gives its year through getYear()+1900. Any other value is parsed as an integer,
		// so non-numeric text throws NumberFormatException.
		if(anoO instanceof Date){
			Date dtAno = (Date)anoO;
			ano = dtAno.getYear() + 1900;
		}else{
			ano = Integer.parseInt(String.valueOf(anoO));
		}

		// ano % 2000 is passed through concatLeft with width 2 and filler "0"; for example, 2015
		// gives "15" and 2009 gives "9" before that call.
		String sAno = StrUtils.concatLeft(String.valueOf(ano % 2000), 2, "0");
       	
       	// The Id concatenates UF code, year, CNPJ, model, series and the first and last numbers.
       	// Each part goes through concatLeft with the width shown: 2, 3, 9 and 9.
       	String id = "ID" + cUF + 
       			sAno + 
        		cnpj + 
        		BRUtils.concatLeft(modelo, 2, "0") + 
        		BRUtils.concatLeft(serie, 3, "0") + 
        		BRUtils.concatLeft(String.valueOf(numNFini), 9, "0") + 
        		BRUtils.concatLeft(String.valueOf(numNFfim), 9, "0");
		
		// The schema version is fixed at 3.10, and only the justification is escaped.
		return "<inutNFe versao=\"3.10\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">" +
				"<infInut Id=\""+ id + "\">" +
					"<tpAmb>" + (ambProducao ? "1" : "2") + "</tpAmb>" +
					"<xServ>INUTILIZAR</xServ>" +
					"<cUF>" + cUF + "</cUF>" +
					"<ano>" + sAno + "</ano>" +
					"<CNPJ>" + cnpj + "</CNPJ>" +
					"<mod>" + modelo + "</mod>" +
					"<serie>" + serie + "</serie>" +
					"<nNFIni>" + numNFini + "</nNFIni>" +
					"<nNFFin>" + numNFfim + "</nNFFin>" +
					"<xJust>" + XMLUtil.escapeXMLString(justificativa) + "</xJust>" +						
				"</infInut>" +
			"</inutNFe>";
	}
}
