package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.MakerProxy;
import br.com.dorrenex.api.sefaz.NFCeHelper;
import br.com.dorrenex.api.sefaz.ServersConf;
import br.com.dorrenex.api.sefaz.ServersConfFactory;
import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.krysalis.barcode4j.HumanReadablePlacement;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>
 * Classe com m&eacute;todo principal para imprimir em PDF o DANFE (NF-e, em
 * RETRATO ou PAISAGEM), o DANFE NFC-e, o DACTE e o DAMDFE.
 * </p>
 * 
 */
public class ImprimirDANFE {

	private static final String MOD_CTE = "57";
	private static final String MOD_MDFE = "58";
	private static final String MOD_NFCE = "65";
	private static final Object TIPO_IMPRESSAO_RETRATO = "1";
	private static final String AMBIENTE_HOMOLOGACAO = "2";
	private static final String TIPO_IMPRESSAO_NFCE = "nfce";
	private static final String TIPO_IMPRESSAO_CTE = "dacte";
	private static final String TIPO_IMPRESSAO_MDFE = "damdfe";
	/**
	 * Holds compiled custom reports keyed by file path. It is filled by getJasperReport.
	 */
	private static final Map<String, JasperReport> CUSTOM_FILES = new TreeMap<String, JasperReport>();
	/**
	 * The layout version each default report held in the static fields below was loaded for, by
	 * report name.
	 */
	private static final Map<String, String> VERSOES_JASPER = new TreeMap<String, String>();
	
	/**
	 * Also gates the path logging in getJASPER. The "L2S:" messages print regardless of this flag.
	 */
	public static boolean DEBUG = false; // Mostra logs

	private static JasperReport jasperReport_RETRATO = null;
	private static JasperReport jasperReportSubDUP_RETRATO = null;
	private static JasperReport jasperReportSubFORMAPAGAMENTO_NFCE = null;

	private static JasperReport jasperReport_PAISAGEM = null;
	private static JasperReport jasperReportSubDUP_PAISAGEM = null;

	private static JasperReport jasperReport_NFC = null;

	private static JasperReport jasperReport_CTE = null;
	private static JasperReport jasperReportSubVOLUMES_CTE = null;
	private static JasperReport jasperReportSubCOMPONENTES_CTE = null;

	private static JasperReport jasperReport_MDFE = null;
	private static JasperReport jasperReportSubMOTORISTAS_MDFE = null;
	private static JasperReport jasperReportSubVALEPEDAGIOS_MDFE = null;
	private static JasperReport jasperReportSubVEICULOS_MDFE = null;
	private static JasperReport jasperReportSubDOCUMENTOS_MDFE = null;

	/**
	 * XML do NFe/CTe/MDFe usado na gera&ccedil;&atilde;o do PDF. Tamb&eacute;m pode ser
	 * apenas o caminho para o XML (ex: "/home/teste/nfe.xml")
	 * 
	 * @param xmlOrPath            Conte&uacute;do do XML ou caminho no sistema
	 * @param localLogotipo        Caminho local do logo em arquivo jpg ou gif
	 * @param arquivoPDF           Arquivo onde ser&aacute; gravado o PDF
	 * @param idCSC                C&oacute;digo do ID usado no CSC para gerar o
	 *                               qrCode, necess&aacute;rio quando a nota n&atilde;o tem
	 *                               QRCODE, ou seja, XML de NFCe vers&atilde;o 3.10
	 * @param csc                  C&oacute;digo CSC usado para gerar o qrCode,
	 *                               necess&aacute;rio quando a nota n&atilde;o tem
	 *                               QRCODE, ou seja, XML de NFCe vers&atilde;o 3.10
	 * @param regrasPersonalizadas Regras de personaliza&ccedil;&atilde;o do DANFE.
	 * @throws JRException
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 * @throws NumberFormatException
	 */
	/**
	 * The forms the older sefaz.MakerProxy copies call: no customisation, and no CSC either.
	 */
	public static void buildPDF(String xmlOrPath, final String localLogotipo, final File arquivoPDF, final String idCSC, final String csc)
			throws JRException, SAXException, IOException, ParserConfigurationException, NoSuchAlgorithmException, SignatureException, NumberFormatException, L2Exception {
		buildPDF(xmlOrPath, localLogotipo, arquivoPDF, idCSC, csc, new HashMap<String, Object>());
	}

	public static void buildPDF(String xmlOrPath, final String localLogotipo, final File arquivoPDF)
			throws JRException, SAXException, IOException, ParserConfigurationException, NoSuchAlgorithmException, SignatureException, NumberFormatException, L2Exception {
		buildPDF(xmlOrPath, localLogotipo, arquivoPDF, null, null);
	}

