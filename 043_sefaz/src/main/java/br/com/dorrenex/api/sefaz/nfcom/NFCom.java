/*
 * Sends NFCom request XML to SEFAZ web service operations through the SEFAZConector passed to the
 * constructor, always with data version "1.00". Each call method rejects a null or empty XML with
 * an L2Exception and posts through getConector(), which sets the service type to "NFCOM" on each
 * access. Reception compresses every payload with gzip and Base64. Event, status and query XML is
 * posted as received.
 */
package br.com.dorrenex.api.sefaz.nfcom;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.xml.xpath.XPathException;

/**
 * Classe para manipular tarefas genericas a NFCom
 */
public class NFCom implements Serializable {
	
	private static final long serialVersionUID = -1L;
	
	private static final String NFCOM_RECEPCAO_METHOD = "NFComRecepcao";
	private static final String NFCOM_RECEPCAO_EVENTO_METHOD = "NFComRecepcaoEvento";
	private static final String NFCOM_CONSULTA_METHOD = "NFComConsulta";
	private static final String NFCOM_STATUS_SERVICO_METHOD = "NFComStatusServico";	
	
	protected String[] autoSignContexts = {"infNFCom"};
	protected static Object syncObject = new Object();
	
	private SEFAZConector conn;
	
	public NFCom(SEFAZConector conn) throws L2Exception, XPathException, IOException{
		this.conn = conn;
	}
	
	public SEFAZConector getConector() {
		if ( conn != null ){
			// Set again on each access because the same connector type is also set to "MDFE" by
			// MDFe.getConector; posting depends on the current value.
			conn.setTipoServico("NFCOM");
		}
		return conn;
	}
	
/*
* Metodos para tratar a versao a ser usada
*/
	public String getVersaoDados(){
		return "1.00";
	}

	/**
	 * cUF is ignored; every state gets "1.00".
	 */
	public String getVersaoDados(String cUF) {
		return "1.00";
	}
	
/*
* Metodos de interface
*/	
	
	public String callNFComRecepcao(String xml) throws Exception {
        if (StrUtils.isNullOrEmpty(xml)) {
            throw new L2Exception("Informe o XML do NFComRecepcao.");
        }
        // Unlike the MDF-e synchronous reception, compression here does not depend on whether the
        // XML is signed.
        String nfcomxmlgzip = xmlGZipBase64(xml);
        return getConector().postSEFAZ(NFCOM_RECEPCAO_METHOD, getVersaoDados(), nfcomxmlgzip);
    }

    private String xmlGZipBase64(String xml) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gos = new GZIPOutputStream(baos);
        gos.write(xml.getBytes(StandardCharsets.UTF_8));
        // close() finishes the gzip stream and writes its trailer before toByteArray reads the
        // bytes.
        gos.close();
        return Base64.encode(baos.toByteArray());
    }
	
	public String callNFComRecepcaoEvento(String xml) throws L2Exception, Exception {
		if ( StrUtils.isNullOrEmpty(xml) ) {
			throw new L2Exception("Informe o XML do NFComRecepcaoEvento.");
		}else{		
			return getConector().postSEFAZ(NFCOM_RECEPCAO_EVENTO_METHOD, getVersaoDados(), xml);
		}
	}
	
	
	public String callNFComStatusServico(String xml) throws Exception {
		if ( StrUtils.isNullOrEmpty(xml) ){
			throw new L2Exception("Informe o XML do NFComStatusServico.");
		}
		return getConector().postSEFAZ(NFCOM_STATUS_SERVICO_METHOD, getVersaoDados(), xml);		
	}
	
	public String callNFComConsulta(String xml) throws Exception {
		if ( StrUtils.isNullOrEmpty(xml) ){
			throw new L2Exception("Informe o XML do NFComConsulta.");
		}
		return getConector().postSEFAZ(NFCOM_CONSULTA_METHOD, getVersaoDados(), xml);		
	}
}
