/*
 * A variant with no certificate: the key store is an empty in-memory PKCS12 store, signXML returns
 * the XML unchanged, and there is no SOAP header and no certificate parts. callService posts an
 * envelope through the base class helpers. The login and password given to the constructor are not
 * kept.
 */
package br.com.dorrenex.api.icp;

import java.security.KeyStore;

public class X509CertPLAIN extends X509Cert {

	public X509CertPLAIN(String login, String password) throws Exception {
		super();
	}

	@Override
	protected KeyStore createKeyStore() throws Exception {
		KeyStore result = KeyStore.getInstance("PKCS12");
		// Loading with a null stream creates a new, empty store.
		result.load(null, "".toCharArray());
		return result;
	}
	
	/**
	 * Takes no arguments, so it is a separate method rather than an override of
	 * getCertificateAlias(KeyStore).
	 */
	protected String getCertificateAlias() {
		return null;
	}
	
	@Override
	public String getSoapHeader() {
		return null;
	}
	
	@Override
	public String signXML(String xml, String encoding, String tag) throws Exception {
		return xml;
	}

	@SuppressWarnings("unused")
	@Override
	public String callService(String endPoint, String header, String body, String encoding, String SOAPVersion, String SOAPAction) throws Exception {
		String envelope = super.getSoapEnvelop(null, header, body);
		return super.postSOAP(endPoint, envelope, encoding, null, SOAPVersion, SOAPAction);
	}

	@Override
	public X509CertParts loadCertificateInfos() throws Exception {
		return null;
	}

}
