/*
 * Tailors the ABRASF RPS to ABACO. The identifier is only the RPS number, the municipal taxation
 * code is always blanked, and some fields get their own number masks.
 */
package br.com.dorrenex.api.nfse.padrao.abaco;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

public class RPSAbaco extends RPSABRASF
{

	public RPSAbaco(LoteRPS loteRPS, int numero, String serie, int tipo, int sequence)
	{
		super(loteRPS, numero, serie, tipo, sequence);
	}

	@Override
	protected String getNumberMask(){
		return "0.##";
	}
	
	@Override
	public void setDadosServico(String ItemListaServico, String CodigoCnae, String CodigoTributacaoMunicipio, String Discriminacao, int CodigoMunicipio, int codigoMunicipioIncidencia){
		// Whatever CodigoTributacaoMunicipio is passed, an empty string is stored.
		super.setDadosServico(ItemListaServico, CodigoCnae, "", Discriminacao, CodigoMunicipio, codigoMunicipioIncidencia);
	}
	
	@Override
	protected String getIdValue(int sequence, int numero, String serie, int tipo){
		// Sequence, series and type are ignored, so numero 15, series A, type 1 yields the id
		// "15".
		return String.valueOf(numero);
	}
	
	@Override
	protected String getNumberMask(String field){
		if("Aliquota".equals(field)){
			return "0.0000";
		}
		
		if("Numero".equals(field)){
			return "0000000";
		}
		
		// Fields other than Aliquota and Numero fall back to the ABRASF masks.
		return super.getNumberMask(field);
	}
}
