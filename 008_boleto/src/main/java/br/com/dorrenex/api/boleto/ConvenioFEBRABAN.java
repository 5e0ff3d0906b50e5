package br.com.dorrenex.api.boleto;

import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

// Código de barras / linha digitável de convênios no padrão FEBRABAN (44 posições, 4 campos de 11 dígitos + DV)
public class ConvenioFEBRABAN {

	private static final String IDENTIFICACAO_PRODUTO = "8";

	// Calculo do DV 6=modulo10 e 8=modulo11
	private static final String CALC_DV_6_MODULO10 = "6";
	private static final String CALC_DV_8_MODULO11 = "8";

	private static final int SEGMENTO_CNPJ = 6;

	private String codigoBarras;
	private String dvTipo;

	public String getCodigoBarras() {
		return this.codigoBarras;
	}

	public String getLinhaDigitavel() {
		return getCamposFormatado("", "   ");
	}

	/**
	 * Accepts 48 digits (line form, with the DV stripped from each block at indexes 11, 23, 35 and
	 * 47), 44 digits (kept as is, DVs unchecked) or 43 digits (the general DV is inserted). Any
	 * other length throws, and null throws NullPointerException.
	 */
	public ConvenioFEBRABAN(String codigoBarras) throws Exception {

		// Linha digitável (48 posições): remove o DV de cada um dos 4 campos
		if (codigoBarras.length() == 48)
			codigoBarras = codigoBarras.substring(0, 11) + codigoBarras.substring(12, 23)
					+ codigoBarras.substring(24, 35) + codigoBarras.substring(36, 47);

		if (codigoBarras.length() == 44) {
			// The third digit selects the DV method: "6" or "7" uses module 10, and any other value
			// uses module 11.
			this.dvTipo = codigoBarras.substring(2, 3);
			this.codigoBarras = codigoBarras;
		} else {
			if (codigoBarras.length() == 43) {
				this.dvTipo = codigoBarras.substring(2, 3);
				setDados(codigoBarras);
			} else {
				throw new Exception("Código de barras inválido: " + codigoBarras);
			}
		}
	}

	public String toString() {
		return getCamposFormatado("-", " ");
	}

	public ConvenioFEBRABAN(int segmento, String convenio, double dblValorEmReais,
			java.util.Date dtVencimento, String sCampoLivre) {
		// Codes built from parts always use module 10.
		this.dvTipo = CALC_DV_6_MODULO10;
		setDados(buildDados(segmento, convenio, dblValorEmReais, dtVencimento, sCampoLivre));
	}

	// Insere o DV geral na 4ª posição
	private void setDados(String dados) {
		String modulo = getModulo(dados);

		// The DV is computed over the 43 digits, then placed at index 3. That shifts the value to
		// indexes 4–14, which getValor reads.
		this.codigoBarras = (dados.substring(0, 3) + modulo + dados.substring(3));
	}

	private String buildDados(int segmento, String convenio, double dblValorEmReais,
			java.util.Date dtVencimento, String sCampoLivre) {
		StringBuilder dados = new StringBuilder();

		dados.append(IDENTIFICACAO_PRODUTO); // Código identificação do produto
		dados.append(segmento); // Segmento
		dados.append(this.dvTipo); // Código do tipo de módulo (6 = MOD.10 ou 8 = MOD.11)
		dados.append(getMoeda(dblValorEmReais)); // Valor (sem pontos ou vigulas, com zeros a esquerda
													// totalizando 11 posições)

		if (segmento == SEGMENTO_CNPJ) {
			dados.append(convenio);
			dados.append(buildCampoLivre(dtVencimento, sCampoLivre, 21));
		} else {
			// Agencia-Beneficiario
			dados.append(convenio);
			dados.append(buildCampoLivre(dtVencimento, sCampoLivre, 25));
		}

		return dados.toString();
	}

	// =====================
	// Metodos get auxiliares
	// =====================

	public int getSegmento() {
		return Integer.parseInt(this.codigoBarras.substring(1, 2));
	}

	public String getBeneficiario() {
		if (SEGMENTO_CNPJ == getSegmento()) {
			return this.codigoBarras.substring(15, 23);
		}

		return this.codigoBarras.substring(15, 19);
	}

	public double getValor() {
		return Double.parseDouble(this.codigoBarras.substring(4, 15)) / 100.0D;
	}

	public java.util.Date getDtVencimento() throws ParseException {
		String dtVencimento = "";
		if (SEGMENTO_CNPJ == getSegmento()) {
			dtVencimento = this.codigoBarras.substring(23, 31);
		} else {
			dtVencimento = this.codigoBarras.substring(19, 27);
		}

		return new SimpleDateFormat("yyyyMMdd").parse(dtVencimento);
	}

