package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.Map;

/**
 * Cnab do Banco Safra
 *
 */
public class CNAB400Safra extends CNAB400Posicao
{

	/**
	 * Built in the header and reused in every detail, so setDadosCedente must run before
	 * addDetalhe.
	 */
	private String identificacaoEmpresa;
	private int arquivoNumSequencial;

	public CNAB400Safra() throws L2Exception
	{
		super();
	}

	@Override
	protected void addHeaderFields(Map<String, Object> dadosCedente) throws L2Exception
	{
		// Positions 27-46 written by the base are overwritten below.
		super.addHeaderFields(dadosCedente);

		// 5 + 8 digits plus the DV fill 27-40 when the DV has one character: agency "123", account
		// "4567" and DV "8" give "00123000045678".
		this.identificacaoEmpresa = StrUtils.concatLeft(getAgencia(), 5, "0") + StrUtils.concatLeft(getConta(), 8, "0") + getContaDV();

		setPosition(27, 40, this.identificacaoEmpresa); // Agência e conta corrente
		setPosition(41, 46, ""); // Complemento
		setPosition(392, 394, dadosCedente, "ARQUIVO_NUM_SEQUENCIAL", FORMATO_INTEIRO); // Número sequencial do Arquivo
		// Kept for positions 392-394 of each detail and of the footer.
		this.arquivoNumSequencial = this.getInt(dadosCedente, "ARQUIVO_NUM_SEQUENCIAL");
	}

	@Override
	protected String getDescBanco()
	{
		return "BANCO SAFRA";
	}

	@Override
	protected String getCodBanco()
	{
		return "422";
	}

	/**
	 * Safra's own footer totals at 369-391, kept apart from the base's 8-20 total.
	 */
	private int numTitulos = 0;
	private double vlrTotalTitulos = 0D;

	private static final Double ZERO = new Double(0D);

