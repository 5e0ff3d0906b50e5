/*
 * Sets up the São Paulo standard flow for the capital with one fixed endpoint and SOAP actions
 * that depend on the environment. In production each operation code maps to its action; RPS
 * queries share the note-query action, and range queries and note generation get empty actions. In
 * homologation only lot sending is allowed, as a test action, and any other operation throws.
 */
package br.com.dorrenex.api.nfse.uf.sp;

import br.com.dorrenex.api.nfse.padrao.sp.MunicipioPadraoSP;

public class SaoPaulo extends MunicipioPadraoSP {

	public static final int SP_SAO_PAULO = 3550308;
	
	@Override
	public int getCodIBGE() {
		return SP_SAO_PAULO;
	}
	
	@Override
	public String getURLWebservice(int metodo) throws Exception {
		// One URL, including the WSDL query, serves both environments.
		return "https://nfe.prefeitura.sp.gov.br/ws/lotenfe.asmx?WSDL";
	}

	@Override
	public String getSOAPAction(int operacao) throws Exception {
		if (getAmbienteProducao()) {
			switch (operacao) {
			case NFS_ENVIAR_LOTE:
				return "http://www.prefeitura.sp.gov.br/nfe/ws/envioLoteRPS";
			case NFS_CONSULTAR_SITUACAO_LOTE:
				return "http://www.prefeitura.sp.gov.br/nfe/ws/consultaInformacoesLote";
			case NFS_CONSULTAR_NFS:
				return "http://www.prefeitura.sp.gov.br/nfe/ws/consultaNFe";
			case NFS_CONSULTAR_LOTE:
				return "http://www.prefeitura.sp.gov.br/nfe/ws/consultaLote";
			case NFS_CONSULTAR_NFS_POR_RPS:
				// A query by RPS reuses the consultaNFe action, like a query by note.
				return "http://www.prefeitura.sp.gov.br/nfe/ws/consultaNFe";
			case NFS_CONSULTAR_NFS_FAIXA:
				return "";
			case NFS_GERAR_NFSE:
				return "";
			case NFS_CANCELAR_NFS:
				return "http://www.prefeitura.sp.gov.br/nfe/ws/cancelamentoNFe";
			default:
				return "";
			}
		}
		else {
			// Lot sending is the only operation mapped outside production, and it uses the test
			// action.
			if (operacao == NFS_ENVIAR_LOTE) {
				return "http://www.prefeitura.sp.gov.br/nfe/ws/testeenvio";
			}
			else {
				throw new Exception("A prefeitura de S\ufffdo Paulo-SP n\ufffdo disponibiliza este servi\ufffdo (" + operacao + ") no ambiente de homologa\ufffd\ufffdo. S\ufffd o envio de Lote de RPS permite realiza\ufffd\ufffdo de testes.");
			}
		}
	}
	
	@Override
	public String getABRASFNS() {
		return "http://www.prefeitura.sp.gov.br/nfe";
	}
}
