/*
 * Takes SOAP requests on the listed host names, digs the inner message out of the envelope, checks
 * any XML signature in it, and builds the reply as a string from the request and from in-memory
 * maps of lotes, notes and files. All replies go through the synchronized answer method, so the
 * maps and the counter change one request at a time. Everything kept lasts only while the JVM
 * runs, and a restart forgets every protocol and note issued.
 */
package stubs.nfse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

import stubs.https.LoopbackHttps;

/**
 * STAND-IN for the municipal NFS-e web services, not an outside server: SOAP over HTTPS on
 * loopback (stubs.https.LoopbackHttps) for the host names of the municipalities XML and the
 * hard-coded ones (stubs/https/hosts). It answers the ABRASF messages (EnviarLoteRps, GerarNfse,
 * ConsultarSituacaoLoteRps, ConsultarLoteRps, ConsultarNfseRps, CancelarNfse), in ABRASF 1/2 and
 * GINFES v3 envelopes, and Barueri's file exchange (NFeLoteEnviarArquivo, NFeLoteStatusArquivo,
 * NFeLoteListarArquivos, NFeLoteBaixarArquivo). Replies are computed from the request: each lote
 * gets a protocol, each RPS an NFS-e number and verification code, kept in memory for the queries
 * and the cancellation; a signature present in a message is checked. Start: main (runs until
 * killed) or start() in-process.
 */
public class MunicipalWS {

	public static final String[] HOSTS = { "nfse-abrasf2.example", "nfse-portovelho.example", "nfse-ginfes.example",
			"homologacao.ginfes.com.br", "testeeiss.barueri.sp.gov.br" };
	static final String NS = "http://www.abrasf.org.br/nfse.xsd";

	/**
	 * A single counter feeds lote protocols, note numbers and file protocols alike, so numbers are
	 * not consecutive per kind. From 1000, a first GerarNfse with one RPS gets protocol 1001PRT
	 * and note 1002.
	 */
	private static final AtomicLong seq = new AtomicLong(1000);
	/** protocol → lote (number, its notes, received at) */
	private static final Map<String, Lote> lotes = new LinkedHashMap<>();
	/** "numero/serie/tipo" of the RPS → its note */
	private static final Map<String, Nota> porRps = new LinkedHashMap<>();
	/** NFS-e number → its note */
	private static final Map<String, Nota> porNumero = new LinkedHashMap<>();
	/** Barueri: file name → file, protocol → file name */
	private static final Map<String, Arquivo> arquivos = new LinkedHashMap<>();

	static class Nota {
		String numero, codigo, rpsNumero, rpsSerie, rpsTipo, emissao, cancelamento;
		String declaracao;
	}

	static class Lote {
		String numeroLote, protocolo, recebimento, erro;
		List<Nota> notas = new ArrayList<>();
	}

	static class Arquivo {
		String nome, protocolo, data, conteudo, retorno;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("NFS-e stand-in listening on https://{" + String.join(",", HOSTS) + "}:443");
		Thread.currentThread().join();
	}

	public static void start() throws Exception {
		for (String h : HOSTS) {
			LoopbackHttps.handle(h, "/", MunicipalWS::handle);
		}
	}

