/*
 * Static entry points for a Zoop payments integration, where callers hold connections and
 * transaction data as plain Objects and pass them back in. A connection object from
 * l2sZoopConexaoCriar is cast back on each call and does the remote work. Transaction data can be
 * a Map or JSON text; the Definir methods fill it with flat dotted keys, and the Executar or Criar
 * methods send it. Split rules go into a local map's split_rules list, or to the remote side when
 * only a transaction ID is given. Webhook helpers read an event ID from a raw request body when
 * none is given.
 */
package br.com.dorrenex.api.zoop;

import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

public class MakerProxy {

	public MakerProxy() {
	}
	
	/**
	 * Returned as Object so callers can hold the connection without knowing its type; every other
	 * method casts it back through getConexao.
	 */
	public static Object l2sZoopConexaoCriar( String username, String marketplaceId ) {
		return new ZoopConnection( username , marketplaceId );
	}
	
	public static Map<String, Object> l2sZoopTransacaoObterPorReferencia(Object conexaoO, String reference_id, int qtdLimite) throws NoSuchAlgorithmException, IOException, L2Exception {
		ZoopConnection conexao = getConexao( conexaoO );
		return conexao.getTransacaoByReference(reference_id, qtdLimite);
	}
	
	public static Map<String, Object> l2sZoopTransacaoObterPorID(Object conexaoO, String transacao_id) throws NoSuchAlgorithmException, IOException, L2Exception {
		ZoopConnection conexao = getConexao( conexaoO );
		return conexao.getTransacaoByID(transacao_id);
	}
	
	/**
	 * amount goes through new BigDecimal(double), which carries the exact binary value of the
	 * double, not its shortest decimal form.
	 */
	public static Map<String, Object> l2sZoopTransacaoCriar( Object conexaoO
			 , String customer_id
			 , double amount
			 , String description
			 , String statement_descriptor
			 , String reference_id
			 , String on_behalf_of
			 , Object dadosTransacaoO
			) throws NoSuchAlgorithmException, IOException {
		Map<String, Object> dadosTransacao = getMap( dadosTransacaoO );
		ZoopConnection conexao = getConexao( conexaoO );
		
		return conexao.novaTransacao(customer_id, new BigDecimal(amount), description, statement_descriptor, reference_id, on_behalf_of, dadosTransacao);
	}
	
	public static Map<String, Object> l2sZoopTransacaoDefinirBoleto( Object transacaoO, Date expiration_date, String top_instructions ) {
		Map<String, Object> transacao = getMap( transacaoO );
		// Nested fields are stored as flat dotted keys in the same map. JSON text is parsed into a
		// new map, so only the returned map holds them.
		transacao.put("payment_type","boleto");
		transacao.put("payment_method.expiration_date", expiration_date );
		transacao.put("payment_method.top_instructions", top_instructions ); 
		return transacao;
	}
	
	/**
	 * Sets capture to true, and the card source usage to reusable when gerarToken is set,
	 * otherwise single_use.
	 */
	public static Map<String, Object> l2sZoopTransacaoDefinirCartaoCredito( Object transacaoO, String holder_name , String card_number, int expiration_year, int expiration_month, String security_code, int number_installments, boolean comJuros, boolean gerarToken ) {
		Map<String, Object> transacao = getMap( transacaoO );
		transacao.put("payment_type","credit");
		transacao.put("capture", true);
		transacao.put("source.usage", gerarToken ? "reusable" : "single_use");
		transacao.put("source.type", "card");
		// two-digit years are taken as 20xx
		if( expiration_year < 100 ) expiration_year += 2000;
		transacao.put("source.card.holder_name", holder_name);
		// Zero-pads the month to two digits, so 3 becomes "03"; the year goes in as a number.
		transacao.put("source.card.expiration_month", String.format("%02d",expiration_month) );
		transacao.put("source.card.expiration_year", expiration_year );
		transacao.put("source.card.card_number", card_number ); 
		transacao.put("source.card.security_code", security_code ); 
		transacao.put("installment_plan.mode", comJuros ? "with_interest" : "interest_free" );
		transacao.put("installment_plan.number_installments", number_installments );
		return transacao;
	}

	public static Map<String, Object> l2sZoopTransacaoExecutar(Object conexaoO, Object dadosTransacaoO) throws NoSuchAlgorithmException, IOException, L2Exception {
		ZoopConnection conexao = getConexao( conexaoO );
		Map<String, Object> dadosTransacao = getMap( dadosTransacaoO );

		return conexao.executarTransacao(dadosTransacao);
	}

