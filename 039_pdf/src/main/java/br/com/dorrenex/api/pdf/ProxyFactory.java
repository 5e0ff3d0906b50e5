/*
 * Returns a new MakerProxyV2 from each get call, after a classpath lookup for a PDFBox merger
 * class.
 */
package br.com.dorrenex.api.pdf;

public class ProxyFactory {
	public static final MakerProxyIntf get(){
		try {
			Class.forName("org.apache.pdfbox.util.PDFMergerUtility");
		} catch (ClassNotFoundException e) {
		}
		
		return new MakerProxyV2();
	}
}
