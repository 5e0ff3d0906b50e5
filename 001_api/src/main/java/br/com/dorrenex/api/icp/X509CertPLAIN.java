package br.com.dorrenex.api.icp;

import java.security.KeyStore;

/**
 * Conector sem certificado digital: o XML não é assinado e o envelope SOAP é enviado sem cabeçalho.
 */
public class X509CertPLAIN extends X509Cert {

	/**
	 * Construtor; os parâmetros não são utilizados.
	 * @param login
	 * @param password
	 */
	public X509CertPLAIN(String login, String password) throws Exception {
	}
	
	@Override
	protected KeyStore createKeyStore() throws Exception {
		KeyStore result = KeyStore.getInstance("PKCS12");
		result.load(null, "".toCharArray());
		return result;
	}

	@Override
	protected String getCertificateAlias() {
		return null;
	}

	@Override
	public String getSoapHeader() {
		return null;
	}

	@Override
	public String signXML(String xml, String idName, String rootName)
			throws Exception {
		return xml;
	}

	@Override
	public String callService(String endPoint, String header,
			String body, String encoding, String SOAPVersion,
			String SOAPAction) throws Exception {
		String envelop = getSoapEnvelop(null, header, body);
		return postSOAP(endPoint, envelop, encoding, null, SOAPVersion, SOAPAction);
	}
}
