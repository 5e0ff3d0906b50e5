package br.com.dorrenex.api.cielo.ecommerce3;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.L2LicenseException;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.Map;

/**
 * Static entry points that pass orders, cards and connections around as plain Object handles. Most
 * methods cast those handles straight back, so passing the wrong kind of object fails with
 * ClassCastException. Connections go through CieloConexao.get instead.
 */
public class MakerProxy {

	/**
	 * 
	 * @param MerchantId [in] string - obrigatório - MerchantId Cielo E-commerce.
	 * @param MerchantKey [in] string - obrigatório - MerchanKey Cielo E-commerce.
	 * @param producao [in] boolean - obrigatório - Define se a conexão será feita com o Web service (true) ou Sandbox (false).
	 * @return (CieloConexao) - Variável para armazenar a conexão feita.
	 * @throws L2Exception Em caso de erro.
	 */
	public static CieloConexao l2sCieloCriarConexao(String MerchantId, String MerchantKey, boolean producao) throws L2Exception{

		//Cria a conexão com os dados informados.
		return new CieloConexao(MerchantId, MerchantKey, producao);
	}

	/**
	 * 	
	 * @param conexaoO [in] Object - obrigatório - HashMap com os dados da conexão a ser usado.
	 * @param MerchantOrderId [in] string - obrigatório - Identificador do pedido.
	 * @param valorTotal [in] double - obrigatório - Valor total do pedido.
	 * @param Payment_SoftDescriptor [in] string - opcional - Texto que será impresso na fatura do cliente. Tamanho 13 (treze).
	 * @return (CieloPedido) - Variável para armazenar o Pedido feito.
	 * @throws L2Exception Em caso de erro.
	 */
	public static CieloPedido l2sCieloPedidoNovo(Object conexaoO, String MerchantOrderId, double valorTotal, String Payment_SoftDescriptor) throws L2Exception{

		CieloConexao conexao = CieloConexao.get(conexaoO);

		//Cria o pedido com os dados informados.
		return new CieloPedido(conexao, MerchantOrderId, valorTotal, Payment_SoftDescriptor);
	}
	/**
	 * 	
	 * @param holder [in] string - obrigatório - EM CONSTRUÇÃO
	 * @param numero [in] string - obrigatório - EM CONSTRUÇÃO
	 * @param ExpirationDateO [in] Object - obrigatório - Data de validade (Date ou texto).
	 * @param codigoSeguranca [in] string - opcional - EM CONSTRUÇÃO
	 * @param bandeira [in] string - obrigatório - EM CONSTRUÇÃO
	 * @param gerarToken [in] boolean - opcional - EM CONSTRUÇÃO
	 * @return (CieloCartao) - Variável para armazenar o Cartão informado.
	 * @throws L2Exception Em caso de erro.
	 */
	public static CieloCartao l2sCieloDefinirCartao(String holder, String numero, Object ExpirationDateO, String codigoSeguranca, String bandeira, boolean gerarToken) throws L2Exception{

		// Normalizing before the empty check turns aliases such as "mastercard" or "MASTER CARD"
		// into "Master". A null brand comes back as null and is rejected below.
		bandeira = getBandeira(bandeira);

		if(StrUtils.isNullOrEmpty(bandeira))
			throw new L2Exception("A bandeira deve ser informada.");

		if(StrUtils.isNullOrEmpty(numero))
			throw new L2Exception("O numero do cartao deve ser informado.");

		String ExpirationDate = null;

		if(ExpirationDateO instanceof Date){
			// A Date is reduced to two-digit month, slash, four-digit year. The day and time are
			// dropped.
			ExpirationDate = DateUtils.format((Date) ExpirationDateO, "MM/yyyy");
		}else{
			// Any non-Date value is taken as text without checking its format. A null argument
			// becomes the four-character string "null" rather than failing here.
			ExpirationDate = String.valueOf(ExpirationDateO);
		}

		//Cria o Cartão com os dados informados.
		CieloCartao cartao = new CieloCartao(holder, numero, ExpirationDate, codigoSeguranca, bandeira, gerarToken);
		// The debit flag is what separates this card from one built by
		// l2sCieloDefinirCartaoDebito.
		cartao.setDebito(false);
		return cartao;
	}
	/**
	 * 
	 * @param bandeira [in] string - obrigatório - EM CONSTRUÇÃO
	 * @return Nome da bandeira no formato usado pela Cielo.
	 */
	private static String getBandeira(String bandeira) {
		// All comparisons ignore case, and no alias appears in two branches, so the branch order
		// does not affect the result.
		if("VISA".equalsIgnoreCase(bandeira)){
			return "Visa";
		}else if("MASTER".equalsIgnoreCase(bandeira) || "MASTERCARD".equalsIgnoreCase(bandeira) || "MASTER CARD".equalsIgnoreCase(bandeira)){
			return "Master";
		}else if("AMEX".equalsIgnoreCase(bandeira)){
			return "Amex";
		}else if("ELO".equalsIgnoreCase(bandeira)){
			return "Elo";
		}else if("AURA".equalsIgnoreCase(bandeira)){
			return "Aura";
		}else if("JCB".equalsIgnoreCase(bandeira)){
			return "JCB";
		}else if("DINERS".equalsIgnoreCase(bandeira)){
			return "Diners";
		}else if("Discover".equalsIgnoreCase(bandeira)){
			return "Discover";
		}else{
			// Unrecognized names, empty text and null are returned unchanged. Callers must do
			// their own empty check after this call.
			return bandeira;
		}
	}
	/**
	 * 
	 * @param holder [in] string - obrigatório - EM CONSTRUÇÃO
	 * @param numero [in] string - obrigatório - EM CONSTRUÇÃO
	 * @param ExpirationDateO [in] Object - obrigatório - Data de validade (Date ou texto).
	 * @param codigoSeguranca [in] string - opcional - EM CONSTRUÇÃO
	 * @param bandeira [in] string - obrigatório - EM CONSTRUÇÃO
	 * @param gerarToken [in] boolean - opcional - EM CONSTRUÇÃO
	 * @return Objeto CieloCartao.
	 * @throws L2Exception em caso de erro.
	 */
	public static CieloCartao l2sCieloDefinirCartaoDebito(String holder, String numero, Object ExpirationDateO, String codigoSeguranca, String bandeira, boolean gerarToken) throws L2Exception{

		// As on the credit path, the brand is run through getBandeira before the empty check.
		bandeira = getBandeira(bandeira);

		if(StrUtils.isNullOrEmpty(bandeira))
			throw new L2Exception("A bandeira deve ser informada (Débito).");

		if(StrUtils.isNullOrEmpty(numero))
			throw new L2Exception("O numero do cartao deve ser informado (Débito).");					

		String ExpirationDate = null;

		if(ExpirationDateO instanceof Date){
			ExpirationDate = DateUtils.format((Date) ExpirationDateO, "MM/yyyy");
		}else{
			// Same rule as the credit path: non-Date values pass as text, and null becomes "null".
			ExpirationDate = String.valueOf(ExpirationDateO);
		}	

		//Cria o Cartão com os dados informados.
		CieloCartao cartao = new CieloCartao(holder, numero, ExpirationDate, codigoSeguranca, bandeira, gerarToken);
		// Marks the card as debit. Otherwise it is built exactly like the credit card.
		cartao.setDebito(true);
		return cartao;
	}

