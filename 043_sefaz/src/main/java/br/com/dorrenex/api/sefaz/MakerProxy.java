/*
 * Static entry points that let a caller drive SEFAZ fiscal web services through an opaque conector
 * handle. l2sSEFAZInitConector builds a SEFAZConector with a certificate and returns it as that
 * handle. Every other connected method resolves the handle with getConector, or with getNFe,
 * getCTe or the MDF-e getMDFe, and then either sends XML or builds a request body from connector
 * data such as environment, UF code and CPF/CNPJ. The event, cancellation, inutilização and
 * distribution builders return unsigned XML; l2sSEFAZAssinarXML signs a named tag, and only
 * l2sSEFAZXmlInutilizarCTe signs its own result. Two static fields are shared by every caller: the
 * last data version set on any conector, and the last configured printer.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.icp.CRLCertificateVerifier;
import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertA3;
import br.com.dorrenex.api.icp.X509CertMsCapi;
import br.com.dorrenex.api.icp.X509CertParts;
import br.com.dorrenex.api.sefaz.cte.CTe;
import br.com.dorrenex.api.sefaz.impressao.DirectPrinterInterface;
import br.com.dorrenex.api.sefaz.impressao.ImprimirDANFE;
import br.com.dorrenex.api.sefaz.impressao.ImprimirDANFETexto;
import br.com.dorrenex.api.sefaz.impressao.PrinterFactory;
import br.com.dorrenex.api.sefaz.mdfe.MDFe;
import br.com.dorrenex.api.sefaz.nfe.NFeAbs;
import br.com.dorrenex.api.sefaz.utils.BRUtils;
import br.com.dorrenex.api.sefaz.utils.XMLUtil;
import br.com.dorrenex.api.sefaz.xml.DataFormatUtils;
import br.com.dorrenex.api.sefaz.xml.HashCSRT;
import br.com.dorrenex.api.sefaz.xml.NFeXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.XMLBuilderIntf;
import br.com.dorrenex.api.sefaz.xml.XMLValidator;
import br.com.dorrenex.api.sefaz.xml.XmlDistribuicao;
import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.File;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathException;

/**
 * Permite realizar as principais ações de consulta e integração de XMLs com SEFAZ.
 */
public class MakerProxy extends AbsMakerProxy {

	/**
	 * Data version shared by all conectores: l2sSEFAZConectorDefinirVersao overwrites it, and the
	 * l2sSEFAZXmlInutilizarNFe overload without a versao argument reads it. It starts at "4.00",
	 * so that overload writes versao="4.00" until some conector sets another version.
	 */
	private static String _ultimaVersao = "4.00";
	/**
	 * Printer set by l2sSEFAZImpressaoConfiguraImpressora, even when the factory returns null.
	 * l2sSEFAZImprimirDANFE falls back to it when no DirectPrinterInterface is passed. It is a
	 * public static shared by every caller, so configuring a printer replaces the fallback for all
	 * later prints.
	 */
	public static Object _ultimaImpressora = null;

	/**
	 * Cria um conector com a SEFAZ usando o certificado informado.
	 * 
	 * @param uf Sigla da UF para onde se destina o XML, para Ambiente Nacional
	 *            deve ser informado AN.
	 * @param producao Se a conexao será para o ambiente de produção ou de
	 *            testes.
	 * @param tipoCert Tipo do certificado: A1, A3 ou MsCapi.
	 * @param certificado Caminho do arquivo PFX ou nome do certificado no
	 *            serviço do MS-CaPi. Para certificados A3 deve ser informado o
	 *            device.
	 * @param senha Senha do certificado ou PIN no caso de certificado A3.
	 * @see X509Cert
	 * @return ConectorHandle ao conector criado.
	 */
	public static final Object l2sSEFAZInitConector(String uf, boolean producao,
	        String tipoCert, String certificado, String senha)
	        throws Exception {

		// The literal text "null" is rejected like an empty UF, so a host that turns a missing
		// value into that string cannot create a conector.
		if (StrUtils.isNullOrEmpty(uf) || "null".equalsIgnoreCase(uf))
			throw new L2Exception("A UF deve ser informada com uma sigla da Unidade da FederaÃ§Ã£o de destino (EX: BA, RJ, SP, DF, ...).");

		// Stays null when tipoCert matches none of A1, A3 or MsCapi (compared ignoring case),
		// which leads to the "not supported" exception at the end.
		X509Cert cert = null;

		// Each certificate type checks its own license name. Production calls
		// Authorization.checkAuth and homologation calls Authorization.hasAuth, both with
		// BUILD_DATE.
		if ("A1".equalsIgnoreCase(tipoCert))
		{
			if (producao)
				Authorization.checkAuth("SEFAZ-A1", BUILD_DATE);
			else
				Authorization.hasAuth("SEFAZ-A1", BUILD_DATE);

			// For A1 the certificado argument is the PFX path and senha is its password, as the
			// Javadoc describes.
			cert = new X509CertA1(certificado, senha);
		}
		else if ("A3".equalsIgnoreCase(tipoCert))
		{
			if (producao)
				Authorization.checkAuth("SEFAZ-A3", BUILD_DATE);
			else
				Authorization.hasAuth("SEFAZ-A3", BUILD_DATE);

			// For A3, certificado names the device and senha is the PIN.
			cert = new X509CertA3(certificado, senha);
		}
		else if ("MsCapi".equalsIgnoreCase(tipoCert))
		{
			if (producao)
				Authorization.checkAuth("SEFAZ-MSCAPI", BUILD_DATE);
			else
				Authorization.hasAuth("SEFAZ-MSCAPI", BUILD_DATE);

			cert = new X509CertMsCapi(certificado, senha);
		}
		// The environment code is chosen from the flag: producao true gives tipo de ambiente 1,
		// false gives 2.
		if (cert != null) {

			// 1 = produção, 2 = homologação
			SEFAZConector conector = new SEFAZConector(uf, producao ? 1 : 2);
			// The trust store is set to "ICPBR" with a null password before the certificate is
			// attached. l2sSEFAZConectorDefinirTrustStore can replace it later.
			cert.setTrustStore("ICPBR", null);
			conector.setCert(cert);
			// The CPF/CNPJ is read from the certificate here only when a path or name was given.
			// The returned value is not stored by this method.
			if (!StrUtils.isNullOrEmpty(certificado)) {
				conector.getCert().getCPFCNPJ(true);
			}
			// Every new conector starts with service type "NFE".
			// l2sSEFAZConectorDefinirTipoServico changes it.
			conector.setTipoServico("NFE");

			return conector;
		}
		// Reached only when cert is still null, meaning the type string matched none of the three
		// branches.
		throw new L2Exception("Tipo de conector nÃ£o suportado: '" + tipoCert + "'");
	}

	/**
	 * Stores a named parameter on the conector. l2sSEFAZCCeXML later reads "TIMEZONE" from it and
	 * casts it to String, so that parameter must hold a String or null.
	 */
	public static final void l2sSEFAZConectorDefinirParametro(
	        Object conectorHandle, final String name, final Object param) throws Exception {

		getConector(conectorHandle).setParametro(name, param);
	}

	public static final void l2sSEFAZConectorDefinirVersao(
	        Object sefazConectorHandle, final String versao) throws Exception {

		// A null, empty or "null" version is refused before the conector or the shared version is
		// touched.
		if ("null".equalsIgnoreCase(versao) || StrUtils.isNullOrEmpty(versao))
			throw new L2Exception("Versï¿½o nï¿½o pode ser NULO ou vazia.");

		// Changes this conector's version and also the static _ultimaVersao, so one conector's
		// call affects l2sSEFAZXmlInutilizarNFe without a versao argument for every caller.
		getConector(sefazConectorHandle).setVersao(versao);
		_ultimaVersao = versao;
	}

	public static final void l2sSEFAZConectorDefinirTipoServico(
	        Object conectorHandler, final String tipoServico) throws Exception {

		SEFAZConector conector = getConector(conectorHandler);

		// Hyphens are removed and the text is uppercased with Locale.US so the result does not
		// depend on the default locale. For example "mdf-e" becomes "MDFE" and "NF-e" becomes
		// "NFE". A null tipoServico fails here with a NullPointerException.
		String tipo = tipoServico.replaceAll("-", "").toUpperCase(Locale.US);
		if (DEBUG) System.out.println("l2sSEFAZConectorDefinirTipoServico: " +
		        tipo);
		conector.setTipoServico(tipo);
	}

	/**
	 * Sets the issuer's name, state registration and CPF/CNPJ on the conector and returns the same
	 * handle, so calls can be chained. The CPF/CNPJ set here is what the distribution, download
	 * and inutilização builders read back.
	 */
	public static Object l2sSEFAZDefinirDocEmissor(Object conectorHandle,
	        String cpfcnpj, String ie, String nome) throws L2Exception, XPathException, IOException {
		SEFAZConector conector = getConector(conectorHandle);
		conector.setNome(nome);
		conector.setInscEstadual(ie);
		conector.setCpfCnpj(cpfcnpj);
		return conector;
	}

	public static Map<String, Object> l2sSEFAZCertificadoVerificarRevogacao(
	        Object conectorHandle, Date data) throws Exception {

		// Passes if any one of the three certificate licenses is held; checkAuths throws only when
		// none is.
		checkAuths("SEFAZ-A1", "SEFAZ-A3", "SEFAZ-MSCAPI");

		CRLCertificateVerifier ver = new CRLCertificateVerifier();
		// Loads the leaf certificate and its chain from the conector's certificate; this
		// revocation check uses no network call of its own.
		X509CertParts parts = SEFAZConector.getConector(conectorHandle).getCert().loadCertificateInfos();
		X509Certificate certificado = parts.getCertificate();
		List<X509Certificate> cadeia = new ArrayList<X509Certificate>();
		// The chain passed to the verifier leaves out every entry whose serial number equals the
		// leaf's. Only serials are compared, so an issuer certificate that shares the leaf's
		// serial is also dropped.
		for (Certificate certificadoDaCadeia : parts.getCertificateChain()) {
			if (!((X509Certificate) certificadoDaCadeia).getSerialNumber().equals(certificado.getSerialNumber()))
			{
				cadeia.add((X509Certificate) certificadoDaCadeia);
			}
		}
		// The verifier checks revocation at the given date and returns its result map unchanged.
		return ver.validate(certificado, cadeia, data);
	}

