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
		if (StrUtils.isNullOrEmpty(nossoNumero)) {
			s = "0000000000";
		} else {
			s = StrUtils.concatLeft(nossoNumero, 10, " ");
		}
    	return "          " + s;
	}
}
