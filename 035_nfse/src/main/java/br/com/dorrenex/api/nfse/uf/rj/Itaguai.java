package br.com.dorrenex.api.nfse.uf.rj;

import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;

public class Itaguai extends MunicipioABRASF {

    public static final int RJ_ITAGUAI = 3302007;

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
        switch (nTipoMsg) {
        case 0:
            tipo = "RecepcionarLoteRpsRequest";
            break;
        case 1:
            tipo = "ConsultarSituacaoLoteRpsRequest";
            break;
        case 3:
            tipo = "ConsultarNfseRequest";
            break;
        case 4:
            tipo = "ConsultarLoteRpsRequest";
            break;
        case 5:
            tipo = "ConsultarNfsePorRpsRequest";
            break;
        case 6:
            tipo = "ConsultarNfsePorFaixaRequest";
            break;
        case 7:
            tipo = "GerarNfseRequest";
            break;
        case 8:
            tipo = "CancelarNfseRequest";
            break;
        }
        // The lot is escaped, so it travels as text inside inputXML rather than as child elements.
        // The escaping happens after the element name is set, so only the data is affected.
        return REQUISICAO_PADRAO.replace("#MENSAGEM#", tipo).replace("#DADOS#", Util.escapeXMLString(sDados));
    }
    
    @Override
    public String getSOAPAction(int nTipoMsg) {
        switch (nTipoMsg) {
        case 0:
            return "http://www.nfe.com.br/RecepcionarLoteRps";
        case 1:
            return "http://www.nfe.com.br/ConsultarSituacaoLoteRps";
        case 3:
            return "http://www.nfe.com.br/ConsultarNfse";
        case 4:
            return "http://www.nfe.com.br/ConsultarLoteRps";
        case 5:
            return "http://www.nfe.com.br/ConsultarNfsePorRps";
        case 6:
            return "";
        case 7:
            return "http://www.nfe.com.br/GerarNfse";
        case 8:
            return "http://www.nfe.com.br/CancelarNfse";
        }
        return "";
    }
    
    @Override
    public String getVersaoDados() {
        return "";
    }

}
