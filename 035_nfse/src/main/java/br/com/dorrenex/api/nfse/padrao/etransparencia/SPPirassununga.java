/*
 * Municipality setup that passes its production and test service URLs to the base and turns off
 * listing retained ISS as a separate tax.
 */
package br.com.dorrenex.api.nfse.padrao.etransparencia;

public class SPPirassununga extends MunicipioETransparencia {
	public SPPirassununga(int codIBGE) {
		super(codIBGE, 
				"https://nfe.etransparencia.com.br/sp.pirassununga/nfe/webservice/aws_nfe.aspx", 
				"https://nfehomologacao.etransparencia.com.br/sp.pirassununga/nfe/webservice/aws_nfe.aspx");
		
	}
	
	@Override
	public boolean destacaIssRetido() {
		return false;
	}

	
}
