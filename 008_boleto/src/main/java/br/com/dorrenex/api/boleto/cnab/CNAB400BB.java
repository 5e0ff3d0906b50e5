/*
 * Adapts the positional CNAB 400 writer and reader to bank code 001. addHeaderFields stores the
 * convenio and whether it has seven characters. That flag later picks the detail record type and
 * the nosso número layout, so the header must be written before any detail. addDetalhe calls the
 * base method and may then add a type 5 record for a late fine and a payment deadline. getResumo
 * and getBoleto read extra positions from returned lines on top of the base parsing.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.Map;

public class CNAB400BB extends CNAB400Posicao {
	

	/**
	 * Set by addHeaderFields and read while details are written. carteira is used for positions
	 * 107-108 when a detail has no CARTEIRA of its own.
	 */
	private String carteiraConvenio;
	private boolean convenio7posicoes;
	private String carteira;
	
	public CNAB400BB() throws L2Exception {
		
	}
	
	@Override
	protected String getDescBanco() {
		return "BANCODOBRASIL";
	}
	
	@Override
	protected String getCodBanco() {
		return "001";
	}

	@Override
	protected void addHeaderFields(Map<String, Object> fields) throws L2Exception {
		super.addHeaderFields(fields);
		carteiraConvenio = getString(fields, new String[]{"CONVENIO_NUMERO", "CARTEIRA_CONVENIO"});
		// A convenio of "1234567" turns on the seven-position layout, while "123456" does not.
		convenio7posicoes = carteiraConvenio.length() == 7;
		carteira = fields.get("CARTEIRA")==null? null : String.valueOf(fields.get("CARTEIRA"));
		// Corrige a agência e a conta 
		setPosition(27, 30, getAgencia());
		setPosition(31, 31, getAgenciaDV());
		setPosition(32, 39, fields, "CONTA_CORRENTE_NUMERO", FORMATO_INTEIRO);
		setPosition(40, 40, fields, "CONTA_CORRENTE_DV", FORMATO_INTEIRO);
		// Demais corretivos
		setPosition(41, 46, 0L);
		setPosition(101, 107, fields, "ARQUIVO_NUM_SEQUENCIAL", FORMATO_INTEIRO);
		setPosition(130, 136, fields, new String[]{"CONVENIO_NUMERO", "CARTEIRA_CONVENIO"}, FORMATO_INTEIRO);
	}
	
	@Override
	protected String getTipoDetalhe() {
		return convenio7posicoes? "7" : "1";
	}
	
	@Override
	public void addDetalhe(Map<String, Object> fields) throws Exception {
		super.addDetalhe(fields);
		// containsKey is used, so a key that is present with a null value still adds the type 5
		// record.
		if((fields.containsKey("MULTA_ATRASO_VALOR") || fields.containsKey("MULTA_ATRASO_PERCENTUAL") || fields.containsKey("DATA_LIMITE_PAGAMENTO"))){
			novaLinha("5");
			setPosition(2, 3, "99");
			Double multaValor = getDouble(fields, "MULTA_ATRASO_VALOR"); 
			Double multaPercentual = getDouble(fields, "MULTA_ATRASO_PERCENTUAL");
			// When both are positive, the fine value wins over the percentage.
			if(multaValor != null && multaValor > 0){
				//Valor
				setPosition(4, 4, "1");
				setPosition(5, 10, getDate(fields, "MULTA_ATRASO_DATA"));
				setPosition(11, 22, multaValor);
			}else if(multaPercentual != null && multaPercentual > 0){
				//Percentual.
				setPosition(4, 4, "2");
				// This overwrites only position 2, so positions 2-3 end up as "29" in the
				// percentage case.
				setPosition(2, 2, "2");
				setPosition(5, 10, getDate(fields, "MULTA_ATRASO_DATA"));
				setPosition(11, 22, multaPercentual);
			}else{
				//Sem multa
				setPosition(4, 4, "9");
				setPosition(5, 10, "000000");
			}
			int dias = 0;
			Date dataVencimento = getDate(fields, "DATA_VENCIMENTO");
			Date dataLimitePagamento = getDate(fields, "DATA_LIMITE_PAGAMENTO");
			// dias stays 0 unless both dates are present. A limit before the due date throws after
			// the type 5 line has already been started.
			if(dataLimitePagamento != null && dataVencimento != null){
				if(dataLimitePagamento.before(dataVencimento)){
					throw new L2Exception("A data limite de pagamento não deve ser anterior à data de vencimento.");
				}else{
					dias = DateUtils.getDifferenceDays(dataVencimento, dataLimitePagamento);
				}
			}
			setPosition(23, 25, dias);
			fimRegistro();
			// The type 5 line is counted as a detail as well.
			incDetalhes();
		}	
	}

	@Override
	protected void addDetailsFields(Map<String, Object> fields) throws Exception {
		super.addDetailsFields(fields);
		String documentoDescricao = getString(fields, "DOCUMENTO_DESCRICAO");
		String nossoNumero = getString(fields, "NOSSO_NUMERO");
		String nossoNumeroDv = getString(fields, "NOSSO_NUMERO_DV");
		String documentoEspecie = getString(fields, "DOCUMENTO_ESPECIE");
		Date dataEmissao = getDate(fields, "DATA_EMISSAO");
		if (dataEmissao == null)
			dataEmissao = getDate(fields, "DATA_PROCESSAMENTO");
		int instrucao1 = getInt(fields, "INSTRUCAO_COBRANCA1");
		int instrucao2 = getInt(fields, "INSTRUCAO_COBRANCA2");
		Double jurosDiario = getDouble(fields, "JUROS_VALOR_DIARIO");
		Date descontoDataLimite = getDate(fields, "DESCONTO_DATA_LIMITE");
		Double descontoValor = getDouble(fields, "DESCONTO_VALOR");
		Double abatimentoValor = getDouble(fields, "ABATIMENTO_VALOR");
		String documento = StrUtils.somenteNumeros(getString(fields, "PAGADOR_DOCUMENTO"));
		String pagadorNome = getString(fields, "PAGADOR_NOME");
		String pagadorLogradouro = getString(fields, "PAGADOR_LOGRADOURO");
		String pagadorBairro = getString(fields, "PAGADOR_BAIRRO");
		String pagadorCep = getString(fields, "PAGADOR_CEP");
		getString(fields, "AVALISTA_NOME");

		// Agencia
		setPosition(18, 21, fields, "AGENCIA_NUMERO", FORMATO_INTEIRO);
		setPosition(22, 22, fields, "AGENCIA_DV", FORMATO_TEXTO);
		// Conta
		setPosition(23, 30, fields, "CONTA_CORRENTE_NUMERO", FORMATO_INTEIRO);
		setPosition(31, 31, fields, "CONTA_CORRENTE_DV", FORMATO_TEXTO);
		// Convenio
		setPosition(32, 38, fields, new String[]{"CONVENIO_NUMERO", "CARTEIRA_CONVENIO"}, FORMATO_INTEIRO);
		// Example: with convenio "1234567" and nosso número "42", the value becomes "1234567" +
		// "0000000042", which fills the 17 positions 64-80.
		if(convenio7posicoes){
			//Nosso número pode ser completo ou sem os 7 primeiros dígitos (carteira convênio).
			//São necessários 17 dígitos para completar as posições 64 até 80.
			if(nossoNumero.length() <= 10){
				nossoNumero = carteiraConvenio + StrUtils.concatLeft(nossoNumero, 10, "0");
			}
			// [039, 063] Instruções (1)
			setPosition(39, 63, documentoDescricao);
			// [064, 080] (7) Nosso Numero
			setPosition(64, 80, StrUtils.concatLeft(nossoNumero, 17, "0"));
			// [081 a 082] Zeros
			// [083 a 084] Zeros
			// [085 a 091] (8) Carteira
			// [092 a 095] Variação da carteira
			// [096, 101] Zeros
			setPosition(96, 101, 0L);
			// [102, 106] Brancos
			setPosition(102, 106, " ");
		}else{
			//Nosso número pode ser completo ou sem o último dígito (DV).
			//Se não for informado o DV, calcula o mesmo.
			if(StrUtils.isNullOrEmpty(nossoNumeroDv)){
			    // Example: with no DV given, "123456789012" is split into "12345678901" and DV
			    // "2". Numbers of 11 characters or fewer get their DV from calcNossoNumeroDv,
			    // which is passed the whole fields map.
			    int length = nossoNumero.length();
			    if(length > 11){
			        nossoNumeroDv = nossoNumero.substring(length-1, length);
			        nossoNumero = nossoNumero.substring(0, length-1);
			    }else{
			        nossoNumeroDv = calcNossoNumeroDv(fields);
			    }
			}
			// [039, 062] Instruções (1)
			setPosition(39, 62, documentoDescricao);
			// [063, 073] (7) Nosso Numero
			setPosition(63, 73, StrUtils.concatLeft(nossoNumero, 11, "0"));
			// [074, 074] (7) Nosso Numero - Digito Verificador
			setPosition(74, 74, nossoNumeroDv);
			// [076 a 080] Zeros
			// [081 a 082] Zeros
			// [083 a 084] Zeros
			// [085 a 091] (8) Carteira
			// [092 a 094] Variação da carteira
			// [095, 095] Zeros
			
			// [096, 104] Brancos
			setPosition(96, 104, "");
			// [105, 105] Brancos
			setPosition(105, 105, " ");
			// [106, 106] " "
			setPosition(106, 106, " ");
		}
		// These positions are written after either branch, so 105-106 are set to spaces in both
		// layouts.
		setPosition(81, 82, "00");
		setPosition(83, 84, "00");
		// [092, 094] Variação da carteira
		setPosition(92, 94, fields.get("CARTEIRA_VARIACAO")==null ? "019" : String.valueOf(fields.get("CARTEIRA_VARIACAO")));
		// [095, 095] Zero
		setPosition(95, 95, "0");
		// [105, 105] Brancos
		setPosition(105, 105, " ");
		// [106, 106] " "
		setPosition(106, 106, " ");
		
		// [107, 108] Modalidade da carteira
		setPosition(107, 108, fields.get("CARTEIRA")==null? carteira : String.valueOf(fields.get("CARTEIRA")));
		// [109, 110] Ocorrencia
		String ocorrencia = getString(fields, "OCORRENCIA");
		// INCLUSAO and EXCLUSAO map to "01" and "02", ignoring case. Any other non-empty value is
		// written as given. An empty value leaves positions 109-110 untouched.
		if(!StrUtils.isNullOrEmpty(ocorrencia)) {
			// converte a descrição
			if("INCLUSAO".equalsIgnoreCase(ocorrencia))
				ocorrencia = "01";
			else if("EXCLUSAO".equalsIgnoreCase(ocorrencia))
				ocorrencia = "02";
			setPosition(109, 110, ocorrencia);
		}
		//[143, 146] Código da Agência Centralizadora
		setPosition(143, 146, "0000");
		//[147, 147] Brancos
		setPosition(147, 147, " ");
		// [148, 149] Especie do titulo
		setPosition(148, 149, documentoEspecie);
		// [150, 150] Identificação de Título Aceito/Não Aceito
		setPosition(150, 150, "N");
		// [151, 156] Data Emissão
		setPosition(151, 156, dataEmissao);
		// [157, 158] 1a instrução (Ref. Instruções anteriores ao Vencimento)
		if (instrucao1 > 0) {
			// Instructions that are zero or negative are written as "00".
			setPosition(157, 158, instrucao1);
		} else {
			setPosition(157, 158, "00");
		}
		// [159, 160] 2a instrução (Ref. Instruções anteriores ao Vencimento)
		if (instrucao2 > 0) {
			setPosition(159, 160, instrucao2);
		} else {
			setPosition(159, 160, "00");
		}
		// [161, 173] Valor de mora por dia de atraso
		setPosition(161, 173, jurosDiario);
		// [174, 179] Data limite para desconto
		if (descontoValor != null && descontoValor > 0) {
			// The discount date is written only when a positive discount exists; otherwise it is
			// zero-filled.
			setPosition(174, 179, descontoDataLimite);
		} else {
			setPosition(174, 179, "000000");
		}
		// Valor do desconto
		setPosition(180, 192, descontoValor);
		//IOF
		setPosition(193, 205, 0L);
		//Abatimento (zero se não informado)
		setPosition(206, 218, Double.valueOf(abatimentoValor==null ? 0.0 : abatimentoValor.doubleValue()));
		// [219, 220] Identificacao da Inscrição do Sacado/Avalista<br>
		// 01 - CPF<br>
		// 02 - CNPJ<br>
		setPosition(219, 220, documento == null ? "01" : (documento.length() > 11 ? "02" : "01"));
		// Nº de inscrição
		setPosition(221, 234, documento, "0", true);
		// Nome do sacado
		setPosition(235, 271, pagadorNome);

		// [272, 274] Número do cliente
		setPosition(272, 274, "");
		
		String pagadorNumero = getString(fields, "PAGADOR_NUMERO");
		String pagadorEndereco = getString(fields, "PAGADOR_ENDERECO");
		// When there is no full address, one is built as "logradouro,numero" and then cut to 40
		// positions.
		if(StrUtils.isNullOrEmpty(pagadorEndereco))
			pagadorEndereco = pagadorLogradouro + "," + pagadorNumero; 
		
		// Endereço do sacado
		// (Logradouro + Numero)
		setPosition(275, 314, pagadorEndereco);

		// Bairro
		setPosition(315, 326, pagadorBairro);

		// Cep
		setPosition(327, 334, pagadorCep);

		// Cidade
		setPosition(335, 349, fields, "PAGADOR_MUNICIPIO");

		// Uf
		setPosition(350, 351, fields, "PAGADOR_UF");

		// Sacador/avalista
		setPosition(352, 391, "");
		// [392, 393] Número de dias para protesto
		setPosition(392, 393, getInt(fields, "PROTESTO_DIAS_CORRIDOS"));
		// [394, 394] Brancos
		setPosition(394, 394, " ");
	}
	
	@Override
	protected void addFooter(Map<String, Object> fields) {
		// The record type is 9 and positions 2-394 are spaces. addCustomFooter runs before
		// fimRegistro adds the sequence number.
		novaLinha("9");
		setPosition(2, 394, " ");
		addCustomFooter();
		fimRegistro();
	}
	
	@Override
	public Map<String, Object> getResumo(String linha) {
		Map<String, Object> resumo = super.getResumo(linha);
		// The base method returns null for lines that are not summaries.
		if(resumo==null) return null;// não é resumo
		resumo.put("ARQUIVO_NUM_SEQUENCIAL", getItem(linha, 101, 107));
		// The same positions 150-156 are stored under both convenio keys.
		resumo.put("CARTEIRA_CONVENIO", getItem(linha, 150, 156));
		resumo.put("CONVENIO_NUMERO", getItem(linha, 150, 156));
		return resumo;
	}
	
	@Override
	public Map<String, Object> getBoleto(Map<String, Object> boletoAnterior, String linha) {
		Map<String, Object> boleto = super.getBoleto(boletoAnterior, linha);
		if(boleto==null) return null;
		boleto.put("AGENCIA_DV", getItem(linha, 22, 22));
		boleto.put("CONTA_CORRENTE_NUMERO", getItem(linha, 23, 30));
		boleto.put("CONTA_CORRENTE_DV", getItem(linha, 31, 31));
		// Positions 64-80 are the 17-digit nosso número slot of the seven-position layout.
		boleto.put("NOSSO_NUMERO", getItem(linha, 64, 80));
		return boleto;
	}
	
}
