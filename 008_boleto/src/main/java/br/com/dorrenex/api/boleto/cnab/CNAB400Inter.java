package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.boleto.bancos.Inter;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.Map;

/**
 * CNAB 400 layout for bank 077. It adjusts the base header and detail positions and reads the
 * return file fields.
 */
public class CNAB400Inter extends CNAB400Posicao {

	public CNAB400Inter() throws L2Exception {
		super();
	}

	@Override
	protected void addHeaderFields(Map<String, Object> remessa) throws L2Exception {
		super.addHeaderFields(remessa);
		// This runs after the base header so these blanks overwrite whatever the base wrote at
		// these positions.
		setPosition(20, 46, "");
		setPosition(85, 95, "");
		// A missing generation date falls back to the current moment.
		Date dataGeracao = getDate(remessa, "ARQUIVO_DATA_GERACAO");
		if (dataGeracao == null) {
			dataGeracao = new Date(); //usar a data atual
		}
		setPosition(96, 101, dataGeracao);
	}

	@Override
	protected String getDescBanco() {
		return "INTER";
	}

	@Override
	protected String getCodBanco() {
		return "077";
	}

	@Override
	protected void addDetailsFields(Map<String, Object> boleto) throws Exception {
		super.addDetailsFields(boleto);
		String agencia = StrUtils.concatLeft(getString(boleto, "AGENCIA_NUMERO"), 4, "0");
		String carteira = StrUtils.concatLeft(getString(boleto, "CARTEIRA"), 3, "0");
		String nossonumero = getString(boleto, "NOSSO_NUMERO");
		String nossoNumeroDv = getString(boleto, "NOSSO_NUMERO_DV");
		// calcular o DV do nosso numero
		if(StrUtils.isNullOrEmpty(nossoNumeroDv)) {
			// With no DV supplied, an 11-character nosso numero is read as 10 digits plus a
			// trailing DV, e.g. "12345678905" becomes "1234567890" and "5". Any other length has
			// its DV computed from the 4-digit agencia and the 3-digit carteira.
			int tam = nossonumero.length();
			if (tam == 11) {
				nossoNumeroDv = nossonumero.substring(tam - 1, tam);
				nossonumero = nossonumero.substring(0, tam - 1);
			} else {
				nossoNumeroDv = Inter.caclDvNossoNumero(agencia, carteira, nossonumero);
			}
		}
		// Padding to 10 digits plus the one-character DV fills exactly the 11 positions 63-73.
		nossonumero = StrUtils.concatLeft(nossonumero, 10, "0");
		
		String numeroDocumento = getString(boleto, "DOCUMENTO_NUMERO");
		Date dataVencimento = getDate(boleto, "DATA_VENCIMENTO");
		Double valorBoleto = getDouble(boleto, "VALOR_BOLETO");
		Double valorJuros = getDouble(boleto, "JUROS_VALOR_DIARIO");
		Date dataDesconto = getDate(boleto, "DESCONTO_DATA_LIMITE");
		Double valorDesconto = getDouble(boleto, "DESCONTO_VALOR");
		Double valorAbatimento = getDouble(boleto, "ABATIMENTO_VALOR", new Double(0));
		String pagadorDocumento = StrUtils.somenteNumeros(getString(boleto, "PAGADOR_DOCUMENTO"));
		// After stripping non-digits, more than 11 digits means CNPJ ("02"); anything else,
		// including null, is sent as CPF ("01").
		String pagadorTipo = pagadorDocumento == null ? "01" : (pagadorDocumento.length() > 11 ? "02" : "01");
		pagadorDocumento = StrUtils.concatLeft(StrUtils.somenteNumeros(pagadorDocumento), 14, "0");
		String pagadorNome = getString(boleto, "PAGADOR_NOME");
		String pagadorEndereco = getString(boleto, "PAGADOR_LOGRADOURO");
		String pagadorBairro = getString(boleto, "PAGADOR_BAIRRO");
		String pagadorCep = getString(boleto, "PAGADOR_CEP");
		String pagadorCidade = getString(boleto, "PAGADOR_MUNICIPIO");
		String pagadorUF = getString(boleto, "PAGADOR_UF");

		setPosition(2, 3, pagadorTipo);// Tipo de inscrição do Pagador do Título
		setPosition(4, 17, pagadorDocumento);// Numero de inscrição
		setPosition(18, 18, " ");// Filler
		setPosition(19, 62, "");// Usar de acordo com o tipo de sua cobrança
		setPosition(63, 73, nossonumero + nossoNumeroDv);// Nosso numero com DV
		setPosition(74, 98, "");
		setPosition(99, 107, "");// Zero
		setPosition(108, 110, " ");// Brancos
		setPosition(111, 120, numeroDocumento);// No titulo dado pelo cedente
		setPosition(121, 126, dataVencimento);// Data que o pagador deve pagar o
												// título
		setPosition(127, 139, valorBoleto);// Valor original do título
		setPosition(140, 156, "");// Brancos
		setPosition(157, 160, 0L);// Zero
		setPosition(161, 173, valorJuros);// Juros
		// The discount date is written only for a positive discount; otherwise the field is
		// zero-filled.
		if (valorDesconto != null && valorDesconto > 0) {
			setPosition(174, 179, dataDesconto);// Data Limite para concessão de desconto
		} else {
			setPosition(174, 179, "000000");// Data Limite para concessão de desconto
		}
		setPosition(180, 192, valorDesconto);// Valor do desconto
		setPosition(193, 194, "");// Zeros
		setPosition(193, 194, "");// Zeros
		setPosition(195, 196, 0L);// Avalista e devedor
		setPosition(197, 205, "");// Brancos
		setPosition(206, 218, valorAbatimento);// Valor a deduzir de cálculo da
												// taxa do valor total.
		setPosition(219, 220, pagadorTipo);// Documento de identificação da
											// chave do campo
		setPosition(221, 234, pagadorDocumento);// Inscrição da chave do campo
		setPosition(235, 271, pagadorNome);// Nome do pagador
		setPosition(272, 274, "");// Brancos
		setPosition(275, 314, pagadorEndereco);// Endereço do pagador
		setPosition(315, 326, pagadorBairro);// Bairro do pagador
		setPosition(327, 334, pagadorCep);// CEP do pagador
		setPosition(335, 349, pagadorCidade);// Cidade do pagador
		setPosition(350, 351, pagadorUF);// Sigla do pagador
		setPosition(352, 362, "");// Brancos

		// Multa
		Date dataMulta = getDate(boleto, "MULTA_ATRASO_DATA");
		if (dataMulta == null) {
			// The default fine date is the due date plus 86,400,000 ms (24*3600*1000, which fits
			// in an int). This needs DATA_VENCIMENTO to be set.
			dataMulta = new Date(dataVencimento.getTime() + 24 * 3600 * 1000); // vencimento + 24h
		}
		int msFormadeCobranca = 0;
		Double multa = new Double(0);
		Double multaPercentual = getDouble(boleto, "MULTA_ATRASO_PERCENTUAL", new Double(0));
		Double multaValor = getDouble(boleto, "MULTA_ATRASO_VALOR", new Double(0));
		// A fixed value wins over a percentage: form 1 is a value, 2 is a percentage, and 0 means
		// no fine with an amount of 0.
		if (multaValor > 0) {
			msFormadeCobranca = 1;
			multa = multaValor;
		} else if (multaPercentual > 0) {
			msFormadeCobranca = 2;
			multa = multaPercentual;
		}
		setPosition(363, 363, msFormadeCobranca);// Mensagem ou Forma de cobranca
		setPosition(364, 376, multa);// Multa
		setPosition(377, 384, dataMulta);// A partir da data
	}

