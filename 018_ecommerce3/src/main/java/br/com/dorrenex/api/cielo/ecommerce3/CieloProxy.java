/*
 * Sends JSON requests to the payment API over HttpURLConnection and returns each reply as one
 * sorted map. The public callCielo and queryCielo turn the request map into JSON and prefix the
 * transaction or query base URL chosen at construction. The private callCielo applies the trial
 * counter, then calls callServer, which stores the status, message and body, and flattens the
 * parsed JSON into dotted keys such as Payment.Tid. HTTP errors do not throw; they stay in the map
 * as HTTP_RESPONSE_CODE, RESPOSTA_ERRO and ERROS.
 */
package br.com.dorrenex.api.cielo.ecommerce3;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * API para integração com a CIELO
 */
public class CieloProxy {

	
	  private static final String     API_DATA_COMPILACAO = "2017-12-06";
	  /**
	   * Filled from API_DATA_COMPILACAO by the static block below; it stays null if parsing fails.
	   */
	  private static Date             API_DATA_COMPILACAOB;
	  private              static final String API_NOME               = "CARTAO-CIELO";
	  
  static{
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    try {
      API_DATA_COMPILACAOB = sdf.parse(API_DATA_COMPILACAO);
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }
  /**
   * When true, callServer prints the URL, verb, request body and reply to standard output for
   * every instance.
   */
  public static boolean          DEBUG               = false;

	
	/**
	 * Each environment has a transaction host and a separate query host; only queryCielo uses the
	 * query host.
	 */
	private static final String URL_API_PRODUCAO = "https://api.cieloecommerce.cielo.com.br/1/";
	private static final String URL_API_PRODUCAO_QUERY = "https://apiquery.cieloecommerce.cielo.com.br/1/";
	private static final String URL_API_HOMOLOGACAO = "https://apisandbox.cieloecommerce.cielo.com.br/1/";
	private static final String URL_API_HOMOLOGACAO_QUERY = "https://apiquerysandbox.cieloecommerce.cielo.com.br/1/";
	private String merchantId;
	private String merchantKey;
	private String serverUrl;
	private String serverQueryUrl;
	  
	  // MODO TRIAL:
	  private int                    _trialOpCount       = 0;
	  /**
	   * Static, so once any instance finds a licence in callCielo, trial checks stop for all
	   * instances, while _trialOpCount is kept per instance.
	   */
	  private static boolean         isTrial             = true;
	
	public CieloProxy(String merchantId, String merchantKey, boolean producao) throws L2Exception {
    if (isTrial) {
      // A new instance starts the counter at 0, so this makes it 1 and the switch takes the
      // default branch.
      _trialOpCount++;
      switch (_trialOpCount % 10) {
        case 8:
          // Segue para o caso 9
          Authorization.checkAuth(API_NOME, API_DATA_COMPILACAO, "Mensagem de notificação e restrições aos dados enviados/recebidos.");
        case 9:
          throw new L2Exception("A licença da API não encontrada. Acesse o site HTTP://www.api-licencas.example/ e veja como adquirir uma licença.");

        default:
          break;
      }
    }
		this.merchantId = merchantId;
		this.merchantKey = merchantKey;
		this.serverUrl = producao ? URL_API_PRODUCAO : URL_API_HOMOLOGACAO;
		this.serverQueryUrl = producao ? URL_API_PRODUCAO_QUERY : URL_API_HOMOLOGACAO_QUERY;
	}
	

	public Map<String, Object> queryCielo(String targetPath, String method, Map<String, String> data) throws L2Exception {
		
		// Converter a chamada de dados para JSON (sem dados, sem corpo)
		String dadosJson = data == null ? null : JsonUtils.toJson(data);

		// Passing a String body selects the private overload, which receives the full URL.
		return callCielo(serverQueryUrl + targetPath, method, dadosJson);
		
	}

	
	public Map<String, Object> callCielo(String targetPath, String method, Map<String, Object> data) throws L2Exception {
		
		// Converter a chamada de dados para JSON (sem dados, sem corpo)
		String dadosJson = data == null ? null : JsonUtils.toJson(data);

		// Same as queryCielo but against the transaction host; bodies from CieloPedido.getDados
		// and gerarToken arrive here as maps.
		return callCielo(serverUrl + targetPath, method, dadosJson);
		
	}

	
	/**
	 * Gera um mapa com resposta dados.
	 */
	private Map<String, Object> callCielo(String targetUrl, String method, String bodyData) throws L2Exception {
		
	  // MODO TRIAL:
    if (isTrial) {
      // hasAuth is asked on every call while in trial, and a positive answer ends trial mode for
      // good.
      if (Authorization.hasAuth(API_NOME, API_DATA_COMPILACAO)) {
        isTrial = false;
      } else {
        _trialOpCount++;

        // Counting from 1 after construction, the fourth and sixth calls reach 5 and 7 and throw
        // before any request is sent. The eighth reaches 9 and runs checkAuthB, and the pattern
        // repeats every ten.
        switch (_trialOpCount % 10) {
          case 5:
            throw new L2Exception("API em modo de demonstração. Acesse HTTP://www.api-licencas.example/ e veja como adquirir uma licença.");
          case 7:
            throw new L2Exception("Licença da API não encontrada. Acesse HTTP://www.api-licencas.example/ e veja como adquirir uma licença.");
          case 9:
            Authorization.checkAuthB(API_NOME, API_DATA_COMPILACAOB);
            break;
          default:
            break;
        }
      }
    }

		Map<String, Object> resposta = new TreeMap<>();
		// The boolean from callServer is ignored; success or failure is read from the keys it
		// wrote.
		callServer(targetUrl, method, bodyData, resposta);
		respostaProcessamentoParaMapa(resposta);
		return resposta;
	}

	private static final void respostaProcessamentoParaMapa(Map<String, Object> resposta) {

		// This key is set only on a successful read, so an error reply keeps just its status and
		// error keys.
		if(resposta.containsKey("RESPOSTA_COMPLETA")) {
			
			// Converter a chamada de dados a um mapa
			JsonUtils.jsonToMap((String) resposta.get("RESPOSTA_COMPLETA"), resposta);
			
			// Descobrir Sub mapas
			String[] keys = resposta.keySet().toArray(new String[] {});
			// Keys are copied to an array first because flattening adds entries to the same map,
			// which would break an iterator over keySet.
			for (String key : keys) {
				Object value = resposta.get(key);
				
				if(value != null && value instanceof Map<?, ?>) {
					adicinarSubNivel(resposta, key + ".", (Map<String, Object>) value);
				}
			}
		}	

	}


	/**
	 * Recurses with a longer prefix, so {Payment: {CreditCard: {CardToken: t}}} yields
	 * Payment.CreditCard.CardToken = t. Lists and other values are stored as they are, and the
	 * nested maps also stay in place.
	 */
	@SuppressWarnings("unchecked")
	private static void adicinarSubNivel(Map<String, Object> resposta, String keyPrefix, Map<String, Object> valueMap) {
		
		String[] keys = valueMap.keySet().toArray(new String[] {});
		for (String key : keys) {
			Object value = valueMap.get(key);
			
			if(value != null && value instanceof Map<?, ?>) {
				adicinarSubNivel(resposta, keyPrefix + key + ".",  (Map<String, Object>) value);			
			}
			else {
				resposta.put(keyPrefix + key, value);				
			}
		}			
	}


	/**
	 * Verifica se o dados já é uma string, senão, procura gerar uma string JSON.
	 */
	private String getJSONString(Object dados) throws L2Exception {
		// null gives no body; a Map is turned into JSON, with any error wrapped in L2Exception;
		// anything else is cast to String.
		if(dados == null) {
			return null;
		}

		if(dados instanceof Map<?, ?>) {
			Map<String, Object> dadosMap = (Map<String, Object>) dados;
			try {
				return JsonUtils.toJson(dadosMap);
			} catch (Exception e) {
				e.printStackTrace();
				throw new L2Exception(e);
			}
		}
		else {
			return (String) dados;
		}
		
	}

	
	


	// -------------------------------------------------------------------------------------
	// Escrita / Leitura HTTP
	// -------------------------------------------------------------------------------------
	
	private final boolean callServer(String targetUrl, String httpVerb, String bodyContent, Map<String, Object> resposta) {
		
		if(DEBUG) {
			System.out.println("callServer:");
			System.out.println("targetUrl:" + targetUrl);
			System.out.println("Verb:" + httpVerb);
			System.out.println("bodyContent:\n" + bodyContent);
			System.out.println();
		}
		
		
		
		HttpURLConnection httpConn = null;
		
		try {
      URL url = new URL(targetUrl);
      URLConnection conn = url.openConnection();
      
      // Adicionando regras de autenticação
      if(conn instanceof HttpURLConnection) {
        httpConn = (HttpURLConnection) conn;
        // Verb and headers must be set before the output stream is opened; MerchantId and
        // MerchantKey go with every request.
        httpConn.setRequestMethod(httpVerb);
        httpConn.setRequestProperty("Content-Type", "application/json");
        httpConn.setRequestProperty("MerchantId", merchantId);
        httpConn.setRequestProperty("MerchantKey", merchantKey);
      }

      // Enviando o corpo da requisição
      conn.setDoInput(true);
      
      // A body is written only when present, as UTF-8; lookups, capture and void send none.
      if (bodyContent != null) {
        conn.setDoOutput(true);
        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
        writer.write(bodyContent);
        writer.flush();
        writer.close();
      } else {
        conn.setDoOutput(false);
      }
      
      // Coletar a resposta e gravar a resposta
      resposta.put("HTTP_RESPONSE_CODE", httpConn.getResponseCode());
      resposta.put("HTTP_RESPONSE_MESSAGE", httpConn.getResponseMessage());
      String answer = getStreamString(conn.getInputStream());
      
      if(DEBUG) {
        System.out.println("Resposta:\n");
        System.out.println(answer);
      }
      
      resposta.put("RESPOSTA_COMPLETA", answer);

      return true;

    } catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			// On an error status the code and message are read again, and the error body is kept
			// raw in RESPOSTA_ERRO and parsed into its own map under ERROS.
			if(httpConn != null) {
				try {
					resposta.put("HTTP_RESPONSE_CODE", httpConn.getResponseCode());
					resposta.put("HTTP_RESPONSE_MESSAGE", httpConn.getResponseMessage());
					
					String s= getStreamString(httpConn.getErrorStream());
					
					resposta.put("RESPOSTA_ERRO", s);

					Map<String, Object> erros = new TreeMap<>();
					JsonUtils.jsonToMap(s, erros);
					resposta.put("ERROS", erros);
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			ex.printStackTrace();
		}
		return false;
	}

	
	/**
	 * Lê todo o conteúdo de um stream
	 * @param stream - stream a ser lido, ou null
	 */
	private String getStreamString(InputStream stream) throws IOException {
		if(stream == null) {
			return null;
		}
		String line = "";
		StringBuffer answer = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		// readLine drops line breaks, so the lines are joined with nothing between them, which
		// leaves JSON intact.
		while ((line = reader.readLine()) != null) {
			answer.append(line);
		}
		reader.close();
		
		return answer.toString();
	}


	public static Double getDouble(Object value) {
		if(value != null && value instanceof Number) {
			// Takes intValue as cents and moves the point two places, so 1999 gives 19.99;
			// anything that is not a Number gives null.
			return BigDecimal.valueOf(((Number) value).intValue()).movePointLeft(2).doubleValue();
		}
		return null;
	}


	public static Date getDate(Object value) {
		return DateUtils.getDate(value);
	}
	
	
	
}