	/**
	 * 
	 * @param bandeira [in] string - obrigatório - EM CONSTRUÇÃO
	 * @param cvv [in] string - opcional - EM CONSTRUÇÃO
	 * @param token [in] string - obrigatório - EM CONSTRUÇÃO
	 * @return (CieloCartao) - Variável para armazenar o Cartão informado.
	 * @throws L2Exception Em caso de erro.
	 */
	public static CieloCartao l2sCieloCartaoViaToken(String bandeira, String cvv, String token) throws L2Exception{

		bandeira = getBandeira(bandeira);

		if(StrUtils.isNullOrEmpty(bandeira))
			throw new L2Exception("A bandeira deve ser informada.");

		if(StrUtils.isNullOrEmpty(token))
			throw new L2Exception("O token do cartao deve ser informada.");

		//Cria o Cartão com os dados informados.
		CieloCartao cartao = new CieloCartao(token, cvv, bandeira);

		// A token-based card needs no number or expiry date. setDebito is never called on it.
		return cartao;
	}

	/**
	 * 	
	 * @param pedidoO [in] Object - obrigatório - Pedido no qual serão incluídos os dados pessoais.
	 * @param cpf [in] string - obrigatório - Dados do (CPF) cliente.
	 * @param nome [in] string - obrigatório - Dados da mome do cliente.
	 * @param email [in] string - opcional - Dados do email do cliente.
	 * @param Birthdate [in] Date - opcional - Dados da data de nascimento do cliente.
	 */
	public static void l2sCieloPedidoDefinirDadosPessoais(Object pedidoO, String cpf, String nome, String email, Date Birthdate){

		CieloPedido pedido = (CieloPedido)pedidoO;
		pedido.setCustomerNome(nome);
		// The document type is always "CPF". No other identity type can be set through this
		// method.
		pedido.setCustomerIdentity(cpf, "CPF");
		pedido.setCustomerEmail(email);		
		pedido.setCustomerDtNascimento(Birthdate);
	}

