/*
 * Positional CNAB 240 writer for bank code 246. It builds a 20-character account identifier once
 * from the file header data and writes it into the file header, the lote header and segment P.
 * Segment P also gets the nosso numero and its check digit, and the campo livre is a fixed prefix
 * followed by those two values. Document species names are mapped to codes. addHeaderArquivoFields
 * must run before the lote and detail methods, because they reuse the stored identifier.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Map;

public class CNAB240Abc extends CNAB240Posicao {
	/**
	 * Set by addHeaderArquivoFields and reused by the later methods; null until then.
	 */
	private String codigoEmpresa;
	
	public CNAB240Abc() throws L2Exception {
		super();
	}
	
	@Override
	protected void addHeaderArquivoFields(Map<String, Object> dados) {
		super.addHeaderArquivoFields(dados);
		// 33-52: Identificação da conta no Banco
		codigoEmpresa = StrUtils.concatLeft(getString(dados, new String[] { "BENEFICIARIO_CODIGO", "CONVENIO_NUMERO" }), 20, "0");
		// The value comes from BENEFICIARIO_CODIGO, else CONVENIO_NUMERO, passed through
		// StrUtils.concatLeft to 20 characters with "0".
		setPosition(33, 52, codigoEmpresa);
	}
	
	@Override
	protected void addHeaderLoteFields(Map<String, Object> dados) {
		super.addHeaderLoteFields(dados);
		// 34-53 e 54-73: Identificação da conta no Banco
		setPosition(34, 53, codigoEmpresa);
		setPosition(54, 73, codigoEmpresa);
	}

	@Override
	protected void addDetailsFieldsP(Map<String, Object> dados) throws Exception {
		super.addDetailsFieldsP(dados);
		// 18-37: Identificação da conta no Banco
		setPosition(18, 37, codigoEmpresa);
		
        // Writes into the caller's map: a missing nosso numero becomes "0" with check digit "0",
        // and a present one with no digit gets one from calcNossoNumeroDv.
        if (StrUtils.isNullOrEmpty(getString(dados, "NOSSO_NUMERO"))) {
            dados.put("NOSSO_NUMERO", "0");
            dados.put("NOSSO_NUMERO_DV", "0");
        } else {
            if (StrUtils.isNullOrEmpty(getString(dados, "NOSSO_NUMERO_DV"))) {
                dados.put("NOSSO_NUMERO_DV", this.calcNossoNumeroDv(dados));
            }
        }
        
        setPosition(47, 56, dados, "NOSSO_NUMERO", FORMATO_INTEIRO);
        setPosition(57, 57, dados, "NOSSO_NUMERO_DV", FORMATO_INTEIRO);		
	}
	
	@Override
	protected String getDescBanco() {
		return "ABC";
	}

	@Override
	protected String getCodBanco() {
		return "246";
	}

	@Override
	protected String getLayoutArquivo() {
		return "040";
	}

	@Override
	protected String getVersaoLayoutLote() {
		return "030";
	}

	@Override
	protected String getCampoLivre(Map<String, Object> dados) throws Exception {
		// A fixed 9-character prefix ("0", "000", "00", "112"), then a 10-character nosso numero,
		// then its digit; with no nosso numero the result is "000000112" + "0000000000" + "0", 20
		// characters in all.
		StringBuilder sb = new StringBuilder();
		sb.append("0");
		sb.append("000");
		sb.append("00");
		sb.append("112");

		String nossoNumero = this.getString(dados, "NOSSO_NUMERO");
		String nossoNumeroDv = this.getString(dados, "NOSSO_NUMERO_DV");
		
		String s;
		if (StrUtils.isNullOrEmpty(nossoNumero)) {
			// nao informado retornar tudo zerado
			s = "0000000000";
			nossoNumeroDv = "0";
		} else {
			// usar o nosso numero informado pelo usuario
			s = StrUtils.concatLeft(nossoNumero, 10, "0");
			if (StrUtils.isNullOrEmpty(nossoNumeroDv)) {
				nossoNumeroDv = this.calcNossoNumeroDv(dados);
			}
		}
		
		sb.append(s);
		
		sb.append(nossoNumeroDv);
		return sb.toString();
	}

	@Override
	protected String getEspecie(Map<String, Object> dados) {
		// Valores válidos padrao CNAB
		String especie = getString(dados, "DOCUMENTO_ESPECIE");
		// A missing or empty species becomes "99"; DM, DS, FAT and NF map to 02, 04, 18 and 23
		// ignoring case, and any other value, e.g. "05", is returned as given.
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
