/*
 * Builds and reads Sicredi (bank 748) CNAB 400 files on top of CNAB400Posicao, placing values in
 * fixed columns with setPosition. addHeaderFields keeps the agreement number in codBeneficiario,
 * which addCustomFooter writes again, so the header must be built before the footer.
 * addDetailsFields turns one charge map into a detail record, with getEspecieCodigo and
 * getInstruncao supplying single-letter and numeric codes. getBoleto and getResumo add Sicredi
 * columns to the maps parsed by the base class from return lines.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class CNAB400Sicredi extends CNAB400Posicao {
	/**
	 * SimpleDateFormat is not thread-safe, and this instance is static and shared across objects,
	 * so every use is synchronized on it.
	 */
	private static final SimpleDateFormat AAAAMMDD = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Filled from CONVENIO_NUMERO in the header and reused in trailer columns 6-10.
	 */
	private long codBeneficiario;

	public CNAB400Sicredi() throws L2Exception {
		super();
	}

	// Dados Cobranca
	private static String getEspecieCodigo(String especie) {
		// Converts the shared numeric species code into Sicredi's letter code. For example, "01"
		// gives "A". Both "06" and "12" give "J", and "99" or any unmapped code gives "K".
		String codigo = EspecieDocumentoUtil.getCodigo(especie);
		if ("99".equals(codigo))
			return "K";
		else if ("01".equals(codigo))
			return "A";
		else if ("02".equals(codigo))
			return "C";
		else if ("03".equals(codigo))
			return "E";
		else if ("05".equals(codigo))
			return "G";
		else if ("06".equals(codigo))
			return "J";
		else if ("07".equals(codigo))
			return "H";
		else if ("12".equalsIgnoreCase(codigo))
			return "J";
		else
			return "K";
	}

	protected String getDescBanco() {
		return "SICREDI";
	}

	protected String getCodBanco() {
		return "748";
	}

	@Override
	protected void addHeaderFields(Map<String, Object> remessa) throws L2Exception {
		super.addHeaderFields(remessa);

		setPosition(20, 26, "");

		// longValue keeps the agreement number as a long, which is the type the numeric
		// setPosition overload takes. That overload is used here and again in the footer.
		codBeneficiario = getBigInt(remessa, "CONVENIO_NUMERO").longValue();
		setPosition(27, 31, codBeneficiario);

		setPosition(32, 45, remessa, "BENEFICIARIO_DOCUMENTO", FORMATO_INTEIRO); // CNPJ Beneficiário

		setPosition(46, 76, "");

		Date dataGeracao = getDate(remessa, "ARQUIVO_DATA_GERACAO");
		// A missing generation date falls back to the current moment, formatted as yyyyMMdd in
		// columns 95-102.
		if (dataGeracao == null)
			dataGeracao = new Date();
		String dataGeracaoTexto;
		synchronized (AAAAMMDD) {
			dataGeracaoTexto = AAAAMMDD.format(dataGeracao);
		}
		setPosition(95, 102, dataGeracaoTexto);
		setPosition(111, 117, getInt(remessa, "ARQUIVO_NUM_SEQUENCIAL"));

		setPosition(391, 394, "2.00"); // versão
	}

	@Override
	protected void addDetailsFields(Map<String, Object> cobranca) throws Exception {
		super.addDetailsFields(cobranca);

		String nossoNumero = StrUtils.concatLeft(getString(cobranca, "NOSSO_NUMERO"), 8, "0");
		String nossoNumeroDv = getString(cobranca, "NOSSO_NUMERO_DV");
		// The DV is computed with calcNossoNumeroDv only when the caller leaves NOSSO_NUMERO_DV
		// blank. The number itself is always widened to 8 characters first.
		if (StrUtils.isNullOrEmpty(nossoNumeroDv))
			nossoNumeroDv = calcNossoNumeroDv(cobranca);
		String documentoNumero = getString(cobranca, "DOCUMENTO_NUMERO");
		Date dataVencimento = getDate(cobranca, "DATA_VENCIMENTO");
		Double valorBoleto = getDouble(cobranca, "VALOR_BOLETO");
		Date dataProcessamento = getDate(cobranca, "DATA_PROCESSAMENTO");

		getInt(cobranca, "INSTRUCAO_COBRANCA1");
		int instrucao2 = getInt(cobranca, "INSTRUCAO_COBRANCA2");

		Date dataLimiteDesconto = getDate(cobranca, "DESCONTO_DATA_LIMITE");

		String pagadorDocumento = StrUtils.somenteNumeros(getString(cobranca, "PAGADOR_DOCUMENTO"));
		String pagadorNome = getString(cobranca, "PAGADOR_NOME");
		String pagadorLogradouro = getString(cobranca, "PAGADOR_LOGRADOURO");
		String pagadorNumero = getString(cobranca, "PAGADOR_NUMERO");
		String pagadorBairro = getString(cobranca, "PAGADOR_BAIRRO");
		String pagadorCep = StrUtils.somenteNumeros(getString(cobranca, "PAGADOR_CEP"));

		String pagadorEndereco = getString(cobranca, "PAGADOR_ENDERECO");
		// Without PAGADOR_ENDERECO, the address is joined from its parts. For example, "Rua A",
		// "10" and "Centro" become "Rua A,10, Centro".
		if (StrUtils.isNullOrEmpty(pagadorEndereco))
			pagadorEndereco = pagadorLogradouro + "," + pagadorNumero + ", " + pagadorBairro;

		boolean alterado = getBoolean(cobranca, "ALTERACAO") || getBoolean(cobranca, "ALTERADO"); // alteração de
																									// vencimento
		String ocorrencia = StrUtils.isNullOrEmpty(getString(cobranca, "OCORRENCIA"))
				? (alterado ? "06" : "01")
				: null;

		Date dataInstrucao = getDate(cobranca, "DATA_INSTRUCAO");

		getDouble(cobranca, "MULTA_ATRASO_PERCENTUAL", ZERO);
		getDouble(cobranca, "MULTA_ATRASO_VALOR", ZERO);
		// Any positive PARCELA_TOTAL switches the portfolio code at column 4 from "A" to "B".
		boolean temParcelas = getInt(cobranca, "PARCELA_TOTAL") > 0;

		String codigoCartorio = "00000";
		String numeroCartorio = "00000";

		setPosition(2, 2, "A"); // Código do Registro de Transação
		setPosition(3, 3, "A"); // Tipo Cobrança
		setPosition(4, 4, temParcelas ? "B" : "A"); // Código da Carteira
		setPosition(5, 5, " ");
		setPosition(6, 6, " "); // filler
		setPosition(7, 16, ""); // Código Beneficiário
		setPosition(17, 17, "A"); // Tipo de Documento A-Tradicional
		Double descontoValor = getDouble(cobranca, "DESCONTO_VALOR", ZERO);
		Double abatimentoValor = getDouble(cobranca, "ABATIMENTO_VALOR", ZERO);
		setPosition(18, 18, "A"); // Identificação da Emissão do Bloqueto

		Double jurosValorDiario = getDouble(cobranca, "JUROS_VALOR_DIARIO", ZERO);

		setPosition(19, 19, "A"); // Identificação da Distribuição(B-Distribuição pelo Cooperado)*
		setPosition(20, 47, ""); // Brancos

		setPosition(48, 55, nossoNumero);
		setPosition(56, 56, nossoNumeroDv);

		setPosition(57, 62, ""); // Brancos

		// A missing instruction date is zero-filled. A present date is written as yyyyMMdd.
		if (dataInstrucao == null)
			setPosition(63, 70, 0L); // Data Instrução
		else
			setPosition(63, 70, DateUtils.format(dataInstrucao, "yyyyMMdd"));

		setPosition(71, 71, ""); // Brancos

		setPosition(72, 72, "N"); // Aceite N-Não, A-Aceito

		setPosition(73, 73, ""); // Brancos

		setPosition(74, 74, "B"); // Modalidade

		setPosition(75, 76, cobranca, "PARCELA");
		setPosition(77, 78, cobranca, "PARCELA_TOTAL");

		setPosition(79, 82, ""); // Data para o Juros

		setPosition(83, 92, cobranca, "DESCONTO_VALOR_DIARIO", FORMATO_INTEIRO); // Desconto por dia

		setPosition(93, 96, cobranca, "MULTA_ATRASO_PERCENTUAL", FORMATO_INTEIRO); // Percentual da Multa

		setPosition(97, 108, "");

		// Columns 109-110 take the occurrence code chosen by getInstruncao.
		setPosition(109, 110, getInstruncao(cobranca));
		setPosition(111, 120, documentoNumero); // Seu Número
		setPosition(121, 126, dataVencimento); // Data Vencimento
		setPosition(127, 139, valorBoleto); // Valor do título

		setPosition(140, 141, ""); // Brancos
		setPosition(142, 148, ""); // Código Natureza Operação

		setPosition(149, 149, getEspecieCodigo(getString(cobranca, "DOCUMENTO_ESPECIE")));
		setPosition(150, 150, getBoolean(cobranca, "DOCUMENTO_ACEITE") ? "S" : "N"); // Indicador de Aceite

		setPosition(151, 156, DateUtils.format(dataProcessamento, "ddMMyy")); // data de emissão

		getInt(cobranca, "PROTESTO_DIAS_CORRIDOS");

		setPosition(157, 158, instrucao2);
		setPosition(159, 160, cobranca, "PROTESTO_DIAS_CORRIDOS");
		setPosition(161, 173, jurosValorDiario); // juro p/ dia de atraso
		setPosition(174, 179, dataLimiteDesconto); // data limite p/ desconto
		setPosition(180, 192, descontoValor); // desconto

		Integer negativarDiasUteis = getInt(cobranca, "NEGATIVAR_DIAS_UTEIS");
		// A positive day count writes code 6 at 193-194 and the day count at 195-196. A count of 0
		// writes 0 in both.
		setPosition(193, 194, negativarDiasUteis.intValue() > 0 ? 6L : 0L);
		setPosition(195, 196, negativarDiasUteis.intValue());
		setPosition(197, 205, 0L); // Valor do Imposto sobre Operações Financeiras

		setPosition(206, 218, abatimentoValor); // valor do abatimento
		// More than 11 digits is written as CNPJ ("2"), and otherwise as CPF ("1"). Column 220
		// after it is zero.
		setPosition(219, 219, pagadorDocumento == null ? "1" : (pagadorDocumento.length() > 11 ? "2" : "1")); // Tipo
																												// Inscrição
		setPosition(220, 220, 0L);

		setPosition(221, 234, pagadorDocumento == null ? "" : StrUtils.concatLeft(pagadorDocumento, 14, "0")); // Número
																												// Inscrição
		setPosition(235, 274, pagadorNome); // Nome pagador
		setPosition(275, 314, pagadorEndereco); // Endereço pagador
		setPosition(315, 319, codigoCartorio);
		setPosition(320, 325, 0L);
		setPosition(326, 326, ""); // Brancos
		setPosition(327, 334, pagadorCep); // CEP pagador
		setPosition(335, 339, numeroCartorio);
		setPosition(340, 353, 0L);
		setPosition(354, 394, ""); // Brancos

	}

	/**
	 * BAIXAR takes priority and gives 2. With no OCORRENCIA, the result is 6 when ALTERACAO or
	 * ALTERADO is set, and 1 otherwise. A given OCORRENCIA is parsed as an int, so non-numeric
	 * text throws NumberFormatException.
	 */
	private long getInstruncao(Map<String, Object> cobranca) throws L2Exception {
		if (getBoolean(cobranca, "BAIXAR"))
			return 2L;
		boolean alterado = getBoolean(cobranca, "ALTERACAO") || getBoolean(cobranca, "ALTERADO"); // alteração de
																									// vencimento
		String ocorrencia = getString(cobranca, "OCORRENCIA");
		if (StrUtils.isNullOrEmpty(ocorrencia))
			return alterado ? 6L : 1L;
		return Integer.parseInt(ocorrencia);
	}

	// ///////////////////////////////////////
	// RETORNO
	// ///////////////////////////////////////

	public Map<String, Object> getBoleto(Map<String, Object> boleto, String linha) {
		// Returns null when the base class rejects the line. Otherwise it adds portfolio, agency,
		// account and nosso número columns.
		Map<String, Object> item = super.getBoleto(boleto, linha);
		if (item == null)
			return null;

		item.put("CARTEIRA", getItem(linha, 108, 108));
		item.put("AGENCIA_NUMERO", getItem(linha, 26, 29));
		item.put("AGENCIA_DV", getItem(linha, 30, 30));
		item.put("CONTA_CORRENTE_NUMERO", getItem(linha, 31, 36));
		item.put("CONTA_CORRENTE_DV", getItem(linha, 37, 37));
		item.put("NOSSO_NUMERO", getItem(linha, 71, 81));
		item.put("NOSSO_NUMERO_DV", getItem(linha, 82, 82));
		// The full value spans 71-82, so it is the 11-digit number followed by its DV from column
		// 82.
		item.put("NOSSO_NUMERO_COMPLETO", getItem(linha, 71, 82));
		return item;
	}

	public Map<String, Object> getResumo(String linha) {
		Map<String, Object> resumo = super.getResumo(linha);
		if (resumo == null)
			return null;
		// Reads the 20-character beneficiary code from columns 27-46 of the header line.
		resumo.put("BENEFICIARIO_CODIGO", getItem(linha, 27, 46));
		return resumo;
	}

	protected void addCustomFooter() {
		super.addCustomFooter();
		// The trailer carries 1 at column 2, then bank code 748 and the agreement number kept from
		// the header. The rest is blank up to column 394.
		setPosition(2, 2, 1L);
		setPosition(3, 5, "748");
		setPosition(6, 10, codBeneficiario);
		setPosition(11, 394, "");
	}

}
