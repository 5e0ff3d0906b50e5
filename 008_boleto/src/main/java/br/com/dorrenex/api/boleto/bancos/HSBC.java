/*
 * Builds boletos for bank code 399 in two modes chosen by the carteira. CSB or COB in any case, or
 * exactly "0", selects the non-CNR mode; any other value, null included, selects CNR. prepare pads
 * nosso número to 13 digits and conta corrente to 7, and the conta corrente doubles as the client
 * code. The campo livre is client code, nosso número, a four-digit Julian due date and an app
 * digit (2 for CNR, 1 otherwise), which is 7+13+4+1 = 25 digits. A supplied nosso número DV is
 * used trimmed; otherwise one is calculated.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.Format;
import br.com.dorrenex.api.boleto.utils.JulianDate;
import br.com.dorrenex.api.boleto.utils.ModUtil;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;

public class HSBC extends BancoCore {

	public HSBC(DadosBoleto boleto) {
		super(boleto);
	}

	@Override
	public String getCarteiraFormatada() {
		return boleto.getCarteira();
	}

	@Override
	public void prepare() throws Exception {
		super.prepare();
		boleto.setNossoNumero(StrUtils.concatLeft(boleto.getNossoNumero(), 13, "0"));
		boleto.setContaCorrente(StrUtils.concatLeft(boleto.getContaCorrente(), 7, "0"));
	}

	@Override
	public void validate() throws Exception {
		super.validate();
		if (StrUtils.isNullOrEmpty(boleto.getNossoNumero())) throw new L2Exception("O nosso número (NOSSO_NUMERO) deve ser informado.");
		if (StrUtils.isNullOrEmpty(boleto.getContaCorrente())) throw new L2Exception("O número da conta corrente (CONTA_CORRENTE_NUMERO) deve ser informado.");
		if (StrUtils.isNullOrEmpty(boleto.getCarteira())) throw new L2Exception("A carteira (CARTEIRA) deve ser informada.");

	}

	public static boolean isCompatible(String codigoBanco) {
		if ("HSBC".equalsIgnoreCase(codigoBanco) || "399".equalsIgnoreCase(codigoBanco)) {
			return true;
		}
		return false;
	}

	@Override
	public String getNumero() {
		return "399";
	}

	@Override
	public String getAgenciaCodCedenteFormatado() {
		String agencia = boleto.getAgencia();
		String msgAgencia = agencia + " / ";
		if (isCNR()) {
			// In CNR mode the header shows the boleto's own client-code field, not the conta
			// corrente that getCodCliente returns.
			msgAgencia += boleto.getCodCliente();
		} else {
			msgAgencia += boleto.getContaCorrente() + "-" + boleto.getDvContaCorrente();
		}
		return msgAgencia;
	}

	@Override
	public String getNossoNumeroDv() {

		return StrUtils.isNullOrEmpty(boleto.getNossoNumeroDv()) ? //
				calcNossoNumeroDv(boleto.getNossoNumero()) : boleto.getNossoNumeroDv().trim();
	}

	private String calcNossoNumeroDv(String nossoNumero) {
		String dig = boleto.getNossoNumeroDv();
		if (StrUtils.isNullOrEmpty(dig)) {
			if (isCNR()) {
				// The first digit uses the 13-digit nosso número with weights 5–9 then 2–9, taken
				// mod 11. Remainders 0 and 10 both become "0", so 7 gives "7" and 10 gives "0".
				int resto = getSomaComPesos(Format.concatLeft(boleto.getNossoNumero(), 13, "0"),//
						new int[] { 5, 6, 7, 8, 9, 2, 3, 4, 5, 6, 7, 8, 9 }) % 11;
				String dv = null;
				if (resto == 0 || resto == 10) {
					dv = "0";
				} else {
					dv = String.valueOf(resto);
				}
				// soma do nosso número com DV e tipo "4", código do cliente e vencimento (ddMMyy)
				long soma = Long.valueOf(boleto.getNossoNumero() + dv + "4").longValue()
						+ Long.valueOf(getCodCliente()).longValue()
						+ Long.valueOf(DateUtils.format(boleto.getDataVencimento(), "ddMMyy")).longValue();
				// soma adds the number formed by nosso número, DV and "4" to the client code and
				// the ddMMyy due date, all parsed as longs. A non-digit throws
				// NumberFormatException. The same weights and the same 0/10 rule then give the
				// second digit.
				resto = getSomaComPesos(Format.concatLeft(String.valueOf(soma), 13, "0"), new int[] { 5, 6, 7, 8, 9, 2, 3, 4, 5, 6, 7, 8, 9 }) % 11;
				String dv2 = null;

				if (resto == 0 || resto == 10) {
					dv2 = "0";
				} else {
					dv2 = String.valueOf(resto);
				}
				// The CNR DV is three characters. For example, first digit 5 and second digit 0
				// give "540".
				return dv + "4" + dv2;
			} else {
				nossoNumero = getCodCliente() + boleto.getNossoNumero();
				return ModUtil.getModulo11(nossoNumero, 7);
			}
		} else {
			return dig;
		}
	}

	@Override
	public String getNossoNumeroCompleto() {
		return boleto.getNossoNumero() + getNossoNumeroDv();
	}

	@Override
	protected String montarCampoLivre() {
		return getCodCliente() + boleto.getNossoNumero() + getDataJuliano() + getApp();
	}

	private String getCodCliente() {
		return boleto.getContaCorrente();
	}

	@Override
	public String getCampo4() throws L2Exception {
		String fixo = "";
		if (isCNR()) {
			// Both branches put bank, currency, due factor and amount before the campo livre. CNR
			// mode builds the campo livre inline from the same parts montarCampoLivre uses.
			fixo = getNumero() //
					+ boleto.getMoeda()//
					+ boleto.getFatorVencimento()//
					+ boleto.getValorTitulo() //
					+ getCodCliente() + boleto.getNossoNumero() + getDataJuliano() + getApp();
		} else {
			fixo = getNumero() //
					+ boleto.getMoeda()//
					+ boleto.getFatorVencimento()//
					+ boleto.getValorTitulo()
					+ getCampoLivre();
		}
		return getDigitoCodigoBarras(fixo);
	}

	private String getDataJuliano() {
		Date vencimento = boleto.getDataVencimento();
		// The deprecated Date getters read the JVM default time zone. getMonth is zero-based and
		// getYear counts from 1900, which is why +1 and +1900 are added.
		int dia = vencimento.getDate();
		int mes = vencimento.getMonth() + 1;
		int ano = 1900 + vencimento.getYear();
		String ultimoDigitoAno = String.valueOf(ano).substring(3);
		int[] dataVencimento = { ano, mes, dia };
		int[] primeiroDiaAno = { ano, 1, 1 };
		// The difference from 1 January plus one is the day of the year, so 1 January is 1. The
		// 32nd day gives "032" followed by the last digit of the year.
		Double resultado = (JulianDate.toJulian(dataVencimento) - JulianDate.toJulian(primeiroDiaAno)) + 1.0;
		return Format.formatNumber(resultado.intValue(), "000") + ultimoDigitoAno;
	}

	private boolean isCNR() {
		String cart = boleto.getCarteira();
		if (cart != null && (cart.equalsIgnoreCase("CSB") || cart.equalsIgnoreCase("COB") || cart.equals("0"))) {
			return false;
		}
		return true;
	}

	private String getApp() {
		return isCNR() ? "2" : "1";
	}

}
