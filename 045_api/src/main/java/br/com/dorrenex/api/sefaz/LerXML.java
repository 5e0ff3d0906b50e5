/*
 * Flattens a response XML into a sorted map from slash-separated element paths to text values.
 * processarXML parses the string, drops whitespace-only text, and hands each known response
 * element (or else the root) to processTag. processTag recurses over children, building keys such
 * as "retConsStatServ/cStat". Repeated elements also get keys qualified by nItem, nsu or a
 * position under cobr, so values that would overwrite each other stay reachable. Text under docZip
 * or procNFeZip paths is gunzipped by readBase64Zip and re-serialized by xmlToISO8859_1 under an
 * extra key.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.sefaz.utils.OutputErrorHandle;
import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LerXML {
	
	public static Map<String, Object> processarXML(String xml) throws Exception {
		// Input without any '>' cannot hold an element, so it is rejected before parsing.
		if(StrUtils.isNullOrEmpty(xml) || (xml.indexOf(">")<0))
		{
			throw new L2Exception("XML inválido ou incompleto.");
		}
		
		// A later put for the same path replaces the earlier value, so among repeated siblings the
		// plain key keeps the last one.
		Map<String, Object> resposta = new TreeMap<String, Object>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// não resolve entidades externas
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new OutputErrorHandle(true));
		Document doc = null;
		// The text is read first as UTF-8 bytes. On any parse failure the encoding declaration is
		// rewritten to ISO-8859-1 and the text re-encoded in that charset; a second failure
		// propagates.
		try {
			doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} catch (Exception ex) {
			String xmlValue = xml.replace("encoding=\"UTF-8\"?>", "encoding=\"ISO-8859-1\"?>");
			xmlValue = xmlValue.replace("encoding=\"utf-8\"?>", "encoding=\"ISO-8859-1\"?>");
			doc = builder.parse(new ByteArrayInputStream(xmlValue.getBytes("ISO-8859-1")));
		}
		
		// processTag depends on this step: an element holding only text is left with exactly one
		// #text child, which is how leaf values are detected.
		DomUtil.removeEmptyTextRecursive(doc);

		String[] tagsRespostas = { "retConsStatServ", "retConsReciNFe", "retConsSitNFe", "retEnviNFe", "retInutNFe", "retEnvEvento" };

		int count = 0;
		for(String tagName : tagsRespostas)
		{
			NodeList listaTag = doc.getElementsByTagNameNS("*", tagName);
			for (int j = 0; j < listaTag.getLength(); j++) {
				Node item = listaTag.item(j);
				processTag(tagName, item, resposta);
				// A retConsSitNFe element is flattened a second time under the retConsReciNFe
				// prefix. This also produces the infProt[chNFe] keys built in processTag.
				if("retConsSitNFe".equals(tagName))
				{
					processTag("retConsReciNFe", item, resposta);
				}
				count++;
			}
		}
		
		// None of the known response tags occurred, so the root element is flattened under its own
		// node name.
		if(count==0)
		{
			Node item = doc.getDocumentElement();
			processTag(item.getNodeName(), item, resposta);
		}


		return resposta;
	}

	/**
	 * An element with no children stores nothing, because its node value is null. Attributes other
	 * than nItem and nsu are not recorded. Example:
	 * <retConsStatServ><cStat>107</cStat></retConsStatServ> yields "retConsStatServ/cStat" →
	 * "107".
	 */
	private static void processTag(String prefix, Node node, Map<String, Object> resposta) throws Exception {
		NodeList listItens = node.getChildNodes();

		int dupCount = 0;
		int fatCount = 0;

		if (listItens.getLength() > 0) {
			Node item = listItens.item(0);
			// For a leaf element, the single text child becomes the node whose value is stored
			// below.
			if (listItens.getLength() == 1 && item.getNodeName().equals("#text")) {

				node = item;
			} else {

				for (int i = 0; i < listItens.getLength(); i++) {
					item = listItens.item(i);
					String nName = item.getNodeName();

					processTag(prefix + "/" + nName, item, resposta);
					// An item carrying nItem, or nsu in either case, is flattened again under a
					// qualified name: det with nItem 2 becomes det[@nItem="2"]. If both attributes
					// exist, the nsu suffix follows the nItem one.
					if ((item.getAttributes() != null) && (item.getAttributes().getLength() > 0)) {
						Node nItem = item.getAttributes().getNamedItem("nItem");
						if (nItem != null) {
							nName = nName + "[@nItem=\"" + nItem.getNodeValue() + "\"]";
							processTag(prefix + "/" + nName, item, resposta);
						}

						Node nsu = item.getAttributes().getNamedItem("nsu");
						if (nsu == null)
							nsu = item.getAttributes().getNamedItem("NSU");
						if (nsu != null) {
							nName = nName + "[@nsu=\"" + nsu.getNodeValue() + "\"]";
							processTag(prefix + "/" + nName, item, resposta);
						}
					}
					// Under cobr, dup and fat children whose name was not qualified above are also
					// stored by 1-based position, so the second dup goes under cobr/dup[2].
					if ("cobr".equalsIgnoreCase(node.getNodeName())) {
						if ("dup".equalsIgnoreCase(nName)) {
							dupCount++;
							processTag(prefix + "/" + nName + "[" + dupCount + "]", item, resposta);
						}
						if ("fat".equalsIgnoreCase(nName)) {
							fatCount++;
							processTag(prefix + "/" + nName + "[" + fatCount + "]", item, resposta);
						}
					}
				}

				// Only the last child left in item after the loop is checked. When it is infProt
				// under retConsReciNFe/protNFe, its contents are copied again under
				// infProt[<chNFe>].
				if ((prefix + "/" + item.getNodeName()).equalsIgnoreCase("retConsReciNFe/protNFe/infProt")) {
					String chNFe = XmlUtils.getTagValue((Element) item, "chNFe");
					processTag(prefix + "/" + item.getNodeName() + "[" + chNFe + "]", item, resposta);
				}

				return;
			}

		}

		String value = node.getNodeValue();
		if ((value != null) && (!"".equals(value))) {

			String tag = prefix.toLowerCase();

			// The path is lower-cased, so docZip and procNFeZip match in any case. The decoded XML
			// replaces the base64 text under prefix, and the re-serialized form goes under prefix
			// plus ":ISO-8859-1".
			if ((tag.contains("/doczip")) || (tag.contains("/procnfezip"))) {
				value = readBase64Zip(value);
				resposta.put(prefix + ":ISO-8859-1", xmlToISO8859_1(value));
			}
			resposta.put(prefix, value);
		}
	}

	/**
	 * Returns null when the payload does not parse; the error is only printed. The text is read as
	 * characters, so no charset conversion applies.
	 */
	private static String xmlToISO8859_1(String xmlValue) throws ParserConfigurationException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// não resolve entidades externas
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document doc = null;
		try {

			doc = builder.parse(new InputSource(new StringReader(xmlValue)));

			return XmlUtils.docToXml(doc, false, "ISO-8859-1");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Base64-decodes, then gunzips. Any failure returns the literal "ERRO", which the caller
	 * stores as the value. Bytes are decoded as UTF-8.
	 */
	private static String readBase64Zip(String base64ZIP) throws Exception {
		// Base64.decode runs before the try, so anything it throws reaches the caller rather than
		// yielding ERRO.
		byte[] dataZIP = Base64.decode(base64ZIP);
		try {
			int BUFFER = 2048;
			BufferedOutputStream dest = null;
			InputStream fis = new ByteArrayInputStream(dataZIP);
			CheckedInputStream checksum = new CheckedInputStream(fis, new Adler32());
			GZIPInputStream zis = new GZIPInputStream(new BufferedInputStream(checksum));

			byte[] data = new byte[BUFFER];

			ByteArrayOutputStream fos = new ByteArrayOutputStream();
			int count;
			// Copies the gunzipped stream in 2048-byte chunks until read returns -1.
			for (dest = new BufferedOutputStream(fos, BUFFER); (count = zis.read(data, 0, BUFFER)) != -1;) {
				dest.write(data, 0, count);
			}

			dest.flush();
			dest.close();

			zis.close();

			return new String(fos.toByteArray(), "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "ERRO";
	}
}
