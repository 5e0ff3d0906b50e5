/*
 * Runs one sandbox boleto sale from start to finish. main opens a connection through MakerProxy,
 * creates an order of 765.09, attaches a boleto due today and authorises it with automatic
 * capture. It prints the order and the response map between start and end markers.
 */
package br.com.dorrenex.api.cielo.ecommerce3;

import br.com.dorrenex.api.utils.L2Exception;

import java.util.Date;
import java.util.Map;


public class TesteCIELO {

	private static final String TESTE_CARTAO_1 = "4024.0071.5376.3191";
	private static final String TESTE_CARTAO_1_BANDEIRA = "MASTERCARD";
	private static final String TESTE_CARTAO_1_CVV = "123";
	private static final String TESTE_CARTAO_1_TOKEN = "YOUR_CARD_TOKEN";
	private static final String TESTE_CPF_1 = "000.000.000-00";
	private static final String TESTE_CEP_1 = "00000000";
	
	public static void main(String[] args) throws L2Exception {


		String MerchantId = "YOUR_MERCHANT_ID";
		String MerchantKey = "YOUR_MERCHANT_KEY";
		// false makes CieloConexao target the Sandbox rather than the production web service.
		boolean producao = false;

		//Cria a instâcia de conexão.
		Object conexaoO = MakerProxy.l2sCieloCriarConexao(MerchantId, MerchantKey, producao);

		//Cria um novo pedido.
		String MerchantOrderId = "0";
		// The CieloPedido argument binds to the Object overload of logR, which returns it
		// unchanged so the call can wrap the assignment.
		Object pedidoO = logR(MakerProxy.l2sCieloPedidoNovo(conexaoO, MerchantOrderId, 765.09, "teste 123"));

		//Cria o pedido com boleto.
		MakerProxy.l2sCieloPedidoDefinirBoleto(pedidoO, "Bradesco", "ACME TESTES", "Rua Exemplo", "123", new Date(), "Teste 1", "Testes apenas");

		//Realiza a operação.
		Map<String, Object> p = MakerProxy.l2sCieloPedidoAutorizar(pedidoO, true);
		logR(p);
	}


	private static Object logR(Object resposta) {
		System.out.println("--RESPOSTA-INICIO--");
		System.out.println(resposta);
		System.out.println("--RESPOSTA-FIM--");
		return resposta;
	}

	/**
	 * Chosen instead of the Object overload whenever the static type is Map<String, Object>, as
	 * with the authorisation response; the output is the same.
	 */
	private static Object logR(Map<String, Object> resposta) {
		System.out.println("--RESPOSTA-INICIO--");
		System.out.println(resposta);
		System.out.println("--RESPOSTA-FIM--");
		return resposta;
	}
}
