package stubs.bancos;

/*
 * STAND-IN: the REST boleto APIs of the banks (see BankStandin). Each bank: its token
 * endpoint and grant, register (computing the codes), query, alter and write off.
 */

import static stubs.bancos.BankStandin.*;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import stubs.https.LoopbackHttps;

class BancosRest {

	static void start() throws IOException {
		bb();
		interCora("cdpj-sandbox.partners.uatinter.co", "/oauth/v2/token", "inter");
		interCora("matls-clients.api.stage.cora.com.br", "/token", "cora");
		santander();
		sicredi();
		sicoob();
		cresol();
		itau();
	}

	/** A registered boleto's record, with the codes computed by the boleto rules. */
	static Map<String, Object> registrar(String bank, String id, Map<String, Object> conta, String nn, double valor, Date venc) throws Exception {
		Map<String, Object> d = new java.util.HashMap<>(conta);
		d.put("NOSSO_NUMERO", nn);
		d.put("VALOR_BOLETO", valor);
		d.put("DATA_VENCIMENTO", venc);
		Map<String, String> c = calcular(d);
		if (id == null) {
			id = c.get("NOSSO_NUMERO") + c.get("NOSSO_NUMERO_DV");
		}
		return save(bank, id, map("id", id, "nossoNumero", c.get("NOSSO_NUMERO") + c.get("NOSSO_NUMERO_DV"), "linha", c.get("LINHA_DIGITAVEL").replaceAll("\\D", ""),
				"barras", c.get("CODIGO_BARRAS"), "valor", valor, "vencimento", venc, "emissao", new Date(), "calc", d));
	}

	/** Alters a kept boleto's due date and/or value (null: unchanged), computing its codes again. */
	@SuppressWarnings("unchecked")
	static void alterar(Map<String, Object> b, Date venc, Double valor) throws Exception {
		Map<String, Object> d = (Map<String, Object>) b.get("calc");
		if (venc != null) {
			d.put("DATA_VENCIMENTO", venc);
		}
		if (valor != null) {
			d.put("VALOR_BOLETO", valor);
		}
		Map<String, String> c = calcular(d);
		b.putAll(map("vencimento", d.get("DATA_VENCIMENTO"), "valor", d.get("VALOR_BOLETO"), "linha", c.get("LINHA_DIGITAVEL").replaceAll("\\D", ""), "barras", c.get("CODIGO_BARRAS")));
	}

	static String ymd(Object d) {
		return fmt((Date) d, "yyyy-MM-dd");
	}

	static void notFound(HttpExchange ex) throws IOException {
		reply(ex, 404, map("title", "Não encontrado", "detail", "Cobrança não encontrada.", "status", 404, "message", "Cobrança não encontrada."));
	}

	// ---- Banco Inter (cobrança v3 with PIX, v2 without) and Cora (same cobrança API, own token
	// and invoice endpoints): client_credentials with the id (and the secret for Inter) in the form

	static void interCora(String host, String tokenPath, String bank) throws IOException {
		Map<String, Object> conta = map("BANCO", "077", "AGENCIA_NUMERO", "0001", "AGENCIA_DV", "9", "CARTEIRA", "112", "CONVENIO_NUMERO", "1234567");
		route(host, tokenPath, ex -> {
			if (!requireCert(ex)) {
				return;
			}
			Map<String, String> f = form(body(ex));
			boolean ok = CLIENT_ID.equals(f.get("client_id")) && "client_credentials".equals(f.get("grant_type"))
					&& ("cora".equals(bank) || CLIENT_SECRET.equals(f.get("client_secret")));
			if (ok) {
				reply(ex, 200, newToken(f.get("scope")));
			} else {
				refuse(ex);
			}
		});
		Route cobrancas = ex -> {
			if (!requireCert(ex) || !bearer(ex)) {
				return;
			}
			String path = ex.getRequestURI().getPath();
			String[] t = path.replaceAll("^/+|/+$", "").split("/");
			String m = ex.getRequestMethod();
			boolean v3 = path.startsWith("/cobranca/v3");
			if ("POST".equals(m) && path.matches("/(cobranca/v3/cobrancas|cobranca/v2/boleto|v2/invoices)/?")) {
				Map<String, Object> r = json(body(ex));
				boolean invoice = path.startsWith("/v2/invoices");
				double valor = num(invoice ? sub(r, "services").get("amount") : r.get("valorNominal"));
				Date venc = date(String.valueOf(invoice ? r.get("due_date") : r.get("dataVencimento")), "yyyy-MM-dd");
				String nn = nextNumber();
				String id = v3 || invoice ? java.util.UUID.randomUUID().toString() : null;
				Map<String, Object> b = registrar(bank, id, conta, nn, valor, venc);
				b.put("seuNumero", invoice ? r.get("code") : r.get("seuNumero"));
				reply(ex, 200, v3 ? map("codigoSolicitacao", id) : invoice ? interV3(b) : interV2(b));
				return;
			}
			Map<String, Object> b = find(bank, t.length > 3 ? t[3] : null);
			if (b == null) {
				notFound(ex);
			} else if ("GET".equals(m) && t.length == 4) {
				reply(ex, 200, v3 ? interV3(b) : interV2(b));
			} else if ("POST".equals(m) && t.length == 5 && "cancelar".equals(t[4])) {
				b.put("situacao", "CANCELADO");
				b.put("motivo", json(body(ex)).get("motivoCancelamento"));
				LoopbackHttps.reply(ex, 202, null, null);
			} else {
				reply(ex, 405, map("title", "Método não suportado", "status", 405));
			}
		};
		route(host, "/cobranca", cobrancas);
		if ("cora".equals(bank)) {
			route(host, "/v2/invoices", cobrancas);
		} else {
			route(host, "/cobranca/v2/boleto", cobrancas);
		}
	}