	@Override
	protected void addDetailsFields(Map<String, Object> dadosBoleto) throws Exception
	{
		// The base writes first. Fields at shared positions are then rewritten here.
		super.addDetailsFields(dadosBoleto);

		String descricaoDocumento = getString(dadosBoleto, "DOCUMENTO_DESCRICAO"); // Instruções
																						// / Informações
																						// adicionais
																						// ao
																						// Pagador
		String carteira = String.valueOf(dadosBoleto.get("CARTEIRA"));
		String nossoNumero = StrUtils.concatLeft(getString(dadosBoleto, "NOSSO_NUMERO"), 9, "0"); // Identificação
																										// nº
																										// do
																										// RP
		String numeroDocumento = getString(dadosBoleto, "DOCUMENTO_NUMERO"); // //
																					// Identificação
																					// do
																					// título
																					// na
																					// empresa
		Date vencimento = getDate(dadosBoleto, "DATA_VENCIMENTO"); // Data de vencimento
		Double valorBoleto = getDouble(dadosBoleto, "VALOR_BOLETO"); // //
																			// Valor
																			// original
																			// do
																			// título

		String docEspecie = EspecieDocumentoUtil.getCodigo(getString(dadosBoleto, "DOCUMENTO_ESPECIE")); // Espécie
																												// de
																												// Documento
		boolean aceite = getBoolean(dadosBoleto, "DOCUMENTO_ACEITE"); // Aceite

		Date dataProcessamento = getDate(dadosBoleto, "DATA_PROCESSAMENTO"); // //
																					// Data
																					// de
																					// emissão

		int instrucao1 = getInt(dadosBoleto, "CODIGO_INSTRUCAO1");

		int instrucao2 = getInt(dadosBoleto, "CODIGO_INSTRUCAO2");

		Double juros = getDouble(dadosBoleto, "JUROS_VALOR_DIARIO", ZERO);

		Date dataLimiteDesconto = getDate(dadosBoleto, "DESCONTO_DATA_LIMITE");
		Double desconto = getDouble(dadosBoleto, "DESCONTO_VALOR", ZERO);

		// VALOR_DESCONTOS is used only when DESCONTO_VALOR is absent or zero.
		if (desconto == null || desconto.doubleValue() == 0D)
		{
			desconto = getDouble(dadosBoleto, "VALOR_DESCONTOS", ZERO);
		}

		Double abatimento = getDouble(dadosBoleto, "ABATIMENTO_VALOR", ZERO);

		String docPagador = StrUtils.somenteNumeros(getString(dadosBoleto, "PAGADOR_DOCUMENTO"));
		String nomePagador = getString(dadosBoleto, "PAGADOR_NOME");
		String logradouro = getString(dadosBoleto, "PAGADOR_LOGRADOURO");
		String bairro = getString(dadosBoleto, "PAGADOR_BAIRRO");
		String cep = StrUtils.somenteNumeros(getString(dadosBoleto, "PAGADOR_CEP"));
		String municipio = getString(dadosBoleto, "PAGADOR_MUNICIPIO");
		String uf = getString(dadosBoleto, "PAGADOR_UF");
		String nomeAvalista = getString(dadosBoleto, "AVALISTA_NOME");

		Date dataMora = getDate(dadosBoleto, "MORA_DATA");

		int diasProtesto = getInt(dadosBoleto, "PROTESTO_DIAS"); // Utilizado
																		// na
																		// instrução
																		// 2

		boolean alterado = getBoolean(dadosBoleto, "ALTERACAO") || getBoolean(dadosBoleto, "ALTERADO");

		String ocorrencia = getString(dadosBoleto, "OCORRENCIA");

		// An explicit OCORRENCIA wins. Otherwise ALTERACAO/ALTERADO selects 06, and anything else
		// selects 01.
		if (StrUtils.isNullOrEmpty(ocorrencia))
		{
			if (alterado)
			{
				ocorrencia = "06"; // Alteração de outros dados
			}
			else
			{
				ocorrencia = "01"; // Entrada de títulos
			}
		}

		setPosition(2, 3, "02"); // Código Transação

		// Replaces the base's zero-padded value with the cedente document, space-padded on the
		// right.
		setPosition(4, 17, getBeneficiarioDoc()); // Identificação da empresa
		setPosition(18, 31, this.identificacaoEmpresa); // Agência e conta corrente
		setPosition(32, 37, ""); // Complemento
		setPosition(38, 62, descricaoDocumento);
		setPosition(63, 71, nossoNumero);
		setPosition(72, 101, "");
		setPosition(102, 102, "0"); // Rateio de Crédito

		setPosition(103, 104, "00"); // Endereçamento para Aviso de Débito em
										// Conta Corrente
		setPosition(105, 105, ""); // Branco
		// Quantidade de Dias para Protesto ou Devolução Automática (no caso de
		// Instrução 02)
		if (instrucao2 == 10)
		{
			// Two digits only: 120 days would be cut to "12".
			setPosition(106, 107, diasProtesto); // dias para protesto
		}
		else
		{
			setPosition(106, 107, "00");
		}

		setPosition(108, 108, carteira); // Carteira
		setPosition(109, 110, ocorrencia); // Código de ocorrência - Entrada
		setPosition(111, 120, numeroDocumento);
		setPosition(121, 126, vencimento); // Data de vencimento
		setPosition(127, 139, valorBoleto); // (valor do título/100)
		setPosition(140, 142, getCodBanco()); // Código do banco
		setPosition(143, 147, "00000"); // Código da agência cobradora
		setPosition(148, 149, docEspecie); // Espécie de Documento
		setPosition(150, 150, aceite ? "A" : "N"); // Aceite
		setPosition(151, 156, DateUtils.format(dataProcessamento, "ddMMyy")); // //
																				// Data
																				// de
																				// emissão
		if (instrucao1 > 0)
		{
			// Zero-padded to two digits. When no instruction is given, 01 is sent.
			setPosition(157, 158, instrucao1); // Instruções
		}
		else
		{
			setPosition(157, 158, "01"); // Mandar Protestar
		}
		// A missing instruction is written as "00".
		setPosition(159, 160, instrucao2);

		setPosition(161, 173, juros); // (valor de multa por dia de atraso/100)

		if (desconto != null && desconto.doubleValue() > 0D)
		{
			// The discount date is sent only with a positive discount. Otherwise zeros are sent.
			setPosition(174, 179, dataLimiteDesconto); // Data
		}
		else
		{
			setPosition(174, 179, "000000"); // Data
		}
		setPosition(180, 192, desconto);
		setPosition(193, 205, 0L); // Desconto por dia de antecipação

		// When instruction 16 is in either slot, 206-218 carries the mora date, the fine
		// percentage and the grace period instead of the abatement.
		if (instrucao1 != 16 && instrucao2 != 16)
		{
			setPosition(206, 218, abatimento); // (valor a ser abatido/100)
		}
		else
		{
			// Neste caso é interessante enviar informações adicionais de
			// Multa,juros mora e carencia
			setPosition(206, 211, dataMora);
			// The percentage is written times 100 in four digits: 2.0 becomes "0200".
			setPosition(212, 215, getDouble(dadosBoleto, "MULTA_ATRASO_PERCENTUAL", ZERO)); // Valor
																									// da
																									// multa
																									// à
																									// pagar
																									// por
																									// dia
																									// de
																									// atraso
			setPosition(216, 218, 0L); // Valor Carencia
		}

		// More than 11 digits is treated as CNPJ ("02"). Otherwise it is treated as CPF ("01").
		setPosition(219, 220, docPagador == null ? "01" : docPagador.length() > 11 ? "02" : "01"); // identidade
																									// do
																									// sacado
		setPosition(221, 234, StrUtils.concatLeft(docPagador, 14, "0"));
		setPosition(235, 274, nomePagador);
		setPosition(275, 314, logradouro);
		setPosition(315, 324, bairro);
		// Positions 325-326 stay blank from novaLinha.
		setPosition(327, 334, cep);
		setPosition(335, 349, municipio);
		setPosition(350, 351, uf);
		setPosition(352, 381, nomeAvalista);
		setPosition(389, 391, getCodBanco());
		setPosition(392, 394, this.arquivoNumSequencial); // Numero
																		// Sequencial
																		// CNAB
		this.vlrTotalTitulos += valorBoleto;
		// Written in the footer at 369-376.
		this.numTitulos++;
	}

