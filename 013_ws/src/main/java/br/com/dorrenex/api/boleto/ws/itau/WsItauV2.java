/*
 * Maps the program's flat boleto maps, keyed by names such as VALOR_BOLETO and PAGADOR_NOME, to
 * and from the bank's cash-management REST JSON, and runs the register, change, write-off and
 * query calls over HTTP. init must run first: it reads the credentials, the optional client
 * certificate and the beneficiary ID, and it prepares the OAuth payloads. Each operation builds
 * its headers through getAuthorizationHeaders, which refreshes the token when expireAt has passed.
 * The raw HTTP details and the parsed fields are merged into one result map, and readJsonBoleto
 * normalizes the response fields back to the flat keys.
 */
package br.com.dorrenex.api.boleto.ws.itau;

import br.com.dorrenex.api.boleto.VersionInfo;
import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertPEM;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.L2LicenseException;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * One instance holds one set of credentials and one cached token, so calls on the same instance
 * share the token and refresh it in turn. The only trial counters are static, so every instance in
 * the process shares them.
 */
public class WsItauV2 extends WsBase implements BancoWS {

	/**
	 * One millisecond after the epoch, which is always in the past. Assigning it to expireAt makes
	 * the next getAccessToken call fetch a new token.
	 */
	private static final Date OLD_DATE = new Date(1);

	/**
	 * Set only by init. It selects the URLs, the token request format, the authorization header
	 * name and the token prefix.
	 */
	private boolean producao;

	private String client_id;

	private String client_secret;

	private X509Cert cert;

	/**
	 * Form-encoded client_credentials body built once in init. It is sent only in production; the
	 * sandbox sends a JSON body instead.
	 */
	private byte[] grantPayload;

	/**
	 * Starts at OLD_DATE, so the first getAccessToken call always triggers refreshAuth.
	 */
	private Date expireAt = OLD_DATE;

	private String access_token;

	/**
	 * "Basic " plus Base64 of client_id:client_secret, built at the end of init and sent by
	 * refreshAuth under the environment's authorization header name.
	 */
	private String basicAuth;

	/**
	 * Optional OAuth scope taken from the ESCOPO or ESCOPOS parameter. When set, it is added to
	 * both the form payload and the sandbox JSON payload.
	 */
	private String oAuthEscopes;

	/**
	 * Beneficiary ID used as the default CARTEIRA_CONVENIO. It is either given directly or
	 * assembled in init from agency, account and check digit.
	 */
	private String beneficiarioID;

	public static final String PARAM_ESCOPO = "ESCOPO";

	public static final String PARAM_ESCOPOS = "ESCOPOS";

	/**
	 * Case-insensitive lookup from document species abbreviations and full names to the two-digit
	 * codes sent in codigo_especie. It is filled once in the static block.
	 */
	private static Map<String, String> especies;

	/**
	 * When not configured, this defaults to a random UUID drawn once in init, so all requests from
	 * one instance share the same flow ID.
	 */
	private String xItauflowID;

	private String xItauCorrelationID;

	private String xItauApiKey;

	/**
	 * Trace of the last token request: its URL, headers, body and the server reply.
	 * refreshAuthExecute replaces it on every refresh, and failures add ERRO_MENSAGEM to it.
	 */
	private Map<String, Object> mapAuth;
	
	/**
	 * Static, so shared by all instances. Once Authorization.hasAuth returns false in checkTrial,
	 * this stays false and later checks return at once.
	 */
	private static boolean _isTrial = true;

	/**
	 * Counts checkTrial calls made while _isTrial is still true. It is shared across instances and
	 * never reset.
	 */
	private static int _isTrialHitCount;