	static Map<String, Object> interV2(Map<String, Object> b) {
		return map("seuNumero", b.get("seuNumero"), "nossoNumero", b.get("nossoNumero"), "codigoBarras", b.get("barras"), "linhaDigitavel", b.get("linha"),
				"situacao", "EM ABERTO".equals(b.get("situacao")) ? "EMABERTO" : b.get("situacao"), "valorNominal", b.get("valor"), "dataVencimento", ymd(b.get("vencimento")));
	}

	static Map<String, Object> interV3(Map<String, Object> b) {
		return map("codigoSolicitacao", b.get("id"), "cobranca", map("codigoSolicitacao", b.get("id"), "seuNumero", b.get("seuNumero"),
				"situacao", "EM ABERTO".equals(b.get("situacao")) ? "A_RECEBER" : b.get("situacao"), "dataEmissao", ymd(b.get("emissao")),
				"dataVencimento", ymd(b.get("vencimento")), "valorNominal", b.get("valor")),
				"boleto", map("nossoNumero", b.get("nossoNumero"), "codigoBarras", b.get("barras"), "linhaDigitavel", b.get("linha")),
				"pix", map("txid", String.valueOf(b.get("id")).replace("-", ""), "pixCopiaECola", ""));
	}

	// ---- Santander: client_credentials (id and secret in the form), X-Application-Key = client id

	static void santander() throws IOException {
		String host = "trust-sandbox.api.santander.com.br";
		route(host, "/auth/oauth/v2/token", ex -> {
			if (!requireCert(ex)) {
				return;
			}
			Map<String, String> f = form(body(ex));
			if (CLIENT_ID.equals(f.get("client_id")) && CLIENT_SECRET.equals(f.get("client_secret")) && "client_credentials".equals(f.get("grant_type"))) {
				reply(ex, 200, newToken(null));
			} else {
				refuse(ex);
			}
		});
		String base = "/collection_bill_management/v2/";
		route(host, base, ex -> {
			if (!requireCert(ex) || !bearer(ex)) {
				return;
			}
			if (!CLIENT_ID.equals(header(ex, "X-Application-Key"))) {
				reply(ex, 401, map("message", "X-Application-Key inválida."));
				return;
			}
			String[] t = tail(ex, base);
			String m = ex.getRequestMethod();
			if (t.length == 3 && "workspaces".equals(t[0]) && "bank_slips".equals(t[2])) {
				Map<String, Object> r = json(body(ex));
				String conv = String.valueOf(r.get("covenantCode"));
				if ("POST".equals(m)) {
					String nn = r.get("bankNumber") != null ? String.valueOf(r.get("bankNumber")) : nextNumber();
					Map<String, Object> b = registrar("santander", conv + "." + nn, map("BANCO", "033", "CONVENIO_NUMERO", conv, "CARTEIRA", "101", "AGENCIA_NUMERO", "1234", "CONTA_CORRENTE_NUMERO", "12345", "BENEFICIARIO_COD_CLIENTE", conv),
							nn, num(r.get("nominalValue")), date(String.valueOf(r.get("dueDate")), "yyyy-MM-dd"));
					b.put("clientNumber", r.get("clientNumber"));
					b.put("workspace", t[1]);
					Map<String, Object> out = new java.util.LinkedHashMap<>(r);
					out.putAll(santanderBill(b));
					reply(ex, 201, out);
					return;
				}
				Map<String, Object> b = find("santander", conv + "." + r.get("bankNumber"));
				if (b == null || !"PATCH".equals(m)) {
					notFound(ex);
					return;
				}
				if ("BAIXAR".equals(r.get("operation"))) {
					b.put("situacao", "BAIXADO");
				}
				// Due date and value change here, but "linha" and "barras" stay as they were. In
				// the FEBRABAN barcode layout, the due-date factor and the value are part of the
				// code, so a real bank's altered boleto carries new codes; only the Banco do
				// Brasil route, through alterar, computes them again.
				if (r.get("dueDate") != null) {
					b.put("vencimento", date(String.valueOf(r.get("dueDate")), "yyyy-MM-dd"));
				}
				if (r.get("nominalValue") != null) {
					b.put("valor", num(r.get("nominalValue")));
				}
				Map<String, Object> out = new java.util.LinkedHashMap<>(r);
				out.putAll(santanderBill(b));
				reply(ex, 200, out);
			} else if (t.length == 2 && "workspaces".equals(t[0]) && "GET".equals(m)) {
				reply(ex, 200, map("id", t[1], "status", "ACTIVE", "type", "BILLING"));
			} else if (t.length == 1 && "bills".equals(t[0]) && "GET".equals(m)) {
				Map<String, String> q = query(ex);
				Map<String, Object> b = find("santander", q.get("beneficiaryCode") + "." + q.get("bankNumber"));
				if (b == null) {
					notFound(ex);
				} else {
					reply(ex, 200, santanderBill(b));
				}
			} else if (t.length == 2 && "bills".equals(t[0]) && "GET".equals(m)) {
				Map<String, Object> b = find("santander", t[1]);
				if (b == null) {
					notFound(ex);
				} else {
					reply(ex, 200, map("settlementData", java.util.List.of(), "writeOffData", "BAIXADO".equals(b.get("situacao"))
							? java.util.List.of(map("writeOffDate", ymd(new Date()), "writeOffCode", "BAIXA")) : java.util.List.of()));
				}
			} else {
				reply(ex, 405, map("message", "Operação não suportada."));
			}
		});
	}