	public static Map<String, Object> l2sSEFAZgetInfos(Object conectorHandler) throws L2Exception, XPathException, IOException {
		// TreeMap keeps the keys sorted: API_DATA_COMPILACAO, API_VERSAO, ESTATISTICAS.
		Map<String, Object> ret = new TreeMap<String, Object>();
		SEFAZConector conector = getConector(conectorHandler);
		// This is the same live stats map that l2sSEFAZAssinarXML writes its ASSINATURA timing
		// into.
		ret.put("ESTATISTICAS", conector.getStats());
		ret.put("API_VERSAO", "3.7.0");
		ret.put("API_DATA_COMPILACAO", BUILD_DATE);
		return ret;
	}

	public static Map<String, Object> l2sSEFAZCertificadoObterDados(
	        Object conectorHandler) throws L2Exception, XPathException, IOException {

		// Sorted map of certificate facts. Any exception while reading them is caught, and the map
		// is returned with an ERRO entry plus whatever keys were added before the failure.
		Map<String, Object> ret = new TreeMap<String, Object>();

		SEFAZConector conector = getConector(conectorHandler);

		try {

			java.util.Date inicio = conector.getCert().getStartDate();
			java.util.Date vencimento = conector.getCert().getExpirationDate();

			ret.put("DATA_INICIO", inicio);
			ret.put("DATA_VENCIMENTO", vencimento);
			// A missing date is reported as -1 milliseconds, so callers can tell it apart from a
			// real epoch value.
			ret.put("DATA_INICIO_MILISEGUNDOS", inicio == null ? -1 : inicio
			        .getTime());
			ret.put("DATA_VENCIMENTO_MILISEGUNDOS",
			        vencimento == null ? -1 : vencimento.getTime());
			ret.put("DOCUMENTO", conector.getCert().getCPFCNPJ());
			ret.put("LOCALIDADE", conector.getCert().getLocality());
			ret.put("UF", conector.getCert().getProvince());
			ret.put("NOME", conector.getCert().getCommonName());
			ret.put("JAVA_VERSAO", SEFAZConector.getJavaVersion());
			ret.put("API_VERSAO", "3.7.0");
			ret.put("API_DATA_COMPILACAO", BUILD_DATE);
			if (DEBUG) {
				ret.put("DEBUG", true);
			}

		} catch (Exception e) {
			ret.put("ERRO", e.getMessage());
		}

		return ret;
	}

	/**
	 * Sets the delivery server on the conector; the conector's own code decides how it is used.
	 */
	public static void l2sSEFAZDefinirServidor(Object conectorHandler, String servidor) throws L2Exception, XPathException, IOException {
		getConector(conectorHandler).setServidorEntrega(servidor);
	}

	/**
	 * Replaces the "ICPBR" trust store that l2sSEFAZInitConector set on the certificate.
	 */
	public static void l2sSEFAZConectorDefinirTrustStore(Object conectorHandler, String trustStore, String senha) throws L2Exception, XPathException, IOException {
		getConector(conectorHandler).getCert().setTrustStore(trustStore, senha);
	}

	public static final List<String> l2sSEFAZConectorListarCertificados(
	        Object conectorHandler) throws Exception {

		// Returns the certificate list that the conector's certificate object reports.
		return getConector(conectorHandler).getCert().getCertificados();
	}

	public static final String l2sSEFAZCallSoap(Object sefazConector,
	        String url, String soapVersion, String xml, String soapAction)
	        throws Exception {

		SEFAZConector conector = getConector(sefazConector);
		// Only the exact string "1.1" selects SOAP 1.1. Any other value, including null or "1.2",
		// posts as SOAP 1.2. Both use utf-8 and pass null as the fourth argument.
		if ("1.1".equals(soapVersion)) {
			return conector.getCert().postSOAP11(url, xml,
			        "utf-8", null, soapAction);
		}
		return conector.getCert().postSOAP12(url, xml,
		        "utf-8", null, soapAction);
	}

	public static final String l2sSEFAZCallWS(Object conector,
	        String servico, String versaoDados, String xml) throws Exception {

		// Routes the XML through the conector's service lookup by service name and data version,
		// passing null as the third argument.
		return getConector(conector).callService(servico, versaoDados, null, xml);
	}

	public static final String l2sSEFAZAssinarXML(Object conectorHandler,
	        String xml, String tag) throws Exception {

		// The start time is taken before any check, so the finally block also records time spent
		// on a failed license check or a failed signature.
		long ini = System.currentTimeMillis();
		SEFAZConector conector = getConector(conectorHandler);

		try {

			// The license check runs when the conector is in production or when the XML text
			// contains "tpAmb>1<" after its first character. A homologation conector signing a
			// production XML is therefore still checked.
			if (conector.getTipoAmbiente() == 1 ||
			        (xml.indexOf("tpAmb>1<") > 0)) {
				checkAuths("SEFAZ-XML", "SEFAZ-A1", "SEFAZ-A3", "SEFAZ-MSCAPI");
			}

			X509Cert cert = conector.getCert();
			if (cert == null) {
				throw new L2Exception("Conector sem certificado definido.");
			}
			// The last signXML argument is false only when the conector's UF code is 41. After
			// signing, an NFe element that directly follows </indSinc> gets the NF-e namespace
			// declared on it, which touches only batch XML that carries indSinc.
			return StrUtils.replaceAll(cert.signXML(xml, "utf-8", tag,
			        conector.getCodUF() != 41), "</indSinc><NFe><infNFe",
			        "</indSinc><NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe");
		} finally {

			long fim = System.currentTimeMillis();
			// Stores the elapsed milliseconds under ASSINATURA, overwriting the previous call's
			// value.
			conector.getStats().put("ASSINATURA", fim - ini);
		}
	}

	/**
	 * Insere a tag QRCode no XML, permitindo consulta via QRCode em aplicativos
	 * móveis.
	 *
	 * @param xml XML assinado da NFC-e.
	 * @param idCSC Índice do token do CSC ou ID.
	 * @param csc Identificador do título de segurança (só para NFC-e) ou token.
	 * @return XML com a tag QRCode.
	 */
	public static final String l2sSEFAZNFCeXMLAdicionarDadosQrCode(String xml, String idCSC, String csc) throws Exception {
		// Delegates to NFCeHelper, which receives the signed XML and the CSC id and token.
		return NFCeHelper.addQrCode(xml, idCSC, csc);
	}

	public static final String l2sSEFAZNFCeObterDadosQrCode(String xml, String idCSC, String csc) throws Exception {
		// Delegates to NFCeHelper with the same three inputs as the add method; its result is
		// returned as a string.
		return NFCeHelper.getQrCode(xml, idCSC, csc);
	}

	/**
	 * Este permite realizar a consulta do status dos serviços da SEFAZ como
	 * autorização e outros.
	 *
	 * @param sefazConector Conector com SEFAZ que realizará a consulta.
	 * @param nfeXML Indica o XML de consulta. Preencha com NULL para enviar o
	 *            XML automaticamente.
	 * @return Extrato com estado dos serviços.
	 * @throws Exception
	 */
	public static final String l2sSEFAZNfeStatusServico(Object sefazConector,
	        String nfeXML) throws Exception {

		// A null XML is passed straight through; per the Javadoc the NF-e object then builds the
		// status request itself.
		return getNFe(sefazConector).callNfeStatusServico(nfeXML);
	}

	public static final String l2sSEFAZNfeAutorizacao(final Object conector,
	        String nfeXML) throws Exception {

		// Sends the XML unchanged to the NF-e authorization call.
		return getNFe(conector).callNFeAutorizacao(nfeXML);
	}

	public static final String l2sSEFAZNfeRetAutorizacao(
	        final Object conector, String nfeXML) throws Exception {

		NFeAbs nfe = getNFe(conector);

		// Input shorter than 50 characters is taken as a receipt number and wrapped by
		// l2sSEFAZNfeRetAutorizacaoXML; longer input is sent as a full XML. A 44 to 49 character
		// input is treated there as an access key and becomes a consSitNFe body, which this method
		// then sends to callNFeRetAutorizacao.
		if (nfeXML.length() < 50) {
			nfeXML = l2sSEFAZNfeRetAutorizacaoXML(conector, nfeXML);
		}
		return nfe.callNFeRetAutorizacao(nfeXML);

	}

	public static final String l2sSEFAZNfeConsultaCadastro(
	        final Object conector, String nfeXML) throws Exception {

		// Removes only these two exact XML declarations, double-quoted with UTF-8 or utf-8. Any
		// other form is left in the body.
		nfeXML = nfeXML.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "")
		        .replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");