	/**
	 * 
	 * @param pedidoO [in] Object - obrigatório - Pedido no qual será incluído o endereço.
	 * @param tipo [in] string - obrigatório - Tipo de endereço - Billing (Fatura) | Shipping (Entrega).
	 * @param cep [in] string - obrigatório - Dados do cep do cliente.
	 * @param logradouro [in] string - obrigatório - Dados da logradouro do cliente.
	 * @param numero [in] string - A informação do numero é obrigatória.
	 * @param complemento [in] string - opcional - Dados do complemento do logradouro do cliente.
	 * @param bairro [in] string - opcional - Dados do bairro do cliente.
	 * @param cidade [in] string - opcional - Dados da cidade do cliente.
	 * @param uf [in] string - opcional - Dados do Uf do cliente.
	 * @param pais [in] string - opcional - Dados do pais do cliente.
	 */
	public static void l2sCieloPedidoDefinirEndereco(Object pedidoO, String tipo, String cep, String logradouro, String numero, String complemento, String bairro, String cidade, String uf, String pais){

		//Converte o Objeto
		CieloPedido pedido = (CieloPedido)pedidoO;
		pedido.setEndereco(tipo, new CieloEndereco(cep, logradouro, numero, complemento, bairro, cidade, uf, pais));
	}

	/**
	 * 
	 * @param pedidoO [in] Object - obrigatório - Pedido no qual será incluído o produto.
	 * @param produtoId [in] string - obrigatório - Identificador do produto.
	 * @param produtoDesc [in] string - obrigatório - Dados do produto, como será exibido para o cliente. Ex: câmera digital, TV, máquina de lavar, etc..
	 * @param valorUnitario [in] double - obrigatório - Valor unitário, não é o valor total.
	 * @param quantidade [in] int - obrigatório - Quantidade de itens.
	 * @throws L2LicenseException Em caso de erro.
	 */
	public static void l2sCieloPedidoAdicionarProduto(Object pedidoO, String produtoId, String produtoDesc, Double valorUnitario, int quantidade) throws L2LicenseException{

		CieloPedido pedido = (CieloPedido)pedidoO;

		CieloProduto produto = new CieloProduto(produtoId, produtoDesc);
		produto.setValorUnitario(valorUnitario);
		produto.setQuantidade(quantidade);		
		pedido.addProduto(produto);
	}	

