/*
 * Binds the Smarapd standard to Mogi das Cruzes by passing its IBGE code and the production and
 * homologation parameter values to the superclass. Null is the default given for each value.
 */
package br.com.dorrenex.api.nfse.uf.sp;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.nfse.padrao.smarapd.MunicipioSmarapd;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

/**
 * Prefeitura Municipal de Mogi das Cruzes - SP
 * */
public class MogiDasCruzes extends MunicipioSmarapd {
	
	public static final int SP_MOGI_DAS_CRUZES = 3530607;
	
	public MogiDasCruzes() throws XPathExpressionException, IOException, L2Exception {
		// The parameter lookups run before the superclass constructor, so any lookup failure stops
		// construction.
		super(SP_MOGI_DAS_CRUZES, PadraoFactory.getParamValue(SP_MOGI_DAS_CRUZES, "webservices/producao", null), PadraoFactory.getParamValue(SP_MOGI_DAS_CRUZES, "webservices/homologacao", null));
	}
	
	@Override
	public int getCodIBGE() {
		return SP_MOGI_DAS_CRUZES;
	}
	
	@Override
	public String getABRASFNS() {
		// No ABRASF namespace is used for this municipality.
		return "";
	}
}
