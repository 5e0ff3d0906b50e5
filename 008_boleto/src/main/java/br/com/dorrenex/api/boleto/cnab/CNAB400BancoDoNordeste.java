package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.Map;

public class CNAB400BancoDoNordeste extends CNAB400Posicao  {

	public CNAB400BancoDoNordeste() throws L2Exception {
	}
	
	@Override
	protected String getDescBanco() {
		return "B. DO NORDESTE";
	}

	@Override
	protected String getCodBanco() {
		return "004";
	}
	
	@Override
	protected int getContaNumeroTamanho() {
		return 7;
	}

	@Override
	protected void addHeaderFields(Map<String, Object> fields) throws L2Exception {
		super.addHeaderFields(fields);
		//Conta
		String conta = getConta();
		setPosition(27, 30, getAgencia());
		setPosition(31, 36, "00" + conta.substring(0, 4));         // conta
		setPosition(37, 46, conta.substring(4) + getContaDV());      // dv
		//Sequencial Arquivo
		setPosition(395, 400, fields, "ARQUIVO_NUM_SEQUENCIAL", FORMATO_INTEIRO);

	}
	
	@Override
	protected void addDetailsFields(Map<String, Object> fields) throws Exception {
		super.addDetailsFields(fields);
		String documentoDescricao = getString(fields, "DOCUMENTO_DESCRICAO");
		String.valueOf(fields.get("CARTEIRA"));
		String nossoNumero = getString(fields, "NOSSO_NUMERO");
		String nossoNumeroDv = getString(fields, "NOSSO_NUMERO_DV");
		// Without a DV, the last character of nosso número is taken as the DV. For example,
		// "12345678" gives "1234567" and DV "8". The value must not be empty here.
		if(StrUtils.isNullOrEmpty(nossoNumeroDv)){
			int length = nossoNumero.length();
			nossoNumeroDv = nossoNumero.substring(length-1, length);
			nossoNumero = nossoNumero.substring(0, length-1);
		}
		// Numero documento
		String documentoNumero = getString(fields, "DOCUMENTO_NUMERO");
		Date dataVencimento = getDate(fields, "DATA_VENCIMENTO");
		Double valorBoleto = getDouble(fields, "VALOR_BOLETO");
		String documentoEspecie = getString(fields, "DOCUMENTO_ESPECIE");
		getBoolean(fields, "DOCUMENTO_ACEITE");
		Date dataEmissao = getDate(fields, "DATA_PROCESSAMENTO");
		// [157, 158] 1a instrução (Ref. Instruções anteriores ao Vencimento)
		int instrucao1 = getInt(fields, "INSTRUCAO_COBRANCA1");
		// [159, 160] 2a instrução (Ref. Instruções anteriores ao Vencimento)
		int instrucao2 = getInt(fields, "INSTRUCAO_COBRANCA2");
		// [161, 173] Valor de mora por dia de atraso
		Double jurosDiario = getDouble(fields, "JUROS_VALOR_DIARIO");
		// [174, 179] Data limite para desconto
		Date descontoDataLimite = getDate(fields, "DESCONTO_DATA_LIMITE");
		Double descontoValor = getDouble(fields, "DESCONTO_VALOR");
		// Valor do abatimento
		Double abatimentoValor = getDouble(fields, "ABATIMENTO_VALOR");
		// Documento do sacado
		String pagadorDocumento = StrUtils.somenteNumeros(getString(fields, "PAGADOR_DOCUMENTO"));
		// Nome do sacado
		String pagadorNome = getString(fields, "PAGADOR_NOME");
		// Logradouro
		String pagadorLogradouro = getString(fields, "PAGADOR_LOGRADOURO");
		// Bairro
		String pagadorBairro = getString(fields, "PAGADOR_BAIRRO");
		// CEP
		String pagadorCep = getString(fields, "PAGADOR_CEP");
		// Municipio
		getString(fields, "PAGADOR_MUNICIPIO");
		// UF
		getString(fields, "PAGADOR_UF");
		// Avalista
		String avalistaNome = getString(fields, "AVALISTA_NOME");
		// Mora / multa após vencimento
		getDate(fields, "MORA_DATA");
		getInt(fields, "PROTESTO_DIAS");
		// Either key marks the title as an alteration.
		boolean alterar = getBoolean(fields, "ALTERACAO") || getBoolean(fields, "ALTERADO");
		
		// [002, 006] Zeros
		setPosition(2, 6, "00000");
		// [007, 007] 0
		setPosition(7, 7, "0");
		// [008, 012] Código da Agência Centralizadora
		setPosition(8, 12, "    ");
		// [013, 019] Código do cliente
		setPosition(13, 19, "");
		// [020, 020] Codigo da Moeda do Cliente
		setPosition(20, 20, " ");
		// [021, 021] Identifica o Tipo do Serviço
		setPosition(21, 21, "0");
		// [022, 024] Código da carteira - Código da carteira
		setPosition(22, 24, fields, "CARTEIRA", FORMATO_INTEIRO);
		// [025, 029] Número da agência detentora da carteira
		setPosition(25, 29, StrUtils.concatLeft(getAgencia(), 5, "0"));
		// [030, 036] Num da conta
		setPosition(30, 36, StrUtils.concatLeft(getConta(), 7, "0"));
		// [037, 037] dv
		setPosition(37, 37, getContaDV());
		// [038, 062] instruções de cobrança (1)
		setPosition(38, 62, documentoDescricao);
		// [063, 065] Código do banco
		setPosition(63, 65, "004");
		// [066, 066] 0
		setPosition(66, 66, "0");
		// [067, 070] Zeros
		setPosition(67, 70, "0000");
		// [071, 081] (7) Nosso Numero
		setPosition(71, 81, StrUtils.concatLeft(nossoNumero, 11, "0"));
		// [082, 082] (7) Nosso Numero - Digito Verificador
		setPosition(82, 82, nossoNumeroDv);
		// [083, 092] Zeros
		setPosition(83, 92, 0L);
		// [093, 093] Seletivo de Moeda - 2 para real
		setPosition(93, 93, "2");
		// [094, 094] Indicador de rateio de crédito - 'N'
		setPosition(94, 94, "N");
		// [095, 104] Brancos
		setPosition(95, 104, "");
		// [105, 105] Brancos
		setPosition(105, 105, " ");
		// [106, 106] Brancos
		setPosition(106, 106, " ");
		// [107, 108] Código da Carteira
		setPosition(107, 108, "  ");
		// [111, 120] Número do documento
		setPosition(111, 120, documentoNumero);
		// [121, 126] Data de vencimento do titulo
		setPosition(121, 126, dataVencimento);
		// [127, 139] Valor do boleto
		setPosition(127, 139, valorBoleto);
		// [140, 142] Codigo do banco cobrador
		setPosition(140, 142, getCodBanco());
		// [143, 147] agencia cobradora
		setPosition(143, 147, "00000");
		// [148, 149] Especie do titulo
		setPosition(148, 149, documentoEspecie);
		// [150, 150] Identificação de Título Aceito/Não Aceito
		setPosition(150, 150, "N");
		// [151, 156] Data Emissão
		setPosition(151, 156, dataEmissao);
		// [157, 158] 1a instrução (Ref. Instruções anteriores ao Vencimento)
		if (instrucao1 > 0) {
			setPosition(157, 158, instrucao1);
		} else {
			// Without an instruction, blanks are written here, not "00".
			setPosition(157, 158, "  ");
		}
		// [159, 160] 2a instrução (Ref. Instruções anteriores ao Vencimento)
		if (instrucao2 > 0) {
			setPosition(159, 160, instrucao2);
		} else {
			setPosition(159, 160, "  ");
		}
		// [161, 173] Valor de mora por dia de atraso
		setPosition(161, 173, jurosDiario);
		// [174, 179] Data limite para desconto
		if (descontoValor > 0) {
			setPosition(174, 179, descontoDataLimite);
		} else {
			setPosition(174, 179, "000000");
		}
		// Valor do desconto
		setPosition(180, 192, descontoValor);
		// Valor do IOC (zeros)
		setPosition(193, 205, 0L);
		// Abatimento
		setPosition(206, 218, abatimentoValor);
		// [219, 220] Identificacao da Inscrição do Sacado/Avalista
		// 01 - CPF
		// 02 - CNPJ
		setPosition(219, 220, pagadorDocumento == null ? "01" : (pagadorDocumento.length() > 11 ? "02" : "01"));
		// Nº de inscrição
		setPosition(221, 234, pagadorDocumento);
		// Nome do sacado
		setPosition(235, 274, pagadorNome);
		// Endereço do sacado (Logradouro)
		setPosition(275, 314, pagadorLogradouro);
		// Bairro
		setPosition(315, 326, pagadorBairro);
		// Cep
		setPosition(327, 334, pagadorCep);
		// Avalista
		setPosition(335, 394, avalistaNome);
	}
	