	/**
	 * 	
	 * @param pedidoO [in] Object - obrigatório - Pedido no qual será definida a URL de retorno.
	 * @param urlRetorno [in] string - opcional - URL do site que o cliente será direcionado após a autorização do pagamento. Pode ser usado para postback.
	 */
	public static void l2sCieloPedidoDefinirUrlRetorno(Object pedidoO, String urlRetorno){

		CieloPedido pedido = (CieloPedido)pedidoO;		
		pedido.setUrlRetorno(urlRetorno);
	}	

	/**
	 * 
	 * @param pedidoO [in] Object - obrigatório - Pedido na qual será aplicado a forma de pagamento.
	 * @param parceladoPor [in] string - opcional - Forma de parcelamento pode ser ByIssuer (Banco) - ByMerchant (Loja).
	 * @param parcelas [in] int - obrigatório - Quantidade de parcelas.
	 * @throws L2LicenseException Em caso de erro.
	 */
	public static void l2sCieloPedidoFormaPagamento(Object pedidoO, String parceladoPor, int parcelas) throws L2LicenseException{

		CieloPedido pedido = (CieloPedido)pedidoO;		
		pedido.setParcelas(parcelas);
		// parceladoPor takes the Portuguese labels, not the API values. They are converted before
		// being stored on the order.
		pedido.setFormaParcelamento(getFormaParcelamento(parceladoPor));		
	}	

	/**
	 * 
	 * @param parceladoPor [in] string - opcional - Forma de parcelamento pode ser ByIssuer (Banco) - ByMerchant (Loja).
	 * @return "ByIssuer" ou "ByMerchant".
	 */
	private static String getFormaParcelamento(String parceladoPor) {

		//Define a forma de parcelamento é 'Banco' ou 'Emissor' converte para 'ByIssuer' em quanto é 'Loja' converte para 'ByMerchant'.
		if(StrUtils.isNullOrEmpty(parceladoPor) || !(parceladoPor.equalsIgnoreCase("Banco")) && !(parceladoPor.equalsIgnoreCase("Emissor")))
			return "ByMerchant";

		// Only "Banco" or "Emissor", in any case, reach this line. Null, empty, "Loja" and even
		// the literal "ByIssuer" all fall back to "ByMerchant" above.
		return "ByIssuer";
	}


	/**
	 * 
	 * @param pedidoO [in] Object - obrigatório - Pedido na qual será aplicado o Cartão.
	 * @param cartaoO [in] Object - obrigatório - Cartão
	 */
	public static void  l2sCieloPedidoDefinirCartao(Object pedidoO, Object cartaoO){

		CieloPedido pedido = (CieloPedido) pedidoO;
		// A null cartaoO is stored as-is, because the cast does not reject null.
		pedido.setCartao((CieloCartao) cartaoO);
	}

	/**
	 * 
	 * @param pedidoO [in] Object - obrigatório - Pedido na qual será aplicado o Boleto.
	 * @param Provider [in] string - obrigatório - Provedor do Boleto. Ex: Bradesco, Itaú, Santander, E.Direto Caixa, Brasil. Pegar apenas a palavra Baseado em Provider...
	 * @param Assignor [in] string - obrigatório - Campo do beneficiário do boleto.
	 * @param Address [in] string - obrigatório - Instrução de endereço, se houver.
	 * @param BoletoNumber [in] string - obrigatório - Identificador do boleto.
	 * @param ExpirationDateO [in] Object - obrigatório - Data de vencimento do boleto.
	 * @param Identification [in] string - obrigatório - Identificador de instrução no boleto, se houver.
	 * @param Instructions [in] string - opcional - Instruções do boleto, se houver.
	 */
	public static void l2sCieloPedidoDefinirBoleto(Object pedidoO, String Provider, String Assignor, String Address, String BoletoNumber, Object ExpirationDateO, String Identification, String Instructions){

		CieloPedido pedido = (CieloPedido) pedidoO;
		// The due date may be a Date or another form that DateUtils.getDate converts.
		Date ExpirationDate = DateUtils.getDate(ExpirationDateO);
		pedido.setBoleto(Provider, Assignor, Address, BoletoNumber, ExpirationDate, Identification, Instructions);
	}	

