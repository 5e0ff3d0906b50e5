/*
 * Abstract contract for one bank's boleto rules: subclasses supply the bank number, barcode, typed
 * line, formatted codes, nosso número with check digit and printed texts. They build the free
 * field internally. Several methods may throw.
 */
package br.com.dorrenex.api.boleto.model;

import br.com.dorrenex.api.utils.L2Exception;

public abstract class Banco {

	abstract public String getNumero();

	abstract public String getCodigoBarras() throws L2Exception;

	abstract public String getLinhaDigitavel() throws Exception;

	abstract public String getCarteiraFormatada();

	abstract public String getAgenciaCodCedenteFormatado();

	abstract public String getNossoNumeroCompleto();

	abstract protected String montarCampoLivre();

	abstract public String getNossoNumeroDv();

	abstract public String getNumeroCompleto();

	abstract public String getCampoUsoDoBanco();

	abstract public String getTextoInstrucoes();

	abstract public String getTextoFichaCompensacao();

	abstract public void prepare() throws Exception;

	/**
	 * DadosBoleto arrives only here, and the getters take no arguments, so their results come from
	 * state the subclass holds.
	 */
	abstract public void calculate(DadosBoleto dadosBoleto) throws Exception;

}