	public static void buildPDF(String xmlOrPath, final String localLogotipo, final File arquivoPDF, final String idCSC, final String csc,
			Map<String, Object> regrasPersonalizadas)
			throws JRException, SAXException, IOException, ParserConfigurationException, NoSuchAlgorithmException, SignatureException, NumberFormatException, L2Exception {

		// These are defaults for the PDF metadata. Every model overwrites them below, and NFC-e
		// does so in the second branch.
		String title = "Documento fiscal";//NFE
		String subject = "Documento fiscal";//NFE

		StringBuilder keyWords = new StringBuilder("Documento Fiscal");

		if (DEBUG) {
			if (regrasPersonalizadas == null) {
				System.out.println("Parametros: NULL");
			} else {
				System.out.println("Parametros: " + regrasPersonalizadas);
			}
		}

		if (regrasPersonalizadas == null) {
			regrasPersonalizadas = new HashMap<String, Object>();
		}

		final String customJASPER = regrasPersonalizadas.containsKey("JASPER_RELATORIO_PRINCIPAL")
				? String.valueOf(regrasPersonalizadas.get("JASPER_RELATORIO_PRINCIPAL"))
				: null;
		if (!StrUtils.isNullOrEmpty(customJASPER)) {
			keyWords.append(", Personalizado (Principal)");
		}

		final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// Bloqueia entidades externas no XML recebido
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		docBuilderFactory.setExpandEntityReferences(false);
		final DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document document = null;

		if (isFilePath(xmlOrPath)) {
			try {
				// DocumentBuilder.parse(String) treats its argument as a URI. If that fails, the
				// file is read as plain text and its content is parsed below instead. Empty
				// content rethrows the original parse error wrapped in L2Exception.
				document = docBuilder.parse(xmlOrPath);
			} catch (Exception e) {
				// Tenta ler o conteudo do arquivo; se vier vazio, repassa o erro
				final String conteudo = loadFromFile(xmlOrPath);
				if (StrUtils.isNullOrEmpty(conteudo)) {
					throw new L2Exception(e);
				}
				
				xmlOrPath = conteudo;
			}
		}
		// This only matters on the string path. When the file was already parsed into document
		// above, the prolog is added to the path text, which is never read again.
		if (!xmlOrPath.startsWith("<?xml") && !xmlOrPath.startsWith("<?XML")) {
			xmlOrPath = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xmlOrPath;
		}

		if (document == null) {
			try {
				// The text is parsed as characters, so the platform charset plays no part. If
				// parsing fails, the UTF-8 prolog is swapped for an ISO-8859-1 one and the bytes
				// are encoded in ISO-8859-1, so declaration and bytes agree. The swap only happens
				// when the prolog matches the exact UTF-8 text above, and a second failure
				// propagates.
				document = docBuilder.parse(new InputSource(new StringReader(xmlOrPath)));
			} catch (Exception e) {
				final String conteudoISO = xmlOrPath.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
				document = docBuilder.parse(new ByteArrayInputStream(conteudoISO.getBytes("ISO-8859-1")));
			}
		}

		String emitente = XmlUtils.getTagValue(document, "emit/xNome");

		// tpImp "1" selects the portrait layout. Any other value, including a missing tag, selects
		// landscape.
		final String tipoImpressao = getTpImp(document);
		final String modNota = getMod(document);

		Object qrCodeImageStream = null;
		String recordPath = null;

		// recordPath is the XPath whose matches become the data source records: one per infMDFe
		// for MDF-e, one per child of infDoc for CT-e, and one per det item for NF-e and NFC-e.
		// When the root is a wrapper rather than the document element itself, its name is
		// prepended.
		if (modNota.equals(MOD_MDFE)) {
			keyWords.append(", MDF-e");
			String rootNode = document.getDocumentElement().getNodeName();
			if (!"MDFe".equalsIgnoreCase(rootNode)) {
				recordPath = "/" + rootNode + "/MDFe/infMDFe";
			} else {
				recordPath = "/MDFe/infMDFe";
			}
			title = "Documento fiscal (MDF-e)";
			subject = "MDF-e";
		} else if (modNota.equals(MOD_CTE)) {
			keyWords.append(", CT-e");
			String rootNode = document.getDocumentElement().getNodeName();
			if (!"CTe".equalsIgnoreCase(rootNode)) {
				recordPath = "/" + rootNode + "/CTe/infCte/infCTeNorm/infDoc/child::node()";
			} else {
				recordPath = "/CTe/infCte/infCTeNorm/infDoc/child::node()";
			}
			title = "Documento fiscal (CT-e)";
			subject = "CT-e";
		} else {
			keyWords.append(", NF-e");
			String rootNode = document.getDocumentElement().getNodeName();
			if (!"NFe".equalsIgnoreCase(rootNode)) {
				recordPath = "/" + rootNode + "/NFe/infNFe/det";
			} else {
				recordPath = "/NFe/infNFe/det";
			}
			title = "Documento fiscal (NF-e)";
			subject = "NF-e";
		}

		// cria a fonte de dados a partir do XML
		final JRXmlDataSource dados = new JRXmlDataSource(document, recordPath);

		// parametros do relatorio
		final Map<String, Object> parametros = new HashMap<String, Object>();
		// Custom rules are copied first so that Logo, BarCode, QRCODE, the Sub* reports and the
		// other keys put below overwrite any entry of the same name. The JASPER_* keys also reach
		// the report as parameters.
		parametros.putAll(regrasPersonalizadas);
		parametros.put("Logo", localLogotipo);

		// With authorization both texts are empty. Without it, l2sAVISO is empty when tpAmb equals
		// 2 and holds the notice otherwise, and l2sSISTEMA always holds the site text.
		if (Authorization.hasAuth("SEFAZ-DANFE", MakerProxy.BUILD_DATE)) {
			parametros.put("l2sAVISO", "");
			parametros.put("l2sSISTEMA", "");
		} else {
			parametros.put("l2sAVISO", checkTpAmb(document, AMBIENTE_HOMOLOGACAO) ? "" : "SEM VALOR FISCAL - WWW.ACME.EXAMPLE");
			parametros.put("l2sSISTEMA", "WWW.ACME.EXAMPLE");
		}

		InputStream codigoBarrasInputSource = null;

		String versao;

		if (modNota.equals(MOD_MDFE)) {
			
			versao = XmlUtils.getTagAttribute(document, "infMDFe", "versao");
			
			final String chaveMDFe = getChMDFe(document);
			final String qrCodMDFe = qrCodMDFe(document);
			codigoBarrasInputSource = buildBarCode(chaveMDFe, 210, 25);
			parametros.put("BarCode", codigoBarrasInputSource);

			// Informa relatorios filhos
			final String customJASPER_SUBRELATORIO_MOTORISTAS = regrasPersonalizadas.containsKey("JASPER_SUBRELATORIO_MOTORISTAS")
					? String.valueOf(regrasPersonalizadas.get("JASPER_SUBRELATORIO_MOTORISTAS"))
					: null;
			if (!StrUtils.isNullOrEmpty(customJASPER_SUBRELATORIO_MOTORISTAS)) {
				keyWords.append(", Personalizado (Sub: Motoristas)");
			}
			final String customJASPER_SUBRELATORIO_VALEPEDAGIOS = regrasPersonalizadas.containsKey("JASPER_SUBRELATORIO_VALEPEDAGIOS")
					? String.valueOf(regrasPersonalizadas.get("JASPER_SUBRELATORIO_VALEPEDAGIOS"))
					: null;
			if (!StrUtils.isNullOrEmpty(customJASPER_SUBRELATORIO_VALEPEDAGIOS)) {
				keyWords.append(", Personalizado (Sub: Vale Pedagio)");
			}
			final String customJASPER_SUBRELATORIO_VEICULOS = regrasPersonalizadas.containsKey("JASPER_SUBRELATORIO_VEICULOS")
					? String.valueOf(regrasPersonalizadas.get("JASPER_SUBRELATORIO_VEICULOS"))
					: null;
			if (!StrUtils.isNullOrEmpty(customJASPER_SUBRELATORIO_VEICULOS)) {
				keyWords.append(", Personalizado (Sub: Veiculo)");
			}
			final String customJASPER_SUBRELATORIO_DOCUMENTOS = regrasPersonalizadas.containsKey("JASPER_SUBRELATORIO_DOCUMENTOS")
					? String.valueOf(regrasPersonalizadas.get("JASPER_SUBRELATORIO_DOCUMENTOS"))
					: null;
			if (!StrUtils.isNullOrEmpty(customJASPER_SUBRELATORIO_DOCUMENTOS)) {
				keyWords.append(", Personalizado (Sub: Documentos)");
			}
			parametros.put("SubMOTORISTAS", getJasperSubReport(TIPO_IMPRESSAO_MDFE, customJASPER_SUBRELATORIO_MOTORISTAS, "motoristas", versao));
			parametros.put("SubVALEPEDAGIOS", getJasperSubReport(TIPO_IMPRESSAO_MDFE, customJASPER_SUBRELATORIO_VALEPEDAGIOS, "valepedagios", versao));
			parametros.put("SubVEICULOS", getJasperSubReport(TIPO_IMPRESSAO_MDFE, customJASPER_SUBRELATORIO_VEICULOS, "veiculos", versao));
			parametros.put("SubDOCUMENTOS", getJasperSubReport(TIPO_IMPRESSAO_MDFE, customJASPER_SUBRELATORIO_DOCUMENTOS, "documentos", versao));
			if (!StrUtils.isNullOrEmpty(qrCodMDFe)) {
				qrCodeImageStream = buildQrCode(qrCodMDFe);
				parametros.put("QRCODE", qrCodeImageStream);
			} else {
				parametros.put("QRCODE", null);
			}
		} else if (modNota.equals(MOD_CTE)) {

			versao = XmlUtils.getTagAttribute(document, "infCte", "versao");
			
			String chaveCTe = getChCTe(document);
			codigoBarrasInputSource = buildBarCode(chaveCTe, 210, 25);
			parametros.put("BarCode", codigoBarrasInputSource);

			final String qrCodCTe = qrCodCTe(document);
			if (!StrUtils.isNullOrEmpty(qrCodCTe)) {
				qrCodeImageStream = buildQrCode(qrCodCTe);
				parametros.put("QRCODE", qrCodeImageStream);
			} else {
				parametros.put("QRCODE", null);
			}
			final String customJASPER_SUBRELATORIO_VOLUMES = regrasPersonalizadas.containsKey("JASPER_SUBRELATORIO_VOLUMES")
					? String.valueOf(regrasPersonalizadas.get("JASPER_SUBRELATORIO_VOLUMES"))
					: null;
			if (!StrUtils.isNullOrEmpty(customJASPER_SUBRELATORIO_VOLUMES)) {
				keyWords.append(", Personalizado (Sub: Volumes)");
			}
			final String customJASPER_SUBRELATORIO_COMPONENTES = regrasPersonalizadas.containsKey("JASPER_SUBRELATORIO_COMPONENTES")
					? String.valueOf(regrasPersonalizadas.get("JASPER_SUBRELATORIO_COMPONENTES"))
					: null;
			if (!StrUtils.isNullOrEmpty(customJASPER_SUBRELATORIO_COMPONENTES)) {
				keyWords.append(", Personalizado (Sub: Componentes)");
			}
			parametros.put("SubVOLUMES", getJasperSubReport(TIPO_IMPRESSAO_CTE, customJASPER_SUBRELATORIO_VOLUMES, "volumes", versao));
			parametros.put("SubCOMPONENTES", getJasperSubReport(TIPO_IMPRESSAO_CTE, customJASPER_SUBRELATORIO_COMPONENTES, "componentes", versao));

		} else if (modNota.equals(MOD_NFCE)) { // NFCe nota modelo 65
			
			versao = XmlUtils.getTagAttribute(document, "infNFe", "versao");
			
			String chaveNFe = getChNFe(document);
			codigoBarrasInputSource = buildBarCode(chaveNFe, 210, 25);
			parametros.put("BarCode", codigoBarrasInputSource);

			String cUF = XmlUtils.getTagValue(document, "cUF");
			String tpAmb = XmlUtils.getTagValue(document, "tpAmb");

			String qrCode = XmlUtils.getTagValue(document, "qrCode");
			String urlChave = XmlUtils.getTagValue(document, "urlChave");
			// When the XML carries no qrCode, it is built here from cUF and tpAmb. Both must be
			// numeric tags, or Integer.valueOf throws NumberFormatException. Layout 3.10 maps to
			// QR code version 1.00, and other layouts take the version from the NFCE server
			// configuration.
			if (StrUtils.isNullOrEmpty(qrCode)) {
				String versaoQRCode = XmlUtils.getTagAttribute(document, "infNFe", "versao");
				final ServersConf serv = ServersConfFactory.get("NFCE");
				if ("3.10".equals(versaoQRCode)) {
					// NFCe versao 3.10 usa o qrCode versao 1.00
					versaoQRCode = "1.00";
				} else {
					versaoQRCode = serv.getVersao(null, Integer.valueOf(cUF).intValue(), Integer.valueOf(tpAmb).intValue(), "NFCeQrCode");
				}
				String urlConsultaNFCe = serv.getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode", versaoQRCode);
				// url de consulta pela chave; sem ela usa a url do qrCode
				urlChave = serv.getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "urlChave", versaoQRCode);
				if (StrUtils.isNullOrEmpty(urlChave)) {
					urlChave = urlConsultaNFCe;
				}
				// idCSC and csc are used only on this path, so they play no part when the XML
				// already has a qrCode.
				qrCode = getDadosQrCode(document, versaoQRCode, cUF, urlConsultaNFCe, idCSC, csc);
			}
			qrCodeImageStream = buildQrCode(qrCode);
			parametros.put("QRCODE", qrCodeImageStream);

			// Informa relatorio filho
			final String customJASPER_SUBRELATORIO_FORMA_PAGAMENTO = regrasPersonalizadas.containsKey("JASPER_SUBRELATORIO_FORMA_PAGAMENTO")
					? String.valueOf(regrasPersonalizadas.get("JASPER_SUBRELATORIO_FORMA_PAGAMENTO"))
					: null;
			if (!StrUtils.isNullOrEmpty(customJASPER_SUBRELATORIO_FORMA_PAGAMENTO)) {
				keyWords.append(", Personalizado (Sub: Forma pagamento)");
			}
			parametros.put("SubFORMAPAGAMENTO",
					getJasperSubReport(TIPO_IMPRESSAO_NFCE, customJASPER_SUBRELATORIO_FORMA_PAGAMENTO, null, versao));

			parametros.put("UrlConsulta", urlChave);

			title = "Documento fiscal (NFC-e)";
			subject = "NFC-e";
		} else {

			versao = XmlUtils.getTagAttribute(document, "infNFe", "versao");
			
			// Informa relatorio filho
			final String customJASPER_SUBRELATORIO_FATURAS = regrasPersonalizadas.containsKey("JASPER_SUBRELATORIO_FATURAS")
					? String.valueOf(regrasPersonalizadas.get("JASPER_SUBRELATORIO_FATURAS"))
					: null;
			if (!StrUtils.isNullOrEmpty(customJASPER_SUBRELATORIO_FATURAS)) {
				keyWords.append(", Personalizado (Sub: Faturas)");
			}

			final String chaveNFe = getChNFe(document);
			codigoBarrasInputSource = buildBarCode(chaveNFe, 210, 25);
			parametros.put("BarCode", codigoBarrasInputSource);
			// tipoImpressao is passed as tipoNota, so "1" reaches the portrait faturas branch and
			// anything else the landscape one.
			parametros.put("SubFATURAS", getJasperSubReport(tipoImpressao, customJASPER_SUBRELATORIO_FATURAS, null, versao));
		}

