/*
 * Adapts the ABRASF base to municipality 3304557 with separate production and homologation
 * endpoints and its own SOAP envelope. Messages wrap the escaped payload in a prefixed inputXML
 * element inside a Request-suffixed element chosen by the message type, while the SOAP action uses
 * the unsuffixed name. It also turns off signing for outgoing elements, passes the municipal
 * registration through StrUtils.somenteNumeros, encodes the XML as UTF-8 and forwards
 * cancellations with a null reason.
 */
package br.com.dorrenex.api.nfse.uf.rj;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.UnsupportedEncodingException;

public class RioDeJaneiro extends MunicipioABRASF {

    public static final int RJ_RIO_DE_JANEIRO = 3304557;

    private static String REQUISICAO_PADRAO = "<#MENSAGEM# xmlns=\"http://notacarioca.rio.gov.br/\">\n" +
                                              "<not:inputXML xmlns:not=\"http://notacarioca.rio.gov.br/\">#DADOS#</not:inputXML>\n" +
                                              "</#MENSAGEM#>";

    public RioDeJaneiro() {
        super(RJ_RIO_DE_JANEIRO);
    }
   
	@Override
	public String getIdAttribute(String tipo) {
		if ("Pedido".equals(tipo)) {
			return "";
		}
		return super.getIdAttribute(tipo);
	}
	
	@Override
	public String getIdAttribute() {
		return "Id";
	}
    
	@Override
	public String getURLWebservice(int nTipoMsg) throws Exception {
		if (getAmbienteProducao()) {
			return "https://notacarioca.rio.gov.br/WSNacional/nfse.asmx";
		}
		return "https://notacariocahom.rio.gov.br/WSNacional/nfse.asmx";
	}
	
	@Override
	public String getSoapEnvelop() {
		return "<soapenv:Envelope " + 
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
					"xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
    			"<soapenv:Header/>" +
    			"<soapenv:Body>@@BODY@@</soapenv:Body>" +
    		"</soapenv:Envelope>";
	}
	
    @Override
    public String prepararMensagem(int nTipoMsg, String sDados) {
        String tipo = "";
        // Unlisted types leave tipo empty. For NFS_ENVIAR_LOTE the body is a
        // RecepcionarLoteRpsRequest element holding not:inputXML with the escaped data.
        switch (nTipoMsg) {
        case NFS_ENVIAR_LOTE:
            tipo = "RecepcionarLoteRpsRequest";
            break;
        case NFS_CONSULTAR_SITUACAO_LOTE:
            tipo = "ConsultarSituacaoLoteRpsRequest";
            break;
        case NFS_CONSULTAR_NFS:
            tipo = "ConsultarNfseRequest";
            break;
        case NFS_CONSULTAR_LOTE:
            tipo = "ConsultarLoteRpsRequest";
            break;
        case NFS_CONSULTAR_NFS_POR_RPS:
            tipo = "ConsultarNfsePorRpsRequest";
            break;
        case NFS_CONSULTAR_NFS_FAIXA:
            tipo = "ConsultarNfsePorFaixaRequest";
            break;
        case NFS_GERAR_NFSE:
            tipo = "GerarNfseRequest";
            break;
        case NFS_CANCELAR_NFS:
            tipo = "CancelarNfseRequest";
            break;
        }
        return REQUISICAO_PADRAO.replace("#MENSAGEM#", tipo).replace("#DADOS#", Util.escapeXMLString(sDados));
    }
    
    @Override
    public String getSOAPAction(int nTipoMsg) {
        switch (nTipoMsg) {
        case NFS_ENVIAR_LOTE:
            return "http://notacarioca.rio.gov.br/RecepcionarLoteRps";
        case NFS_CONSULTAR_SITUACAO_LOTE:
            return "http://notacarioca.rio.gov.br/ConsultarSituacaoLoteRps";
        case NFS_CONSULTAR_NFS:
            return "http://notacarioca.rio.gov.br/ConsultarNfse";
        case NFS_CONSULTAR_LOTE:
            return "http://notacarioca.rio.gov.br/ConsultarLoteRps";
        case NFS_CONSULTAR_NFS_POR_RPS:
            return "http://notacarioca.rio.gov.br/ConsultarNfsePorRps";
        case NFS_CONSULTAR_NFS_FAIXA:
            // ConsultarNfsePorFaixa gets a body element but an empty action, as unlisted types do.
            return "";
        case NFS_GERAR_NFSE:
            return "http://notacarioca.rio.gov.br/GerarNfse";
        case NFS_CANCELAR_NFS:
            return "http://notacarioca.rio.gov.br/CancelarNfse";
        }
        return "";
    }
    
    @Override
    public String getVersaoDados() {
        return "";
    }
    
    @Override
    protected boolean getAssinarXMLEnvio(String elemento) {
    	return false;
    }
    
    @Override
    public String getInscricaoMunicipal(String sInscricaoMunicipal) {
    	return StrUtils.somenteNumeros(sInscricaoMunicipal);
    }
    
    @Override
	protected byte[] getXMLBytes(String pDados) {
		try {
			// UTF-8 is a charset every Java platform must support, so the fallback to the default
			// encoding is not expected to run.
			return pDados.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
    		return pDados.getBytes();
		}
	}
    
    @Override
    public String cancelarNFSe(X509Cert cert, String pCnpj, String pInscricaoMunicipal, String pNumeroNFSe, String pCodigoCancelamento, String pMotivo) throws Exception {
    	// The reason argument is replaced by null, so whatever pMotivo holds is never forwarded.
    	return super.cancelarNFSe(cert, pCnpj, pInscricaoMunicipal, pNumeroNFSe, pCodigoCancelamento, null);
    }

}
