/*
 * Compresses an XML string as UTF-8 GZIP and returns the compressed bytes encoded in Base64.
 */
package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class XmlZip {

	public static String xmlGZipBase64(String xml) throws IOException {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gos = new GZIPOutputStream(bos);
		gos.write(xml.getBytes(StandardCharsets.UTF_8));
		// Closing writes the GZIP trailer, so it must come before toByteArray.
		gos.close();
		return Base64.encode(bos.toByteArray());
	}
}
