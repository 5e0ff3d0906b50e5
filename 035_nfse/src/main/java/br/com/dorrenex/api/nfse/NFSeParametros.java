/*
 * Holds a parameter-name string whose value equals its field name.
 */
package br.com.dorrenex.api.nfse;

public class NFSeParametros
{
	public static String FORMA_PAGAMENTO_DESCRICAO = "FORMA_PAGAMENTO_DESCRICAO";
}