	static Map<String, Object> santanderBill(Map<String, Object> b) {
		return map("bankNumber", b.get("nossoNumero"), "clientNumber", b.get("clientNumber"), "barcode", b.get("barras"), "digitableLine", b.get("linha"),
				"nominalValue", String.format(java.util.Locale.US, "%.2f", b.get("valor")), "dueDate", ymd(b.get("vencimento")), "issueDate", ymd(b.get("emissao")),
				"status", "EM ABERTO".equals(b.get("situacao")) ? "ATIVO" : b.get("situacao"));
	}

	// ---- Sicredi: password grant (username = beneficiary code + cooperative), x-api-key header

	static void sicredi() throws IOException {
		String host = "api-parceiro.sicredi.com.br";
		route(host, "/sb/auth/openapi/token", ex -> {
			Map<String, String> f = form(body(ex));
			boolean ok = API_KEY.equals(header(ex, "x-api-key")) && "COBRANCA".equals(header(ex, "context"))
					&& ("password".equals(f.get("grant_type")) && PASSWORD.equals(f.get("password"))
							|| "refresh_token".equals(f.get("grant_type")) && TOKENS.containsKey(String.valueOf(f.get("refresh_token"))));
			if (!ok) {
				refuse(ex);
				return;
			}
			Map<String, Object> tk = newToken(f.get("scope"));
			Map<String, Object> rt = newToken(null);
			tk.put("refresh_token", rt.get("access_token"));
			tk.put("refresh_expires_in", 3600);
			reply(ex, 200, tk);
		});
		String base = "/sb/cobranca/boleto/v1/boletos";
		route(host, base, ex -> {
			if (!bearer(ex)) {
				return;
			}
			if (!API_KEY.equals(header(ex, "x-api-key"))) {
				reply(ex, 401, map("message", "x-api-key inválida."));
				return;
			}
			String coop = header(ex, "cooperativa"), posto = header(ex, "posto"), benef = header(ex, "codigoBeneficiario");
			Map<String, Object> conta = map("BANCO", "748", "CARTEIRA", "1", "AGENCIA_NUMERO", coop, "CONTA_CORRENTE_NUMERO", posto + benef);
			String[] t = tail(ex, base);
			String m = ex.getRequestMethod();
			if (t.length == 0 && "POST".equals(m)) {
				Map<String, Object> r = json(body(ex));
				String nn = r.get("nossoNumero") != null ? String.valueOf(r.get("nossoNumero")) : null;
				String seq = nn != null ? nn.substring(0, nn.length() - 1) : String.format("26%06d", Long.parseLong(nextNumber()) % 1000000);
				Map<String, Object> b = registrar("sicredi", null, conta, seq, num(r.get("valor")), date(String.valueOf(r.get("dataVencimento")), "yyyy-MM-dd"));
				b.put("seuNumero", r.get("seuNumero"));
				reply(ex, 201, map("txid", "", "qrCode", "", "linhaDigitavel", b.get("linha"), "codigoBarras", b.get("barras"), "cooperativa", coop, "posto", posto, "nossoNumero", b.get("nossoNumero")));
				return;
			}
			Map<String, Object> b = find("sicredi", t.length > 0 ? t[0] : query(ex).get("nossoNumero"));
			if (b == null) {
				notFound(ex);
			} else if (t.length == 0 && "GET".equals(m)) {
				reply(ex, 200, map("linhaDigitavel", b.get("linha"), "codigoBarras", b.get("barras"), "nossoNumero", b.get("nossoNumero"), "seuNumero", b.get("seuNumero"),
						"situacao", "EM ABERTO".equals(b.get("situacao")) ? "EM CARTEIRA" : b.get("situacao"), "dataVencimento", ymd(b.get("vencimento")), "valorNominal", b.get("valor")));
			} else if (t.length == 2 && "PATCH".equals(m) && "data-vencimento".equals(t[1])) {
				// As with Santander, only the stored due date changes, so the barcode and
				// digitable line kept for this boleto still encode the old date.
				b.put("vencimento", date(String.valueOf(json(body(ex)).get("dataVencimento")), "yyyy-MM-dd"));
				reply(ex, 202, map("transactionId", java.util.UUID.randomUUID().toString(), "statusComando", "MOVIMENTO_ENVIADO", "tipoMensagem", "ALTERACAO_VENCIMENTO", "dataMovimento", ymd(new Date())));
			} else if (t.length == 2 && "PATCH".equals(m) && "baixa".equals(t[1])) {
				b.put("situacao", "BAIXADO");
				reply(ex, 202, map("transactionId", java.util.UUID.randomUUID().toString(), "statusComando", "MOVIMENTO_ENVIADO", "tipoMensagem", "PEDIDO_BAIXA", "dataMovimento", ymd(new Date())));
			} else {
				reply(ex, 405, map("message", "Operação não suportada."));
			}
		});
	}

