package br.com.dorrenex.api.icp;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * For services that take a login and password in a WS-Security UsernameToken instead of a
 * certificate: like X509CertPLAIN, with that token as the SOAP header.
 */
public class X509CertWSSE extends X509CertPLAIN {

	private final String login;
	private final String password;

	public X509CertWSSE(String login, String password) throws Exception {
		super(login, password);
		this.login = login;
		this.password = password;
	}

	@Override
	public String getSoapHeader() {
		return "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ "<wsse:UsernameToken><wsse:Username>" + StringEscapeUtils.escapeXml(login) + "</wsse:Username>"
				+ "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">"
				+ StringEscapeUtils.escapeXml(password) + "</wsse:Password></wsse:UsernameToken></wsse:Security>";
	}
}
