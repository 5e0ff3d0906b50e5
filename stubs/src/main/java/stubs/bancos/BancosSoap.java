/*
 * Answers the boleto endpoints of four banks on loopback. Each handler first checks the credential
 * that bank's API asks for: a SHA-256 authentication hash, a CMS-signed JSON body, a JWT assertion
 * with RS256 request signatures over mTLS, or a password grant followed by a bearer token. It then
 * registers the boleto through BancosRest.registrar, or finds it in BankStandin's in-memory map,
 * and replies in that bank's envelope. Unlike the real services, the Caixa and both Bradesco
 * checks accept only the one beneficiary given by CAIXA_BENEFICIARIO and BENEFICIARIO_CNPJ. Only
 * the fixed BankStandin credentials pass, and every boleto is lost when the JVM stops.
 */
package stubs.bancos;

/*
 * STAND-IN: Caixa's SOAP (SIBAR) boleto services, Bradesco's PKCS#7-signed JSON
 * registration and Bradesco's "híbrido" API (JWT-bearer token, RS256-signed requests), and Safra
 * (password grant). See BankStandin. Bradesco híbrido checks the JWT and request signatures with
 * the key of the client certificate presented over mTLS.
 */

import static stubs.bancos.BankStandin.*;


import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.w3c.dom.Document;

import stubs.https.LoopbackHttps;

class BancosSoap {

	/** The beneficiaries the stand-in banks know: code / CNPJ. */
	static final String CAIXA_BENEFICIARIO = "1234567";
	static final String BENEFICIARIO_CNPJ = "12345678000195";

	static void start() throws IOException {
		caixa();
		bradesco();
		bradescoHibrido();
		safra();
	}

	static String money(Object o) {
		return String.format(java.util.Locale.US, "%.2f", o);
	}

	/** "8.50", "8,50" or "850" (cents) → 8.5. */
	static double valor(Object o) {
		String s = String.valueOf(o).trim();
		return s.contains(".") || s.contains(",") ? num(s) : Long.parseLong(s) / 100d;
	}

	// ---- Caixa (SIBAR): AUTENTICACAO = Base64(SHA-256(beneficiary + NN(17) + due ddMMyyyy +
	// value(15) + CNPJ(14))), checked against the beneficiary the bank knows

