/*
 * Loads up to four SEFAZ server config XMLs into memory in priority order. It answers lookups for
 * the url, soap-header, soap-envelop and soap-body tags through XPath. Each lookup resolves the
 * server entry from the caller's server, a proxy tag, the UF code or the UF's proxy attribute. It
 * then searches the configs in order and returns the first non-empty value. Only while reading the
 * last config does it fall back to the PADRAO server entry and then to the PADRAO method. getURL,
 * getSoapHeader and getSoapBody throw L2Exception on an empty result, while getSoapEnvelop returns
 * null.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

public class ServersXML {

	private static final String CONFIG_XML_DEFAULT = "l2s-sefaz-config.xml";
	/**
	 * The list holds in-memory copies in priority order. Each copy is reset before every read, so
	 * one stream serves many lookups.
	 */
	private List<ByteArrayInputStream> xmlsConfig = new ArrayList<ByteArrayInputStream>();

	public ServersXML( String tipo ) {
		// Lookup order: external typed XML, internal typed XML, external default XML, internal default XML
		if ( !StrUtils.isNullOrEmpty( tipo ) ) {

			InputSource xmlExterno = getExternalXML(tipo);
			if ( xmlExterno != null ) {
				xmlsConfig.add( getCached(xmlExterno) );
			}

			URL resourceUrl;
			try {
				resourceUrl = ServersXML.class.getResource( "l2s-sefaz-"+tipo+"-config.xml" );
				if ( resourceUrl != null ) {
					InputSource xmlInterno = new InputSource( resourceUrl.openStream() );
					if ( xmlInterno != null )
						xmlsConfig.add( getCached(xmlInterno) );
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		InputSource xmlPadraoExterno = getExternalXML(null);
		if ( xmlPadraoExterno != null )
			xmlsConfig.add( getCached(xmlPadraoExterno) );
		try {
			InputSource xmlPadrao = new InputSource( ServersXML.class.getResource( CONFIG_XML_DEFAULT ).openStream() );
			if ( xmlPadrao != null )
				xmlsConfig.add( getCached(xmlPadrao) );
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole stream into memory in 4096-byte chunks and closes the source. It returns
	 * null if reading fails.
	 */
	private ByteArrayInputStream getCached(InputSource inputSource) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The loop ends when read returns -1 at end of stream.
			for ( int read = inputSource.getByteStream().read(buffer); read > 0;  ) {
				out.write(buffer, 0, read);
				read = inputSource.getByteStream().read(buffer);
			}
			ByteArrayInputStream cached = new ByteArrayInputStream( out.toByteArray() );
			return cached;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputSource.getByteStream().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getURL( String autorizador, int codigoIBGE, int tpAmb, String metodo, String versao ) throws L2Exception {
		// This passes null as the server to readTag, so the URL always comes from the UF code and
		// its proxies. The autorizador appears only in the error message.
		return checkNulls(  readTag( null, codigoIBGE, tpAmb, metodo, versao, "url" ), autorizador==null?String.valueOf(codigoIBGE):autorizador, tpAmb, metodo, versao, "url" ) ;
	}

	public String getSoapHeader( String autorizador, int codigoIBGE, int tpAmb, String metodo, String versao ) throws L2Exception {
		return checkNulls( readTag(autorizador, codigoIBGE, tpAmb, metodo, versao, "soap-header"), autorizador==null?String.valueOf(codigoIBGE):autorizador, tpAmb, metodo, versao, "soap-header");
	}

	public String getSoapEnvelop(String autorizador, int codigoIBGE, int tpAmb, String metodo, String versao) throws L2Exception {
		String envelop = readTag(autorizador, codigoIBGE, tpAmb, metodo, versao, "soap-envelop");
		// An empty result means the config has no envelope template, so the caller uses its
		// built-in envelope.
		return "".equals(envelop)?null:envelop;
	}

	public String getSoapBody(String autorizador, int codigoIBGE, int tpAmb, String metodo, String versao) throws L2Exception {
		return checkNulls( readTag(autorizador, codigoIBGE, tpAmb, metodo, versao, "soap-body"), autorizador==null?String.valueOf(codigoIBGE):autorizador, tpAmb, metodo, versao, "soap-body");
	}


	private String checkNulls(String value, String uf, int tpAmb, String metodo, String versao, String tagName ) throws L2Exception {
		// Null and empty values are rejected alike. The message names the tag, method, server or
		// UF, environment and version.
		if ( value == null || "".equals(value) )
			throw new L2Exception(
					"A defini" + (char)231 + (char)227+ "o do item '" + tagName +
					"' da requisi" + (char)231 + (char)227+ "o para o m" + (char)233+ "todo" +
					" '" +
					metodo + "'," +
					" para a UF '" +
					uf + "'," +
					" no ambiente '" +
					tpAmb + "', e vers" + (char)227+ "o '" +
					versao + "'." +
					"\nVerifique o arquivo de configura" + (char)231 + (char)227+ "o.");
		return value;
	}


	/**
	 * An empty autorizador is first taken from a proxy tag under the UF's method entry, and then
	 * from the UF code itself.
	 */
	private String readTag( String autorizador, int codigoIBGE, int tpAmb, String metodo, String versao, String tagName ) {

		String autorizadorOriginal = autorizador;

		if ( Utils.isNullOrEmpty( autorizador ) ) {
			// The recursive call passes the UF code as a non-empty autorizador, so it cannot
			// recurse again at this step.
			autorizador = readTag( String.valueOf(codigoIBGE), codigoIBGE, tpAmb, metodo, versao, "proxy" );
		}

		if ( Utils.isNullOrEmpty( autorizador ) ) {
			autorizador = String.valueOf(codigoIBGE);
		}

		String value = null;
		value = readTagFromXML( autorizador, codigoIBGE, tpAmb, metodo, versao, tagName);

		if ( !StrUtils.isNullOrEmpty( value ) )
			return value;

		// Not found for the UF itself: retry through the proxy declared for the UF
		if ( autorizadorOriginal == null ) {

			// The recursive calls pass a non-null autorizador. They therefore never reach this
			// retry branch, which limits the depth.
			autorizador = readProxyFromUF( codigoIBGE, tpAmb, true );
			if ( autorizador != null )
				return readTag( autorizador, codigoIBGE, tpAmb, metodo, versao, tagName );
			autorizador = readProxyFromUF( codigoIBGE, tpAmb, false );
			if ( autorizador != null )
				return readTag( autorizador, codigoIBGE, tpAmb, metodo, versao, tagName );

			return null;
		}

		return null;
	}

	private String readTagFromXML( String autorizador, int codigoIBGE, int tpAmb, String metodo, String versao, String tagName) {
		for ( ByteArrayInputStream xml : xmlsConfig ) {

			try {
				// Resetting to the start is what lets each cached config be searched again on
				// every lookup. A config that throws is skipped silently.
				xml.reset();
				InputSource xmlSource = new InputSource( xml );
				// The flag is true only for the last cached config, found by reference identity,
				// and only that config triggers the PADRAO fallback.
				String value = readTagFromXML( xmlSource, autorizador, codigoIBGE, tpAmb, metodo, versao, tagName, xml == xmlsConfig.get( xmlsConfig.size() - 1 ));
				if ( StrUtils.isNullOrEmpty(value) )
					continue;
				return value;
			} catch( Exception e ) {
			}

		}
		return null;
	}

	private String readTagFromXML( InputSource xmlSource, String autorizador, int codigoIBGE, int tpAmb, String metodo, String versao, String tagName, boolean ultimoArquivo) {

		try {

			XPath path = XPathFactory.newInstance().newXPath();
			// For example, server "35", tpAmb 2, method X, version "4.00" and tag url give
			// /servidores/servidor[@uf='35' and @tpAmb='2']/metodo[@nome='X' and
			// @versao='4.00']/url.
			String search = "/servidores/servidor[@uf='" + autorizador + "' and @tpAmb='" + tpAmb + "']/metodo[@nome='" + metodo + "' and @versao='" + versao + "']/" + tagName;
			XPathExpression expression = path.compile( search );
			// Evaluating as a string gives an empty string when no node matches, so a miss does
			// not return null.
			String value = expression.evaluate( xmlSource );
			// Before the last config there is no fallback, so every config is searched for the
			// autorizador first.
			if ( !Utils.isNullOrEmpty( value ) || !ultimoArquivo )
				return value;

			// Fall back to the "PADRAO" server entry, then to its "PADRAO" method
			if ( !autorizador.equals("PADRAO") ) {
				// The PADRAO entry is read with tpAmb 0 and searched across every config, after
				// the UF entry was missed in all of them. Its @@cUF@@ and @@tpAmb@@ are then
				// filled in, e.g. cUF 35 and tpAmb 2.
				value = readTagFromXML( "PADRAO", codigoIBGE, 0, metodo, versao, tagName);
				if ( !Utils.isNullOrEmpty( value ) ) {
					value = value.replace("@@cUF@@", String.valueOf(codigoIBGE) );
					value = value.replace("@@tpAmb@@", String.valueOf(tpAmb) );
					return value;
				}
				return value;
			} else if ( "PADRAO".equals( metodo ) )
				return value;

			// Reached only for the PADRAO server with a method other than PADRAO. The generic
			// PADRAO method is used, and @@metodo@@ becomes the real method. The calling level
			// then fills in @@cUF@@ and @@tpAmb@@.
			value = readTagFromXML( "PADRAO", codigoIBGE, 0, "PADRAO", versao, tagName);
			if ( value == null )
				return value;

			return value.replace( "@@metodo@@", metodo );

		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}

		return null;
	}


	private String readProxyFromUF( int codigoIBGE, int tpAmb, boolean externo) {
		for ( ByteArrayInputStream xml : xmlsConfig ) {

			try {
				xml.reset();
				InputSource xmlSource = new InputSource( xml );
				String value = readProxyFromUF( xmlSource, codigoIBGE, tpAmb, externo );
				if ( StrUtils.isNullOrEmpty(value) )
					continue;
				return value;
			} catch( Exception e ) {
			}

		}
		return null;
	}

	private String readProxyFromUF( InputSource xmlSource, int codigoIBGE, int tpAmb, boolean externo) {

		if ( xmlSource != null ) {
			try {
				XPath path = XPathFactory.newInstance().newXPath();

				// For example, UF 35 with tpAmb 1 reads the proxy attribute of that servidor
				// element. An empty attribute counts as no proxy.
				String search = "/servidores/servidor[@uf='" + codigoIBGE + "' and @tpAmb='" + tpAmb + "']/@proxy";
				XPathExpression expression = path.compile( search );
				String value = expression.evaluate( xmlSource );
				if ( StrUtils.isNullOrEmpty( value ) )
					return null;
				return value;
			} catch ( XPathExpressionException e) {
				e.printStackTrace();
			}
		}

		return null;
	}


	/**
	 * When custom is true, only the default config file beside the code location is returned, or
	 * null if that file is absent. When custom is false, the bundled resource is returned.
	 */
	private InputSource getXMLServers1(boolean custom){
		try {
			if ( custom ) {

				String codeFilePath = ServersXML.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
				File basePath = new File(codeFilePath);
				String fileName;
				if ( basePath.isFile() )
					fileName = basePath.getParent() + File.separator + CONFIG_XML_DEFAULT;
				else
					fileName = basePath.getPath() + File.separator + CONFIG_XML_DEFAULT;

				File fXML = new File(fileName);

				if ( fXML.exists() ) {
					System.out.println("L2S: SEFAZ usando XML: " + fileName );
					return new InputSource(new FileInputStream(fXML));
				}

				return null;

			}

			return new InputSource( ServersXML.class.getResource( CONFIG_XML_DEFAULT ).openStream() );

		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return null;
	}


	private InputSource getExternalXML( String tipo ) {
		try {

			// The code location is a jar file or a classes directory. The config is looked for
			// beside the jar or inside the directory.
			String codeFilePath = ServersXML.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
			File basePath = new File(codeFilePath);
			String fileName;
			// When the code is in a jar, the default file name is used even for a typed lookup.
			// The typed and default external lookups then open the same file.
			if ( basePath.isFile() )
				fileName = basePath.getParent() + File.separator + CONFIG_XML_DEFAULT;
			else
				fileName = basePath.getPath() + File.separator +
				( StrUtils.isNullOrEmpty( tipo ) ? CONFIG_XML_DEFAULT : "l2s-sefaz-"+tipo+"-config.xml" );

			File fXML = new File(fileName);

			if ( fXML.exists() ) {
				System.out.println("L2S: SEFAZ usando XML: " + fileName );
				// The caller owns the returned stream, and getCached closes it after copying.
				return new InputSource(new FileInputStream(fXML));
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return null;
	}

}