	// ---- Banco do Brasil: client_credentials with Basic; gw-dev-app-key on every call

	static void bb() throws IOException {
		route("oauth.hm.bb.com.br", "/oauth/token", ex -> {
			String[] b = basic(ex);
			Map<String, String> f = form(body(ex));
			if (b == null || !CLIENT_ID.equals(b[0]) || !CLIENT_SECRET.equals(b[1]) || !"client_credentials".equals(f.get("grant_type"))) {
				refuse(ex);
				return;
			}
			reply(ex, 201, newToken(f.get("scope")));
		});
		String p = "/cobrancas/v2/boletos";
		route("api.hm.bb.com.br", p, ex -> {
			if (!bearer(ex)) {
				return;
			}
			if (!API_KEY.equals(query(ex).get("gw-dev-app-key"))) {
				reply(ex, 401, map("erros", java.util.List.of(map("codigo", "4000", "mensagem", "gw-dev-app-key inválida.", "providencia", ""))));
				return;
			}
			String[] t = tail(ex, p);
			String m = ex.getRequestMethod();
			if (t.length == 0 && "POST".equals(m)) {
				Map<String, Object> r = json(body(ex));
				String convenio = String.valueOf(r.get("numeroConvenio"));
				String nn = r.get("numeroTituloCliente") != null ? String.valueOf(r.get("numeroTituloCliente")) : "000" + convenio + String.format("%010d", Long.parseLong(nextNumber()));
				if (!nn.matches("000\\d{17}") || !nn.startsWith("000" + convenio)) {
					reply(ex, 400, map("erros", java.util.List.of(map("codigo", "4874915", "mensagem", "Nosso número inválido: " + nn, "providencia", "000 + convênio (7) + número (10)."))));
					return;
				}
				Date venc = date(String.valueOf(r.get("dataVencimento")), "dd.MM.yyyy");
				Map<String, Object> d = map("BANCO", "001", "CONVENIO_NUMERO", convenio, "CARTEIRA", String.valueOf(r.get("numeroCarteira")),
						"AGENCIA_NUMERO", "1234", "CONTA_CORRENTE_NUMERO", "12345", "NOSSO_NUMERO", nn.substring(10), "VALOR_BOLETO", num(r.get("valorOriginal")), "DATA_VENCIMENTO", venc);
				Map<String, String> c = calcular(d);
				save("bb", nn, map("numero", nn, "convenio", convenio, "valor", num(r.get("valorOriginal")), "vencimento", venc, "linha", c.get("LINHA_DIGITAVEL").replaceAll("\\D", ""), "barras", c.get("CODIGO_BARRAS"), "calc", d));
				reply(ex, 201, map("numero", nn, "numeroCarteira", r.get("numeroCarteira"), "numeroVariacaoCarteira", r.get("numeroVariacaoCarteira"), "codigoCliente", 1,
						"linhaDigitavel", c.get("LINHA_DIGITAVEL").replaceAll("\\D", ""), "codigoBarraNumerico", c.get("CODIGO_BARRAS"), "numeroContratoCobranca", 1,
						"qrCode", map("url", "", "txId", "", "emv", "")));
				return;
			}
			Map<String, Object> b = t.length > 0 ? find("bb", t[0]) : null;
			if (b == null) {
				reply(ex, 404, map("erros", java.util.List.of(map("codigo", "4678420", "mensagem", "Boleto não encontrado.", "providencia", ""))));
				return;
			}
			Map<String, Object> r = "GET".equals(m) ? null : json(body(ex));
			String conv = "GET".equals(m) ? query(ex).get("numeroConvenio") : String.valueOf(r.get("numeroConvenio"));
			if (!b.get("convenio").equals(conv)) {
				reply(ex, 400, map("erros", java.util.List.of(map("codigo", "4874914", "mensagem", "Convênio não confere: " + conv, "providencia", ""))));
			} else if ("GET".equals(m)) {
				reply(ex, 200, map("numeroTituloCliente", b.get("numero"), "codigoLinhaDigitavel", b.get("linha"), "textoCodigoBarrasTituloCobranca", b.get("barras"),
						"codigoEstadoTituloCobranca", "BAIXADO".equals(b.get("situacao")) ? 7 : 1, "dataVencimentoTituloCobranca", fmt((Date) b.get("vencimento"), "dd.MM.yyyy"),
						"valorOriginalTituloCobranca", b.get("valor"), "dataRegistroTituloCobranca", fmt(new Date(), "dd.MM.yyyy")));
			} else if (t.length > 1 && "baixar".equals(t[1]) && "POST".equals(m)) {
				b.put("situacao", "BAIXADO");
				reply(ex, 200, map("numeroContratoCobranca", "1", "dataBaixa", fmt(new Date(), "dd.MM.yyyy"), "horarioBaixa", fmt(new Date(), "HH:mm:ss")));
			} else if (t.length == 1 && "PATCH".equals(m)) {
				// each change comes with its indicator "S" and its own object
				boolean data = "S".equals(r.get("indicadorNovaDataVencimento")), valor = "S".equals(r.get("indicadorNovoValorNominal"));
				if (!data && !valor) {
					reply(ex, 400, map("erros", java.util.List.of(map("codigo", "4874916", "mensagem", "Nenhuma alteração informada.", "providencia", "Informe um indicador de alteração."))));
					return;
				}
				alterar(b, data ? date(String.valueOf(sub(r, "alteracaoData").get("novaDataVencimento")), "dd.MM.yyyy") : null, valor ? num(sub(r, "alteracaoValor").get("novoValorNominal")) : null);
				reply(ex, 200, map("numeroContratoCobranca", "1", "dataAtualizacao", fmt(new Date(), "dd.MM.yyyy"), "horarioAtualizacao", fmt(new Date(), "HH:mm:ss")));
			} else {
				reply(ex, 405, map("message", "Método não suportado."));
			}
		});
	}

