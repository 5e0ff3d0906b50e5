/*
 * Wraps one SEFAZ web-service connection: it holds the target state code, environment type,
 * certificate, an optional issuer name and CPF/CNPJ override, and the delivery server and service
 * type that select entries in a lazily built ServersXML. postSEFAZ and callService look up the
 * URL, SOAP action, header, body and envelope templates for the method and data version, fill
 * their placeholders, and post the envelope through the certificate's postSOAP12, so setCert must
 * be called before any call. toString and decode round-trip the identifying fields as a small
 * JSON-like string, and getNFe and getCTe hand out helpers bound to this instance.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.sefaz.cte2.CTe2;
import br.com.dorrenex.api.sefaz.nfe3.NFe3;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.IOException;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathException;

public class SEFAZConector implements Serializable {
	private static final long serialVersionUID = 5696548533892492614L;
	protected static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	protected static final String SOAP_ENVELOPE = "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Header>@@Header@@</soap12:Header><soap12:Body>@@Body@@</soap12:Body></soap12:Envelope>";

	private int tipoAmbiente;
	private int ufCodDestino;
	private X509Cert cert;
	private String nome = null;
	private String cpfCnpj = null;
	private NFe3 nfe;
	private CTe2 cte;
	private int conectorIndex;
	private String servidor = null;
	private String inscEstadual;
	private String tipoServico;
	private ServersXML serversXML;
	/**
	 * Shared counter behind conectorIndex; it is incremented under the class lock in the
	 * constructor, so each instance gets a distinct, increasing index.
	 */
	private static int _lastConectorIndex = 0;
	private final static String buildDate = "2016-06-01";

	public SEFAZConector(String ufDoc, int tpAmbiente) throws L2Exception, XPathException, IOException {
		super();
		ufCodDestino = Utils.getUfCod(ufDoc);
		if(tpAmbiente == 1) {
			// Environment 1 is kept only if any of the four SEFAZ authorizations is held for
			// buildDate; otherwise it becomes 2, the homologation mode named in the printed
			// message. Other values pass through unchanged.
			if(!Authorization.hasAuth("SEFAZ-A1",buildDate) && !Authorization.hasAuth("SEFAZ-A3",buildDate)
			   && !Authorization.hasAuth("SEFAZ-MSCAPI",buildDate) 
						 && !Authorization.hasAuth("SEFAZ-XML",buildDate)
						 ) {
				System.out.println("L2S: Sem licença da API de SEFAZ, forçando o modo de Homologação.");
				tpAmbiente = 2;
			}
		}
		tipoAmbiente = tpAmbiente;
		synchronized (SEFAZConector.class) { conectorIndex = ++_lastConectorIndex; }
	}

	@Override
	public String toString() {
		return new StringBuilder().append("{\"SEFAZCONECTOR\":").append(encode()).append(" }").toString();
	}
	/**
	 * Serializes the identifying fields; a null tipoServico or servidor is written as the text
	 * null, which decode treats as absent.
	 */
	private String encode() {
		String nome = "";
		String cpfCnpj = "";
		// Name and CPF/CNPJ may fall back to the certificate and throw, for example when neither
		// an override nor a certificate is set; the stack trace is printed and empty strings are
		// written instead.
		try {
			nome = this.getNome();
			cpfCnpj = this.getCPFCNPJ();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return new StringBuilder()
				.append("{\"idx\":\"").append(conectorIndex).append("\", ")	
				.append("\"nome\":\"").append(nome).append("\", ")
				.append("\"cpfCnpj\":\"").append(cpfCnpj).append("\", ")
				.append("\"tipoServico\": \"").append(tipoServico).append("\", ")
				.append("\"servidor\": \"").append(servidor).append("\", ")
				.append("\"tpAmb\":\"").append(this.getTipoAmbiente()).append("\", ")
				.append("\"cUF\":\"").append(this.getCodUF()).append("\"}").toString();
	}
	public static SEFAZConector decode(String v) throws Exception {
		if(!v.startsWith("{\"SEFAZCONECTOR\":"))
			return null;
		// Strips the prefix and the two trailing characters " }" that toString appends, leaving
		// the inner object.
		v = v.substring("{\"SEFAZCONECTOR\":".length(), v.length()-2);
		String nome = JSONgetString(v, "nome");
		String cUF = JSONgetString(v, "cUF");
		String cpfCnpj = JSONgetString(v, "cpfCnpj");
		int tpAmb = Integer.valueOf(JSONgetString(v, "tpAmb"));
		// The connector is rebuilt through the constructor, so the license check runs again and a
		// new index is assigned instead of the encoded idx; no certificate is set on it.
		SEFAZConector conn = new SEFAZConector(cUF, tpAmb);
		conn.nome = nome;
		conn.cpfCnpj = cpfCnpj;
		String tipoServico = JSONgetString(v, "tipoServico");
		if(tipoServico != null && !tipoServico.equals("null"))
			conn.setTipoServico(tipoServico);
		String servidor = JSONgetString(v, "servidor");
		if(servidor != null && !servidor.equals("null"))
			conn.setServidorEntrega(servidor);
		return conn;
	}

	private static String JSONgetString(String jsonTxt, String key) {
		// Matches "key": "value" with optional whitespace after the colon and returns the text up
		// to the next quote, or null when the key is absent; the key goes into the pattern as
		// given.
		Pattern pattern = Pattern.compile(new StringBuilder().append("\"").append(key).append("\":\\s*\"(.*?)\"").toString());
		Matcher matcher = pattern.matcher(jsonTxt);
		if(matcher.find())
			return matcher.group(1);
		return null;
	}
	
	public int getCodUF() {
		return ufCodDestino;
	}

	public String callService(String method, String versaoDados, String nfeCabecMsg, String nfeDadosMsg) throws Exception {
		// With no header supplied, the one configured for this method and version is used.
		if(nfeCabecMsg == null) {
			nfeCabecMsg = getSoapHeader(method, versaoDados);
		}
		String wsUrl = getServiceURL(method, versaoDados);
		String soapAction = getServiceSoapAction(method, versaoDados);
		String resultNodeName = null;
		String soapEnvelop = getSoapEnvelop(method, versaoDados, nfeCabecMsg, nfeDadosMsg);
		// resultNodeName is always null here.
		return getCert().postSOAP12(wsUrl, soapEnvelop, "utf-8", resultNodeName, soapAction);
	}

	private String getSoapEnvelop(String metodoNome, String versaoDados, String header, String body) throws L2Exception {
		String envelop = getServersXML().getSoapEnvelop(this.getServidorEntrega(), this.getCodUF(), this.getTipoAmbiente(), metodoNome, versaoDados);
		// A server-specific envelope is used as is, without XML_HEADER; only the default envelope
		// is prefixed with the XML declaration.
		if(envelop != null) {
			return envelop.replace("@@Header@@", header).replace("@@Body@@", body);
		} else {
			return new StringBuilder()
							 .append(XML_HEADER)
							 .append(StrUtils.replaceAll(StrUtils.replaceAll(SOAP_ENVELOPE, "@@Header@@", header),"@@Body@@", body)).toString();
		}
	}

	private String getServiceURL(String metodoNome, String versaoDados) throws L2Exception {
		final String uOut = getServersXML().getURL(this.getServidorEntrega(), this.getCodUF(), this.getTipoAmbiente(), metodoNome, versaoDados);
		return uOut;
	}

	private String getServiceSoapAction(String metodoNome, String versaoDados) throws L2Exception {
		final String uOut = getServersXML().getSoapAction(this.getServidorEntrega(), this.getCodUF(), this.getTipoAmbiente(), metodoNome, versaoDados);
		return uOut;
	}

	private String getSoapHeader(String metodoNome, String versaoDados) throws L2Exception {
		String header = getServersXML().getSoapHeader(this.getServidorEntrega(), this.getCodUF(), this.getTipoAmbiente(), metodoNome, versaoDados);
		// Fills the template's @@versaoDados@@, @@cUF@@ and @@method@@ markers; for example cUF 35
		// replaces each @@cUF@@ with "35".
		header = header.replace("@@versaoDados@@", versaoDados);
		header = StrUtils.replaceAll(header, "@@cUF@@", String.valueOf(this.getCodUF()));
		header = StrUtils.replaceAll(header, "@@method@@", metodoNome);
		return header;
	}

	private String getSoapBody(String metodoNome, String versaoDados, String dados) throws L2Exception {
		String body = getServersXML().getSoapBody(this.getServidorEntrega(), this.getCodUF(), this.getTipoAmbiente(), metodoNome, versaoDados);
		body = body.replace("@@DADOS@@", dados);
		return body;
	}

	public String postSEFAZ(String nomeMetodo, String versaoDados, String dados) throws L2Exception, Exception {
		return callService(nomeMetodo, versaoDados, getSoapHeader(nomeMetodo, versaoDados), getSoapBody(nomeMetodo, versaoDados, dados));
	}

	public X509Cert getCert() {
		return cert;
	}

	public void setCert(X509Cert cert) {
		// The certificate is marked standalone before being stored.
		cert.setStandalone(true);
		this.cert = cert;
	}

	public int getTipoAmbiente() {
		return tipoAmbiente;
	}

	/**
	 * Created once on first use and reused for the lifetime of this connector; getCTe follows the
	 * same rule.
	 */
	public NFe3 getNFe() throws L2Exception, XPathException, IOException {
		if(nfe == null) {
			nfe = new NFe3(this);
		}
		return nfe;
	}

	public CTe2 getCTe() throws L2Exception, XPathException, IOException {
		if(cte == null) {
			cte = new CTe2(this);
		}
		return cte;
	}

	public String getServidorEntrega() {
		return servidor;
	}

	public void setServidorEntrega(String servidor) {
		this.servidor = servidor;
	}

	/**
	 * An explicit value from setCpfCnpj or decode wins; otherwise the certificate is asked, which
	 * requires setCert first.
	 */
	public String getCPFCNPJ() throws Exception {
		if(cpfCnpj != null) {
			return cpfCnpj;
		}
		return getCert().getCPFCNPJ();
	}
	
	public String getNome() throws Exception {
		if(nome != null) {
			return nome;
		}
		return getCert().getNome();
	}

	/**
	 * Null or empty clears the override so getNome falls back to the certificate.
	 */
	public void setNome(final String value) {
		if(Utils.isNullOrEmpty(value))
			nome = null;
		else
			nome = value;
	}
	
	/**
	 * Null or empty clears the override so getCPFCNPJ falls back to the certificate; other values
	 * pass through StrUtils.somenteNumeros before being stored.
	 */
	public void setCpfCnpj(final String value) {
		if(Utils.isNullOrEmpty(value))
			cpfCnpj = null;
		else
			cpfCnpj = StrUtils.somenteNumeros(value);
	}

	public void setInscEstadual(final String value) {
		if(Utils.isNullOrEmpty(value))
			inscEstadual = null;
		else
			inscEstadual = value;
	}
	public void setTipoServico(final String value) {
		tipoServico = value;
		// Dropping the cached ServersXML makes the next lookup rebuild it for the new service
		// type.
		serversXML = null; // reset
	}

	/**
	 * Built lazily from tipoServico, which is still null if setTipoServico was never called.
	 */
	private ServersXML getServersXML() {
		if(serversXML == null) {
			serversXML = new ServersXML(tipoServico);
		}
		return serversXML;
	}

}
