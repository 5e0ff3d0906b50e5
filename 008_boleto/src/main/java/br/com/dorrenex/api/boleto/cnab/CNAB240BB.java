package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Map;

public class CNAB240BB extends CNAB240Febraban {

	private String convenioNumero;
	
	public CNAB240BB() throws L2Exception {
		super();
	}

    @Override
    protected void addHeaderArquivoFields(Map<String, Object> dados) {
        super.addHeaderArquivoFields(dados);
        // Kept so getConvenio can fall back to the header value when a detail map has neither
        // convenio key.
        convenioNumero = this.getString(dados, new String[] {"CONVENIO_NUMERO", "CARTEIRA_CONVENIO"});
        // 033-041: Numero do convenio
        this.setPosition(33, 41, dados, new String[] {"CONVENIO_NUMERO", "CARTEIRA_CONVENIO"}, FORMATO_INTEIRO);
        // 042-045: fixo 0014
        this.setPosition(42, 45, "0014");
        // 046-050: Carteira + Variação
        this.setPosition(46, 47, dados, "CARTEIRA", FORMATO_INTEIRO);
        // Carteira (46-47) and variacao (48-50) are padded separately. 51-52 are left blank.
        this.setPosition(48, 50, dados, "CARTEIRA_VARIACAO", FORMATO_INTEIRO);
        this.setPosition(51, 52, "  ");
        // 226-228: Densidade de Gravacao do Arquivo
        this.setPosition(226, 228, "000");
    }

    @Override
    protected void addHeaderLoteFields(Map<String, Object> dados) {
        super.addHeaderLoteFields(dados);
        // 014-016:Versão do Layout do Lote
        this.setPosition(14, 16, "020");
        // 034-042: Numero do convenio
        this.setPosition(34, 42, dados, new String[] {"CONVENIO_NUMERO", "CARTEIRA_CONVENIO"}, FORMATO_INTEIRO);
        // 043-046: fixo 0014
        this.setPosition(43, 46, "0014");
        // 047-051: Carteira + Variação
        this.setPosition(47, 48, dados, "CARTEIRA", FORMATO_INTEIRO);
        this.setPosition(49, 51, dados, "CARTEIRA_VARIACAO", FORMATO_INTEIRO);
        this.setPosition(52, 53, "  ");
    }

	@Override
	protected String getDescBanco() {
		return "BANCO DO BRASIL";
	}

	@Override
	protected String getCodBanco() {
		return "001";
	}

	@Override
	protected String getLayoutArquivo() {
		return "030";
	}

	@Override
	protected String getVersaoLayoutLote() {
		return "030"; 
	}

	/**
	 * Retorna o numero do convenio
	 * @return {String} numero do convenio
	 */
	private String getConvenio(Map<String, Object> dados) {
		String convenio = getString(dados, new String[] {"CONVENIO_NUMERO", "CARTEIRA_CONVENIO"});
		if (StrUtils.isNullOrEmpty(convenio)) {
			convenio = this.convenioNumero;
		}
		return convenio;
	}
	
	/**
     * Retorna o campo livre formatado conforme o tamanho do convenio
     * 
     * @return {String}
     */
	@Override
	protected String getCampoLivre(Map<String, Object> dados) {
		String nossoNumero = this.getString(dados, "NOSSO_NUMERO");
		if (StrUtils.isNullOrEmpty(nossoNumero)) {
			nossoNumero = "";
		}

		String convenio = this.getConvenio(dados);
		// The layout depends on the convenio length. With up to 4 digits it is 4 + 7-digit nosso
		// numero + DV. With 5-6 digits it is 6 + 5-digit nosso numero + DV.
		if (convenio.length() <= 4) {
	    	String sConvenio = StrUtils.concatLeft(convenio, 4, "0");
			String s = StrUtils.concatLeft(nossoNumero, 7, "0");
			String sDV = this.getString(dados, "NOSSO_NUMERO_DV");

			// 04 (convenio) + 07 (Nosso numero) + Nosso numero Dv
	    	return sConvenio + s + sDV;
		} else if (convenio.length() <= 6) {
	    	String sConvenio = StrUtils.concatLeft(convenio, 6, "0");
			String s = StrUtils.concatLeft(nossoNumero, 5, "0");
			String sDV = this.getString(dados, "NOSSO_NUMERO_DV");

			// 06 (convenio) + 05 (Nosso numero) + Nosso numero Dv
	    	return sConvenio + s + sDV;
		} else if (convenio.length() == 7) {
	    	String sConvenio = StrUtils.concatLeft(convenio, 7, "0");
			// A 17-character nosso numero is taken as already holding the convenio and is returned
			// as is.
			if (nossoNumero.length() == 17) {
				// usar o nosso numero inteiro como informado pelo desenvolvedor
				return nossoNumero;
			} else {
				// Completar com 10 digitos o nosso numero
				String s = StrUtils.concatLeft(nossoNumero, 10, "0");
				return sConvenio + s; 
			}
		} else {
			// Convenio com mais de 7 digitos: campo livre vazio
			return "";
		}
	}

	/**
	 * Retorna o campo especie 
	 */
	@Override
	protected String getEspecie(Map<String, Object> dados) {
		// Valores válidos padrao CNAB
		String especie = getString(dados, "DOCUMENTO_ESPECIE");
		// Unknown especie values pass through unchanged. An empty value becomes "99".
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
	
	@Override
	public Map<String, Object> getBoleto(Map<String, Object> mapa, String linha) {
		Map<String, Object> result = super.getBoleto(mapa, linha);
		if (result == null) {
			return null;
		}
		return result;
    }
}