	// ---- Sicoob sandbox: v3 with the fixed sandbox token; v1 with the OAuth
	// authorization code (authorize → code → token with Basic TOKEN_BASIC, refresh_token)

	/** The sandbox's fixed bearer token (Sicoob hands it out on its developer portal). */
	public static final String SICOOB_SANDBOX_TOKEN = "standin-sandbox-token";
	static final Map<String, String> CODES = new java.util.concurrent.ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	static void sicoob() throws IOException {
		String host = "sandbox.sicoob.com.br";
		route(host, "/oauth2/authorize", ex -> {
			Map<String, String> q = query(ex);
			if (!CLIENT_ID.equals(q.get("client_id"))) {
				refuse(ex);
				return;
			}
			// A code is issued and the client is redirected at once, with no login or consent
			// step. Under OAuth 2.0, an authorization endpoint authenticates the resource owner
			// before it issues a code.
			String code = java.util.UUID.randomUUID().toString();
			CODES.put(code, q.get("redirect_uri"));
			ex.getResponseHeaders().set("Location", q.get("redirect_uri") + (q.get("redirect_uri").contains("?") ? "&" : "?") + "code=" + code);
			LoopbackHttps.reply(ex, 302, null, null);
		});
		route(host, "/token", ex -> {
			Map<String, String> f = form(body(ex));
			String[] b = basic(ex);
			boolean ok = b != null && CLIENT_ID.equals(b[0]) && CLIENT_SECRET.equals(b[1]);
			if (ok && "authorization_code".equals(f.get("grant_type"))) {
				String uri = CODES.remove(String.valueOf(f.get("code")));
				ok = uri != null && uri.equals(f.get("redirect_uri"));
			} else if (ok) {
				ok = "refresh_token".equals(f.get("grant_type")) && TOKENS.containsKey(String.valueOf(f.get("refresh_token")));
			}
			if (!ok) {
				reply(ex, 401, map("error", "invalid_grant"));
				return;
			}
			Map<String, Object> tk = newToken(null);
			tk.put("refresh_token", newToken(null).get("access_token"));
			reply(ex, 200, tk);
		});
		Route api = ex -> {
			boolean v3 = ex.getRequestURI().getPath().startsWith("/sicoob/sandbox/");
			if (v3 && !("Bearer " + SICOOB_SANDBOX_TOKEN).equals(header(ex, "Authorization"))) {
				reply(ex, 401, map("mensagens", java.util.List.of(map("mensagem", "Token de acesso inválido.", "codigo", "401"))));
				return;
			}
			if (!v3 && !bearer(ex)) {
				return;
			}
			String path = ex.getRequestURI().getPath().replaceFirst("^/sicoob/sandbox", "");
			String[] t = path.replaceAll("^/+|/+$", "").split("/");
			String m = ex.getRequestMethod();
			String raw = body(ex);
			Object in = raw.isEmpty() ? null : raw.trim().startsWith("[") ? br.com.dorrenex.api.utils.JsonUtils.jsonToObject(raw) : json(raw);
			Map<String, Object> r = in instanceof java.util.List ? (Map<String, Object>) ((java.util.List<?>) in).get(0) : (Map<String, Object>) in;
			Map<String, String> q = query(ex);
			if ("POST".equals(m) && path.matches("/cobranca-bancaria/v\\d/boletos/?")) {
				String cliente = String.valueOf(r.get(r.containsKey("numeroCliente") ? "numeroCliente" : "numeroContrato"));
				String nn = r.get("nossoNumero") != null ? String.valueOf(r.get("nossoNumero")) : nextNumber();
				Map<String, Object> b = registrar("sicoob", null, map("BANCO", "756", "AGENCIA_NUMERO", "4321", "CARTEIRA", "1", "CARTEIRA_MODALIDADE", "01",
						"CARTEIRA_CONVENIO", cliente.substring(0, cliente.length() - 1), "CARTEIRA_CONVENIO_DV", cliente.substring(cliente.length() - 1),
						"CONTA_CORRENTE_NUMERO", String.valueOf(r.get("numeroContaCorrente"))), nn, num(r.get("valor")),
						date(String.valueOf(r.get("dataVencimento")).substring(0, 10), "yyyy-MM-dd"));
				b.put("seuNumero", r.get("seuNumero"));
				b.put("cliente", cliente);
				b.put("seq", nn);
				save("sicoob", String.valueOf(Long.parseLong(nn)), b);
				Map<String, Object> out = sicoobBoleto(b);
				reply(ex, 200, map("resultado", in instanceof java.util.List ? java.util.List.of(map("status", map("codigo", 200, "mensagem", "Created"), "boleto", out)) : out));
				return;
			}
			String nn = q.get("nossoNumero") != null ? q.get("nossoNumero") : r != null && r.get("nossoNumero") != null ? String.valueOf(r.get("nossoNumero")) : t.length > 3 ? t[3] : null;
			Map<String, Object> b = nn == null ? null : find("sicoob", String.valueOf(Long.parseLong(nn)));
			if (b == null) {
				reply(ex, 404, map("mensagens", java.util.List.of(map("mensagem", "Boleto não encontrado.", "codigo", "404"))));
			} else if (path.contains("/boletos") && q.containsKey("nossoNumero") && ("GET".equals(m) || "POST".equals(m) && path.equals("/cobranca-bancaria/boletos"))) {
				reply(ex, 200, map("resultado", sicoobBoleto(b)));
			} else if (path.endsWith("/baixar") || path.endsWith("/baixa")) {
				b.put("situacao", "Baixado");
				sicoobOk(ex, in);
			} else if ("PATCH".equals(m)) {
				Map<String, Object> pv = r.containsKey("prorrogacaoVencimento") ? sub(r, "prorrogacaoVencimento") : r;
				if (pv.get("dataVencimento") != null) {
					// Due date and value are updated without calcular, so sicoobBoleto keeps
					// returning the codes computed at registration.
					b.put("vencimento", date(String.valueOf(pv.get("dataVencimento")).substring(0, 10), "yyyy-MM-dd"));
				}
				if (r.get("valor") != null) {
					b.put("valor", num(r.get("valor")));
				}
				sicoobOk(ex, in);
			} else {
				reply(ex, 405, map("mensagens", java.util.List.of(map("mensagem", "Operação não suportada.", "codigo", "405"))));
			}
		};
		route(host, "/sicoob/sandbox/cobranca-bancaria", api);
		route(host, "/cobranca-bancaria", api);
		route(host, "/boletos", api);
	}

