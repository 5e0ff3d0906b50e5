/*
 * Writes and reads CNAB 400 files for bank code 341 on top of CNAB400Posicao, whose header, detail
 * and footer hooks fill fixed positions of the current record through setPosition, while getResumo
 * and getBoleto pull fields back out of return-file lines. addHeaderFields stores the portfolio
 * letter and portfolio number in instance fields, and addDetailsFields falls back to them, so on
 * one instance the header must be written before the details. After each detail whose map has a
 * late-fee key, addDetalhe appends an extra record of type "2" that holds the fee.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.Map;

/**
 * Layout CNAB 400 posicoes para Banco Itaú
 */
public class CNAB400Itau extends CNAB400Posicao {

	private String convenioNumero = null; // não utilizado no itaú
	/**
	 * Default portfolio letter; getCodCarteira returns it when CARTEIRA is not one of its three
	 * mapped values, and addHeaderFields overwrites it with that result, so a letter mapped from
	 * the header carries over to details whose own CARTEIRA is absent or unmapped.
	 */
	private String codigoCarteira = "I";
	/**
	 * Default portfolio number, replaced by the header's CARTEIRA; addDetailsFields writes it when
	 * the boleto's CARTEIRA is null or empty.
	 */
	private String carteira = "108";

	public CNAB400Itau() throws L2Exception {
		super();
	}

	@Override
	protected String getDescBanco() {
		return "BANCO ITAU SA";
	}

	@Override
	protected String getCodBanco() {
		return "341";
	}

	@Override
	protected void addHeaderFields(Map<String, Object> remessa) throws L2Exception {
		super.addHeaderFields(remessa);
		setPosition(31, 32, "00"); // Reservado (uso Itaú) -> "00"
		// Account is left-padded with zeros to five characters, the width getContaNumeroTamanho
		// declares, e.g. "123" becomes "00123".
		setPosition(33, 37, StrUtils.concatLeft(getConta(), 5, "0"));
		setPosition(38, 38, String.valueOf(remessa.get("CONTA_CORRENTE_DV")));

		if (remessa.containsKey("CONVENIO_NUMERO")) {
			this.convenioNumero = String.valueOf(remessa.get("CONVENIO_NUMERO"));
		}
		this.codigoCarteira = getCodCarteira(remessa); //U=150, E=147, 1=191, I=outros
		if (remessa.containsKey("CARTEIRA")) {
			this.carteira = String.valueOf(remessa.get("CARTEIRA"));
		}

	}

	/**
	 * Exact string match only: "150" gives "U", but "0150" or " 150" falls through to the current
	 * codigoCarteira.
	 */
	private String getCodCarteira(Map<String, Object> remessa) {
		if (remessa.containsKey("CARTEIRA")) {
			String carteira = String.valueOf(remessa.get("CARTEIRA"));
			if (carteira.equals("150")) {
				return "U";
			}

			if (carteira.equals("147")) {
				return "E";
			}

			if (carteira.equals("191")) {
				return "1";
			}
		}
		return this.codigoCarteira;
	}

	/**
	 * The condition tests key presence, not value: a map holding MULTA_ATRASO_PERCENTUAL with null
	 * still emits the type "2" record, written through the percentual branch.
	 */
	@Override
	public void addDetalhe(Map<String, Object> boleto) throws Exception {
		super.addDetalhe(boleto);

		if (boleto.containsKey("MULTA_ATRASO_VALOR") || boleto.containsKey("MULTA_ATRASO_PERCENTUAL")) {

			// The lines between novaLinha and fimRegistro write into this new record, and
			// incDetalhes is called here because the record is added outside super.addDetalhe.
			novaLinha("2");

			Double valorMulta = getDouble(boleto, "MULTA_ATRASO_VALOR");

			// A positive fixed value wins over a percentage: with value 5.0 and percentual 2.0,
			// code "1" and 5.0 are written.
			if (valorMulta != null && valorMulta > 0) {
				setPosition(2, 2, "1"); // codigo moeda
				setPosition(11, 23, valorMulta); // valor fixo multa
			} else {
				setPosition(2, 2, "2"); // percentual
				setPosition(11, 23, getDouble(boleto, "MULTA_ATRASO_PERCENTUAL")); // percentual multa
			}

			Date dataMulta = getDate(boleto, "MULTA_ATRASO_DATA");// A partir da data
			setPosition(3, 10, dataMulta);

			fimRegistro();
			this.incDetalhes();

		}
	}