		return getNFe(conector).callNfeConsultaCadastro(nfeXML);
	}

	public static final String l2sSEFAZNfeConsultaProtocolo(
	        final Object conector, String nfeXML) throws Exception {

		final NFeAbs nfe = getNFe(conector);
		// Up to 47 characters is treated as an access key: 44 digits alone, or "NFe" plus 44
		// digits (47 characters), which getChNFe strips before building consSitNFe.
		if (nfeXML.length() <= 47) {
			nfeXML = l2sSEFAZNfeConsultaSitXML(conector, nfeXML);
		}
		return nfe.callNfeConsultaProtocolo(nfeXML);

	}

	public static final String l2sSEFAZNfeCancelamento(final Object conector,
	        String xml) throws Exception {

		final NFeAbs nfe = getNFe(conector);
		// Sends the cancellation XML as given; l2sSEFAZXmlCancelarNFe can build one.
		return nfe.callNfeCancelamento(xml);
	}

	public static final String l2sSEFAZNfeRecepcaoEvento(
	        final Object conector, String xml) throws Exception {

		// Event XML, such as the output of l2sSEFAZCCeXML or l2sSEFAZXmlEventoGenerico, is sent
		// unchanged.
		return getNFe(conector).callSEFAZRecepcaoEvento(xml);
	}

	public static final String l2sSEFAZNfeInutilizacao(final Object conector,
	        String xml) throws Exception {

		// Inutilização XML from l2sSEFAZXmlInutilizarNFe is sent as given.
		return getNFe(conector).callNfeInutilizacao(xml);
	}

	public static final String l2sSEFAZNfeDistribuicaoDFe(final Object conector, String xmlDist) throws Exception {

		StringBuilder xml = new StringBuilder();

		final NFeAbs nfe = getNFe(conector);
		// Any input without "<" is treated as a key or NSU and wrapped in a distDFeInt request.
		// Input that contains "<" is sent as given.
		if (!xmlDist.contains("<")) {
			final SEFAZConector conn = getConector(conector);

			// The request needs the issuer document, so a conector with no CPF/CNPJ stops here
			// before anything is sent.
			if (StrUtils.isNullOrEmpty(conn.getCPFCNPJ(true))) {
				throw new L2Exception("Este certificado nÃ£o possue CNPJ ou CPF definido. Informe o CNPJ/CPF antes de prosseguir.");
			}

			xml.append("<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.01\">\n");
			xml.append("<tpAmb>").append(conn.getTipoAmbiente()).append("</tpAmb>");
			xml.append("<cUFAutor>").append(conn.getCodUF()).append("</cUFAutor>");
			// The document's digit count picks the tag: at most 11 is written as CPF, more as
			// CNPJ. The value written is getCPFCNPJ() as stored, not the digit-only form.
			if (StrUtils.somenteNumeros(String.valueOf(conn.getCPFCNPJ())).length() <= 11) {
				xml.append("<CPF>").append(conn.getCPFCNPJ()).append("</CPF>");
			}
			else {
				xml.append("<CNPJ>").append(conn.getCPFCNPJ()).append("</CNPJ>");
			}

			// Checks run in this order: length 44 or more means an access key (consChNFe), then a
			// "NSU:" prefix means one specific NSU (consNSU), otherwise the digits are the last
			// NSU seen (distNSU). For example "NSU:123" gives <NSU>000000000000123</NSU>, and "0"
			// gives <ultNSU>000000000000000</ultNSU>.
			if (xmlDist.length() >= 44) {
				xml.append("<consChNFe>");
				xml.append("<chNFe>").append(StrUtils.somenteNumeros(xmlDist)).append("</chNFe>");
				xml.append("</consChNFe>");
			}
			else if (xmlDist.startsWith("NSU:")) {
				String nsu = StrUtils.concatLeft(StrUtils.somenteNumeros(xmlDist), 15, "0");
				xml.append("<consNSU><NSU>").append(nsu).append("</NSU></consNSU>");
			}
			else {
				xml.append("<distNSU>");
				String nsu = StrUtils.concatLeft(StrUtils.somenteNumeros(xmlDist), 15, "0");
				xml.append("<ultNSU>").append(nsu).append("</ultNSU>");
				xml.append("</distNSU>");

			}
			xml.append("</distDFeInt>");
		}
		else {
			xml.append(xmlDist);
		}
		return nfe.callNfeDistribuicaoDFe(xml.toString());
	}

	public static final String l2sSEFAZNfeConsultaDest(final Object conector,
	        String xml) throws Exception {

		// Always throws and points the caller to the distribution method; nothing is sent.
		throw new L2Exception("FunÃ§Ã£o descontinuada: USe a funÃ§ao 'SEFAZ NF-e â€“ DistribuiÃ§Ã£o de NF-e'.");
	}

	public static final String l2sSEFAZNfeConsultaDestXML(
	        final Object conector, final int intNfPag, int tpNf, String xConNSU)
	        throws Exception {

		// The handle is resolved first, so an invalid handle reports its own error before the
		// discontinued-function message.
		getConector(conector);

		throw new L2Exception("FunÃ§Ã£o descontinuada: USe a funÃ§ao 'SEFAZ NF-e â€“ DistribuiÃ§Ã£o de NF-e'.");
	}

	public static final String l2sSEFAZNfeDownloadNF(final Object conector,
	        Object chNFe) throws Exception {
		final NFeAbs nfe = getNFe(conector);

		String xml = "";
		// Only a String is taken as ready XML. A List or any other object leaves xml empty, which
		// has no "<" and so is built from the keys.
		if (chNFe instanceof String) {
			xml = (String) chNFe;
		}
		if (!xml.contains("<")) {
			// Builds a downloadNFe request from a single key or a list of keys; see
			// l2sSEFAZXmlObterXMLDownloadNFe.
			xml = l2sSEFAZNfeXMLDownloadNF(conector, chNFe);
		}

		return nfe.callNfeDownloadNF(xml);
	}

	private static String l2sSEFAZXmlObterXMLDownloadNFe(
	        boolean producao, String versaoDados,
	        String doc, Object chaves) throws L2Exception {

		// The document is reduced to digits. If nothing is left, the method throws before building
		// anything.
		String cnpj = StrUtils.somenteNumeros(doc);
		if (StrUtils.isNullOrEmpty(cnpj)) {
			throw new L2Exception("O CNPJ ou CPF deve ser informado.");
		}
		StringBuilder ret = new StringBuilder();
		ret.append("<downloadNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"" + versaoDados + "\">");
		// tpAmb is 1 for production and 2 otherwise. The document always goes in a CNPJ tag,
		// whatever its length.
		ret.append("<tpAmb>").append((producao ? "1" : "2")).append("</tpAmb>");
		ret.append("<xServ>DOWNLOAD NFE</xServ>");
		ret.append("<CNPJ>").append(cnpj).append("</CNPJ>");

		List<String> chavesNfe = new ArrayList<>();
		// A List gives one key per element through String.valueOf. Any other object, including
		// null, is treated as one key, so null becomes the text "null" and then its digit-only
		// form.
		if (chaves instanceof java.util.List) {
			java.util.List<Object> nfList = (java.util.List<Object>) chaves;
			for (int i = 0; i < nfList.size(); i++) {
				chavesNfe.add(String.valueOf(nfList.get(i)));
			}
		}
		else {
			chavesNfe.add(String.valueOf(chaves));
		}
		for (int i = 0; i < chavesNfe.size(); i++) {
			// Each key keeps only its digits, so "NFe" + 44 digits is written as the 44 digits.
			String chNFe = StrUtils.somenteNumeros(chavesNfe.get(i));
			ret.append("<chNFe>").append(chNFe).append("</chNFe>");
		}
		ret.append("</downloadNFe>");
		return ret.toString();
	}

	public static final String l2sSEFAZNfeXMLDownloadNF(final Object conector,
	        Object chaves) throws Exception {

		final SEFAZConector connector = getConector(conector);
		// Fails early when no CPF/CNPJ is set, because the builder would otherwise throw a more
		// generic message.
		if (StrUtils.isNullOrEmpty(connector.getCPFCNPJ())) {
			throw new L2Exception("Este certificado nï¿½o possue CNPJ ou CPF definido. Informe o CNPJ/CNPF antes de prosseguir.");
		}

		// Environment, the NfeDownloadNF data version and the document all come from the conector.
		return l2sSEFAZXmlObterXMLDownloadNFe(
		        connector.getTipoAmbiente() == 1,
		        connector.getNFe().getVersaoDados("NfeDownloadNF"),
		        connector.getCPFCNPJ(), chaves);
	}

	public static final Map<String, Object> l2sSEFAZProcessarXML(String xml) throws Exception {
		// Delegates to LerXML, which turns the XML into a map.
		return LerXML.processarXML(xml);
	}

	public static final String l2sSEFAZValidarXML(String xml, final String caminhoXSDs) throws Exception {

		// Unlike most checks here, validation always needs the SEFAZ-XML license, whatever the
		// environment.
		Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);

		// The XSD file is picked from the XML's content inside the given folder, and the extracted
		// XML text is validated against it.
		String xsd = XmlUtils.detectXSDFile(xml, caminhoXSDs);

		return XMLValidator.validarXML(
		        XmlUtils.getXmlText(xml), xsd, DEBUG);
	}

	public static final String l2sSEFAZNfeConsultaSitXML(
	        final Object conector, String chaveNFe) throws Exception {

		// The key is normalized first, so "NFe..." and formatted keys end up as digits in chNFe.
		chaveNFe = getChNFe(chaveNFe);
		SEFAZConector connector = getConector(conector);

		if (connector.getTipoAmbiente() == 1) {
			// Building the query needs a license only for production conectores; any of the four
			// names is enough.
			checkAuths("SEFAZ-XML", "SEFAZ-A1", "SEFAZ-A3", "SEFAZ-MSCAPI");
		}

		StringBuilder ret = new StringBuilder();
		// The version attribute comes from the conector's NfeConsultaProtocolo data version, so it
		// follows l2sSEFAZConectorDefinirVersao.
		ret.append("<consSitNFe versao=\"").append(
		        connector.getNFe().getVersaoDados(
		                "NfeConsultaProtocolo")).append(
		        "\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		ret.append("<tpAmb>").append(connector.getTipoAmbiente()).append(
		        "</tpAmb>");
		ret.append("<xServ>CONSULTAR</xServ>");
		ret.append("<chNFe>").append(chaveNFe).append("</chNFe>");
		ret.append("</consSitNFe>");
		return ret.toString();
	}

	public static final String l2sSEFAZNfeRetAutorizacaoXML(
	        final Object conector, String numRecibo) throws Exception {

		// An input of 44 or more characters is taken as an access key, and a situation query is
		// returned instead of a receipt query.
		if (numRecibo.length() >= 44) {
			return l2sSEFAZNfeConsultaSitXML(conector, numRecibo);
		}

		SEFAZConector connector = getConector(conector);
		StringBuilder ret = new StringBuilder();
		// The version here is the NF-e object's default data version, not a per-service one.
		ret.append(
		        "<consReciNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(
		        connector.getNFe().getVersaoDados()).append("\">");
		ret.append("<tpAmb>").append(connector.getTipoAmbiente()).append(
		        "</tpAmb>");
		ret.append("<nRec>").append(numRecibo).append("</nRec>");
		ret.append("</consReciNFe>");
		return ret.toString();
	}

	/**
	 * Succeeds as soon as any listed license is held, checked in the given order. If none is held
	 * it throws with every name joined by ", ", for example "SEFAZ-XML, SEFAZ-A1, SEFAZ-A3,
	 * SEFAZ-MSCAPI". With no arguments it always throws, with an empty list.
	 */
	private static void checkAuths(String... auths) throws L2Exception {
		StringBuilder authsNames = new StringBuilder();
		for (String auth : auths) {
			if (Authorization.hasAuth(auth, BUILD_DATE))
				return;
			if (authsNames.length() > 0) authsNames.append(", ");
			authsNames.append(auth);
		}
		throw new L2Exception(
		        "ï¿½ necessï¿½rio ter uma das seguintes licenï¿½as para usar este recurso: " +
		                authsNames.toString());
	}

	public static final String l2sSEFAZCCeXML(final Object conector,
	        String lote, String cOrgao, String cnpj, String chaveNFe,
	        String tpEvento, long nSeqEvento, String descEvento, String xCorrecao,
	        String xCondUso) throws Exception {

		// Uses the current time as the event date.
		return l2sSEFAZCCeXML(conector, lote, cOrgao, cnpj, chaveNFe, (new Date()), tpEvento,
				nSeqEvento, descEvento, xCorrecao, xCondUso);
	}

	public static final String l2sSEFAZCCeXML(final Object conector,
	        String lote, String cOrgao, String cnpj, String chaveNFe,
	        final Date data, String tpEvento, long nSeqEvento, String descEvento,
	        String xCorrecao, String xCondUso) throws Exception {

		// The license check depends only on the conector's environment, not on the XML content.
		if (getConector(conector).getTipoAmbiente() == 1) {
			checkAuths("SEFAZ-XML", "SEFAZ-A1", "SEFAZ-A3", "SEFAZ-MSCAPI");
		}
		chaveNFe = getChNFe(chaveNFe);
		String cnpjf = StrUtils.somenteNumeros(cnpj);

		SEFAZConector connector = getConector(conector);
		// The envEvento data version is written four times: envelope, evento, verEvento and
		// detEvento.
		final String versaoDados = connector.getNFe().getVersaoDados("envEvento");

		// The event code tpEvento appears in the Id and in the tpEvento tag.
		// Example: "ID110110" + key + "01".
		String idEvento = "ID" + tpEvento + chaveNFe +
		        StrUtils.concatLeft(String.valueOf(nSeqEvento), 2, "0");

		StringBuilder xml = new StringBuilder();
		xml.append("<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"");
		xml.append(versaoDados).append("\">");
		xml.append("<idLote>").append(lote).append("</idLote>");
		xml.append("<evento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"" + versaoDados + "\">");
		xml.append("<infEvento Id=\"" + idEvento + "\">");
		// An empty or null cOrgao falls back to the conector's UF code.
		xml.append("<cOrgao>").append(StrUtils.isNullOrEmpty(cOrgao) ? String.valueOf(connector.getCodUF()) : cOrgao).append("</cOrgao>");
		xml.append("<tpAmb>").append(connector.getTipoAmbiente()).append("</tpAmb>");
		xml.append("<CNPJ>").append(cnpjf).append("</CNPJ>");    // Número do CNPJ da sede matriz da empresa
		xml.append("<chNFe>").append(chaveNFe).append("</chNFe>"); // Chave de acesso da NFe que receberá a Carta de Correção
		// The time zone text comes from the conector's TIMEZONE parameter. A non-String value
		// stored there fails this cast.
		xml.append("<dhEvento>").append(DataFormatUtils.formatarValor(data, "TDateTimeUTC",
				(String)connector.getParametro("TIMEZONE"))).append("</dhEvento>");                                    // Data e Hora do Evento no formato TDateTimeUTC
		xml.append("<tpEvento>").append(tpEvento).append("</tpEvento>");                      // Código do evento
		xml.append("<nSeqEvento>").append(nSeqEvento).append("</nSeqEvento>"); // Sequência do evento
		xml.append("<verEvento>").append(versaoDados).append("</verEvento>");                  // Informar o campo com a versão do leiaute específico deste evento.
		xml.append("<detEvento versao=\"").append(versaoDados).append("\">");          // Grupo referente ao evento.
		// descEvento, xCorrecao and xCondUso are all escaped.
		xml.append("<descEvento>").append(XMLUtil.escapeXMLString(descEvento)).append("</descEvento>");      // Descrição do evento.
		xml.append("<xCorrecao>").append(XMLUtil.escapeXMLString(xCorrecao)).append("</xCorrecao>");
		xml.append("<xCondUso>").append(XMLUtil.escapeXMLString(xCondUso)).append("</xCondUso>");
		xml.append("</detEvento>");
		xml.append("</infEvento>");
		xml.append("</evento>");
		xml.append("</envEvento>");
		return xml.toString();
	}

	/**
	 * Removes a leading "NFe" or "NFE" prefix (replace removes every occurrence, not only the
	 * first) and then keeps the digits. For example "NFe3524...01" becomes "3524...01", and a key
	 * typed with dots or spaces becomes plain digits.
	 */
	private static String getChNFe(String chave) {

		if (chave.startsWith("NFe")) chave = chave.replace("NFe", "");
		if (chave.startsWith("NFE")) chave = chave.replace("NFE", "");
		return StrUtils.somenteNumeros(chave);
	}

	public static final String l2sSEFAZNfeConsultaCadastroXML(
	        final Object conector, String uf, String cpfcnpj) throws Exception {

		// A production conector needs any of the four licenses to build this query.
		if (getConector(conector).getTipoAmbiente() == 1) {
			checkAuths("SEFAZ-XML", "SEFAZ-A1", "SEFAZ-A3", "SEFAZ-MSCAPI");
		}
		// The UF is normalized to its two-letter code by BRUtils.getUFSigla before it is written.
		uf = BRUtils.getUFSigla(uf);
		getNFe(conector);

		String doc = StrUtils.somenteNumeros(cpfcnpj);
		StringBuilder ret = new StringBuilder();
		ret.append(
		        "<ConsCad xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(
		        "2.00").append("\" >");
		ret.append("<infCons><xServ>CONS-CAD</xServ>");
		ret.append("<UF>").append(uf).append("</UF>");
		// A document of at most 11 digits goes in CPF, longer in CNPJ; for example a 14-digit CNPJ
		// is written as CNPJ.
		if (doc.length() <= 11) {
			ret.append("<CPF>").append(doc).append("</CPF>");
		}
		else {
			ret.append("<CNPJ>").append(doc).append("</CNPJ>");
		}
		ret.append("</infCons></ConsCad>");
		return ret.toString();
	}

	/**
	 * Retorna o objeto NFe através de um ConectorHandle.
	 *
	 * @param conectorHandle
	 * @return NFeAbs
	 */
	public static NFeAbs getNFe(Object conectorHandle) throws L2Exception, XPathException, IOException {
		// Returns the NF-e service object held by the conector resolved from the handle.
		return getConector(conectorHandle).getNFe();
	}

	/**
	 * Método "CTeRecepcao".
	 *
	 * <br><b>Sinopse</b>  <pre><code>XML cteRecepcao = l2sSEFAZCteRecepcao(...); </code></pre>
	 *
	 * <p>Este método envia uma requisição contra o webservice "CTeRecepcao".
	 * Solicita o processamento de um lote contendo um ou mais CT-e.</p>
	 *
	 * @param conectorHandle
	 * @param xml
	 * @return String
	 */
	public static final String l2sSEFAZCteRecepcao(final Object conectorHandle, final String xml) throws Exception {
		// Sends the CT-e batch as given through the conector's CT-e object; getCTe throws if the
		// conector has none.
		return getCTe(conectorHandle).callCteRecepcao(xml);
	}

	public static final String l2sSEFAZCteRetRecepcao(
	        final Object conectorHandle, String xml) throws Exception {

		// Sends the receipt query as given; unlike the NF-e version, a bare receipt number is not
		// wrapped.
		return getCTe(conectorHandle).callCteRetRecepcao(xml);
	}

	public static final String l2sSEFAZCteCancelamento(
	        final Object conectorHandle, final String xml) throws Exception {

		// Sends the cancellation XML unchanged.
		return getCTe(conectorHandle).callCteCancelamento(xml);
	}

	public static final String l2sSEFAZCteInutilizacao(
	        final Object conectorHandle, final String xml) throws Exception {

		// Sends the inutilização XML unchanged; l2sSEFAZXmlInutilizarCTe builds and signs one.
		return getCTe(conectorHandle).callCteInutilizacao(xml);
	}

	public static String l2sSEFAZXmlInutilizarCTe(final Object conector, final Object ano, String modelo,
	        String serie, Long nCTIni, Long nCTFin, String justificativa) throws Exception {

		// The range must be given and ordered, for example 10..20. Equal start and end are
		// allowed.
		if (nCTIni == null) throw new L2Exception("O nï¿½mero inicial deve ser informado.");
		if (nCTFin == null) throw new L2Exception("O nï¿½mero final deve ser informado.");
		if (nCTFin < nCTIni) throw new L2Exception("O nï¿½mero final deve ser maior que o inicial.");

		SEFAZConector conn = getConector(conector);
		CTe cte = getCTe(conn);
		// The environment is reduced to 1 for production and 0 otherwise; the tpAmb tag below
		// turns 0 into "2".
		int tpAmb = cte.getConector().getTipoAmbiente() == 1 ? 1 : 0;
		String versaoDados = cte.getVersaoDados("inutCTe");

		String cUF = String.valueOf(conn.getCodUF());

		// getCPFCNPJ(true) is reduced to digits for both the Id and the CNPJ tag.
		String cnpj = StrUtils.somenteNumeros(conn.getCPFCNPJ(true));
		// The conector's numeric UF code is passed through BRUtils.getUFNumber before use.
		cUF = String.valueOf(BRUtils.getUFNumber(cUF));
		// A Date gives its calendar year; anything else is parsed as an integer, so a non-numeric
		// value throws NumberFormatException.
		int ano4 = ano instanceof Date ? ((Date) ano).getYear() + 1900
		        : Integer.parseInt(String.valueOf(ano));
		// Two-digit year: 2024 % 2000 is 24, written "24"; 2005 gives 5, padded to "05".
		String ano2 = StrUtils.concatLeft(String.valueOf(ano4 % 2000), 2, "0");
		// Id layout: "ID" + cUF + CNPJ + model (2) + series (3) + start (9) + end (9). For example
		// model "57", series "1", range 10..20 gives ...57001000000010000000020. Unlike the NF-e
		// Id, the year is not part of it.
		final String id = "ID" + cUF + cnpj + BRUtils.concatLeft(modelo, 2, "0") +
		        BRUtils.concatLeft(serie, 3, "0") +
		        BRUtils.concatLeft(String.valueOf(nCTIni), 9, "0") +
		        BRUtils.concatLeft(String.valueOf(nCTFin), 9, "0");

		// The finished XML is signed on infInut through l2sSEFAZAssinarXML, so the license and
		// statistics rules of signing apply. The justification is escaped and the other fields are
		// not.
		return l2sSEFAZAssinarXML(conn, "<inutCTe versao=\"" + versaoDados +
		        "\" xmlns=\"http://www.portalfiscal.inf.br/cte\">" +
		        "<infInut Id=\"" + id + "\">" + "<tpAmb>" +
		        (tpAmb != 0 ? "1" : "2") + "</tpAmb>" +
		        "<xServ>INUTILIZAR</xServ>" + "<cUF>" + cUF + "</cUF>" +
		        "<ano>" + ano2 + "</ano>" + "<CNPJ>" + cnpj + "</CNPJ>" +
		        "<mod>" + modelo + "</mod>" + "<serie>" + serie + "</serie>" +
		        "<nCTIni>" + nCTIni + "</nCTIni>" + "<nCTFin>" + nCTFin +
		        "</nCTFin>" + "<xJust>" +
		        XMLUtil.escapeXMLString(justificativa) + "</xJust>" +
		        "</infInut>" + "</inutCTe>", "infInut");
	}

	public static final String l2sSEFAZCteConsultaProtocolo(
	        final Object conector, String xml) throws Exception {

		// Sends the protocol query unchanged; no key wrapping is done for CT-e.
		return getCTe(conector).callCteConsultaProtocolo(xml);
	}

	public static final String l2sSEFAZCteStatusServico(final Object conector,
	        String xml) throws Exception {

		CTe cte = getCTe(conector);
		// An empty or null XML is replaced by the status request the CT-e object builds.
		if (StrUtils.isNullOrEmpty(xml)) {
			xml = cte.getXMLConsultaStatusServico();
		}
		// The handle is resolved again here, yielding the conector's CT-e object a second time.
		return getCTe(conector).callCteStatusServico(xml);
	}

	public static final String l2sSEFAZCteRecepcaoEvento(
	        final Object conector, String xml) throws Exception {

		// Sends the CT-e event XML as given.
		return getCTe(conector).callCteRecepcaoEvento(xml);
	}

	public static final String l2sSEFAZCTeRecepcaoOS(final Object conector,
	        String xml) throws Exception {

		// Sends the CT-e OS XML as given.
		return getCTe(conector).callCTeRecepcaoOS(xml);
	}

	public static final String l2sSEFAZCteDistribuicaoDFe(final Object conector, String xmlDist) throws Exception {

		StringBuilder xml = new StringBuilder();

		final CTe cte = getCTe(conector);
		// Same key-or-NSU rules as the NF-e distribution, but with the CT-e namespace and version
		// "1.00", no "NSU:" branch, and a key still written in consChNFe/chNFe.
		if (!xmlDist.contains("<")) {
			final SEFAZConector conn = getConector(conector);

			if (StrUtils.isNullOrEmpty(conn.getCPFCNPJ(true))) {
				throw new L2Exception("Este certificado nï¿½o possue CNPJ ou CPF definido. Informe o CNPJ/CNPF antes de prosseguir.");
			}

			xml.append("<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"1.00\">\n");
			xml.append("<tpAmb>").append(conn.getTipoAmbiente()).append("</tpAmb>");
			xml.append("<cUFAutor>").append(conn.getCodUF()).append("</cUFAutor>");
			if (StrUtils.somenteNumeros(String.valueOf(conn.getCPFCNPJ())).length() <= 11) {
				xml.append("<CPF>").append(conn.getCPFCNPJ()).append("</CPF>");
			}
			else {
				xml.append("<CNPJ>").append(conn.getCPFCNPJ()).append("</CNPJ>");
			}

			if (xmlDist.length() >= 44) {
				xml.append("<consChNFe>");
				xml.append("<chNFe>").append(StrUtils.somenteNumeros(xmlDist)).append("</chNFe>");
				xml.append("</consChNFe>");
			}
			else {

				xml.append("<distNSU>");
				// Digits of a short input are left-padded to 15 as the last NSU seen, for example
				// "57" becomes 000000000000057.
				xml.append("<ultNSU>").append(StrUtils.concatLeft(StrUtils.somenteNumeros(xmlDist), 15, "0")).append("</ultNSU>");
				xml.append("</distNSU>");

			}
			xml.append("</distDFeInt>");
		}
		else {
			xml.append(xmlDist);
		}
		return cte.callCteDistribuicaoDFe(xml.toString());
	}

	private static CTe getCTe(final Object conectorHandle) throws L2Exception, XPathException, IOException {
		CTe cte = getConector(conectorHandle).getCTe();
		// A conector without a CT-e object is reported here, before any call uses it.
		if (cte == null) {
			throw new L2Exception("O conector nï¿½o pode ser NULO.");
		}
		return cte;
	}

	public static final String l2sSEFAZNfeXMLMontarLote(final Object conector, String versao, long idLote,
	        int indSinc, Object nfe) throws Exception {

		// Defaults the lote charset to "ASCII".
		return l2sSEFAZNfeXMLMontarLote(conector, versao, idLote, indSinc, nfe, "ASCII");
	}

	public static final String l2sSEFAZNfeXMLMontarLote(final Object conector, String versao, long idLote,
			int indSinc, final Object nfe, String charset) throws Exception {

		// Only production conectores need the SEFAZ-XML license to build a lote.
		if (getConector(conector).getTipoAmbiente() == 1) {
			Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);
		}
		// The lote type follows the runtime type: one NFeXMLBuilder, a List of builders, or an XML
		// String. Any other type, including null, leaves xml null.
		NFeXMLBuilder xml =
		        nfe instanceof NFeXMLBuilder ? NFeXMLBuilder.criarLote(versao,
		                idLote, indSinc, (NFeXMLBuilder) nfe, charset)
		                : nfe instanceof java.util.List ? NFeXMLBuilder.criarLote(
		                versao, idLote, indSinc,
		                (java.util.List<NFeXMLBuilder>) nfe, charset)
		                : nfe instanceof String ? NFeXMLBuilder.criarLote(
		                        versao, idLote, indSinc, (String) nfe, charset)
		                        : null;
		if (xml == null) {
			throw new L2Exception(
			        "Informe as NF-e que irÃ£o compor o lote.");
		}
		return xml.getXML();
	}

	public static final NFeXMLBuilder l2sSEFAZNfeXMLCriarNFe(
	        final Object conector, Object dataEmissao, String modelo,
	        String serie, String numero, int tpEmis, String cNF,
	        String versaoNfe) throws Exception {

		// Short version forms "4.0" and "4" are normalized to "4.00"; any other value is passed as
		// given.
		if ("4.0".equals(versaoNfe) || "4".equals(versaoNfe)) {
			versaoNfe = "4.00";
		}

		if (getConector(conector).getTipoAmbiente() == 1) {
			Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);
		}
		// DateUtils.getDate converts the emission date argument to a Date before the builder is
		// created.
		java.util.Date data = DateUtils.getDate(dataEmissao);
		return NFeXMLBuilder.criarNFe(getConector(conector), data,
		        modelo, serie, numero, tpEmis, cNF, versaoNfe);
	}

	public static final void l2sSEFAZNfeXMLDefinirValor(Object nfePai,
	        String node, Object valor, String formato) throws Exception {

		// Resolves the builder handle; the value is written through its setValue, which takes the
		// format string.
		XMLBuilderIntf nfePai2 = getXMLBuilder(nfePai);
		if (StrUtils.isNullOrEmpty(node)) {
			throw new L2Exception(
			        "O nome da tag nÃ£o pode ser vazio.");
		}
		// Paths are split on "/" and every segment must be non-empty. "ide//nNF" and "/ide/nNF"
		// fail, while "ide/" passes because String.split drops trailing empty strings.
		String[] nodes = node.split("/");
		for (String node2 : nodes) {
			if (StrUtils.isNullOrEmpty(node2)) {
				throw new L2Exception(
				        "O nome de nenhuma tag nÃ£o pode ser vazio: '" + node + "'");
			}
		}
		nfePai2.setValue(node, valor, formato);
		if (DEBUG) System.out.println("l2sSEFAZNfeXMLDefinirValor(..., '" +
		        node + "', '" + valor + "', '" + formato + "'");
	}

	public static final String l2sSEFAZNfeXMLObterChNFe(Object nfePai) throws Exception {
		XMLBuilderIntf nfePai2 = getXMLBuilder(nfePai);
		// Returns the access key from the builder behind the handle.
		return nfePai2.getChaveAcesso();
	}

	public static final String l2sSEFAZNfeGerarDANFE(final String xml, final String logo, String idCSC,
	        String csc) throws Exception {

		File arquivo = null;
		// Both branches create the PDF in the default temp directory; only the name prefix depends
		// on whether java.io.tmpdir is set.
		if (!StrUtils.isNullOrEmpty(System.getProperty("java.io.tmpdir"))) {
			arquivo = File.createTempFile("danfe_l2s_tmp", ".pdf");
		}
		else {
			arquivo = File.createTempFile("danfe_l2s_t", ".pdf");
		}
		// The temp file already exists, so the overload below uses its path directly and
		// overwrites it.
		return l2sSEFAZNfeGerarDANFE(xml, logo, idCSC, csc, null,
		        arquivo.getAbsolutePath());
	}

	public static final String l2sSEFAZNfeGerarDANFE(final String xml,
	        final String logo, String idCSC, String csc,
	        final Object propriedades, String arquivo)
	        throws Exception {

		File file2 = null;
		// An empty path makes a temp PDF, a directory makes a temp PDF inside it, and any other
		// path is used as the output file.
		if (StrUtils.isNullOrEmpty(arquivo)) {
			file2 = File.createTempFile("l2s_danfe_tmp_", ".pdf");
		}
		else {
			file2 = new File(arquivo);
			if (file2.isDirectory()) {
				file2 = File.createTempFile("l2s_danfe_t_", ".pdf", file2);
			}
		}
		// Only XML containing "<tpAmb>1<" after its first character needs the SEFAZ-DANFE license;
		// homologation DANFEs do not.
		if (xml.indexOf("<tpAmb>1<") > 0) {
			Authorization.checkAuth("SEFAZ-DANFE", BUILD_DATE);
		}
		// An empty logo path is passed as null.
		ImprimirDANFE.buildPDF(xml, StrUtils.isNullOrEmpty(logo) ? null : logo,
				file2, idCSC, csc, getMap(propriedades));
		return file2.getAbsolutePath();
	}

	/**
	 * Copies a Map argument into a sorted map with String keys; anything else, including null,
	 * yields an empty map. Keys are converted with String.valueOf, so a null key becomes "null",
	 * and keys like 1 and "1" collide, with the later entry winning.
	 */
	private static final Map<String, Object> getMap(final Object propriedades) {

		Map<String, Object> propMap = new TreeMap<String, Object>();
		if (propriedades != null && propriedades instanceof Map) {
			Map<Object, Object> obj = (Map<Object, Object>) propriedades;
			Set<Map.Entry<Object, Object>> entries = obj.entrySet();
			for (Map.Entry<Object, Object> entry : entries) {
				propMap.put(String.valueOf(entry.getKey()),
				        entry.getValue());
			}
		}
		return propMap;
	}

	public static String l2sSEFAZXmlObterNFeIndividual(
	        String xmlLote, String nfeChave, boolean nfeProc)
	        throws Exception {

		// Extracts one NF-e by key from a lot, as a nfeProc when the flag is set.
		return XmlDistribuicao.getXMLNFe(xmlLote, nfeChave,
		        nfeProc);
	}

	public static String l2sSEFAZXmlDistribuicao(String xml,
	        String protocolo, String chaveAcesso) throws Exception {

		// Builds the distribution XML from the NF-e XML, protocol and access key.
		return XmlDistribuicao.build(xml, protocolo, chaveAcesso);
	}

	public static String l2sSEFAZXmlCancelarNFe(boolean producao,
	        String chave44, String protocolo, String motivo) {

		// Builds the cancellation body with fixed version "2.00" and Id "ID" + the key as given.
		// Only the motive is escaped, and the key is not normalized here.
		return "<cancNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"2.00\">" +
		        "<infCanc Id=\"ID" + chave44 + "\">" + "<tpAmb>" +
		        (producao ? "1" : "2") + "</tpAmb>" +
		        "<xServ>CANCELAR</xServ>" + "<chNFe>" + chave44 +
		        "</chNFe>" + "<nProt>" + protocolo +
		        "</nProt>" + "<xJust>" + XMLUtil.escapeXMLString(motivo) +
		        "</xJust>" + "</infCanc>" + "</cancNFe>";
	}

	public static String l2sSEFAZXmlCartaCorrecao110111(
	        boolean producao, long idLote, String cOrgao, String cnpj,
	        String chave, Date data, int nSeqEvento, String nProt,
	        String xJust) throws Exception {

		// A numeric lote is turned into text and passed to the String overload.
		return l2sSEFAZXmlCartaCorrecao110111(producao, String.valueOf(idLote),
		        cOrgao, cnpj, chave, data, nSeqEvento, nProt, xJust);
	}

	public static String l2sSEFAZXmlCartaCorrecao110111(
	        boolean producao, String lote, String cOrgao, String cnpj,
	        String chaveNFe, final Date data, int nSeqEvento,
	        String nProt, String xJust) throws Exception {

		// Removemos prefixos do ID, caso sejam enviados.
		chaveNFe = getChNFe(chaveNFe);
		// The CNPJ is reduced to digits before being written.
		String cnpjf = StrUtils.somenteNumeros(cnpj);
		// This builder writes event 110111 with description "Cancelamento".
		String tpEvento = "110111";
		String descEvento =
		        "Cancelamento";

		// With a zone text such as "-0300" from the "Z" pattern, the pattern becomes
		// yyyy-MM-dd'T'HH:mm:ss-03:00, so the offset is written with a colon.
		String time = DateUtils.format(data, "Z");

		String dhEvento =
		        DateUtils.format(data,
		                "yyyy-MM-dd'T'HH:mm:ss" + time.substring(0, 3) + ":" +
		                        time.substring(3, 5));

		StringBuilder xml = new StringBuilder();
		// Unlike the other event builders, this one starts with an XML declaration.
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append(
		        "<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		xml.append("<idLote>").append(lote).append("</idLote>");
		xml.append(
		        "<evento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		// The Id's sequence is padded to two digits, for example 1 gives "01". A sequence below 1
		// still appears in the Id ("00" for 0) but its nSeqEvento tag is left out.
		xml.append("<infEvento Id=\"ID").append(tpEvento).append(chaveNFe).append(
		        StrUtils.concatLeft(String.valueOf(nSeqEvento), 2, "0")).append(
		        "\">");
		xml.append("<cOrgao>").append(cOrgao).append("</cOrgao>");
		xml.append("<tpAmb>").append(producao ? "1" : "2").append("</tpAmb>");
		xml.append("<CNPJ>").append(cnpjf).append("</CNPJ>");
		xml.append("<chNFe>").append(chaveNFe).append("</chNFe>");
		xml.append("<dhEvento>").append(dhEvento).append("</dhEvento>");
		xml.append("<tpEvento>").append(tpEvento).append("</tpEvento>");
		xml.append(
		        (nSeqEvento < 1 ? "" :
		                "<nSeqEvento>" + nSeqEvento +
		                        "</nSeqEvento>"));
		xml.append("<verEvento>1.00</verEvento>");
		xml.append("<detEvento versao=\"1.00\">");
		xml.append("<descEvento>").append(descEvento).append("</descEvento>");
		// A non-empty nProt is written as given, without escaping.
		xml.append((StrUtils.isNullOrEmpty(nProt) ? "" :
		        "<nProt>" + nProt + "</nProt>"));

		// xJust is escaped; nProt is written unescaped, as the existing comment notes.
		xml.append("<xJust>").append(XMLUtil.escapeXMLString(xJust)).append(
		        "</xJust>");

		xml.append("</detEvento></infEvento></evento></envEvento>");

		return xml.toString();
	}

	public static String l2sSEFAZXmlEventoCorrecao(boolean producao, long idLote,
	        String cOrgao, String cnpj, String chave, Date data,
	        int nSeqEvento, String xCorrecao, String xCondUso) throws Exception {

		// Event 110110, the correction letter, through the 11-argument long overload, which writes
		// xCorrecao and xCondUso.
		String tpEvento = "110110";
		String descEvento = "Carta de Correcao";

		return l2sSEFAZXmlEventoGenerico(producao, tpEvento, descEvento,
		        idLote, cOrgao, cnpj, chave, data, nSeqEvento, xCorrecao,
		        xCondUso);
	}

	public static String l2sSEFAZXmlEventoCancelamento(boolean producao,
			long idLote, String cOrgao, String cnpj, String chave,
			String protocolo, Date data, int nSeqEvento,
			String justificativa) throws Exception {

		String tpEvento = "110111"; // Código do evento
		String descEvento = "Cancelamento"; // Descricao do evento
		String xCorrecao = null; // xCorrecao não se aplica ao evento de Cancelamento
		String xCondUso = null; // xCondUso não se aplica ao evento de Cancelamento

		// An empty protocol is refused before any XML is built.
		if (StrUtils.isNullOrEmpty(protocolo)){
			throw new L2Exception("O parï¿½metro nProt ï¿½ obrigatï¿½rio.");
		}

		// The justificativa is written as xJust. The null xCorrecao and xCondUso leave those tags
		// out.
		return l2sSEFAZXmlEventoGenerico(producao, tpEvento, descEvento, protocolo, idLote,
				cOrgao, cnpj, chave, data, nSeqEvento, xCorrecao, justificativa, xCondUso, "1.00");
	}

	/**
	 * With a long lote, xCorrecao and xCondUso are written as such. No nProt or xJust is
	 * produced, and the envelope version is "1.00".
	 */
	public static String l2sSEFAZXmlEventoGenerico (boolean producao, String tpEvento, String descEvento,
			long idLote, String cOrgao, String cnpj,
			String chave, Date data, int nSeqEvento, String xCorrecao,
			String xCondUso) throws Exception {

		// Fills protocol and xJust with null and the envelope version with "1.00" before calling
		// the full builder.
		return l2sSEFAZXmlEventoGenerico(producao, tpEvento, descEvento, null, idLote,
				cOrgao, cnpj, chave, data, nSeqEvento, xCorrecao, null, xCondUso, "1.00");
	}

	public static String l2sSEFAZXmlEventoGenerico (boolean producao, String tpEvento, String descEvento,
			String protocolo, long idLote, String cOrgao, String cnpj,
			String chave, Date data, int nSeqEvento, String xCorrecao,
			String xCondUso) throws Exception {

		// Same as the overload above but keeps the given protocol, which the full builder writes
		// as nProt.
		return l2sSEFAZXmlEventoGenerico(producao, tpEvento, descEvento, protocolo, idLote,
				cOrgao, cnpj, chave, data, nSeqEvento, xCorrecao, null, xCondUso, "1.00");
	}

	/**
	 * Which overload runs depends on the static type of idLote. An int argument lands here, where
	 * xCorrecao is written as xCorrecao (as l2sSEFAZXmlGerarCCe does), nomeUsuario is not used, and
	 * the fixed Carta de Correcao text goes to xCondUso. A long lands in the 11-argument overload
	 * above, which writes its last two arguments as xCorrecao and xCondUso instead.
	 */
	public static String l2sSEFAZXmlEventoGenerico (boolean producao, String tpEvento, String descEvento,
			int idLote, String cOrgao, String cnpj,
			String chave, Date data, int nSeqEvento, String nomeUsuario,
			String xCorrecao) throws Exception {

		// The fixed usage-conditions text is escaped and written as xCondUso by the full builder.
		String xCondUso =
				"A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do"
						+ " Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para "
						+ "regularizacao de erro ocorrido na emissao de documento fiscal, desde que"
						+ " o erro nao esteja relacionado com: I - as variaveis que determinam o "
						+ "valor do imposto tais como: base de calculo, aliquota, diferenca de preco"
						+ ", quantidade, valor da operacao ou da prestacao; II - a correcao de dados"
						+ " cadastrais que implique mudanca do remetente ou do destinatario; III - "
						+ "a data de emissao ou de saida.";

		// idLote is still an int here, so this call goes to the 14-argument int overload, which
		// widens it to long.
		return l2sSEFAZXmlEventoGenerico(producao, tpEvento, descEvento, null, idLote,
				cOrgao, cnpj, chave, data, nSeqEvento, xCorrecao, null, xCondUso, "1.00");
	}

	public static String l2sSEFAZXmlGerarCCe(boolean producao, long idLote, String uf, String cnpj, String chave,
			Date data, int nSeqEvento, String xCorrecao) throws Exception {
		// cOrgao comes from the UF through the utils BRUtils.getUfCod, a different class from the
		// imported sefaz BRUtils.
		String cOrgao = String.valueOf(br.com.dorrenex.api.utils.BRUtils.getUfCod(uf));
		String tpEvento = "110110";
		String versaoEvento = "1.00";

		String descEvento = "Carta de Correcao";
		String xCondUso =
				"A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do"
						+ " Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para "
						+ "regularizacao de erro ocorrido na emissao de documento fiscal, desde que"
						+ " o erro nao esteja relacionado com: I - as variaveis que determinam o "
						+ "valor do imposto tais como: base de calculo, aliquota, diferenca de preco"
						+ ", quantidade, valor da operacao ou da prestacao; II - a correcao de dados"
						+ " cadastrais que implique mudanca do remetente ou do destinatario; III - "
						+ "a data de emissao ou de saida.";

		// The correction text is required; the fixed conditions text alone is not enough.
		if (StrUtils.isNullOrEmpty(xCorrecao)){
			throw new L2Exception("O parÃ¢metro 'xCorrecao' Ã© obrigatÃ³rio.");
		}

		// xCorrecao is written as given, and the fixed text becomes xCondUso.
		return l2sSEFAZXmlEventoGenerico(producao, tpEvento, descEvento, null, idLote, cOrgao, cnpj, chave,
				data, nSeqEvento, xCorrecao, null, xCondUso, versaoEvento);
	}

	public static String l2sSEFAZXmlGerarEventoCancelamento(boolean producao, int idLote, String uf, String cnpj,
			String chave, String protocolo, Date data, int nSeqEvento, String justificativa) throws Exception {
		// Widens the int lote and delegates to the long version.
		return l2sSEFAZXmlGerarEventoCancelamento(producao, (long) idLote, uf, cnpj, chave, protocolo, data,
				nSeqEvento, justificativa);
	}

	public static String l2sSEFAZXmlGerarEventoCancelamento(boolean producao, long idLote, String uf, String cnpj,
			String chave, String protocolo, Date data, int nSeqEvento, String justificativa) throws Exception {
		// The event's cOrgao is the numeric code of the given UF.
		String cOrgao = String.valueOf(br.com.dorrenex.api.utils.BRUtils.getUfCod(uf));

		String tpEvento = "110111";
		String versaoEvento = "1.00";

		String descEvento = "Cancelamento";
		String xCorrecao = null;
		String xCondUso = null;

		// The cancellation protocol is required; it becomes the nProt tag.
		if (StrUtils.isNullOrEmpty(protocolo)){
			throw new L2Exception("O parÃ¢metro 'nProt' Ã© obrigatÃ³rio.");
		}

		// The justificativa is written as xJust, and xCondUso is left out because it is null.
		return l2sSEFAZXmlEventoGenerico(producao, tpEvento, descEvento, protocolo, idLote, cOrgao, cnpj, chave,
				data, nSeqEvento, xCorrecao, justificativa, xCondUso, versaoEvento);
	}

	/**
	 * Builds the recipient manifestation XML through MDEvento using the conector's data; the
	 * justification goes through as given.
	 */
	public static String l2sSEFAZXmlManifestacaoDestinatarioEvento(Object conectorHandler, String tipoEvento, long idLote,
			String cpfcnpj, String chave, String justificativa, Date data, int seqEvento, String versao) throws Exception {
		// A manifestação do destinatário vai ao Ambiente Nacional (cOrgao 91); o leiaute do
		// evento é o 1.00 de MDEvento.
		return MDEvento.buildXML(getConector(conectorHandler),
		        cpfcnpj,
		        idLote,
		        tipoEvento,
		        "91",
		        chave,
		        data,
		        seqEvento,
		        justificativa);
	}

	public static String l2sSEFAZXmlEventoGenerico (boolean producao, String tpEvento, String descEvento,
			String protocolo, int idLote, String cOrgao, String cnpj,
			String chave, Date data, int nSeqEvento, String xCorrecao,
			String xJust, String xCondUso, String versaoEvento) throws Exception {

		// Widens the int lote so the long version builds the XML.
		return l2sSEFAZXmlEventoGenerico(producao, tpEvento, descEvento, protocolo, (long) idLote,
				cOrgao, cnpj, chave, data, nSeqEvento, xCorrecao, xJust, xCondUso, versaoEvento);
	}

	public static String l2sSEFAZXmlEventoGenerico (boolean producao, String tpEvento, String descEvento,
			String protocolo, long idLote, String cOrgao, String cnpj,
			String chave, Date data, int nSeqEvento, String xCorrecao,
			String xJust, String xCondUso, String versaoEvento) throws Exception {

		// Removemos prefixos do ID, caso sejam enviados.
		chave = getChNFe(chave);
		// The CNPJ is reduced to digits before it is written.
		cnpj = StrUtils.somenteNumeros(cnpj);

		// The date is formatted with a null time zone, unlike l2sSEFAZCCeXML, which passes the
		// conector's TIMEZONE parameter.
		String dhEvento = DataFormatUtils.formatarValor(data, "TDateTimeUTC", null);

		String tpAmb = (producao ? "1" : "2");

		// Only production events need a license; any of the four names is enough.
		if (producao){
			checkAuths("SEFAZ-XML", "SEFAZ-A1", "SEFAZ-A3", "SEFAZ-MSCAPI");
		}

		// Id example: event 110110, key of 44 digits, sequence 3 gives "ID110110" + key + "03".
		final String idEvento = "ID" + tpEvento + chave +
				StrUtils.concatLeft(String.valueOf(nSeqEvento), 2, "0");

		StringBuilder xml = new StringBuilder();

		// The envelope carries versaoEvento, while evento, verEvento and detEvento are fixed at
		// "1.00".
		xml.append("<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"" + versaoEvento +  "\">");
		xml.append("<idLote>").append(idLote).append("</idLote>");
		xml.append("<evento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">");
		xml.append("<infEvento Id=\"" + idEvento + "\">");
		xml.append("<cOrgao>").append(cOrgao).append("</cOrgao>");
		xml.append("<tpAmb>").append(tpAmb).append("</tpAmb>");
		xml.append("<CNPJ>").append(cnpj).append("</CNPJ>");
		xml.append("<chNFe>").append(chave).append("</chNFe>");
		xml.append("<dhEvento>").append(dhEvento).append("</dhEvento>");
		xml.append("<tpEvento>").append(tpEvento).append("</tpEvento>");
		xml.append("<nSeqEvento>").append(nSeqEvento).append("</nSeqEvento>");
		xml.append("<verEvento>1.00</verEvento>");
		xml.append("<detEvento versao=\"1.00\">");
		// descEvento is written unescaped, so its text must not contain XML markup characters.
		xml.append("<descEvento>").append(descEvento).append("</descEvento>");
		// Optional tags appear only when non-empty, in this order: nProt, xCorrecao, xJust,
		// xCondUso. nProt is not escaped; the three text fields are.
		if (!StrUtils.isNullOrEmpty(protocolo)){
			xml.append("<nProt>").append(protocolo).append("</nProt>");
		}

		if (!StrUtils.isNullOrEmpty(xCorrecao)){
			xml.append("<xCorrecao>").append(XMLUtil.escapeXMLString(xCorrecao)).append("</xCorrecao>");
		}

		if (!StrUtils.isNullOrEmpty(xJust)){
			xml.append("<xJust>").append(XMLUtil.escapeXMLString(xJust)).append("</xJust>");
		}

		if (!StrUtils.isNullOrEmpty(xCondUso)){
			xml.append("<xCondUso>").append(XMLUtil.escapeXMLString(xCondUso)).append("</xCondUso>");
		}

		xml.append("</detEvento>");
		xml.append("</infEvento>");
		xml.append("</evento></envEvento>");

		return xml.toString();

	}

	public static final String l2sSEFAZXmlInutilizarNFe(final Object conector, Object ano, String modelo,
	        String serie, int nNFIni, int nNFFin, String justificativa) throws Exception {

		SEFAZConector conector2 = getConector(conector);

		// The version, CNPJ and UF code all come from the conector; the CNPJ is written as stored,
		// without digit filtering.
		String versaoDados = conector2.getNFe().getVersaoDados("NfeInutilizacao");
		String cnpj = conector2.getCPFCNPJ();
		int uf = conector2.getCodUF();
		// A Date gives its calendar year; any other value is parsed as an integer.
		int ano4 = ano instanceof Date ? ((Date) ano).getYear() + 1900
		        : Integer.parseInt(String.valueOf(ano));
		String ano2 =
		        BRUtils.concatLeft(String.valueOf(ano4 % 2000), 2, "0");
		// Id layout: "ID" + UF + year (2) + CNPJ + model (2) + series (3) + start (9) + end (9).
		// For example UF 35, 2024, model 55, series 1, range 1..10 gives ID3524 + CNPJ +
		// 55001000000001000000010.
		final String id = "ID" + uf + ano2 + cnpj +
		        BRUtils.concatLeft(modelo, 2, "0") +
		        BRUtils.concatLeft(serie, 3, "0") +
		        BRUtils.concatLeft(String.valueOf(nNFIni), 9, "0") +
		        BRUtils.concatLeft(String.valueOf(nNFFin), 9, "0");

		return "<inutNFe versao=\"" + versaoDados + "\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">" +
		        "<infInut Id=\"" + id + "\">" +
		        "<tpAmb>" + String.valueOf(conector2.getTipoAmbiente()) + "</tpAmb>" +
		        "<xServ>INUTILIZAR</xServ>" +
		        "<cUF>" + uf + "</cUF>" +
		        "<ano>" + ano2 + "</ano>" +
		        "<CNPJ>" + cnpj + "</CNPJ>" +
		        "<mod>" + modelo + "</mod>" +
		        "<serie>" + serie + "</serie>" +
		        "<nNFIni>" + nNFIni + "</nNFIni>" +
		        "<nNFFin>" + nNFFin + "</nNFFin>" +
		        "<xJust>" + XMLUtil.escapeXMLString(justificativa) + "</xJust>" +
		        "</infInut>" +
		        "</inutNFe>";
	}

	public static String l2sSEFAZXmlInutilizarNFe(boolean producao, String uf,
	        String cnpj, Object exercicio, String modelo, String serie, int inicio, int fim,
	        String motivo) throws Exception {

		// Uses the shared _ultimaVersao, so the result depends on the last version set on any
		// conector.
		return l2sSEFAZXmlInutilizarNFe(producao, _ultimaVersao, uf, cnpj, exercicio, modelo, serie, inicio, fim, motivo);
	}

	public static String l2sSEFAZXmlInutilizarNFe(boolean producao, String versao, String uf, String cnpj,
	        Object exercicio, String modelo,
	        String serie, int inicio, int fim,
	        String motivo) throws Exception {

		// Only the CNPJ is reduced to digits; model and series are written as given.
		String cnpjf = StrUtils.somenteNumeros(cnpj);
		// The UF code comes from BRUtils.getUFNumber for the given UF.
		String cUF = String.valueOf(BRUtils.getUFNumber(uf));
		int ano4 = exercicio instanceof Date ? ((Date) exercicio).getYear() + 1900
		        : Integer.parseInt(String.valueOf(exercicio));
		String ano2 =
		        StrUtils.concatLeft(String.valueOf(ano4 % 2000), 2, "0");
		// Same Id layout as the conector version: UF, two-digit year, CNPJ, model, series, start
		// and end.
		final String id = "ID" + cUF + ano2 + cnpjf +
		        BRUtils.concatLeft(modelo, 2, "0") +
		        BRUtils.concatLeft(serie, 3, "0") +
		        BRUtils.concatLeft(String.valueOf(inicio), 9, "0") +
		        BRUtils.concatLeft(String.valueOf(fim), 9, "0");

		return "<inutNFe versao=\"" + versao + "\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">" +
		        "<infInut Id=\"" + id + "\">" +
		        "<tpAmb>" + (producao ? "1" : "2") + "</tpAmb>" +
		        "<xServ>INUTILIZAR</xServ>" +
		        "<cUF>" + cUF + "</cUF>" +
		        "<ano>" + ano2 + "</ano>" +
		        "<CNPJ>" + cnpjf + "</CNPJ>" +
		        "<mod>" + modelo + "</mod>" +
		        "<serie>" + serie + "</serie>" +
		        "<nNFIni>" + inicio + "</nNFIni>" +
		        "<nNFFin>" + fim + "</nNFFin>" +
		        "<xJust>" + XMLUtil.escapeXMLString(motivo) + "</xJust>" +
		        "</infInut>" +
		        "</inutNFe>";
	}

	public static final boolean l2sSEFAZImprimirDANFE(String xml, final String caminhoLogo,
	        String idCSC, String csc, final Object propriedades, Object impressora) throws Exception {

		// Sem impressora informada, usa a última configurada.
		return ImprimirDANFETexto.imprimirDireto(xml, caminhoLogo,
		        idCSC, csc,
				(DirectPrinterInterface) (impressora != null && impressora instanceof DirectPrinterInterface ?
						impressora : _ultimaImpressora),
				getMap(propriedades));
	}

	public static final boolean l2sSEFAZImpressaoConfiguraBematech(String porta, String modelo, Object config) throws Exception {
		// The caller's settings are copied first, and PORTA and MODELO then overwrite any keys of
		// the same name.
		Map<String, Object> newProp = getMap(config);
		newProp.put("PORTA", porta);
		newProp.put("MODELO", modelo);

		// Returns true when the factory gave a printer, which also becomes the default for
		// l2sSEFAZImprimirDANFE.
		return l2sSEFAZImpressaoConfiguraImpressora("BEMATECH", newProp) != null;
	}

	public static final DirectPrinterInterface l2sSEFAZImpressaoConfiguraImpressora(String tipo, Object config) throws Exception {

		DirectPrinterInterface printer = PrinterFactory.get(tipo, getMap(config));

		// Stored even when null, which clears the fallback printer for every caller.
		_ultimaImpressora = printer;
		return printer;
	}

	public static final String l2sSEFAZMDFeStatusServico(final Object conector,
	        String xml) throws Exception {

		final MDFe mdfe = br.com.dorrenex.api.sefaz.mdfe.MakerProxy.getMDFe(conector);
		// An empty XML is replaced by a status request with fixed version "3.00" and the
		// conector's environment.
		if (StrUtils.isNullOrEmpty(xml)) {
			xml =
			        "<consStatServMDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\"3.00\">" +
			                "<tpAmb>" + mdfe.getConector().getTipoAmbiente() + "</tpAmb>" +
			                "<xServ>STATUS</xServ>" +
			                "</consStatServMDFe>";
		}
		return mdfe.callMDFeStatusServico(xml);
	}

	public static final String l2sSEFAZMDFeRecepcaoSinc(final Object conector,
	        String xml) throws Exception {

		return br.com.dorrenex.api.sefaz.mdfe.MakerProxy.getMDFe(conector).callMDFeRecepcaoSinc(xml);
	}

	public static final String l2sSEFAZMDFeRecepcao(final Object conector,
	        String xml) throws Exception {

		return br.com.dorrenex.api.sefaz.mdfe.MakerProxy.getMDFe(conector).callMDFeRecepcao(xml);
	}

	public static final String l2sSEFAZMDFeRetRecepcao(final Object conector,
	        String xml) throws Exception {

		final MDFe mdfe = br.com.dorrenex.api.sefaz.mdfe.MakerProxy.getMDFe(conector);
		// Input shorter than 50 characters is taken as a receipt number and wrapped in
		// consReciMDFe version "3.00".
		if (xml.length() < 50) {
			xml =
			        "<consReciMDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\"3.00\">" +
			                "<tpAmb>" + mdfe.getConector().getTipoAmbiente() + "</tpAmb>" +
			                "<nRec>" + xml + "</nRec>" +
			                "</consReciMDFe>";
		}
		return mdfe.callMDFeRetRecepcao(xml);
	}

	public static final String l2sSEFAZMDFeRecepcaoEvento(final Object conector,
	        String xml) throws Exception {

		return br.com.dorrenex.api.sefaz.mdfe.MakerProxy.getMDFe(conector).callMDFeRecepcaoEvento(xml);
	}

	public static final String l2sSEFAZMDFeConsulta(final Object conector,
	        String xml) throws Exception {

		final MDFe mdfe = br.com.dorrenex.api.sefaz.mdfe.MakerProxy.getMDFe(conector);
		// Input up to 44 characters is taken as the key. Its digits go into consSitMDFe with the
		// MDF-e data version.
		if (xml.length() <= 44) {
			String ch = StrUtils.somenteNumeros(xml);
			xml =
			        "<consSitMDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\"" +
			                mdfe.getVersaoDados() + "\">" +
			                "<tpAmb>" + mdfe.getConector().getTipoAmbiente() + "</tpAmb>" +
			                "<xServ>CONSULTAR</xServ>" +
			                "<chMDFe>" + ch + "</chMDFe>" +
			                "</consSitMDFe>";
		}
		return mdfe.callMDFeConsulta(xml);
	}

	public static final String l2sSEFAZMDFeConsNaoEnc(final Object conector,
	        String xml) throws Exception {

		final MDFe mdfe = br.com.dorrenex.api.sefaz.mdfe.MakerProxy.getMDFe(conector);
		if (StrUtils.isNullOrEmpty(xml)) {
			throw new L2Exception("O XML de consulta deve ser informado.");
		}
		// Input up to 14 characters is taken as a document: at most 11 goes in CPF, 12 to 14 in
		// CNPJ. The value is written as given, not reduced to digits.
		if (xml.length() <= 14) {
			StringBuilder doc = new StringBuilder();
			doc.append(
			        "<consMDFeNaoEnc versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/mdfe\">")
			        .append("<tpAmb>").append(mdfe.getConector().getTipoAmbiente())
			        .append("</tpAmb>").append("<xServ>CONSULTAR N&#195;O ENCERRADOS</xServ>");

			if (xml.length() <= 11) {
				doc.append("<CPF>").append(xml).append("</CPF>");
			}
			else {
				doc.append("<CNPJ>").append(xml).append("</CNPJ>");
			}
			doc.append("</consMDFeNaoEnc>");
			xml = doc.toString();
		}
		return mdfe.callMDFeConsNaoEnc(xml);
	}

	public static final XMLBuilderIntf l2sSEFAZXMLCriarNovo(Object conector, String modelo, Object data) throws Exception
	{
		// Names match ignoring case; numeric codes "57", "67" and "55" must match exactly. Any
		// other model returns null.
		if ("GNRE".equalsIgnoreCase(modelo))
		{
			return br.com.dorrenex.api.sefaz.gnre.MakerProxy.l2sSEFAZGNREXMLCriarLote(conector, "1.00");
		}
		else if ("MDFE".equalsIgnoreCase(modelo))
		{
			return br.com.dorrenex.api.sefaz.mdfe.MakerProxy.l2sSEFAZMDFEXMLCriarLote(conector, "3.00");
		}
		else if ("CTE".equalsIgnoreCase(modelo) || "57".equals(modelo))
		{
			// CT-e and CT-e OS take their version from the conector's CT-e object, so a conector
			// without one throws here.
			return br.com.dorrenex.api.sefaz.cte.MakerProxy.l2sSEFAZCTEXMLCriarLote(conector, getCTe(conector).getVersaoDados());
		}
		else if ("CTEOS".equalsIgnoreCase(modelo) || "67".equals(modelo))
		{
			return br.com.dorrenex.api.sefaz.cte.MakerProxy.l2sSEFAZCTEXMLCriarLote(conector, "CTEOS", getCTe(conector).getVersaoDados());
		}
		else if ("NFE".equalsIgnoreCase(modelo) || "55".equals(modelo))
		{
			// NF-e is refused here; l2sSEFAZNfeXMLCriarNFe creates it.
			throw new L2Exception("Utilize a funÃ§Ã£o 'SEFAZ NF-e - Criar Nota Fiscal'.");
		}
		else if ("NFCOM".equalsIgnoreCase(modelo))
		{
			return br.com.dorrenex.api.sefaz.nfcom.MakerProxy.l2sSEFAZNFComXMLCriarLote(conector, "1.00");
		}

		return null;
	}

	public static String l2sSEFAZXMLcalcularHashCSRT(String csrt, String idCSRT) throws L2Exception {

		// Delegates to HashCSRT with the CSRT and its id.
		return HashCSRT.calcularHashCSRT(csrt, idCSRT);
	}

	public static String l2sSEFAZXMLobterChaveAcesso(Object xmlBuilderHandler) throws L2Exception, TransformerException {

		// Resolves the builder handle and returns its access key.
		return getXMLBuilder(xmlBuilderHandler).getChaveAcesso();
	}

	public static String l2sSEFAZXMLobterXML(Object xmlBuilderHandler) throws L2Exception, TransformerException {

		// Resolves the builder handle and returns its current XML text.
		return getXMLBuilder(xmlBuilderHandler).getXML();
	}

	public static List<Map<String, Object>> l2sSEFAZXMLobterAssinaturas(String xml, boolean obterCertificado) throws Exception {

		// Reading signatures needs any one of the four licenses.
		checkAuths("SEFAZ-XML", "SEFAZ-A1", "SEFAZ-A3", "SEFAZ-MSCAPI");

		return SignatureExtractor.extract(xml, obterCertificado);
	}
}
