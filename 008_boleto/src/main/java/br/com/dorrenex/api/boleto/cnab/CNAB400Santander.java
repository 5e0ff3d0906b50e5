/*
 * Builds and reads Santander (bank 033) CNAB 400 files on top of CNAB400Posicao, writing each
 * value into a fixed column range with setPosition. addHeaderFields stores the beneficiary code in
 * a field, and addDetailsFields writes that code into every detail record, so the header must be
 * built before any detail. addDetailsFields reads one charge map, checks the required items, fills
 * in defaults and derived codes, and then writes the columns. getResumo and getBoleto read the
 * bank's return lines and add Santander-specific columns to the maps the base class builds.
 * addCustomFooter fills the trailer with zeros.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.boleto.bancos.Santander;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class CNAB400Santander extends CNAB400Posicao {
	/**
	 * Set by addHeaderFields and read by addDetailsFields for columns 18-37 of each detail. It
	 * stays null until a header has been written.
	 */
	private String beneficiarioCodigo;

	public CNAB400Santander() throws L2Exception {
		super();
	}

	protected String getDescBanco() {
		return "SANTANDER";
	}

	protected String getCodBanco() {
		return "033";
	}

	@Override
	protected void addHeaderFields(Map<String, Object> dadosCedente) throws L2Exception {
		super.addHeaderFields(dadosCedente);

		beneficiarioCodigo = getString(dadosCedente, "BENEFICIARIO_CODIGO");

		setPosition(27, 46, dadosCedente, "BENEFICIARIO_CODIGO", FORMATO_TEXTO); // CÓDIGO BENEFICIÁRIO CNAB
		setPosition(101, 116, 0L);
		setPosition(392, 394, 0L);
	}

	protected void addDetailsFields(Map<String, Object> cobranca) throws Exception {
		super.addDetailsFields(cobranca);

		// If account plus DV is 10 characters, such as "1234567890", the complement becomes "90"
		// and the account becomes "123456789". Any other length leaves the complement empty, so
		// columns 383-385 stay blank.
		String conta = getConta() + getContaDV();
		String contaComplemento = "";
		if (conta.length() == 10) {
			contaComplemento = conta.substring(8);
			conta = conta.substring(0, 9);
		}

		String documentoDescricao = getString(cobranca, "DOCUMENTO_DESCRICAO");
		// The description is required because it fills both the participant control number (38-62)
		// and the document number (111-120).
		if (StrUtils.isNullOrEmpty(documentoDescricao))
			throw new L2Exception("O item 'DOCUMENTO_DESCRICAO' não foi informado.");

		String carteira = getString(cobranca, "CARTEIRA_CODIGO");
		// When no portfolio is given, it defaults to "5". That value also decides, at the end of
		// the method, whether the agency is written at 143-147.
		if (StrUtils.isNullOrEmpty(carteira))
			carteira = "5";

		String nossoNumero = getString(cobranca, "NOSSO_NUMERO");
		// An 8-character nosso número is taken as already carrying its DV. Otherwise, for example
		// "123", the number goes through concatLeft to width 7 and the DV is appended, giving 8
		// characters.
		if (nossoNumero.length() != 8) {
			String nossoNumeroDv = getString(cobranca, "NOSSO_NUMERO_DV");
			if (StrUtils.isNullOrEmpty(nossoNumeroDv))
				nossoNumeroDv = Santander.getNossoNumeroDv(nossoNumero);
			nossoNumero = StrUtils.concatLeft(nossoNumero, 7, "0") + nossoNumeroDv;
		}

		Date dataProcessamento = getDate(cobranca, "DATA_PROCESSAMENTO");

		int instrucao1 = getInt(cobranca, "INSTRUCAO_COBRANCA1");
		int instrucao2 = getInt(cobranca, "INSTRUCAO_COBRANCA2");

		// Missing money values default to 0.0 here, so the numeric comparisons and the amount
		// columns below never see null.
		Double juros = getDouble(cobranca, "JUROS_VALOR_DIARIO", 0.0);
		Date dataLimiteDesconto = getDate(cobranca, "DESCONTO_DATA_LIMITE");
		Double desconto = getDouble(cobranca, "DESCONTO_VALOR", 0.0);
		Double abatimento = getDouble(cobranca, "ABATIMENTO_VALOR", 0.0);

		String pagadorDocumento = StrUtils.somenteNumeros(getString(cobranca, "PAGADOR_DOCUMENTO"));
		// The input is reduced to digits first, so a document made only of punctuation also fails
		// here.
		if (StrUtils.isNullOrEmpty(pagadorDocumento))
			throw new L2Exception("O item 'PAGADOR_DOCUMENTO' deve ser informado com o CPF ou CNPJ do pagador.");
		String pagadorNome = getString(cobranca, "PAGADOR_NOME");
		String pagadorLogradouro = getString(cobranca, "PAGADOR_LOGRADOURO");
		String pagadorBairro = getString(cobranca, "PAGADOR_BAIRRO");
		String pagadorCep = StrUtils.somenteNumeros(getString(cobranca, "PAGADOR_CEP"));
		String avalistaNome = getString(cobranca, "AVALISTA_NOME");

		String aceite = getString(cobranca, "DOCUMENTO_ACEITE");
		String aceiteCodigo;
		// The accept flag defaults to "S". Any value that is given is upper-cased and written to
		// column 150 as it is.
		if (StrUtils.isNullOrEmpty(aceite))
			aceiteCodigo = "S";
		else
			aceiteCodigo = aceite.toUpperCase();

		String operacao = getString(cobranca, "OPERACAO");
		// Blank or INCLUSAO maps to "01" and EXCLUSAO maps to "02". Any other text is written to
		// columns 109-110 unchanged.
		if (StrUtils.isNullOrEmpty(operacao) || "INCLUSAO".equalsIgnoreCase(operacao))
			operacao = "01";
		else if ("EXCLUSAO".equalsIgnoreCase(operacao))
			operacao = "02";

		setPosition(18, 37, beneficiarioCodigo); // Código no Arquivo/Código da Empresa
		setPosition(38, 62, documentoDescricao); // Nº Controle do Participante
		setPosition(63, 70, StrUtils.concatLeft(nossoNumero, 8, "0")); // Nosso número
		setPosition(71, 76, "000000");
		setPosition(77, 77, " "); // Cód. de Desconto de 1ª data
		// Multa ou Info. Sobre Mensagem
		Double multaPercentual = cobranca.containsKey("MULTA_ATRASO_PERCENTUAL")
				? getDouble(cobranca, "MULTA_ATRASO_PERCENTUAL")
				: getDouble(cobranca, "MULTA_PERCENTUAL");
		String valorPercent = getValorPercent(multaPercentual == null ? 0d : multaPercentual);
		// A zero rate formats as "0000", which gives flag "0". Any other rate, such as 2.5
		// formatted as "0250", gives flag "4" with the rate in columns 79-82.
		setPosition(78, 78, valorPercent.equals("0000") ? "0" : "4");
		setPosition(79, 82, valorPercent);
		setPosition(83, 84, "00");
		setPosition(85, 97, "0000000000000"); // Nosso Número Complemento
		setPosition(98, 101, ""); // brancos
		setPosition(102, 107, 0L);
		setPosition(108, 108, carteira); // carteira
		setPosition(109, 110, operacao); // operação
		setPosition(111, 120, documentoDescricao); // número do documento
		setPosition(148, 149, getEspecieDocumento(getString(cobranca, "DOCUMENTO_ESPECIE"))); // espécie de documento
		setPosition(150, 150, aceiteCodigo); // aceite

		setPosition(151, 156, dataProcessamento);
		// Non-positive instruction codes are written as the literal "00" instead of passing
		// through the numeric setter.
		if (instrucao1 > 0)
			setPosition(157, 158, instrucao1); // instrução 1
		else
			setPosition(157, 158, "00"); // instrução 1
		if (instrucao2 > 0)
			setPosition(159, 160, instrucao2); // instrução 2
		else
			setPosition(159, 160, "00");
		setPosition(161, 173, juros); // Juros p/ dia de Atraso
		// The discount date is written only when there is a discount. Otherwise the six date
		// columns are zero-filled.
		if (desconto > 0)
			setPosition(174, 179, dataLimiteDesconto); // Data limite para Desconto
		else
			setPosition(174, 179, "000000"); // Data limite para Desconto
		setPosition(180, 192, desconto); // valor do desconto
		setPosition(193, 205, 0L); // Valor do IOF
		setPosition(206, 218, abatimento); // Valor do Abatimento
		// More than 11 digits means CNPJ ("02"). An 11-digit CPF such as "12345678901" gives "01".
		setPosition(219, 220, pagadorDocumento == null ? "01" : (pagadorDocumento.length() > 11 ? "02" : "01")); // Tipo
																													// de
																													// Inscrição
		setPosition(221, 234, StrUtils.concatLeft(pagadorDocumento, 14, "0")); // CPF/CNPJ
		setPosition(235, 274, pagadorNome); // Nome sacado
		setPosition(275, 314, pagadorLogradouro); // Logradouro sacado
		setPosition(315, 326, pagadorBairro); // Bairro Sacado
		setPosition(327, 334, pagadorCep); // CEP sacado
		setPosition(335, 349, cobranca, "PAGADOR_MUNICIPIO", FORMATO_TEXTO); // Cidade
		setPosition(350, 351, cobranca, "PAGADOR_UF", FORMATO_TEXTO); // UF
		setPosition(352, 381, avalistaNome);
		setPosition(382, 382, " ");
		setPosition(383, 383, contaComplemento.length() == 2 ? "I" : " ");
		setPosition(384, 385, contaComplemento);
		int diasProtesto = getInt(cobranca, "DIAS_PROTESTO");
		if (diasProtesto > 0)
			setPosition(392, 393, diasProtesto); // dias para protesto
		else
			setPosition(392, 393, "00"); // dias para protesto
		setPosition(394, 394, " "); // Branco

		if (conta.length() == 10) {
			setPosition(383, 383, "I");
			setPosition(384, 385, conta.substring(8, 10));
		}

		// Only portfolio "5", which is also the default, gets the integer AGENCIA value at
		// 143-147.
		if ("5".equals(carteira))
			setPosition(143, 147, cobranca, "AGENCIA", FORMATO_INTEIRO);
	}

	/**
	 * Matches case-insensitively, accepting accented and unaccented spellings and abbreviations.
	 * For example, "dm" returns "01", and any unlisted species returns "00".
	 */
	private String getEspecieDocumento(String especie) {
		if (especie.equalsIgnoreCase("DUPLICATA") || especie.equalsIgnoreCase("DUP") || especie.equalsIgnoreCase("DM"))
			return "01";
		else if (especie.equalsIgnoreCase("NOTA PROMISSÓRIA") || especie.equalsIgnoreCase("NOTA PROMISSORIA"))
			return "02";
		else if (especie.equalsIgnoreCase("APÓLICE / NOTA DE SEGURO") || especie.equalsIgnoreCase("APÓLICE")
				|| especie.equalsIgnoreCase("APOLICE") || especie.equalsIgnoreCase("NOTA DE SEGURO"))
			return "03";
		else if (especie.equalsIgnoreCase("RECIBO") || especie.equalsIgnoreCase("REC"))
			return "05";
		else if (especie.equalsIgnoreCase("DUPLICATA DE SERVIÇO") || especie.equalsIgnoreCase("DUPLICATA DE SERVICO")
				|| especie.equalsIgnoreCase("DS"))
			return "06";
		else if (especie.equalsIgnoreCase("LETRA DE CAMBIO") || especie.equalsIgnoreCase("LETRA DE CÂMBIO")
				|| especie.equalsIgnoreCase("LC"))
			return "07";
		else
			return "00";
	}

	@Override
	public Map<String, Object> getResumo(String linha) {
		Map<String, Object> resumo = super.getResumo(linha);
		if (resumo == null)
			return null;

		resumo.put("AGENCIA_NUMERO", getItem(linha, 27, 30));

		resumo.put("CONTA_CORRENTE_NUMERO", getItem(linha, 33, 37));
		resumo.put("CONTA_CORRENTE_DV", getItem(linha, 38, 38));

		resumo.put("ARQUIVO_NUM_SEQUENCIAL", getItem(linha, 109, 113));

		return resumo;
	}

	/**
	 * Adds Santander return columns to the base map. Nosso número is split into seven digits at
	 * 63-69 and the DV at 70, and the credit date is parsed as ddMMyy.
	 */
	public Map<String, Object> getBoleto(Map<String, Object> boletoAnterior, String linha) {
		Map<String, Object> boleto = super.getBoleto(boletoAnterior, linha);
		if (boleto == null)
			return null;

		boleto.put("BENEFICIARIO_DOC", getItem(linha, 4, 17));
		boleto.put("BENEFICIARIO_DOCUMENTO", getItem(linha, 4, 17));

		boleto.put("CONTA_CORRENTE_NUMERO", getItem(linha, 24, 28));
		boleto.put("CONTA_CORRENTE_DV", getItem(linha, 29, 29));

		boleto.put("NOSSO_NUMERO", getItem(linha, 63, 69));
		boleto.put("NOSSO_NUMERO_DV", getItem(linha, 70, 70));

		boleto.put("DOCUMENTO_NUMERO", getString(linha, 117, 126));
		boleto.put("CARTEIRA", getItem(linha, 108, 108));
		boleto.put("OCORRENCIA", getItem(linha, 109, 110));
		boleto.put("TIPO_ESPECIE", getItem(linha, 174, 175));
		boleto.put("DATA_CREDITO", DateUtils.toDate(getItem(linha, 296, 301), "ddMMyy"));

		boleto.put("PAGADOR_NOME", getString(linha, 302, 337));
		boleto.put("VALOR_LANCAMENTO", getMoeda(linha, 367, 379));

		return boleto;
	}

	@Override
	protected String extractContaCorrenteNum(Map<String, Object> dadosCedente) throws L2Exception {
		// The account number is taken straight from CONTA_CORRENTE_NUMERO, keeping only its
		// digits.
		return StrUtils.somenteNumeros(String.valueOf(dadosCedente.get("CONTA_CORRENTE_NUMERO")));
	}

	// /////////////////////////////////////////////////////////////////////
	// Valor Percentual
	// /////////////////////////////////////////////////////////////////////
	private static final DecimalFormat VALOR_PERCENT4 = (DecimalFormat) NumberFormat.getInstance();

	/**
	 * Locale.US makes the decimal separator '.', so removing it yields four digits: 2.5 becomes
	 * "02.50" and then "0250". The static formatter is shared, so its symbols and pattern are set
	 * and used inside one synchronized block.
	 */
	protected static String getValorPercent(Double valor) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		synchronized (VALOR_PERCENT4) {
			VALOR_PERCENT4.setDecimalFormatSymbols(symbols);
			VALOR_PERCENT4.applyPattern("00.00");
			return VALOR_PERCENT4.format(valor).replace(".", "");
		}
	}

	protected void addCustomFooter() {
		super.addCustomFooter();
		// Zero-fills the trailer body after whatever the base footer writes in columns 1-20.
		setPosition(21, 395, 0L);
	}
}
