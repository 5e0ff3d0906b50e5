package br.com.dorrenex.api.sefaz.nfe;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.utils.L2Exception;

/**
 * Base for the NFe service wrappers. It holds the connector and the default data version, which a
 * subclass sets in its constructor. The per-service versions come from getVersaoDados(tag).
 */
public abstract class NFeAbs {
	
    /**
     * These operation names are passed as they stand to postSEFAZ. Keep their exact spelling and
     * case, since "Nfe" and "NFe" are mixed on purpose across them.
     */
    protected final static String NFE_STATUS_SERVICO_METHOD = "NfeStatusServico";
    protected final static String NFE_AUTORIZACAO_METHOD = "NFeAutorizacao";
    protected final static String NFE_RET_AUTORIZACAO_METHOD = "NFeRetAutorizacao";
    protected final static String NFE_CANCELAMENTO_METHOD = "NfeCancelamento2";
    protected final static String SEFAZ_RECEPCAO_EVENTO_METHOD = "RecepcaoEvento";
    protected final static String NFE_CONSULTA_PROTOCOLO_METHOD = "NfeConsultaProtocolo";
    /**
     * Public, unlike most of these, so code outside this package can name this operation. The same
     * holds for NFE_DOWNLOAD_NF.
     */
    public final static String NFE_CONSULTA_CADASTRO_METHOD = "NfeConsultaCadastro";
    protected final static String NFE_DISTRIBUICAO_DFE = "NfeDistribuicaoDFe";
    public final static String NFE_DOWNLOAD_NF = "NfeDownloadNF";
	protected final static String NFE_CONSULTA_DEST = "NfeConsultaDest";
    protected final static String NFE_INUTILIZACAO_METHOD = "NfeInutilizacao";
	
    
    
	/**
	 * Empty until a subclass calls setVersaoDados.
	 */
	private String versaoDados = "";
	/**
	 * Null until setConnector is called, and getConector returns it as is.
	 */
	private SEFAZConector conn;
	
    protected void setVersaoDados(String value) {
    	this.versaoDados = value;
    }

    protected void setConnector(SEFAZConector value) {
    	this.conn = value;
    }

    protected SEFAZConector getConector() {
    	return this.conn;
    }

    /**
     * Version used by the calls that do not look one up by tag.
     */
    public String getVersaoDados() {
    	return this.versaoDados;
    }
    
    /**
     * Version for one operation, where the tag is one of the constants above.
     */
    public abstract String getVersaoDados(String tag);
    
	
	/**
	 * Function to check SEFAZ service status
	 * 
	 * @param xmlDados String with the data, can be informed or NULL
	 * @return String with the response
	 * @throws Exception
	 * 
	 */
    public abstract String callNfeStatusServico(String xmlDados) throws Exception;
	
    /**
     * Function to cancel a previously emitted NFe
     * 
     * @param xmlDados String with the data
     * @return String with the response
     * @throws Exception
     * 
     */
    public abstract String callNfeCancelamento(String xmlDados) throws Exception;

    /**
     * Function to inactivate a number series
     * 
     * @param xmlDados String with the data
     * @return String with the response
     * @throws Exception
     * 
     */
    public abstract String callNfeInutilizacao(String xmlDados) throws Exception;
	
	
    /**
     * Function to post a lot with one or more NFe
     * 
     * @param xmlLote String with the xml of the lot
     * @return String with the response
     * @throws Exception 
     * @throws L2Exception 
     * 
     */
    public abstract String callNFeAutorizacao(String xmlLote) throws L2Exception, Exception;
    
    
    /**
     * Function to receive the result of authorization
     * 
     * @param xmlConsultaLote String with the xml data
     * @return String with the response data
     * @throws Exception 
     * @throws L2Exception 
     * 
     */
    public abstract String callNFeRetAutorizacao(String xmlConsultaLote) throws L2Exception, Exception;
    
    /**
     * Method to get the consultation to the registry
     * 
     * @param xmlConsultaCadastro String with the data
     * @return String with the response
     * @throws Exception
     * 
     */
    public abstract String callNfeConsultaCadastro(String xmlConsultaCadastro) throws Exception;
    
   
    /**
     * 
     * - NFe
     * - Consulta protocolo
     * 
     * @param xmlConsultaProtocolo String
     * @throws Exception
     * @return String
     * 
     */
    public abstract String callNfeConsultaProtocolo(String xmlConsultaProtocolo) throws Exception;
    
    /**
     * 
     * - NFe
     * - Recepção Sefaz
     * 
     * @param xmlEvento String
     * @throws Exception
     * @return String
     * 
     */
    public abstract String callSEFAZRecepcaoEvento(String xmlEvento) throws Exception;

    /**
     * 
     * - NFe
     * - DistribuicaoDFe
     * 
     * @param xml String
     * @throws Exception
     * @return String
     * 
     */
    public abstract String callNfeDistribuicaoDFe(String xml) throws L2Exception,Exception;

    /**
     * 
     * - NFe
     * - DownloadNF
     * 
     * @param xml String
     * @throws Exception
     * @return String
     * 
     */
    public abstract String callNfeDownloadNF(String xml) throws L2Exception,Exception;

    /**
     * 
     * - NFe
     * - ConsultaDest
     * 
     * @param xmlEvento String
     * @throws Exception
     * @return String
     * 
     */
    public abstract String callNfeConsultaDest(String xmlEvento) throws Exception;

}
