/*
 * Maps an IBGE municipality code to its e-Transparência municipality by checking, in order, a
 * "webservice/contexto" path parameter, explicit production and homologation URL parameters, and
 * then three built-in municipality codes. It returns null when none of these applies.
 */
package br.com.dorrenex.api.nfse.padrao.etransparencia;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class ETransparenciaFactory extends PadraoFactory {

	// Municipios onde possui especificacoes
	private static final int RJ_PETROPOLIS = 3303906;
	private static final int SP_BEBEDOURO = 3506102;
	private static final int SP_PIRASSUNUNGA = 3539301;

	public static MunicipioETransparencia get(int iCodIBGE) throws XPathExpressionException, IOException, L2Exception {

		String pathTransp = getParamValue(iCodIBGE, "webservice/contexto", null);
		if (!StrUtils.isNullOrEmpty(pathTransp)) {
			return new MunicipioETransparencia(iCodIBGE, pathTransp);
		}

		String producao = getParamValue(iCodIBGE, "webservice/producao", null);
		String homologacao = getParamValue(iCodIBGE, "webservice/homologacao", null);

		// Only the homologation value decides this branch, so the production URL is passed on as
		// read, even when it is null or empty.
		if (!StrUtils.isNullOrEmpty(homologacao)) {
			return new MunicipioETransparencia(iCodIBGE, producao, homologacao);

		} else if (RJ_PETROPOLIS == iCodIBGE) {
			return new MunicipioETransparencia(iCodIBGE, "rj.petropolis");

		} else if (SP_BEBEDOURO == iCodIBGE) {
			return new MunicipioETransparencia(iCodIBGE, "sp.bebedouro");

		} else if (SP_PIRASSUNUNGA == iCodIBGE) {
			return new SPPirassununga(iCodIBGE);
		}

		// Callers must handle null for any code that has no parameters and no built-in case.
		return null;
	}
}
