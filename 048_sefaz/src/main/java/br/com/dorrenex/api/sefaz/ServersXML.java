/*
 * Reads request settings (url, soap-header, soap-body, soap-envelop, proxy) from an XML config
 * file via XPath, keyed by server, environment type, method name and version. A file named like
 * CONFIG_XML beside the code location is searched first, then the copy bundled with the class. A
 * lookup that finds nothing walks down a fallback chain: the server's own entry, then the PADRAO
 * server at environment 0, then its generic PADRAO method, filling the cUF, tpAmb and method
 * placeholders. Required items pass through checkNulls, which throws; a missing envelope yields
 * null instead.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

public class ServersXML {
	private static final String CONFIG_XML = "l2s-sefaz-config.xml";
	public static String getURL(
			final String autorizador,
			final int codigoIBGE, final int tpAmb,
			final String metodo,
			final String versao) 
	throws L2Exception {
		// The lookup passes autorizador, so the URL comes from the same server as the header and
		// body; without one the server is resolved through the UF's proxy entry.
		return checkNulls(
				readTag(autorizador, codigoIBGE, tpAmb, metodo, versao, "url"),
				autorizador==null ? String.valueOf(codigoIBGE) : autorizador, tpAmb, metodo, versao, "url");
	}

	public static String getSoapHeader(
			final String autorizador,
			final int codigoIBGE, final int tpAmb,
			final String metodo, final String versao)
	throws L2Exception {
		return checkNulls(
				readTag(autorizador, codigoIBGE, tpAmb, metodo, versao, "soap-header"),
				autorizador==null ? String.valueOf(codigoIBGE) : autorizador,tpAmb, metodo, versao, "soap-header");
	}

	/**
	 * Optional item: "" from the lookup becomes null so the connector can fall back to its
	 * built-in envelope.
	 */
	public static String getSoapEnvelop(
			final String autorizador,
			final int codigoIBGE, final int tpAmb,
			final String metodo, final String versao)
	throws L2Exception {
		String envelop = readTag(autorizador, codigoIBGE, tpAmb, metodo, versao, "soap-envelop");
		if ("".equals(envelop))
			envelop = null;
		return envelop;
	}

	public static String getSoapBody(
			final String autorizador,
			final int codigoIBGE, final int tpAmb,
			final String metodo, final String versao)
	throws L2Exception {
		return checkNulls(
				readTag(autorizador, codigoIBGE, tpAmb, metodo,versao, "soap-body"),
				autorizador==null ? String.valueOf(codigoIBGE) : autorizador,tpAmb,metodo,versao,"soap-body");
	}
	
	/**
	 * The uf argument is the server name or, when none was given, the UF code, so the message
	 * names the key actually requested.
	 */
	private static String checkNulls(
			final String value, final String uf, final int tpAmb,
			final String metodo, final String versao, final String tagName)
	throws L2Exception {
		if (value == null || "".equals(value)) {
			throw new L2Exception(
					new StringBuilder()
					.append("A definição do item '")
					.append(tagName)
					.append("' da requisição para o método '")
					.append(metodo)
					.append("', para a UF '")
					.append(uf)
					.append("', no ambiente '")
					.append(tpAmb)
					.append("', e versão '")
					.append(versao)
					.append("'.")
					.append("\nVerifique o arquivo de configuração.")
					.toString());
		} else {
			return value;
		}
	}

	private static String readTag(String autorizador, final int codigoIBGE, final int tpAmb,
			final String metodo, final String versao, final String tagName) {

		// With no server given, the server name comes from the proxy item of the UF's own entry;
		// that nested lookup passes the UF code as server, so it recurses only once.
		if (Utils.isNullOrEmpty(autorizador)) {
			autorizador = 
					readTag(
							String.valueOf(codigoIBGE), 
							codigoIBGE, tpAmb, metodo, 
							versao, "proxy");
		}
		
		
		// No proxy configured either: the UF code itself is used as the server key, e.g. "35".
		if (Utils.isNullOrEmpty(autorizador))
			autorizador = String.valueOf(codigoIBGE);
		
		String value = null;
		
		InputSource customXmlSource = getXMLServers(true);
		if (customXmlSource!=null) {
			try {
				// The external stream is opened only to test that the file exists; readTagFromXML
				// opens it again for the real query.
				customXmlSource.getByteStream().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			value = readTagFromXML(autorizador, codigoIBGE, tpAmb, metodo, versao, tagName, true);
			// The external file wins only when it yields a value; otherwise the bundled file is
			// searched. A miss evaluates to "", not null.
			if (!Utils.isNullOrEmpty(value))
				return value;
		}
		
		value = readTagFromXML(autorizador, codigoIBGE, tpAmb, metodo, versao, tagName, false);
		return value;
	}

	private static String readTagFromXML(
			String autorizador, 
			final int codigoIBGE, 
			final int tpAmb,
			final String metodo, final String versao, final String tagName,boolean custom) {
		
		InputSource xmlSource = getXMLServers(custom);
		
		try{
			XPath path = XPathFactory.newInstance().newXPath();
			// Example key: server "35", tpAmb 2, method "X", version "4.00" selects
			// /servidores/servidor[@uf='35' and @tpAmb='2']/metodo[@nome='X' and @versao='4.00']/
			// followed by the tag name.
			String search =
					new StringBuilder()
					.append("/servidores/servidor[@uf='")
					.append(autorizador)
					.append("' and @tpAmb='")
					.append(tpAmb)
					.append("']/")
					.append("metodo[@nome='")
					.append(metodo)
					.append("' and @versao='")
					.append(versao)
					.append("']/")
					.append(tagName)
					.toString();
			XPathExpression expression = path.compile(search);

			String value;
			// Evaluating as a string returns "" when no node matches, which is what triggers the
			// fallbacks below.
			value = expression.evaluate(xmlSource);

			// Trace for server "35", method "X" missing: PADRAO at tpAmb 0 is tried; if that lacks
			// "X", its generic PADRAO method is read with @@metodo@@ set to "X"; back here @@cUF@@
			// and @@tpAmb@@ get 35 and the real tpAmb.
			if (!Utils.isNullOrEmpty(value)) {
				return value;
			} else if (!autorizador.equals("PADRAO")) { 
				//Sevidor do proprio estado x Padrão Minimo
				value = readTagFromXML("PADRAO", codigoIBGE, 0, metodo, versao,tagName, custom);
				if (!Utils.isNullOrEmpty(value)) {
					value = value.replace("@@cUF@@", String.valueOf(codigoIBGE));
					value = value.replace("@@tpAmb@@", String.valueOf(tpAmb));
				} 			
				return value;
				
			} else if ("PADRAO".equals(metodo))
				return value;
			
			//Caso o metodo nao exista, usar o metodo genérico
			value =
				readTagFromXML("PADRAO", codigoIBGE, 0, "PADRAO", versao, tagName,custom);
			// The nested lookup returns null only on an XPath error, so a miss comes back as ""
			// and the replace is harmless.
			if (value == null)
				return value;
			else
				return value.replace("@@metodo@@", metodo);
			
		} catch(XPathExpressionException xpathEx){
			xpathEx.printStackTrace();
			return null;
		}
	}

	
	/**
	 * Caller owns the returned stream; null means no source was available.
	 */
	public static InputSource getXMLServers(boolean custom) {
		
		//Tenta obter um arquivo de configuração da SEFAZ local
		if (custom) {
			try {
				final String codeFilePath = 
					ServersXML.class
					.getProtectionDomain()
					.getCodeSource()
					.getLocation().toURI().getPath();
				
				final File basePath = new File(codeFilePath);
				
				String fileName;
				
				// Running from a jar, the code location is a file, so the config is looked for in
				// its directory; from a class folder, inside that folder.
				if (basePath.isFile())
					fileName = new StringBuilder().append(basePath.getParent()).append(File.separator).append(CONFIG_XML).toString();
				else
					fileName = new StringBuilder().append(basePath.getPath()).append(File.separator).append(CONFIG_XML).toString();
				
				File fXML = new File(fileName);
				if (fXML.exists()) {
					System.out.println(new StringBuilder().append("L2S: SEFAZ usando XML: ").append(fileName).toString()); 
					return 
						new InputSource(
								new FileInputStream(fXML));
				}
				
				return null;
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			return null;
		} else {
			try {
				// Class.getResource with a relative name resolves it next to this class's package.
				return 
					new InputSource(
							ServersXML.class.getResource(CONFIG_XML)
								.openStream());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
}
