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
		// The same address serves both environments; homologation differs only in SOAP action.
		return "https://nfe.prefeitura.sp.gov.br/ws/lotenfe.asmx?WSDL";
	}

	@Override
	public String getSOAPAction(int operacao) throws Exception {
		if (getAmbienteProducao()) {
			switch (operacao) {
			case 0:
				return "http://www.prefeitura.sp.gov.br/nfe/ws/envioLoteRPS";
			case 1:
				return "http://www.prefeitura.sp.gov.br/nfe/ws/consultaInformacoesLote";
			case 3:
				return "http://www.prefeitura.sp.gov.br/nfe/ws/consultaNFe";
			case 4:
				return "http://www.prefeitura.sp.gov.br/nfe/ws/consultaLote";
			case 5:
				// Querying by RPS (5) uses the same consultaNFe action as operation 3.
				return "http://www.prefeitura.sp.gov.br/nfe/ws/consultaNFe";
			case 6:
				return "";
			case 7:
				return "";
			case 8:
				return "http://www.prefeitura.sp.gov.br/nfe/ws/cancelamentoNFe";
			default:
				return "";
			}
		}
		else {
			// Outside production only batch sending (0) is accepted, mapped to the test-send
			// action. Every other operation throws.
			if (operacao == 0) {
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