	@Override
	protected void addDetailsFields(Map<String, Object> boleto) throws Exception {
		super.addDetailsFields(boleto);
		// Seu número joins description and number with a space, e.g. "NF" and "123" give "NF 123";
		// without a description it is the number alone, or "" when both are missing.
		String numeroDocumento = getString(boleto, "DOCUMENTO_DESCRICAO");
		if (numeroDocumento == null) {
			numeroDocumento = getString(boleto, "DOCUMENTO_NUMERO");
			if (numeroDocumento == null) {
				numeroDocumento = "";
			}
		} else if (getString(boleto, "DOCUMENTO_NUMERO") != null) {
			numeroDocumento += " " + getString(boleto, "DOCUMENTO_NUMERO");
		}

		// Letter comes from the boleto's own CARTEIRA, falling back to the letter kept from the
		// header.
		String cartCodigo = getCodCarteira(boleto); //U=150, E=147, 1=191, I=outros
		String carteira = getString(boleto, "CARTEIRA");
		if (StrUtils.isNullOrEmpty(carteira)) {
			carteira = this.carteira;
		}

		String nossonumero = getString(boleto, "NOSSO_NUMERO");
		String nossonumeroDv = getString(boleto, "NOSSO_NUMERO_DV");
		// The check digit is appended before the value is padded to eight characters, so "1234567"
		// with DV "8" becomes "12345678".
		if (!StrUtils.isNullOrEmpty(nossonumeroDv)) {
			nossonumero = nossonumero + nossonumeroDv;
		}
		String especieTit = getString(boleto, "DOCUMENTO_ESPECIE");
		String tipoDoc;
		// Document kind to a two-digit code: empty or "DM" gives "01", "DS" gives "08"; otherwise
		// its digits are used, so "ESP4" gives "04", while "0", "150", a value without digits or
		// one too long for parseInt gives "99".
		if (StrUtils.isNullOrEmpty(especieTit)) {
			tipoDoc = "01"; // 01=DUPLICATA MERCANTIL
		} else {
			if ("DM".equalsIgnoreCase(especieTit)) {
				tipoDoc = "01"; // 01=DUPLICATA MERCANTIL
			} else if ("DS".equalsIgnoreCase(especieTit)) {
				tipoDoc = "08"; // 08=DUPLICATA DE SERVIÇO

			} else { // Especie não é DM nem DS
				String numerosEspecie = StrUtils.somenteNumeros(especieTit);
				if (StrUtils.isNullOrEmpty(numerosEspecie)) {
					tipoDoc = "99"; //99=ESPECIE INEXISTENTE EM TABELA
				} else {
					try {
						int tipo = Integer.parseInt(numerosEspecie);
						if (tipo > 0 && tipo < 99) {
							tipoDoc = StrUtils.concatLeft(String.valueOf(tipo), 2, "0");
						} else {
							tipoDoc = "99";
						}
					} catch (Exception e) {
						tipoDoc = "99";
					}
				}
			}
		}
		// Issue date falls back to the processing date when DATA_EMISSAO is absent.
		Date emissao = getDate(boleto, "DATA_EMISSAO");
		if (emissao == null) {
			emissao = getDate(boleto, "DATA_PROCESSAMENTO");
		}
		
		int instrucao1 = getInt(boleto, "INSTRUCAO_COBRANCA1");
		int instrucao2 = getInt(boleto, "INSTRUCAO_COBRANCA2");
		Double juros = getDouble(boleto, "JUROS_VALOR_DIARIO");
		if (juros == null) {
			juros = 0d;
		}
		Date deconto = getDate(boleto, "DESCONTO_DATA_LIMITE");
		Double desconto = getDouble(boleto, "DESCONTO_VALOR");
		if (desconto == null) {
			desconto = 0d;
		}
		Double abatimento = getDouble(boleto, "ABATIMENTO_VALOR");
		if (abatimento == null) {
			abatimento = 0d;
		}

		String pagadorDocumento = StrUtils.somenteNumeros(getString(boleto, "PAGADOR_DOCUMENTO"));
		String pagadorNome = getString(boleto, "PAGADOR_NOME");
		String pagadorEndereco = getString(boleto, "PAGADOR_LOGRADOURO");
		// Number and complement are appended with ", ", e.g. "Rua A", "10", "apto 2" give "Rua A,
		// 10, apto 2", which must fit the 40 positions 275-314.
		if (!StrUtils.isNullOrEmpty(getString(boleto, "PAGADOR_NUMERO"))) {
			pagadorEndereco = pagadorEndereco + ", " + getString(boleto, "PAGADOR_NUMERO");
		}
		if (!StrUtils.isNullOrEmpty(getString(boleto, "PAGADOR_COMPLEMENTO"))) {
			pagadorEndereco = pagadorEndereco + ", " + getString(boleto, "PAGADOR_COMPLEMENTO");
		}
		String pagadorBairro = getString(boleto, "PAGADOR_BAIRRO");
		String pagadorCEP = getString(boleto, "PAGADOR_CEP");
		String avalistaNome = getString(boleto, "AVALISTA_NOME");
		// Held at 0, so position 150 is always "N".
		int aceite = 0; // N=NAO, A=ACEITO

		setPosition(18, 21, getAgencia());// Ag
		setPosition(22, 23, "00");// Reservado
		setPosition(24, 28, getConta());// Cc
		setPosition(29, 29, getContaDV());// DV da conta
		setPosition(30, 33, "    ");// Reservado
		setPosition(34, 37, "0000");// Reservado
		setPosition(38, 62, numeroDocumento);// Seu numero
		setPosition(63, 70, StrUtils.concatLeft(nossonumero, 8, "0"));// Nosso
																		// numero
		setPosition(71, 83, "0000000000000");
		setPosition(84, 86, carteira); // Carteira
		setPosition(87, 107, ""); // Uso do banco
		setPosition(108, 108, cartCodigo);
		setPosition(109, 110, "01"); // Ocorrencia
		setPosition(148, 149, tipoDoc);
		setPosition(150, 150, (aceite == 0 ? "N" : "A"));
		setPosition(151, 156, emissao);
		// Instruction values of zero or below are replaced by the defaults "32" and "10".
		if (instrucao1 > 0) {
			setPosition(157, 158, instrucao1);
		} else {
			setPosition(157, 158, "32"); // instrução 1 (a partir da 30ª dia da compensação, devolver título)
		}
		if (instrucao2 > 0) {
			setPosition(159, 160, instrucao2);
		} else {
			setPosition(159, 160, "10"); // instrução 2 (Títulos vencidos devolver a qualquer tempo)
		}

		setPosition(161, 173, juros);
		// The discount date is written only for a positive discount; otherwise the date field is
		// six zeros.
		if (desconto != null && desconto > 0) {
			setPosition(174, 179, deconto);// Data limite para desconto
		} else {
			setPosition(174, 179, "000000");// Data limite para desconto
		}
		setPosition(180, 192, desconto);// desconto
		setPosition(193, 205, 0L);// iof
		setPosition(206, 218, abatimento);// Abatimento
		// More than 11 digits gives "02", otherwise "01", and a null document also gives "01": a
		// 14-digit CNPJ gives "02", an 11-digit CPF "01".
		setPosition(219, 220, (pagadorDocumento == null ? "01" : (pagadorDocumento.length() > 11 ? "02" : "01")));// Codigo do pagador
																													// (01=CPF ou
																													// 02=CNPJ)
		setPosition(221, 234, StrUtils.concatLeft(pagadorDocumento, 14, "0"));// Cnpj
		setPosition(235, 264, pagadorNome);// nome sacado
		setPosition(265, 274, "          ");// brancos
		setPosition(275, 314, pagadorEndereco);// endereco sacado
		setPosition(315, 326, pagadorBairro);// bairro sacado
		setPosition(327, 334, pagadorCEP);// Cep sacado
		setPosition(335, 349, boleto, "PAGADOR_MUNICIPIO", FORMATO_TEXTO);// cidade sacado
		setPosition(350, 351, boleto, "PAGADOR_UF", FORMATO_TEXTO);// estado sacado
		setPosition(352, 381, avalistaNome);// Avalista
		setPosition(382, 385, "    ");// Brancos
		// A missing DATA_MORA leaves six zeros in 386-391.
		Date protestoData = getDate(boleto, "DATA_MORA");
		if (protestoData == null) {
			setPosition(386, 391, "000000");
		} else {
			setPosition(386, 391, protestoData);
		}
		// Only a positive day count is written; otherwise "00".
		int protestoDias = getInt(boleto, "DIAS_PROTESTO");
		if (protestoDias > 0) {
			setPosition(392, 393, protestoDias);
		} else {
			setPosition(392, 393, "00");// numero de dias do protesto (SE IGUAL A 0 NÃO PROTESTA AUTOMATICAMENTE)
		}
		setPosition(394, 394, " ");
	}