		// The pt-BR locale drives number and date formatting inside the report.
		final Locale brasil = new Locale("pt", "BR");
		parametros.put(JRParameter.REPORT_LOCALE, brasil);

		// cria o objeto que ira conter o relatorio preenchido
		final JasperPrint jpPrint = JasperFillManager.fillReport(getJasperReport(modNota, tipoImpressao, customJASPER, versao), parametros, dados);

		final JRExporter exporter = new JRPdfExporter();

		// define o relatorio que sera o jpPrint gerado acima
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, jpPrint);

		// The output file is opened only after the report is filled, so a fill failure leaves
		// arquivoPDF untouched.
		final FileOutputStream cOS = new FileOutputStream(arquivoPDF);

		// define um arquivo de destino para o relatorio
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, cOS);

		// Metadados
		exporter.setParameter(JRPdfExporterParameter.METADATA_TITLE, title);
		exporter.setParameter(JRPdfExporterParameter.METADATA_CREATOR, "ACME API SEFAZ v3.7.0 https://acme.example/");
		exporter.setParameter(JRPdfExporterParameter.METADATA_SUBJECT, subject);
		exporter.setParameter(JRPdfExporterParameter.METADATA_KEYWORDS, keyWords.toString());
		// AUTOR, when present, replaces the emitter name as PDF author. A null value becomes the
		// text "null" through String.valueOf.
		if (regrasPersonalizadas.containsKey("AUTOR")) {
			emitente = String.valueOf(regrasPersonalizadas.get("AUTOR"));
		}
		exporter.setParameter(JRPdfExporterParameter.METADATA_AUTHOR, emitente);

		// cria o pdf
		try {
			exporter.exportReport();
		} finally {
			cOS.close();
		}

	}

	private static String getDadosQrCode(final Document document, final String versaoQRCode, final String cUF, final String urlConsultaNFCe, final String idCSC, final String csc)
			throws NoSuchAlgorithmException, SignatureException, L2Exception {
		final String chaveNFe = getChNFe(document);
		final String tpAmb = getTpAmb(document);
		final String destinatario = XmlUtils.getTagValue(document, "cDest");
		final String dhEmi = XmlUtils.getTagValue(document, "dhEmi");
		final String vNF = XmlUtils.getTagValue(document, "ICMSTot/vNF");
		final String vICMS = XmlUtils.getTagValue(document, "ICMSTot/vICMS");
		final String tpEmis = XmlUtils.getTagValue(document, "tpEmis");
		final String digest = XmlUtils.getTagValue(document, "digVal");
		return NFCeHelper.getValueQrCode(versaoQRCode, urlConsultaNFCe, idCSC, csc, chaveNFe, tpAmb, tpEmis, destinatario, dhEmi, vNF, vICMS, digest);
	}

	/**
	 * Compares the first tpAmb element only, and returns false when there is none.
	 */
	private static boolean checkTpAmb(final Document document, final String valor) {
		final NodeList idTag = document.getElementsByTagName("tpAmb");
		if (idTag.getLength() > 0) {
			// pegando o valor do id atraves do metodo getTextContent
			return valor.equals(idTag.item(0).getTextContent());
		}
		return false;
	}

	private static String getTpAmb(final Document document) {
		return XmlUtils.getTagValue(document, "tpAmb");
	}
	
	private static String getTpImp(final Document document) {
		return XmlUtils.getTagValue(document, "tpImp");
	}
	
	/**
	 * A missing mod tag means model 55. Any value other than 57, 58 or 65 is printed as NF-e.
	 */
	private static String getMod(final Document document) {
		final String mod = XmlUtils.getTagValue(document, "mod");
		if (mod != null) {
			return mod;
		}
		return "55";
	}

	/**
	 * A chNFe tag anywhere in the document wins over the Id attribute. Otherwise the Id of the
	 * first infNFe has "NFe" removed, so "NFe" followed by 44 digits yields the 44 digits. Returns
	 * an empty string when neither exists.
	 */
	private static String getChNFe(final Document document) {
		NodeList idTag = document.getElementsByTagName("chNFe");
		if (idTag.getLength() > 0) {
			// pegando o valor do id atraves do metodo getTextContent
			return idTag.item(0).getTextContent();
		}
		idTag = document.getElementsByTagName("infNFe");
		if (idTag.getLength() > 0) {
			String nota = idTag.item(0).getAttributes().getNamedItem("Id").getNodeValue();
			//extrai somente a chave da nota
			return nota.replace("NFe", "");
		}
		return "";
	}

	/**
	 * Same lookup as getChNFe, using chCTe and removing "CTe" from the Id of infCTe.
	 */
	private static String getChCTe(final Document document) {
		NodeList idTag = document.getElementsByTagName("chCTe");
		if (idTag.getLength() > 0) {
			// pegando o valor do id atraves do metodo getTextContent
			return idTag.item(0).getTextContent();
		}
		idTag = document.getElementsByTagName("infCte");
		if (idTag.getLength() > 0) {
			String nota = idTag.item(0).getAttributes().getNamedItem("Id").getNodeValue();
			// extrai somente a chave da nota
			return nota.replace("CTe", "");
		}
		return "";
	}

	/**
	 * Returns an empty string when the tag is absent, which makes the caller put a null QRCODE.
	 */
	private static String qrCodMDFe(final Document document) {
		NodeList idTag = document.getElementsByTagName("qrCodMDFe");
		if (idTag.getLength() > 0) {
			// pegando o valor do id atraves do metodo getTextContent
			return idTag.item(0).getTextContent();
		}
		return "";
	}
	private static String qrCodCTe(final Document document) {
		NodeList idTag = document.getElementsByTagName("qrCodCTe");
		if (idTag.getLength() > 0) {
			// pegando o valor do id atraves do metodo getTextContent
			return idTag.item(0).getTextContent();
		}
		return "";
	}

	/**
	 * Same lookup as getChNFe, using chMDFe and removing "MDFe" from the Id of infMDFe.
	 */
	private static String getChMDFe(final Document document) {
		NodeList idTag = document.getElementsByTagName("chMDFe");
		if (idTag.getLength() > 0) {
			// pegando o valor do id atraves do metodo getTextContent
			return idTag.item(0).getTextContent();
		}
		idTag = document.getElementsByTagName("infMDFe");
		if (idTag.getLength() > 0) {
			String nota = idTag.item(0).getAttributes().getNamedItem("Id").getNodeValue();
			// extrai somente a chave da nota
			return nota.replace("MDFe", "");
		}
		return "";
	}

	/**
	 * Carrega o relat&oacute;rio (JASPER) principal, personalizado ou padr&atilde;o
	 * 
	 * @param tipoModNota Tipo de modelo da nota
	 * @param tipoImpressao Tipo se Retrato ou Paisagem (NF)
	 * @param customJASPER Caminho do relat&oacute;rio personalizado
	 * @param versao       Versao do arquivo fonte, padrao de acordo com a versao
	 *                       oficial da sefaz
	 * @return Relatorio j&aacute; compilado para ser usado
	 * @throws JRException
	 * @throws L2Exception 
	 */
	private static JasperReport getJasperReport(final String tipoModNota, final String tipoImpressao, final String customJASPER, final String versao)
			throws JRException, L2Exception {
		// Custom reports are cached by their path string and never evicted, so a file changed on
		// disk is not reloaded within the same process.
		if (!StrUtils.isNullOrEmpty(customJASPER)) {
			if (CUSTOM_FILES.containsKey(customJASPER)) {
				return CUSTOM_FILES.get(customJASPER);
			}
			final JasperReport jr = getCustomJASPER(customJASPER);
			CUSTOM_FILES.put(customJASPER, jr);
			return jr;
		}

		// Default reports are compiled on first use and kept in static fields. Later calls reuse
		// them while they pass the same versao; another versao loads that version's report.
		if (MOD_MDFE.equals(tipoModNota)) {
			if (outraVersao("damdfe1", versao) || jasperReport_MDFE == null) {
				jasperReport_MDFE = getJASPER2("damdfe1", versao, customJASPER);
			}
			return jasperReport_MDFE;
		} else if (MOD_CTE.equals(tipoModNota)) {
			if (outraVersao("dacte_qrcode", versao) || jasperReport_CTE == null) {
				jasperReport_CTE = getJASPER2("dacte_qrcode", versao, customJASPER);
			}
			return jasperReport_CTE;
		} else if (MOD_NFCE.equals(tipoModNota)) {
			if (outraVersao("danfe_nfce", versao) || jasperReport_NFC == null) {
				jasperReport_NFC = getJASPER2("danfe_nfce", versao, customJASPER);
			}
			return jasperReport_NFC;
		}

		if (TIPO_IMPRESSAO_RETRATO.equals(tipoImpressao)) {
			if (outraVersao("danfe_nfe_retrato", versao) || jasperReport_RETRATO == null) {
				jasperReport_RETRATO = getJASPER2("danfe_nfe_retrato", versao, customJASPER);
			}
			return jasperReport_RETRATO;
		} else {
			if (outraVersao("danfe_nfe_paisagem", versao) || jasperReport_PAISAGEM == null) {
				jasperReport_PAISAGEM = getJASPER2("danfe_nfe_paisagem", versao, customJASPER);
			}
			return jasperReport_PAISAGEM;
		}
	}

	private static JasperReport getCustomJASPER(final String customJASPER) throws JRException, L2Exception {
		System.out.println("L2S: JASPER usando personalizado: " + customJASPER);

		final File customFile = new File(customJASPER);
		if (!customFile.exists()) {
			throw new L2Exception("Arquivo de personalização não encontrado: '" + customJASPER + "'.");
		}

		try {
			final FileInputStream file = new FileInputStream(customFile);
			try {
				if (customJASPER.toLowerCase().endsWith(".jrxml")) {
					return JasperCompileManager.compileReport(JRXmlLoader.load(file));
				}
				return (JasperReport) JRLoader.loadObject(file);
			} finally {
				closeQuietly(file);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new L2Exception("Falha ao tentar ler o arquivo de personalização: '" + customJASPER + "'.");
		}
	}

	private static JasperReport getJASPER2(final String defaultJASPER, final String versao, final String customJASPER) throws JRException, L2Exception {
		// Tries "name-versao.jrxml", then "name.jrxml", and compiles the first one found. Any
		// failure, including no file found or a compile error, falls back to "name-versao.jasper"
		// and then "name.jasper". With "danfe_nfce" and versao "4.00" the first lookup is
		// "danfe_nfce-4.00.jrxml". A null versao skips the versioned names.
		try {
			InputStream xml = null;
			if (versao != null) {
				xml = getJASPER(defaultJASPER + "-" + versao + ".jrxml");
			}
			if (xml == null) {
				xml = getJASPER(defaultJASPER + ".jrxml");
			}
			try {
				return JasperCompileManager.compileReport(JRXmlLoader.load(xml));
			} finally {
				closeQuietly(xml);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Tenta abrir usando o .jasper
			InputStream xml = null;
			if (versao != null) {
				xml = getJASPER(defaultJASPER + "-" + versao + ".jasper");
			}
			if (xml == null) {
				xml = getJASPER(defaultJASPER + ".jasper");
			}
			try {
				return (JasperReport) JRLoader.loadObject(xml);
			} finally {
				closeQuietly(xml);
			}
		}
	}

	/**
	 * Records versao as the one the default report nome is loaded for, and tells whether it was
	 * loaded for another one before (or not at all).
	 */
	private static boolean outraVersao(final String nome, final String versao) {
		return !String.valueOf(versao).equals(VERSOES_JASPER.put(nome, String.valueOf(versao)));
	}

	private static void closeQuietly(final InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Carrega o Sub relat&oacute;rio (JASPER)
	 * 
	 * @param tipoNota    tipo da nota
	 * @param customJASPER caminho personalizado para o jasper
	 * @param subReport   Nome do subrelatorio
	 * @param versao      Versao do arquivo fonte, padrao de acordo com a versao
	 *                      oficial da sefaz
	 * @return Subrelatorio j&aacute; compilado para ser usado
	 * @throws JRException
	 * @throws L2Exception 
	 */
	private static JasperReport getJasperSubReport(final String tipoNota, final String customJASPER, final String subReport, final String versao)
			throws JRException, L2Exception {

		if (!StrUtils.isNullOrEmpty(customJASPER)) {
			return getJasperReport(null, null, customJASPER, versao);
		}

		// For NFC-e, subReport is ignored. A tipoNota and subReport pair not matched in the first
		// block falls through to the last else, which returns the landscape faturas report.
		if (TIPO_IMPRESSAO_MDFE.equals(tipoNota)) {
			if ("motoristas".equals(subReport)) {
				if (outraVersao("damdfe_sub_motoristas", versao) || jasperReportSubMOTORISTAS_MDFE == null) {
					jasperReportSubMOTORISTAS_MDFE = getJASPER2("damdfe_sub_motoristas", versao, customJASPER);
				}
				return jasperReportSubMOTORISTAS_MDFE;
			} else if ("valepedagios".equals(subReport)) {
				if (outraVersao("damdfe_sub_valepedagios", versao) || jasperReportSubVALEPEDAGIOS_MDFE == null) {
					jasperReportSubVALEPEDAGIOS_MDFE = getJASPER2("damdfe_sub_valepedagios", versao, customJASPER);
				}
				return jasperReportSubVALEPEDAGIOS_MDFE;
			} else if ("veiculos".equals(subReport)) {
				if (outraVersao("damdfe_sub_veiculos", versao) || jasperReportSubVEICULOS_MDFE == null) {
					jasperReportSubVEICULOS_MDFE = getJASPER2("damdfe_sub_veiculos", versao, customJASPER);
				}
				return jasperReportSubVEICULOS_MDFE;
			} else if ("documentos".equals(subReport)) {
				if (outraVersao("damdfe_sub_documentos", versao) || jasperReportSubDOCUMENTOS_MDFE == null) {
					jasperReportSubDOCUMENTOS_MDFE = getJASPER2("damdfe_sub_documentos", versao, customJASPER);
				}
				return jasperReportSubDOCUMENTOS_MDFE;
			}
		} else if (TIPO_IMPRESSAO_CTE.equals(tipoNota)) {
			if ("volumes".equals(subReport)) {
				if (outraVersao("dacte_sub_volumes", versao) || jasperReportSubVOLUMES_CTE == null) {
					jasperReportSubVOLUMES_CTE = getJASPER2("dacte_sub_volumes", versao, customJASPER);
				}
				return jasperReportSubVOLUMES_CTE;
			} else if ("componentes".equals(subReport)) {
				if (outraVersao("dacte_sub_componentes", versao) || jasperReportSubCOMPONENTES_CTE == null) {
					jasperReportSubCOMPONENTES_CTE = getJASPER2("dacte_sub_componentes", versao, customJASPER);
				}
				return jasperReportSubCOMPONENTES_CTE;
			}
		}

		if (TIPO_IMPRESSAO_NFCE.equals(tipoNota)) {
			if (outraVersao("danfe_nfce_sub_forma_pagamento", versao) || jasperReportSubFORMAPAGAMENTO_NFCE == null) {
				jasperReportSubFORMAPAGAMENTO_NFCE = getJASPER2("danfe_nfce_sub_forma_pagamento", versao, customJASPER);
			}
			return jasperReportSubFORMAPAGAMENTO_NFCE;
		} else if (TIPO_IMPRESSAO_RETRATO.equals(tipoNota)) {
			if (outraVersao("danfe_nfe_retrato_sub_faturas", versao) || jasperReportSubDUP_RETRATO == null) {
				jasperReportSubDUP_RETRATO = getJASPER2("danfe_nfe_retrato_sub_faturas", versao, customJASPER);
			}
			return jasperReportSubDUP_RETRATO;
		} else {
			if (outraVersao("danfe_nfe_paisagem_sub_faturas", versao) || jasperReportSubDUP_PAISAGEM == null) {
				jasperReportSubDUP_PAISAGEM = getJASPER2("danfe_nfe_paisagem_sub_faturas", versao, customJASPER);
			}
			return jasperReportSubDUP_PAISAGEM;
		}
	}

	/**
	 * Anything 1024 characters or longer, or containing a newline or "</", is taken as XML
	 * content, and everything else as a path. "/home/teste/nfe.xml" is a path and "<NFe>...</NFe>"
	 * is content. A single-line XML with no closing tag, such as "<NFe/>", is treated as a path.
	 */
	private static boolean isFilePath(final String xmlOrPath) {
		// Diretório nunca possuirá tantos caracteres dessa forma, neste caso assume que é uma string XML
		if (xmlOrPath.length() >= 1024 || xmlOrPath.indexOf("\n") != -1 || xmlOrPath.indexOf("</") != -1) {
			return false;
		}
		return true;
	}

	/**
	 * Carrega o JASPER da pasta "l2s-sefaz" ao lado do programa ou, se nao
	 * existir, dos recursos da classe
	 * 
	 * @param jasper nome do arquivo jasper a ser carregado
	 * @return input stream do jasper
	 * @throws L2Exception 
	 */
	private static InputStream getJASPER(final String jasper) throws L2Exception {
		// Looks in an "l2s-sefaz" folder beside the jar, or inside the classes directory when
		// running from one. If no file is there, it falls back to a class resource, which resolves
		// relative to this class's package.
		try {
			String fileXML = ImprimirDANFE.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			// Code source paths come URL-encoded, for example a space as %20, and must be decoded
			// before File can find them.
			if (fileXML.contains("%")) {
				// tenta fazer o decode e se der erro o nome original deve ser mantido
				try {
					fileXML = URLDecoder.decode(fileXML, "UTF-8");
				} catch (final UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if (DEBUG) {
				System.out.println("RTM FILE PATH: " + fileXML);
			}
			File baseFolder = new File(fileXML);
			// A jar location is a file, so the folder is taken beside it. A classes directory is
			// used as the base itself.
			if (baseFolder.isFile()) {
				fileXML = baseFolder.getParent() + File.separator + "l2s-sefaz" + File.separator + jasper;
			} else {
				fileXML = baseFolder + File.separator + "l2s-sefaz" + File.separator + jasper;
			}
			if (DEBUG) {
				System.out.println("RTM FILE: " + fileXML);
			}
			File file = new File(fileXML);
			if (file.exists()) {
				System.out.println("L2S: JASPER usando XML: " + fileXML);
				return new FileInputStream(file);
			}
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		}
		return ImprimirDANFE.class.getResourceAsStream(jasper);
	}

	/**
	 * Constroi um codigo de barras a partir de uma chave como parametro
	 * 
	 * @param chaveNFe chave da nota
	 * @param larguraP largura do codigo de barras
	 * @param alturaP  altura do codigo de barras
	 * @return imagem PNG do codigo de barras
	 */
	private static InputStream buildBarCode(final String chaveNFe, final int larguraP, final int alturaP){
		// Returns the PNG as an in-memory stream, or null on IOException, in which case BarCode
		// reaches the report as null.
		try {
			// Cria o canvas provider
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try {

				final Code128Bean barcodeGenerator = new Code128Bean();
				// Renders a PNG at 600 dpi without anti-aliasing and without rotation.
				final BitmapCanvasProvider canvas = new BitmapCanvasProvider(stream, "image/x-png", 600, 12, false, 0);

				// No blank margin is added around the bars.
				barcodeGenerator.doQuietZone(false);

				// One module is 20 dots at 600 dpi: 25.4 / 600 × 20 ≈ 0.847 mm.
				barcodeGenerator.setModuleWidth(UnitConv.in2mm(1.0f / 600) * 20);

				barcodeGenerator.setHeight(alturaP);
				// barcode4j takes heights in millimetres, so the bars here are 25 mm tall.
				barcodeGenerator.setBarHeight(alturaP);

				// No digits are printed beneath the bars.
				barcodeGenerator.setMsgPosition(HumanReadablePlacement.HRP_NONE);

				barcodeGenerator.generateBarcode(canvas, chaveNFe);

				canvas.finish();

				return new ByteArrayInputStream(stream.toByteArray());
			} finally {
				stream.close();
			}
		} catch (final IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static InputStream buildQrCode(final String text) {
		// Builds a 500 × 500 image. Returns null on IOException, which leaves the QRCODE parameter
		// null.
		int side = 500;
		try {
			return QrCodeGenerator.generateQrCodeImage(text, side, side);
		} catch (final IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Carrega conte&uacute;do de um arquivo
	 * 
	 * @param caminho
	 * @return Conte&uacute;do do arquivo
	 * @throws IOException
	 */
	private static String loadFromFile(final String caminho) throws IOException {
		// Reads with the platform default charset and appends the platform line separator after
		// every line, including the last.
		final BufferedReader br = new BufferedReader(new FileReader(caminho));
		String line = null;
		final StringBuilder sb = new StringBuilder();
		final String ls = System.getProperty("line.separator");
		while ((line = br.readLine()) != null) {
			sb.append(line);
			sb.append(ls);
		}
		br.close();
		return sb.toString();
	}
}
