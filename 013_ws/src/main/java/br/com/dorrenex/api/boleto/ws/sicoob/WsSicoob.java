/*
 * Builds and sends the Sicoob boleto API requests shared by the versioned subclasses, and turns
 * the replies into a flat result map. The factory picks a version, and init stores credentials,
 * contract and scopes. Each call then passes through callSicoob, which adds the bearer header
 * (refreshing the token through the subclass's refreshAccessToken when it has expired), targets
 * the production or sandbox base URL, and copies the HTTP status, body and parsed JSON into the
 * caller's dados map. checkErros and mapearBoleto then read the bank's reply shapes and translate
 * them into ERRO_* and boleto keys such as NOSSO_NUMERO, LINHA_DIGITAVEL and ARQUIVO_PDF.
 */
package br.com.dorrenex.api.boleto.ws.sicoob;

import br.com.dorrenex.api.boleto.VersionInfo;
import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.HttpResponse;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.FileUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLProtocolException;

/**
* No Sicoob, segundo a nomenclatura utilizada na API, existem os seguintes identificadores únicos relacionados ao boleto:
* <br><br>
* - <b>Linha digitável</b>: Identificador do boleto para o cliente pagar pelo App ou Internet Banking. Ela possuí a carteira e o número do convênio.
*		Se a carteira e/ou convênio mudar o boleto deve ter a linha digitável regerada. Contudo como deve-se manter o mesmo convênio
*		para mesmo CPF/CNPJ do destinatário, então esta linha permanecerá a mesma.
* <br>
* - <b>Código de barras</b>: idem a linha digitável, sendo é a sua versão sem pontos, espaços, traços ou quaisquer caracteres especiais.
* <br>
* - <b>Nosso número</b>: Número único gerado pelo banco. Não deve ser confundido com o número do boleto, representado pelo parâmetro "seuNumero".
* <br>
* <br>
* No Sicoob, a carteira é a mesma modalidade. Sendo um conjunto númerico de 3 dígitos, exemplo: "101", "202", etc...
*/
public abstract class WsSicoob extends WsBase implements BancoWS {
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
	 */
	protected static final long DIA = 86400000L;
	private static final String PARAM_CLIENT_ID = "CLIENT_ID";
	/**
	* Parâmetro obrigatório. Representa a chave de acesso retornado após o
	* uso correto da API de autenticação. Exemplo:
	* <br>
	* params.set("ACCESS_TOKEN", accessToken);
	*/
	public static final String PARAM_ACCESS_TOKEN = "ACCESS_TOKEN";
	/**
	* Parâmetro opcional. Representa a data em que a autenticação irá expirar.
	* Exemplo:
	* <br>
	* params.set("EXPIRES_AT", new Date(milisegundos));
	*/
	private static final String PARAM_EXPIRES_AT = "EXPIRES_AT";
	protected static final String URL_PRODUCAO = "https://api.sicoob.com.br/";
	protected static final String URL_HOMOLOGACAO = "https://sandbox.sicoob.com.br/";
	private static final String PARAM_CARTEIRA_CONVENIO = "CARTEIRA_CONVENIO";
	/**
	 * Chosen in init; callSicoob reads it to pick URL_PRODUCAO or URL_HOMOLOGACAO for every
	 * request.
	 */
	private boolean producao;
	/**
	 * Starts true so the first isTrial call queries Authorization; once authorization is found it
	 * stays false and later calls skip the query.
	 */
	private boolean _isTrial=true;
	protected String client_id;
	private String access_token;
	/**
	 * Starts at the epoch, so isAccessTokenValid is false until a refresh stores a later expiry,
	 * forcing authentication on the first request.
	 */
	private Date accessTokenExpiresDate = new Date(0);
	private String numeroContrato;
	protected FlowExecutor flowExecutor;
	private String scopes;

	/**
	 * Chooses the implementation from options "versao", compared case-insensitively: "V1" or "v1"
	 * gives WsSicoobV1 and "v3" gives WsSicoobV3. A null map, a missing key or any other value
	 * falls back to WsSicoobV2.
	 */
	public static BancoWS get(Map<String, Object> options) {
		if (options!=null && options.containsKey("versao")) {
			String versao = String.valueOf(options.get("versao")).toLowerCase();
			if ("v1".equals(versao)) {
				return new WsSicoobV1();
			} else if ("v3".equals(versao)) {
				return new WsSicoobV3();
			}
		}
		return new WsSicoobV2();
	}

