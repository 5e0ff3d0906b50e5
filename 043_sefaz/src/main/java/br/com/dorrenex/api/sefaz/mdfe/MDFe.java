/*
 * Sends MDF-e request XML to SEFAZ web service operations through the SEFAZConector passed to the
 * constructor. Each call method rejects a null or empty XML with an L2Exception, then posts
 * through getConector() with the operation name and the data version "3.00". Only the synchronous
 * reception changes the payload: signed XML is gzip-compressed and Base64-encoded first. The
 * constructor sets no service type; getConector() does that on each post, so a non-null connector
 * is needed before any call method runs.
 */
package br.com.dorrenex.api.sefaz.mdfe;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.zip.GZIPOutputStream;

import javax.xml.xpath.XPathException;

/**
 * Classe para manipular tarefas genericas a MDFe
 * 
 */
public class MDFe implements Serializable {
	
	private static final long serialVersionUID = -1L;
	
	/**
	 * Operation names passed as the first argument of postSEFAZ; each one picks the SEFAZ service
	 * that receives the XML.
	 */
	private static final String MDFE_RECEPCAO_SINC_METHOD = "MDFeRecepcaoSinc";
	private static final String MDFE_RECEPCAO_METHOD = "MDFeRecepcao";
	private static final String MDFE_RET_RECEPCAO_METHOD = "MDFeRetRecepcao";
	private static final String MDFE_RECEPCAO_EVENTO_METHOD = "MDFeRecepcaoEvento";
	private static final String MDFE_CONSULTA_METHOD = "MDFeConsulta";
	private static final String MDFE_STATUS_SERVICO_METHOD = "MDFeStatusServico";
	private static final String MDFE_CONS_NAO_ENC_METHOD = "MDFeConsNaoEnc";	
	
	protected String[] autoSignContexts = {"infMdfe"};
	protected static Object syncObject = new Object();
	
	private SEFAZConector conn;
	
	public MDFe(SEFAZConector conn) throws L2Exception, XPathException, IOException{
		this.conn = conn;
	}
	
	/**
	 * Sets the type on every access rather than once, so a connector whose type was changed
	 * elsewhere (NFCom.getConector sets "NFCOM") is switched back to "MDFE" before posting.
	 */
	public SEFAZConector getConector() {
		if ( conn != null ){
			conn.setTipoServico("MDFE");
		}
		return conn;
	}
	
/*
* Metodos para tratar a versao a ser usada
*/
	public String getVersaoDados(){
		return "3.00";
	}

	/**
	 * Ignores cUF and returns the same version for every state.
	 */
	public String getVersaoDados(String cUF) {
		return "3.00";
	}
	
/*
* Metodos de interface
*/	
	
	public String callMDFeRecepcaoSinc(String xml) throws Exception {
		if ( StrUtils.isNullOrEmpty(xml) ){
			throw new L2Exception("Informe o XML do MDFeRecepcaoSinc.");
		}
		// XML assinado vai compactado (GZIP) e em Base64
		if ( xml.contains("X509Certificate") ){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(baos);
			gos.write(xml.getBytes("UTF-8"));
			// finish() writes the gzip trailer into baos; the bytes read on the next lines would
			// be an incomplete stream without it.
			gos.finish();
			xml = Base64.encode(baos.toByteArray());
		}
		// Uses the version without a state code, so the posted version is "3.00" in every case.
		return getConector().postSEFAZ(MDFE_RECEPCAO_SINC_METHOD, getVersaoDados(), xml);		
	}
	
	public String callMDFeRecepcao(String xml) throws Exception {
		if ( StrUtils.isNullOrEmpty(xml) ){
			throw new L2Exception("Informe o XML do MDFeRecepcao.");
		}
		return getConector().postSEFAZ(MDFE_RECEPCAO_METHOD, getVersaoDados(), xml);		
	}

	public String callMDFeRetRecepcao(String xml) throws L2Exception, Exception {
		if ( StrUtils.isNullOrEmpty(xml) ) {
			throw new L2Exception("Informe o XML do MDFeRetRecepcao.");
		}else{		
			return getConector().postSEFAZ(MDFE_RET_RECEPCAO_METHOD, getVersaoDados(), xml);
		}
	}
	
	public String callMDFeRecepcaoEvento(String xml) throws L2Exception, Exception {
		if ( StrUtils.isNullOrEmpty(xml) ) {
			throw new L2Exception("Informe o XML do MDFeRecepcaoEvento.");
		}else{		
			return getConector().postSEFAZ(MDFE_RECEPCAO_EVENTO_METHOD, getVersaoDados(), xml);
		}
	}
	
	public String callMDFeConsNaoEnc(String xml) throws L2Exception, Exception {
		if ( StrUtils.isNullOrEmpty(xml) ) {
			throw new L2Exception("Informe o XML do MDFeConsNaoEnc.");
		}else{		
			return getConector().postSEFAZ(MDFE_CONS_NAO_ENC_METHOD, getVersaoDados(), xml);
		}
	}
	
	public String callMDFeStatusServico(String xml) throws Exception {
		if ( StrUtils.isNullOrEmpty(xml) ){
			throw new L2Exception("Informe o XML do MDFeStatusServico.");
		}
		return getConector().postSEFAZ(MDFE_STATUS_SERVICO_METHOD, getVersaoDados(), xml);		
	}
	
	public String callMDFeConsulta(String xml) throws Exception {
		if ( StrUtils.isNullOrEmpty(xml) ){
			throw new L2Exception("Informe o XML do MDFeConsulta.");
		}
		return getConector().postSEFAZ(MDFE_CONSULTA_METHOD, getVersaoDados(), xml);		
	}
}