	static void handle(HttpExchange ex) throws java.io.IOException {
		String req;
		try (InputStream in = ex.getRequestBody()) {
			req = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try {
			String reply = answer(req);
			String ct = req.contains("http://www.w3.org/2003/05/soap-envelope") ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8";
			LoopbackHttps.reply(ex, 200, ct, reply);
		} catch (Exception e) {
			LoopbackHttps.reply(ex, 500, "text/xml; charset=utf-8", envelope(req, "Fault", "<faultcode>Server</faultcode><faultstring>" + esc(String.valueOf(e)) + "</faultstring>", false));
		}
	}

	/** The SOAP reply for one request envelope. */
	static synchronized String answer(String req) throws Exception {
		Document env = parse(req);
		Element body = first(env.getDocumentElement(), "Body");
		if (body == null) throw new IllegalArgumentException("no SOAP Body");
		Element op = firstElement(body);
		Element msg = payload(body);
		if (msg == null) throw new IllegalArgumentException("no message in " + op.getLocalName());
		String root = msg.getLocalName();
		String out;
		if (root.startsWith("NFeLote")) {
			out = barueri(root, msg);
		} else {
			String sig = checkSignatures(msg);
			out = sig != null ? erro(resposta(root), "E500", "Assinatura inválida: " + sig) : abrasf(root, msg);
		}
		String opName = op.getLocalName();
		boolean ginfes = req.contains("ginfes.com.br") && !root.startsWith("NFeLote");
		return envelope(req, opName + "Response", "<" + (root.startsWith("NFeLote") ? opName + "Result" : ginfes ? "return" : "outputXML") + ">" + esc(out) + "</" + (root.startsWith("NFeLote") ? opName + "Result" : ginfes ? "return" : "outputXML") + ">", true);
	}

	private static String resposta(String root) {
		return root.replace("Envio", "Resposta");
	}

	private static String abrasf(String root, Element msg) throws Exception {
		switch (root) {
			case "EnviarLoteRpsEnvio":
			case "EnviarLoteRpsSincronoEnvio":
			case "GerarNfseEnvio": {
				Lote lote = new Lote();
				Element lr = first(msg, "LoteRps");
				lote.numeroLote = lr == null ? "0" : text(lr, "NumeroLote");
				lote.protocolo = String.valueOf(seq.incrementAndGet()) + "PRT";
				lote.recebimento = agora();
				List<Element> rpss = all(msg, "InfDeclaracaoPrestacaoServico");
				if (rpss.isEmpty()) rpss = all(msg, "InfRps");
				if (rpss.isEmpty()) lote.erro = "Nenhum RPS no lote";
				for (Element inf : rpss) {
					Element id = first(inf, "IdentificacaoRps");
					String key = text(id, "Numero") + "/" + text(id, "Serie") + "/" + text(id, "Tipo");
					if (porRps.containsKey(key)) {
						lote.erro = "RPS " + key + " já convertido em NFS-e " + porRps.get(key).numero;
						break;
					}
				}
				if (lote.erro == null) for (Element inf : rpss) {
					Element id = first(inf, "IdentificacaoRps");
					Nota n = new Nota();
					n.numero = String.valueOf(seq.incrementAndGet());
					n.codigo = Integer.toHexString((n.numero + text(id, "Numero")).hashCode()).toUpperCase();
					n.rpsNumero = text(id, "Numero");
					n.rpsSerie = text(id, "Serie");
					n.rpsTipo = text(id, "Tipo");
					n.emissao = agora();
					n.declaracao = xml(inf).replaceFirst("^<\\?xml[^>]*\\?>", "");
					lote.notas.add(n);
					porRps.put(n.rpsNumero + "/" + n.rpsSerie + "/" + n.rpsTipo, n);
					porNumero.put(n.numero, n);
				}
				lotes.put(lote.protocolo, lote);
				// Notes are issued here while the request is handled, even for EnviarLoteRps,
				// which answers only with the protocol; a situation query sent right after it
				// already reports 4.
				if (root.startsWith("GerarNfse") || root.contains("Sincrono")) {
					if (lote.erro != null) return erro(resposta(root), "E10", lote.erro);
					return "<" + resposta(root) + " xmlns=\"" + NS + "\"><NumeroLote>" + lote.numeroLote + "</NumeroLote><DataRecebimento>" + lote.recebimento
							+ "</DataRecebimento><Protocolo>" + lote.protocolo + "</Protocolo>" + listaNfse(lote.notas) + "</" + resposta(root) + ">";
				}
				return "<EnviarLoteRpsResposta xmlns=\"" + NS + "\"><NumeroLote>" + lote.numeroLote + "</NumeroLote><DataRecebimento>" + lote.recebimento
						+ "</DataRecebimento><Protocolo>" + lote.protocolo + "</Protocolo></EnviarLoteRpsResposta>";
			}
			case "ConsultarSituacaoLoteRpsEnvio": {
				Lote l = lotes.get(text(msg, "Protocolo"));
				if (l == null) return erro(resposta(root), "E86", "Número do protocolo de recebimento do lote inexistente na base de dados");
				return "<ConsultarSituacaoLoteRpsResposta xmlns=\"" + NS + "\"><NumeroLote>" + l.numeroLote + "</NumeroLote><Situacao>" + (l.erro == null ? 4 : 3)
						+ "</Situacao></ConsultarSituacaoLoteRpsResposta>";
			}
			case "ConsultarLoteRpsEnvio": {
				Lote l = lotes.get(text(msg, "Protocolo"));
				if (l == null) return erro(resposta(root), "E86", "Número do protocolo de recebimento do lote inexistente na base de dados");
				if (l.erro != null) return erro(resposta(root), "E10", l.erro);
				return "<ConsultarLoteRpsResposta xmlns=\"" + NS + "\"><Situacao>4</Situacao>" + listaNfse(l.notas) + "</ConsultarLoteRpsResposta>";
			}
			case "ConsultarNfseRpsEnvio":
			case "ConsultarNfsePorRpsEnvio": {
				Element id = first(msg, "IdentificacaoRps");
				Nota n = porRps.get(text(id, "Numero") + "/" + text(id, "Serie") + "/" + text(id, "Tipo"));
				if (n == null) return erro(resposta(root), "E92", "RPS não encontrado");
				return "<" + resposta(root) + " xmlns=\"" + NS + "\">" + compNfse(n) + "</" + resposta(root) + ">";
			}
			case "CancelarNfseEnvio": {
				Element idn = first(msg, "IdentificacaoNfse");
				// GINFES (servico_cancelar_nfse_envio) names the note by NumeroNfse and is answered with Sucesso/DataHora
				Nota n = porNumero.get(idn != null ? text(idn, "Numero") : text(msg, "NumeroNfse"));
				if (n == null) return erro(resposta(root), "E79", "NFS-e não encontrada");
				if (n.cancelamento != null) return erro(resposta(root), "E68", "NFS-e já cancelada");
				n.cancelamento = agora();
				if (idn == null) return "<CancelarNfseResposta xmlns=\"http://www.ginfes.com.br/servico_cancelar_nfse_resposta\"><Sucesso>true</Sucesso><DataHora>" + n.cancelamento
						+ "</DataHora></CancelarNfseResposta>";
				return "<CancelarNfseResposta xmlns=\"" + NS + "\"><RetCancelamento><NfseCancelamento><Confirmacao><Pedido><InfPedidoCancelamento><IdentificacaoNfse><Numero>" + n.numero
						+ "</Numero></IdentificacaoNfse><CodigoCancelamento>" + esc(text(msg, "CodigoCancelamento")) + "</CodigoCancelamento></InfPedidoCancelamento></Pedido><DataHora>" + n.cancelamento
						+ "</DataHora></Confirmacao></NfseCancelamento></RetCancelamento></CancelarNfseResposta>";
			}
		}
		return erro(resposta(root), "E999", "Mensagem não suportada: " + root);
	}

	private static String listaNfse(List<Nota> notas) {
		StringBuilder sb = new StringBuilder("<ListaNfse>");
		for (Nota n : notas) sb.append(compNfse(n));
		return sb.append("</ListaNfse>").toString();
	}

	private static String compNfse(Nota n) {
		// Every note is written as versao 2.02 whatever layout the request used, and
		// DeclaracaoPrestacaoServico holds the RPS element exactly as received, an InfRps
		// included.
		String s = "<CompNfse><Nfse versao=\"2.02\"><InfNfse Id=\"NFSe" + n.numero + "\"><Numero>" + n.numero + "</Numero><CodigoVerificacao>" + n.codigo
				+ "</CodigoVerificacao><DataEmissao>" + n.emissao + "</DataEmissao><DeclaracaoPrestacaoServico>" + n.declaracao
				+ "</DeclaracaoPrestacaoServico></InfNfse></Nfse>";
		if (n.cancelamento != null) s += "<NfseCancelamento><Confirmacao><DataHora>" + n.cancelamento + "</DataHora></Confirmacao></NfseCancelamento>";
		return s + "</CompNfse>";
	}

	private static String erro(String raiz, String codigo, String mensagem) {
		return "<" + raiz + " xmlns=\"" + NS + "\"><ListaMensagemRetorno><MensagemRetorno><Codigo>" + codigo + "</Codigo><Mensagem>" + esc(mensagem)
				+ "</Mensagem><Correcao>Verifique os dados enviados</Correcao></MensagemRetorno></ListaMensagemRetorno></" + raiz + ">";
	}

	/** Barueri file exchange: files kept by name; the return file lists each RPS line received. */
	private static String barueri(String root, Element msg) {
		String ns = "http://www.barueri.sp.gov.br/nfe";
		switch (root) {
			case "NFeLoteEnviarArquivo": {
				String conteudo = new String(Base64.getMimeDecoder().decode(text(msg, "ArquivoRPSBase64")), StandardCharsets.UTF_8);
				String[] linhas = conteudo.split("\r?\n");
				if (conteudo.trim().isEmpty()) return "<NFeLoteEnviarArquivoResposta xmlns=\"" + ns + "\"><Sucesso>false</Sucesso><Mensagem>Arquivo vazio</Mensagem></NFeLoteEnviarArquivoResposta>";
				Arquivo a = new Arquivo();
				a.nome = text(msg, "NomeArquivoRPS");
				a.protocolo = String.valueOf(seq.incrementAndGet());
				a.data = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				a.conteudo = conteudo;
				StringBuilder ret = new StringBuilder();
				for (int i = 0; i < linhas.length; i++) ret.append(i + 1).append(";").append(seq.incrementAndGet()).append(";").append(linhas[i].length()).append("\n");
				a.retorno = ret.toString();
				// With ApenasValidaArq set to true the file is answered as accepted but is not
				// kept, so its protocol later reads as nonexistent.
				if (!"true".equals(text(msg, "ApenasValidaArq"))) arquivos.put(a.protocolo, a);
				return "<NFeLoteEnviarArquivoResposta xmlns=\"" + ns + "\"><Sucesso>true</Sucesso><ProtocoloRemessa>" + a.protocolo + "</ProtocoloRemessa><QuantidadeLinhas>" + linhas.length
						+ "</QuantidadeLinhas></NFeLoteEnviarArquivoResposta>";
			}
			case "NFeLoteStatusArquivo": {
				Arquivo a = arquivos.get(text(msg, "ProtocoloRemessa"));
				// A kept file reads as Processado from the moment it is received.
				return "<NFeLoteStatusArquivoResposta xmlns=\"" + ns + "\">" + (a == null ? "<Sucesso>false</Sucesso><Mensagem>Protocolo inexistente</Mensagem>"
						: "<Sucesso>true</Sucesso><SituacaoArq>Processado</SituacaoArq><NomeArqRetorno>" + esc(retorno(a)) + "</NomeArqRetorno>") + "</NFeLoteStatusArquivoResposta>";
			}
			case "NFeLoteListarArquivos": {
				StringBuilder sb = new StringBuilder("<NFeLoteListarArquivosResposta xmlns=\"" + ns + "\"><Sucesso>true</Sucesso><ListaArquivos>");
				for (Arquivo a : arquivos.values()) {
					if (a.data.equals(text(msg, "DataEnvioArq")))
						sb.append("<Arquivo><NomeArqRetorno>").append(esc(retorno(a))).append("</NomeArqRetorno><ProtocoloRemessa>").append(a.protocolo).append("</ProtocoloRemessa></Arquivo>");
				}
				return sb.append("</ListaArquivos></NFeLoteListarArquivosResposta>").toString();
			}
			case "NFeLoteBaixarArquivo": {
				for (Arquivo a : arquivos.values()) {
					if (retorno(a).equals(text(msg, "NomeArqRetorno")))
						return "<NFeLoteBaixarArquivoResposta xmlns=\"" + ns + "\"><Sucesso>true</Sucesso><ArquivoBase64>"
								+ Base64.getEncoder().encodeToString(a.retorno.getBytes(StandardCharsets.UTF_8)) + "</ArquivoBase64></NFeLoteBaixarArquivoResposta>";
				}
				return "<NFeLoteBaixarArquivoResposta xmlns=\"" + ns + "\"><Sucesso>false</Sucesso><Mensagem>Arquivo inexistente</Mensagem></NFeLoteBaixarArquivoResposta>";
			}
		}
		return "<Erro>Mensagem não suportada: " + root + "</Erro>";
	}

	private static String retorno(Arquivo a) {
		return "RET_" + a.protocolo + "_" + a.nome;
	}

	/** Every ds:Signature in the message must validate with the key of its own certificate. */
	private static String checkSignatures(Element msg) throws Exception {
		NodeList sigs = msg.getOwnerDocument().getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		for (int i = 0; i < sigs.getLength(); i++) {
			markIds(msg.getOwnerDocument().getDocumentElement());
			// Only the certificate inside each signature's KeyInfo supplies the key, and whether
			// that certificate is valid or from a trusted issuer is not looked at. With no
			// certificate the selector yields a null key, validate throws, and handle answers with
			// a SOAP fault.
			DOMValidateContext ctx = new DOMValidateContext(new javax.xml.crypto.KeySelector() {
				@Override
				public javax.xml.crypto.KeySelectorResult select(javax.xml.crypto.dsig.keyinfo.KeyInfo ki, Purpose p, javax.xml.crypto.AlgorithmMethod m, javax.xml.crypto.XMLCryptoContext c) {
					for (Object o : ki.getContent()) {
						if (o instanceof javax.xml.crypto.dsig.keyinfo.X509Data) {
							for (Object x : ((javax.xml.crypto.dsig.keyinfo.X509Data) o).getContent()) {
								if (x instanceof java.security.cert.X509Certificate) return () -> ((java.security.cert.X509Certificate) x).getPublicKey();
							}
						}
					}
					return () -> null;
				}
			}, sigs.item(i));
			ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // the municipal layouts sign with RSA-SHA1
			XMLSignature s = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
			if (!s.validate(ctx)) return "referência ou valor da assinatura " + (i + 1) + " não confere";
		}
		return null;
	}

	private static void markIds(Element e) {
		for (String a : new String[] { "Id", "id", "ID" }) {
			if (e.hasAttribute(a)) e.setIdAttribute(a, true);
		}
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) markIds((Element) c);
		}
	}

	/** The message: an element of the body named *Envio, or one whose text is XML (escaped or CDATA). */
	private static Element payload(Element e) throws Exception {
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (!(c instanceof Element)) continue;
			Element ce = (Element) c;
			if (ce.getLocalName().endsWith("Envio") && hasElementChildren(ce)) return ce;
			if (!hasElementChildren(ce)) {
				String t = ce.getTextContent().trim();
				if (t.startsWith("<")) {
					Element p = parse(t).getDocumentElement();
					// A parsed text whose root is cabecalho is passed over, so the search goes on
					// to the element that holds the data.
					if (!"cabecalho".equals(p.getLocalName())) return p;
				}
			}
			Element r = payload(ce);
			if (r != null) return r;
		}
		return null;
	}

	private static boolean hasElementChildren(Element e) {
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element) return true;
		return false;
	}

	private static String envelope(String req, String name, String content, boolean ok) {
		boolean soap12 = req.contains("http://www.w3.org/2003/05/soap-envelope");
		String ns = soap12 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ns + "\"><soap:Body>" + (ok ? "<" + name + " xmlns=\"http://nfse.stand-in\">" : "<soap:Fault>") + content
				+ (ok ? "</" + name + ">" : "</soap:Fault>") + "</soap:Body></soap:Envelope>";
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static String xml(Node n) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(n), new StreamResult(sw));
		return sw.toString();
	}

	private static Element firstElement(Element e) {
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element) return (Element) c;
		return null;
	}

	private static Element first(Element e, String localName) {
		List<Element> l = all(e, localName);
		return l.isEmpty() ? null : l.get(0);
	}

	private static List<Element> all(Element e, String localName) {
		List<Element> out = new ArrayList<>();
		if (e == null) return out;
		NodeList nl = e.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nl.getLength(); i++) out.add((Element) nl.item(i));
		return out;
	}

	private static String text(Element e, String localName) {
		Element c = first(e, localName);
		return c == null ? "" : c.getTextContent().trim();
	}

	private static String agora() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
