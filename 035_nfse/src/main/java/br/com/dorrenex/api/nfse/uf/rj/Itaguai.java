/*
 * Adapts the ABRASF base to municipality 3302007, which has only a production endpoint: asking for
 * a URL in homologation throws. The message type number selects a Request-suffixed wrapper element
 * for the body and, separately, a SOAP action without that suffix under the same namespace. The
 * payload travels escaped inside an inputXML element.
 */
package br.com.dorrenex.api.nfse.uf.rj;

import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;

public class Itaguai extends MunicipioABRASF {

    public static final int RJ_ITAGUAI = 3302007;

    /**
     * #MENSAGEM# fills both the opening and closing tag; #DADOS# receives the escaped payload, so
     * the inner XML arrives as character data rather than as child elements.
     */
    private static String REQUISICAO_PADRAO = "<#MENSAGEM# xmlns=\"http://www.nfe.com.br/\">\n" +
                                              "<inputXML>#DADOS#</inputXML>\n" +
                                              "</#MENSAGEM#>";

    public Itaguai() {
        super(RJ_ITAGUAI);
    }
    
	@Override
	public String getIdAttribute() {
		return "Id";
	}
    
	@Override
	public String getURLWebservice(int nTipoMsg) throws Exception {
		if (getAmbienteProducao()) {
			return "https://spe.itaguai.rj.gov.br/nfse/WSNacional/nfse.asmx";
		}
		throw new Exception("ERRO: O município de Itaguaí-RJ não oferece ambiente de homologação.");
	}
	
    @Override
    public String prepararMensagem(int nTipoMsg, String sDados) {
        String tipo = "";
        // An unmatched message type leaves tipo empty and produces nameless tags. Example:
        // NFS_CANCELAR_NFS gives a CancelarNfseRequest element around <inputXML> holding the
        // escaped data.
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
            return "http://www.nfe.com.br/RecepcionarLoteRps";
        case NFS_CONSULTAR_SITUACAO_LOTE:
            return "http://www.nfe.com.br/ConsultarSituacaoLoteRps";
        case NFS_CONSULTAR_NFS:
            return "http://www.nfe.com.br/ConsultarNfse";
        case NFS_CONSULTAR_LOTE:
            return "http://www.nfe.com.br/ConsultarLoteRps";
        case NFS_CONSULTAR_NFS_POR_RPS:
            return "http://www.nfe.com.br/ConsultarNfsePorRps";
        case NFS_CONSULTAR_NFS_FAIXA:
            // The range query still gets a body element from prepararMensagem but an empty action
            // here, the same result as an unlisted type.
            return "";
        case NFS_GERAR_NFSE:
            return "http://www.nfe.com.br/GerarNfse";
        case NFS_CANCELAR_NFS:
            return "http://www.nfe.com.br/CancelarNfse";
        }
        return "";
    }
    
    @Override
    public String getVersaoDados() {
        return "";
    }

}