	/**
	 * 
	 * @param pedidoO [in] Object - obrigatório - Pedido a ser autorizado.
	 * @param capturaAutomatica [in] boolean - opcional - Aplica a captura automatica caso contrário será AutorizadoPendenteDeCaptura (2).
	 * @return Map
	 * @throws L2Exception caso ocorra algum erro.
	 */
	public static Map<String, Object> l2sCieloPedidoAutorizar(Object pedidoO, boolean capturaAutomatica) throws L2Exception{

		CieloPedido pedido = (CieloPedido)pedidoO;
		// The capture flag is stored on the order before the request is made. It has to be set
		// here on every call, because autorizar receives only the order.
		pedido.setCapturaAutomatica(capturaAutomatica);

		// The request goes through the connection the order was created with in
		// l2sCieloPedidoNovo. No connection is passed in separately.
		return pedido.getConexao().autorizar(pedido);
	}

	/**
	 * 
	 * @param conexaoO [in] Object - obrigatório - HashMap com os dados da conexão a ser usado.
	 * @param PaymentId [in] string - obrigatório - ID do pedido.
	 * @param valorCancelamento [in] double - opcional - Valor a ser cancelaco. Se deixar não informado será cansenlado 100%.
	 * @return O Map com os dados da resposta.
	 */
	public static Map<String, Object> l2sCieloTransacaoCancelamento(Object conexaoO, String PaymentId, double valorCancelamento) throws L2Exception {

		CieloConexao conexao = CieloConexao.get(conexaoO);
		// valorCancelamento is a primitive double, so "not informed" is 0: the whole sale is voided.
		return conexao.cancelarVenda(PaymentId, valorCancelamento);
	}


	/**
	 * 
	 * @param conexaoO [in] Object - obrigatório - HashMap com os dados da conexão a ser usado.
	 * @param PaymentId [in] string - obrigatório - Id do pedido a ser consultado.
	 * @return O Map com os dados da resposta.
	 */
	public static Map<String, Object> l2sCieloTransacaoConsultar(Object conexaoO, String PaymentId) throws L2Exception {

		CieloConexao conexao = CieloConexao.get(conexaoO);
		return conexao.consultarTransacao(PaymentId);
	}

	/**
	 * 	
	 * @param conexaoO [in] Object - obrigatório - HashMap com os dados da conexão a ser usado.
	 * @param PaymentId [in] string - obrigatório - PaymentId da venda a ser capturada.
	 * @param valorCaptura [in] double - opcional - Valor a ser capturado o total da venda não capturada ser não informado valor.
	 * @return O Map com os dados da resposta.
	 */
	public static Map<String, Object> l2sCieloTransacaoCapturar(Object conexaoO, String PaymentId, double valorCaptura) throws L2Exception {

		CieloConexao conexao = CieloConexao.get(conexaoO);
		// As with cancellation, a missing amount is 0: the whole authorised amount is captured.
		return conexao.capturarTransacao(PaymentId, valorCaptura);
	}


	/**
	 * 
	 * @param conexaoO [in] Object - obrigatório - HashMap com os dados da conexão a ser usado.
	 * @param CustomerName [in] string - obrigatório - Identificador do cliente.
	 * @param cartaoCreditoO [in] Object - obrigatório - O cartão (CieloCartao).
	 * @return Map
	 */
	public static Map<String, Object> l2sCieloCartaoGerarToken(Object conexaoO, String CustomerName, Object cartaoCreditoO) throws L2Exception {

		CieloConexao conexao = CieloConexao.get(conexaoO);
		CieloCartao cartaoCredito = (CieloCartao) cartaoCreditoO;
		return conexao.gerarToken(CustomerName, cartaoCredito);
	}

}
