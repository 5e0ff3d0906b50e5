/*
 * RPS for the TIPlan pattern, built on the ABRASF RPS. It sets number masks, uses the bare RPS
 * number as Id and passes the CNAE code through StrUtils.somenteNumeros before storing the service
 * data.
 */
package br.com.dorrenex.api.nfse.padrao.tiplan;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;
import br.com.dorrenex.api.utils.StrUtils;

public class RPSTIPlan extends RPSABRASF {

	public RPSTIPlan(LoteRPS lote, int numero, String serie, int tipo, int sequencia) {
		
		super(lote, numero, serie, tipo, sequencia);
	}
	
	@Override
	protected String getNumberMask() {
		
		return "0.##";
	}
	
	@Override
	public void setDadosServico(String itemListaServico, String codigoCnae, String codigoTributacaoMunicipio, String discriminacao, int codigoMunicipio, int codigoMunicipioIncidencia) {
		
		// Only codigoCnae is changed, through StrUtils.somenteNumeros; all other arguments reach
		// the parent as given.
		super.setDadosServico(itemListaServico, StrUtils.somenteNumeros(codigoCnae), codigoTributacaoMunicipio, discriminacao, codigoMunicipio, codigoMunicipioIncidencia);
	}
	
	@Override
	protected String getIdValue(int sequencia, int numero, String serie, int tipo) {

		// The Id is the RPS number alone. sequencia, serie and tipo are ignored.
		return String.valueOf(numero);
	}
	
	@Override
	protected String getNumberMask(String tag) {
		
		// Aliquota takes a four-decimal mask and Numero a seven-digit zero-filled one; other tags
		// use the parent's mask.
		if ("Aliquota".equals(tag)) {
			
			return "0.0000";
		}
		else if ("Numero".equals(tag)) {
			
			return "0000000";
		}
		else {
			
			return super.getNumberMask(tag);
		}
	}
}
