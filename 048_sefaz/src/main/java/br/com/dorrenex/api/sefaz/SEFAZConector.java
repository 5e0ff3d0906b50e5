/*
 * Holds one SEFAZ connection context: target UF code, environment type, signing certificate,
 * optional delivery server and identity overrides. Requests are assembled from templates that
 * ServersXML reads for the server, UF, environment, method and version, with the default SOAP 1.2
 * envelope used when no envelope template exists. postSEFAZ builds the header and body and hands
 * them to callService, which resolves the URL and posts the envelope through the certificate.
 * setCert must run before any call, because posting and the identity fallbacks go through the
 * certificate. The NFe3 and CTe2 helpers are created on demand and share this connector.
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

public class SEFAZConector 
implements Serializable {

    
    private static final long serialVersionUID = 5696548533892492614L;
    
    /**
     * Prepended only to the built-in envelope; a configured envelope template is used as is.
     */
    protected static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    
    protected static final String SOAP_ENVELOPE = 
            "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
            + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
            + "<soap12:Header>@@Header@@</soap12:Header>"
            + "<soap12:Body>@@Body@@</soap12:Body>"
            + "</soap12:Envelope>";
	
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
	
        /**
         * Shared counter that gives each connector a sequence number, starting at 1, shown by
         * toString.
         */
        private static int _lastConectorIndex = 0;
	
	public SEFAZConector(String ufDoc, int tpAmbiente) 
	throws L2Exception, XPathException, IOException {
		// Converts the UF given by the caller into the numeric code that the config lookups and
		// the @@cUF@@ placeholders use.
		this.ufCodDestino = Utils.getUfCod(ufDoc);
		
                // A request for environment 1 is downgraded to 2 unless at least one of the four
                // authorization keys is granted; other values are kept.
                if (tpAmbiente == 1) {
                    
                    //Sem autorização para produção, usa o ambiente de homologação
                    if (! (Authorization.hasAuth("SEFAZ-A1", "2015-10-23")
                        || (Authorization.hasAuth("SEFAZ-A3", "2015-10-23"))
                        || (Authorization.hasAuth("SEFAZ-MSCAPI", "2015-10-23"))
                        || (Authorization.hasAuth("SEFAZ-XML", "2015-10-23"))
                        ) ) {
                        tpAmbiente = 2;
                    }
                    
                }
                
                this.tipoAmbiente = tpAmbiente;
		
		conectorIndex = ++_lastConectorIndex;
	}
	
	public String toString() {
		return new StringBuilder()
		.append("[SEFAZ CONECTOR:").append(conectorIndex).append("]")
		.toString();
	}
	
	public int getCodUF() { return ufCodDestino; }
	
	/**
	 * A caller-supplied header is used verbatim; the body is inserted into the envelope unchanged,
	 * so it must already be the full SOAP body content.
	 */
	public String callService(
			final String method,
			final String versaoDados,
			String nfeCabecMsg, //Caso seja nulo, busca o cabeçalho no arquivo de configuração
			final String nfeDadosMsg)
	throws Exception {
		//Soap Header
		if (nfeCabecMsg==null)
			nfeCabecMsg = getSoapHeader(method, versaoDados);
		
		//URL
		String wsUrl = 
				getServiceURL(method, versaoDados);

		//Metodo Resposta
		String resultNodeName = null;
		
		//Envelop SOAP
		String soapEnvelop = getSoapEnvelop(method, versaoDados, nfeCabecMsg, nfeDadosMsg);

		//postSOAP
		return getCert().postSOAP12(wsUrl, soapEnvelop, "UTF-8", resultNodeName);
	}

	private String getSoapEnvelop(
			final String metodoNome,
			final String versaoDados,
			final String header,
			final String body)
	throws L2Exception {
		// A null server here makes ServersXML resolve the server through the UF's proxy entry.
		String envelop = ServersXML.getSoapEnvelop
				(getServidorEntrega(), getCodUF(), getTipoAmbiente(), metodoNome, versaoDados);
		if (envelop != null) {
			// Template found: only the two markers are substituted and no XML declaration is
			// added.
			envelop =
				envelop.replace("@@Header@@", header).replace("@@Body@@", body);
			return envelop;
		} else {
                    return 
                        XML_HEADER +
                        StrUtils.replaceAll(
                            StrUtils.replaceAll(
                                SOAP_ENVELOPE, 
                                "@@Header@@", header),
                                "@@Body@@", body);
                }
	}

	private String getServiceURL(
			final String metodoNome,
			final String versaoDados) 
	throws L2Exception {
		return ServersXML.getURL(getServidorEntrega(), getCodUF(), getTipoAmbiente(), metodoNome, versaoDados);
	}

	private String getSoapHeader(
			final String metodoNome,
			final String versaoDados)
	throws L2Exception{
		// getSoapHeader in ServersXML throws when no header is configured, so header is never null
		// here. Example: method "X", version "4.00", UF code 35 puts "4.00", "35" and "X" in place
		// of the three markers.
		String header = ServersXML.getSoapHeader
				(getServidorEntrega(), getCodUF(), getTipoAmbiente(), metodoNome, versaoDados);
		header = header
				.replace("@@versaoDados@@", versaoDados);
		header = StrUtils.replaceAll(header, "@@cUF@@", String.valueOf(getCodUF()));
		header = StrUtils.replaceAll(header, "@@method@@", metodoNome);
		return header;
	}
	
	private String getSoapBody(final String metodoNome, final String versaoDados, final String dados)
	throws L2Exception{
		String body = ServersXML.getSoapBody
				(getServidorEntrega(), getCodUF(), getTipoAmbiente(), metodoNome, versaoDados);
		// The caller's data replaces the @@DADOS@@ marker of the configured body template.
		body = body.replace("@@DADOS@@", dados);
		return body;
	}
	
	public String postSEFAZ(
			final String nomeMetodo,
			final String versaoDados,
			final String dados)
	throws L2Exception, Exception{
		
		return 
				callService(
						nomeMetodo, 
						versaoDados,
						getSoapHeader(nomeMetodo, versaoDados),
						getSoapBody(nomeMetodo, versaoDados, dados));
		
	}

	public X509Cert getCert() {
		return cert;
	}

	public void setCert(X509Cert cert) {
		// Marks the certificate standalone before keeping it.
		cert.setStandalone(true);
		this.cert = cert;
	}

	public int getTipoAmbiente() {
		return tipoAmbiente;
	}

	/**
	 * Created once and cached, so repeated calls share one NFe3 bound to this connector.
	 */
	public NFe3 getNFe() throws L2Exception, XPathException, IOException {
		if (nfe == null)
			nfe = new NFe3(this);
		return nfe;
	}
	
	public CTe2 getCTe() throws L2Exception, XPathException, IOException {
		if (cte == null)
			cte = new CTe2(this);
		return cte;
	}

	/**
	 * Null unless setServidorEntrega was called; every config lookup passes it as the server to
	 * search.
	 */
	private String getServidorEntrega() {
		return servidor;
	}
	
	public void setServidorEntrega(String servidor) {
		this.servidor= servidor;
	}
	
	/**
	 * An explicit value set through setCpfCnpj takes precedence; otherwise the certificate
	 * supplies it.
	 */
	public String getCPFCNPJ() throws Exception {
		if (cpfCnpj!=null)
			return cpfCnpj;		
		return getCert().getCPFCNPJ();
		
	}
	
	public String getNome() throws Exception {
		if (nome!=null)
			return nome;
		return getCert().getNome();
	}
	
	/**
	 * Null or empty clears the override, so getNome falls back to the certificate again.
	 */
	public void setNome(String value) {
		if (Utils.isNullOrEmpty(value))
			nome = null;
		else
			nome = value;
	}
	
	public void setCpfCnpj(String value) {
		if (Utils.isNullOrEmpty(value))
			cpfCnpj = null;
		else
			cpfCnpj = StrUtils.somenteNumeros(value);
	}
	
	public void setInscEstadual(String value) {
		if (Utils.isNullOrEmpty(value))
			inscEstadual = null;
		else
			inscEstadual = value;
	}
	
    private static final String buildDate = "2015-10-23";        

}
