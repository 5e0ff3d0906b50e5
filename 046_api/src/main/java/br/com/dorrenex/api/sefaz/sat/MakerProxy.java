/*
 * Static entry points for SAT operations. Most methods hand their arguments straight to
 * SATComandos, and l2sSEFAZSATAtivarSAT first converts the state abbreviation to its numeric code.
 * Three paths do their own work: the binding code is signed with the certificate of a
 * SEFAZConector, the cancellation XML is built by string concatenation with escaping of caller
 * text, and CFe documents are created and rendered through CFeXMLBuilder. BUILD_DATE goes with the
 * "SEFAZ-SAT" key to each Authorization check here, and those checks gate the signing and CFe
 * creation paths.
 */
package br.com.dorrenex.api.sefaz.sat;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.util.Map;

public class MakerProxy {

	/**
	 * Passed as the second argument to both Authorization.hasAuth and Authorization.checkAuth, so
	 * changing it changes what both checks are evaluated against.
	 */
	public static final String BUILD_DATE = "2020-02-05";
	
	/***
	 * Alias de l2sSEFAZSATGerarCodigoVinculacao
	 */
	public static final String l2sSEFAZGerarCodigoVinculacao(Object conectorObject, String CNPJDesenvolvedor, String CNPJEstabelecimento) throws Exception {
		// Callers using the name without "SAT" get identical results; HttpHandlerSAT routes both
		// names to the method below.
		return l2sSEFAZSATGerarCodigoVinculacao(conectorObject, CNPJDesenvolvedor, CNPJEstabelecimento);
	}

	/**
	 * Retorna a assinatura (Base64) dos números do CNPJ do desenvolvedor concatenados com os do CNPJ do estabelecimento.
	 * Sem autorização retorna uma sequência de zeros.
	 **/
	public static final String l2sSEFAZSATGerarCodigoVinculacao(Object conectorObject, String CNPJDesenvolvedor, String CNPJEstabelecimento) throws Exception {
		// The connector is resolved before the authorization test, so resolving conectorObject
		// runs even on calls that end up returning the placeholder.
		SEFAZConector conector = SEFAZConector.getConector(conectorObject);
		if (!Authorization.hasAuth("SEFAZ-SAT", BUILD_DATE)) {
			// Here the authorization result only picks the branch: the caller receives this
			// placeholder of '0' characters in place of a signature, and no signing happens.
			return StrUtils.concatLeft("0", 344, "0");
		}
		// Only digits are signed, developer CNPJ first and establishment second; for example
		// "12.345.678/0001-95" and "98.765.432/0001-10" give the 28-character string
		// "1234567800019598765432000110".
		String dados = StrUtils.somenteNumeros(CNPJDesenvolvedor) + StrUtils.somenteNumeros(CNPJEstabelecimento);
		// signTextBase64 on the connector's certificate produces the Base64 signature returned to
		// the caller.
		String assinatura = conector.getCert().signTextBase64(dados);
		return assinatura;
	}

