/*
 * Creates SEFAZ connectors from a chosen certificate type and keeps them in a static map. It
 * routes NF-e and CT-e web-service calls, XML signing and validation, request-XML assembly and
 * DANFE PDF generation through those connectors. Connector-taking methods resolve their argument
 * through getConector, which accepts the connector object, its registered string key, or null for
 * the most recently created one. NF-e builders are registered the same way, so later calls can
 * name a builder by string. Production work passes an Authorization check against buildDate first,
 * so l2sSEFAZInitConector must run before any method that resolves a connector.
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
import java.util.Map;
import java.util.TreeMap;

import javax.xml.xpath.XPathException;

public class MakerProxy {

	/**
	 * Certificate type codes, matched case-insensitively in l2sSEFAZInitConector; any other value
	 * there ends in an L2Exception.
	 */
	public static final String CERTIFICADO_A1 = "A1";
	public static final String CERTIFICADO_A3 = "A3";
	public static final String CERTIFICADO_MSCAPI = "MsCapi";

	/**
	 * Registry shared by all callers, keyed by each connector's toString(); the shown code adds
	 * entries but never removes them.
	 */
	private static Map<String, SEFAZConector> _conectores = new TreeMap<>();

	/**
	 * Registry of NF-e builders keyed by toString(), filled by l2sSEFAZNfeXMLCriarNFe and read by
	 * getXMLBuilder when a caller passes a key instead of the builder.
	 */
	protected static Map<String, NFeXMLBuilder> _xmlBuilders = new TreeMap<>();

	/**
	 * Key of the last connector registered by l2sSEFAZInitConector; getConector uses it when the
	 * caller passes null.
	 */
	private static String _ultimoConector = null;
	
	// Data de compilação para checagem de permissão de uso da API
	private static final String buildDate = "2015-10-28";

	/**
	 * Used as text inside the XML marker "tpAmb>1<" to spot production documents, matching the
	 * numeric environment 1 that connectors get for production.
	 */
	private static final String AMBIENTE_PRODUCAO = "1";

	/**
	 * Picks the certificate class from certTipo, checks the matching license only when producao is
	 * true, then wraps the certificate in a new connector and registers it as the default. For
	 * example "a3" matches CERTIFICADO_A3, while a null or unknown certTipo matches no branch and
	 * throws with that value in the message.
	 */
	public static final Object l2sSEFAZInitConector(final String uf, boolean producao, String certTipo,
			String certConfPath, String certPass) throws Exception {
		X509Cert trustStore = null;

		if (CERTIFICADO_A1.equalsIgnoreCase(certTipo)) {
			if (producao) {
				Authorization.checkAuth("SEFAZ-A1", buildDate);
			}

			trustStore = new X509CertA1(certConfPath, certPass);

		} else if (CERTIFICADO_A3.equalsIgnoreCase(certTipo)) {
			if (producao) {
				Authorization.checkAuth("SEFAZ-A3", buildDate);
			}
			
			trustStore = new X509CertA3(certConfPath, certPass);

		} else if (CERTIFICADO_MSCAPI.equalsIgnoreCase(certTipo)) {
			if (producao) {
				Authorization.checkAuth("SEFAZ-MSCAPI", buildDate);
			}
			
			trustStore = new X509CertMsCapi(certConfPath, certPass);
		}

		if (trustStore != null) {
			// The environment is stored as a number: 1 when producao is true, 2 otherwise; later
			// methods compare getTipoAmbiente() with 1 to decide on license checks.
			SEFAZConector sefazCon = new SEFAZConector(uf, producao ? 1 : 2);
			sefazCon.setCert(trustStore);
			// The connector's own toString() becomes its lookup key, so a connector with the same
			// text replaces the earlier map entry.
			_ultimoConector = sefazCon.toString();
			_conectores.put(_ultimoConector, sefazCon);

			return sefazCon;
		} else {
			throw new L2Exception("Tipo de conector não suportado: " + certTipo);
		}
	}

	/**
	 * Stores the issuer's name, state registration and CNPJ on the resolved connector for later
	 * calls that use them.
	 */
	public static void l2sSEFAZDefinirDocEmissor(Object conO, String cnpj, String inscEstadual, String razaoSocial)
			throws L2Exception, XPathException, IOException {
		SEFAZConector con = getConector(conO);
		con.setNome(razaoSocial);
		con.setInscEstadual(inscEstadual);
		con.setCpfCnpj(cnpj);
	}

	/**
	 * Resolution order: null gives the last registered connector, or an error if none exists. A
	 * SEFAZConector instance is returned as is, even if unregistered. Any other object is looked
	 * up by its String.valueOf text.
	 */
	private static SEFAZConector getConector(Object connector) throws L2Exception, XPathException, IOException {
		if (connector == null) {
			// Usando o conector padrão
			if ((_ultimoConector != null) && (_conectores.containsKey(_ultimoConector))) {
				return _conectores.get(_ultimoConector);
			} else {
				throw new L2Exception(
						"Informe o conector, ou crie um conector antes de chamar os métodos de comunicação ou assinatura.");
			}

		} else {
			if (connector instanceof SEFAZConector) {
				SEFAZConector sefazConn = (SEFAZConector) connector;
				return sefazConn;

			} else {
				// Lets callers pass the key text they got from a connector's toString(); an object
				// whose text is not a key throws L2Exception.
				if (_conectores.containsKey(String.valueOf(connector))) {
					return _conectores.get(String.valueOf(connector));
				} else {
					throw new L2Exception("Informe o conector");
				}
			}
		}
	}

	public static void l2sSEFAZDefinirServidor(Object conO, String servidor)
			throws L2Exception, XPathException, IOException {
		SEFAZConector con = getConector(conO);
		con.setServidorEntrega(servidor);
	}

	public static void l2sSEFAZConectorDefinirTrustStore(Object conO, String trustStoreFileName,
			String trustStorePassword) throws L2Exception, XPathException, IOException {
		
		SEFAZConector nfe = getConector(conO);		
		// Acts on the certificate set by l2sSEFAZInitConector, so it only affects connectors
		// created through that method or given a certificate elsewhere.
		nfe.getCert().setTrustStore(trustStoreFileName, trustStorePassword);
	}

	public static final List<String> l2sSEFAZConectorListarCertificados(Object connector) throws Exception {
		SEFAZConector nfeConn = getConector(connector);
		// The list comes from the connector's certificate object, not from this class.
		return nfeConn.getCert().getCertificados();
	}

	public static final String l2sSEFAZCallWS(Object connector, String svcName, String svcVersion, String xmlData)
			throws Exception {
		SEFAZConector nfeConn = getConector(connector);
		// Generic call by service name and version; the third argument is always null here.
		return nfeConn.callService(svcName, svcVersion, null, xmlData);
	}

	/**
	 * Signs xml at the given tag with the connector's certificate in utf-8. Without the SEFAZ-XML
	 * license, signing is refused for a production connector or for XML whose tpAmb marker shows
	 * production.
	 */
	public static final String l2sSEFAZAssinarXML(Object connector, String xml, String tag) throws Exception {
		SEFAZConector nfeConn = getConector(connector);

		if (!Authorization.hasAuth("SEFAZ-XML", buildDate)) {
			if ((nfeConn.getTipoAmbiente() == 1)
					|| (xml.indexOf("tpAmb>" + AMBIENTE_PRODUCAO + "<") > 0) ) {
				throw new L2Exception("É necessário ter uma licença da API de SEFAZ-XML para executar esta ação no XML informado.");
			}
		}

		String xmlAssinado = nfeConn.getCert().signXML(xml, "utf-8", tag);

		// Removes every CR and LF from the signed result, so "a\r\nb" becomes "ab" and the
		// returned XML is a single line.
		xmlAssinado = xmlAssinado.replaceAll("\\r\\n|\\r|\\n", "");

		return xmlAssinado;
	}

	public static final String l2sSEFAZNfeStatusServico(Object connector, String xmlDados) throws Exception {
		// The NF-e service wrappers below all resolve the connector, take its NFe3 object and pass
		// the caller's XML through unchanged; none of them does a license check.
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeStatusServico(xmlDados);
	}

	public static final String l2sSEFAZNfeAutorizacao(Object connector, String xmlLote) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNFeAutorizacao(xmlLote);
	}

	public static final String l2sSEFAZNfeRetAutorizacao(Object connector, String xmlConsultaLote) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNFeRetAutorizacao(xmlConsultaLote);
	}

	public static final String l2sSEFAZNfeConsultaCadastro(Object connector, String xmlConsultaCadastro)
			throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeConsultaCadastro(xmlConsultaCadastro);
	}

	public static final String l2sSEFAZNfeConsultaProtocolo(Object connector, String xmlConsultaProtocolo)
			throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeConsultaProtocolo(xmlConsultaProtocolo);
	}

	public static final String l2sSEFAZNfeCancelamento(Object connector, String xmlDados) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeCancelamento(xmlDados);
	}

	public static final String l2sSEFAZNfeRecepcaoEvento(Object connector, String xmlEvento) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callSEFAZRecepcaoEvento(xmlEvento);
	}

	public static final String l2sSEFAZNfeInutilizacao(Object connector, String xmlDados) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeInutilizacao(xmlDados);
	}	

	public static final String l2sSEFAZNfeDistribuicaoDFe(Object connector, String xml) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeDistribuicaoDFe(xml);
	}
	
	public static final String l2sSEFAZNfeConsultaDest(Object connector, String xml) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeConsultaDest(xml);
	}

	public static final String l2sSEFAZNfeDownloadNF(Object connector, String xml) throws Exception {
		NFe3 nfeConn = getNFe(connector);
		return nfeConn.callNfeDownloadNF(xml);
	}
	
	// ===============================================================================================
	// Métodos auxiliares para processamento do XML

	public static final Map<String, Object> l2sSEFAZProcessarXML(String xml) throws Exception {
		// Parses the given XML through LerXML into a map; no connector or license is involved.
		return LerXML.processarXML(xml);
	}

	public static final String l2sSEFAZValidarXML(String xml, String xsdPath)
			throws Exception {
		
		// Unlike the builders below, validation checks the SEFAZ-XML license regardless of
		// environment.
		Authorization.checkAuth("SEFAZ-XML", buildDate);
		
		// The XSD path used is whatever detectXSDFile returns for this XML and the caller's path,
		// so the argument may be replaced.
		xsdPath = XmlUtils.detectXSDFile(xml, xsdPath);
		
		return XMLValidator.validarXML(XmlUtils.getXmlText(xml), xsdPath, false);
	}	

	/**
	 * Builds the consSitNFe query text without sending it. The version comes from the connector's
	 * NFe3 object, tpAmb from the connector, and only chNFe is escaped as caller input.
	 */
	public static final String l2sSEFAZNfeConsultaSitXML(Object connector, String chNFe) throws Exception {
		SEFAZConector con = getConector(connector);
		if (con.getTipoAmbiente() == 1)
			Authorization.checkAuth("SEFAZ-XML", buildDate);
		
		StringBuilder sb = new StringBuilder();

		sb.append("<consSitNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" " + "versao=\""
				+ con.getNFe().getVersaoDados() + "\">");

		sb.append("<tpAmb>").append(con.getTipoAmbiente()).append("</tpAmb>");
		sb.append("<xServ>CONSULTAR</xServ>");
		sb.append("<chNFe>").append(XMLUtil.escapeXMLString(chNFe)).append("</chNFe>");

		sb.append("</consSitNFe>");

		return sb.toString();
	}

	/**
	 * Builds an envEvento request for one event. The Id attribute is "ID" + tpEvento + chNFe +
	 * nSeqEvento passed through StrUtils.concatLeft with width 2 and "0". cOrgao falls back to the
	 * connector's UF code when null or empty. Every versao attribute uses the NFe3 version for
	 * "envEvento".
	 */
	public static final String l2sSEFAZCCeXML(Object connector, String idLote, String cOrgao, String CNPJ, String chNFe,
			String tpEvento, long nSeqEvento, String descEvento, String xCorrecao, String xCondUso) throws Exception {

				// The connector is resolved twice, once here for the license check and again
				// below; both use the same rules, so null means the default connector both times.
				if (getConector(connector).getTipoAmbiente() == 1)
				Authorization.checkAuth("SEFAZ-XML", buildDate);

		SEFAZConector nfeConn = getConector(connector);

		StringBuilder sb = new StringBuilder();

		sb.append("<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\"" + " versao=\""
				+ nfeConn.getNFe().getVersaoDados("envEvento") + "\">");
		sb.append("<idLote>").append(XMLUtil.escapeXMLString(idLote)).append("</idLote>");
		sb.append("<evento xmlns=\"http://www.portalfiscal.inf.br/nfe\"" + " versao=\""
				+ nfeConn.getNFe().getVersaoDados("envEvento") + "\">");

		sb.append("<infEvento Id=\"ID").append(XMLUtil.escapeXMLString(tpEvento)).append(XMLUtil.escapeXMLString(chNFe))
				.append(StrUtils.concatLeft(String.valueOf(nSeqEvento), 2, "0")).append("\">");

		// An empty cOrgao is replaced by the connector's numeric UF code; a given value is
		// escaped.
		sb.append("<cOrgao>").append(StrUtils.isNullOrEmpty(cOrgao) ? String.valueOf(nfeConn.getCodUF()) : XMLUtil.escapeXMLString(cOrgao)).append("</cOrgao>");

		sb.append("<tpAmb>").append(nfeConn.getTipoAmbiente()).append("</tpAmb>");
		sb.append("<CNPJ>").append(XMLUtil.escapeXMLString(CNPJ)).append("</CNPJ>");
		sb.append("<chNFe>").append(XMLUtil.escapeXMLString(chNFe)).append("</chNFe>");
		sb.append("<tpEvento>").append(XMLUtil.escapeXMLString(tpEvento)).append("</tpEvento>");
		// nSeqEvento is written as the plain number here, while the Id above uses the concatLeft
		// form.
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
	 * Builds the consReciNFe receipt query from the connector's version and environment; no
	 * license check is made here.
	 */
	public static final String l2sSEFAZNfeRetAutorizacaoXML(Object connector, String nRec) throws Exception {
		SEFAZConector nfeConn = getConector(connector);

		StringBuilder sb = new StringBuilder();

		sb.append("<consReciNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" " + "versao=\""
				+ nfeConn.getNFe().getVersaoDados() + "\">");

		sb.append("<tpAmb>").append(nfeConn.getTipoAmbiente()).append("</tpAmb>");
		sb.append("<nRec>").append(XMLUtil.escapeXMLString(nRec)).append("</nRec>");

		sb.append("</consReciNFe>");

		return sb.toString();
	}

	/**
	 * Builds a ConsCad query. The license is checked only for a production connector.
	 */
	public static final String l2sSEFAZNfeConsultaCadastroXML(Object connector, String uf, String doc) throws Exception {
		
		if (getConector(connector).getTipoAmbiente() == 1)
			Authorization.checkAuth("SEFAZ-XML", buildDate);
		
		NFe3 nfeConn = getNFe(connector);

		// doc is reduced by Utils.somenteNumeros before its length is compared.
		doc = Utils.somenteNumeros(doc);

		StringBuilder sb = new StringBuilder();

		sb.append("<ConsCad xmlns=\"http://www.portalfiscal.inf.br/nfe\" " + "versao=\""
				+ nfeConn.getVersaoDados("NfeConsultaCadastro") + "\" >");
		sb.append("<infCons>");

		sb.append("<xServ>CONS-CAD</xServ>");
		sb.append("<UF>").append(XMLUtil.escapeXMLString(uf)).append("</UF>");

		// A result of 11 characters or fewer goes in CPF and a longer one in CNPJ; for example an
		// 11-character result becomes CPF and a 14-character one CNPJ.
		if (doc.length() <= 11)
			sb.append("<CPF>").append(doc).append("</CPF>");
		else
			sb.append("<CNPJ>").append(doc).append("</CNPJ>");

		sb.append("</infCons></ConsCad>");

		return sb.toString();
	}

	/**
	 * Shortcut that resolves the connector with getConector's rules and returns its NFe3 object.
	 */
	private static NFe3 getNFe(Object connector) throws L2Exception, XPathException, IOException {
		return getConector(connector).getNFe();
	}

	// ===============================================================================================
	// Métodos para processar o CTe

	public static final String l2sSEFAZCteRecepcao(Object connector, String xmlDados) throws Exception {
		// The CT-e wrappers below resolve the connector's CTe2 object and pass the XML through
		// unchanged, with no license check.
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
		return getCTe(connector).callCteStatusServico(xmlDados);
	}

	public static final String l2sSEFAZCteRecepcaoEvento(Object connector, String xmlDados) throws Exception {
		return getCTe(connector).callCteRecepcaoEvento(xmlDados);
	}

	/**
	 * Same resolution as getNFe, returning the connector's CTe2 object.
	 */
	private static CTe2 getCTe(Object connector) throws L2Exception, XPathException, IOException {
		return getConector(connector).getCTe();
	}

	// ===============================================================================================
	// Métodos auxiliares para criação do XML

	public static final String l2sSEFAZNfeXMLMontarLote(Object connector, String versao, long idLote, int indSinc,
			Object notas) throws Exception {
		// Wraps one builder or a list of builders into a lot and returns its XML text; any other
		// notas, including null, throws L2Exception.
		if (getConector(connector).getTipoAmbiente() == 1)
			Authorization.checkAuth("SEFAZ-XML", buildDate);

		NFeXMLBuilder builder;
		if (notas instanceof NFeXMLBuilder) {
			NFeXMLBuilder xmlNota = (NFeXMLBuilder) notas;

			builder = NFeXMLBuilder.criarLote(versao, idLote, indSinc, xmlNota);

		} else {
			if (notas instanceof List) {
				// The cast is unchecked, so the list's elements are not type-checked here.
				@SuppressWarnings("unchecked")
				List<NFeXMLBuilder> listaNotas = (List<NFeXMLBuilder>) notas;

				builder = NFeXMLBuilder.criarLote(versao, idLote, indSinc, listaNotas);

			} else {
				throw new L2Exception("Informe as NF-e que irão compor o lote.");
			}
		}
		return builder.getXML();
	}

	/**
	 * Creates an NF-e builder bound to the resolved connector and registers it under its
	 * toString(), so later calls can pass either the builder or that key.
	 */
	public static final NFeXMLBuilder l2sSEFAZNfeXMLCriarNFe(Object connector, Object dhEmissao, String modelo,
			String serie, String nNF, int tpEmissao, String cNF, String versao) throws Exception {
		if (getConector(connector).getTipoAmbiente() == 1)
			Authorization.checkAuth("SEFAZ-XML", buildDate);

		// dhEmissao may be any object that DateUtils.getDate accepts; the converted Date is what
		// the builder receives.
		Date dataTratada = DateUtils.getDate(dhEmissao);

		NFeXMLBuilder xmlBuilder = NFeXMLBuilder.criarNFe(getConector(connector), dataTratada, modelo, serie, nNF, tpEmissao,
				cNF, versao);
		
		_xmlBuilders.put(xmlBuilder.toString(), xmlBuilder);
		
		return xmlBuilder;
	}

	public static final void l2sSEFAZNfeXMLDefinirValor(Object xmlObject, String tagName, Object value,
			String maskFormat) throws Exception {
		// Resolves the builder by object or registry key and sets one tag value, formatted with
		// maskFormat.
		NFeXMLBuilder builder = getXMLBuilder(xmlObject);

		builder.setValue(tagName, value, maskFormat);
	}

	public static final String l2sSEFAZNfeXMLObterChNFe(Object xmlObject) throws Exception {
		NFeXMLBuilder builder = getXMLBuilder(xmlObject);

		// Returns the access key as computed by the builder from the values set so far.
		return builder.getChNFe();
	}
	
	/**
	 * Always writes to a new temporary .pdf file; the check on java.io.tmpdir only changes the
	 * file name prefix.
	 */
	public static final String l2sSEFAZNfeGerarDANFE(String xml, String logomarca) throws Exception {
		String tempDir = System.getProperty("java.io.tmpdir");
		File outputFile; 
		if (!Utils.isNullOrEmpty(tempDir)) {
			outputFile = File.createTempFile("danfe_l2s_tmp", ".pdf");
		} else {
			outputFile = File.createTempFile("danfe_l2s_t", ".pdf");
		}
		
		return l2sSEFAZNfeGerarDANFE(xml, logomarca, outputFile.getAbsolutePath());
	}

	/**
	 * Writes the DANFE PDF and returns its absolute path. An empty outputFile gives a temp file, a
	 * directory gives a temp file inside it, and any other path is used as given.
	 */
	public static final String l2sSEFAZNfeGerarDANFE(String xml, String logomarca, String outputFile) throws Exception {

		File oFile ;
		if(Utils.isNullOrEmpty(outputFile)) {
			oFile = File.createTempFile("l2s_danfe_tmp_", ".pdf");
		} else {
			oFile = new File(outputFile);
			
			if (oFile.isDirectory()) {
				oFile = File.createTempFile("l2s_danfe_t_", ".pdf", oFile);
					
			}
		}

		// The DANFE license is required only when the XML text contains "<tpAmb>1<" after its
		// first character.
		if (xml.indexOf("<tpAmb>1<") > 0) {
			Authorization.checkAuth("SEFAZ-DANFE", buildDate);
		}
		
		// An empty logo name is turned into null before buildPDF.
		if (Utils.isNullOrEmpty(logomarca)) {
			logomarca = null;
		}

		ImprimirDANFE.buildPDF(xml, logomarca, oFile);
		
		return oFile.getAbsolutePath();
	}	
	
	/**
	 * Unlike getConector there is no default: null throws, a builder instance is returned as is,
	 * and other objects must match a registered key by String.valueOf.
	 */
	private static NFeXMLBuilder getXMLBuilder(Object xmlObject) throws L2Exception {
		if (xmlObject == null) {
			throw new L2Exception("O XML não pode ser nulo.");

		} else {
			if (xmlObject instanceof NFeXMLBuilder) {

				return (NFeXMLBuilder) xmlObject;

			} else {
				if (!_xmlBuilders.containsKey(String.valueOf(xmlObject))) {
					throw new L2Exception("O XML informado ('" + String.valueOf(xmlObject) + "') não existe.");

				} else {
					NFeXMLBuilder xmlBuilder = _xmlBuilders.get(String.valueOf(xmlObject));
					return xmlBuilder;
				}
			}
		}
	}

	public static String l2sSEFAZXmlDistribuicao(String xml, String protocolo, String chaveAcesso) throws Exception {
		// Delegates building the distribution XML from the document, protocol and access key to
		// XmlDistribuicao.
		return XmlDistribuicao.build(xml, protocolo, chaveAcesso);
	}

	/**
	 * Builds a cancNFe request with fixed versao 2.00. chNFe is escaped and used both in the Id
	 * attribute and the chNFe element, and tpAmb is 1 when ambProducao is true, else 2.
	 */
	public static String l2sSEFAZXmlCancelarNFe(boolean ambProducao, String chNFe, String nProt, String xJust) {
		return "<cancNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"2.00\"><infCanc Id=\"ID" + XMLUtil.escapeXMLString(chNFe)
				+ "\">" + "<tpAmb>" + (ambProducao ? "1" : "2") + "</tpAmb>" + "<xServ>CANCELAR</xServ>" + "<chNFe>"
				+ XMLUtil.escapeXMLString(chNFe) + "</chNFe>" + "<nProt>" + XMLUtil.escapeXMLString(nProt) + "</nProt>" + "<xJust>" + XMLUtil.escapeXMLString(xJust)
				+ "</xJust>" + "</infCanc>" + "</cancNFe>";
	}

	public static String l2sSEFAZXmlCartaCorrecao110111(boolean tpAmb, int lote, String cOrgao, String CNPJ,
			String chNFe, Date dhEvento, int nSeqEvento, String nProt, String xJust) throws Exception {

		// Strips the "NFe" prefix, so "NFe3515…" becomes "3515…" in both the Id and the chNFe
		// element.
		chNFe = chNFe.replace("NFe", "");
		CNPJ = StrUtils.somenteNumeros(CNPJ);

		String tpEvento = "110111";
		String descEvento = "Cancelamento";

		// The offset text is split around position 3, so "-0300" becomes "-03:00"; those
		// characters are not pattern letters and stay literal in the pattern built next.
		String tz = DateUtils.format(dhEvento, "Z");
		String dhEventoStr = DateUtils.format(dhEvento, "yyyy-MM-dd'T'HH:mm:ss" + tz.substring(0, 3) + ":" + tz.substring(3, 5));

		// The Id repeats the rule used in l2sSEFAZCCeXML: "ID" + tpEvento + chNFe + nSeqEvento
		// through concatLeft. The nSeqEvento element is left out when the value is below 1, and
		// nProt only when non-empty; CNPJ is inserted after somenteNumeros without escaping.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">" + "<idLote>"
				+ String.valueOf(lote) + "</idLote>"
				+ "<evento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">" + "<infEvento Id=\"ID"
				+ tpEvento + XMLUtil.escapeXMLString(chNFe) + StrUtils.concatLeft(String.valueOf(nSeqEvento), 2, "0") + "\">" + "<cOrgao>" + XMLUtil.escapeXMLString(cOrgao)
				+ "</cOrgao>" + "<tpAmb>" + (tpAmb ? "1" : "2") + "</tpAmb>" + "<CNPJ>" + CNPJ + "</CNPJ>"
				+ "<chNFe>" + XMLUtil.escapeXMLString(chNFe) + "</chNFe>" + "<dhEvento>" + dhEventoStr + "</dhEvento>" + "<tpEvento>" + tpEvento
				+ "</tpEvento>"
				+ ((nSeqEvento < 1) ? "" : ("<nSeqEvento>" + nSeqEvento + "</nSeqEvento>"))
				+ "<verEvento>1.00</verEvento>" + "<detEvento versao=\"1.00\">" + "<descEvento>" + descEvento + "</descEvento>"
				+ (StrUtils.isNullOrEmpty(nProt) ? "" : ("<nProt>" + XMLUtil.escapeXMLString(nProt) + "</nProt>")) + "<xJust>"
				+ XMLUtil.escapeXMLString(xJust) + "</xJust>"
				+ "</detEvento></infEvento></evento></envEvento>";

		return xml;
	}

	/**
	 * Builds an inutNFe request with fixed versao 3.10. cUF is replaced by BRUtils.getUFNumber's
	 * result, and the year comes from a Date or from parsing the object's text, which throws
	 * NumberFormatException on non-numeric text.
	 */
	public static String l2sSEFAZXmlInutilizarNFe(boolean ambProducao, String cUF, String cnpj, Object anoO, String modelo, String serie,
			int numNFini, int numNFfim, String justificativa) throws Exception {
		
		cnpj = StrUtils.somenteNumeros(cnpj);
		cUF = String.valueOf(BRUtils.getUFNumber(cUF));

		int ano;
		if (anoO instanceof Date) {
			Date dtAno = (Date) anoO;
			// Date.getYear() counts from 1900, so adding 1900 gives the calendar year, e.g. 115
			// becomes 2015.
			ano = dtAno.getYear() + 1900;
		} else {
			ano = Integer.parseInt(String.valueOf(anoO));
		}

		// The year is reduced modulo 2000, so 2015 gives 15, then passed through concatLeft with
		// width 2 and "0".
		String sAno = StrUtils.concatLeft(String.valueOf(ano % 2000), 2, "0");

		// The Id joins "ID", cUF, the year text, cnpj and the modelo, serie and range numbers
		// passed through BRUtils.concatLeft with widths 2, 3, 9 and 9; the element values below
		// use the raw modelo, serie and numbers.
		String id = "ID" + cUF + sAno + cnpj + BRUtils.concatLeft(modelo, 2, "0") + BRUtils.concatLeft(serie, 3, "0")
				+ BRUtils.concatLeft(String.valueOf(numNFini), 9, "0")
				+ BRUtils.concatLeft(String.valueOf(numNFfim), 9, "0");
		
		return "<inutNFe versao=\"3.10\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">" + "<infInut Id=\"" + id + "\">"
				+ "<tpAmb>" + (ambProducao ? "1" : "2") + "</tpAmb>" + "<xServ>INUTILIZAR</xServ>" + "<cUF>"
				+ cUF + "</cUF>" + "<ano>" + sAno + "</ano>" + "<CNPJ>" + cnpj
				+ "</CNPJ>" + "<mod>" + modelo + "</mod>" + "<serie>" + serie + "</serie>" + "<nNFIni>"
				+ numNFini + "</nNFIni>" + "<nNFFin>" + numNFfim + "</nNFFin>" 
				+ "<xJust>" + XMLUtil.escapeXMLString(justificativa)
				+ "</xJust>" + "</infInut></inutNFe>";
	}
}