	static void sicoobOk(HttpExchange ex, Object in) throws IOException {
		if (in instanceof java.util.List) {
			reply(ex, 207, map("resultado", java.util.List.of(map("status", map("codigo", 200, "mensagem", "OK")))));
		} else {
			LoopbackHttps.reply(ex, 204, null, null);
		}
	}

	static Map<String, Object> sicoobBoleto(Map<String, Object> b) {
		return map("numeroCliente", b.get("cliente"), "nossoNumero", Long.parseLong(String.valueOf(b.get("seq"))), "seuNumero", b.get("seuNumero"),
				"codigoBarras", b.get("barras"), "linhaDigitavel", b.get("linha"), "valor", b.get("valor"), "dataVencimento", ymd(b.get("vencimento")) + "T00:00:00-03:00",
				"situacaoBoleto", "EM ABERTO".equals(b.get("situacao")) ? "Em Aberto" : b.get("situacao"));
	}

	// ---- Cresol: password grant at Keycloak (client id/secret as the client sends them: headers)

	static void cresol() throws IOException {
		route("auth-dev.governarti.com.br", "/auth/realms/cresol/protocol/openid-connect/token", ex -> {
			Map<String, String> f = form(body(ex));
			String id = header(ex, "client_id") != null ? header(ex, "client_id") : f.get("client_id");
			if ("password".equals(f.get("grant_type")) && USER.equals(f.get("username")) && PASSWORD.equals(f.get("password")) && CLIENT_ID.equals(id)) {
				Map<String, Object> tk = newToken(f.get("scope"));
				tk.put("refresh_token", newToken(null).get("access_token"));
				tk.put("refresh_expires_in", 3600);
				reply(ex, 200, tk);
			} else {
				reply(ex, 401, map("error", "invalid_grant", "error_description", "Invalid user credentials"));
			}
		});
		route("api-dev.governarti.com.br", "/titulos", ex -> {
			if (!bearer(ex)) {
				return;
			}
			String[] t = tail(ex, "/titulos");
			String m = ex.getRequestMethod();
			if (t.length == 0 && "POST".equals(m)) {
				Map<String, Object> r = json(body(ex));
				if (!String.valueOf(r.get("pagadorCep")).matches("\\d{8}")) {
					reply(ex, 400, map("status", 400, "message", "pagadorCep inválido: " + r.get("pagadorCep") + " (8 dígitos)."));
					return;
				}
				String nn = r.get("nossoNumero") != null ? String.valueOf(r.get("nossoNumero")) : nextNumber();
				Map<String, Object> b = registrar("cresol", null, map("BANCO", "133", "AGENCIA_NUMERO", "3045", "AGENCIA_DV", "1", "CONTA_CORRENTE_DV", "2", "CARTEIRA", "09", "CONVENIO_NUMERO", "1234567",
						"CONTA_CORRENTE_NUMERO", "1234567"), nn, num(r.get("valorNominal")), date(String.valueOf(r.get("dtVencimento")).substring(0, 10), "yyyy-MM-dd"));
				String id = nextNumber();
				b.put("seuNumero", r.get("numeroDocumento"));
				save("cresol", id, b);
				reply(ex, 201, cresolTitulo(id, b));
				return;
			}
			Map<String, Object> b = find("cresol", t.length > 0 ? t[0] : null);
			if (b == null) {
				reply(ex, 404, map("status", 404, "message", "Título não encontrado."));
			} else if (t.length == 1 && "GET".equals(m)) {
				reply(ex, 200, cresolTitulo(t[0], b));
			} else if (t.length == 1 && "PUT".equals(m)) {
				// Only the due date is replaced; the codes from registration are returned
				// unchanged by cresolTitulo.
				b.put("vencimento", date(String.valueOf(json(body(ex)).get("dtVencimento")).substring(0, 10), "yyyy-MM-dd"));
				reply(ex, 200, cresolTitulo(t[0], b));
			} else if (t.length == 3 && "baixar".equals(t[2]) && ("PATCH".equals(m) || "POST".equals(m))) {
				b.put("situacao", "BAIXADO");
				reply(ex, 200, cresolTitulo(t[0], b));
			} else {
				reply(ex, 405, map("status", 405, "message", "Operação não suportada."));
			}
		});
	}

