package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Map;

public abstract class CNAB240Bancoob extends CNAB240Posicao {
	public CNAB240Bancoob() throws L2Exception {
		super();
	}
	
	public static CNABIntf get(String linha) throws L2Exception {
		// The bank variant is read from positions 164-166 of the line. With no line, or with any
		// code other than 081, the 087 layout is used.
		String banco = linha != null ? getString(linha, 164, 166) : "087";
		if ("081".equals(banco)) {
			return new CNAB240Sicoob_081();
		} else if ("087".equals(banco)) {
			return new CNAB240Sicoob_087();
		}
		// usar o 87 como padrao
		return new CNAB240Sicoob_087();
	}
	
	@Override
	protected String getDescBanco() {
		return "SICOOB";
	}

	@Override
	protected String getCodBanco() {
		return "756";
	}

	/**
	 * Converte o codigo de ocorrencia no tipo de operacao
	 * 
	 * @param s codigo de ocorrencia
	 * @return
	 */
	protected static String getTipoOperacao(String s) {
		// Occurrence codes map as 09/25 to BAIXADO, 06/17/45 to LIQUIDADO and 02/24 to EM ABERTO.
		// Any other code is returned unchanged.
		if ("09".equals(s) || "25".equals(s)) {
			return "BAIXADO";
		}
		if ("06".equals(s) || "17".equals(s) || "45".equals(s)) {
			return "LIQUIDADO";
		}
		if ("02".equals(s) || "24".equals(s)) {
			return "EM ABERTO";
		}
		return s;
	}

	@Override
	protected int getContaNumeroTamanho() {
		return 12;
	}

    /**
     * Retorna o campo livre formatado para o Sicoob
     * 
     * @return {String}
     */
	@Override
	protected String getCampoLivre(Map<String, Object> dados) {
		String nossoNumero = this.getString(dados, "NOSSO_NUMERO");
		String parcela = this.getString(dados, "PARCELA");
		String carteira = this.getString(dados, "CARTEIRA");

		String s;
		String p;
		String c;
		if (StrUtils.isNullOrEmpty(nossoNumero)) {
			// nosso numero nao informado
			s = "0000000000";
		} else {
			// A nosso numero longer than 10 characters replaces the whole campo livre, with no
			// parcela, carteira or final "4".
			if (nossoNumero.length() > 10) {
				// usar o nosso numero como informado pelo desenvolvedor
				return nossoNumero;
			}
			s = StrUtils.concatLeft(nossoNumero, 10, "0");
		}

		if (StrUtils.isNullOrEmpty(parcela)) {
			// parcela nao informada usar 01
			p = "01";
		} else {
			p = StrUtils.concatLeft(parcela, 2, "0");
		}

		if (StrUtils.isNullOrEmpty(carteira)) {
			// carteira nao informada usar 01
			c = "01";
		} else {
			c = StrUtils.concatLeft(carteira, 2, "0");
		}

		// 10 + 2 + 2 + "4" = 15 characters. For example, nosso numero "123", no parcela and
		// carteira "1" give "0000000123" + "01" + "01" + "4".
		return s + p + c + "4"; 
	}

	@Override
	protected String getEspecie(Map<String, Object> dados) {
		// Valores válidos padrao CNAB
		String especie = getString(dados, "DOCUMENTO_ESPECIE");
		// Especie codes are DM as 02, DS as 04, FAT as 18 and NF as 23. An empty value becomes 99,
		// and any other value is written unchanged.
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
