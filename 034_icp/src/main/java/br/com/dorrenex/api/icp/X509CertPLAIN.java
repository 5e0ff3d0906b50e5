/*
 * Handles the case where no client certificate is used: an empty in-memory PKCS12 store, no alias,
 * no SOAP header and no signing. callService therefore wraps the body in an envelope and posts it
 * without credentials.
 */
package br.com.dorrenex.api.icp;

import java.security.KeyStore;

/**
 * Client para servicos-web de nota fiscal/impostos com autenticacao X509 nao requerida.
 * 
 */
public class X509CertPLAIN extends X509Cert {

    public X509CertPLAIN(String login, String password) throws Exception {
    }

    @Override
    protected KeyStore createKeyStore() throws Exception {
        KeyStore result = KeyStore.getInstance("PKCS12");

        // Loading from a null stream creates an empty store, so it holds no keys or certificates.
        result.load(null, "".toCharArray());

        return result;
    }

    protected String getCertificateAlias() {
        return null;
    }

    @Override
    public String getSoapHeader() {
        return null;
    }

    /**
     * Sem assinatura
     */
    @Override
    public String signXML(String xml, String encoding, String tag) throws Exception {
        return xml;
    }

    @Override
    public String callService(String endPoint, String header, String body, String encoding, String SOAPVersion, String SOAPAction)
            throws Exception {
        String envelope = getSoapEnvelop(null, header, body);

        return postSOAP(endPoint, envelope, encoding, null, SOAPVersion, SOAPAction);
    }

}