	@Override
	public Map<String, Object> getBoleto(Map<String, Object> dados, String linha)
	{
		Map<String, Object> boleto = super.getBoleto(dados, linha);
		if (boleto == null)
		{
			return null;
		}

		boleto.put("CARTEIRA", getItem(linha, 108, 108));

		boleto.put("AGENCIA_NUMERO", getItem(linha, 26, 29));
		boleto.put("AGENCIA_DV", getItem(linha, 30, 30));
		boleto.put("CONTA_CORRENTE_NUMERO", getItem(linha, 31, 36));
		boleto.put("CONTA_CORRENTE_DV", getItem(linha, 37, 37));

		boleto.put("NOSSO_NUMERO", getItem(linha, 71, 81));
		boleto.put("NOSSO_NUMERO_DV", getItem(linha, 82, 82));

		boleto.put("NOSSO_NUMERO_COMPLETO", getItem(linha, 71, 82));

		return boleto;
	}

	@Override
	public Map<String, Object> getResumo(String linha)
	{
		Map<String, Object> resumo = super.getResumo(linha);
		resumo.put("BENEFICIARIO_CODIGO", getItem(linha, 27, 46));

		return resumo;
	}

	@Override
	protected void addCustomFooter()
	{
		super.addCustomFooter();
		// Runs after the base blanks 21-394, so these values are kept.
		setPosition(369, 376, this.numTitulos); // Quantidade Total de Títulos
		setPosition(377, 391, this.vlrTotalTitulos); // Valor total dos títulos
		setPosition(392, 394, this.arquivoNumSequencial); // Número sequencial do
															// Arquivo
	}

}
