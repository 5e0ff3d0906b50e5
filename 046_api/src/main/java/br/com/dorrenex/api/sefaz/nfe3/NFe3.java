/*
 * Implements the NFe operations for data version 3.10. Each call method rejects a null or empty
 * XML with an L2Exception, except the status check, which builds its own XML from the connector's
 * environment type and UF. The XML is then posted through the connector given to the constructor,
 * under a service name defined in NFeAbs. Cancellation, disablement, authorization and its result
 * send the fixed version set in the constructor. The registry, protocol, event, distribution,
 * download and recipient queries instead ask getVersaoDados(tag), which picks a version from the
 * service name, the connector's delivery server and its UF code.
 */
package br.com.dorrenex.api.sefaz.nfe3;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.nfe.NFeAbs;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

public class NFe3 extends NFeAbs implements Serializable {
	
	private static final long serialVersionUID = 5696548533892492614L;

	/**
	 *
	 * - Constructor.
	 *
	 * @param connector SEFAZConector - Objeto SEFAZConector
	 * @throws L2Exception 
	 * @throws IOException 
	 * @throws XPathException 
	 *  
	 */
	public NFe3(SEFAZConector connector) throws L2Exception, XPathException, IOException {
		// Fixes the value that getVersaoDados() returns; the calls that take no tag send this
		// value, while the tag-based calls may send a different one.
		this.setVersaoDados("3.10");
		this.setConnector(connector);
	}

    /* (non-Javadoc)
     * @see br.com.dorrenex.api.sefaz.nfe.NFeAbs#getVersaoDados(java.lang.String)
     */
    @Override
    public String getVersaoDados(String tag) {
        // Checks run in order and the first match wins, so the delivery-server tests come before
        // the UF tests. tag must not be null, and this branch is the only one that never reads the
        // connector.
        if (tag.equals(NFE_INUTILIZACAO_METHOD))
            return "3.10";
        // For events, the AN server gets 1.00 ahead of the UF rules below. On any other server, UF
        // 29 or 35 gets 3.10 and every other UF falls through to the final 1.00; for example, UF
        // 31 yields 1.00.
        if (tag.equals(SEFAZ_RECEPCAO_EVENTO_METHOD)) {
            if ("AN".equals(getConector().getServidorEntrega())) {
                return "1.00";
            }
        }
        // Recipient queries get 1.01 only on AN; on any other server no later branch matches, so
        // the result is 1.00.
        if (tag.equals(NFE_CONSULTA_DEST) ) {
            if ("AN".equals(getConector().getServidorEntrega())) {
                return "1.01";
            }
        }
        // Download always returns inside this block. AN gives 1.00, then UF 23 gives 1.01 and UF
        // 43 gives 1.00. Any other UF gets 1.00 on SVAN and 1.01 on any other server; for example,
        // UF 35 off AN and SVAN gives 1.01.
        if (tag.equals(NFE_DOWNLOAD_NF) ) {
            if ("AN".equals(getConector().getServidorEntrega())) {
                return "1.00";
            }
            switch (getConector().getCodUF()) {
                case 23: return "1.01";
                case 43: return "1.00";
                default: {
                    if ("SVAN".equals(getConector().getServidorEntrega())) {
                        return "1.00";
                    }
                    return "1.01";
                }
            }
        }
        // Protocol queries: UF 26 gets 2.01 and every other UF gets 3.10.
        if (tag.equals(NFE_CONSULTA_PROTOCOLO_METHOD)) {
            if ((getConector().getCodUF() == 26))
                return "2.01";
            return "3.10";
        }
        if (getConector().getCodUF() == 29) {
            if (tag.equals(SEFAZ_RECEPCAO_EVENTO_METHOD)) {
                return "3.10";
            }
        }
        if (getConector().getCodUF() == 35) {
            if (tag.equals(SEFAZ_RECEPCAO_EVENTO_METHOD)) {
                return "3.10";
            }
        }
        // Both switch arms return 2.00, so registry queries get 2.00 whatever the UF.
        if (tag.equals(NFE_CONSULTA_CADASTRO_METHOD)) {
            switch (getConector().getCodUF()) {
                case 35: {
                    return "2.00";
                }
                default: {
                    return "2.00";
                }
            }

        }
        // Any other tag, including the distribution service, ends here with 1.00.
        return "1.00";
    }
    
    /* (non-Javadoc)
     * @see br.com.dorrenex.api.sefaz.nfe.NFeAbs#callNfeCancelamento(java.lang.String)
     */
    @Override
    public String callNfeCancelamento(String xmlDados) throws Exception {
        if (Utils.isNullOrEmpty(xmlDados)) 
            throw new L2Exception("Informe o XML: NfeCancelamento.");
        // Sends the fixed 3.10 from the constructor, not a tag-specific version, as do the
        // disablement and both authorization calls.
        return this.getConector().postSEFAZ(NFE_CANCELAMENTO_METHOD, this.getVersaoDados(), xmlDados);
    }
	
    /* (non-Javadoc)
     * @see br.com.dorrenex.api.sefaz.nfe.NFeAbs#callNfeInutilizacao(java.lang.String)
     */
    @Override
    public String callNfeInutilizacao(String xmlDados) throws Exception {
        if (Utils.isNullOrEmpty(xmlDados)) 
            throw new L2Exception("Informe o XML: " + NFE_INUTILIZACAO_METHOD + ".");
        // The version without a tag is used here; for this service it equals what
        // getVersaoDados(tag) would give, 3.10.
        return this.getConector().postSEFAZ(NFE_INUTILIZACAO_METHOD, this.getVersaoDados(), xmlDados);
    }
	
