/*
 * Moves XML between text, file paths and DOM documents, reads element text by slash-separated
 * paths, packs and unpacks XML as gzip plus Base64, and picks a time zone offset string. Text
 * input first goes through isFilePath, which decides whether a string is read from disk
 * (loadFromFile, or passed to getXMLDoc's parser as a URI) or used as it is. Serialization runs
 * from the docToXml overloads down to nodeToXml. All methods are static and share no state.
 */
package br.com.dorrenex.api.nfsenacional;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {

    /**
     * Defaults to keeping the XML declaration and to UTF-8, through the overload chain below.
     */
    public static String docToXml(Document doc) throws TransformerException {
        return docToXml(doc, false);
    }

    public static String docToXml(Document doc, boolean omitDeclaration) throws TransformerException {
        return docToXml(doc, omitDeclaration, "UTF-8");
    }

    public static String docToXml(Document doc, boolean omitDeclaration, String encoding) throws TransformerException {
        return nodeToXml(doc, omitDeclaration, encoding);
    }

    /**
     * A new Transformer is made per call. The declaration names the given encoding, and the
     * returned String is decoded from the bytes with that same encoding.
     */
    public static String nodeToXml(Node node, boolean omitDeclaration, String encoding) throws TransformerException {
        DOMSource dSource = new DOMSource(node);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        StreamResult result = new StreamResult(output);
        TransformerFactory transformFactory = TransformerFactory.newInstance();
        Transformer transformer = transformFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
        transformer.transform(dSource, result);
        return new String(output.toByteArray(), Charset.forName(encoding));
    }

    public static String getXmlText(String xml) throws IOException {
        if (isFilePath(xml)) {
            return loadFromFile(xml);
        } else {
            return xml;
        }
    }

    public static Document getXMLDoc(String xml) throws TransformerException, ParserConfigurationException, SAXException, IOException {
        Document doc;
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        // Uses the same test as getXmlText, so a short single-line string that does not start with
        // "<" goes to the parser as a URI.
        if (isFilePath(xml)) {
            // DocumentBuilder.parse(String) treats the argument as a URI, so a plain relative file
            // name is resolved as a relative URI.
            doc = docBuilder.parse(xml);
        } else {
            // The text is read as characters, so no charset conversion takes place.
            doc = docBuilder.parse(new InputSource(new StringReader(xml)));
        }
        return doc;
    }

    /**
     * This is only a heuristic. Text shorter than 1024 characters with no line feed that does not
     * start with "<" counts as a path, and no file check is made.
     */
    public static boolean isFilePath(String xml) {
        // Example: "xml/nota.xml" has no line feed and no leading "<", so it is a path, while "
        // <a/>" is not because of the trim. An empty string also returns true.
        if (xml.length() < 1024) {
            if (xml.indexOf("\n") == -1 && !xml.trim().startsWith("<")) {
                return true;
            }
        }
        return false;
    }

    public static String loadFromFile(String path) throws IOException {
        // FileReader uses the platform default charset, not any encoding named in the XML
        // declaration.
        BufferedReader br = new BufferedReader(new FileReader(path));
        String linha = null;
        StringBuilder resultado = new StringBuilder();
        String LINE_SEP = System.getProperty("line.separator");
        while ((linha = br.readLine()) != null) {
            resultado.append(linha);
            // The system separator is appended after every line, including the last, so line
            // endings in the result follow the platform rather than the file.
            resultado.append(LINE_SEP);
        }
        br.close();
        return resultado.toString();
    }

    /**
     * Returns null for a null xsd. Returns the xsd unchanged unless it names an existing
     * directory, in which case a file inside it is chosen by the XML's root element name.
     */
    public static String detectXSDFile(String xml, String xsd) throws TransformerException, ParserConfigurationException, SAXException, IOException {
        if (xsd == null) {
            return null;
        }
        File xsdFile = new File(xsd);
        if (xsdFile.exists()) {
            if (xsdFile.isDirectory()) {
                Document doc = getXMLDoc(xml);
                // getNodeName includes any namespace prefix, so a root written as "ns:nfeProc"
                // only matches file names starting with "NS:NFEPROC".
                String root = doc.getDocumentElement().getNodeName().toUpperCase();
                File[] arquivos = xsdFile.listFiles();
                // The comparison ignores case: root "nfeProc" matches "nfeProcA.xsd". listFiles
                // gives no ordering guarantee, so with several matches the one picked depends on
                // the file system.
                for (File arquivo : arquivos) {
                    if (arquivo.getName().toUpperCase().startsWith(root)) {
                        return arquivo.getAbsolutePath();
                    }
                }
                // An NFEPROC root with no file of that prefix falls back to any file starting with
                // PROCNFE. If that also fails, the directory path itself is returned.
                if ("NFEPROC".equalsIgnoreCase(root)) {
                    // Procura por PROCNFE
                    for (File arquivo : arquivos) {
                        if (arquivo.getName().toUpperCase().startsWith("PROCNFE")) {
                            return arquivo.getAbsolutePath();
                        }
                    }
                }
            }
        }
        return xsd;
    }

    /**
     * The last path segment selects candidates in document order. The earlier segments are then
     * checked against the candidate's ancestors from right to left. For "infNFSe/valores/vLiq", a
     * vLiq element whose parent is valores and whose grandparent is infNFSe matches. The path is
     * anchored at the element, not at the root, and the first match's text is returned, or null if
     * none matches.
     */
    public static String getTagValue(Document doc, String tag) {
        String[] split = tag.split("/");
        String elementName = split[split.length - 1];
        NodeList list = doc.getElementsByTagName(elementName);
        for (int i = 0; i < list.getLength(); i++) {
            Node elem = list.item(i);
            int idx = split.length - 2;
            Node parent = elem.getParentNode();
            while (idx >= -1) {
                // Once idx drops to -1, every segment has matched an ancestor, and the null value
                // ends the walk with a hit. A mismatch breaks out and moves on to the next
                // candidate.
                String nextParent = idx >= 0 ? split[idx] : null;
                if (nextParent == null) {
                    return elem.getTextContent();
                } else if (nextParent.equals(parent.getNodeName())) {
                    idx--;
                    parent = parent.getParentNode();
                } else {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Each segment is looked up among all descendants of the current element, not only direct
     * children. The first such element in document order becomes the base for the next segment.
     * Null is returned as soon as a segment has no match.
     */
    public static String getTagValue(Element el, String tag) {
        String[] split = tag.split("/");
        for (String tagPart : split) {
            el = getChildElement(el, tagPart);
            if (el == null) {
                return null;
            }
        }
        if (el != null) {
            return el.getTextContent();
        }
        return null;
    }

    /**
     * getElementsByTagName searches the whole subtree, so this returns the first descendant at any
     * depth.
     */
    private static Element getChildElement(Element el, String tag) {
        NodeList list = el.getElementsByTagName(tag);
        if (list.getLength() > 0) {
            return (Element)list.item(0);
        }
        return null;
    }

    /**
     * Uses the same ancestor matching as getTagValue(Document, String), but returns the matched
     * node instead of its text.
     */
    private static Node getTagNode(Document doc, String tag) {
        String[] split = tag.split("/");
        String elementName = split[split.length - 1];
        NodeList list = doc.getElementsByTagName(elementName);
        for (int i = 0; i < list.getLength(); i++) {
            Node elem = list.item(i);
            int idx = split.length - 2;
            Node parent = elem.getParentNode();
            while (idx >= -1) {
                String nextParent = idx >= 0 ? split[idx] : null;
                if (nextParent == null) {
                    return elem;
                } else if (nextParent.equals(parent.getNodeName())) {
                    idx--;
                    parent = parent.getParentNode();
                } else {
                    break;
                }
            }
        }
        return null;
    }

    public static String gzipXml(String xml) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gos = new GZIPOutputStream(bos);
        gos.write(xml.getBytes(StandardCharsets.UTF_8));
        // The gzip trailer is written only when the stream is closed, so closing must come before
        // toByteArray.
        gos.close();
        return Base64.encode(bos.toByteArray());
    }

    /**
     * Reverses gzipXml: Base64 is decoded, the data is inflated in 8192-byte chunks and the result
     * is decoded as UTF-8. Any failure inside the try is printed and turned into the literal
     * "ERRO" rather than thrown. Failures from Base64.decode happen before the try and still
     * propagate.
     */
    public static String readBase64Zip(String base64) throws Exception {
        byte[] gzipData = Base64.decode(base64);
        try {
            Checksum checksum = null;
            ByteArrayInputStream bytein = new ByteArrayInputStream(gzipData);
            GZIPInputStream gzcheck = new GZIPInputStream(new BufferedInputStream(new CheckedInputStream(bytein, new Adler32())));
            int data;
            byte[] gzipbuf = new byte[8192];
            ByteArrayOutputStream byteout = new ByteArrayOutputStream();
            BufferedOutputStream bufferedOut = new BufferedOutputStream(byteout, gzipbuf.length);
            while ((data = gzcheck.read(gzipbuf, 0, gzipbuf.length)) != -1) {
                bufferedOut.write(gzipbuf, 0, data);
            }
            bufferedOut.flush();
            bufferedOut.close();
            gzcheck.close();
            return byteout.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "ERRO";
        }
    }

 
    /**
     * Walks depth-first in pre-order and appends to the caller's list. Only descendants are
     * tested, not the start node itself. A name matches exactly or by any namespace prefix: tag
     * "Signature" matches both "Signature" and "ds:Signature".
     */
    public static void getAllElementsByTagName(Node child, String tag, List<Node> elementos) {
        String tagName = ":" + tag;
        NodeList children = child.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (tag.equals(c.getNodeName()) || c.getNodeName().endsWith(tagName)) {
                elementos.add(c);
            }
            getAllElementsByTagName(c, tag, elementos);
        }
    }

    /**
     * Unlike getAllElementsByTagName, only direct children are checked, with the same
     * prefix-tolerant match. The first match is returned, or null.
     */
    public static Node getChildElementsByTagName(Node child, String tag) {
        String tagName = ":" + tag;
        NodeList children = child.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (tag.equals(c.getNodeName()) || c.getNodeName().endsWith(tagName)) {
                return c;
            }
        }
        return null;
    }

    public static String getTimeZone() {
        return getTimeZone(null);
    }

    /**
     * A tz with text is returned as it is. Otherwise the default zone's current offset, DST
     * included, is taken in minutes and forced negative.
     */
    public static String getTimeZone(String tz) {
        if (!StrUtils.isNullOrEmpty(tz)) {
            return tz;
        }
        Calendar cal = Calendar.getInstance();
        // Example: UTC−3 gives -10800000 ms, which becomes -180 minutes and maps to "-03:00". A
        // UTC+2 zone gives 120, which becomes -120 and maps to "-02:00".
        int diffMinutes = -Math.abs((cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 1000 / 60);
        switch (diffMinutes) {
            case -60:
                return "-01:00";
            case -120:
                return "-02:00";
            case -180:
                return "-03:00";
            case -240:
                return "-04:00";
            case -300:
                return "-05:00";
        }
        // Offsets that are not whole hours from one to five, zero among them, fall back to
        // "-03:00".
        return "-03:00";
    }

}
