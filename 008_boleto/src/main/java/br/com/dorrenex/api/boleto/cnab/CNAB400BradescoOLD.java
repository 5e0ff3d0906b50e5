/*
 * Writes a Bradesco CNAB 400 remittance file by appending fixed-width fields in sequence through
 * the inherited append calls, so a field's column comes only from the order and widths of the
 * calls before it. The constructor reads the beneficiary data from the map and writes the header
 * at once, so the header comes before any detail. Each addDetalhe(Map) call reads one title, takes
 * the check digit off the nosso número when no separate DV is given, and hands off to the public
 * overload. That overload emits one record, or two for an alteration, through the private record
 * writer. close then appends the footer.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.Map;

public class CNAB400BradescoOLD extends CNAB400Append {
	
	/**
	 * Filled once by the constructor; agencia, conta, contaDV and cnpjEmpresa are then passed to
	 * every detail record that addDetalhe(Map) writes.
	 */
	private String agencia;
	private String conta;
	private String contaDV;
	private String nomeEmpresa;
	private String cnpjEmpresa;
	private String codigo;
	
	
	public CNAB400BradescoOLD(Map<String, Object> dados) throws L2Exception {
		super(dados);
		// String.valueOf turns a missing key into the four-character text "null", and that text is
		// what the header would then carry.
		nomeEmpresa = String.valueOf(dados.get("BENEFICIARIO_NOME"));
		cnpjEmpresa = StrUtils.somenteNumeros(getString(dados, new String[] { "BENEFICIARIO_DOCUMENTO", "BENEFICIARIO_DOC" }));
		agencia = getString(dados, "AGENCIA_NUMERO");
		conta = String.valueOf(dados.get("CONTA_CORRENTE_NUMERO"));
		contaDV = String.valueOf(dados.get("CONTA_CORRENTE_DV"));
		codigo = String.valueOf(dados.get("CONTA_CODIGO"));
		// The header is written here, before any call to addDetalhe can append details, which
		// keeps the 0 record first in the file.
		addHeader(agencia, conta, contaDV, nomeEmpresa, codigo);
	}

	/**
	 * 001-001 ---- 0=Header / 1=Detalhe / 9=Trailler<br>
	 * 002-002 ---- Tipo Operação: "1"<br>
	 * 003-009 ---- Identificação Operação: "REMESSA"<br>
	 * 010-011 ---- Tipo Serviço: "01"<br>
	 * 012-026 ---- Identificação do Serviço: "COBRANCA    "<br>
	 * 027-046 ---- Código da Empresa: codigo com zeros à esquerda<br>
	 * 047-076 ---- Nome Empresa: nomeEmpresa<br>
	 * 077-079 ---- Código do Banco: "237"<br>
	 * 080-094 ---- Nome do Banco: "Bradesco"<br>
	 * 095-100 ---- Data da Gravação<br>
	 * 101-394 ---- Brancos
	 */
	public void addHeader(String agencia, String conta, String contaDV, String nomeEmpresa, String codigo) {
		append("0");
		append("1");
		append("REMESSA");
		append("01");
		// "COBRANCA" is padded to 15 characters to fill columns 012-026.
		append("COBRANCA", 15);
		// Left-padded with zeros to 20 characters, so a codigo of "1234" is written as sixteen
		// zeros followed by 1234.
		append(StrUtils.concatLeft(codigo, 20, "0"));
		append(nomeEmpresa, 30);
		append(getCodBanco());
		append(getDescBanco(), 15);
		// The recording date is the moment the object is built, not a date from the input map.
		append(new Date());
		// The 294 blanks fill columns 101-394, so the header ends at column 394.
		append("", 294);
		// Closes the header record; every record built in this class ends with this call.
		fimRegistro();
	}
	
	@Override
	protected String getDescBanco() {
		return "Bradesco";
	}

	@Override
	protected String getCodBanco() {
		return "237";
	}	
	
	
	/**
	 * Writes one detail record whose columns follow only from the order and widths of these
	 * appends, so inserting, removing or resizing a call shifts every later field.
	 */
	private void addDetalhe(String agencia, String conta, String contaDV, String cnpjEmpresa, String documentoDescricao, 
			String carteira, String nossoNumero, String nossoNumeroDv, String documentoNumero, Date dataVencimento, Double valorBoleto, 
			String documentoEspecie, boolean aceite, Date dataProcessamento, int instrucao1, int instrucao2, Double jurosValorDiario, Date descontoDataLimite, 
			Double descontoValor, Double abatimentoValor, String pagadorDocumento, String pagadorNome, String pagadorLogradouro, String pagadorBairro, 
			String pagadorCep, String pagadorMunicipio, String pagadorUf, String avalistaNome, Date moraData, int protestoDias, String ocorrencia) {

		// Record type 1 marks a detail line, matching the 0/1/9 legend on addHeader.
		append("1");
		append("00000");
		append("0");
		append("     ");
		append("", 7);
		append(" ");		
		append("0");

		append(carteira, 3);

		// Agency is zero-padded to 5 and account to 7, then one DV character, so agencia "123"
		// becomes "00123".
		append(StrUtils.concatLeft(agencia, 5, "0"));
		append(StrUtils.concatLeft(conta, 7, "0"));
		append(contaDV, 1);
		append(documentoDescricao, 25);
		append(getCodBanco());
		append("0");
		append("0000");

		// Nosso número is zero-padded to 11 digits, with its check digit written right after.
		append(StrUtils.concatLeft(nossoNumero, 11, "0"));
		append(nossoNumeroDv);
		append(0, 10);
		append("2");
		append("N");
		append("", 10);
		
		append(" ");
		append(" ");
		append("  ");
		// Always two characters here: "01", "06" or "31", keeping the fields after it
		// aligned.
		append(ocorrencia);
		
		append(documentoNumero, 10);
		append(dataVencimento);
		append(valorBoleto);
		append(getCodBanco());
		append("00000");
		append(documentoEspecie);
		append("N");
		append(DateUtils.format(dataProcessamento, "ddMMyy"));
		
		// A positive instruction code is written in two positions; zero or a negative value leaves
		// two blanks so the next field keeps its column.
		if (instrucao1 > 0) {
			append(instrucao1, 2);
		} else {
			append("  ");
		}
		
		if (instrucao2 > 0) {
			append(instrucao2, 2);
		} else {
			append("  ");
		}
		
		append(jurosValorDiario);

		// The discount deadline is written only when there is a discount; otherwise six zeros hold
		// the same six-character slot.
		if (descontoValor > 0) {
			append(descontoDataLimite);
		} else {
			append("000000");
		}
		
		append(descontoValor);
		append(0, 13);
		append(abatimentoValor);
		// Once reduced by somenteNumeros, a document longer than 11 characters, such as a 14-digit
		// CNPJ, is typed 02; 11 characters or fewer, or null, is typed 01.
		if (pagadorDocumento != null) {
			pagadorDocumento = StrUtils.somenteNumeros(pagadorDocumento);
		}
		
		append(pagadorDocumento == null ? "01" : pagadorDocumento.length() > 11 ? "02" : "01");
		append(pagadorDocumento, 14);
		append(pagadorNome, 40);
		append(pagadorLogradouro, 40);
		append(pagadorBairro, 12);
		append(pagadorCep, 8);

		append(avalistaNome, 60);
		
		// Ends the detail record; when ocorrencia is 06 and then 31, this runs twice and gives two
		// consecutive records.
		fimRegistro();			
	}

	/**
	 * An alteration emits one record with ocorrencia 06 followed by one with 31, both with the
	 * same data; otherwise a single record goes out with ocorrencia 01.
	 */
	public void addDetalhe(String agencia, String conta, String contaDV, String cnpjEmpresa, String documentoDescricao, 
			String carteira, String nossoNumero, String nossoNumeroDv, String documentoNumero, Date dataVencimento, Double valorBoleto, 
			String documentoEspecie, boolean aceite, Date dataProcessamento, int instrucao1, int instrucao2, Double jurosValorDiario, Date descontoDataLimite, 
			Double descontoValor, Double abatimentoValor, String pagadorDocumento, String pagadorNome, String pagadorLogradouro, String pagadorBairro, 
			String pagadorCep, String pagadorMunicipio, String pagadorUf, String avalistaNome, Date moraData, int protestoDias, boolean alteracao) {

		if (alteracao) {
			// Alteracao gera dois registros: ocorrencias 06 e 31
			addDetalhe(agencia, conta, contaDV, cnpjEmpresa, documentoDescricao, carteira, nossoNumero, nossoNumeroDv, documentoNumero, dataVencimento, 
					valorBoleto, documentoEspecie, aceite, dataProcessamento, instrucao1, instrucao2, jurosValorDiario, descontoDataLimite,
					descontoValor, abatimentoValor, pagadorDocumento, pagadorNome, pagadorLogradouro, pagadorBairro,
					pagadorCep, pagadorMunicipio, pagadorUf, avalistaNome, moraData, protestoDias,
					"06");

			addDetalhe(agencia, conta, contaDV, cnpjEmpresa, documentoDescricao, carteira, nossoNumero, nossoNumeroDv, documentoNumero, dataVencimento, 
					valorBoleto, documentoEspecie, aceite, dataProcessamento, instrucao1, instrucao2, jurosValorDiario, descontoDataLimite,
					descontoValor, abatimentoValor, pagadorDocumento, pagadorNome, pagadorLogradouro, pagadorBairro,
					pagadorCep, pagadorMunicipio, pagadorUf, avalistaNome, moraData, protestoDias,
					"31");
		} else {
			addDetalhe(agencia, conta, contaDV, cnpjEmpresa, documentoDescricao, carteira, nossoNumero, nossoNumeroDv, documentoNumero, dataVencimento, 
					valorBoleto, documentoEspecie, aceite, dataProcessamento, instrucao1, instrucao2, jurosValorDiario, descontoDataLimite,
					descontoValor, abatimentoValor, pagadorDocumento, pagadorNome, pagadorLogradouro, pagadorBairro,
					pagadorCep, pagadorMunicipio, pagadorUf, avalistaNome, moraData, protestoDias,
					"01");
		}

	}

	/**
	 * Reads one title from the map and pairs it with the beneficiary fields captured by the
	 * constructor before handing off to the overload that picks the ocorrencia.
	 */
	@Override
	public void addDetalhe(Map<String, Object> dados) throws L2Exception {

		String documentoDescricao = getString(dados, "DOCUMENTO_DESCRICAO");
		String carteira = String.valueOf(dados.get("CARTEIRA"));
		String nossoNumero = getString(dados, "NOSSO_NUMERO");
		String nossoNumeroDv = getString(dados, "NOSSO_NUMERO_DV");
		// With no separate DV, the last character of NOSSO_NUMERO becomes the DV: "123456789012"
		// gives nossoNumero "12345678901" and DV "2"; an empty value makes substring throw
		// StringIndexOutOfBoundsException.
		if (StrUtils.isNullOrEmpty(nossoNumeroDv)) {
			int pos = nossoNumero.length();
			nossoNumeroDv = nossoNumero.substring(pos - 1, pos);
			nossoNumero = nossoNumero.substring(0, pos - 1);
		}
		String documentoNumero = getString(dados, "DOCUMENTO_NUMERO");
		Date dataVencimento = getDate(dados, "DATA_VENCIMENTO");
		Double valorBoleto = getDouble(dados, "VALOR_BOLETO");
		String documentoEspecie = getString(dados, "DOCUMENTO_ESPECIE");
		boolean aceite = getBoolean(dados, "DOCUMENTO_ACEITE");
		Date dataProcessamento = getDate(dados, "DATA_PROCESSAMENTO");
		int instrucao1 = getInt(dados, "CODIGO_INSTRUCAO1");
		int instrucao2 = getInt(dados, "CODIGO_INSTRUCAO2");
		Double jurosValorDiario = getDouble(dados, "JUROS_VALOR_DIARIO");

		Date descontoDataLimite = getDate(dados, "DESCONTO_DATA_LIMITE");
		Double descontoValor = getDouble(dados, "DESCONTO_VALOR");

		Double abatimentoValor = getDouble(dados, "ABATIMENTO_VALOR");
		String pagadorDocumento = getString(dados, "PAGADOR_DOCUMENTO");
		String pagadorNome = getString(dados, "PAGADOR_NOME");
		String pagadorLogradouro = getString(dados, "PAGADOR_LOGRADOURO");
		String pagadorBairro = getString(dados, "PAGADOR_BAIRRO");
		String pagadorCep = getString(dados, "PAGADOR_CEP");
		String pagadorMunicipio = getString(dados, "PAGADOR_MUNICIPIO");
		String pagadorUf = getString(dados, "PAGADOR_UF");
		String avalistaNome = getString(dados, "AVALISTA_NOME");
		Date moraData = getDate(dados, "MORA_DATA");

		int protestoDias = getInt(dados, "PROTESTO_DIAS");
		
		// Either flag counts as an alteration, which makes the overload emit the 06 and 31 pair.
		boolean alteracao = getBoolean(dados, "ALTERACAO") || getBoolean(dados, "ALTERADO");

		addDetalhe(agencia, conta, contaDV, cnpjEmpresa, documentoDescricao, carteira, nossoNumero, nossoNumeroDv, documentoNumero, dataVencimento, valorBoleto, 
					documentoEspecie, aceite, dataProcessamento, instrucao1, instrucao2, jurosValorDiario, descontoDataLimite,
					descontoValor, abatimentoValor, pagadorDocumento, pagadorNome, pagadorLogradouro, pagadorBairro,
					pagadorCep, pagadorMunicipio, pagadorUf, avalistaNome, moraData, protestoDias, alteracao);

	}

	@Override
	public void close(Map<String, Object> dados) throws L2Exception {
		// Appends the footer, which only belongs at the end, so this call comes after every
		// addDetalhe.
		addFooter(dados);
	}


	
}
