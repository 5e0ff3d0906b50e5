package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Map;

/**
 * Objeto com layout CNAB240 para arquivos da CEF
 */
public class CNAB240CEF extends CNAB240Posicao {

    public CNAB240CEF() throws L2Exception {
        super();
    }
   
    @Override
    protected String getDescBanco() {
        return "CAIXA";
    }

    @Override
    protected String getCodBanco() {
        return "104";
    }
    
    @Override
    protected String getLayoutArquivo() {
    	// The arquivo layout is "030" and the lote layout "020". Both override the values of the
    	// shared layout class.
    	return "030";
    }

    @Override
    protected String getVersaoLayoutLote() {
    	return "020";
    }
    
    /**
     * Retorna o campo livre formatado para a Caixa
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
	
	/**
	 * Retorna o campo especie 
	 */
	@Override
	protected String getEspecie(Map<String, Object> dados) {
		// Valores válidos padrao CNAB
		String especie = getString(dados, "DOCUMENTO_ESPECIE");
		// Only DM, DS, FAT and NF are translated, to 02, 04, 18 and 23. An empty value becomes 99.
		// Any other value, such as a numeric code, is written as given.
		if (StrUtils.isNullOrEmpty(especie)) {
			// Tipo de dados nulo
			especie = "99";
		}
		if ("DM".equalsIgnoreCase(especie)) {
			// Duplicata Mercantil
			especie = "02";
		}
		if ("DS".equalsIgnoreCase(especie)) {
			// Duplicata de servicos
			especie = "04";
		}
		if ("FAT".equalsIgnoreCase(especie)) {
			especie = "18";
		}
		if ("NF".equalsIgnoreCase(especie)) {
			especie = "23";
		}

		return especie;
	}
}