	public WsSicoob() {
		super("756", "Sicoob");
	}

	@Override
	public void init(boolean producao, Map<String, Object> params, br.com.dorrenex.api.boleto.ws.FlowExecutor flowExecutor) throws Exception {
		// Stored before the authorization checks and the required-parameter reads, so it is
		// already set even when init later throws.
		this.flowExecutor = flowExecutor;
		if (!producao) {
			Authorization.hasAuth("BOLETO-ONLINE", "SICOOB", "2026-08-25");
		} else if (producao && isTrial()) {
			String msg = "v3.7.46 (2026-08-25)";
			Authorization.checkAuth("BOLETO-ONLINE", "SICOOB", VersionInfo.BUILD_DATE, "A versão de demonstração não pode ser utilizada no ambiente de produção. " + msg);
		}
		// CLIENT_ID and CARTEIRA_CONVENIO are both required; getStringObg raises the given message
		// when one is absent, and the contract number is trimmed of surrounding spaces.
		client_id = getStringObg(params, PARAM_CLIENT_ID, "Informe o 'CLIENT_ID' fornecido pelo Sicoob.");
		numeroContrato = getStringObg(params, PARAM_CARTEIRA_CONVENIO, "Informe o parâmetro \"CARTEIRA_CONVENIO\".").trim();
		this.producao = producao;
		// An absent or empty ESCOPOS parameter falls back to the full default scope list.
		this.scopes = getString(params, "ESCOPOS", null);
		if (StrUtils.isNullOrEmpty(scopes))
			scopes = getDefaultScopes();
	}

	/**
	 * Returns a fresh TreeMap snapshot of the client id, the current token and its expiry under
	 * the same parameter keys init and callers use.
	 */
	protected Map<String, Object> getData() {
		Map data = new TreeMap();
		data.put(PARAM_CLIENT_ID, client_id);
		data.put(PARAM_ACCESS_TOKEN, access_token);
		data.put(PARAM_EXPIRES_AT, accessTokenExpiresDate);
		return data;
	}

	protected void setAccessToken(String token) {
		this.access_token = token;
	}

	protected void setAccessTokenExpiresDate(Date expiresDate) {
		this.accessTokenExpiresDate = expiresDate;
	}

	/**
	 * The base implementation always answers null; subclasses may override it.
	 */
	public Object processReply(Object resposta) throws Exception {
		return null;
	}

	@SuppressWarnings("unchecked")
	protected Map<String, String> setupHeaders(Map<String, String> headers) throws Exception {
		if (headers == null) {
			headers = new TreeMap<>();
			headers.put("authorization", getAuthorization());
			headers.put("content-type", "application/json");
		}
		if (!headers.containsKey("Content-Type"))
			headers.put("Content-Type", "application/json");
		return headers;
	}

	/**
	* Serializa a lista de itens em JSON e realiza a chamada ao Sicoob.
	*/
	@SuppressWarnings("unchecked")
	protected boolean callSicoob(String endpoint, String method, Map<String, String> headers, List<Map<String, Object>> itens, Map<String, Object> dados) {
		// A null item list is sent as a null body rather than as the JSON text "null".
		return callSicoob(endpoint, method, headers, itens==null ? null : JsonUtils.toJson(itens), dados);
   }

