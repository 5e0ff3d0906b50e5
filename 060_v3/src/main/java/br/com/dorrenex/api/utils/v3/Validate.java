package br.com.dorrenex.api.utils.v3;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Verifica a assinatura XMLDSig envelopada do arquivo de licença com a chave do seu KeyInfo
 * (X509Certificate ou RSAKeyValue); quem chama já comparou essa chave com a chave embutida.
 */
class Validate {

	static boolean validate(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()));
		NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (signatures.getLength() == 0) {
			return false;
		}
		DOMValidateContext context = new DOMValidateContext(new KeyInfoSelector(), signatures.item(0));
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
		XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
		return signature.validate(context);
	}

	private static class KeyInfoSelector extends KeySelector {

		@Override
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
				throws KeySelectorException {
			if (keyInfo != null) {
				for (Object info : keyInfo.getContent()) {
					PublicKey key = getKey((XMLStructure) info);
					if (key != null) {
						return new KeySelectorResult() {
							public Key getKey() {
								return key;
							}
						};
					}
				}
			}
			throw new KeySelectorException("Chave da assinatura não encontrada.");
		}

		private static PublicKey getKey(XMLStructure info) throws KeySelectorException {
			try {
				if (info instanceof X509Data) {
					for (Object o : (List<?>) ((X509Data) info).getContent()) {
						if (o instanceof X509Certificate) {
							return ((X509Certificate) o).getPublicKey();
						}
					}
				} else if (info instanceof KeyValue) {
					return ((KeyValue) info).getPublicKey();
				}
			} catch (Exception e) {
				throw new KeySelectorException(e);
			}
			return null;
		}
	}

}
