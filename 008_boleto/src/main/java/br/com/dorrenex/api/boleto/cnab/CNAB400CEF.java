/*
 * Fills Caixa Econômica Federal CNAB 400 records by placing each field at inclusive 1-based
 * columns through setPosition, with each hook calling its superclass version first and then
 * writing its own columns. setDadosCedente sets the SIGCB flag, so it must run before
 * addHeaderFields and addDetailsFields, both of which read that flag. In detail records the flag
 * switches columns 21-108 between a beneficiary-code layout and an agency, account and nosso
 * número layout. Columns 143-394 are written the same way for both layouts.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.Map;

public class CNAB400CEF extends CNAB400Posicao {

	/**
	 * False until setDadosCedente runs; only after that call does it decide the SIGCB layout.
	 */
	boolean SIGCB = false;
	
	public CNAB400CEF() throws L2Exception {
		super();
		
	}
	
	@Override
	public void setDadosCedente(Map<String, Object> dados) throws L2Exception {
		super.setDadosCedente(dados);		

		// The comparison ignores case, so "sigcb" also selects the layout; a missing key gives the
		// text "null", which leaves the flag false.
		SIGCB = "SIGCB".equalsIgnoreCase(String.valueOf(dados.get("CARTEIRA_TIPO")));
				
	}

	@Override
	protected int getContaNumeroTamanho() {
		// Width of the account number reported to the superclass for this bank.
		return 7;
	}

	@Override
	protected void addHeaderFields(Map<String, Object> dados) throws L2Exception {
		super.addHeaderFields(dados);
		if (SIGCB) {
			// The SIGCB header carries the beneficiary code in columns 31-37.
			setPosition(31, 37, getBeneficiarioCodigo());
		}
		
		// The file's sequence number goes in the header's last five columns, 390-394.
		setPosition(390, 394, dados, "ARQUIVO_NUM_SEQUENCIAL", FORMATO_INTEIRO);
		
	}

	@Override
	protected String getDescBanco() {
		return "C ECON FEDERAL";
	}

	@Override
	protected String getCodBanco() {
		return "104";
	}

	@Override
	protected void addDetailsFields(Map<String, Object> dados) throws Exception {
		super.addDetailsFields(dados);
		String documentoNumero = getString(dados, "DOCUMENTO_NUMERO");
		String carteira = String.valueOf(dados.get("CARTEIRA"));
		String nossoNumero = getString(dados, "NOSSO_NUMERO");
		String nossoNumeroDv = getString(dados, "NOSSO_NUMERO_DV");
		// With no separate DV, the last character of NOSSO_NUMERO is taken as the DV and removed
		// from the number; only the non-SIGCB branch uses the two parts.
		if (StrUtils.isNullOrEmpty(nossoNumeroDv)) {
			int pos = nossoNumero.length();
			nossoNumeroDv = nossoNumero.substring(pos - 1, pos);
			nossoNumero = nossoNumero.substring(0, pos - 1);
		}
				
		String documentoEspecie = getString(dados, "DOCUMENTO_ESPECIE");
		
		Date dataProcessamento = getDate(dados, "DATA_PROCESSAMENTO");
		int instrucaoCobranca1 = getInt(dados, "INSTRUCAO_COBRANCA1");
		int instrucaoCobranca2 = getInt(dados, "INSTRUCAO_COBRANCA2");
		Double jurosValorDiario = getDouble(dados, "JUROS_VALOR_DIARIO");

		Date descontoDataLimite = getDate(dados, "DESCONTO_DATA_LIMITE");
		Double descontoValor = getDouble(dados, "DESCONTO_VALOR");
		
		Double abatimentoValor = getDouble(dados, "ABATIMENTO_VALOR");
		String pagadorDocumento = StrUtils.somenteNumeros(getString(dados, "PAGADOR_DOCUMENTO"));
		String pagadorNome = getString(dados, "PAGADOR_NOME");
		String pagadorLogradouro = getString(dados, "PAGADOR_LOGRADOURO");
		String pagadorBairro = getString(dados, "PAGADOR_BAIRRO");
		String pagadorCep = getString(dados, "PAGADOR_CEP");
		String pagadorMunicipio = getString(dados, "PAGADOR_MUNICIPIO");
		String pagadorUf = getString(dados, "PAGADOR_UF");
		String avalistaNome = getString(dados, "AVALISTA_NOME");

		setPosition(2, 6, "00000");
		setPosition(7, 7, "0");
		setPosition(8, 12, "    ");
		setPosition(13, 19, "");
		setPosition(20, 20, " ");
		
		if (SIGCB) {	
			// An 8-character beneficiary code goes straight into columns 21-27; any other length
			// gets a 0 in column 21 and the code in 22-27.
			if (getBeneficiarioCodigo().length() == 8) {
				setPosition(21, 27, getBeneficiarioCodigo());
			} else {
				setPosition(21, 21, "0");
				setPosition(22, 27, getBeneficiarioCodigo());
			}
			setPosition(28, 28, "2");
			setPosition(29, 29, "0");
			setPosition(30, 31, 0L);
			setPosition(32, 56, documentoNumero);
		
			setPosition(32, 56, documentoNumero);
			// SIGCB writes NOSSO_NUMERO exactly as it is in the map, so the DV split above does
			// not affect these columns.
			setPosition(57, 73, dados, "NOSSO_NUMERO");
			setPosition(74, 75, "  ");
			setPosition(76, 76, " ");
			setPosition(77, 77, " ");
			
			setPosition(78, 83, dados, "JUROS_MENSAL_DATA");
			setPosition(84, 84, "0");	
			
			setPosition(85, 106, "");
			setPosition(107, 108, "01");
				
		} else {
			// The non-SIGCB layout places carteira, then agency zero-padded to 5 and account to 7,
			// then the account DV.
			setPosition(21, 21, "0");
			setPosition(22, 24, carteira);
			setPosition(25, 29, StrUtils.concatLeft(getAgencia(), 5, "0"));
			setPosition(30, 36, StrUtils.concatLeft(getConta(), 7, "0"));
			setPosition(37, 37, getContaDV());
			setPosition(38, 62, documentoNumero);
			setPosition(63, 65, getCodBanco());
			setPosition(66, 66, "0");
			setPosition(67, 70, "0000");
	
			// Nosso número is zero-padded to 11 in columns 71-81, with the split-off DV in column
			// 82.
			setPosition(71, 81, StrUtils.concatLeft(nossoNumero, 11, "0"));
			setPosition(82, 82, nossoNumeroDv);
			setPosition(83, 92, 0L);
			setPosition(93, 93, "2");
			setPosition(94, 94, "N");
			setPosition(95, 104, "");
			
			setPosition(105, 105, " ");
			setPosition(106, 106, " ");
			setPosition(107, 108, "  ");
		}
		
		setPosition(143, 147, "00000");
		setPosition(148, 149, documentoEspecie);
		setPosition(150, 150, "N");
		setPosition(151, 156, dataProcessamento);
		// Instruction codes are written only when positive; otherwise an empty value goes to
		// columns 157-158.
		if (instrucaoCobranca1 > 0) {
			setPosition(157, 158, instrucaoCobranca1);
		} else {
			setPosition(157, 158, "");
		}
		
		if (instrucaoCobranca2 > 0) {
			setPosition(159, 160, instrucaoCobranca2);
		} else {
			setPosition(159, 160, "");
		}
		
		setPosition(161, 173, jurosValorDiario);

		// The discount deadline is written only when a discount value exists and is above zero;
		// otherwise 000000 fills columns 174-179.
		if ((descontoValor != null) && descontoValor > 0) {
			setPosition(174, 179, descontoDataLimite);
		} else {
			setPosition(174, 179, "000000");
		}
		
		setPosition(180, 192, descontoValor);
		setPosition(193, 205, 0L);
		setPosition(206, 218, abatimentoValor);
		
		// A payer document longer than 11 digits is typed 02; shorter documents and null are typed
		// 01.
		setPosition(219, 220, pagadorDocumento == null ? "01" : pagadorDocumento.length() > 11 ? "02" : "01");
		setPosition(221, 234, pagadorDocumento);
		setPosition(235, 274, pagadorNome);
		setPosition(275, 314, pagadorLogradouro);
		setPosition(315, 326, pagadorBairro);
		setPosition(327, 334, pagadorCep);
		setPosition(335, 349, pagadorMunicipio);
		setPosition(350, 351, pagadorUf);
		// Fine date and value are copied from the map with this overload's default formatting,
		// with no local conversion.
		setPosition(352, 357, dados, "MULTA_ATRASO_DATA");
		setPosition(358, 367, dados, "MULTA_ATRASO_VALOR");
		

		setPosition(368, 389, avalistaNome);
		setPosition(390, 391, dados, "PROTESTO_DIAS_CORRIDOS");
		setPosition(392, 393, "00");
		setPosition(394, 394, "1");		
	}


	
}