	static void caixa() throws IOException {
		String host = "barramento.caixa.gov.br";
		Route r = ex -> {
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body(ex).getBytes(StandardCharsets.UTF_8)));
			String op = text(d, "OPERACAO");
			String benef = text(d, "CODIGO_BENEFICIARIO");
			String nn = text(d, "NOSSO_NUMERO");
			String venc = text(d, "DATA_VENCIMENTO");
			String valor = "INCLUI_BOLETO".equals(op) || "ALTERA_BOLETO".equals(op) ? text(d, "VALOR") : "0";
			String nn17 = String.format("%17s", nn).replace(' ', '0');
			String dmy = venc == null || venc.isEmpty() ? "00000000" : fmt(date(venc, "yyyy-MM-dd"), "ddMMyyyy");
			String v15 = String.format("%15s", String.format(java.util.Locale.US, "%.2f", num(valor)).replace(".", "")).replace(' ', '0');
			String auth = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
					.digest((benef + nn17 + dmy + v15 + BENEFICIARIO_CNPJ).getBytes(StandardCharsets.ISO_8859_1)));
			StringBuilder dados = new StringBuilder();
			if (!CAIXA_BENEFICIARIO.equals(benef) || !auth.equals(text(d, "AUTENTICACAO"))) {
				dados.append("<CONTROLE_NEGOCIAL><COD_RETORNO>X5</COD_RETORNO><MENSAGEM>(X5) AUTENTICACAO INVALIDA</MENSAGEM></CONTROLE_NEGOCIAL>");
			} else if ("INCLUI_BOLETO".equals(op)) {
				Map<String, Object> b = BancosRest.registrar("caixa", nn17, map("BANCO", "104", "CARTEIRA", "1", "CARTEIRA_TIPO", "SIGCB", "AGENCIA_NUMERO", text(d, "UNIDADE"),
						"BENEFICIARIO_CODIGO", benef, "CARTEIRA_CONVENIO", benef.substring(0, 6), "CARTEIRA_CONVENIO_DV", benef.substring(6)), nn, num(valor), date(venc, "yyyy-MM-dd"));
				dados.append("<INCLUI_BOLETO>\n<CODIGO_BARRAS>").append(b.get("barras")).append("</CODIGO_BARRAS>\n<LINHA_DIGITAVEL>").append(b.get("linha"))
						.append("</LINHA_DIGITAVEL>\n<NOSSO_NUMERO>").append(nn17).append("</NOSSO_NUMERO>\n<URL>https://").append(host).append("/boleto/").append(nn17)
						.append("</URL>\n</INCLUI_BOLETO>");
			} else {
				Map<String, Object> b = find("caixa", nn17);
				if (b == null) {
					dados.append("<CONTROLE_NEGOCIAL><COD_RETORNO>X1</COD_RETORNO><MENSAGEM>(X1) TITULO NAO ENCONTRADO</MENSAGEM></CONTROLE_NEGOCIAL>");
				} else {
					if ("BAIXA_BOLETO".equals(op)) {
						b.put("situacao", "BAIXADO");
					} else if ("ALTERA_BOLETO".equals(op)) {
						b.put("vencimento", date(venc, "yyyy-MM-dd"));
						b.put("valor", num(valor));
					}
					dados.append("<").append(op).append(">\n<NOSSO_NUMERO>").append(nn17).append("</NOSSO_NUMERO>\n<CODIGO_BARRAS>").append(b.get("barras"))
							.append("</CODIGO_BARRAS>\n<LINHA_DIGITAVEL>").append(b.get("linha")).append("</LINHA_DIGITAVEL>\n<DATA_VENCIMENTO>")
							.append(fmt((Date) b.get("vencimento"), "yyyy-MM-dd")).append("</DATA_VENCIMENTO>\n<VALOR>").append(money(b.get("valor")))
							.append("</VALOR>\n<SITUACAO>").append(b.get("situacao")).append("</SITUACAO>\n</").append(op).append(">");
				}
			}
			LoopbackHttps.reply(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soapenv:Body><SERVICO_SAIDA><HEADER><OPERACAO>" + op + "</OPERACAO></HEADER><DADOS>" + dados + "</DADOS></SERVICO_SAIDA></soapenv:Body></soapenv:Envelope>");
		};
		route(host, "/sibar/ManutencaoCobrancaBancaria/Boleto/Externo", r);
		route(host, "/sibar/ConsultaCobrancaBancaria/Boleto", r);
	}

	static String text(Document d, String tag) {
		org.w3c.dom.NodeList l = d.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	// ---- Bradesco registration: the JSON comes signed (CMS/PKCS#7, Base64) by the beneficiary's
	// certificate; the signature must verify and the certificate must be the beneficiary's (CNPJ)

	static void bradesco() throws IOException {
		route("cobranca.bradesconetempresa.b.br", "/ibpjregistrotitulows/registrotitulohomologacao", ex -> {
			Map<String, Object> ret;
			try {
				CMSSignedData cms = new CMSSignedData(Base64.getMimeDecoder().decode(body(ex).trim()));
				SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
				X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
				if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
					throw new Exception("Assinatura inválida.");
				}
				Map<String, Object> r = json(new String((byte[]) cms.getSignedContent().getContent(), StandardCharsets.UTF_8));
				String cnpj = "" + r.get("nuCPFCNPJ") + r.get("filialCPFCNPJ") + r.get("ctrlCPFCNPJ");
				if (!BENEFICIARIO_CNPJ.equals(cnpj) || !cert.getSubject().toString().contains(cnpj)) {
					ret = map("cdErro", "1", "msgErro", "Certificado nao pertence ao beneficiario " + cnpj);
				} else {
					String neg = String.valueOf(r.get("nuNegociacao"));
					String nn = String.valueOf(r.get("nuTitulo"));
					Map<String, Object> b = BancosRest.registrar("bradesco", null, map("BANCO", "237", "CARTEIRA", r.get("idProduto"), "AGENCIA_NUMERO", neg.substring(0, 4),
							"CONTA_CORRENTE_NUMERO", neg.substring(11)), nn, valor(r.get("vlNominalTitulo")), date(String.valueOf(r.get("dtVencimentoTitulo")), "dd.MM.yyyy"));
					ret = map("cdErro", "0", "msgErro", "", "idProduto", r.get("idProduto"), "nuNegociacao", neg, "nuTituloGerado", b.get("nossoNumero"),
							"linhaDigitavel", b.get("linha"), "vlNominalTitulo", r.get("vlNominalTitulo"), "dtVencimentoTitulo", r.get("dtVencimentoTitulo"));
				}
			} catch (Exception e) {
				ret = map("cdErro", "99", "msgErro", "Mensagem assinada invalida: " + e.getMessage());
			}
			String json = br.com.dorrenex.api.utils.JsonUtils.toJson(ret).replace("&", "&amp;").replace("<", "&lt;");
			LoopbackHttps.reply(ex, 200, "text/xml; charset=UTF-8", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<ns2:registrarTituloResponse xmlns:ns2=\"http://ws.registrotitulo.ibpj.web.bradesco.com.br/\"><return>" + json
					+ "</return></ns2:registrarTituloResponse></soap:Body></soap:Envelope>");
		});
	}

	// ---- Bradesco híbrido: JWT-bearer assertion (RS256, sub = client id, aud = token URL) and
	// X-Brad-Signature (RS256 over method, path, query, body, token, nonce, timestamp, algorithm)

	/** RS256 signature check with the key of the client certificate presented over mTLS. */
	static boolean rs256(com.sun.net.httpserver.HttpExchange ex, String text, String sig) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(clientCert(ex).getPublicKey());
		s.update(text.getBytes(StandardCharsets.UTF_8));
		String b64 = sig.replace('-', '+').replace('_', '/');
		return s.verify(Base64.getDecoder().decode(b64 + "===".substring(0, (4 - b64.length() % 4) % 4)));
	}

	static void bradescoHibrido() throws IOException {
		String host = "proxy.api.prebanco.com.br";
		route(host, "/auth/server/v1.1/token", ex -> {
			if (!requireCert(ex)) {
				return;
			}
			Map<String, String> f = form(body(ex));
			String[] jwt = String.valueOf(f.get("assertion")).split("\\.");
			boolean ok = "urn:ietf:params:oauth:grant-type:jwt-bearer".equals(f.get("grant_type")) && jwt.length == 3;
			if (ok) {
				Map<String, Object> claims = json(new String(Base64.getMimeDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
				ok = CLIENT_ID.equals(claims.get("sub")) && clientCert(ex).getSubjectX500Principal().getName().contains(BENEFICIARIO_CNPJ) && ("https://" + host + "/auth/server/v1.1/token").equals(claims.get("aud"))
						&& num(claims.get("exp")) * 1000 > System.currentTimeMillis() && rs256(ex, jwt[0] + "." + jwt[1], jwt[2]);
			}
			if (ok) {
				reply(ex, 200, newToken(null));
			} else {
				reply(ex, 401, map("code", "401", "message", "Assertion invalida."));
			}
		});
		Route api = ex -> {
			String path = ex.getRequestURI().getPath();
			String body = body(ex);
			String a = header(ex, "Authorization");
			String token = a != null && a.startsWith("Bearer ") ? a.substring(7) : "";
			String query = ex.getRequestURI().getRawQuery();
			String text = ex.getRequestMethod() + "\n" + path + "\n" + (query == null ? "" : query) + "\n" + body + "\n" + token + "\n" + header(ex, "X-Brad-Nonce") + "\n"
					+ header(ex, "X-Brad-Timestamp") + "\n" + header(ex, "X-Brad-Algorithm");
			if (!requireCert(ex) || !bearer(ex)) {
				return;
			}
			if (header(ex, "X-Brad-Signature") == null || !rs256(ex, text, header(ex, "X-Brad-Signature"))) {
				reply(ex, 401, map("codigo", "401", "mensagem", "X-Brad-Signature invalida."));
				return;
			}
			if (body.isEmpty()) {
				reply(ex, 400, map("codigo", "400", "mensagem", "Corpo da requisicao ausente."));
				return;
			}
			Map<String, Object> r = json(body);
			if (path.endsWith("/gerarBoleto")) {
				String neg = String.valueOf(r.get("cnegocCobr"));
				String nn = r.get("ctitloCobrCdent") != null && !"0".equals(String.valueOf(r.get("ctitloCobrCdent"))) ? String.valueOf(r.get("ctitloCobrCdent")) : nextNumber();
				Map<String, Object> b = BancosRest.registrar("bradescoh", null, map("BANCO", "237", "CARTEIRA", r.get("cidtfdProdCobr"), "AGENCIA_NUMERO", neg.substring(0, 4),
						"CONTA_CORRENTE_NUMERO", neg.substring(neg.length() - 7)), nn, valor(r.get("vnmnalTitloCobr")), date(String.valueOf(r.get("dvctoTitloCobr")), "dd.MM.yyyy"));
				b.put("seq", nn);
				save("bradescoh", nn, b);
				reply(ex, 200, map("ctitloCobrCdent", nn, "linhaDig10", b.get("linha"), "codigoBarras", b.get("barras"), "iconcPgtoSpi", "", "wqrcdPdraoMercd", ""));
				return;
			}
			Map<String, Object> b = find("bradescoh", String.valueOf(r.get(r.containsKey("nossoNumero") ? "nossoNumero" : "ctitloCobrCdent")));
			if (b == null) {
				reply(ex, 404, map("codigo", "404", "mensagem", "Titulo nao encontrado."));
			} else if (path.endsWith("/baixar")) {
				b.put("situacao", "BAIXADO");
				reply(ex, 200, map("idProduto", r.get("produto"), "nossoNumero", b.get("seq"), "status", "BAIXADO"));
			} else if (path.endsWith("/alterar") || path.endsWith("/alteraBoletoConsulta")) {
				if (r.get("dvctoTitloCobr") == null && r.get("vnmnalTitloCobr") == null) {
					reply(ex, 400, map("codigo", "400", "mensagem", "Nenhuma alteracao informada."));
					return;
				}
				BancosRest.alterar(b, r.get("dvctoTitloCobr") == null ? null : date(String.valueOf(r.get("dvctoTitloCobr")), "dd.MM.yyyy"),
						r.get("vnmnalTitloCobr") == null ? null : valor(r.get("vnmnalTitloCobr")));
				reply(ex, 200, map("ctitloCobrCdent", b.get("seq"), "linhaDig10", b.get("linha"), "codigoBarras", b.get("barras"), "iconcPgtoSpi", "", "wqrcdPdraoMercd", ""));
			} else if (path.endsWith("/consultar")) {
				reply(ex, 200, map("idProduto", r.get("idProduto"), "nossoNumero", b.get("seq"), "codBarras", b.get("barras"), "linhaDigitavel", b.get("linha"),
						"codStatus", "EM ABERTO".equals(b.get("situacao")) ? "01" : "57", "valorTitulo", b.get("valor"), "base64", ""));
			} else {
				reply(ex, 400, map("codigo", "400", "mensagem", "Operacao nao suportada."));
			}
		};
		route(host, "/boleto-hibrido", api);
		route(host, "/boleto", api);
	}

	// ---- Safra: password grant (client id, user, password in the form); register and query

	static void safra() throws IOException {
		String host = "api-hml.safranegocios.com.br";
		route(host, "/gateway/v1/oauth2/token", ex -> {
			Map<String, String> f = form(body(ex));
			if ("password".equals(f.get("grant_type")) && CLIENT_ID.equals(f.get("client_id")) && USER.equals(f.get("username")) && PASSWORD.equals(f.get("password"))) {
				reply(ex, 200, newToken(null));
			} else {
				reply(ex, 401, map("code", "401", "message", "Usuario ou senha invalidos."));
			}
		});
		route(host, "/gateway/cobrancas/v1/boletos", ex -> {
			if (!bearer(ex)) {
				return;
			}
			if ("POST".equals(ex.getRequestMethod())) {
				Map<String, Object> r = json(body(ex));
				Map<String, Object> doc = sub(r, "documento");
				String ag = String.valueOf(r.get("agencia")), conta = String.valueOf(r.get("conta")), nn = String.valueOf(doc.get("numero"));
				Map<String, Object> b = BancosRest.registrar("safra", ag + "/" + conta + "/" + nn, map("BANCO", "422", "CARTEIRA", "2", "AGENCIA_NUMERO", ag,
						"CONTA_CORRENTE_NUMERO", conta.substring(0, conta.length() - 1), "CONTA_CORRENTE_DV", conta.substring(conta.length() - 1),
						"BENEFICIARIO_COD_CLIENTE", doc.get("numeroCliente")), nn, num(doc.get("valor")),
						date(String.valueOf(doc.get("dataVencimento")).substring(0, 10), "yyyy-MM-dd"));
				b.put("numeroCliente", doc.get("numeroCliente"));
				b.put("nn", nn);
				reply(ex, 200, map("data", safraDoc(b)));
				return;
			}
			Map<String, String> q = query(ex);
			Map<String, Object> b = find("safra", q.get("agencia") + "/" + q.get("conta") + "/" + q.get("numero"));
			if (b == null) {
				reply(ex, 404, map("code", "404", "message", "Boleto nao encontrado."));
			} else {
				reply(ex, 200, map("data", safraDoc(b)));
			}
		});
	}

	static Map<String, Object> safraDoc(Map<String, Object> b) {
		return map("numero", b.get("nn"), "numeroCliente", b.get("numeroCliente"), "codigoBarras", b.get("barras"), "linhaDigitavel", b.get("linha"),
				"valor", b.get("valor"), "dataVencimento", fmt((Date) b.get("vencimento"), "yyyy-MM-dd"), "situacao", b.get("situacao"));
	}
}