	static Map<String, Object> cresolTitulo(String id, Map<String, Object> b) {
		return map("id", Long.parseLong(id), "nossoNumero", b.get("nossoNumero"), "numeroDocumento", b.get("seuNumero"), "codigoBarras", b.get("barras"),
				"linhaDigitavel", b.get("linha"), "valorNominal", b.get("valor"), "dtVencimento", ymd(b.get("vencimento")), "situacao", b.get("situacao"));
	}

	// ---- Itaú v1 (itau-chave, token with Basic, register only) and v2 sandbox (token by JSON at
	// /api/jwt, the token in x-sandbox-token, x-itau-apikey = client id)

	static final String ITAU_V2 = "/sandboxapi/itau-ep9-gtw-cash-management-ext-v2/v2/boletos";

	@SuppressWarnings("unchecked")
	static void itau() throws IOException {
		route("oauth.itau.com.br", "/identity/connect/token", ex -> {
			String[] b = basic(ex);
			if (b != null && CLIENT_ID.equals(b[0]) && CLIENT_SECRET.equals(b[1]) && "client_credentials".equals(form(body(ex)).get("grant_type"))) {
				reply(ex, 200, newToken("readonly"));
			} else {
				reply(ex, 401, map("error", "invalid_client"));
			}
		});
		route("gerador-boletos.itau.com.br", "/router-gateway-app/public/codigo_barras/registro", ex -> {
			// This route looks only at whether the token was ever issued. The v2 route also
			// compares the expiry with the clock, and under OAuth 2.0 bearer use an expired token
			// is refused.
			Long exp = TOKENS.get(String.valueOf(header(ex, "access_token")));
			if (exp == null || !API_KEY.equals(header(ex, "itau-chave"))) {
				reply(ex, 401, map("codigo", "401", "mensagem", "Acesso não autorizado."));
				return;
			}
			Map<String, Object> r = json(body(ex));
			Map<String, Object> ben = sub(r, "beneficiario");
			String nn = String.valueOf(r.get("nosso_numero"));
			Map<String, Object> b = registrar("itau", null, map("BANCO", "341", "CARTEIRA", String.valueOf(r.get("tipo_carteira_titulo")),
					"AGENCIA_NUMERO", ben.get("agencia_beneficiario"), "CONTA_CORRENTE_NUMERO", String.valueOf(ben.get("conta_beneficiario")).substring(2),
					"CONTA_CORRENTE_DV", ben.get("digito_verificador_conta_beneficiario")), nn, Long.parseLong(String.valueOf(r.get("valor_cobrado"))) / 100d,
					date(String.valueOf(r.get("data_vencimento")), "yyyy-MM-dd"));
			reply(ex, 200, map("beneficiario", ben, "nosso_numero", nn, "digito_verificador_nosso_numero", String.valueOf(b.get("nossoNumero")).substring(nn.length()),
					"codigo_barras", b.get("barras"), "numero_linha_digitavel", b.get("linha"), "data_processamento", ymd(new Date())));
		});
		String dev = "devportal.itau.com.br";
		route(dev, "/api/jwt", ex -> {
			Map<String, Object> r = json(body(ex));
			if (CLIENT_ID.equals(r.get("client_id")) && CLIENT_SECRET.equals(r.get("client_secret"))) {
				reply(ex, 200, newToken(null));
			} else {
				reply(ex, 401, map("error", "invalid_client", "message", "Credenciais inválidas."));
			}
		});
		route(dev, ITAU_V2, ex -> {
			Long exp = TOKENS.get(String.valueOf(header(ex, "x-sandbox-token")));
			if (exp == null || exp < System.currentTimeMillis()) {
				reply(ex, 401, map("codigo", "401", "mensagem", "x-sandbox-token inválido ou expirado."));
				return;
			}
			if (!CLIENT_ID.equals(header(ex, "x-itau-apikey"))) {
				reply(ex, 401, map("mensagem", "x-itau-apikey inválida."));
				return;
			}
			String[] t = tail(ex, ITAU_V2);
			String m = ex.getRequestMethod();
			if (t.length == 0 && "POST".equals(m)) {
				Map<String, Object> data = sub(json(body(ex)), "data");
				String benef = String.valueOf(sub(data, "beneficiario").get("id_beneficiario"));
				Map<String, Object> dado = sub(data, "dado_boleto");
				Map<String, Object> ind = sub(dado, "dados_individuais_boleto");
				String cart = String.valueOf(dado.get("codigo_carteira"));
				String nn = String.valueOf(ind.get("numero_nosso_numero"));
				String v = String.valueOf(ind.get("valor_titulo"));
				String id = benef + String.format("%3s", cart).replace(' ', '0') + String.format("%16s", nn).replace(' ', '0');
				Map<String, Object> b = registrar("itau2", id, map("BANCO", "341", "CARTEIRA", cart, "AGENCIA_NUMERO", benef.substring(0, 4),
						"CONTA_CORRENTE_NUMERO", benef.substring(6, 11), "CONTA_CORRENTE_DV", benef.substring(11)), nn,
						v.contains(".") ? num(v) : Long.parseLong(v) / 100d, date(String.valueOf(ind.get("data_vencimento")), "yyyy-MM-dd"));
				b.put("benef", benef);
				b.put("carteira", cart);
				b.put("nn", nn);
				b.put("seuNumero", ind.get("texto_seu_numero"));
				reply(ex, 200, map("data", itauV2(b)));
			} else if (t.length == 0 && "GET".equals(m)) {
				Map<String, String> q = query(ex);
				java.util.List<Object> found = new java.util.ArrayList<>();
				for (Map<String, Object> b : BOLETOS.values()) {
					if (q.get("id_beneficiario").equals(b.get("benef")) && (q.get("nosso_numero") == null || q.get("nosso_numero").equals(b.get("nn")))) {
						found.add(itauV2(b));
					}
				}
				reply(ex, 200, map("data", found));
			} else if (t.length == 2 && "PATCH".equals(m)) {
				Map<String, Object> b = find("itau2", t[0]);
				Map<String, Object> r = json(body(ex));
				if (b == null) {
					reply(ex, 404, map("codigo", "404", "mensagem", "Boleto não encontrado."));
				} else if ("baixa".equals(t[1])) {
					b.put("situacao", "BAIXADO");
					LoopbackHttps.reply(ex, 204, null, null);
				} else if ("data_vencimento".equals(t[1]) && r.get("data_vencimento") != null) {
					b.put("vencimento", date(String.valueOf(r.get("data_vencimento")), "yyyy-MM-dd"));
					LoopbackHttps.reply(ex, 204, null, null);
				} else if ("valor_nominal".equals(t[1]) && r.get("valor_nominal") != null) {
					b.put("valor", Long.parseLong(String.valueOf(r.get("valor_nominal"))) / 100d);
					LoopbackHttps.reply(ex, 204, null, null);
				} else {
					reply(ex, 400, map("codigo", "400", "mensagem", "Campo obrigatório não informado: " + t[1]));
				}
			} else {
				reply(ex, 405, map("codigo", "405", "mensagem", "Operação não suportada."));
			}
		});
	}

	static Map<String, Object> itauV2(Map<String, Object> b) {
		return map("id_boleto", b.get("id"), "etapa_processo_boleto", "efetivacao", "beneficiario", map("id_beneficiario", b.get("benef")),
				"dado_boleto", map("codigo_carteira", b.get("carteira"), "dados_individuais_boleto", java.util.List.of(map("id_boleto_individual", b.get("id"),
						"numero_nosso_numero", b.get("nn"), "codigo_barras", b.get("barras"), "numero_linha_digitavel", b.get("linha"), "texto_seu_numero", b.get("seuNumero"),
						"data_vencimento", ymd(b.get("vencimento")), "valor_titulo", String.format(java.util.Locale.US, "%.2f", b.get("valor")),
						"situacao_geral_boleto", "EM ABERTO".equals(b.get("situacao")) ? "Em Aberto" : "Baixada"))));
	}
}