	@Override
	protected void addCustomFooter() {
		super.addCustomFooter();
		// Blanks every position from 2 to 394 after the base class has written its footer fields.
		setPosition(2, 394, " ");
	}

	/**
	 * Reads agency, account, DV and sequence number from a return-file header; a null result from
	 * the base class is passed on as null.
	 */
	@Override
	public Map<String, Object> getResumo(String header) {
		Map<String, Object> resumo = super.getResumo(header);
		if (resumo == null) {
			return null;
		}
		resumo.put("AGENCIA_NUMERO", getItem(header, 27, 30));
		resumo.put("CONTA_CORRENTE_NUMERO", getItem(header, 33, 37));
		resumo.put("CONTA_CORRENTE_DV", getItem(header, 38, 38));
		resumo.put("ARQUIVO_NUM_SEQUENCIAL", getItem(header, 109, 113));
		return resumo;
	}

	/**
	 * Reading positions differ from the writing layout: nosso número comes from 86-93 with its DV
	 * at 94, and only the portfolio letter at 108 is kept as CARTEIRA.
	 */
	@Override
	public Map<String, Object> getBoleto(Map<String, Object> boletoAnterior, String linha) {
		Map<String, Object> boleto = super.getBoleto(boletoAnterior, linha);
		if (boleto == null) {
			return null;
		}
		boleto.put("BENEFICIARIO_DOC", getString(linha, 4, 17));
		boleto.put("BENEFICIARIO_DOCUMENTO", getString(linha, 4, 17));
		boleto.put("CONTA_CORRENTE_NUMERO", getItem(linha, 24, 28));
		boleto.put("CONTA_CORRENTE_DV", getItem(linha, 29, 29));
		boleto.put("SEU_NUMERO", getString(linha, 38, 62));
		boleto.put("NOSSO_NUMERO", getItem(linha, 86, 93));
		boleto.put("NOSSO_NUMERO_DV", getItem(linha, 94, 94));
		boleto.put("NOSSO_NUMERO_COMPLETO", getItem(linha, 86, 94));
		boleto.put("CARTEIRA", getItem(linha, 108, 108));
		boleto.put("TIPO_OCORRENCIA", getItem(linha, 109, 110));
		boleto.put("OCORRENCIA", getOcorrencia(getItem(linha, 109, 110)));
		boleto.put("DOCUMENTO_NUMERO", getString(linha, 117, 126));
		boleto.put("DOCUMENTO_ESPECIE", getItem(linha, 174, 175));
		// Six-character day-month-year fields are parsed with DateUtils using the pattern
		// "ddMMyy".
		boleto.put("DATA_VENCIMENTO", DateUtils.toDate(getItem(linha, 147, 152), "ddMMyy"));
		boleto.put("DATA_PROCESSAMENTO", DateUtils.toDate(getItem(linha, 111, 116), "ddMMyy"));
		boleto.put("DATA_CREDITO", DateUtils.toDate(getItem(linha, 296, 301), "ddMMyy"));
		// fixar o CNPJ/CPF do pagador zerado
		boleto.put("PAGADOR_DOCUMENTO", "00000000000");
		boleto.put("PAGADOR_NOME", getItem(linha, 325, 377).trim());

		return boleto;
	}