	@Override
	public Map<String, Object> getResumo(String linha) {
		Map<String, Object> resumo = super.getResumo(linha);
		if(resumo==null) return null;// não é resumo
		// On reading, the conta is taken from 33-39 and its DV from 40, not from the offsets used
		// when writing.
		resumo.put("AGENCIA_NUMERO", getItem(linha, 27, 30));
		resumo.put("CONTA_CORRENTE_NUMERO", getItem(linha, 33, 39));
		resumo.put("CONTA_CORRENTE_DV", getItem(linha, 40, 40));
		resumo.put("ARQUIVO_NUM_SEQUENCIAL", getItem(linha, 109, 113));
		return resumo;
	}
	
	@Override
	public Map<String, Object> getBoleto(Map<String, Object> boletoAnterior, String linha) {
		Map<String, Object> boleto = super.getBoleto(boletoAnterior, linha);
		if(boleto==null) return null;
		// Both beneficiary keys receive the same positions 4-17.
		boleto.put("BENEFICIARIO_DOC", getItem(linha, 4, 17));
		boleto.put("BENEFICIARIO_DOCUMENTO", getItem(linha, 4, 17));
		boleto.put("CONTA_CORRENTE_NUMERO", getItem(linha, 24, 30));
		boleto.put("CONTA_CORRENTE_DV", getItem(linha, 31, 31));
		boleto.put("NOSSO_NUMERO", getItem(linha, 63, 69));
		boleto.put("NOSSO_NUMERO_DV", getItem(linha, 70, 70));
		boleto.put("CARTEIRA", getItem(linha, 108, 108));
		boleto.put("DOCUMENTO_NUMERO", getItem(linha, 117, 126));
		// Positions 215-227 are parsed as integer cents, e.g. "0000000001250" gives 12.5. A
		// non-numeric value throws NumberFormatException.
		boleto.put("VALOR_IOC", Long.valueOf(getItem(linha, 215, 227))/100.0);
		return boleto;
	}
	
}
