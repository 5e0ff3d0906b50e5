/*
 * Static entry points for SAT operations. Most forward their arguments to SATComandos; AtivarSAT
 * first converts the UF to its code. The rest sign the two CNPJs with a connector's certificate,
 * assemble a cancellation XML by string concatenation, or create and serialize a CFeXMLBuilder
 * after an authorization check.
 */
package br.com.dorrenex.api.sefaz.sat;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.util.Map;

public class MakerProxy {
	
	/**
	 * Passed with "SEFAZ-SAT" to each Authorization call in this class.
	 */
	public static final String BUILD_DATE = "2025-01-06";
	
	public static final String l2sSEFAZGerarCodigoVinculacao(Object obj, String cnpjDesenvolvedor, String cnpjEstabelecimento) throws Exception {
		return l2sSEFAZSATGerarCodigoVinculacao(obj, cnpjDesenvolvedor, cnpjEstabelecimento);
	}
	
	/**
	 * The connector is looked up before authorization is checked. Without authorization, the
	 * method raises nothing and returns a filler string from StrUtils.concatLeft instead of a
	 * signature. Otherwise each CNPJ passes through StrUtils.somenteNumeros, the developer's
	 * result comes first, and the concatenation is signed by the connector certificate as Base64
	 * text.
	 */
	public static final String l2sSEFAZSATGerarCodigoVinculacao(Object obj, String cnpjDesenvolvedor, String cnpjEstabelecimento) throws Exception {
		SEFAZConector connector = SEFAZConector.getConector(obj);
		
		if (!Authorization.hasAuth("SEFAZ-SAT", BUILD_DATE)) {
			return StrUtils.concatLeft("0", 344, "0");
		} else {
			String textoAssinar = StrUtils.somenteNumeros(cnpjDesenvolvedor) + StrUtils.somenteNumeros(cnpjEstabelecimento); 
			return connector.getCert().signTextBase64(textoAssinar);
		}
	}

	public static final Map<String, Object> l2sSEFAZSATAtivarSAT(int sessaoSat, int subComando, String codigoAtivacao, String cnpjContribuinte, String ufContribuinte) throws Exception {
		// Only the UF is converted, through BRUtils.getUfCod; every other argument reaches
		// SATComandos unchanged.
		return SATComandos.AtivarSAT(sessaoSat, subComando, codigoAtivacao, cnpjContribuinte, BRUtils.getUfCod(ufContribuinte));
	}
	
	public static final Map<String, Object> l2sSEFAZSATComunicarCertificadoICPBRASIL(int numeroSessaoSat, String codigoAtivacao, String certificado) throws Exception {
		return SATComandos.ComunicarCertificadoICPBRASIL(numeroSessaoSat, codigoAtivacao, certificado);
	}
	
	public static final Map<String, Object> l2sSEFAZSATEnviarDadosVenda(int numeroSessaoSat, String codigoAtivacao, String dadosVenda) throws Exception {
		return SATComandos.EnviarDadosVenda(numeroSessaoSat, codigoAtivacao, dadosVenda);
	}
	
	public static final Map<String, Object> l2sSEFAZSATCancelarUltimaVenda(int numeroSessaoSat, String codigoAtivacao, String chaveConsulta, String dadosCancelamento) throws Exception {
		return SATComandos.CancelarUltimaVenda(numeroSessaoSat, codigoAtivacao, chaveConsulta, dadosCancelamento);
	}
	
	public static final String l2sSEFAZSATCancelarVendaMontarXML(String cnpjContribuinte, String numeroCaixa, String chaveConsulta, String signAC) throws Exception {
		// Only the key goes through somenteNumeros; it is then written into chCanc with a "CFe"
		// prefix. The other arguments are escaped for the markup.
		chaveConsulta = StrUtils.somenteNumeros(chaveConsulta);
		// The ide block carries the three escaped values; emit and total are empty self-closing
		// elements and dest is an empty open/close pair.
		return "<?xml version=\"1.0\" ?><CFeCanc><infCFe chCanc=\"CFe"+chaveConsulta+"\"><ide><CNPJ>"+escaparXml(cnpjContribuinte)+"</CNPJ><signAC>"+escaparXml(signAC)+"</signAC><numeroCaixa>"+escaparXml(numeroCaixa)+"</numeroCaixa></ide><emit/><dest></dest><total/></infCFe></CFeCanc>";
	}

