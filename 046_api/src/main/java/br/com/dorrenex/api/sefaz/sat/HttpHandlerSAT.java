/*
 * Sends an HTTP call for the SAT fiscal device to the matching static method of MakerProxy by
 * checking which command name the resource path ends with. It reads typed arguments from the
 * request parameter map through the getInteger, getString and getObject helpers inherited from
 * BaseHttpHandler. The first matching suffix returns at once. Device commands and CFe creation
 * come back as JSON through toJson, while the two XML-producing commands return their XML text
 * unwrapped. A path that matches none of the suffixes yields null.
 */
package br.com.dorrenex.api.sefaz.sat;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;

import java.util.Map;

/**
 * Declared abstract and holding only a static method, so callers use HttpHandlerSAT.callHandlerSAT
 * without creating an instance.
 */
public abstract class HttpHandlerSAT extends BaseHttpHandler {

	/**
	 * The match is a case-sensitive suffix test, so any prefix before the command name is
	 * accepted; for example both "/api/l2sSEFAZSATConsultarSAT" and "l2sSEFAZSATConsultarSAT"
	 * reach ConsultarSAT. No suffix tested here is the tail of another, so the order of the checks
	 * does not change which branch runs.
	 */
	public static String callHandlerSAT(String resourcePath, Map<String, String> params) throws Exception {

		if (resourcePath.endsWith("l2sSEFAZSATAtivarSAT")) {
			// cUF arrives as a string; MakerProxy turns it into the numeric state code before the
			// device call.
			return toJson(MakerProxy.l2sSEFAZSATAtivarSAT(getInteger(params, "numeroSessao"),
					getInteger(params, "subComando"), getString(params, "codigoDeAtivacao"),
					getString(params, "cnpj"), getString(params, "cUF")));
		}
		if (resourcePath.endsWith("l2sSEFAZSATComunicarCertificadoICPBRASIL")) {
			return toJson(MakerProxy.l2sSEFAZSATComunicarCertificadoICPBRASIL(getInteger(params, "numeroSessao"), getString(params, "codigoDeAtivacao"),
					getString(params, "certificado")));
		}
		if (resourcePath.endsWith("l2sSEFAZSATEnviarDadosVenda")) {
			return toJson(MakerProxy.l2sSEFAZSATEnviarDadosVenda(getInteger(params, "numeroSessao"), getString(params, "codigoDeAtivacao"),
					getString(params, "dadosVenda")));
		}
		if (resourcePath.endsWith("l2sSEFAZSATCancelarUltimaVenda")) {
			return toJson(MakerProxy.l2sSEFAZSATCancelarUltimaVenda(getInteger(params, "numeroSessao"), getString(params, "codigoDeAtivacao"),
					getString(params, "chave"), getString(params, "dadosCancelamento")));
		}
		if (resourcePath.endsWith("l2sSEFAZSATConsultarSAT")) {
			return toJson(MakerProxy.l2sSEFAZSATConsultarSAT(getInteger(params, "numeroSessao")));
		}
		if (resourcePath.endsWith("l2sSEFAZSATConsultarStatusOperacional")) {
			return toJson(MakerProxy.l2sSEFAZSATConsultarStatusOperacional(getInteger(params, "numeroSessao"), getString(params, "codigoDeAtivacao")));
		}
		if (resourcePath.endsWith("l2sSEFAZSATTesteFimAFim")) {
			return toJson(MakerProxy.l2sSEFAZSATTesteFimAFim(getInteger(params, "numeroSessao"), getString(params, "codigoDeAtivacao"),
					getString(params, "dadosVenda")));
		}
		if (resourcePath.endsWith("l2sSEFAZSATConsultarNumeroSessao")) {
			return toJson(MakerProxy.l2sSEFAZSATConsultarNumeroSessao(getInteger(params, "numeroSessao"), getString(params, "codigoDeAtivacao"), 
					getInteger(params, "cNumeroDeSessao"), getString(params, "tipoSessao")));
		}
		if (resourcePath.endsWith("l2sSEFAZSATAssociarAssinatura")) {
			return toJson(MakerProxy.l2sSEFAZSATAssociarAssinatura(getInteger(params, "numeroSessao"), getString(params, "codigoDeAtivacao"), 
					getString(params, "CNPJvalue"), getString(params, "assinaturaCNPJs")));
		}
		if (resourcePath.endsWith("l2sSEFAZSATAtualizarSoftwareSAT")) {
			return toJson(MakerProxy.l2sSEFAZSATAtualizarSoftwareSAT(getInteger(params, "numeroSessao"), getString(params, "codigoDeAtivacao")));
		}
		if (resourcePath.endsWith("l2sSEFAZSATExtrairLogs")) {
			return toJson(MakerProxy.l2sSEFAZSATExtrairLogs(getInteger(params, "numeroSessao"), getString(params, "codigoDeAtivacao")));
		}
		if (resourcePath.endsWith("l2sSEFAZSATBloquearSAT")) {
			return toJson(MakerProxy.l2sSEFAZSATBloquearSAT(getInteger(params, "numeroSessao"), getString(params, "codigoDeAtivacao")));
		}
		if (resourcePath.endsWith("l2sSEFAZSATDesbloquearSAT")) {
			return toJson(MakerProxy.l2sSEFAZSATDesbloquearSAT(getInteger(params, "numeroSessao"), getString(params, "codigoDeAtivacao")));
		}
		if (resourcePath.endsWith("l2sSEFAZSATTrocarCodigoDeAtivacao")) {
			return toJson(MakerProxy.l2sSEFAZSATTrocarCodigoDeAtivacao(getInteger(params, "numeroSessao"), 
					getString(params, "codigoDeAtivacao"), getString(params, "opcao"), getString(params, "novoCodigo"), getString(params, "confNovoCodigo")));
		}
		// Two spellings, with and without "SAT" after "SEFAZ", reach the same signing method.
		// Neither is a suffix of the other, so both tests are needed. The connector is read with
		// getObject and handed on as an object for SEFAZConector.getConector to resolve.
		if (resourcePath.endsWith("l2sSEFAZGerarCodigoVinculacao") || resourcePath.endsWith("l2sSEFAZSATGerarCodigoVinculacao")) {
			return toJson(MakerProxy.l2sSEFAZSATGerarCodigoVinculacao(getObject(params, "conectorV"), getString(params, "cnpjDesenvolvedor"),
					getString(params, "cnpjEstabelecimento")));
		}
		
		// XML BUILDERS
		if (resourcePath.endsWith("l2sSEFAZSATGetXMLCFe")) {
			// Returned as raw XML, not passed through toJson, so the caller gets the document text
			// itself.
			return MakerProxy.l2sSEFAZSATGetXMLCFe(getObject(params, "xmlObject"));
		}
		if (resourcePath.endsWith("l2sSEFAZSATCancelarVendaMontarXML")) {
			// Same raw-XML return as above; the cancellation key is reduced to digits inside
			// MakerProxy before it is placed in the document.
			return MakerProxy.l2sSEFAZSATCancelarVendaMontarXML(getString(params, "cnpj"), getString(params, "numeroCaixa"), 
					getString(params, "chCanc"), getString(params, "signAC"));
		}
		if (resourcePath.endsWith("l2sSEFAZSATCriarCFe")) {
			// The value serialized here is a CFeXMLBuilder, not XML text; XML is produced only by
			// the l2sSEFAZSATGetXMLCFe branch, which resolves a builder through getObject.
			return toJson(MakerProxy.l2sSEFAZSATCriarCFe(getString(params, "cnpj"), getString(params, "numeroCaixa"), 
					getString(params, "signAC"), getString(params, "versaoDadosEnt")));
		}

		// null tells the caller that this handler has no command for the path.
		return null;
	}

}