    /* (non-Javadoc)
     * @see br.com.dorrenex.api.sefaz.nfe.NFeAbs#callNfeStatusServico(java.lang.String)
     */
    @Override
	public String callNfeStatusServico(String xmlDados) throws Exception
	{
		// if the XML is null or empty, we construct it using the connector data
		if (Utils.isNullOrEmpty(xmlDados))
			xmlDados = "<consStatServ xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"" + this.getVersaoDados() + "\">" + 
		               "<tpAmb>" + this.getConector().getTipoAmbiente() + "</tpAmb>" +
		               "<cUF>" + this.getConector().getCodUF() + "</cUF>" +
		               "<xServ>STATUS</xServ></consStatServ>";
		
		// now we call the service and return the response
		return this.getConector().postSEFAZ(NFE_STATUS_SERVICO_METHOD, this.getVersaoDados(), xmlDados);
	}
	
    /* (non-Javadoc)
     * @see br.com.dorrenex.api.sefaz.nfe.NFeAbs#callNFeAutorizacao(java.lang.String)
     */
    @Override
    public String callNFeAutorizacao(String xmlLote) throws L2Exception, Exception 
	{
        if (Utils.isNullOrEmpty(xmlLote))
        	throw new L2Exception("Informe o XML do lote");
		return this.getConector().postSEFAZ(NFE_AUTORIZACAO_METHOD, this.getVersaoDados(), xmlLote);
	}

    /* (non-Javadoc)
     * @see br.com.dorrenex.api.sefaz.nfe.NFeAbs#callNFeRetAutorizacao(java.lang.String)
     */
    @Override
    public String callNFeRetAutorizacao(String xmlConsultaLote) throws L2Exception, Exception 
	{
        if (Utils.isNullOrEmpty(xmlConsultaLote))
        	throw new L2Exception("Informe o XML de consulta ao lote");
		return this.getConector().postSEFAZ(NFE_RET_AUTORIZACAO_METHOD, this.getVersaoDados(), xmlConsultaLote);
	}
	
    /* (non-Javadoc)
     * @see br.com.dorrenex.api.sefaz.nfe.NFeAbs#callNfeConsultaCadastro(java.lang.String)
     */
    @Override
	public String callNfeConsultaCadastro(String xmlConsultaCadastro) throws Exception {
        if (Utils.isNullOrEmpty(xmlConsultaCadastro))
        	throw new L2Exception("Informe o XML de consulta ao cadastro");
		// This call and the protocol, event, distribution, download and recipient calls pass their
		// own service name to getVersaoDados(tag), so the version sent depends on the connector's
		// server and UF.
		return this.getConector().postSEFAZ(NFE_CONSULTA_CADASTRO_METHOD, this.getVersaoDados(NFE_CONSULTA_CADASTRO_METHOD), xmlConsultaCadastro);
	}

    /* (non-Javadoc)
     * @see br.com.dorrenex.api.sefaz.nfe.NFeAbs#callNfeConsultaProtocolo(java.lang.String)
     */
    @Override
	public String callNfeConsultaProtocolo(String xmlConsultaProtocolo) throws Exception {
        if (Utils.isNullOrEmpty(xmlConsultaProtocolo))
        	throw new L2Exception("Informe o XML de consulta ao protocolo");
		return this.getConector().postSEFAZ(NFE_CONSULTA_PROTOCOLO_METHOD, this.getVersaoDados(NFE_CONSULTA_PROTOCOLO_METHOD), xmlConsultaProtocolo);
	}
    
    
    /* (non-Javadoc)
     * @see br.com.dorrenex.api.sefaz.nfe.NFeAbs#callSEFAZRecepcaoEvento(java.lang.String)
     */
    @Override
    public String callSEFAZRecepcaoEvento(String xmlEvento) throws Exception {
        if (Utils.isNullOrEmpty(xmlEvento))
            throw new L2Exception("Informe o XML de consulta ao cadastro");
        return this.getConector().postSEFAZ(SEFAZ_RECEPCAO_EVENTO_METHOD, this.getVersaoDados(SEFAZ_RECEPCAO_EVENTO_METHOD), xmlEvento);
    }

    /* (non-Javadoc)
     * @see br.com.dorrenex.api.sefaz.nfe.NFeAbs#callNfeDistribuicaoDFe(java.lang.String)
     */
    @Override
    public String callNfeDistribuicaoDFe(String xml) throws L2Exception, Exception {
        if (Utils.isNullOrEmpty(xml))
            throw new L2Exception("Informe o XML de consulta ao cadastro");
        // Distribution has no branch in getVersaoDados(tag), so it is always sent with 1.00.
        return this.getConector().postSEFAZ(NFE_DISTRIBUICAO_DFE, this.getVersaoDados(NFE_DISTRIBUICAO_DFE), xml);
    }

    /* (non-Javadoc)
     * @see br.com.dorrenex.api.sefaz.nfe.NFeAbs#callNfeDownloadNF(java.lang.String)
     */
    @Override
    public String callNfeDownloadNF(String xml) throws L2Exception, Exception {
        if (Utils.isNullOrEmpty(xml))
            throw new L2Exception("Informe o XML de consulta ao cadastro");
        return this.getConector().postSEFAZ(NFE_DOWNLOAD_NF, this.getVersaoDados(NFE_DOWNLOAD_NF), xml);
    }

    /* (non-Javadoc)
     * @see br.com.dorrenex.api.sefaz.nfe.NFeAbs#callNfeConsultaDest(java.lang.String)
     */
    @Override
    public String callNfeConsultaDest(String xml) throws Exception {
        if (Utils.isNullOrEmpty(xml))
            throw new L2Exception("Informe o XML de consulta ao cadastro");
        return this.getConector().postSEFAZ(NFE_CONSULTA_DEST, this.getVersaoDados(NFE_CONSULTA_DEST), xml);
    }

}
