package br.com.dorrenex.api.nfse.padrao.sigiss;

import br.com.dorrenex.api.nfse.xml.NFSeXMLBuilder;

/**
 * RPS of the SIGISS2 lote: the same DescricaoRps fields as RPSSIGISS, in the lote's builder.
 */
public class RPSSIGISS2 extends RPSSIGISS
{
	public RPSSIGISS2(NFSeXMLBuilder builder, LoteRPSSIGISS2 lote, int numero, String serie, int tipo, int sequencia)
	{
		super(builder, lote, numero, serie, tipo, sequencia);
	}
}