	/**
	 * Copies fields from a bank response map into result under the flat keys. json and result may
	 * be the same map, as the callers pass them. Each field is written only when its source key
	 * exists, so earlier values in result survive for keys the response lacks.
	 */
	private void readJsonBoleto(Map<String, Object> json, Map<String, Object> result) {

		// Pode estar na raiz ou em uma lista 'data'
		if (json.containsKey("data")) {
			Object o = json.get("data");

			if (o instanceof List) {
				List<Map<String, Object>> lst = (List<Map<String, Object>>) o;
				if (lst.size() > 0) {
					json = lst.get(0);
				}
			} else if (o instanceof Map) {
				json = (Map<String, Object>) o;
			}

		}

		// DADOS DO BENEFICIÁRIO
		if (json.containsKey("id_boleto")) {
			result.put("BOLETO_ID", json.get("id_boleto"));
		}

		if (json.containsKey("beneficiario")) {
			Map<String, Object> beneficiario = (Map<String, Object>) json.get("beneficiario");

			if (beneficiario.containsKey("nome_cobranca")) {
				result.put("BENEFICIARIO_NOME", beneficiario.get("nome_cobranca"));
			}

			if (beneficiario.containsKey("id_beneficiario")) {
				result.put("BENEFICIARIO_CODIGO", beneficiario.get("id_beneficiario"));
			}

			if (beneficiario.containsKey("tipo_pessoa")) {
				Map<String, Object> tipo_pessoa = (Map<String, Object>) beneficiario.get("tipo_pessoa");

				result.put("BENEFICIARIO_DOCUMENTO", tipo_pessoa.get("numero_cadastro_nacional_pessoa_juridica"));
			}

			if (beneficiario.containsKey("endereco")) {
				Map<String, Object> endereco = (Map<String, Object>) beneficiario.get("endereco");

				if (endereco.containsKey("nome_logradouro")) {
					result.put("BENEFICIARIO_LOGRADOURO", endereco.get("nome_logradouro"));
				}

				if (endereco.containsKey("nome_bairro")) {
					result.put("BENEFICIARIO_BAIRRO", endereco.get("nome_bairro"));
				}

				if (endereco.containsKey("nome_cidade")) {
					result.put("BENEFICIARIO_MUNICIPIO", endereco.get("nome_cidade"));
				}

				if (endereco.containsKey("sigla_UF")) {
					result.put("BENEFICIARIO_UF", endereco.get("sigla_UF"));
				}

				if (endereco.containsKey("numero_CEP")) {
					result.put("BENEFICIARIO_CEP", endereco.get("numero_CEP"));
				}

				if (endereco.containsKey("numero")) {
					result.put("BENEFICIARIO_NUMERO", endereco.get("numero"));
				}
			}

		}

		// DADOS DO BOLETO
		if (json.containsKey("dado_boleto")) {
			Map<String, Object> dado_boleto = (Map<String, Object>) json.get("dado_boleto");

			if (dado_boleto.containsKey("pagador")) {
				Map<String, Object> pagador = (Map<String, Object>) dado_boleto.get("pagador");
				Map<String, Object> pessoa = (Map<String, Object>) pagador.get("pessoa");
				Map<String, Object> tipo_pessoa = (Map<String, Object>) pessoa.get("tipo_pessoa");

				// PAGADOR_DOCUMENTO is set from the CPF first and then overwritten by either CNPJ
				// key. If both are present, the CNPJ wins.
				if (tipo_pessoa.containsKey("numero_cadastro_pessoa_fisica")) {
					result.put("PAGADOR_DOCUMENTO", tipo_pessoa.get("numero_cadastro_pessoa_fisica"));
				}

				if (tipo_pessoa.containsKey("numero_cadastro_nacional_pessoa_juridica")) {
					result.put("PAGADOR_DOCUMENTO", tipo_pessoa.get("numero_cadastro_nacional_pessoa_juridica"));
				} else if (tipo_pessoa.containsKey("numero_cadastro_pessoa_juridica")) {
					result.put("PAGADOR_DOCUMENTO", tipo_pessoa.get("numero_cadastro_pessoa_juridica"));
				}

				if (pessoa.containsKey("nome_pessoa")) {
					result.put("PAGADOR_NOME", pessoa.get("nome_pessoa"));
				}

				if (pagador.containsKey("endereco")) {
					Map<String, Object> endereco_pagador = (Map<String, Object>) pagador.get("endereco");

					if (endereco_pagador.containsKey("nome_logradouro")) {
						result.put("PAGADOR_LOGRADOURO", endereco_pagador.get("nome_logradouro"));
					}

					if (endereco_pagador.containsKey("nome_bairro")) {
						result.put("PAGADOR_BAIRRO", endereco_pagador.get("nome_bairro"));
					}

					if (endereco_pagador.containsKey("nome_cidade")) {
						result.put("PAGADOR_MUNICIPIO", endereco_pagador.get("nome_cidade"));
					}

					if (endereco_pagador.containsKey("sigla_UF")) {
						result.put("PAGADOR_UF", endereco_pagador.get("sigla_UF"));
					}

					if (endereco_pagador.containsKey("numero_CEP")) {
						result.put("PAGADOR_CEP", endereco_pagador.get("numero_CEP"));
					}
				}
			}

			// The same codigo_carteira fills both CARTEIRA and CARTEIRA_MODALIDADE.
			result.put("CARTEIRA", dado_boleto.get("codigo_carteira"));

			result.put("CARTEIRA_MODALIDADE", dado_boleto.get("codigo_carteira"));

			if (dado_boleto.containsKey("dados_individuais_boleto")) {
				List<Map<String, Object>> dados_individuais_boleto = (List<Map<String, Object>>) dado_boleto.get("dados_individuais_boleto");

				// Only the first individual entry is read. The builder always sends exactly one,
				// so the response is read the same way.
				if (dados_individuais_boleto.size() > 0) {
					Map<String, Object> dado_boleto1 = dados_individuais_boleto.get(0);

					result.put("CODIGO_BARRAS", dado_boleto1.get("codigo_barras"));
					result.put("LINHA_DIGITAVEL", dado_boleto1.get("numero_linha_digitavel"));

					result.put("DATA_VENCIMENTO", DateUtils.getDate(dado_boleto1.get("data_vencimento")));

					result.put("VALOR_BOLETO", getDouble(dado_boleto1, "valor_titulo", null));

					result.put("PAGAMENTO_DATA_LIMITE", DateUtils.getDate(dado_boleto1.get("data_limite_pagamento")));

					// Four alternative locations for the charge messages are tried in this order,
					// and the first one found wins. The last one is read from dado_boleto rather
					// than the individual entry.
					List<Map<String, Object>> mensagens_cobranca = null;
					if (dado_boleto1.containsKey("lista_mensagens_cobranca")) {
						mensagens_cobranca = (List<Map<String, Object>>) dado_boleto1.get("lista_mensagens_cobranca");
					} else if (dado_boleto1.containsKey("mensagens_cobranca")) {
						mensagens_cobranca = (List<Map<String, Object>>) dado_boleto1.get("mensagens_cobranca");
					} else if (dado_boleto1.containsKey("lista_mensagem_cobranca")) {
						mensagens_cobranca = (List<Map<String, Object>>) dado_boleto1.get("lista_mensagem_cobranca");
					} else if (dado_boleto.containsKey("mensagens_cobranca")) {
						mensagens_cobranca = (List<Map<String, Object>>) dado_boleto.get("mensagens_cobranca");
					}

					// Each message is joined with CRLF and the final trim removes the trailing
					// separator. For example, messages "A" and "B" become "A\r\nB".
					if (mensagens_cobranca != null) {
						StringBuilder sbInstrucoes = new StringBuilder();
						for (Map<String, Object> msg : mensagens_cobranca) {
							if (msg.containsKey("mensagem")) {
								sbInstrucoes.append(msg.get("mensagem")).append("\r\n");
							}
						}

						result.put("INSTRUCOES", sbInstrucoes.toString().trim());
					}

					result.put("NOSSO_NUMERO", dado_boleto1.get("numero_nosso_numero"));

					// Localiza o ID para consulta
					if (dado_boleto1.containsKey("id_boleto_individual")) {
						result.put("BOLETO_ID", dado_boleto1.get("id_boleto_individual"));
					}

					// Localiza o "seu número" do documento
					if (dado_boleto1.containsKey("texto_seu_numero")) {
						result.put("DOCUMENTO_NUMERO", dado_boleto1.get("texto_seu_numero"));
					}

					// Situação Geral do BOLETO
					if (dado_boleto1.containsKey("situacao_geral_boleto")) {
						// Only three statuses are mapped, case-insensitively: "Em Aberto" to EM
						// ABERTO, "Baixada" to BAIXADO and "Paga" to LIQUIDADO. Any other text
						// leaves BOLETO_SITUACAO unset.
						String situacao_geral = String.valueOf(dado_boleto1.get("situacao_geral_boleto"));
						if ("Em Aberto".equalsIgnoreCase(situacao_geral)) {
							result.put("BOLETO_SITUACAO", "EM ABERTO");
						} else if ("Baixada".equalsIgnoreCase(situacao_geral)) {
							result.put("BOLETO_SITUACAO", "BAIXADO");
						} else if ("Paga".equalsIgnoreCase(situacao_geral)) {
							result.put("BOLETO_SITUACAO", "LIQUIDADO");
						}
					}

				}
			}

			// DATA_PROCESSAMENTO has no separate source field, so it reuses the issue date.
			result.put("DATA_EMISSAO", DateUtils.getDate(dado_boleto.get("data_emissao")));

			result.put("DATA_PROCESSAMENTO", DateUtils.getDate(dado_boleto.get("data_emissao")));

			result.put("DOCUMENTO_ACEITE", dado_boleto.get("codigo_aceite"));

			result.put("DOCUMENTO_ESPECIE", dado_boleto.get("codigo_especie"));

			// Sums valor_pago_total_cobranca over all payments, counting a missing value as 0, and
			// keeps the latest inclusion date. For example, payments of 50.0 and 25.5 give
			// VALOR_RECEBIDO 75.5, and DATA_PAGAMENTO is the later of their two timestamps.
			if (dado_boleto.containsKey("pagamentos_cobranca")) {
				Date ultimoPagamento = null;
				List<Map<String, Object>> pagamentos = (List<Map<String, Object>>) dado_boleto.get("pagamentos_cobranca");
				double sum = 0.0;
				for (Map<String, Object> pag : pagamentos) {
					sum += getDouble(pag, "valor_pago_total_cobranca", new Double(0));

					// The ISO 'T' between date and time is replaced by a space before parsing. A
					// payment whose date does not parse is still counted in the sum but cannot
					// become the latest date.
					Date dt = DateUtils.getDate(String.valueOf(pag.get("data_inclusao_pagamento")).replace('T', ' '));
					if (dt != null) {
						if (ultimoPagamento == null) {
							ultimoPagamento = dt;
						} else if (dt.after(ultimoPagamento)) {
							ultimoPagamento = dt;
						}
					}
				}

				result.put("VALOR_RECEBIDO", sum);

				result.put("DATA_PAGAMENTO", ultimoPagamento);

			}

		}

		// ITAU PIX
		if (json.containsKey("dados_qrcode")) {
			Map<String, Object> dados_qrcode = (Map<String, Object>) json.get("dados_qrcode");

			if (dados_qrcode.containsKey("txid")) {
				result.put("PIX_TXID", dados_qrcode.get("txid"));
			}
			if (dados_qrcode.containsKey("emv")) {
				result.put("PIX_QRCODE", dados_qrcode.get("emv"));
			}
		}

	}

	/**
	 * Parses a JSON string, normalizes it in place through readJsonBoleto, renders a PDF with PDF
	 * generation switched on and prints the result. No HTTP call is made.
	 */
	public void test(String json) {

		Map<String, Object> boleto = new TreeMap<String, Object>();
		boleto.put("BOLETO_GERAR_PDF", true);

		Map<String, Object> result = new TreeMap<String, Object>();
		JsonUtils.jsonToMap(json, result);

		this.readJsonBoleto(result, result);

		result.put("SUCESSO", true);

		gerarPDF(result, boleto, "341", "itau");

		System.out.println(result);

	}