	@SuppressWarnings("unchecked")
	protected boolean callSicoob(String endpoint, String method, Map<String, String> headers, String itens, Map<String, Object> dados) {
		 boolean sucesso = false;
		 try {
			 headers = setupHeaders(headers);
			if (DEBUG)
				System.out.println(itens);
			dados.put("API_VERSAO", "3.7.46");
			dados.put("API_DATA_COMPILACAO", "2026-08-25");
			dados.put("_REQUISICAO", itens);
			dados.put("_REQUISICAO_URL", endpoint);
			dados.put("HTTP_REQUISICAO", itens);
			dados.put("HTTP_URL", endpoint);
			HttpResponse response = callSicoob(endpoint, method, headers, itens);
			dados.put("SERVIDOR_RESPOSTA", response.text);
			dados.put("HTTP_RESPOSTA", response.text);
			dados.put("HTTP_STATUS_CODE", response.responseCode);
			// Error bodies for 400 and 422 come from textErr, while 2xx bodies come from text. A
			// 2xx with an empty body adds no parsed keys.
			if ((response.responseCode == 400) || (response.responseCode == 422))
				JsonUtils.jsonToMap(response.textErr, dados);
			else if (response.responseCode == 403)
				throw new L2Exception("Acesso não autorizado (403).");
			else if (response.responseCode >= 200 && response.responseCode <= 299 && !StrUtils.isNullOrEmpty(response.text))
				JsonUtils.jsonToMap(response.text, dados);

			sucesso = (response.responseCode >= 200 && response.responseCode <= 299);
			switch (response.responseCode) {
				// A 207 carries per-item results, so success is decided from the body, not from
				// the status alone.
				case 207:
					sucesso = !checkErros(dados);
					if (sucesso)
						dados.put("SITUACAO_DESCRICAO", "OK");
					else
						dados.put("SITUACAO_DESCRICAO", "Resposta de erro.");
					break;
				case 400:
					dados.put("SITUACAO_DESCRICAO", "A requisição é inválida, dados inválidos.");
					break;
				case 401:
					dados.put("SITUACAO_DESCRICAO", "O usuário e senha ou token de acesso são inválidos.");
					break;
				case 403:
					dados.put("SITUACAO_DESCRICAO", "O acesso à API está bloqueado ou o usuário está bloqueado.");
					break;
				case 422:
					dados.put("SITUACAO_DESCRICAO", "A Requisição é válida, mas os dados passados não são válidos.");
					break;
				case 429:
					dados.put("SITUACAO_DESCRICAO", "O usuário atingiu o limite de requisições");
					break;
				case 500:
					dados.put("SITUACAO_DESCRICAO", "Internal Server Error");
					break;
				default:
					if (sucesso)
						dados.put("SITUACAO_DESCRICAO", "OK");
					else
						dados.put("SITUACAO_DESCRICAO", "Erro desconhecido: " + response.responseCode);
					break;

			}
			dados.put("SUCESSO", sucesso);
	   } catch (javax.net.ssl.SSLProtocolException e) {
		   String msg = e.getMessage();
		   // The handshake-size variant gets a configuration hint; other SSL protocol errors keep
		   // their own message.
		   if (msg != null && msg.contains("size of the handshake")) {
			   msg = "Problema na configuração SSL do Java. " + e.getLocalizedMessage();
			   dados.put("ERRO_MENSAGEM", msg);
		   } else {
			   dados.put("ERRO_MENSAGEM", e.getLocalizedMessage());
		   }
	   } catch (Exception e) {
			 e.printStackTrace();
			 dados.put("ERRO_MENSAGEM", e.getLocalizedMessage());
	   }
	   return sucesso;
   }

