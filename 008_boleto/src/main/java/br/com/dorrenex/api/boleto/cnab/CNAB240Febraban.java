package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Map;

/**
 * Classe que define o layout padrao febraban para novos bancos CNAB 240
 *
 */
abstract class CNAB240Febraban extends CNAB240Posicao {
	
	public CNAB240Febraban() throws L2Exception {
		super();
	}

    @Override
    protected String getLayoutArquivo() {
    	// numero do leiaute do arquivo
    	return "042";
    }

    @Override
    protected String getVersaoLayoutLote() {
    	// numero do leiaute do lote
    	return "042";
    }
    
	/**
     * Retorna o campo livre formatado no padrao febraban
     * 
     * @return {String}
     */
	@Override
	protected String getCampoLivre(Map<String, Object> dados) {
		String nossoNumero = this.getString(dados, "NOSSO_NUMERO");
		String s;
		if (!StrUtils.isNullOrEmpty(nossoNumero)) {
			s = "0000000000";
		} else {
			s = StrUtils.concatLeft(nossoNumero, 10, " ");
		}
    	return "          " + s;
	}

	@Override
	public Map<String, Object> getBoleto(Map<String, Object> mapa, String linha) {
		Map<String, Object> result = super.getBoleto(mapa, linha);
		if (result == null) {
			return null;
		}
        // Header, trailer and other non-detail records give null, so the reader adds nothing for
        // them.
        if (!"3".equals(getItem(linha, 8, 8))) {
            // nao eh um boleto
            return null;
        }
        
        // Segment T starts a new boleto map. NOSSO_NUMERO_COMPLETO repeats positions 38-57 because
        // there is no check digit.
        if ("T".equals(getItem(linha, 14, 14))) {
            result.put("CARTEIRA", getString(linha, 58, 58));
            result.put("AGENCIA_NUMERO", getString(linha, 18, 22));
            result.put("AGENCIA_DV", getString(linha, 23, 23));
            result.put("CONTA_CORRENTE_NUMERO", getString(linha, 24, 35));
            result.put("CONTA_CORRENTE_DV", getString(linha, 36, 36));
            String nossoNumero = getString(linha, 38, 57);
            result.put("NOSSO_NUMERO", nossoNumero);
            // nao existe digito de controle nestes casos
            result.put("NOSSO_NUMERO_DV", null);
            result.put("NOSSO_NUMERO_COMPLETO", nossoNumero);
            result.put("DOCUMENTO_NUMERO", getString(linha, 59, 73));
            result.put("DATA_VENCIMENTO", getDate(linha, 74, 81));
            result.put("VALOR_BOLETO", getMoeda(linha, 82, 96));
            result.put("VALOR_TARIFAS", getMoeda(linha, 199, 213));
        }
        
        if ("U".equals(getItem(linha, 14, 14))) {
            // o segmento U complementa o boleto lido no segmento T anterior
            result = mapa;
            result.put("VALOR_ACRESCIMOS", getMoeda(linha, 18, 32));
            result.put("VALOR_DESCONTOS", getMoeda(linha, 33, 47));
            result.put("VALOR_ABATIMENTOS", getMoeda(linha, 48, 62));
            result.put("VALOR_IOF", getMoeda(linha, 63, 77));
            result.put("VALOR_RECEBIDO", getMoeda(linha, 78, 92));
            result.put("VALOR_LIQUIDO", getMoeda(linha, 93, 107));
            result.put("DATA_OCORRENCIA", getDate(linha, 138, 145));
            result.put("DATA_CREDITO", getDate(linha, 146, 153));

        }
        
        // Segment U returns null so the merged boleto is not added to the list a second time.
        if ("U".equals(getItem(linha, 14, 14))) {
            return null;
        }

        return result;
    }
}