	/**
	 * Classifies a two-digit return code: "02" as entrada, "03", "15", "16", "17" as rejeitado,
	 * "06", "07", "08" as liquidação, "09", "10", "32", "47", "72" as baixa, and any other code,
	 * including null, as alteração.
	 */
	private Object getOcorrencia(String ocorrencia) {
		if ("02".equals(ocorrencia)) {
			return OCORRENCIA_ENTRADA;
		}
		if ("03".equals(ocorrencia) || "15".equals(ocorrencia) || "16".equals(ocorrencia) || "17".equals(ocorrencia)) {
			return OCORRENCIA_REJEITADO;
		}
		if ("06".equals(ocorrencia) || "07".equals(ocorrencia) || "08".equals(ocorrencia)) {
			return OCORRENCIA_LIQUIDACAO;
		}
		if ("09".equals(ocorrencia) || "10".equals(ocorrencia) || "32".equals(ocorrencia) || "47".equals(ocorrencia)
				|| "72".equals(ocorrencia)) {
			return OCORRENCIA_BAIXA;
		}
		return OCORRENCIA_ALTERACAO;
	}

	/**
	 * Five digits, matching the zero padding in addHeaderFields and the 24-28 span read back in
	 * getBoleto.
	 */
	@Override
	protected int getContaNumeroTamanho() {
		return 5;
	}

}