	/**
	 * A Map or JSON-text transaction is changed locally with no remote call. Only when getMap
	 * yields null is the argument taken as a transaction ID and the rule created remotely.
	 */
	public static Map<String, Object> l2sZoopTransacaoSplitCriar(Object conexaoO, Object transactionO, String recipient, boolean liable, boolean charge_processing_fee, double percentage, double amount) throws NoSuchAlgorithmException, IOException, L2Exception {
		ZoopConnection conexao = getConexao( conexaoO );
		Map tMap = getMap( transactionO );
		
		if( tMap != null ) {
			Map split = conexao.buildSplitMap(recipient, liable, charge_processing_fee, percentage, amount);
			// The list is created on first use and kept in the map, so repeated calls on the same
			// map build up several rules.
			List<Map<String, Object>> split_rules = (List) tMap.get("split_rules");
			if( split_rules == null ) {
				split_rules = new ArrayList<Map<String,Object>>();
				tMap.put("split_rules", split_rules);
			}
			split_rules.add( split );
			return tMap;
		}
		
		String transactionId = getTransactionId(transactionO);
		
		return conexao.splitCriarRegra(transactionId, recipient, liable, charge_processing_fee, percentage, amount);
	}

	public static Map<String, Object> l2sZoopTransacaoSplitListar(Object conexaoO, Object transactionO) throws NoSuchAlgorithmException, IOException, L2Exception {
		ZoopConnection conexao = getConexao( conexaoO );
		String transactionId = getTransactionId(transactionO);

		// The connection is passed both as receiver and as argument, as splitListarRegras expects.
		return conexao.splitListarRegras(conexao, transactionId);
	}

	public static Map<String,Object> l2sZoopTransacaoSplitDeletar(Object conexaoO, Object transactionO, String splitId) throws NoSuchAlgorithmException, IOException, L2Exception {
		ZoopConnection conexao = getConexao( conexaoO );
		String transactionId = getTransactionId(transactionO);
		
		return conexao.splitDeletarRegra(conexao, transactionId, splitId);
	}

	/**
	 * With an empty event_id, the ID comes from the webhook payload. It is used only if the JSON
	 * has an "id" and its "resource" is "event". Otherwise event_id keeps its null or empty value
	 * and is passed on unchanged.
	 */
	public static Map<String, Object> l2sZoopWebhooksObterEvento(Object conexaoO, String event_id, Object request) throws NoSuchAlgorithmException, IOException, L2Exception {
		ZoopConnection conexao = getConexao( conexaoO );

		if( StrUtils.isNullOrEmpty(event_id) ) {
			Map<String,Object> result = new TreeMap<>();
			String resposta = readPayload( request );
			if( JsonUtils.jsonToMap(resposta, result) ) {
				if( result.containsKey("id") && "event".equals(result.get("resource")) ) {
					event_id = String.valueOf( result.get("id") );
				}
			}
		}
		return conexao.getEvent(event_id);
	}

	/**
	 * Falls back to UTF-8 when the request reports no encoding or getCharacterEncoding throws; the
	 * exception is printed and not rethrown.
	 */
	private static final String getRequestBody(HttpServletRequest request) throws IOException {
	    String charset = null;
	    
	    try {
	    	charset = request.getCharacterEncoding();
	    }catch(Exception ex) {
	    	ex.printStackTrace();
	    }
	    if( StrUtils.isNullOrEmpty(charset) ) charset = "UTF-8";
	    
	    return getReadInputStream( request.getInputStream(), charset );
	}