   @SuppressWarnings("unchecked")
	private boolean checkErros(Map<String, Object> dados) {
		try {
			String msg;
			String cod = null;
			// status > codigo (200, ou 201 sem erro; outros com erro). Se tiver msg está em mensagem
			if (dados.containsKey("resultado")) {
				Object resultado = dados.get("resultado");
				if (resultado != null && resultado instanceof List) {
					List list = (List) resultado;
					// Only a single-item resultado is inspected; its status codigo 200 or 201
					// means no error, and any other code is an error carrying its mensagem.
					if (list.size() == 1) {
						Map item = (Map) list.get(0);
						if (item.containsKey("status")) {
							Map status = (Map) item.get("status");
							if (status.containsKey("codigo") && status.containsKey("mensagem")) {
								cod = String.valueOf(status.get("codigo"));
								if ("200".equals(cod) || "201".equals(cod)) {
									return false;
								} else {
									msg = String.valueOf(status.get("mensagem"));
									dados.put("ERRO_CODIGO", cod);
									dados.put("ERRO_MENSAGEM", msg);
									return true;
								}
							}
						}
					}
				}
			}
			// se tiver "mensagens" é erro
			if (dados.containsKey("mensagens")) {
				List list = (List) dados.get("mensagens");
				// One message is copied as is, and several are joined into one text, one " *
				// codigo - mensagem;" line each. An empty list still counts as an error, with null
				// code and message.
				if (list.size() == 1) {
					Map item = (Map) list.get(0);
					msg = String.valueOf(item.get("mensagem"));
					cod = String.valueOf(item.get("codigo"));
				} else if (list.size() > 1) {
					// mensagem será utilizada para montar a mensagem customizada.
					StringBuilder builder = new StringBuilder();
					builder.append("O Sicoob rejeitou a solicita\ufffd\ufffdo. Retornando a(s) seguinte(s) mensagem(ns):\n");
					for (Map item : (List<Map>) list) {
						msg = String.valueOf(item.get("mensagem"));
						cod = String.valueOf(item.get("codigo"));
						builder.append(" * ").append(cod).append(" - ").append(msg).append(";\n");
					}
					msg = builder.toString();
				} else {
					msg = null;
					cod = null;
				}
				dados.put("ERRO_CODIGO", cod);
				dados.put("ERRO_MENSAGEM", msg);
				return true;
			}
			// se tiver "codigo" e "mensagem" é erro
			if (dados.containsKey("codigo") && dados.containsKey("mensagem")) {
				dados.put("ERRO_CODIGO", getStringValue(dados, "codigo"));
				msg = (String) dados.get("mensagem");
				dados.put("ERRO_MENSAGEM", msg);
				StringBuilder builder = new StringBuilder();
				// With a campos list, each field adds a numbered line; two fields give lines
				// starting "1 - Campo:" and "2 - Campo:". The combined text goes to
				// ERRO_MENSAGEM_COMPLETA, while ERRO_MENSAGEM keeps the bare mensagem.
				List campos = (List) dados.get("campos");
				if (campos != null) {
					builder.append("O banco rejeitou a solicita\u00e7\u00e3o devido a '").append(msg).append("'. Retornando as seguintes cr\u00edticas:\n");
					int i = 0;
					for (Map campo : (List<Map>) campos) {
						String campoTmp = (String) campo.get("campo");
						String mensagemTmp = getStringValue(campo, "mensagem");
						String valorTmp = getStringValue(campo, "valor");
						i++;
						builder.append(i).append(" - Campo: '").append(campoTmp).append("', Cr\u00edtica '").append(mensagemTmp).append("', valor '").append(valorTmp).append("'.\n");
					}
				} else {
					builder.append("O banco rejeitou a solicita\u00e7\u00e3o devido a '").append(msg).append("'.");
				}
				dados.put("ERRO_MENSAGEM_COMPLETA", builder.toString());
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null for a missing or null value instead of the text "null", and renders numbers
	 * through their own toString.
	 */
	private String getStringValue(Map<String, Object> map, String key) {
		Object obj = map.get(key);
		if (obj == null)
			return null;
		if (obj instanceof Number)
			return ((Number) map.get(key)).toString();
		return String.valueOf(obj);
	}

	protected HttpResponse callSicoob(String endpoint, String method, Map<String, String> headers, String itens) throws Exception {
		// Both base URLs end with a slash, so endpoint is appended as a relative path with no
		// leading slash.
		String url = (producao ? URL_PRODUCAO : URL_HOMOLOGACAO) + endpoint;
		if (DEBUG) {
			System.out.println("URL: " + url);
			System.out.println(itens);
		}
		HttpResponse response = httpRequest(url, method, headers, itens);
		if (DEBUG) {
			System.out.println("HTTP STATUS CODE: " + response.responseCode);
			System.out.println("HTTP CHARSET: " + response.charset);
			System.out.println("HTTP TEXT:\n" + response.text);
			System.out.println("HTTP ERRO:\n" + response.textErr);
			System.out.println("HTTP TEXT: **FIM**");
		}
		return response;
	}

	/**
	 * Reuses the stored token while valid; otherwise it asks the subclass to refresh. The header
	 * is built from access_token as it stands after the refresh, so refreshAccessToken must store
	 * the new token through setAccessToken, and should update the expiry too. A false result
	 * becomes an L2Exception.
	 */
	protected String getAuthorization() throws Exception {
		if (!isAccessTokenValid()) {
			if (refreshAccessToken()) {
				return "Bearer " + access_token;
			} else {
				throw new L2Exception("Falha na autentica\ufffd\ufffdo junto ao banco Sicoob. Verifique os dados de acesso.");
			}
		} else {
			return "Bearer " + access_token;
		}
	}

	abstract protected boolean refreshAccessToken() throws Exception;
	
	private boolean isAccessTokenValid() {
		// The token is valid only when present and its expiry lies strictly after the current
		// time.
		return (access_token != null) && accessTokenExpiresDate.after(new Date());
	}

	private boolean isTrial() {
		if (this._isTrial)
			this._isTrial = !Authorization.hasAuth("BOLETO-ONLINE", "SICOOB", "2026-08-25");
		return _isTrial;
	}
	
	/**
	 * Local date-time in ISO style without milliseconds, followed by the zone suffix that
	 * DateUtils.getTimeZone supplies.
	 */
	protected String formatDate(Date date) {
		return DateUtils.format(date, "yyyy-MM-dd'T'HH:mm:ss") + DateUtils.getTimeZone();
	}

	/**
	 * Maps species names to bank codes case-insensitively. Null or empty gives null, and any
	 * unlisted name gives "OU".
	 */
	protected String getEspecie(String especie) {
		if (StrUtils.isNullOrEmpty(especie))
			return null;
		if ("Cheque".equalsIgnoreCase(especie))
			return "CH";
		if ("Duplicata Mercantil".equalsIgnoreCase(especie))
			return "DM";
		if ("Duplicata Mercantil Indica\u00e7\u00e3o".equalsIgnoreCase(especie))
			return "DMI";
		if ("Recibo".equalsIgnoreCase(especie))
			return "RC";
		if ("Nota Fiscal".equalsIgnoreCase(especie))
			return "NF";
		return "OU";
	}
	
	@Override
	protected String getMoeda(Map map, String nome, Double defaultValue) {
		// Turns the base class's formatted amount into a dot-decimal number: if the base returns
		// "1.234,56", dropping dots gives "1234,56", and then the comma becomes a dot, giving
		// "1234.56".
		return super.getMoeda(map, nome, defaultValue).replace(".", "").replaceAll(",", ".");
	}

	@SuppressWarnings("unchecked")
	protected static void mapearBoleto(Map<String, Object> dados) {
		try {
			Object oResult = dados.get("resultado");
			if (oResult == null)
				return;
			Map resultado = null;
			if (oResult instanceof Map) {
				resultado = (Map) oResult;
			} else if (oResult instanceof List) {
				List list = (List) oResult;
				if (list.size() == 0)
					return;
				else if (list.size() == 1)
					resultado = (Map) list.get(0);
				else {
					for (Map l : (List<Map>) list) {
						mapearBoleto(l);
					}
					return;
				}
			}
			Map boleto = null;
			// The boleto is either nested under "boleto" or is resultado itself when it carries
			// codigoBarras; otherwise nothing is mapped.
			if (resultado.containsKey("boleto")) {
				boleto = (Map) resultado.get("boleto");
			} else if (resultado.containsKey("codigoBarras")) {
				boleto = resultado;
			}
			if (boleto != null) {
				dados.put("NOSSO_NUMERO", boleto.get("nossoNumero"));
				// dados do boleto
				dados.put("DOCUMENTO_NUMERO", boleto.get("seuNumero"));
				dados.put("CODIGO_BARRAS", boleto.get("codigoBarras"));
				dados.put("LINHA_DIGITAVEL", boleto.get("linhaDigitavel"));
				dados.put("VALOR_BOLETO", boleto.get("valor"));
				dados.put("DATA_VENCIMENTO", boleto.get("dataVencimento"));
				// dados específicos do Sicoob
				String s = String.valueOf(boleto.get("situacaoBoleto"));
				// The three known situations are normalised to upper case; any other text,
				// including "null" for a missing one, is stored as received.
				if ("Em Aberto".equalsIgnoreCase(s)) {
					dados.put("BOLETO_SITUACAO", "EM ABERTO");
				} else if ("Baixado".equalsIgnoreCase(s)) {
					dados.put("BOLETO_SITUACAO", "BAIXADO");
				} else if ("Liquidado".equalsIgnoreCase(s)) {
					dados.put("BOLETO_SITUACAO", "LIQUIDADO");
				} else {
					dados.put("BOLETO_SITUACAO", s);
				}
				// data de pagamento obtida do histórico (tipo 6)
				if (boleto.containsKey("listaHistorico") && boleto.get("listaHistorico") instanceof List) {
					List items = (List) boleto.get("listaHistorico");
					for (Object item : items) {
						Map history = (Map) item;
						s = String.valueOf(history.get("tipoHistorico"));
						// Only history entries of type "6" set DATA_PAGAMENTO; when several match,
						// the last one with a parsable date wins.
						if ("6".equals(s)) {
							Date date = DateUtils.getDate(history.get("dataHistorico"));
							if (date != null)
								dados.put("DATA_PAGAMENTO", date);
						}
					}
				}
				// dados adicionais
				if (boleto.containsKey("pdfBoleto")) {
					try {
						// The Base64 PDF is written to a temporary file that is removed when the
						// JVM exits, and its absolute path goes to ARQUIVO_PDF. A decode or write
						// failure is only printed and leaves ARQUIVO_PDF unset.
						byte[] pdfBytes = Base64.decode((String) boleto.get("pdfBoleto"));
						if (pdfBytes != null) {
							File file = FileUtils.getTempFile(null, "sicoob_boleto_", ".pdf");
							// gravar arquivo
							FileOutputStream output = new FileOutputStream(file);
							try {
								output.write(pdfBytes);
							} finally {
								output.close();
							}
							file.deleteOnExit();
							dados.put("ARQUIVO_PDF", file.getAbsolutePath());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			dados.put("ERRO_MENSAGEM", e.getMessage());
			e.printStackTrace();
		}
	}

	protected boolean getProducao() {
		return producao;
	}

	public String getNumeroContrato() {
		return numeroContrato;
	}

	/**
	 * A missing key or a null value gives valorPadrao, and a non-number throws L2Exception. The
	 * result is rounded to two decimals half-down from the double's exact binary value; 0.125 is
	 * exact in binary, so it becomes 0.12. A missing key with a null valorPadrao fails in
	 * doubleValue.
	 */
	protected Double getDecimal(Map<String, Object> dados, String nomeItem, Double valorPadrao) throws L2Exception {
		Double v;
		if (dados.containsKey(nomeItem)) {
			Object obj = dados.get(nomeItem);
			if (obj == null) {
				return valorPadrao;
			} else if (obj instanceof Number) {
				v = ((Number) obj).doubleValue();
			} else {
				throw new L2Exception("O item '" + nomeItem  + "' n\ufffdo foi passado como n\ufffdmero. (" + obj.getClass().getSimpleName() + ").");
			}
		} else {
			v = valorPadrao;
		}
		BigDecimal b = new BigDecimal(v.doubleValue());
		b = b.setScale(2, BigDecimal.ROUND_HALF_DOWN);
		return b.doubleValue();
	}

	protected String getScopes() {
		return scopes;
	}

	protected String getDefaultScopes() {
		// Space-separated scope list; the last entry has no trailing space, so the string neither
		// starts nor ends with a separator.
		StringBuilder builder = new StringBuilder();
		builder.append("cobranca_boletos_consultar ");
		builder.append("cobranca_boletos_incluir ");
		builder.append("cobranca_boletos_pagador ");
		builder.append("cobranca_boletos_segunda_via ");
		builder.append("cobranca_boletos_descontos ");
		builder.append("cobranca_boletos_abatimentos ");
		builder.append("cobranca_boletos_valor_nominal ");
		builder.append("cobranca_boletos_seu_numero ");
		builder.append("cobranca_boletos_especie_documento ");
		builder.append("cobranca_boletos_baixa ");
		builder.append("cobranca_boletos_rateio_credito ");
		builder.append("cobranca_pagadores ");
		builder.append("cobranca_boletos_negativacoes_incluir ");
		builder.append("cobranca_boletos_negativacoes_alterar ");
		builder.append("cobranca_boletos_negativacoes_baixar ");
		builder.append("cobranca_boletos_protestos_incluir ");
		builder.append("cobranca_boletos_protestos_alterar ");
		builder.append("cobranca_boletos_protestos_desistir ");
		builder.append("cobranca_boletos_solicitacao_movimentacao_incluir ");
		builder.append("cobranca_boletos_solicitacao_movimentacao_consultar ");
		builder.append("cobranca_boletos_solicitacao_movimentacao_download ");
		builder.append("cobranca_boletos_prorrogacoes_data_vencimento ");
		builder.append("cobranca_boletos_prorrogacoes_data_limite_pagamento ");
		builder.append("cobranca_boletos_encargos_multas ");
		builder.append("cobranca_boletos_encargos_juros_mora");
		return builder.toString();
	}

}