	private String getEspecieTitulo(String especieTit) {
		return EspecieDocumentoUtil.getCodigo(especieTit);
	}

	@Override
	public Map<String, Object> getBoleto(Map<String, Object> boletoAnterior, String linha) {
		Map<String, Object> boleto = super.getBoleto(boletoAnterior, linha);
		// A null from the base means the line is not a title record, so it is passed through.
		if (boleto == null) {
			return null;
		}
		boleto.put("BENEFICIARIO_DOCUMENTO", getItem(linha, 4, 17));
		boleto.put("AGENCIA_NUMERO", getItem(linha, 18, 21));
		boleto.put("AGENCIA_DV", getItem(linha, 22, 22));
		boleto.put("CONTA_CORRENTE_NUMERO", getItem(linha, 31, 36));
		boleto.put("CONTA_CORRENTE_DV", getItem(linha, 37, 37));
		boleto.put("NOSSO_NUMERO", getItem(linha, 64, 79));
		boleto.put("NOSSO_NUMERO_DV", getItem(linha, 80, 80));
		// The full nosso numero spans 64-80, the number followed by its DV.
		boleto.put("NOSSO_NUMERO_COMPLETO", getItem(linha, 64, 80));
		boleto.putIfAbsent("BENEFICIARIO_DOCUMENTO", getItem(linha, 107, 108));

		return boleto;
	}

	@Override
	public Map<String, Object> getResumo(String header) {
		Map<String, Object> resumo = super.getResumo(header);
		resumo.put("AGENCIA_NUMERO", getItem(header, 27, 30));
		resumo.put("AGENCIA_DV", getItem(header, 31, 31));
		resumo.put("CONVENIO_NUMERO", getItem(header, 150, 156));
		return resumo;
	}



}
