/*
 * Exposes static entry points for SAT fiscal equipment operations, most of which pass their
 * arguments to SATComandos and return its result map. Two methods do their own work: one signs the
 * digits of a CNPJ and activation code with the certificate obtained from SEFAZConector, and one
 * assembles a cancellation XML string. The signing path and CFe creation first consult
 * Authorization under the "SEFAZ-SAT" key with BUILD_DATE. A builder returned by
 * l2sSEFAZSATCriarCFe is later rendered by l2sSEFAZSATGetXMLCFe, which accepts either the builder
 * itself or a value its lookup resolves.
 */
package br.com.dorrenex.api.sefaz.sat;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.util.Map;

public class MakerProxy {
	
	/**
	 * Passed with the "SEFAZ-SAT" key to both authorization calls in this class, so changing it
	 * changes what those checks are asked about.
	 */
	public static final String BUILD_DATE = "2023-08-07";
	
	/**
	 * Alias that delegates with the same arguments to l2sSEFAZSATGerarCodigoVinculacao.
	 */
	public static final String l2sSEFAZGerarCodigoVinculacao(Object cert, String cnpj, String codigoAtivacao) throws Exception {
		return MakerProxy.l2sSEFAZSATGerarCodigoVinculacao(cert, cnpj, codigoAtivacao);
	}
	
	/**
	 * The connector is obtained before the authorization test, so a failure resolving cert raises
	 * an exception even when authorization would fail. Without authorization the method returns
	 * the result of StrUtils.concatLeft("0", 344, "0") and signs nothing.
	 */
	public static final String l2sSEFAZSATGerarCodigoVinculacao(Object cert, String cnpj, String codigoAtivacao) throws Exception {
		SEFAZConector conector = SEFAZConector.getConector(cert);
		
		if (!Authorization.hasAuth("SEFAZ-SAT", BUILD_DATE)) {
			return StrUtils.concatLeft("0", 344, "0");
		}
		
		// Only digits are kept, and the two values are joined with no separator:
		// "12.345.678/0001-90" and "ab12" give "1234567800019012", which is then signed and
		// returned as Base64.
		String texto = StrUtils.somenteNumeros(cnpj) + StrUtils.somenteNumeros(codigoAtivacao);		
		
		return conector.getCert().signTextBase64(texto);
	}
	
	
	
	
	public static final Map<String, Object> l2sSEFAZSATAtivarSAT(int numeroSessao, int subComando, String cnpjContribuinte, String codigoAtivacao, String ufContribuinte) throws Exception {		
		// The state is converted with BRUtils.getUfCod before the call, so callers pass the UF as
		// text rather than the code that SATComandos receives.
		return SATComandos.AtivarSAT(numeroSessao, subComando, cnpjContribuinte, codigoAtivacao, BRUtils.getUfCod(ufContribuinte));
	}
	
	
	public static final Map<String, Object> l2sSEFAZSATComunicarCertificadoICPBRASIL(int numeroSessao, String conteudoCertificado, String codigoAtivacao) throws Exception {
		return SATComandos.ComunicarCertificadoICPBRASIL(numeroSessao, conteudoCertificado, codigoAtivacao);
	}
	
	
	public static final Map<String, Object> l2sSEFAZSATEnviarDadosVenda(int numeroSessao, String dadosVenda, String codigoAtivacao) throws Exception {
		return SATComandos.EnviarDadosVenda(numeroSessao, dadosVenda, codigoAtivacao);
	}
	
	public static final Map<String, Object> l2sSEFAZSATCancelarUltimaVenda(int numeroSessao, String codigoAtivacao, String chave, String dadosCancelamento) throws Exception {
		return SATComandos.CancelarUltimaVenda(numeroSessao, codigoAtivacao, chave, dadosCancelamento);
	}
	
	/**
	 * chaveConsulta is reduced to digits and re-prefixed with "CFe" in chCanc, so "CFe3512..." and
	 * "3512..." give the same attribute. The other arguments are concatenated into the markup as
	 * given.
	 */
	public static final String l2sSEFAZSATCancelarVendaMontarXML(String cnpj, String numeroCaixa, String chaveConsulta, String assinaturaQrCodeCancelamento) throws Exception {
		String chaveNumeros = StrUtils.somenteNumeros(chaveConsulta);
    	
    	return "<?xml version=\"1.0\" ?>" +
    		   "<CFeCanc><infCFe chCanc=\"CFe" + chaveNumeros + "\">" +
    		   "<ide><CNPJ>" + cnpj + "</CNPJ><signAC>" + assinaturaQrCodeCancelamento + "</signAC>" +
    		   "<numeroCaixa>" + numeroCaixa + "</numeroCaixa>" +
    		   "</ide><emit/><dest></dest><total/></infCFe></CFeCanc>";
	}
	
	
	public static final Map<String, Object> l2sSEFAZSATConsultarSAT(int numeroSessao) throws Exception {
		return SATComandos.ConsultarSAT(numeroSessao);
	}
	
