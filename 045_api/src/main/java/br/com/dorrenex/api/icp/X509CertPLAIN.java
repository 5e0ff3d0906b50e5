/*
 * Gives X509Cert a variant with no certificate material: the constructor ignores its arguments,
 * signing returns the XML unchanged, and the header and certificate-info lookups return null.
 * callService still builds an envelope and posts it through the inherited SOAP helpers.
 */
package br.com.dorrenex.api.icp;

import java.security.KeyStore;

public class X509CertPLAIN extends X509Cert {
	
	public X509CertPLAIN(String alias, String senha) throws Exception {

	}

	protected String getCertificateAlias() {
		return null;
	}
	
	@Override
	protected KeyStore createKeyStore() throws Exception {

		KeyStore kp = KeyStore.getInstance("PKCS12");
		// Loading from a null stream initializes an empty keystore, which KeyStore requires before
		// any other use.
		kp.load(null, new String("").toCharArray());
			
		return kp;
	}
	
	@Override
	public String getSoapHeader() {
		return null;
	}

	@Override
	public String signXML(String xml, String alias, String pass) throws Exception {
		return xml;
	}

	public String callService(String uri, String operation, String namespace, String action, 
			String soapVersion, String xml) throws Exception
	{
		// Passes null as the envelope's first argument and as postSOAP's fourth argument.
		String xmlEnvelope = getSoapEnvelop(null, operation, namespace);
		return postSOAP(uri, xmlEnvelope, action, null, soapVersion, xml);
	}
	
	@Override
	public X509CertParts loadCertificateInfos() throws Exception {
		return null;
	}		

}