	public static final Map<String, Object> l2sSEFAZSATAtivarSAT(int numeroSessao, int subComando, String codigoDeAtivacao, String CNPJ, String cUFStr) throws Exception {
		// cUFStr is mapped to the numeric UF code by BRUtils.getUfCod because
		// SATComandos.AtivarSAT takes an int.
		int cUF = BRUtils.getUfCod(cUFStr);
		return SATComandos.AtivarSAT(numeroSessao, subComando, codigoDeAtivacao, CNPJ, cUF);
	}
	public static final Map<String, Object> l2sSEFAZSATComunicarCertificadoICPBRASIL(int numeroSessao, String codigoDeAtivacao, String certificado) throws Exception {
		return SATComandos.ComunicarCertificadoICPBRASIL(numeroSessao, codigoDeAtivacao, certificado);
	}
	public static final Map<String, Object> l2sSEFAZSATEnviarDadosVenda(int numeroSessao, String codigoDeAtivacao, String dadosVenda) throws Exception {
		return SATComandos.EnviarDadosVenda(numeroSessao, codigoDeAtivacao, dadosVenda);
	}
	public static final Map<String, Object> l2sSEFAZSATCancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, String chave, String dadosCancelamento) throws Exception {
		return SATComandos.CancelarUltimaVenda(numeroSessao, codigoDeAtivacao, chave, dadosCancelamento);
	}
	public static final String l2sSEFAZSATCancelarVendaMontarXML(String cnpj, String numeroCaixa, String chCanc, String signAC) throws Exception {
		// Stripping non-digits lets the key go into the attribute without escaping. For example
		// "CFe12 34" becomes "1234" and is written as chCanc="CFe1234", so the "CFe" prefix is
		// always added here whether or not the caller sent one.
		chCanc = StrUtils.somenteNumeros(chCanc);
		// The document has empty emit, dest and total elements. cnpj, signAC and numeroCaixa go
		// through escaparXml; a null one makes escaparXml return null, which string concatenation
		// writes as the text "null".
		String xml = "<?xml version=\"1.0\" ?><CFeCanc><infCFe chCanc=\"CFe" + chCanc + "\">"
				+ "<ide>"
				+ "<CNPJ>" + escaparXml(cnpj) + "</CNPJ>"
				+ "<signAC>" + escaparXml(signAC) + "</signAC>"
				+ "<numeroCaixa>" + escaparXml(numeroCaixa) + "</numeroCaixa>"
				+ "</ide><emit/><dest></dest><total/></infCFe></CFeCanc>";				
		return xml;
	}
	public static final Map<String, Object> l2sSEFAZSATConsultarSAT(int numeroSessao) throws Exception {
		return SATComandos.ConsultarSAT(numeroSessao);
	}
	public static final Map<String, Object> l2sSEFAZSATConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao) throws Exception {
		return SATComandos.ConsultarStatusOperacional(numeroSessao, codigoDeAtivacao);
	}
	public static final Map<String, Object> l2sSEFAZSATTesteFimAFim(int numeroSessao, String codigoDeAtivacao, String dadosVenda) {
		return SATComandos.TesteFimAFim(numeroSessao, codigoDeAtivacao, dadosVenda);
	}
	public static final Map<String, Object> l2sSEFAZSATConsultarNumeroSessao(int numeroSessao, String codigoDeAtivacao, int cNumeroDeSessao, String tipoSessao) {
		return SATComandos.ConsultarNumeroSessao(numeroSessao, codigoDeAtivacao, cNumeroDeSessao);
	}
	public static final Map<String, Object> l2sSEFAZSATConfigurarInterfaceDeRede(int numeroSessao, String codigoDeAtivacao, String dadosConfiguracao) {
		return SATComandos.ConfigurarInterfaceDeRede(numeroSessao, codigoDeAtivacao, dadosConfiguracao);
	}
	public static final Map<String, Object> l2sSEFAZSATAssociarAssinatura(int numeroSessao, String codigoDeAtivacao, String CNPJvalue, String assinaturaCNPJs) {
		return SATComandos.AssociarAssinatura(numeroSessao, codigoDeAtivacao, CNPJvalue, assinaturaCNPJs);
	}
	public static final Map<String, Object> l2sSEFAZSATAtualizarSoftwareSAT(int numeroSessao, String codigoDeAtivacao) {
		return SATComandos.AtualizarSoftwareSAT(numeroSessao, codigoDeAtivacao);
	}
	public static final Map<String, Object> l2sSEFAZSATExtrairLogs(int numeroSessao, String codigoDeAtivacao) {
		return SATComandos.ExtrairLogs(numeroSessao, codigoDeAtivacao);
	}
	public static final Map<String, Object> l2sSEFAZSATBloquearSAT(int numeroSessao, String codigoDeAtivacao) {
		return SATComandos.BloquearSAT(numeroSessao, codigoDeAtivacao);
	}
	public static final Map<String, Object> l2sSEFAZSATDesbloquearSAT(int numeroSessao, String codigoDeAtivacao) {
		return SATComandos.DesbloquearSAT(numeroSessao, codigoDeAtivacao);
	}
	public static final Map<String, Object> l2sSEFAZSATTrocarCodigoDeAtivacao(int numeroSessao, String codigoDeAtivacao, String opcao, String novoCodigo, String confNovoCodigo) {
		return SATComandos.TrocarCodigoDeAtivacao(numeroSessao, codigoDeAtivacao, opcao, novoCodigo, confNovoCodigo);
	}
	public static final CFeXMLBuilder l2sSEFAZSATCriarCFe(String CNPJ, String numeroCaixa, String signAC, String versaoDadosEnt) throws Exception {
		// The fixed CNPJ "11111111111111" bypasses checkAuth. Any other value goes through it,
		// null included, because equals is called on the literal.
		if (!"11111111111111".equals(CNPJ)) {
			Authorization.checkAuth("SEFAZ-SAT", BUILD_DATE);
		}
		// criarCFe takes versaoDadosEnt before signAC, the reverse of this method's parameter
		// order, so keep the positions as written when editing either signature.
		CFeXMLBuilder xmlBuilder = CFeXMLBuilder.criarCFe(CNPJ, numeroCaixa, versaoDadosEnt, signAC);
		return xmlBuilder;
	}
	public static final String l2sSEFAZSATGetXMLCFe(Object xmlObject) throws Exception {
		// getXMLBuilder resolves the incoming object to a CFeXMLBuilder. A declaration with no
		// encoding attribute is then put in front of its XML.
		CFeXMLBuilder builder = CFeXMLBuilder.getXMLBuilder(xmlObject);
		return "<?xml version=\"1.0\"?>" + builder.getXML();
	}

	/**
	 * Escapes the five predefined XML entities. Null returns null. Text that is already escaped is
	 * escaped again, so "&amp;" becomes "&amp;amp;".
	 */
	private static String escaparXml(String valor) {
		if (valor == null) {
			return null;
		}
		// Capacity starts at the input length and grows when a character expands to an entity,
		// e.g. "a<b" (3 chars) becomes "a&lt;b" (6 chars).
		StringBuilder sb = new StringBuilder(valor.length());
		for (int i = 0; i < valor.length(); i++) {
			char c = valor.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				// Each other character, including non-ASCII text, is copied unchanged.
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	
}
