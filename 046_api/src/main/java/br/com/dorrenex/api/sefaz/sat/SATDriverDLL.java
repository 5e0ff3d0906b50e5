/*
 * Declares the native functions of the SAT driver library for JNA. JNA binds each method to the
 * exported function of the same name and converts the returned C string into a Java String. Each
 * call takes a session number first.
 */
package br.com.dorrenex.api.sefaz.sat;

import com.sun.jna.Library;

/**
 * Functions of the SAT CF-e driver library, loaded through JNA by SATComandos. Each returns the
 * device reply as pipe-separated fields.
 */
public interface SATDriverDLL extends Library {

	String AtivarSAT(int numeroSessao, int subComando, String codigoDeAtivacao, String CNPJ, int cUF);

	String ComunicarCertificadoICPBRASIL(int numeroSessao, String codigoDeAtivacao, String certificado);

	String EnviarDadosVenda(int numeroSessao, String codigoDeAtivacao, String dadosVenda);

	String CancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, String chave, String dadosCancelamento);

	/**
	 * The only call here that needs no activation code.
	 */
	String ConsultarSAT(int numeroSessao);

	String TesteFimAFim(int numeroSessao, String codigoDeAtivacao, String dadosVenda);

	String ConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao);

	/**
	 * Takes a second session number, cNumeroDeSessao, besides the one that identifies this call.
	 */
	String ConsultarNumeroSessao(int numeroSessao, String codigoDeAtivacao, int cNumeroDeSessao);

	String ConfigurarInterfaceDeRede(int numeroSessao, String codigoDeAtivacao, String dadosConfiguracao);

	String AssociarAssinatura(int numeroSessao, String codigoDeAtivacao, String CNPJvalue, String assinaturaCNPJs);

	String AtualizarSoftwareSAT(int numeroSessao, String codigoDeAtivacao);

	String ExtrairLogs(int numeroSessao, String codigoDeAtivacao);

	String BloquearSAT(int numeroSessao, String codigoDeAtivacao);

	String DesbloquearSAT(int numeroSessao, String codigoDeAtivacao);

	/**
	 * The new code is passed twice, as novoCodigo and confNovoCodigo.
	 */
	String TrocarCodigoDeAtivacao(int numeroSessao, String codigoDeAtivacao, int opcao, String novoCodigo, String confNovoCodigo);
}
