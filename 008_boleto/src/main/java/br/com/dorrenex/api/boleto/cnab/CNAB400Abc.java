/*
 * Produces and reads 400-column remittance and return files for bank code 246, on top of the
 * positional writer in CNAB400Posicao. addHeaderFields fills the header and stores the beneficiary
 * code in codigoEmpresa, which addDetailsFields then writes into every detail record. The header
 * must therefore be built before any detail on the same instance. addDetailsFields maps a boleto's
 * values to fixed column ranges, choosing the document type, fine mode, operation and species
 * codes, and fills in a missing check digit. getBoleto and getResumo extend the parent's
 * return-file parsing with this layout's columns, and addCustomFooter blanks the body of the
 * footer.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Map;

public class CNAB400Abc extends CNAB400Posicao
{
	/**
	 * Stays null until addHeaderFields runs; addDetailsFields reads it for columns 18-37.
	 */
	private String codigoEmpresa;

	public CNAB400Abc() throws L2Exception
	{
	}

	/**
	 * Known species names and abbreviations map to fixed codes, ignoring case: DM, DUP or
	 * DUPLICATA give 01, RECIBO gives 05, and null or empty gives 99. Other text is reduced to its
	 * digits; a single digit is prefixed with 0, two digits are kept, and any other length gives
	 * 99.
	 */
	private static String getEspecieCodigo(String especie)
	{
		if (StrUtils.isNullOrEmpty(especie))
		{
			return "99";
		}

		// Names must match in full, so DUPLICATA DE SERVICO fails this test and goes on to code
		// 12.
		if ((especie.equalsIgnoreCase("DUPLICATA")) || (especie.equalsIgnoreCase("DUP")) || ("DM".equalsIgnoreCase(especie)))
		{
			return "01";
		}
		if ((especie.equalsIgnoreCase("NOTA PROMISSÓRIA")) || (especie.equalsIgnoreCase("NOTA PROMISSORIA")) || ("NP".equalsIgnoreCase(especie)))
		{
			return "02";
		}
		if ((especie.equalsIgnoreCase("APÓLICE / NOTA DE SEGURO")) || (especie.equalsIgnoreCase("APÓLICE")) || (especie.equalsIgnoreCase("APOLICE")) || (especie.equalsIgnoreCase("NOTA DE SEGURO")) || ("NS".equalsIgnoreCase(especie)))
		{
			return "08";
		}
		if ("CC".equalsIgnoreCase(especie))
		{
			return "31";
		}
		if ((especie.equalsIgnoreCase("RECIBO")) || (especie.equalsIgnoreCase("REC")))
		{
			return "05";
		}
		if ((especie.equalsIgnoreCase("DUPLICATA DE SERVIÇO")) || (especie.equalsIgnoreCase("DUPLICATA DE SERVICO")) || (especie.equalsIgnoreCase("DS")))
		{
			return "12";
		}
		if ((especie.equalsIgnoreCase("LETRA DE CAMBIO")) || (especie.equalsIgnoreCase("LETRA DE CÂMBIO")))
		{
			return "04";
		}
		if ("Cheque".equalsIgnoreCase(especie))
		{
			return "03";
		}

		especie = StrUtils.somenteNumeros(especie);
		if (especie.length() == 2)
		{
			return especie;
		}
		if (especie.length() == 1)
		{
			return "0" + especie;
		}
		return "99";
	}

	protected String getDescBanco()
	{
		return "BANCO ABC BRASIL";
	}

	protected String getCodBanco()
	{
		return "246";
	}

	protected void addHeaderFields(Map<String, Object> dadosCedente)
			throws L2Exception
	{
		super.addHeaderFields(dadosCedente);
		setPosition(20, 26, "");
		// BENEFICIARIO_CODIGO is used whenever present, even if empty; otherwise CONVENIO_NUMERO
		// is used. The result is given width 20 with "0" by concatLeft.
		this.codigoEmpresa = StrUtils.concatLeft(getString(dadosCedente, new String[] {"BENEFICIARIO_CODIGO", "CONVENIO_NUMERO"}), 20, "0");
		setPosition(27, 46, this.codigoEmpresa);
	}

	protected void addDetailsFields(Map<String, Object> dadosBoleto)
			throws Exception
	{
		super.addDetailsFields(dadosBoleto);

		String pagadorDocumento = StrUtils.somenteNumeros(getString(dadosBoleto, "PAGADOR_DOCUMENTO"));
		// The type code is 02 for a document with more than 11 digits, 01 for a shorter one and 1
		// for a null one.
		setPosition(2, 3, pagadorDocumento == null ? "1" : pagadorDocumento.length() > 11 ? "02" : "01");
		setPosition(4, 17, StrUtils.concatLeft(pagadorDocumento, 14, "0"));
		setPosition(18, 37, this.codigoEmpresa);
		setPosition(38, 62, dadosBoleto, "DOCUMENTO_NUMERO");
		String nossoNumero = StrUtils.concatLeft(getString(dadosBoleto, "NOSSO_NUMERO"), 10, "0");
		String nossoNumeroDv = getString(dadosBoleto, "NOSSO_NUMERO_DV");
		if (StrUtils.isNullOrEmpty(nossoNumeroDv))
		{
			// Written back to dadosBoleto, so the caller sees the computed digit after this call.
			nossoNumeroDv = calcNossoNumeroDv(dadosBoleto);
			dadosBoleto.put("NOSSO_NUMERO_DV", nossoNumeroDv);
		}
		setPosition(63, 72, nossoNumero);
		setPosition(73, 73, nossoNumeroDv);
		setPosition(74, 86, "");
		setPosition(87, 89, "");
		Double multaPercentual = getDouble(dadosBoleto, "MULTA_ATRASO_PERCENTUAL", ZERO);
		Double multaValor = getDouble(dadosBoleto, "MULTA_ATRASO_VALOR", ZERO);

		// A fixed fine takes priority over a percentage. With MULTA_ATRASO_VALOR 5.0 and
		// MULTA_ATRASO_PERCENTUAL 2.0, column 90 gets 1 and columns 91-103 get 5.0. A percentage
		// alone gives code 2, and if neither is positive all three ranges get zeros.
		if (multaValor.doubleValue() > 0.0D)
		{
			setPosition(90, 90, Long.valueOf(1L));
			setPosition(91, 103, multaValor);
			setPosition(104, 105, Long.valueOf(1L));
		}
		else if (multaPercentual.doubleValue() > 0.0D)
		{
			setPosition(90, 90, Long.valueOf(2L));
			setPosition(91, 103, multaPercentual);
			setPosition(104, 105, Long.valueOf(1L));
		}
		else
		{
			setPosition(90, 90, Long.valueOf(0L));
			setPosition(91, 103, Long.valueOf(0L));
			setPosition(104, 105, Long.valueOf(0L));
		}
		setPosition(106, 107, "");
		setPosition(108, 108, dadosBoleto, "CARTEIRA", FORMATO_INTEIRO);
		setPosition(109, 110, getOperacao(dadosBoleto));
		// DOCUMENTO_NUMERO is written again here, in addition to columns 38-62.
		setPosition(111, 120, dadosBoleto, "DOCUMENTO_NUMERO");
		setPosition(121, 126, getDate(dadosBoleto, "DATA_VENCIMENTO"));
		setPosition(127, 139, getDouble(dadosBoleto, "VALOR_BOLETO"));
		setPosition(140, 142, getCodBanco());
		setPosition(143, 146, Long.valueOf(0L));
		setPosition(147, 147, Long.valueOf(0L));
		setPosition(148, 149, getEspecieCodigo(getString(dadosBoleto, "DOCUMENTO_ESPECIE")));
		setPosition(150, 150, getBoolean(dadosBoleto, "DOCUMENTO_ACEITE") ? "A" : "N");
		setPosition(151, 156, getDate(dadosBoleto, "DATA_PROCESSAMENTO"));
		setPosition(157, 158, Integer.valueOf(getInt(dadosBoleto, "INSTRUCAO_COBRANCA1")));
		setPosition(159, 160, Integer.valueOf(getInt(dadosBoleto, "INSTRUCAO_COBRANCA2")));
		setPosition(161, 173, getDouble(dadosBoleto, "JUROS_VALOR_DIARIO", ZERO));
		setPosition(174, 179, getDate(dadosBoleto, "DESCONTO_DATA_LIMITE"));
		setPosition(180, 192, getDouble(dadosBoleto, "DESCONTO_VALOR", ZERO));
		setPosition(193, 205, Long.valueOf(0L));
		setPosition(206, 218, getDouble(dadosBoleto, "ABATIMENTO_VALOR", ZERO));

		String pagadorNome = getString(dadosBoleto, "PAGADOR_NOME");
		String pagadorLogradouro = getString(dadosBoleto, "PAGADOR_LOGRADOURO");
		String pagadorNumero = getString(dadosBoleto, "PAGADOR_NUMERO");
		String pagadorBairro = getString(dadosBoleto, "PAGADOR_BAIRRO");
		String pagadorCep = StrUtils.somenteNumeros(getString(dadosBoleto, "PAGADOR_CEP"));
		String pagadorMunicipio = getString(dadosBoleto, "PAGADOR_MUNICIPIO");
		String pagadorUf = getString(dadosBoleto, "PAGADOR_UF");

		String pagadorEndereco = getString(dadosBoleto, "PAGADOR_ENDERECO");
		// A PAGADOR_ENDERECO value is used when present. Otherwise street and number are joined
		// with a comma, so Rua A and 10 give "Rua A,10".
		if (StrUtils.isNullOrEmpty(pagadorEndereco))
		{
			pagadorEndereco = pagadorLogradouro + "," + pagadorNumero;
		}
		// Same type rule as columns 2-3, except that a null document gives 01 here.
		setPosition(219, 220, pagadorDocumento == null ? "01" : pagadorDocumento.length() > 11 ? "02" : "01");
		setPosition(221, 234, StrUtils.concatLeft(pagadorDocumento, 14, "0"));
		setPosition(235, 264, pagadorNome);
		setPosition(265, 274, "");
		setPosition(275, 314, pagadorEndereco);
		setPosition(315, 326, pagadorBairro);
		setPosition(327, 334, pagadorCep);
		setPosition(335, 349, pagadorMunicipio);
		setPosition(350, 351, pagadorUf);
		setPosition(352, 381, getString(dadosBoleto, "AVALISTA_NOME"));
		setPosition(382, 385, "");
		setPosition(386, 391, "");
		setPosition(392, 393, Integer.valueOf(getInt(dadosBoleto, "PROTESTO_DIAS_CORRIDOS")));
		setPosition(394, 394, Long.valueOf(0L));
	}

	/**
	 * An explicit OCORRENCIA wins and is parsed as an int, so "02" gives 2 and non-numeric text
	 * throws NumberFormatException. Otherwise a true ALTERACAO or ALTERADO gives 6, and anything
	 * else gives 1.
	 */
	private int getOperacao(Map<String, Object> dadosBoleto)
			throws L2Exception
	{
		boolean alteracao = (getBoolean(dadosBoleto, "ALTERACAO")) || (getBoolean(dadosBoleto, "ALTERADO"));

		String ocorrencia = getString(dadosBoleto, "OCORRENCIA");
		if (!StrUtils.isNullOrEmpty(ocorrencia))
		{
			return Integer.parseInt(ocorrencia);
		}

		if (alteracao)
		{
			return 6;
		}

		return 1;
	}

	public Map<String, Object> getBoleto(Map<String, Object> ctx, String row)
	{
		// Null from the parent means the row is not a detail row, and it is passed straight back.
		Map detalhe = super.getBoleto(ctx, row);
		if (detalhe == null)
		{
			return null;
		}
		detalhe.put("CARTEIRA", getItem(row, 108, 108));
		// Columns 63-73 hold the 10-character number and its check digit together, matching where
		// addDetailsFields writes them.
		detalhe.put("NOSSO_NUMERO", getItem(row, 63, 73));
		detalhe.put("NOSSO_NUMERO_COMPLETO", getItem(row, 63, 73));
		// Replaces the parent's amounts with Double.parseDouble of the raw columns divided by 100,
		// so 0000000012345 gives 123.45. Unlike getMoeda, a blank field throws
		// NumberFormatException instead of giving 0.
		detalhe.put("VALOR_BOLETO", Double.parseDouble(getItem(row, 153, 165)) / 100.0D);
		detalhe.put("VALOR_RECEBIDO", Double.parseDouble(getItem(row, 254, 266)) / 100.0D);
		// The parent stores columns 267-279 as VALOR_JUROS; here they are also stored as
		// VALOR_ACRESCIMOS.
		detalhe.put("VALOR_ACRESCIMOS", Double.parseDouble(getItem(row, 267, 279)) / 100.0D);
		return detalhe;
	}

	public Map<String, Object> getResumo(String row)
	{
		Map resumo = super.getResumo(row);
		// The beneficiary code is read from header columns 18-37.
		resumo.put("BENEFICIARIO_CODIGO", getItem(row, 18, 37));
		return resumo;
	}

	protected void addCustomFooter()
	{
		super.addCustomFooter();
		// After the parent's footer fields are set, columns 2-394 are set blank.
		setPosition(2, 394, "");
	}
}
