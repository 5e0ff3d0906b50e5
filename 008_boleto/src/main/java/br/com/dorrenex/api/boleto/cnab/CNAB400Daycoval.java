/*
 * Fills Daycoval (bank 707) CNAB 400 records by column through setPosition and reads return
 * records back by the same kind of column ranges. addHeaderFields stores the company code in
 * codigoEmpresa, and addDetailsFields writes it into each detail, so the header has to be built
 * before any detail. Detail building derives the payer type, the operation code and the document
 * kind code from the input map. It can also write a computed nosso número DV back into that map.
 * getBoleto and getResumo add this bank's columns to the items the superclass parses, and
 * addCustomFooter blanks the footer after column 1.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Map;

public class CNAB400Daycoval extends CNAB400Posicao {

	/**
	 * Set by addHeaderFields and read by addDetailsFields; it is null until the header has been
	 * built.
	 */
	private String codigoEmpresa;
	
	public CNAB400Daycoval() throws L2Exception {
		super();
		
	}
	
	@Override
	protected String getDescBanco() {
		return "BANCO DAYCOVAL";
	}

	@Override
	protected String getCodBanco() {
		return "707";
	}

	@Override
	protected void addHeaderFields(Map<String, Object> dados) throws L2Exception {
		super.addHeaderFields(dados);
		setPosition(20, 26, "");
				
		// The company code comes from BENEFICIARIO_CODIGO or CONVENIO_NUMERO and fills columns
		// 27-46 of the header.
		codigoEmpresa = getString(dados, new String[] { "BENEFICIARIO_CODIGO", "CONVENIO_NUMERO" });
		setPosition(27, 46, codigoEmpresa);		
	}
	
	@Override
	protected void addDetailsFields(Map<String, Object> dados) throws Exception {
		super.addDetailsFields(dados);

		String pagadorDocumento = StrUtils.somenteNumeros(getString(dados, "PAGADOR_DOCUMENTO"));
		// Columns 2-17 hold the payer type and the payer document zero-padded to 14; the same pair
		// is repeated at 219-234.
		setPosition(2, 3, pagadorDocumento == null ? "01" : pagadorDocumento.length() > 11 ? "02" : "01");
		setPosition(4, 17, StrUtils.concatLeft(pagadorDocumento, 14, "0"));
		setPosition(18, 37, codigoEmpresa);
		
		setPosition(38, 62, dados, "DOCUMENTO_NUMERO");
		// Nosso número is zero-padded to 8 for columns 63-70; "123" becomes "00000123".
		String nossoNumeroFormatado = StrUtils.concatLeft(getString(dados, "NOSSO_NUMERO"), 8, "0");
		if (StrUtils.isNullOrEmpty(getString(dados, "NOSSO_NUMERO_DV"))) {
			// A missing DV is computed and stored back into the caller's map, so code reading
			// dados later sees NOSSO_NUMERO_DV filled in.
			dados.put("NOSSO_NUMERO_DV", calcNossoNumeroDv(dados));
		}		
		setPosition(63, 70, nossoNumeroFormatado);
		setPosition(71, 83, "");
		setPosition(84, 107, "");
		setPosition(108, 108, "6"); // CARTEIRA
		setPosition(109, 110, getOperacao(dados));
		setPosition(111, 120, dados, "DOCUMENTO_NUMERO");
		setPosition(121, 126, getDate(dados, "DATA_VENCIMENTO"));

		getDouble(dados, "MULTA_ATRASO_PERCENTUAL", ZERO);
		getDouble(dados, "MULTA_ATRASO_VALOR", ZERO);
		
		setPosition(127, 139, getDouble(dados, "VALOR_BOLETO"));
		setPosition(140, 142, getCodBanco());
		setPosition(143, 146, 0L);
		setPosition(147, 147, 0L);
		setPosition(148, 149, getEspecieCodigo(getString(dados, "DOCUMENTO_ESPECIE")));
		// Column 150 is "A" when DOCUMENTO_ACEITE is true and "N" otherwise.
		setPosition(150, 150, getBoolean(dados, "DOCUMENTO_ACEITE") ? "A" : "N");
		setPosition(151, 156, getDate(dados, "DATA_PROCESSAMENTO"));
		setPosition(157, 158, 0L);
		
		setPosition(159, 160, 0L);
		// If the default still leaves null, ZERO is used so the 13-column interest field always
		// gets a number.
		Double jurosValorDiario = getDouble(dados, "JUROS_VALOR_DIARIO", ZERO);
		if (jurosValorDiario == null) {
			jurosValorDiario = ZERO;
		}
		setPosition(161, 173, jurosValorDiario);

		setPosition(174, 179, getDate(dados, "DESCONTO_DATA_LIMITE"));
		setPosition(180, 192, getDouble(dados, "DESCONTO_VALOR", ZERO));
		
		setPosition(193, 205, 0L);
		
		setPosition(206, 218, getDouble(dados, "ABATIMENTO_VALOR", ZERO));
		
		String pagadorNome = getString(dados, "PAGADOR_NOME");
		String pagadorLogradouro = getString(dados, "PAGADOR_LOGRADOURO");
		String pagadorNumero = getString(dados, "PAGADOR_NUMERO");
		String pagadorBairro = getString(dados, "PAGADOR_BAIRRO");
		String pagadorCep = StrUtils.somenteNumeros(getString(dados, "PAGADOR_CEP"));
		String pagadorMunicipio = getString(dados, "PAGADOR_MUNICIPIO");
		String pagadorUf = getString(dados, "PAGADOR_UF");
		
		String pagadorEndereco = getString(dados, "PAGADOR_ENDERECO");
		if (StrUtils.isNullOrEmpty(pagadorEndereco)) {
			// Without PAGADOR_ENDERECO, the address is logradouro and number joined by a comma, so
			// "Rua A" and "10" give "Rua A,10"; a null number is joined as the text "null".
			pagadorEndereco = pagadorLogradouro + "," + pagadorNumero;
		}
		
		setPosition(219, 220, pagadorDocumento == null ? "01" : pagadorDocumento.length() > 11 ? "02" : "01");
		setPosition(221, 234, StrUtils.concatLeft(pagadorDocumento, 14, "0"));
		setPosition(235, 264, pagadorNome);
		setPosition(265, 274, "");
		setPosition(275, 314, pagadorEndereco);
		setPosition(315, 326, pagadorBairro);
		setPosition(327, 334, pagadorCep);
		setPosition(335, 349, pagadorMunicipio);
		setPosition(350, 351, pagadorUf);
		setPosition(352, 381, getString(dados, "AVALISTA_NOME"));
		setPosition(382, 385, "");
		setPosition(386, 391, "");
		setPosition(392, 393, getInt(dados, "PROTESTO_DIAS_CORRIDOS"));
		setPosition(394, 394, 0L);
	}
	
	/**
	 * An explicit OCORRENCIA wins and is parsed as an int ("02" gives 2, non-numeric text throws
	 * NumberFormatException); otherwise an alteration gives 6 and anything else gives 1.
	 */
	private int getOperacao(Map<String, Object> dados) throws L2Exception {
		boolean alterado = getBoolean(dados, "ALTERACAO") || getBoolean(dados, "ALTERADO");
		
		String ocorrencia = getString(dados, "OCORRENCIA");
		if (!StrUtils.isNullOrEmpty(ocorrencia)) {
			return Integer.parseInt(ocorrencia);
		}
		
		if (alterado) {
			return 6;
		}
		return 1;
	}
	
	/**
	 * Known names map to 01, 05 or 12 regardless of case; otherwise the digits are kept, so "3"
	 * gives "03" and "12" stays "12", while empty input or any other digit count gives "99".
	 */
	private static String getEspecieCodigo(String especie) {
		if (StrUtils.isNullOrEmpty(especie)) {
			return "99";
		}

		if (especie.equalsIgnoreCase("DUPLICATA")
		||  especie.equalsIgnoreCase("DUP")
		||  especie.equalsIgnoreCase("DM")) {
			return "01";
		}	
		
		if (especie.equalsIgnoreCase("RECIBO")
		||  especie.equalsIgnoreCase("REC")) {
			return "05";
		}			

		if (especie.equalsIgnoreCase("DUPLICATA DE SERVIÇO")
		||  especie.equalsIgnoreCase("DUPLICATA DE SERVICO")
		||  especie.equalsIgnoreCase("DS")) {
			return "12";
		}
		
		especie = StrUtils.somenteNumeros(especie);
		if (especie.length() == 2) {
			return especie;
		}
		
		if (especie.length() == 1) {
			return "0" + especie;
		}		
		
		return "99";
	}

	@Override
	public Map<String, Object> getBoleto(Map<String, Object> dados, String registro) {
		Map<String, Object> item = super.getBoleto(dados, registro);
		if (item == null) {
			return null;
		}
		item.put("CARTEIRA", getItem(registro, 108, 108));
		item.put("NOSSO_NUMERO", getItem(registro, 63, 73));
		item.put("NOSSO_NUMERO_COMPLETO", getItem(registro, 63, 73));
		item.put("VALOR_BOLETO", Double.parseDouble(getItem(registro, 153, 165)) / 100.00d);
		item.put("VALOR_RECEBIDO", Double.parseDouble(getItem(registro, 254, 266)) / 100.00d);
		item.put("VALOR_ACRESCIMOS", Double.parseDouble(getItem(registro, 267, 279)) / 100.00d);
		return item;
	}

	@Override
	public Map<String, Object> getResumo(String registro) {
		Map<String, Object> item = super.getResumo(registro);
		// The beneficiary code is read from columns 18-37 of the summary record.
		item.put("BENEFICIARIO_CODIGO", getItem(registro, 18, 37));
		return item;
	}

	@Override
	protected void addCustomFooter() {
		super.addCustomFooter();
		// After the superclass footer, columns 2-394 are blanked, leaving only column 1 set.
		setPosition(2, 394, "");
	}
	
}
