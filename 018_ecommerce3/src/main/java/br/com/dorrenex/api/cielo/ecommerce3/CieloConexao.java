/*
 * Entry point for card and boleto operations. Each method builds a path under sales/ or card/ and
 * passes it to a CieloProxy, built with the merchant credentials and environment, which returns
 * the reply as a flat map. Authorisation and lookup pass that map through formatarResposta to add
 * upper-case alias keys. Capture, void and tokenisation return the proxy's map unchanged.
 */
package br.com.dorrenex.api.cielo.ecommerce3;

import br.com.dorrenex.api.utils.L2Exception;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.TreeMap;

public class CieloConexao implements Serializable {

	private static final long serialVersionUID = 3397380645149374769L;
	
	private boolean producao;	
	private CieloProxy proxy;

	
	public CieloConexao(String merchantId, String merchantKey, boolean producao) throws L2Exception {
		this.producao = producao;
		this.proxy = new CieloProxy(merchantId, merchantKey, producao);
	}
	
	public boolean getProducao() {
		return producao;
	}
	
	
	/**
	 * Converte um double em string de centavos, sem separadores, para a cielo
	 */
	public static String toCurrency(Double value) {
		
		// new BigDecimal keeps the exact binary value, so 19.99 becomes 19.98999…, and half-even
		// rounding to two places brings it back to 19.99. The pattern 0.00 has no grouping, and
		// the replaces drop whichever decimal mark the default locale gives, leaving 1999.
		BigDecimal bigValue = new BigDecimal(value);
		BigDecimal value2 = bigValue.setScale(2, BigDecimal.ROUND_HALF_EVEN);
		DecimalFormat df = new DecimalFormat("0.00");
		String s =  df.format(value2);
		s = s.replaceAll(",", "").replaceAll("\\.", "");
		return s;
		
	}


	public Map<String, Object> cancelarVenda(String paymentId, double valorCancelamento) throws L2Exception {
		// Without a value (0) the whole sale is voided.
		return proxy.callCielo("sales/" + paymentId + "/void" + (valorCancelamento > 0 ? "?amount=" + toCurrency(valorCancelamento) : ""), "PUT", null);
	}


	public Map<String, Object> consultarTransacao(String paymentId) throws L2Exception {
		// Goes through queryCielo, so it reaches the query host rather than the transaction host.
		return formatarResposta(proxy.queryCielo("sales/" + paymentId, "GET", null));
	}


	public Map<String, Object> capturarTransacao(String paymentId, double valorCaptura) throws L2Exception {
		// Without a value (0) the whole authorised amount is captured.
		return proxy.callCielo("sales/" + paymentId + "/capture" + (valorCaptura > 0 ? "?amount=" + toCurrency(valorCaptura) : ""), "PUT", null);
	}


	public Map<String, Object> gerarToken(String CustomerName, CieloCartao cartao) throws L2Exception {
		Map<String, Object> dados = cartao.getMap();
		// CustomerName is written into the card's own map, so the same CieloCartao carries it
		// afterwards.
		dados.put("CustomerName", CustomerName);
		
		return proxy.callCielo("card/", "POST", dados);
	}


	public Map<String, Object> autorizar(CieloPedido pedido) throws L2Exception {

		return formatarResposta(proxy.callCielo("sales/", "POST", pedido.getDados()));
	}


	/**
	 * Reads the dotted keys CieloProxy builds by flattening the JSON and copies them under fixed
	 * names. A field missing from the reply gives a null entry, not an absent key.
	 */
	private static Map<String, Object> formatarResposta(Map<String, Object> dados) {
		// Formatando a resposta
		dados.put("NSU", dados.get("Payment.ProofOfSale"));
		dados.put("ARP", dados.get("Payment.AuthorizationCode"));
		dados.put("TRANSACAO_TID", dados.get("Payment.Tid"));
		
		dados.put("PAGAMENTO_STATUS_COD", dados.get("Payment.Status"));
		dados.put("TRANSACAO_STATUS_COD", dados.get("Payment.ReturnCode"));
		dados.put("TRANSACAO_STATUS", dados.get("Payment.ReturnMessage"));

		// Amounts come back in cents and getDouble turns them into reais, so 1999 gives 19.99.
		dados.put("VALOR_TOTAL", CieloProxy.getDouble(dados.get("Payment.Amount")));
		dados.put("CAPTURA_DATA_HORA", CieloProxy.getDate(dados.get("Payment.CapturedDate")));
		dados.put("CAPTURADO", dados.get("Payment.Capture"));
		dados.put("CAPTURA_VALOR", CieloProxy.getDouble(dados.get("Payment.CapturedAmount")));
		
		// Dados do cartão ou boleto
		dados.put("CARTAO_TOKEN_NUMERO_TRUCADO", dados.get("Payment.CreditCard.CardNumber"));
		dados.put("CARTAO_TOKEN_CODIGO", dados.get("Payment.CreditCard.CardToken"));
		dados.put("CARTAO_TOKEN_STATUS", dados.get("Payment.CreditCard.SaveCard"));
		
		dados.put("BOLETO_CODIGO_BARRAS", dados.get("Payment.BarCodeNumber"));
		dados.put("BOLETO_NOSSO_NUMERO", dados.get("Payment.BoletoNumber"));
		dados.put("BOLETO_LINHA_DIGITAVEL", dados.get("Payment.DigitableLine"));
		dados.put("BOLETO_VENCIMENTO", CieloProxy.getDate(dados.get("Payment.ExpirationDate")));

		// Retornar resposta
		return dados;
	}


	/**
	 * A plain cast: a non-CieloConexao argument throws ClassCastException, and null returns null.
	 */
	public static CieloConexao get(Object conexaoO) {
		return (CieloConexao) conexaoO;
	}
	
}