	private String buildCampoLivre(java.util.Date dtVencimento, String sCampoLivre, int tam) {
		if (dtVencimento != null) {
			// With a date, 8 digits go to yyyyMMdd and the free field is cut or left-zero-padded
			// to tam-8. For example, tam 25 gives 17. A null sCampoLivre throws.
			if (sCampoLivre.length() > tam - 8)
				sCampoLivre = sCampoLivre.substring(0, tam - 8);
			else if (sCampoLivre.length() < tam - 8) {
				sCampoLivre = StrUtils.concatLeft(sCampoLivre, tam - 8, "0");
			}
			return encodeDate(dtVencimento) + sCampoLivre;
		}

		if (sCampoLivre.length() > tam)
			sCampoLivre = sCampoLivre.substring(0, tam);
		else if (sCampoLivre.length() < tam) {
			sCampoLivre = StrUtils.concatLeft(sCampoLivre, tam, "0");
		}

		return sCampoLivre.substring(0, tam);
	}

	private String encodeDate(java.util.Date dtVencimento) {
		if (dtVencimento == null) {
			return "00000000";
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(dtVencimento);
	}

	private static String getMoeda(double dblValorEmReais) {
		// For example, 123.45 becomes "000000123.45", then "00000012345" (11 digits). The comma
		// replacement covers locales that print a decimal comma. Values above 999999999.99 give
		// more than 11 digits and shift every later field.
		return String.format("%012.2f", new Object[] { Double.valueOf(dblValorEmReais) })
				.replace(".", "").replace(",", "");
	}

	// =====================
	// Métodos que retornam os 4 campos de um código de barras FEBRABAN
	// =====================

	public String getCampo1(String sSeparadorVertical) {
		// Each 11-digit block gets its own DV, using the same method as the general DV.
		String campo = this.codigoBarras.substring(0, 11);
		String dv = getModulo(campo);

		return campo + sSeparadorVertical + dv;
	}

	public String getCampo2(String sSeparadorVertical) {
		String campo = this.codigoBarras.substring(11, 22);
		String dv = getModulo(campo);

		return campo + sSeparadorVertical + dv;
	}

	public String getCampo3(String sSeparadorVertical) {
		String campo = this.codigoBarras.substring(22, 33);
		String dv = getModulo(campo);

		return campo + sSeparadorVertical + dv;
	}

	public String getCampo4(String sSeparadorVertical) {
		String campo = this.codigoBarras.substring(33, 44);
		String dv = getModulo(campo);

		return campo + sSeparadorVertical + dv;
	}

	// =========================================================
	// Métodos auxiliares privados para cálculo de dígitos verificadores dos detalhes
	// =========================================================

	private String getModulo(String sDados) {
		if (CALC_DV_6_MODULO10.equals(this.dvTipo) || "7".equals(this.dvTipo)) {
			return getModulo10(sDados);
		}

		return getModulo11(sDados);
	}

	public String getCamposFormatado() {
		return getCamposFormatado(" ", "   ");
	}

	// =========================================================
	// Método que retorna os 4 campos do código de barras, já formatado para
	// impressão e leitura
	// =========================================================

	public String getCamposFormatado(String sSeparadorVertical, String sSeparadorHorizontal) {

		return getCampo1(sSeparadorVertical) + sSeparadorHorizontal + getCampo2(sSeparadorVertical)
				+ sSeparadorHorizontal + getCampo3(sSeparadorVertical) + sSeparadorHorizontal + getCampo4(sSeparadorVertical);
	}

	// Cálculo do módulo 10 (Sequencia 2,1,2,1,..), da direita para a esquerda
	private static final String getModulo10(String sDados) {
		int peso = 2;
		int aux = 0;
		int total = 0;

		// Weights run 2,1,2,… from the right, and products of 10 or more add their digits. For
		// example, "12" gives 2×2 + 1×1 = 5, so the DV is 5. A non-digit throws
		// NumberFormatException.
		for (int p = sDados.length(); p > 0; p--) {
			aux = Integer.parseInt(sDados.substring(p - 1, p)) * peso;
			total += (aux / 10 + aux % 10);

			peso = (peso == 1) ? 2 : 1;
		}

		int dv = 0;
		dv = 10 - total % 10;

		// A total that is a multiple of 10 yields 10, which becomes 0.
		if (dv > 9) {
			dv = 0;
		}

		return String.valueOf(dv);
	}

	// Cálculo do módulo 11 (Sequencia 2,3,4,..,9), da direita para a esquerda
	private static final String getModulo11(String sDados) {
		int peso = 2;
		int aux = 0;
		int total = 0;

		for (int p = sDados.length(); p > 0; p--) {
			aux = Integer.parseInt(sDados.substring(p - 1, p));
			total += aux * peso;

			// Weights cycle 2..9 from the right. For example, "12" gives 2×2 + 1×3 = 7, the
			// remainder is 7, and the DV is 11 - 7 = 4.
			peso = (peso == 9) ? 2 : (peso + 1);
		}

		int resto = total % 11;

		int dv = 0;

		if ((resto == 0) || (resto == 1)) {
			dv = 0;
		} else if (resto == 10) {
			dv = 1;
		} else {
			dv = 11 - resto;
		}

		return String.valueOf(dv);
	}
}