	/**
	 * Escapes the five predefined XML entities. Null returns null. Text that is already escaped is
	 * escaped again, so "&amp;" becomes "&amp;amp;".
	 */
	private static String escaparXml(String valor) {
		if (valor == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(valor.length());
		for (int i = 0; i < valor.length(); i++) {
			char c = valor.charAt(i);
			// e.g. "A&B <x>" becomes "A&amp;B &lt;x&gt;".
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public static final Map<String, Object> l2sSEFAZSATConsultarSAT(int numeroSessaoSat) throws Exception {
		return SATComandos.ConsultarSAT(numeroSessaoSat);
	}
	
	public static final Map<String, Object> l2sSEFAZSATConsultarStatusOperacional(int numeroSessao, String codigoAtivacao) throws Exception {
		return SATComandos.ConsultarStatusOperacional(numeroSessao, codigoAtivacao);
	}
	
	public static final Map<String, Object> l2sSEFAZSATTesteFimAFim(int numeroSessao, String codigoAtivacao, String dadosVenda) {
		return SATComandos.TesteFimAFim(numeroSessao, codigoAtivacao, dadosVenda);
	}
	
	public static final Map<String, Object> l2sSEFAZSATConsultarNumeroSessao(int numeroSessao, String codigoAtivacao, int numeroSessaoCFeEmitido, String chaveConsulta) {
		return SATComandos.ConsultarNumeroSessao(numeroSessao, codigoAtivacao, numeroSessaoCFeEmitido);
	}
	
	public static final Map<String, Object> l2sSEFAZSATConfigurarInterfaceDeRede(int numeroSessao, String codigoAtivacao, String configuracoes) {
		return SATComandos.ConfigurarInterfaceDeRede(numeroSessao, codigoAtivacao, configuracoes);
	}
	
	public static final Map<String, Object> l2sSEFAZSATAssociarAssinatura(int numeroSessao, String codigoAtivacao, String cnpjSH, String assinaturaSH) {
		return SATComandos.AssociarAssinatura(numeroSessao, codigoAtivacao, cnpjSH, assinaturaSH);
	}
	
	public static final Map<String, Object> l2sSEFAZSATAtualizarSoftwareSAT(int numeroSessao, String codigoAtivacao) {
		return SATComandos.AtualizarSoftwareSAT(numeroSessao, codigoAtivacao);
	}
	
	public static final Map<String, Object> l2sSEFAZSATExtrairLogs(int numeroSessao, String codigoAtivacao) {
		return SATComandos.ExtrairLogs(numeroSessao, codigoAtivacao);
	}
	
	public static final Map<String, Object> l2sSEFAZSATBloquearSAT(int numeroSessao, String codigoAtivacao) {
		return SATComandos.BloquearSAT(numeroSessao, codigoAtivacao);
	}
	
	public static final Map<String, Object> l2sSEFAZSATDesbloquearSAT(int numeroSessao, String codigoAtivacao) {
		return SATComandos.DesbloquearSAT(numeroSessao, codigoAtivacao);
	}
	
	public static final Map<String, Object> l2sSEFAZSATTrocarCodigoDeAtivacao(int numeroSessao, String codigoAtivacao, String opcao, String novoCodigoAtivacao, String confirmacaoCodigoAtivacao) {
		return SATComandos.TrocarCodigoDeAtivacao(numeroSessao, codigoAtivacao, opcao, novoCodigoAtivacao, confirmacaoCodigoAtivacao);
	}

	/**
	 * versaoDados and signAC arrive in the opposite order from criarCFe's parameters and are
	 * swapped when forwarded. Authorization is checked before any field validation, except for a
	 * CNPJ equal to that literal.
	 */
	public static final CFeXMLBuilder l2sSEFAZSATCriarCFe(String cnpj, String numeroCaixa, String signAC, String versaoDados) throws Exception {
	    if (!"11111111111111".equals(cnpj)) Authorization.checkAuth("SEFAZ-SAT", BUILD_DATE);
		return CFeXMLBuilder.criarCFe(cnpj, numeroCaixa, versaoDados, signAC);
	}
	
	public static final String l2sSEFAZSATGetXMLCFe(Object obj) throws Exception {
		// Prepends an XML declaration to the serialized document; obj may be the builder itself or
		// its label string.
		return "<?xml version=\"1.0\"?>" + CFeXMLBuilder.getXMLBuilder(obj).getXML();
	}
}
