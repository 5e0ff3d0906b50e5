/*
 * Builds SOAP 1.2 requests for a tax-authority web service and posts them through an X509Cert. The
 * URL, header, body and envelope come from templates that a ServersXML looks up by delivery
 * server, UF code, environment type, method name and data version. The constructor fixes the UF
 * code and environment, and may turn production into homologation. callService and postSEFAZ post
 * through the certificate given to setCert, so setCert must be called first. The ServersXML is
 * built lazily and dropped whenever setTipoServico changes the type.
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
	 * This static counter is shared by every instance and numbers connectors in creation order, so
	 * the first connector gets 1.
	 */
	private static int _lastConectorIndex = 0;

	/**
	 * Passed with each feature name to Authorization.hasAuth in the constructor.
	 */
	private static final String buildDate = "2015-11-20";

	public SEFAZConector(String ufDoc, int tpAmbiente ) throws L2Exception, XPathException, IOException {
		// The UF code found here is the codigoIBGE that every config lookup uses, and it fills the
		// @@cUF@@ placeholders.
		ufCodDestino = Utils.getUfCod(ufDoc);
		// Without any SEFAZ authorization, production (1) falls back to homologation (2)
		if ( tpAmbiente == 1 &&
				!Authorization.hasAuth( "SEFAZ-A1", buildDate ) &&
				!Authorization.hasAuth( "SEFAZ-A3", buildDate ) &&
				!Authorization.hasAuth( "SEFAZ-MSCAPI", buildDate ) &&
				!Authorization.hasAuth( "SEFAZ-XML", buildDate ) )
			tpAmbiente = 2;
		tipoAmbiente = tpAmbiente;
		conectorIndex = ++_lastConectorIndex;
	}

	@Override
	public String toString() {
		return "[SEFAZ CONECTOR:"+conectorIndex+"]";
	}

	public int getCodUF() {
		return ufCodDestino;
	}

	/**
	 * A null nfeCabecMsg means the header comes from the config template. nfeDadosMsg goes into
	 * the envelope as given, so the caller must supply the complete body. Each lookup throws
	 * L2Exception when the config has no value for it.
	 */
	public String callService( String method, String versaoDados, String nfeCabecMsg, String nfeDadosMsg ) throws Exception {

		if (nfeCabecMsg==null) {
			nfeCabecMsg = getSoapHeader(method, versaoDados);
		}

		String wsUrl = getServiceURL(method, versaoDados);

		// Always null in this method.
		String resultNodeName = null;
		String soapEnvelop = getSoapEnvelop(method, versaoDados, nfeCabecMsg, nfeDadosMsg);

		return getCert().postSOAP12( wsUrl, soapEnvelop, "UTF-8", resultNodeName);

	}

	/**
	 * A non-empty envelope template from the config takes priority. Otherwise the built-in
	 * XML_HEADER plus SOAP_ENVELOPE is used.
	 */
	private String getSoapEnvelop(String metodoNome, String versaoDados, String header, String body) throws L2Exception {
		String envelop = getServersXML().getSoapEnvelop( getServidorEntrega(), getCodUF(), getTipoAmbiente(), metodoNome, versaoDados );
		if ( envelop != null )
			return envelop.replace( "@@Header@@", header ).replace( "@@Body@@", body );
		return XML_HEADER +
				StrUtils.replaceAll( StrUtils.replaceAll( SOAP_ENVELOPE, "@@Header@@", header ), "@@Body@@", body );
	}

	/**
	 * ServersXML.getURL ignores the delivery server when it looks up the URL. It resolves the URL
	 * from the UF code and its proxy alone.
	 */
	private String getServiceURL(String metodoNome, String versaoDados) throws L2Exception {
		return getServersXML().getURL( getServidorEntrega(), getCodUF(), getTipoAmbiente(), metodoNome, versaoDados );
	}

	private String getSoapHeader(String metodoNome, String versaoDados) throws L2Exception {
		String header = getServersXML().getSoapHeader( getServidorEntrega(), getCodUF(), getTipoAmbiente(), metodoNome, versaoDados );
		header = header.replace("@@versaoDados@@", versaoDados);
		header = StrUtils.replaceAll(header, "@@cUF@@", String.valueOf(getCodUF()) );
		header = StrUtils.replaceAll(header, "@@method@@", metodoNome);
		return header;
	}

	private String getSoapBody(String metodoNome, String versaoDados, String dados) throws L2Exception {
		String body = getServersXML().getSoapBody( getServidorEntrega(), getCodUF(), getTipoAmbiente(), metodoNome, versaoDados );
		// Only the first-level @@DADOS@@ placeholder is replaced, and dados is inserted without
		// escaping.
		body = body.replace("@@DADOS@@", dados);
		return body;
	}



	/**
	 * Both the header and the body are built here. callService therefore receives a non-null
	 * header and does not build it a second time.
	 */
	public String postSEFAZ(String nomeMetodo, String versaoDados, String dados) throws L2Exception, Exception {
		return callService(nomeMetodo, versaoDados, getSoapHeader(nomeMetodo, versaoDados), getSoapBody(nomeMetodo, versaoDados, dados) );
	}



	public X509Cert getCert() {
		return cert;
	}

	public void setCert(X509Cert cert) {
		// The certificate is marked standalone before it is stored, and the connector uses it for
		// every post and for the name and CPF/CNPJ fallbacks.
		cert.setStandalone(true);
		this.cert = cert;
	}
	public int getTipoAmbiente() {
		return tipoAmbiente;
	}
	/**
	 * Each connector creates at most one NFe3 and passes itself to it. getCTe follows the same
	 * pattern.
	 */
	public NFe3 getNFe() throws L2Exception, XPathException, IOException {
		if ( nfe == null )
			nfe = new NFe3( this );
		return nfe;
	}

	public CTe2 getCTe() throws L2Exception, XPathException, IOException {
		if ( cte == null )
			cte = new CTe2( this );
		return cte;
	}

	/**
	 * Stays null until setServidorEntrega is called. In that case ServersXML resolves the server
	 * from the UF's proxy or from the UF code.
	 */
	private String getServidorEntrega() {


		return servidor;
	}

	public void setServidorEntrega(String servidor) {
		this.servidor = servidor;
	}

	/**
	 * A value from setCpfCnpj overrides the certificate. The certificate is read only when no such
	 * value was set.
	 */
	public String getCPFCNPJ() throws Exception {
		if ( cpfCnpj != null )
			return cpfCnpj;
		return getCert().getCPFCNPJ();
	}

	public String getNome() throws Exception {
		if ( nome != null )
			return nome;
		return getCert().getNome();
	}

	public void setNome( String value ) {
		if ( Utils.isNullOrEmpty( value ) )
			nome = null;
		else
			nome = value;
	}

	public void setCpfCnpj( String value ) {
		// Null or empty input clears the override, so getters fall back to the certificate. Other
		// input is stored after StrUtils.somenteNumeros.
		if ( Utils.isNullOrEmpty( value ) )
			cpfCnpj = null;
		else
			cpfCnpj = StrUtils.somenteNumeros( value );
	}

	public void setInscEstadual( String value ) {
		if ( Utils.isNullOrEmpty( value ) )
			inscEstadual = null;
		else
			inscEstadual = value;
	}

	public void setTipoServico( String value ) {
		tipoServico = value;
		// Dropping the cached ServersXML makes the next lookup reload the config files for the new
		// type.
		serversXML = null;
	}

	private ServersXML getServersXML() {
		if ( serversXML == null )
			serversXML = new ServersXML( tipoServico );
		return serversXML;
	}

}