	/**
	 * Reads in 128-char chunks until read returns -1 at end of stream. Closing the reader in
	 * finally also closes the wrapped stream. A null stream gives an empty string.
	 */
	private static final String getReadInputStream(InputStream inputStream,String charset) throws IOException {
	    StringBuilder stringBuilder = new StringBuilder();
	    BufferedReader bufferedReader = null;
	    
	    try {
	        if (inputStream != null) {
	            bufferedReader = new BufferedReader(new InputStreamReader(inputStream,charset));
	            char[] charBuffer = new char[128];
	            int bytesRead = -1;
	            while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
	                stringBuilder.append(charBuffer, 0, bytesRead);
	            }
	        } else {
	            stringBuilder.append("");
	        }
	    } catch (IOException ex) {
	        throw ex;
	    } finally {
	        if (bufferedReader != null) {
	            try {
	                bufferedReader.close();
	            } catch (IOException ex) {
	                throw ex;
	            }
	        }
	    }
	    return stringBuilder.toString();
	}
	
	/**
	 * A servlet request or InputStream is read to text; any other object goes through
	 * String.valueOf, so a String passes unchanged and null becomes "null".
	 */
	private static String readPayload( Object payload ) throws IOException {
		if( payload instanceof HttpServletRequest ) {
			payload = getRequestBody((HttpServletRequest) payload);
		} else if( payload instanceof InputStream ) {
			payload = getReadInputStream((InputStream) payload,"UTF-8");
		}
		
		return String.valueOf( payload );
	}

	public static Map<String, Object> l2sZoopWebhooksSet(Object conexaoO, String webHookUrl, String method, String description, Object eventsO) throws NoSuchAlgorithmException, IOException, L2Exception {
		List<String> events = getStringList(eventsO);
		ZoopConnection conexao = getConexao( conexaoO );
		
		return conexao.addWebhook(webHookUrl, method, description, events);
	}

	/**
	 * A List is returned as the same instance. A String is split on newlines, each item trimmed
	 * and blank ones dropped, so " a\n\n b " gives [a, b]. Any other type gives null.
	 */
	private static final List<String> getStringList(Object eventsO) {
		if( eventsO == null ) return null;
		
		if( eventsO instanceof List ) return (List) eventsO;
		if( eventsO instanceof String ) {
			List<String> events = new ArrayList<String>();
			String eventsStr = (String) eventsO;
			for( String item : eventsStr.trim().split("\n") ) {
				if( item.trim().length() > 0 ) {
					events.add(item.trim());
				}
			}
			return events;
		}
		
		return null;
	}

	public static Map<String, Object> l2sZoopWebhooksGet(Object conexaoO) throws NoSuchAlgorithmException, IOException, L2Exception {
		ZoopConnection conexao = getConexao( conexaoO );
		return conexao.getWebhooks();
	}
	
	public static Map<String, Object> l2sZoopVendedorCadastrar(Object conexaoO, Map<String, Object> dados) throws NoSuchAlgorithmException, IOException, L2Exception {
		ZoopConnection conexao = getConexao( conexaoO );
		return conexao.criarVendedor( dados );
	}
	
	public static Map<String, Object> l2sZoopCompradorCadastrar(Object conexaoO, Object dadosO) throws NoSuchAlgorithmException, IOException, L2Exception {
		ZoopConnection conexao = getConexao( conexaoO );
		Map<String, Object> dados = getMap(dadosO);

		return conexao.criarComprador( dados );
	}
	/**
	 * Dispatches on length alone, so a 32-character CPF/CNPJ string would also be sent as an ID.
	 */
	public static Map<String, Object> l2sZoopCompradorObterPorDoc(Object conexaoO, String cpfCnpjID) throws NoSuchAlgorithmException, IOException, L2Exception {
		ZoopConnection conexao = getConexao( conexaoO );
		// a 32-character value is a buyer ID, anything else a CPF/CNPJ
		if( cpfCnpjID.length() == 32 ) {
			return conexao.getCompradorByID(cpfCnpjID);
		} else {
			return conexao.getCompradorByDoc(cpfCnpjID);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> getMap(Object transacaoO) {
		if( transacaoO instanceof Map ) return (Map<String, Object>) transacaoO;
		if( transacaoO instanceof String ) {
			String s = String.valueOf(transacaoO);
			Map<String,Object> m = new TreeMap<>();
			if( s.startsWith("{") && s.endsWith("}") && JsonUtils.jsonToMap(s, m) ) {
				return m;
			}
		}
		return null;
	}

	/**
	 * A plain cast: an object of any other type throws ClassCastException, and null passes through
	 * as null.
	 */
	private static ZoopConnection getConexao(Object conexaoO) {
		return (ZoopConnection) conexaoO;
	}

	/**
	 * A String is taken as the ID itself; otherwise the "id" entry of the map from getMap is used.
	 */
	private static final String getTransactionId(Object transactionO) {
		if( transactionO instanceof String ) return (String) transactionO;
		return (String) getMap(transactionO).get("id");
	}

}
