package br.com.dorrenex.api.sefaz.sat;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.util.Map;

public class MakerProxy {
	
	/**
	 * This value is passed to every authorization check in this class.
	 */
	public static final String BUILD_DATE="2016-08-08";

	public static final String l2sSEFAZGerarCodigoVinculacao(Object conectorO, String CNPJDesenvolvedor, String CNPJEstabelecimento) throws Exception {
		
		SEFAZConector conector = SEFAZConector.getConector(conectorO);
		
		// Without SEFAZ-SAT authorization this returns a filler string from StrUtils.concatLeft
		// instead of a signature, and throws nothing.
		if (!Authorization.hasAuth("SEFAZ-SAT", BUILD_DATE)) {
			return StrUtils.concatLeft("0", 344, "0");
		}

		// Only digits are kept, developer CNPJ first and then establishment CNPJ, so
		// "11.222.333/0001-44" becomes "11222333000144". The signature depends on this order.
		String dados = StrUtils.somenteNumeros(CNPJDesenvolvedor)+StrUtils.somenteNumeros(CNPJEstabelecimento);
		
		String assinatura =  conector.getCert().signTextBase64(dados);
		
		return assinatura;
		
	}
	
	/**
	 * Ativa o Equipamento SAT
	 * 
	 * @param numeroSessao  - Número de Sessão
	 * @param subComando - Tipo de Ativação
	 * @param codigoDeAtivacao - Código de Ativação
	 * @param CNPJ - Numero do CNPJ
	 * @param cUFStr - UF
	 * @return Map
	 * @throws Exception 
	 */
	public static final Map<String, Object> l2sSEFAZSATAtivarSAT(int numeroSessao, int subComando, String codigoDeAtivacao, 
			String CNPJ, String cUFStr) throws Exception {
		
		// The UF text is converted to its numeric code before the call.
		int cUF = BRUtils.getUfCod(cUFStr);
		
		return SATComandos.AtivarSAT(numeroSessao, subComando, codigoDeAtivacao, CNPJ, cUF);
	
	}


	
	/**
	 * @param numeroSessao  - Número de Sessão
	 * @param codigoDeAtivacao - Código de Ativação
	 * @param certificado - Certificado
	 * @return Map
	 * @throws Exception 
	 */
	public static final Map<String, Object> l2sSEFAZSATComunicarCertificadoICPBRASIL(int numeroSessao, String codigoDeAtivacao, String certificado) throws Exception {

		// This method and the following l2sSEFAZSAT methods, apart from the XML helpers, pass
		// their arguments straight to SATComandos and return its map unchanged.
		return SATComandos.ComunicarCertificadoICPBRASIL(numeroSessao, codigoDeAtivacao, certificado);
	
	}
	
	
	/**
	 * 
	 * @param numeroSessao  - Número de Sessão
	 * @param codigoDeAtivacao - Código de Ativação
	 * @param dadosVenda - em formato XML (consultar manual técnico)
	 * @return Map
	 * @throws Exception 
	 */
	public static final Map<String, Object> l2sSEFAZSATEnviarDadosVenda(int numeroSessao, String codigoDeAtivacao, String dadosVenda) throws Exception {
		
		return SATComandos.EnviarDadosVenda(numeroSessao, codigoDeAtivacao, dadosVenda);
		
	}
	
	
	/**
	 * 
	 * @param numeroSessao  - Número de Sessão
	 * @param codigoDeAtivacao - Código de Ativação
	 * @param chave - CF-e-SAT de venda a ser cancelada
	 * @param dadosCancelamento -  CF-e-SAT de cancelamento no formato XML
	 * @return Map
	 * @throws Exception
	 */
	public static final Map<String, Object> l2sSEFAZSATCancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, 
			String chave, String dadosCancelamento) throws Exception {
		
		return SATComandos.CancelarUltimaVenda(numeroSessao, codigoDeAtivacao, chave, dadosCancelamento);
	
	}
	
	/**
	 * 
	 * @param cnpj - de origem
	 * @param numeroCaixa
	 * @param chCanc - sem prefixo CFe
	 * @param signAC
	 * @return XML de cancelamento
	 * @throws Exception 
	 */
	public static final String l2sSEFAZSATCancelarVendaMontarXML(String cnpj, String numeroCaixa, String chCanc, String signAC) throws Exception {
		
		// chCanc is reduced to digits, so a key passed as "CFe123" ends up as "CFe123" in the
		// attribute.
		chCanc = StrUtils.somenteNumeros(chCanc);
		
		// cnpj, signAC and numeroCaixa are inserted exactly as given, so they must already be
		// valid XML text.
		String xml = "<?xml version=\"1.0\" ?>"+
				"<CFeCanc><infCFe chCanc=\"CFe"+chCanc+"\">"+
				"<ide>"+
				"<CNPJ>"+cnpj+"</CNPJ>"+
				"<signAC>"+signAC+"</signAC>"+
				"<numeroCaixa>"+numeroCaixa+"</numeroCaixa>"+
				"</ide>"+
				"<emit/><dest></dest><total/></infCFe></CFeCanc>";
				
		return xml;
	
	}
	
	
	public static final Map<String, Object> l2sSEFAZSATConsultarSAT(int numeroSessao) throws Exception {
		
		return SATComandos.ConsultarSAT(numeroSessao);
	
	}
	
	

	/**
	 * 
	 * @param numeroSessao  - Número de Sessão
	 * @param codigoDeAtivacao - Código de Ativação
	 * @return Map
	 * @throws Exception 
	 */
	public static final Map<String, Object> l2sSEFAZSATConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao) throws Exception {
		
		return SATComandos.ConsultarStatusOperacional(numeroSessao, codigoDeAtivacao);
	
	}

	public static final Map<String, Object> l2sSEFAZSATTesteFimAFim(int numeroSessao, String codigoDeAtivacao, String dadosVenda) {
		
		return SATComandos.TesteFimAFim(numeroSessao, codigoDeAtivacao, dadosVenda);
		
	}
	
	
	public static final Map<String, Object> l2sSEFAZSATConsultarNumeroSessao(int numeroSessao, String codigoDeAtivacao, int cNumeroDeSessao, String tipoSessao) {
		
		// tipoSessao is accepted but not passed on.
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


	public static final Map<String, Object> l2sSEFAZSATTrocarCodigoDeAtivacao(int numeroSessao, 
			String codigoDeAtivacao, String opcao, String novoCodigo, String confNovoCodigo) {
		
		return SATComandos.TrocarCodigoDeAtivacao(numeroSessao, codigoDeAtivacao, opcao, novoCodigo, confNovoCodigo);
		
	}
	
	
	public static final CFeXMLBuilder l2sSEFAZSATCriarCFe(String CNPJ, String numeroCaixa, String signAC, String versaoDadosEnt) throws Exception {
		
		// The all-ones CNPJ skips the authorization check; every other CNPJ goes through
		// Authorization.checkAuth before the builder is created.
		if (!"11111111111111".equals(CNPJ)) {
			
			Authorization.checkAuth("SEFAZ-SAT", BUILD_DATE);
				
		}

		CFeXMLBuilder xmlBuilder  = CFeXMLBuilder.criarCFe(CNPJ, numeroCaixa, versaoDadosEnt, signAC);
		
		return xmlBuilder;
		
	}
	
	
	public static final String l2sSEFAZSATGetXMLCFe(Object xmlObject) throws Exception {
	
		CFeXMLBuilder builder = CFeXMLBuilder.getXMLBuilder(xmlObject);
		
		// An XML declaration is prepended here to the builder output.
		return "<?xml version=\"1.0\"?>"+builder.getXML();
		
	}

	
}