	/**
	 * Returns a String argument unchanged as the request body and throws on null or any other
	 * type. A Map is turned into the registration JSON, wrapped as {"data": boleto} and
	 * pretty-printed by JsonUtils.
	 */
	private String buildJsonBoleto(Object o) throws L2Exception {
		if (o == null) {
			throw new L2Exception("Informe os dados da cobrança (Boleto).");
		} else if (o instanceof Map) {
			Map<String, Object> dados = (Map<String, Object>) o;

			List<Map<String, Object>> mensagens_tmp = null;
			
			Map<String, Object> boleto = new LinkedHashMap<String,Object>();

			String bl_id = getString(dados, "BOLETO_ID", null);
			if (!StrUtils.isNullOrEmpty(bl_id)) {
				boleto.put("id_boleto", bl_id);
			}
			
			// Determina se gera o boleto ou apenas valida
			// etapa_processo_boleto: [ validacao | efetivacao ]
			String etapa_processo = getBoolean(dados, "SIMULACAO", false) ? "validacao" : "efetivacao";
			boleto.put("etapa_processo_boleto", etapa_processo);
			
			// Grupo de dados do beneficiário
			Map<String, Object> beneficiario = new LinkedHashMap<String,Object>();
			// Carteira.Convenio
			beneficiario.put("id_beneficiario", getString(dados, "CARTEIRA_CONVENIO", beneficiarioID));
			boleto.put("beneficiario", beneficiario);
			
			
			// Grupo de dados do Boleto
			Map<String, Object> dado_boleto = new LinkedHashMap<String,Object>();
			boleto.put("dado_boleto", dado_boleto);

			// Descrição do tipo do instrumento de cobrança
			dado_boleto.put("descricao_instrumento_cobranca", "boleto");
			dado_boleto.put("tipo_boleto", "a vista");
			dado_boleto.put("forma_envio", "impressao");

			// Grupo de dados do pagador
			Map<String, Object> pagador = new LinkedHashMap<String,Object>();

			// Dados do Pessoa
			Map<String, Object> pessoa = new LinkedHashMap<String,Object>();

			// Nome do Pagador
			pessoa.put("nome_pessoa", sanitizeString(dados.get("PAGADOR_NOME"), 50));

			// Pode ser Dados de pessoa física ou Pessoa Jurídica
			Map<String, Object> tipo_pessoa = new LinkedHashMap<String,Object>();

			// The document is sent exactly as given, punctuation included. Only the digit count
			// decides the person type; for example, "12.345.678/0001-90" has 14 digits and is sent
			// as J. If no document is given, tipo_pessoa stays an empty object.
			String sMontagemCpfCnpj = getString(dados, "PAGADOR_DOCUMENTO", null);
			if (!StrUtils.isNullOrEmpty(sMontagemCpfCnpj)) {
				// The test counts digits only: 11 or fewer means pessoa física (CPF), anything
				// longer means pessoa jurídica (CNPJ).
				if (StrUtils.somenteNumeros(sMontagemCpfCnpj).length() > 11) { // EH CNPJ
					tipo_pessoa.put("codigo_tipo_pessoa", "J");
					tipo_pessoa.put("numero_cadastro_nacional_pessoa_juridica", sMontagemCpfCnpj);
				} else {
					tipo_pessoa.put("codigo_tipo_pessoa", "F");
					tipo_pessoa.put("numero_cadastro_pessoa_fisica", sMontagemCpfCnpj);
				}
			}

			pessoa.put("tipo_pessoa", tipo_pessoa);

			// Dados da Cobrança
			// Código do Tipo de Carteira
			dado_boleto.put("codigo_carteira", String.valueOf(dados.get("CARTEIRA")));

			// Valor do valor total do título
			String sValorBoleto = this.encodeMoney2(dados, "VALOR_BOLETO");
			dado_boleto.put("valor_total_titulo", sValorBoleto);
					
			String especieDocumento = getString(dados, "DOCUMENTO_ESPECIE", null);
			// Known species names or abbreviations are mapped to their codes, and unknown text is
			// passed through unchanged.
			dado_boleto.put("codigo_especie", getEspecie(especieDocumento));

			if (dados.containsKey("ABATIMENTO_VALOR")) {
				dado_boleto.put("valor_abatimento", this.encodeMoney2(dados, "ABATIMENTO_VALOR"));
			}

			// Montagem dos dados de endereço do pagador
			pagador.put("pessoa", pessoa);

			Map<String, Object> endereco = new LinkedHashMap<String,Object>();

			// The length caps for street, district, city and number are applied by sanitizeString,
			// which also uppercases. For example, a 60-character street is cut to its first 45
			// characters.
			endereco.put("nome_logradouro", sanitizeString(dados.get("PAGADOR_LOGRADOURO"), 45));

			endereco.put("nome_bairro", sanitizeString(dados.get("PAGADOR_BAIRRO"), 15));

			endereco.put("nome_cidade", sanitizeString(dados.get("PAGADOR_MUNICIPIO"), 20));

			endereco.put("sigla_UF", dados.get("PAGADOR_UF"));

			// numero_CEP: somente os dígitos
			String sCEP = StrUtils.somenteNumeros(String.valueOf(dados.get("PAGADOR_CEP")));
			endereco.put("numero_CEP", sCEP);
			
			String sNumero = sanitizeString(dados.get("PAGADOR_NUMERO"), 10);
			if (!StrUtils.isNullOrEmpty(sNumero)) {
				endereco.put("numero", sNumero);
			}

			// Grupo de dados de endereço do pagador
			pagador.put("endereco", endereco);

			// Grupo de dados do pagador incluido
			dado_boleto.put("pagador", pagador);

			// Código do tipo do vencimento
			dado_boleto.put("codigo_tipo_vencimento", 3);

			// Objeto do vencimento
			List<Map<String, Object>> dados_individuais_boleto = new ArrayList<Map<String, Object>>();

			// Números dos dados individuais
			Map<String, Object> numero_nosso_numero_dados_individuais_boleto = new LinkedHashMap<String,Object>();

			// Nosso Número
			numero_nosso_numero_dados_individuais_boleto.put("numero_nosso_numero", dados.get("NOSSO_NUMERO"));

			Date dtVencimento = DateUtils.getDate(dados.get("DATA_VENCIMENTO"));
			
			// The due date is required in practice: it is formatted here and also subtracted later
			// for the discount days.
			numero_nosso_numero_dados_individuais_boleto.put("data_vencimento", DateUtils.format(dtVencimento, "yyyy-MM-dd"));

			numero_nosso_numero_dados_individuais_boleto.put("valor_titulo", sValorBoleto);

			// dado_boleto ====>
			dado_boleto.put("data_emissao", DateUtils.format(dados.containsKey("DATA_EMISSAO")?DateUtils.getDate(dados.get("DATA_EMISSAO")) : new Date(), "yyyy-MM-dd"));
			
			numero_nosso_numero_dados_individuais_boleto.put("texto_seu_numero", sanitizeString(dados.get("DOCUMENTO_NUMERO"), 25));
			
			Date dtLimitePagamento = DateUtils.getDate(dados.get("PAGAMENTO_DATA_LIMITE"));
			if (dtLimitePagamento != null) {
				numero_nosso_numero_dados_individuais_boleto.put("data_limite_pagamento", DateUtils.format(dtLimitePagamento, "yyyy-MM-dd"));
			}
			
			// A line-separated INSTRUCOES text becomes one message object per line. Splitting on
			// "\n" leaves any "\r" at the end of a line. The same list is attached both inside the
			// individual entry and at dado_boleto level further down.
			if (dados.containsKey("INSTRUCOES")) {
				mensagens_tmp = new ArrayList<Map<String, Object>>();
				
				String instrucoes_cobranca = getString(dados, "INSTRUCOES", null);
				
				if(!StrUtils.isNullOrEmpty(instrucoes_cobranca)) {
					String[] linhasMsg = instrucoes_cobranca.split("\n");
					for (String msg : linhasMsg) {
						Map<String, Object> dadosMensagem = new LinkedHashMap<String,Object>();
						dadosMensagem.put("mensagem", msg);
						mensagens_tmp.add(dadosMensagem);
					}
					
					numero_nosso_numero_dados_individuais_boleto.put("lista_mensagens_cobranca", mensagens_tmp);
				
				}
			}

			// Incluido dados individuais do boleto
			dados_individuais_boleto.add(numero_nosso_numero_dados_individuais_boleto);

			// dados_individuais_boleto
			dado_boleto.put("dados_individuais_boleto", dados_individuais_boleto);

			// pagamento_parcial
			// Tipo do pagamento parcial
			dado_boleto.put("pagamento_parcial", false);

			// A daily amount takes precedence over a monthly percentage. Code "93" carries
			// valor_juros and code "90" carries percentual_juros; with neither key, no juros group
			// is sent.
			if (dados.containsKey("JUROS_VALOR_DIARIO")) {
				Map<String, Object> juros = new LinkedHashMap<String,Object>();

				juros.put("codigo_tipo_juros", "93");
				juros.put("valor_juros", encodeMoney2(dados, "JUROS_VALOR_DIARIO"));

				dado_boleto.put("juros", juros);
			} else if (dados.containsKey("JUROS_PERCENTUAL_MENSAL")) {
				Map<String, Object> juros = new LinkedHashMap<String,Object>();

				juros.put("codigo_tipo_juros", "90");
				juros.put("percentual_juros", encodePercent2(dados, "JUROS_PERCENTUAL_MENSAL"));

				dado_boleto.put("juros", juros);
			}
			Map<String, Object> multa = new LinkedHashMap<String,Object>();

			// A fixed amount sends code "01" and a percentage sends code "02". A multa group is
			// always sent, so the no-fine code "03" appears when neither key is given.
			if (dados.containsKey("MULTA_ATRASO_VALOR")) {
				multa.put("codigo_tipo_multa", "01");
				multa.put("valor_multa", encodeMoney2(dados, "MULTA_ATRASO_VALOR"));
			} else if (dados.containsKey("MULTA_ATRASO_PERCENTUAL")) {
				multa.put("codigo_tipo_multa", "02");
				multa.put("percentual_multa", encodePercent2(dados, "MULTA_ATRASO_PERCENTUAL"));
			} else {
				// NÃO COBRAR MULTA
				multa.put("codigo_tipo_multa", "03");
			}

			dado_boleto.put("multa", multa);

			// ================================================
			// DESCONTOS
			boolean bIsDesconto = dados.get("DESCONTO_DATA_LIMITE") != null && dados.get("DESCONTO_VALOR") != null;
			
			if (bIsDesconto) {
				Map<String, Object> desconto = new LinkedHashMap<String,Object>();

				desconto.put("codigo_tipo_desconto", "01");

				List<Map<String, Object>> listTmpDesconto = new ArrayList<Map<String, Object>>();

				Map<String, Object> mapValorDesconto1 = new TreeMap<String, Object>();

				Date dateDescontoDataLimite = null;

				if (dados.containsKey("DESCONTO_DATA_LIMITE")) {
					dateDescontoDataLimite = DateUtils.getDate(dados.get("DESCONTO_DATA_LIMITE"));
				}

				// The day count is the whole days between the due date and the discount limit,
				// rounded down. For example, a limit exactly 10 days before the due date gives
				// 864,000,000 ms, which is 10 days. A limit that fails to parse keeps the default
				// of 1.
				int diasDesconto = 1;
				if (dateDescontoDataLimite != null) {
					long difMS = dtVencimento.getTime() - dateDescontoDataLimite.getTime(); // VENCIMENTO - DESCONTO = DESCONTO X DIAS
					diasDesconto = (int) Math.floor(difMS / 1000.0 / 60.0 / 60.0 / 24.0);
				}

				mapValorDesconto1.put("quantidade_dias_desconto", diasDesconto);
				mapValorDesconto1.put("valor_desconto", encodeMoney2(dados, "DESCONTO_VALOR"));

				listTmpDesconto.add(mapValorDesconto1);

				desconto.put("descontos", listTmpDesconto);

				dado_boleto.put("desconto", desconto);

			}
			
			if (mensagens_tmp != null) {
				dado_boleto.put("lista_mensagem_cobranca", mensagens_tmp);
			}

			Map<String, Object> dentro_prazo = new LinkedHashMap<String,Object>();

			// Código do tipo de Autorização
			dentro_prazo.put("codigo_tipo_autorizacao", "3");
			
			// DOCUMENTO_NUMERO is also sent unmodified as texto_uso_beneficiario, unlike
			// texto_seu_numero, which is uppercased and cut to 25 characters.
			if (dados.containsKey("DOCUMENTO_NUMERO")) {
				dado_boleto.put("texto_uso_beneficiario", getString(dados, "DOCUMENTO_NUMERO", null));
			}
			 
			if (dados.containsKey("PROTESTO_DIAS_CORRIDOS")) {
				Map<String,Object> oProtesto = new LinkedHashMap<String, Object>();
				oProtesto.put("protesto", true);
				oProtesto.put("quantidade_dias_protesto", getInt(dados, "PROTESTO_DIAS_CORRIDOS"));
				dado_boleto.put("protesto", oProtesto);
			}
			if (dados.containsKey("NEGATIVAR_DIAS_CORRIDOS")) {
				Map<String,Object> oNegativar = new LinkedHashMap<String, Object>();
				oNegativar.put("negativacao", true);
				oNegativar.put("quantidade_dias_negativacao", getInt(dados, "NEGATIVAR_DIAS_CORRIDOS"));
				dado_boleto.put("negativacao", oNegativar);
			}
			
			// Each INSTRUCOES_COBRANCA item sends its code plus the days after the due date.
			// Calendar days take precedence and send dia_util=false; business days send
			// dia_util=true. An item with neither key sends the code alone.
			if (dados.get("INSTRUCOES_COBRANCA") != null) {

				List<Map<String, Object>> instrucao_cobranca = new ArrayList<Map<String, Object>>();
				List<Map<String,Object>> dados_i_cobranca = (List<Map<String,Object>>) dados.get("INSTRUCOES_COBRANCA");

				for (Map<String, Object> bi : dados_i_cobranca) {
					// { 'codigo_instrucao_cobranca': "45",
					// 'quantidade_dias_apos_vencimento': 5, 'dia_util': true }
					Map<String, Object> i_dado = new LinkedHashMap<String,Object>();
					i_dado.put("codigo_instrucao_cobranca", getString(bi, "INSTRUCAO_COBRANCA_CODIGO", null));
					
					if(bi.containsKey("INSTRUCAO_COBRANCA_DIAS_CORRIDOS")) {
						i_dado.put("quantidade_dias_apos_vencimento", getInt(bi, "INSTRUCAO_COBRANCA_DIAS_CORRIDOS"));
						i_dado.put("dia_util", false);
					} else if (bi.containsKey("INSTRUCAO_COBRANCA_DIAS_UTEIS")) {
						i_dado.put("quantidade_dias_apos_vencimento", getInt(bi, "INSTRUCAO_COBRANCA_DIAS_UTEIS"));
						i_dado.put("dia_util", true);
					}
					instrucao_cobranca.add(i_dado);
				}
				// 'instrucao_cobranca' é uma lista de objetos de instruções
				// de cobrança, cada um com o código e a quantidade de dias
				// após o vencimento.
				dado_boleto.put("instrucao_cobranca", instrucao_cobranca);
			}
			
			dado_boleto.put("desconto_expresso", false); 

			// The wrapper is a TreeMap, but boleto itself is a LinkedHashMap, so the inner fields
			// keep their insertion order in the JSON.
			Map<String, Object> el = new TreeMap<String,Object>();
			el.put("data", boleto);
			
			// sanitizeStrings runs after the whole tree is built. It recurses only into nested
			// Maps, so strings inside lists, such as those in dados_individuais_boleto, are not
			// processed here.
			sanitizeStrings(boleto);
			
			return JsonUtils.toJson(el, true);

		} else if (o instanceof String) {
			return (String) o;
		} else {
			throw new L2Exception("Dados da cobrança (BOLECODE) inválidos.");
		}
	}