	public static final Map<String, Object> l2sSEFAZSATConsultarStatusOperacional(int numeroSessao, String codigoAtivacao) throws Exception {
		return SATComandos.ConsultarStatusOperacional(numeroSessao, codigoAtivacao);
	}

	public static final Map<String, Object> l2sSEFAZSATTesteFimAFim(int numeroSessao, String dadosVenda, String codigoAtivacao) {
		return SATComandos.TesteFimAFim(numeroSessao, dadosVenda, codigoAtivacao);
	}
	
	public static final Map<String, Object> l2sSEFAZSATConsultarNumeroSessao(int numeroSessao, String codigoAtivacao, int cNumeroDeSessao, String dadosVenda) {
		return SATComandos.ConsultarNumeroSessao(numeroSessao, codigoAtivacao, cNumeroDeSessao);
	}
	
	public static final Map<String, Object> l2sSEFAZSATConfigurarInterfaceDeRede(int numeroSessao, String codigoAtivacao, String dadosConfiguracao) {
		return SATComandos.ConfigurarInterfaceDeRede(numeroSessao, codigoAtivacao, dadosConfiguracao);
	}

	public static final Map<String, Object> l2sSEFAZSATAssociarAssinatura(int cNumeroSessao, String codigoAtivacao, String cnpj, String assinaturaCnpjs) {
		return SATComandos.AssociarAssinatura(cNumeroSessao, codigoAtivacao, cnpj, assinaturaCnpjs);
	}
	
	public static final Map<String, Object> l2sSEFAZSATAtualizarSoftwareSAT(int cNumeroSessao, String codigoAtivacao) {
		return SATComandos.AtualizarSoftwareSAT(cNumeroSessao, codigoAtivacao);
	}
	
	public static final Map<String, Object> l2sSEFAZSATExtrairLogs(int cNumeroSessao, String codigoAtivacao) {
		return SATComandos.ExtrairLogs(cNumeroSessao, codigoAtivacao);
	}

	public static final Map<String, Object> l2sSEFAZSATBloquearSAT(int numeroSessao, String codigoAtivacao) {
		return SATComandos.BloquearSAT(numeroSessao, codigoAtivacao);
	}
	
	public static final Map<String, Object> l2sSEFAZSATDesbloquearSAT(int numeroSessao, String codigoAtivacao) {
		return SATComandos.DesbloquearSAT(numeroSessao, codigoAtivacao);
	}
	
	public static final Map<String, Object> l2sSEFAZSATTrocarCodigoDeAtivacao(int numeroSessao, String opcao, String codigoAtivacao, String codigoEmergencia, String novoCodigoAtivacao) {
		return SATComandos.TrocarCodigoDeAtivacao(numeroSessao, opcao, codigoAtivacao, codigoEmergencia, novoCodigoAtivacao);
	}

	
	
	
	/**
	 * This method calls Authorization.checkAuth, while the signing method only tests with hasAuth
	 * and returns a fixed string. The check is skipped when the CNPJ is exactly "11111111111111".
	 */
	public static final CFeXMLBuilder l2sSEFAZSATCriarCFe(String cnpjContribuinte, String numeroCaixa, String identificacaoCliente, String assinaturaQrCodeVenda) throws Exception {
		
    	if (!"11111111111111".equals(cnpjContribuinte)) {
    		Authorization.checkAuth("SEFAZ-SAT", BUILD_DATE);
    	}
		
		return CFeXMLBuilder.criarCFe(cnpjContribuinte, numeroCaixa, assinaturaQrCodeVenda, identificacaoCliente);
	}
	
	/**
	 * Adds an XML declaration in front of whatever getXML renders.
	 */
	public static final String l2sSEFAZSATGetXMLCFe(Object xml) throws Exception {		
		CFeXMLBuilder xmlBuilder = CFeXMLBuilder.getXMLBuilder(xml);
		return "<?xml version=\"1.0\"?>" + xmlBuilder.getXML();
	}
	
}
