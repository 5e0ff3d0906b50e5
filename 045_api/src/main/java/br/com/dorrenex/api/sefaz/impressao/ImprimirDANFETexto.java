/*
 * Prints a fiscal receipt, either an NFC-e DANFE or a CF-e, as text on a direct printer. The XML
 * can arrive as a file path, as raw XML, as Base64 text or as a SAT sale response. imprimirDireto
 * chooses or wraps the printer, holds its lock and hands off to _imprimirDireto. That method
 * parses the input into a DOM, builds the QR code data through getDadosQrCode on the NFC-e path,
 * and picks a layout class by the printer's column count. imprimirDireto1 is a separate routine
 * that writes a fixed NFC-e layout line by line, and getDebugTextPrinter supplies a console
 * printer when none is given.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.MakerProxy;
import br.com.dorrenex.api.sefaz.NFCeHelper;
import br.com.dorrenex.api.sefaz.ServersConf;
import br.com.dorrenex.api.sefaz.ServersConfFactory;
import br.com.dorrenex.api.sefaz.sat.SATComandos;
import br.com.dorrenex.api.sefaz.sat.SATUtils;
import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.ParseException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ImprimirDANFETexto {

	/**
	 * Font sizes passed to printText by imprimirDireto1 and by the debug printer's printLine.
	 */
	private static final int FONTE_TEXTO = 12;
	private static final int FONTE_CABECALHO = 14;
	private static final int FONTE_TITULO = 16;

	/**
	 * Reads the whole file as text and appends the platform line separator after each line, so the
	 * result always ends with a separator.
	 */
	private static String loadFromFile(String infPath) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(infPath));
		String temp = null;
		StringBuilder sb = new StringBuilder();
		String ls = System.getProperty("line.separator");
		while ((temp = br.readLine()) != null) {
			sb.append(temp);
			sb.append(ls);
		}
		br.close();
		String xml = sb.toString();
		return xml;
	}
	
	/**
	 * Entry point that delegates to _imprimirDireto. The layout classes receive the same props and
	 * email.
	 */
	public static boolean imprimirDireto(String xml, String email, String idCsc, String csc, DirectPrinterInterface printer, final Map<String, Object> props) throws Exception {
		
		// With no printer, the console printer is used only when MakerProxy.DEBUG is on; otherwise
		// the call fails with L2Exception before any parsing.
		if(printer == null) {
			if(MakerProxy.DEBUG) {
				printer = getDebugTextPrinter(props);
			} else {
				throw new L2Exception("Sem impressora definida.");
			}
		}
		
		//Escp Grafica layout impressao texto servi\u00e7o CFE
		if(props != null && ""
				.equalsIgnoreCase(String.valueOf(props.get("FORCAR_MODO_GRAFICO")))) {
			// The wrap happens before lock, so lock and unlock go to the wrapper rather than to
			// the inner printer.
			printer = new ImpressoraEscpGrafica(printer, props);
		}
		// unlock sits in finally, so the lock is released even when parsing or printing throws.
		printer.lock();
		try {
			return _imprimirDireto(xml, email, idCsc, csc, printer, props);
		} finally {
			printer.unlock();
		}
	}
	
	private static boolean _imprimirDireto(String xml, String email, String idCsc, String csc, DirectPrinterInterface printer, Map<String, Object> props) throws Exception {

		// External general and parameter entities and external DTD loading are turned off before
		// the builder is created, so parsing does not resolve outside resources named in the XML.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();

		Document document = null;

		// A short single-line string is first tried as a path or URI. If that parse fails, the
		// file is read as text and falls through to the string parsing below; an IOException from
		// that read propagates.
		if (isFilePath(xml)) {
			try {
				document = db.parse(xml);
			} catch (Exception e) {
				xml = loadFromFile(xml);
			}
		}

		if (document == null) {
			byte[] xmlBytes = null;
			// The Base64 test runs first. Only that branch fills xmlBytes, which are parsed as a
			// byte stream so the parser applies the XML's own encoding declaration. Every other
			// input, including the arquivoCFeBase64 value taken from a SAT response, is parsed as
			// character text.
			if (isBase64(xml)) {
				xmlBytes = Base64.decode(xml);
			} else if (SATUtils.isRespostaSAT(xml)) {
				xml = (String) SATComandos._processaRespostaVenda(xml).get("arquivoCFeBase64");
			}
			document = xmlBytes != null ? db.parse(new ByteArrayInputStream(xmlBytes)) : db.parse(new InputSource(new StringReader(xml)));
		}

		String rootName = document.getDocumentElement().getNodeName();

		// The document element's name selects the family: the first branch prints an NFC-e DANFE
		// with QR code data, and the else branch prints a CF-e.
		if (!"".equalsIgnoreCase(rootName) && !"".equalsIgnoreCase(rootName)) {

			String cUF = XmlUtils.getTagValue(document, "");
			String mod = XmlUtils.getTagValue(document, "");

			// cUF and mod go through Integer.valueOf. A missing or non-numeric value, or a failing
			// configuration lookup, is caught with no action, so versaoI and url keep their
			// initial values.
			ServersConf conf = ServersConfFactory.get("NFCE");
			String versao = XmlUtils.getTagAttribute(document, "", "versao");
			String versaoI = "";
			String url = "";
			try {
				// Documents with versao 3.10 use QR version 1.00 without asking the configuration;
				// any other versao takes the configured value for that state and model.
				if ("3.10".equals(versao)) {
					versaoI = "1.00";
				} else {
					versaoI = conf.getVersao(null, Integer.valueOf(cUF), Integer.valueOf(mod), "");
				}
				url = conf.getURL(null, Integer.valueOf(cUF), Integer.valueOf(mod), "", versaoI);
			} catch (Exception e) {

			}

			DANFETexto impressao = null;

			// Each listed width (40, 48, 50, 54, 60, 64, 80 columns) has its own DANFETexto
			// subclass, and any other width uses the 40-column layout. For example, a printer
			// reporting 56 columns gets DANFETexto40.
			switch (printer.getNumColunas()) {
				case 64:
					impressao = new DANFETexto64(document, printer, getDadosQrCode(document, versaoI, url, idCsc, csc),
							props, email);
					break;
				case 60:
					impressao = new DANFETexto60(document, printer, getDadosQrCode(document, versaoI, url, idCsc, csc),
							props, email);
					break;
				case 50:
					impressao = new DANFETexto50(document, printer, getDadosQrCode(document, versaoI, url, idCsc, csc),
							props, email);
					break;
				case 54:
					impressao = new DANFETexto54(document, printer, getDadosQrCode(document, versaoI, url, idCsc, csc),
							props, email);
					break;
				case 48:
					impressao = new DANFETexto48(document, printer, getDadosQrCode(document, versaoI, url, idCsc, csc),
							props, email);
					break;
				case 40:
					impressao = new DANFETexto40(document, printer, getDadosQrCode(document, versaoI, url, idCsc, csc),
							props, email);
					break;
				case 80:
					impressao = new DANFETexto80(document, printer, getDadosQrCode(document, versaoI, url, idCsc, csc),
							props, email);
					break;
				default:
					impressao = new DANFETexto40(document, printer, getDadosQrCode(document, versaoI, url, idCsc, csc),
							props, email);
					break;
			}
			// Building and printing are separate steps: the constructors receive the document and
			// QR data, and output starts only in execute.
			impressao.execute();

		} else {
			// Servi\u00e7o CF-e
			CFETexto impressao = null;
			// The CF-e table has no 54-column case, so 54 and any other unlisted width print with
			// CFETexto48.
			switch (printer.getNumColunas()) {
				case 64:
					impressao = new CFETexto64(document, printer, props, email);
					break;
				case 60:
					impressao = new CFETexto60(document, printer, props, email);
					break;
				case 50:
					impressao = new CFETexto50(document, printer, props, email);
					break;
				case 48:
					impressao = new CFETexto48(document, printer, props, email);
					break;
				case 40:
					impressao = new CFETexto40(document, printer, props, email);
					break;
				case 80:
					impressao = new CFETexto80(document, printer, props, email);
					break;
				default:
					impressao = new CFETexto48(document, printer, props, email);
					break;
			}
			impressao.execute();

		}

		// Returns true on every normal exit; failures surface as exceptions, never as false.
		return true;
	}

	/**
	 * Only these two characters are checked. Because _imprimirDireto runs this test before the
	 * SAT-response test, a string lacking both is never treated as a SAT response.
	 */
	private static boolean isBase64(String xml) {
		return xml.indexOf(">") < 0 && xml.indexOf("|") < 0;// sem '>' nem '|' o conteudo e tratado como Base64
	}

	/**
	 * Separate routine that takes no lock, ignores the column count and writes the header, items
	 * and QR code itself. A null printer always falls back to the console printer at 80 columns,
	 * whatever the value of MakerProxy.DEBUG.
	 */
	public static boolean imprimirDireto1(String xml, String email, String idCsc, String csc,
			DirectPrinterInterface printer) throws SAXException, IOException, ParserConfigurationException,
			NoSuchAlgorithmException, SignatureException, NumberFormatException, L2Exception, ParseException {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// Here a short single-line string is parsed only as a path: there is no Base64, SAT or
		// read-as-text fallback.
		Document document = isFilePath(xml) ? db.parse(xml) : db.parse(new InputSource(new StringReader(xml)));

		if (printer == null) {
			printer = getDebugTextPrinter(null);
		}

		// The trailing boolean arguments follow the six-argument printText signature: bold,
		// underline, italic.
		printer.printText("NFC-e\n", null, FONTE_TITULO, true, false, true);
		String cUF = XmlUtils.getTagValue(document, "");
		String mod = XmlUtils.getTagValue(document, "");
		printer.printText("" + cUF + "" + mod + "\n", null, FONTE_TEXTO, true, false, true);
		String numDoc = XmlUtils.getTagValue(document, "");
		String serie = XmlUtils.getTagValue(document, "");
		printer.printText("S\u00e9rie: " + serie + " NFC-e: " + numDoc + "\n", null, FONTE_TEXTO, true, false,
				true);

		String chNFe = XmlUtils.getTagValue(document, "");
		printer.printText("CHAVE DE ACESSO:\n", null, FONTE_TEXTO, true, false, true);
		printer.printText(chNFe + "\n", null, FONTE_TEXTO, true, false, true);

		printer.printText("DANFE NFC-e - Documento Auxiliar da Nota Fiscal Eletr\u00f4nica para Consumidor Final\n",
				null, FONTE_CABECALHO, true, false, true);
		printer.printText("Nao permite aproveitamento de credito ICMS\n", null, FONTE_TEXTO, true, false, true);
		// Separator rules are a fixed 40 characters and do not follow the printer's column count.
		printer.printText(StrUtils.concatLeft("-", 40, "-") + "\n", null, FONTE_CABECALHO, true, false, true);
		// ------------------------------------
		printer.printText(" # | CODIGO | DESCRICAO  \n", null, FONTE_CABECALHO, true, false, true);
		printer.printText("     UN.   |     QTD.     |    VL. UNIT(R$) | VALOR ITEM(R$)\n", null, FONTE_CABECALHO, true,
				false, true);
		// ------------------------------------
		NodeList itens = document.getElementsByTagName("");
		// Each item prints a code/description line and a unit/quantity/price line, plus an
		// extra-info line when that value is non-empty.
		for (int i = 0; i < itens.getLength(); i++) {
			Element item = (Element) itens.item(i);
			String ndoc = String.format("", (i + 1));
			String cprod = XmlUtils.getTagValue(item, "prod/cProd");
			String xprod = XmlUtils.getTagValue(item, "prod/xProd");
			// Math.min keeps substring from throwing on descriptions shorter than 25 characters.
			xprod = xprod.substring(0, Math.min(xprod.length(), 25));
			// ------------------------------------
			// ITENS
			printer.printText(
					ndoc + " " + StrUtils.concatRight(cprod, " ", 8) + " " + StrUtils.concatRight(xprod, " ", 22) + "\n",
					null, FONTE_TEXTO, false, false, false);
			// ------------------------------------
			String ucom = XmlUtils.getTagValue(item, "");
			// The quantity keeps the XML's own digits and only swaps the decimal point for a
			// comma, so "5.0000" prints as "5,0000". Prices are converted and reformatted with two
			// decimals.
			String qcom = XmlUtils.getTagValue(item, "").replace(".", ",");
			String vunCom = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(item, "")), 2);
			String vprod = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(item, "prod/vProd")), 2);
			printer.printText("  " + StrUtils.concatRight(ucom, " ", 6) + " " + StrUtils.concatLeft(qcom, 7, " ") + "  "
					+ StrUtils.concatLeft(vunCom, 10, " ") + "  " + StrUtils.concatLeft(vprod, 10, " ") + "\n", null,
					FONTE_TEXTO, false, false, false);

			String infAdProd = XmlUtils.getTagValue(item, "");
			if (!StrUtils.isNullOrEmpty(infAdProd)) {
				printer.printText(infAdProd + "\n", null, FONTE_TEXTO, false, false, false);
			}
		}
		printer.printText(StrUtils.concatLeft("-", 40, "-") + "\n", null, FONTE_CABECALHO, true, false, true);
		// ------------------------------------
		// QR CODE
		printer.printText("Consulta via leitor de QrCode\n", null, FONTE_TEXTO, true, false, true);
		// The state and model are read again here for the configuration lookup; errors from
		// Integer.valueOf or the lookup propagate instead of being caught.
		String _cUF = XmlUtils.getTagValue(document, "");
		String _mod = XmlUtils.getTagValue(document, "");
		String qrCode = XmlUtils.getTagValue(document, "qrCode");
		String urlChave = XmlUtils.getTagValue(document, "urlChave");
		// When the document has no qrCode element, the data is rebuilt from the configured URL and
		// version. urlChave takes the query URL when the configuration has no urlChave entry.
		if (StrUtils.isNullOrEmpty(qrCode)) {
			ServersConf conf = ServersConfFactory.get("NFCE");
			String versao = XmlUtils.getTagAttribute(document, "", "versao");
			String versaoI = "";
			if ("3.10".equals(versao)) {
				versaoI = "1.00";
			} else {
				versaoI = conf.getVersao(null, Integer.valueOf(_cUF), Integer.valueOf(_mod), "");
			}

			String url = conf.getURL(null, Integer.valueOf(_cUF), Integer.valueOf(_mod), "", versaoI);
			urlChave = conf.getURL(null, Integer.valueOf(_cUF), Integer.valueOf(_mod), "urlChave", versaoI);
			if (StrUtils.isNullOrEmpty(urlChave)) {
				urlChave = url;
			}
			qrCode = getDadosQrCode(document, versaoI, url, idCsc, csc);
		}
		printer.printQrCode(qrCode, 100, 100);
		printer.printText("\n\n", null, FONTE_TEXTO, true, false, true);

		// The partial cut comes last, after the QR code and the blank lines.
		printer.cortarPapel(true);

		return true;
	}

	/**
	 * Returns the document's own qrCode text when present. Otherwise it derives the data through
	 * NFCeHelper.getValueQrCode from the access key, environment, emission type, recipient, date,
	 * total and digest read from the document, passing tpEmis before cDest.
	 */
	private static String getDadosQrCode(Document document, String versao, String url, String idCsc, String csc)
			throws NoSuchAlgorithmException, SignatureException, L2Exception {

		String qrCode = XmlUtils.getTagValue(document, "qrCode");
		if (!StrUtils.isNullOrEmpty(qrCode)) {
			return qrCode;
		}

		String chNFe = getChNFe(document);
		String tpAmb = getTpAmb(document);
		String nSerieSat = XmlUtils.getTagValue(document, "");
		String cDest = XmlUtils.getTagValue(document, "cDest");
		String dEmi = XmlUtils.getTagValue(document, "");
		String vNF = XmlUtils.getTagValue(document, "");
		String dia = XmlUtils.getTagValue(document, "");
		String digestValue = XmlUtils.getTagValue(document, "");
		String tpEmis = XmlUtils.getTagValue(document, "tpEmis");

		qrCode = NFCeHelper.getValueQrCode(versao, url, idCsc, csc, chNFe, tpAmb, tpEmis, cDest, dEmi, vNF, dia,
				digestValue);

		return qrCode;
	}

	private static String getTpAmb(Document document) {
		return XmlUtils.getTagValue(document, "");
	}

	/**
	 * Tries two sources in order: the text of the first element of the first kind, then an
	 * attribute of the first element of the second kind, with replace applied. Returns an empty
	 * string when neither element exists.
	 */
	private static String getChNFe(Document document) {
		// chave como conteudo do elemento
		NodeList infNFe = document.getElementsByTagName("");
		if (infNFe.getLength() > 0) {
			return infNFe.item(0).getTextContent();
		}
		// chave lida de um atributo do elemento
		NodeList infNFe2 = document.getElementsByTagName("");
		if (infNFe2.getLength() > 0) {
			return infNFe2.item(0).getAttributes().getNamedItem("").getNodeValue()
					.replace("", "");
		}
		return "";
	}

	private static DirectPrinterInterface getDebugTextPrinter(final Map<String, Object> props) {

		final int numColunas = props != null && props.containsKey("COLUNAS_NUM")
				? Integer.parseInt(String.valueOf(props.get("COLUNAS_NUM")))
				: 80;

		return new DirectPrinterInterface() {

			@Override
			public int printText(String texto, String conexao, int tamanho, boolean negrito, boolean italico, boolean rodape, int alinhamento) {
				System.out.print("IMPRIMIR:" + tamanho + "TEXTO (" + String.format("", texto.length()) + "): " + texto);
				return 0;
			}

			@Override
			public int cortarPapel(boolean parcial) {
				System.out.print("IMPRIMIR: CORTAR (000): - - - - - - - " + "\n");
				return 0;
			}

			@Override
			public int printQrCode(String texto, int alinhamento, int tamQrCode) {
				System.out.print("IMPRIMIR: QRCODE (000): " + texto + "\n");
				return 0;
			}

			@Override
			public int printImage(String caminho_local, boolean isbase64) {
				System.out.print("IMPRIMIR: IMAGEM (000): " + caminho_local + "\n");
				return 0;
			}
			
			@Override
			public int printImage(BufferedImage image, boolean isbase64) {
				System.out.print("IMPRIMIR:IMAGEM  (000): " + image.getHeight() + "\n");
				return 0;
			}
			
			@Override
			public int printCode128(String str, int i) {
				System.out.print("IMPRIMIR:CODE128 (000): " + str + "\n");
				return 0;
			}

			@Override
			public int getNumColunas() {
				return numColunas;
			}

			
			@Override
			public void lock() {
				System.out.print("getDebugTextPrinter:lock()" + "\n");
			}

			@Override
			public void unlock() {
				System.out.print("getDebugTextPrinter:unlock()" + "\n");
			}

			@Override
			public void printLine(boolean doubleLine) {
				String linh = doubleLine ? "=" : "-";
				// Draws a rule exactly as wide as the column count, '=' for a double line and '-'
				// for a single one.
				printText(StrUtils.concatLeft(linh, getNumColunas(), linh),
						null, FONTE_TEXTO, true, false, true);
			}

			@Override
			public void writeBytes(byte[] bs) {
				System.out.print("IMPRIMIR:BYTES   (000): " + bs.length + "\n");
			}

			@Override
			public void finalizarBloco() {

			}

			@Override
			public boolean isGraphical() {
				return false;
			}

			@Override
			public boolean canAlign() {
				return false;
			}

			@Override
			public int printText(String text, String conexao, int sizeText, boolean isBold, boolean isUnderline,
					boolean isItalic) {
				// The six-argument form delegates with alignment -1.
				return printText(text, conexao, sizeText, isBold, isUnderline, isItalic, -1);

			}
		};
	}

	/**
	 * Only length and line breaks are checked; the path is never tested for existence. A
	 * 200-character one-line string counts as a path, while a 2000-character string or any text
	 * with a newline does not.
	 */
	private static boolean isFilePath(String xml) {
		if (xml.length() < 1024 && xml.indexOf("\n") == -1) {
			return true;
		} else {
			return false;
		}
	}

}
