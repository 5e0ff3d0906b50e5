/*
 * Adjusts the ABRASF RPS for this standard. RPS type 0 is mapped to 1, the municipal tax code is
 * always emptied, the Id is the bare RPS number, and the rate and number masks are changed.
 */
package br.com.dorrenex.api.nfse.padrao.intersol;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

public class RPSIntersol extends RPSABRASF
{

	public RPSIntersol(final LoteRPS lote, final int numero, final String serie, int tipo, final int sequencia) 
	{
		// RPS tipo 0 becomes 1; every other value, negatives included, passes unchanged.
		super(lote, numero, serie, tipo == 0 ? 1 : tipo, sequencia);
	}

	@Override
	protected String getNumberMask()
	{
		// The default mask, read as a DecimalFormat-style pattern, allows up to two decimals and
		// drops trailing zeros; for example, 2.50 becomes "2.5".
		return "0.##";
	}
	@Override
	public void setDadosServico(final String itemListaServico, final String codigoCnae,
			final String codigoTributacaoMunicipio, final String discriminacao, final int codigoMunicipio, final int codigoMunicipioIncidencia)
	{
		// codigoTributacaoMunicipio is always sent empty, whatever the caller passes.
		super.setDadosServico(itemListaServico, codigoCnae, "", discriminacao, codigoMunicipio, codigoMunicipioIncidencia);
	}
	@Override
	protected String getIdValue(final int lote, final int numeroRPS, final String serieRPS, final int tipoRPS)
	{
		// Lot, series and type are ignored, so RPS 15 gets Id "15".
		return String.valueOf(numeroRPS);
	}
	
	@Override
	protected String getNumberMask(final String nomeTag) 
	{
		// Aliquota gets four decimals; Numero is zero-padded to seven digits, so 42 becomes
		// "0000042". All other tags use the base mask.
		if ("Aliquota".equals(nomeTag))
			return "0.0000";
		else
		if ("Numero".equals(nomeTag))
			return "0000000";
		else
			return super.getNumberMask(nomeTag);
	}
	@Override
	protected double getValorAliquota(double aliquota)
	{
		// The rate is returned unchanged, with no scaling.
		return aliquota;
	}
}