	/**
	 * Walks the map depth-first and replaces each String value in place through
	 * Map.Entry.setValue. Nested Maps are visited, while Lists and other values are left as they
	 * are.
	 */
	private static void sanitizeStrings(Map<String, Object> map) {
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (e.getValue() instanceof Map) {
				sanitizeStrings((Map<String, Object>) e.getValue());
			} else if (e.getValue() instanceof String) {
				e.setValue(sanitizeString((String) e.getValue()));
			}
		}
	}

	/**
	 * A null argument returns null, and any other string is passed to StrUtils.removerAcentos.
	 * Unlike the two-argument overload, it neither truncates nor uppercases.
	 */
	private static String sanitizeString(String s) {
		if (s == null)
			return null;
		else if (s instanceof String)
			return StrUtils.removerAcentos(s);
		else
			return s;
	}

	static {
		// The case-insensitive comparator lets lookups such as "dm" or "duplicata de venda
		// mercantil" both resolve to "01".
		especies = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		especies.put("DM", "01");
		especies.put("Duplicata de Venda Mercantil", "01");
		especies.put("NP", "02");
		especies.put("Nota Promissória", "02");
		especies.put("NS", "03");
		especies.put("Nota de Seguro", "03");
		especies.put("ME", "04");
		especies.put("Mensalidade Escolar", "04");
		especies.put("RC", "05");
		especies.put("Recibo", "05");
		especies.put("CT", "06");
		especies.put("Contrato", "06");
		especies.put("DS", "08");
		especies.put("Duplicata de Prestação de Serviços Original", "08");
		especies.put("LC", "09");
		especies.put("Letra de Câmbio", "09");
		especies.put("DD", "15");
		especies.put("Documento de Dívida", "15");
		especies.put("EC", "16");
		especies.put("Encargos Condominais", "16");
		especies.put("FS", "17");
		especies.put("Fatura de Serviço", "17");
		especies.put("BDP", "18");
		especies.put("Boleto Proposta", "18");
		especies.put("BDA", "33");
		especies.put("Boleto Depósito Aporte", "33");
		// INCLUINDO DADOS DO ITAÚ [<ITAÚ>]
		especies.put("CBI", "88");
		especies.put("Cédula de Crédito Bancário por Indicação",
				"88");
		especies.put("CC", "89");
		especies.put("Contrato de Câmbio", "89");
		especies.put("CCB", "90");
		especies.put("Cédula de Crédito Bancário", "90");
		especies.put("CD", "91");
		especies.put("Confissão de Dívida", "91");
		especies.put("CH", "92");
		especies.put("Cheque", "92");
		especies.put("CM", "93");
		especies.put("Contrato de Mútuo", "93");
		especies.put("CPS", "94");
		especies.put("Conta de Prestação de Serviços", "94");
		especies.put("DMI", "95");
		especies.put("Duplicata de Venda Mercantil por Indicação",
				"95");
		especies.put("DSI", "96");
		especies.put("Duplicata de Prestação de Serviços - Original Por Indicação",
				"96");
		especies.put("RA", "97");
		especies.put("Recibo de Aluguel (PJ)", "97");
		especies.put("TA", "98");
		especies.put("Termo de acordo", "98");
		// Three keys share code "99", so "DV", "Diversos" and "Outros" are interchangeable.
		especies.put("DV", "99");
		especies.put("Diversos", "99");
		especies.put("Outros", "99");
		// [</ITAÚ>]
	}

	/**
	 * A null species returns null and is sent as a null codigo_especie. Text that is not in the
	 * table is returned unchanged, so callers may pass a numeric code directly.
	 */
	private static String getEspecie(String especie) {
		if (especie == null)
			return null;

		if (especies.containsKey(especie))
			return especies.get(especie);

		return especie;
	}

	/**
	 * Formats the value as "digits.dd", removes the point and left-pads with zeros to 17
	 * characters. For example, 10 gives "10.00", then "1000", then "00000000000001000". A missing
	 * key counts as zero, giving seventeen zeros.
	 */
	private String encodeMoney2(Map<String, Object> bl, String key) {
		String sVal = encodeMoney(bl.get(key));
		sVal = sVal.replace(".", ""); // REMOVE O PONTO
		return StrUtils.concatLeft(sVal, 17, "0");
	}

	/**
	 * Accepts null, which gives "0.00", a numeric String parsed with Double.parseDouble, or any
	 * Number. For any other type, val stays 0. A non-numeric String throws NumberFormatException.
	 */
	protected String encodeMoney(Object o) {
		double val = 0d;

		if (o == null) {
			return ("0.00");
		}

		if (o instanceof String)
			val = Double.parseDouble((String) o);

		if (o instanceof Number)
			val = ((Number) o).doubleValue();

		// The space grouping separator is stripped, so 1234567.891 becomes "1234567.89" rather
		// than "1 234 567.89".
		return MONEY_FORMAT().format(val).replaceAll(" ", "");
	}

	/**
	 * Builds a new formatter on each call, with "." as the decimal separator and a space for
	 * grouping, so the output does not depend on the JVM locale.
	 */
	private static final DecimalFormat MONEY_FORMAT() {
		DecimalFormat df = new DecimalFormat("###,##0.00");

		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDigit('.');

		dfs.setDecimalSeparator('.');
		dfs.setMonetaryDecimalSeparator('.');

		dfs.setGroupingSeparator(' ');
		df.setDecimalFormatSymbols(dfs);

		return df;
	}

	// Percentual com 7 dígitos, sem separador (2 inteiros e 5 decimais)
	private String encodePercent2(Map<String, Object> data, String key) {
		// A missing key, a null value or a blank string all give seven zeros.
		if (!data.containsKey(key)) {
			return "0000000";
		}

		double vl = 0f;

		Object o = data.get(key);

		if (o == null) {
			return "0000000";
		}

		if (o instanceof Number) {
			vl = ((Number) o).doubleValue();
		} else {
			String p = String.valueOf(o);

			if (p.trim().equals("")) {
				return "0000000";
			}

			vl = Double.parseDouble(p);
		}

		// The pattern "00.00000" keeps two integer digits and five decimals. For example, 2.5
		// becomes "02.50000" and then "0250000" once the point is removed. The concatLeft call
		// pads to 7 only when the result is shorter.
		DecimalFormat df = new DecimalFormat("00.00000");

		DecimalFormatSymbols dfs = new DecimalFormatSymbols();

		dfs.setDigit('.');

		dfs.setDecimalSeparator('.');

		dfs.setMonetaryDecimalSeparator('.');
		dfs.setGroupingSeparator(' ');

		df.setDecimalFormatSymbols(dfs);

		String v = df.format(vl);
		v = v.replace(".", "");
		v = v.replace(" ", "");

		v = StrUtils.concatLeft(v, 7, "0");

		return v;
	}

	/**
	 * Production tokens are sent as "Bearer <token>". Sandbox tokens are sent bare, under the
	 * x-sandbox-token header chosen by getAuthorizationHeaderName.
	 */
	private String getTokenPrefix() {
		return this.getProducao() ? "Bearer " : "";
	}

	/**
	 * Created lazily, so it is never null. It holds the trace of the last token request, or an
	 * empty response map before the first request.
	 */
	public Map<String, Object> getAuthorizationData() {
		if (mapAuth == null) {
			mapAuth = newResponseMap();
		}

		return mapAuth;
	}

	/**
	 * Sends the token request and records both request and reply in mapAuth. The caller's headers
	 * map is changed in place: its Content-Type is overwritten to match the body format, so the
	 * value set in refreshAuth is replaced in sandbox mode.
	 */
	private HttpRequest refreshAuthExecute(Map<String, String> headers) throws Exception {
		mapAuth = newResponseMap(); // DADOS DA AUTENTICAÇÃO

		mapAuth.put("P_REQUISICAO_HEADERS", headers);
		mapAuth.put("REQUISICAO_URL", getUrlOAuth());
		mapAuth.put("REQUISICAO_METODO", "POST");

		if (getProducao()) {
			headers.put("Content-Type", "application/x-www-form-urlencoded");
			mapAuth.put("REQUISICAO_CONTEUDO", this.grantPayload);
			HttpRequest req = newHttpRequest(getUrlOAuth(), "POST", headers, grantPayload);
			mapAuth.put("SERVIDOR_RESPOSTA_CODIGO", req.getStatus());
			mapAuth.put("SERVIDOR_RESPOSTA_HEADERS", req.getResponseHeaders());
			mapAuth.put("SERVIDOR_RESPOSTA", req.getStringResponse());
			return req;
		} else {
			String content;
			// The sandbox expects JSON credentials. The values are inserted with String.format and
			// no JSON escaping, so a quote inside client_id or client_secret would break the body.
			if (oAuthEscopes != null) {
				content = String.format("{ \"client_id\": \"%s\", \"client_secret\": \"%s\", \"scope\": \"%s\" }", this.client_id, this.client_secret, this.oAuthEscopes);
			} else {
				content = String.format("{ \"client_id\": \"%s\", \"client_secret\": \"%s\" }", this.client_id, this.client_secret);
			}

			headers.put("Content-Type", "application/json");
			mapAuth.put("REQUISICAO_CONTEUDO", content);
			HttpRequest req = newHttpRequest(getUrlOAuth(), "POST", headers, content.getBytes());
			mapAuth.put("SERVIDOR_RESPOSTA_CODIGO", req.getStatus());
			mapAuth.put("SERVIDOR_RESPOSTA_HEADERS", req.getResponseHeaders());
			mapAuth.put("SERVIDOR_RESPOSTA", req.getStringResponse());
			return req;
		}
	}

	// Usa mTLS quando há certificado configurado
	private HttpRequest newHttpRequest(String url, String metodo, Map<String, String> headers, byte[] content) throws Exception {
		HttpRequest req;

		// Without a certificate the request runs over the default TLS setup. With one, the
		// certificate's socket factory is used for client authentication.
		if (this.cert == null) {
			req = new HttpRequest(url, metodo, headers, content);
			req.execute();
		} else {
			try {
				// Reading the CPF/CNPJ from the certificate forces it to load first. A bad file or
				// password then fails with a readable message instead of an error deep inside the
				// TLS handshake.
				cert.getCPFCNPJ(true);
			} catch (Exception e) {
				e.printStackTrace();
				throw new L2Exception("BOLETO Itaú: Falha ao tentar ler o certificado. Verifique o formato e a senha do arquivo.");
			}

			req = new HttpRequest(url, metodo, headers, content);
			req.execute(this.cert.getSSLSocketFactory());
		}
		return req;
	}

	/**
	 * Matches the bank name with or without the accent, ignoring case.
	 */
	public static boolean isCompatible(String name) {
		return "Itaú".equalsIgnoreCase(name) || "Itau".equalsIgnoreCase(name);
	}

	/**
	 * URL base para emissão, baixa e alteração de boletos.
	 */
	protected String getServerUrl() {
		// The production base URL is used for register, change and write-off. Queries use a
		// different production host, while in the sandbox both operations share the same base.
		return this.getProducao() ? "https://api.gateway.itau.com.br/cash_management/v2" : "https://devportal.itau.com.br/sandboxapi/itau-ep9-gtw-cash-management-ext-v2/v2";
	}

	/**
	 * URL base para a consulta de boletos.
	 */
	protected String getServerUrlConsultaBoleto() {
		return this.getProducao() ? "https://secure.api.cloud.itau.com.br/boletoscash/v2" : "https://devportal.itau.com.br/sandboxapi/itau-ep9-gtw-cash-management-ext-v2/v2";
	}

	protected String getUrlOAuth() {
		return this.getProducao() ? "https://sts.itau.com.br/api/oauth/token" : "https://devportal.itau.com.br/api/jwt";
	}

	/**
	 * Turns any object into text, maps null or "" to null, removes accents through StrUtils, cuts
	 * to tam characters and uppercases. For example, "rua a" with tam 3 gives "RUA".
	 */
	private static String sanitizeString(Object o, int tam) {
		if (o == null)
			return null;

		String s = String.valueOf(o);

		if (s == null || ("".equals(s)))
			return null;

		s = StrUtils.removerAcentos(s);
		s = s.substring(0, Math.min(s.length(), tam)).toUpperCase();

		return s;
	}

	/**
	 * The token is refreshed when it has expired or has never been fetched. If refreshAuth throws,
	 * the exception propagates to the caller and no header is built.
	 */
	protected String getAccessToken() throws L2Exception {
		if (this.expireAt.before(new Date())) {
			this.refreshAuth();
		}

		return this.getTokenPrefix() + this.access_token;
	}

	/**
	 * Picks the first recognised error shape in the response body. An "erros" list gives "codigo -
	 * mensagem" from its first item; error/error_description, title/detail, message with errorCode
	 * and mensagem with codigo and a campos list are tried next. If nothing matches or the body is
	 * empty, the HTTP status message is kept. Any parsing exception replaces msg with the
	 * exception text.
	 */
	protected void buildError(Map<String, Object> result, HttpRequest response) {
		String msg = response.getStatusMessage();
		try {
			String body = response.getStringResponse();
			if (!StrUtils.isNullOrEmpty(body)) {
				Map<String, Object> res = VersionInfo.createResponseMap();
				if (JsonUtils.jsonToMap(body, res)) {
					if (res.containsKey("erros")) {
						List<Map<String, Object>> erros = (List<Map<String, Object>>) res.get("erros");
						if (erros.size() > 0) {
							Map<String, Object> err = erros.get(0);
							if (err.containsKey("codigo") || err.containsKey("mensagem"))
								msg = err.get("codigo") + " - " + err.get("mensagem");
						}
					} else if (res.containsKey("error") && res.containsKey("error_description")) {
						msg = res.get("error") + " - " + res.get("error_description");
					} else if (res.containsKey("title")) {
						msg = res.get("title") + " - " + res.get("detail");
					} else if (res.containsKey("message")) {
						msg = (String) res.get("message");

						if (res.containsKey("errorCode")) {
							msg = msg + ". Code: " + res.get("errorCode");
						}
					} else if (res.containsKey("mensagem")) { // CAMPOS
						msg = (String) res.get("mensagem");

						if (res.containsKey("codigo"))
							msg = msg + ". Codigo: " + res.get("codigo");

						if (res.containsKey("campos") && res.get("campos") instanceof List) {
							List<Map<String, Object>> campos = (List<Map<String, Object>>) res.get("campos");

							// Each field error adds its own line. For example, campos [{campo:
							// "valor", mensagem: "invalido", valor: "0"}] appends "- 'valor':
							// Mensagem: 'invalido', Valor: '0';".
							msg = msg + ". Campo(s):\n";

							for (Map<String, Object> e : campos) {
								msg = msg + "- '" + e.get("campo") + "': Mensagem: '" + e.get("mensagem") + "', Valor: '" + e.get("valor") + "';\n";
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			msg = e.getMessage();
		}

		result.put("ERRO_MENSAGEM", msg);
	}

	/**
	 * Fetches a new OAuth token and stores access_token and expireAt. Any failure clears both,
	 * records ERRO_MENSAGEM in mapAuth and throws L2Exception, so a failed call leaves the token
	 * unusable and the next call retries.
	 */
	private void refreshAuth() throws L2Exception {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put(getAuthorizationHeaderName(), this.basicAuth);
		headers.put("Content-Type", "application/x-www-form-urlencoded");

		Map<String, Object> dados = new TreeMap<String, Object>();
		dados.put("grant_type", "client_credentials");
		if (oAuthEscopes != null) {
			dados.put("scope", this.oAuthEscopes);
		}

		try {
			Map<String, Object> res = new LinkedHashMap<String, Object>();

			HttpRequest hr = refreshAuthExecute(headers);

			// Success requires an HTTP 2xx status, a JSON body and an expires_in field. For
			// example, a 200 reply without expires_in is still handled as a failure.
			if (!hr.isSuccess() || !JsonUtils.jsonToMap(hr.getStringResponse(), res) || !res.containsKey("expires_in")) {
				String errorMessage = "Erro desconhecido. Code: " + hr.getStatus() + ", Content: " + hr.getStringResponse();
				// Resetting expiry and token here keeps a stale token from being reused after a
				// failed refresh.
				this.expireAt = OLD_DATE;
				this.access_token = null;
				
				try {
					this.buildError(res, hr);
					if (res.containsKey("ERRO_MENSAGEM")) {
						errorMessage = (String) res.get("ERRO_MENSAGEM");
					}
				} catch (Exception e) {
					e.printStackTrace();
					errorMessage = e.getMessage();
				}
				
				System.out.println("Boleto Itaú:\n" + hr.getStatus());
				
				errorMessage = "Falha na autenticação do acesso ao servidor do Boleto Itaú V2: " + errorMessage + ", Java: " + VersionInfo.getJavaVersion();
				
				getAuthorizationData().put("ERRO_MENSAGEM", errorMessage);
				throw new L2Exception(errorMessage);
			} else {
				
				// In production, a successful token reply also passes through
				// Authorization.checkAuth before the token is stored. Anything it throws is
				// handled by the catch blocks below.
				if(producao) {
					Authorization.checkAuth("BOLETO-ONLINE", "ITAU", VersionInfo.BUILD_DATE, "A vers\ufffdo de desenvolvimento/demonstra\ufffd\ufffdo s\ufffd pode ser utilizada em homologa\ufffd\ufffdo. (Saiba mais em: HTTPS://www.vendor.example/). Vers\ufffdo: 3.7.47.");
					
				}
				
				// expires_in is in seconds. For example, "300" sets expireAt to the current time
				// plus 300,000 ms.
				long exp = new Date().getTime() + (Integer.valueOf(String.valueOf(res.get("expires_in"))) * 1000);
				this.expireAt = new Date(exp);
				this.access_token = (String) res.get("access_token");
			}
		} catch (L2Exception e) {			
			System.out.println("L2: Falha ao tentar autorizar o acesso ao Boleto Itaú V2.");
			e.printStackTrace();
			
			getAuthorizationData().put("ERRO_MENSAGEM", "ERRO-L2: " + e.getMessage());
			
			throw e;
		} catch (Exception e2) {
			System.out.println("Falha ao tentar autorizar o acesso ao Boleto Itaú V2.");
			e2.printStackTrace();
			
			getAuthorizationData().put("ERRO_MENSAGEM", "Falha ao tentar autorizar o acesso ao Boleto Itaú V2: " + e2.getMessage());
			
			throw new L2Exception(e2);
		}
	}

	/**
	 * ESCOPO is checked before ESCOPOS, and an empty value falls through to the next key. The cast
	 * assumes String values.
	 */
	private String getEscopos(Map<String, Object> dados) {
		if (dados.containsKey(PARAM_ESCOPO)) {
			String ret = (String) dados.get(PARAM_ESCOPO);

			if (!StrUtils.isNullOrEmpty(ret)) {
				return ret;
			}
		}

		if (dados.containsKey(PARAM_ESCOPOS)) {
			String ret = (String) dados.get(PARAM_ESCOPOS);

			if (!StrUtils.isNullOrEmpty(ret)) {
				return ret;
			}
		}

		return null;
	}

	public WsItauV2() throws L2Exception {
		super("341", "ITAU");
	}

	@Override
	public void init(boolean producao, Map<String, Object> params, FlowExecutor flowExecutor) throws L2Exception, Exception {

		// Sandbox use calls Authorization.hasAuth and ignores its result. Production goes through
		// checkTrial, which updates the shared trial flags.
		if(!producao) {
			Authorization.hasAuth("BOLETO-ONLINE", "ITAU", "2026-09-14");
		} else {
			this.checkTrial();
		}
		
		
		// Copying into a case-insensitive TreeMap lets callers write keys in any case, such as
		// "CLIENT_ID" or "client_id".
		Map<String, Object> treeMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		treeMap.putAll(params);

		TreeMap<String, Object> v = (TreeMap<String, Object>) treeMap;

		this.producao = producao;

		client_id = getStringObg(v, "client_id", "O item 'client_id' deve ser informado.");
		
		beneficiarioID = getString(v, "CARTEIRA_CONVENIO", null);

		xItauflowID = getString(v, "x-itau-flowID", UUID.randomUUID().toString());

		xItauCorrelationID = getString(v, "x-itau-correlationID", null);

		// The API key header defaults to the client_id when x-itau-apikey is not given.
		xItauApiKey = getString(v, "x-itau-apikey", this.client_id); // Por padrão, o próprio client_id
		
		// BENEFICIÁRIO
		if(beneficiarioID == null) {
			String agencia = getString(v, "AGENCIA_NUMERO", null);
			String conta_corrente = getString(v, "CONTA_CORRENTE_NUMERO", null);
			String conta_corrente_dv = getString(v, "CONTA_CORRENTE_DV", null);

			if (!StrUtils.isNullOrEmpty(agencia) &&
					!StrUtils.isNullOrEmpty(conta_corrente) &&
					!StrUtils.isNullOrEmpty(conta_corrente_dv)) { // MONTA A PARTIR DE AGÊNCIA, CONTA E DV

				// Agência (4) + conta corrente (7) + DV
				agencia = StrUtils.concatLeft(agencia, 4, "0");
				conta_corrente = StrUtils.concatLeft(conta_corrente, 7, "0");
				beneficiarioID = agencia + conta_corrente + conta_corrente_dv;

			}
		}

		client_secret = getStringObg(v, "client_secret", "O item 'client_secret' deve ser informado.");

		String key = getString(v, "KEY", null);

		String cer = getString(v, "CER", null);

		String certificado_arquivo = getString(v, "CERTIFICADO_ARQUIVO", null);

		String certificado_senha = getString(v, "CERTIFICADO_SENHA", null);

		// A PEM key takes precedence over an A1 certificate file. Without either, cert stays null
		// and requests go without a client certificate.
		if (!StrUtils.isNullOrEmpty(key)) {
			cert = new X509CertPEM(key, cer, null);
			
		} else if (!StrUtils.isNullOrEmpty(certificado_arquivo)) {
			cert = new X509CertA1(certificado_arquivo, certificado_senha);
		}

		oAuthEscopes = getEscopos(v);

		try {
			// Credentials are URL-encoded so characters such as '&' or '=' in the secret do not
			// break the form fields.
			String content = "grant_type=client_credentials&client_id=" + URLEncoder.encode(this.client_id, "UTF-8") + "&client_secret=" + URLEncoder.encode(this.client_secret, "UTF-8");
			if (oAuthEscopes != null) {
				content += "&scope=" + URLEncoder.encode(oAuthEscopes, "UTF-8");
			}

			grantPayload = content.getBytes();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new L2Exception("Erro na codifica\ufffd\ufffdo dos dados de autenticação.");
		}

		this.basicAuth = this.client_id + ":" + this.client_secret;
		this.basicAuth = "Basic " + Base64.encode(this.basicAuth.getBytes());

	}

	/**
	 * Builds the JSON from the map, then sends it. The same map is passed on so the PDF options
	 * inside it reach gerarPDF.
	 */
	@Override
	public Map<String, Object> incluirBoleto(Map<String, Object> bl) throws L2Exception {
		if(this.producao) {
			this.checkTrial();
		}
		return this.incluirBoleto(bl, this.buildJsonBoleto(bl));
	}

	/**
	 * Sends a caller-built JSON body as it is. The empty options map means no PDF options from the
	 * caller reach gerarPDF.
	 */
	@Override
	public Map<String, Object> incluirBoleto(String json) throws L2Exception {
		return this.incluirBoleto(new TreeMap<String, Object>(), json);
	}

	/**
	 * POSTs the body to /boletos. The request, status and raw response are logged into result;
	 * then the JSON reply is merged into result as well and normalized by readJsonBoleto before
	 * the PDF is generated. An HTTP failure, a non-JSON body or any exception sets SUCESSO=false
	 * with ERRO_MENSAGEM; only token problems from getAuthorizationHeaders escape as L2Exception.
	 */
	private Map<String, Object> incluirBoleto(Map<String, Object> dados, String dadosCobranca) throws L2Exception {
		if(this.producao) {
			this.checkTrial();
		}
		
		Map<String, Object> result = VersionInfo.createResponseMap();
		Map<String, String> headers = this.getAuthorizationHeaders();
		
		try {
			final HttpRequest conReq = newHttpRequest(getServerUrl() + "/boletos", "POST", headers, dadosCobranca.getBytes("UTF-8"));
			boolean success = conReq.isSuccess();
			
			result.put("HTTP_REQUISICAO", dadosCobranca);
			result.put("HTTP_REQUISICAO_CABECALHOS", headers);
			
			result.put("HTTP_URL", this.getServerUrl() + "/boletos");
			result.put("HTTP_METODO", "POST");
			result.put("HTTP_STATUS_CODE", conReq.getStatus());
			result.put("HTTP_STATUS_MESSAGE", conReq.getStatusMessage());
			result.put("HTTP_RESPOSTA", conReq.getStringResponse());
			result.put("HTTP_RESPOSTA_CABECALHOS", conReq.getResponseHeaders());
			
			// The reply's own keys are merged straight into result, which is why readJsonBoleto is
			// then called with result as both source and target.
			if (!success || !JsonUtils.jsonToMap(conReq.getStringResponse(), result)) {
				this.buildError(result, conReq);
				success = false;
			} else {
				result.put("SUCESSO", success);

				// Lê o Json do Boleto no Result
				this.readJsonBoleto(result, result);
				
				// Implementação de geração de PDF
				this.gerarPDF(result, dados, "341", "itau");
			}
			
			result.put("SUCESSO", success);

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			result.put("SUCESSO", false);
			result.put("ERRO_MENSAGEM", e.getLocalizedMessage());

			return result;
		}
	}

	/*
	 * PATCH
	 */

	@Override
	public Map<String, Object> alterarBoleto(Map<String, Object> dados) throws L2Exception {
		/*
		 * PATCH /boletos/{id_boleto}/data_vencimento e
		 * PATCH /boletos/{id_boleto}/valor_nominal: cada alteração é enviada
		 * em uma requisição própria.
		 */
		
		if(this.producao) {
			this.checkTrial();
		}

		// ID do Beneficiário = Ag+CC+DV
		String beneficiario = getString(dados, "CARTEIRA_CONVENIO", this.beneficiarioID);
		
		// Fails fast only when neither the call nor init gave a beneficiary ID. The ID is needed
		// only when BOLETO_ID is absent, but the check runs either way.
		if(beneficiario == null) {
			throw new L2Exception("O item 'CARTEIRA_CONVENIO' (ID do Benefici\ufffdrio) deve ser preenchido.");
		}
		
		String boleto_id = getString(dados, "BOLETO_ID", null); // ID gerado pelo Boleto.
		
		String carteira;
		String nosso_numero;

		// Without BOLETO_ID, the ID is assembled from beneficiary, a carteira padded to 3 digits
		// and a nosso número padded to 16. For example, beneficiary "012300456789", carteira "109"
		// and nosso número "12345678" give "012300456789" + "109" + "0000000012345678".
		if (StrUtils.isNullOrEmpty(boleto_id)) {
			carteira = getStringObg(dados, "CARTEIRA", "A 'CARTEIRA' deve ser informada.");

			nosso_numero = getStringObg(dados, "NOSSO_NUMERO", "O 'NOSSO_NUMERO' deve ser informado.");

			// ID do Beneficiário + Carteira (3) + Nosso número (16)
			boleto_id = beneficiario + StrUtils.concatLeft(carteira, 3, "0") + StrUtils.concatLeft(nosso_numero, 16, "0");
		}
		
		
		Map<String, Object> retVal = new TreeMap<String, Object>();
		boolean success = true;

		// Each changed field goes in its own PATCH, and the overall SUCESSO is true only when
		// every request sent succeeded. A map with neither DATA_VENCIMENTO nor VALOR_BOLETO sends
		// nothing and reports SUCESSO=true.
		if (dados.containsKey("DATA_VENCIMENTO")) {
			Map<String, Object> data_vencimento_dados = new TreeMap<String, Object>();
			data_vencimento_dados.put("data_vencimento", DateUtils.format(getDate(dados, "DATA_VENCIMENTO", null), "yyyy-MM-dd"));

			retVal.put("DATA_VENCIMENTO", this.alterarBoletoItem(boleto_id, "data_vencimento", data_vencimento_dados));
			// The non-short-circuit & still evaluates both sides. Each sub-result always carries a
			// Boolean SUCESSO, so the cast does not fail.
			success = success & ((Boolean) ((Map<String, Object>) retVal.get("DATA_VENCIMENTO")).get("SUCESSO"));
		}

		if (dados.containsKey("VALOR_BOLETO")) {
			Map<String, Object> valor_nominal_dados = new TreeMap<String, Object>();
			valor_nominal_dados.put("valor_nominal", this.encodeMoney2(dados, "VALOR_BOLETO"));

			retVal.put("VALOR_BOLETO", this.alterarBoletoItem(boleto_id, "valor_nominal", valor_nominal_dados));
			success = success & ((Boolean) ((Map<String, Object>) retVal.get("VALOR_BOLETO")).get("SUCESSO"));
		}
		retVal.put("SUCESSO", success);

		return retVal;
	}

	/**
	 * Sends one PATCH to /boletos/{id}/{campo} and fills a fresh result map. A JSON reply is
	 * merged in, and its first data entry, if any, is normalized. An empty 2xx body still counts
	 * as success.
	 */
	private Map<String, Object> alterarBoletoItem(String boleto_id, String campo, Map<String, Object> dados) throws L2Exception {
		Map<String, String> headers = getAuthorizationHeaders();
		Map<String, Object> result = VersionInfo.createResponseMap();

		StringBuilder sbURL = new StringBuilder();
		sbURL.append(this.getServerUrl()).append("/boletos").append("/").append(boleto_id).append("/").append(campo);

		try {
			final String body = JsonUtils.toJson(dados);
			final HttpRequest conReq = newHttpRequest(sbURL.toString(), "PATCH", headers, body.getBytes("UTF-8"));

			boolean success = conReq.isSuccess();
			result.put("HTTP_REQUISICAO", body);
			result.put("HTTP_REQUISICAO_CABECALHOS",headers);
			
			result.put("HTTP_URL", sbURL.toString());
			result.put("HTTP_METODO", "PATCH");
			result.put("HTTP_RESPOSTA", conReq.getStringResponse());
			result.put("HTTP_STATUS_CODE", conReq.getStatus());
			result.put("HTTP_STATUS_MESSAGE", conReq.getStatusMessage());
			result.put("HTTP_RESPOSTA_CABECALHOS", conReq.getResponseHeaders());

			if (!success) {
				this.buildError(result, conReq);
			} else if (!StrUtils.isNullOrEmpty(conReq.getStringResponse())) {
				JsonUtils.jsonToMap(conReq.getStringResponse(), result);
				if (result.containsKey("data")) {
					// The cast assumes data is a list, unlike readJsonBoleto, which also accepts a
					// single object.
					List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");
					if (data.size() > 0) {
						this.readJsonBoleto(data.get(0), result);
					}
				}
			}

			result.put("SUCESSO", success);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			result.put("SUCESSO", false);
			result.put("ERRO_MENSAGEM", e.getLocalizedMessage());
			return result;
		}
	}

	// PATCH /boletos/{id_boleto}/baixa
	@Override
	public Map<String, Object> baixarBoleto(Map<String, Object> dados) throws L2Exception {

		// PARA BAIXA
		if(this.producao) {
			this.checkTrial();
		}
		
		// ID do Beneficiário = Ag+CC+DV
		String beneficiario = getString(dados, "CARTEIRA_CONVENIO", this.beneficiarioID);
		if(beneficiario == null) {
			throw new L2Exception("O item 'CARTEIRA_CONVENIO' (ID do beneficiário) deve ser preenchido.");
		}
		String boleto_id = getString(dados, "BOLETO_ID", null); // ID gerado ao incluir
		
		String carteira;
		String nosso_numero;

		if (StrUtils.isNullOrEmpty(boleto_id)) {
			carteira = getStringObg(dados, "CARTEIRA", "A 'CARTEIRA' deve ser informada.");

			nosso_numero = getStringObg(dados, "NOSSO_NUMERO", "O 'NOSSO_NUMERO' deve ser informado.");

			// ID do Beneficiário + Carteira (3) + Nosso número (16)
			boleto_id = beneficiario + StrUtils.concatLeft(carteira, 3, "0") + StrUtils.concatLeft(nosso_numero, 16, "0");
		}

		Map<String, String> headers = getAuthorizationHeaders();
		
		Map<String, Object> result = VersionInfo.createResponseMap();

		StringBuilder sbURL = new StringBuilder();
		sbURL.append(getServerUrl()).append("/boletos").append("/").append(boleto_id).append("/baixa");

		try {
			// The write-off sends an empty JSON object as its body. A non-empty reply is merged
			// into result and normalized the same way as a registration reply.
			final HttpRequest conReq = newHttpRequest(sbURL.toString(), "PATCH", headers, "{}".getBytes());

			boolean success = conReq.isSuccess();

			result.put("HTTP_URL", sbURL.toString());
			result.put("HTTP_METODO", "PATCH");
			result.put("HTTP_REQUISICAO", "{}");
			result.put("HTTP_RESPOSTA", conReq.getStringResponse());
			result.put("HTTP_STATUS_CODE", conReq.getStatus());
			result.put("HTTP_STATUS_MESSAGE", conReq.getStatusMessage());

			if (!success) {
				this.buildError(result, conReq);
			} else if (!StrUtils.isNullOrEmpty(conReq.getStringResponse())) {
				JsonUtils.jsonToMap(conReq.getStringResponse(), result);
				this.readJsonBoleto(result, result);
			}

			result.put("SUCESSO", success);

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			result.put("SUCESSO", false);
			result.put("ERRO_MENSAGEM", e.getLocalizedMessage());

			return result;
		}

	}

	// GET /boletos
	// Consulta os boletos cadastrados para um beneficiário através de seu ID.

	// URI Query params:
	// id_beneficiario: obrigatório
	// codigo_carteira: código da carteira a ser consultada
	// nosso_numero: nosso número do boleto
	// data_inclusao: data em que o boleto foi emitido (yyyy-mm-dd)
	@Override
	public Map<String, Object>  consultarBoleto(Map<String, Object> bl) throws L2Exception {
		// Unlike the other operations, the trial check here runs in sandbox mode too.
		this.checkTrial();
		// Obtém a carteira para consulta
		String beneficiario = getString(bl, "CARTEIRA_CONVENIO", this.beneficiarioID);
		if(beneficiario == null) {
			throw new L2Exception("O item 'CARTEIRA_CONVENIO' (ID do beneficiário) deve ser preenchido.");
		}
		
		Map<String, String> headers = getAuthorizationHeaders();
		
		Map<String, Object> result = VersionInfo.createResponseMap();

		StringBuilder sbURL = new StringBuilder();
		// Filters are appended as "name=value&". The URL may end with a trailing '&', for example
		// ".../boletos?id_beneficiario=X&".
		sbURL.append(this.getServerUrlConsultaBoleto()).append("/boletos").append("?");
		sbURL.append("id_beneficiario=").append(URLEncoder.encode(beneficiario)).append("&");

		String codigo_carteira = getString(bl, "CARTEIRA", null);

		// Se informado na consulta
		if (!StrUtils.isNullOrEmpty(codigo_carteira)) {
			// view=specific is requested only when a carteira is given.
			sbURL.append("codigo_carteira=").append(URLEncoder.encode(codigo_carteira)).append("&");
			sbURL.append("view=specific&");
		}

		String nosso_numero = getString(bl, "NOSSO_NUMERO", null);

		// Se informado na consulta
		if (!StrUtils.isNullOrEmpty(nosso_numero)) {
			sbURL.append("nosso_numero=").append(URLEncoder.encode(nosso_numero)).append("&");
		}

		// DATA_EMISSAO is sent as the data_inclusao filter, formatted as yyyy-MM-dd.
		Date data_inclusao = getDate(bl, "DATA_EMISSAO", null);
		if (data_inclusao != null) {
			sbURL.append("data_inclusao=").append(DateUtils.format(data_inclusao, "yyyy-MM-dd")).append("&");
		}

		try {
			// A GET with a null body. The reply is handled like a registration: it is merged into
			// result, its first boleto is normalized and a PDF is generated when asked for.
			HttpRequest conReq = newHttpRequest(sbURL.toString(), "GET", headers, null);
			boolean success = conReq.isSuccess();

			result.put("HTTP_URL", sbURL.toString());
			result.put("HTTP_METODO", "GET");
			result.put("HTTP_REQUISICAO", "");
			result.put("HTTP_RESPOSTA", conReq.getStringResponse());
			result.put("HTTP_STATUS_CODE", conReq.getStatus());
			result.put("HTTP_STATUS_MESSAGE", conReq.getStatusMessage());
			result.put("SUCESSO", success);

			if (!success || !JsonUtils.jsonToMap(conReq.getStringResponse(), result)) {
				this.buildError(result, conReq);
				success = false;
			} else {
				result.put("SUCESSO", success);

				// Lê o Json do Boleto no Result
				this.readJsonBoleto(result, result);
				
				// Implementação de geração de PDF
				this.gerarPDF(result, bl, "341", "itau");
			}

			result.put("SUCESSO", success);

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			result.put("SUCESSO", false);
			result.put("ERRO_MENSAGEM", e.getLocalizedMessage());

			return result;
		}
	}

	/**
	 * Obtém o 'cabeçalhos' de autorização
	 * 
	 * @throws L2Exception
	 */
	private Map<String, String> getAuthorizationHeaders() throws L2Exception {
		Map<String, String> ret = new LinkedHashMap<String, String>();

		// Calling getAccessToken here may run a token refresh, so building headers can throw
		// L2Exception before any request is sent.
		ret.put(getAuthorizationHeaderName(), this.getAccessToken());
		ret.put("x-itau-apikey", this.xItauApiKey);
		ret.put("x-itau-flowID", this.xItauflowID);

		// Without a configured correlation ID, a new UUID is drawn for each set of headers. The
		// same value goes into both correlation headers.
		String gCorrelationID = xItauCorrelationID == null ? UUID.randomUUID().toString() : this.xItauCorrelationID;
		ret.put("x-itau-correlationID", gCorrelationID);
		ret.put("x-correlationID", gCorrelationID);

		ret.put("Content-Type", "application/json");
		ret.put("Accept", "application/json");

		return ret;
	}

	/**
	 * Reports the current token, refreshing it if it has expired. With renovar=true, expireAt is
	 * reset to OLD_DATE first, which forces a new fetch.
	 */
	@Override
	public Map<String, Object> getAuthentication(boolean renovar) throws L2Exception {
		if(this.producao) {
			this.checkTrial();
		}
		Map<String, Object> result = this.newResponseMap();

		// Opening the certificate first turns a bad certificate into a clear error result instead
		// of an exception during the token request.
		if(cert != null) {
			try {
				this.cert.getNome(true);
			} catch(Exception e) {
				result.put("ERRO_MENSAGEM", "Falha ao tentar abrir o certificado: " + e.getMessage());
				result.put("SUCESSO", false);
				return result;
			}
		}
		
		
		try {
			if (renovar) {
				this.expireAt = OLD_DATE;
			}

			result.put("ACCESS_TOKEN", this.getAccessToken());
			result.put("DATA_EXPIRACAO", this.expireAt);
			
			result.put("AUTORIZACAO_DADOS", this.mapAuth);

			// SUCESSO reflects whether a token is held after the attempt. Failures land in the
			// catch block with the message thrown by refreshAuth.
			result.put("SUCESSO", this.access_token != null);
		} catch (Exception e) {
			result.put("ERRO_MENSAGEM", e.getMessage());
			result.put("SUCESSO", false);
		}
		return result;
	}

	/**
	 * Production sends the credentials under Authorization, while the sandbox uses
	 * x-sandbox-token. Both refreshAuth and getAuthorizationHeaders follow this choice.
	 */
	private String getAuthorizationHeaderName() {
		return this.getProducao() ? "Authorization" : "x-sandbox-token";
	}
	
	public boolean getProducao() {
		return this.producao;
	}
	
	/**
	 * While the shared _isTrial flag is true, each call re-checks Authorization.hasAuth and
	 * increments the shared counter. After more than five such calls, Authorization.checkAuth is
	 * called, and whatever it throws reaches the caller. Once hasAuth returns false, every later
	 * call returns at once.
	 */
	private void checkTrial() throws L2LicenseException {
		if(!_isTrial) return;
		_isTrial = Authorization.hasAuth("BOLETO-ONLINE", "ITAU", "2026-09-14");
		_isTrialHitCount++;
		if(_isTrial && _isTrialHitCount > 5) {
			Authorization.checkAuth("BOLETO-ONLINE", "ITAU", VersionInfo.BUILD_DATE, "A versão de demonstração não pode ser utilizada no ambiente de produção. v3.7.47 (2026-09-14)");
							
		}
	}

	public String getVersao() {
		return "V2";
	}

	@Override
	public Map<String, Object>  getInfos() {
		// The base info includes data taken from the configured certificate, which may be null,
		// and the API version tag is added on top.
		Map<String, Object> infos = super.getInfos(this.cert);

		infos.put("ITAU_VERSAO", this.getVersao());

		return infos;

	}

	/**
	 * Like test, but the parsed JSON map also serves as the PDF options, so BOLETO_GERAR_PDF is
	 * set in the same map before readJsonBoleto adds the flat fields and gerarPDF reads them.
	 */
	public void testJSON(String json) {
		Map<String, Object> data = new TreeMap<String, Object>();
		JsonUtils.jsonToMap(json, data);

		data.put("BOLETO_GERAR_PDF", true);
		data.put("SUCESSO", true);

		this.readJsonBoleto(data, data);

		this.gerarPDF(data, data, "341", "Itau");

		System.out.println(data);

	}

}
