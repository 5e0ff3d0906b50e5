/*
 * STAND-IN: replaces the national NFS-e REST APIs of restricted production, SEFIN
 * (sefin.producaorestrita.nfse.gov.br/SefinNacional) and ADN (adn.producaorestrita.nfse.gov.br),
 * which can't be reached from here. Mutual TLS on loopback (stubs/https/hosts, 127.0.0.7:443): a
 * client certificate is required. It answers the calls nfsenacional.NFSeConector makes: POST
 * /nfse checks the DPS signature and issues an NFS-e with an access key, keeps it (memory), and
 * serves it back (GET /nfse/{key}, GET/HEAD /dps/{id}); events (POST/GET /nfse/{key}/eventos,
 * cancellation marks the note); ADN: /danfse/{key} (a PDF drawn with PDFBox), /contribuintes/DFe/{nsu
 * or key} (documents of the client certificate's CPF/CNPJ) and /parametrizacao/... from a small
 * table of test municipalities.
 * Run alone: java @java.args @stubs/https/https.args -cp CP stubs.nfsenacional.NFSeNacionalStandin
 */
package stubs.nfsenacional;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.https.LoopbackHttps;

public class NFSeNacionalStandin {

	public static final String SEFIN = "sefin.producaorestrita.nfse.gov.br";
	public static final String ADN = "adn.producaorestrita.nfse.gov.br";
	static final String NS = "http://www.sped.fazenda.gov.br/nfse";

	/** Test municipalities: IBGE code, name, national emitter adherent, ISS rates by service code (digits). */
	static final Object[][] MUNICIPIOS = {
			{ "3550308", "São Paulo", true, new String[][] { { "010101", "2.00" }, { "010701", "2.90" }, { "170101", "5.00" } } },
			{ "3304557", "Rio de Janeiro", false, new String[][] { { "010101", "5.00" } } } };

	static class Nota {
		String chave, idDps, xml, cnpjEmit, docToma;
		Date dhProc;
		boolean cancelada;
		List<String[]> eventos = new ArrayList<>(); // {tpEvento, nSeq, xml}
	}

	static class Dfe {
		long nsu;
		String chave, xml, tipo;
		Date dh;
		List<String> docs = new ArrayList<>();
	}

	/**
	 * Notes, DPS ids, documents and note numbering live only in these collections; after a restart
	 * numbering starts again at 1 and the NSU at 1.
	 */
	static final Map<String, Nota> notas = new LinkedHashMap<>();
	static final Map<String, String> dpsChave = new LinkedHashMap<>();
	static final List<Dfe> dfes = new ArrayList<>();
	static final Map<String, Long> numeracao = new LinkedHashMap<>();
	static long nsu = 0;
	static final Random random = new Random();
	static final Gson gson = new GsonBuilder().serializeNulls().create();

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("NFS-e nacional stand-in: https://" + SEFIN + "/SefinNacional, https://" + ADN + " (mutual TLS)");
		Thread.currentThread().join();
	}

	public static synchronized void start() throws IOException {
		LoopbackHttps.wantClientAuth(SEFIN, 443);
		LoopbackHttps.handle(SEFIN, "/SefinNacional/", ex -> serve(ex, true));
		LoopbackHttps.handle(ADN, "/", ex -> serve(ex, false));
	}

	static void serve(HttpExchange ex, boolean sefin) throws IOException {
		try {
			String cn = clientName(ex);
			// The CPF/CNPJ is the digits after the last colon of the certificate CN. A CN without
			// a colon gives an empty document, so issuance then fails with E1235.
			String doc = cn == null ? null : cn.contains(":") ? cn.substring(cn.lastIndexOf(':') + 1).replaceAll("\\D", "") : "";
			if (doc == null) {
				json(ex, 403, erro("E403", "Certificado digital do cliente não apresentado."));
				return;
			}
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getQuery();
			String[] p = path.replaceFirst("^/SefinNacional", "").replaceFirst("^/", "").split("/");
			String m = ex.getRequestMethod();
			synchronized (NFSeNacionalStandin.class) {
				if (sefin && p[0].equals("nfse") && p.length == 1 && m.equals("POST")) {
					postNfse(ex, doc, cn.replaceFirst(":[^:]*$", ""));
				} else if (sefin && p[0].equals("nfse") && p.length == 2 && m.equals("GET")) {
					Nota n = notas.get(p[1]);
					if (n == null)
						json(ex, 404, erro("E404", "NFS-e não encontrada: " + p[1]));
					else
						json(ex, 200, map("tipoAmbiente", 2, "versaoAplicativo", "standin", "dataHoraProcessamento", iso(n.dhProc),
								"chaveAcesso", n.chave, "nfseXmlGZipB64", gzip(n.xml)));
				} else if (sefin && p[0].equals("nfse") && p.length >= 3 && p[2].equals("eventos")) {
					if (m.equals("POST"))
						postEvento(ex, p[1]);
					else
						getEventos(ex, p);
				} else if (sefin && p[0].equals("dps") && p.length == 2) {
					String chave = dpsChave.get(p[1].startsWith("DPS") ? p[1] : "DPS" + p[1]);
					if (m.equals("HEAD"))
						LoopbackHttps.reply(ex, chave == null ? 404 : 200, null, null);
					else if (chave == null)
						json(ex, 404, erro("E404", "DPS não localizada: " + p[1]));
					else
						json(ex, 200, map("tipoAmbiente", 2, "idDps", p[1], "chaveAcesso", chave));
				} else if (!sefin && p[0].equals("danfse") && p.length == 2 && m.equals("GET")) {
					Nota n = notas.get(p[1]);
					if (n == null)
						json(ex, 404, erro("E404", "NFS-e não encontrada: " + p[1]));
					else
						pdf(ex, n);
				} else if (!sefin && p[0].equals("contribuintes") && p.length == 3 && p[1].equals("DFe")) {
					// A query holding lote=false anywhere selects that one NSU; any other query,
					// or none, returns the documents after that NSU.
					getDfe(ex, doc, p[2], query == null || !query.contains("lote=false"));
				} else if (!sefin && p[0].equals("parametrizacao") && p.length >= 3) {
					parametrizacao(ex, p);
				} else {
					json(ex, 404, erro("E404", "Recurso inexistente: " + m + " " + path));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			json(ex, 400, erro("E999", String.valueOf(e.getMessage())));
		}
	}

	/** CN of the client certificate ("NAME:CPF/CNPJ" in ICP-Brasil), or null without one. */
	static String clientName(HttpExchange ex) {
		try {
			X509Certificate c = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
			return c.getSubjectX500Principal().getName().replaceFirst("^.*CN=([^,]*).*$", "$1");
		} catch (Exception e) {
			return null;
		}
	}

	static void postNfse(HttpExchange ex, String docCliente, String nomeCliente) throws Exception {
		JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		Document dps = parse(gunzip(body.get("dpsXmlGZipB64").getAsString()));
		String falha = checkSignature(dps, "infDPS");
		if (falha != null) {
			json(ex, 400, erros("E0714", "Assinatura da DPS inválida: " + falha));
			return;
		}
		Element inf = (Element) dps.getElementsByTagNameNS(NS, "infDPS").item(0);
		String id = inf.getAttribute("Id");
		if (dpsChave.containsKey(id)) {
			json(ex, 400, erros("E0014", "DPS já utilizada para a NFS-e " + dpsChave.get(id)));
			return;
		}
		Element prest = child(inf, "prest");
		String cnpj = text(prest, "CNPJ"), cpf = text(prest, "CPF");
		String docEmit = cnpj != null ? cnpj : cpf;
		String cLocEmi = text(inf, "cLocEmi");
		String cLocIncid = text(inf, "cLocPrestacao") != null ? text(inf, "cLocPrestacao") : cLocEmi;
		Object[] mun = municipio(cLocEmi);
		if (docEmit == null || text(inf, "cTribNac") == null || text(inf, "vServ") == null) {
			json(ex, 400, erros("E0004", "DPS incompleta: prestador, cTribNac e vServ são obrigatórios."));
			return;
		}
		if (mun == null || !(Boolean) mun[2]) {
			json(ex, 400, erros("E0037", "Município emissor " + cLocEmi + " não aderente ao emissor nacional."));
			return;
		}
		if (!docEmit.equals(docCliente)) {
			json(ex, 400, erros("E1235", "O certificado (" + docCliente + ") não é do prestador da DPS (" + docEmit + ")."));
			return;
		}
		double vServ = Double.parseDouble(text(inf, "vServ"));
		double desc = text(inf, "vDescIncond") == null ? 0 : Double.parseDouble(text(inf, "vDescIncond"));
		String pAliqDps = text(inf, "pAliq");
		// Without pAliq in the DPS the rate comes from the two-municipality table for the
		// municipality of incidence. An unknown municipality or service gives a rate of 0 and an
		// ISS of 0, not an error. For example, vServ 1000.00 at 2.00 gives round(2000)/100 = 20.00
		// of ISS, and vLiq 980.00 when tpRetISSQN is 2 or 3.
		String aliq = pAliqDps != null ? pAliqDps : aliquota(municipio(cLocIncid), text(inf, "cTribNac"));
		double pAliq = aliq == null ? 0 : Double.parseDouble(aliq);
		double vBC = vServ - desc, vIss = Math.round(vBC * pAliq) / 100.0;
		boolean retido = "2".equals(text(inf, "tpRetISSQN")) || "3".equals(text(inf, "tpRetISSQN"));
		double vLiq = vServ - desc - (retido ? vIss : 0);

		Date agora = new Date();
		// Note numbers count per emitter municipality, starting at 1, while the municipal part of
		// the key is the municipality of incidence.
		long nNFSe = numeracao.merge(cLocEmi, 1L, Long::sum);
		// The key has 50 digits only when the municipal code has 7 digits, because pad never
		// shortens anything. getDfe treats only 50-character arguments as keys.
		String base = cLocIncid + "2" + (cnpj != null ? "2" : "1") + pad(docEmit, 14) + pad(String.valueOf(nNFSe), 13)
				+ new SimpleDateFormat("yyMM").format(agora) + pad(String.valueOf(random.nextInt(1000000000)), 9);
		String chave = base + dv11(base);

		Document nfse = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = nfse.createElementNS(NS, "NFSe");
		root.setAttribute("versao", dps.getDocumentElement().getAttribute("versao"));
		nfse.appendChild(root);
		Element infN = add(root, "infNFSe", null);
		infN.setAttribute("Id", "NFS" + chave);
		add(infN, "xLocEmi", (String) mun[1]);
		Object[] munPrest = municipio(cLocIncid);
		add(infN, "xLocPrestacao", munPrest == null ? cLocIncid : (String) munPrest[1]);
		add(infN, "nNFSe", String.valueOf(nNFSe));
		add(infN, "cLocIncid", cLocIncid);
		add(infN, "verAplic", "standin");
		add(infN, "ambGer", "2");
		add(infN, "tpEmis", "1");
		add(infN, "procEmi", "1");
		add(infN, "cStat", "100");
		add(infN, "dhProc", iso(agora));
		// This predicts the NSU that addDfe assigns next; it holds only because both run under the
		// same class lock.
		add(infN, "nDFSe", String.valueOf(nsu + 1));
		Element emit = add(infN, "emit", null);
		add(emit, cnpj != null ? "CNPJ" : "CPF", docEmit);
		if (text(prest, "IM") != null)
			add(emit, "IM", text(prest, "IM"));
		add(emit, "xNome", text(prest, "xNome") != null ? text(prest, "xNome") : nomeCliente);
		Element ender = add(emit, "enderNac", null);
		for (String t : new String[] { "xLgr", "nro", "xBairro", "cMun", "CEP" })
			if (text(prest, t) != null)
				add(ender, t, text(prest, t));
		for (String t : new String[] { "fone", "email" })
			if (text(prest, t) != null)
				add(emit, t, text(prest, t));
		Element val = add(infN, "valores", null);
		add(val, "vBC", fmt(vBC));
		add(val, "pAliqAplic", fmt(pAliq));
		add(val, "vISSQN", fmt(vIss));
		add(val, "vLiq", fmt(vLiq));
		// The signed DPS is copied whole into infNFSe, and the NFS-e built here carries no
		// signature of its own.
		infN.appendChild(nfse.importNode(dps.getDocumentElement(), true));
		String xml = toXml(nfse);

		Nota n = new Nota();
		n.chave = chave;
		n.idDps = id;
		n.xml = xml;
		n.dhProc = agora;
		n.cnpjEmit = docEmit;
		Element toma = child(inf, "toma");
		n.docToma = toma == null ? null : (text(toma, "CNPJ") != null ? text(toma, "CNPJ") : text(toma, "CPF"));
		notas.put(chave, n);
		dpsChave.put(id, chave);
		addDfe(chave, xml, "NFSE", n);
		json(ex, 201, map("tipoAmbiente", 2, "versaoAplicativo", "standin", "dataHoraProcessamento", iso(agora), "idDps", id,
				"chaveAcesso", chave, "nfseXmlGZipB64", gzip(xml), "alertas", null));
	}

	static void postEvento(HttpExchange ex, String chave) throws Exception {
		Nota n = notas.get(chave);
		if (n == null) {
			json(ex, 404, erro("E404", "NFS-e não encontrada: " + chave));
			return;
		}
		JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		Document ped = parse(gunzip(body.get("pedidoRegistroEventoXmlGZipB64").getAsString()));
		String falha = checkSignature(ped, "infPedReg");
		if (falha != null) {
			json(ex, 400, erros("E0714", "Assinatura do pedido de evento inválida: " + falha));
			return;
		}
		Element inf = (Element) ped.getElementsByTagNameNS(NS, "infPedReg").item(0);
		if (!chave.equals(text(inf, "chNFSe"))) {
			json(ex, 400, erros("E0840", "A chave do evento difere da chave informada no recurso."));
			return;
		}
		String tpEvento = null;
		for (org.w3c.dom.Node c = inf.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getLocalName() != null && c.getLocalName().matches("e\\d{6}"))
				tpEvento = c.getLocalName().substring(1);
		if (tpEvento == null) {
			json(ex, 400, erros("E0842", "Tipo de evento não informado."));
			return;
		}
		if (n.cancelada && tpEvento.startsWith("1011")) {
			json(ex, 400, erros("E0840", "NFS-e já cancelada."));
			return;
		}
		if (tpEvento.equals("101101") && (text(inf, "cMotivo") == null || text(inf, "xMotivo") == null)) {
			json(ex, 400, erros("E0843", "Cancelamento sem código e descrição do motivo."));
			return;
		}
		int seq = 1;
		for (String[] e : n.eventos)
			if (e[0].equals(tpEvento))
				seq++;
		Document evt = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = evt.createElementNS(NS, "evento");
		root.setAttribute("versao", "1.00");
		evt.appendChild(root);
		Element infE = add(root, "infEvento", null);
		infE.setAttribute("Id", "EVT" + chave + tpEvento + pad(String.valueOf(seq), 3));
		add(infE, "verAplic", "standin");
		add(infE, "ambGer", "2");
		add(infE, "nSeqEvento", String.valueOf(seq));
		add(infE, "dhProc", iso(new Date()));
		add(infE, "nDFe", String.valueOf(nsu + 1));
		infE.appendChild(evt.importNode(ped.getDocumentElement(), true));
		String xml = toXml(evt);
		n.eventos.add(new String[] { tpEvento, String.valueOf(seq), xml });
		if (tpEvento.equals("101101"))
			n.cancelada = true;
		addDfe(chave, xml, "EVENTO", n);
		json(ex, 201, map("tipoAmbiente", 2, "versaoAplicativo", "standin", "dataHoraProcessamento", iso(new Date()),
				"pedidoRegistroEventoXmlGZipB64", gzip(xml)));
	}

	static void getEventos(HttpExchange ex, String[] p) throws Exception {
		Nota n = notas.get(p[1]);
		if (n == null) {
			json(ex, 404, erro("E404", "NFS-e não encontrada: " + p[1]));
			return;
		}
		List<Object> lista = new ArrayList<>();
		for (String[] e : n.eventos)
			if ((p.length < 4 || e[0].equals(p[3])) && (p.length < 5 || Integer.parseInt(e[1]) == Integer.parseInt(p[4])))
				lista.add(map("chaveAcesso", n.chave, "tipoEvento", e[0], "numeroPedidoRegistroEvento", Integer.parseInt(e[1]),
						"arquivoXml", gzip(e[2])));
		if (lista.isEmpty())
			json(ex, 404, erro("E404", "Nenhum evento localizado."));
		else
			json(ex, 200, map("tipoAmbiente", 2, "eventos", lista));
	}

	static void addDfe(String chave, String xml, String tipo, Nota n) {
		Dfe d = new Dfe();
		d.nsu = ++nsu;
		d.chave = chave;
		d.xml = xml;
		d.tipo = tipo;
		d.dh = new Date();
		d.docs.add(n.cnpjEmit);
		if (n.docToma != null)
			d.docs.add(n.docToma);
		dfes.add(d);
	}

	/** An access key (50 digits) gives that note's documents; a number the documents after that NSU (lote) or that NSU. */
	static void getDfe(HttpExchange ex, String doc, String arg, boolean lote) throws Exception {
		List<Object> lista = new ArrayList<>();
		boolean porChave = arg.length() == 50;
		long n = porChave ? 0 : Long.parseLong(arg);
		for (Dfe d : dfes) {
			boolean sel = porChave ? d.chave.equals(arg) : (lote ? d.nsu > n : d.nsu == n);
			// At most 50 documents are returned, and only those whose emitter or taker is the
			// client certificate's document.
			if (sel && d.docs.contains(doc) && lista.size() < 50)
				lista.add(map("NSU", d.nsu, "ChaveAcesso", d.chave, "TipoDocumento", d.tipo, "ArquivoXml", gzip(d.xml),
						"DataHoraGeracao", iso(d.dh)));
		}
		json(ex, lista.isEmpty() ? 404 : 200, map("StatusProcessamento", lista.isEmpty() ? "NENHUM_DOCUMENTO_LOCALIZADO" : "DOCUMENTOS_LOCALIZADOS",
				"LoteDFe", lista, "TipoAmbiente", "HOMOLOGACAO", "DataHoraProcessamento", iso(new Date())));
	}

	static void parametrizacao(HttpExchange ex, String[] p) throws Exception {
		Object[] mun = municipio(p[1]);
		String op = p[p.length - 1];
		if (mun == null) {
			json(ex, 404, map("mensagem", "Município " + p[1] + " não parametrizado.", "parametrosConvenio", null));
		} else if (op.equals("convenio") && p.length == 3) {
			// Every answer below comes from the fixed table or fixed values, whatever the real
			// parametrization of that municipality is.
			json(ex, 200, map("mensagem", null, "parametrosConvenio", map("tipoConvenio", 1, "aderenteAmbienteNacional", 1,
					"aderenteEmissorNacional", (Boolean) mun[2] ? 1 : 0, "aderenteMAN", 0, "permiteAproveitametoDeCreditos", false)));
		} else if (op.equals("aliquota") && p.length == 5) {
			String aliq = aliquota(mun, p[2]);
			if (aliq == null)
				json(ex, 404, map("mensagem", "Serviço " + p[2] + " sem alíquota no município " + p[1] + ".", "aliquotas", null));
			else
				json(ex, 200, map("mensagem", null, "aliquotas", map(p[2], List.of(map("Incidencia", (String) mun[1], "Aliq",
						Double.parseDouble(aliq), "DtIni", "2023-01-01T00:00:00", "DtFim", null)))));
		} else if (op.equals("regimes_especiais") && p.length == 5) {
			json(ex, 200, map("mensagem", null, "regimesEspeciais", map(p[2], List.of(map("tpRegimeEspecial", 0,
					"sitRegimeEspecial", "NAO_PERMITIDO", "DtIni", "2023-01-01T00:00:00", "DtFim", null)))));
		} else if (op.equals("retencoes") && p.length == 4) {
			json(ex, 200, map("mensagem", null, "retencoes", map("art6", map("habilitado", false),
					"retMun", List.of(map("tpRetencao", 1, "descricao", "Retenção do ISSQN pelo tomador", "DtIni", "2023-01-01T00:00:00")))));
		} else {
			json(ex, 404, map("mensagem", "Parametrização inexistente: " + String.join("/", p)));
		}
	}

	static Object[] municipio(String cod) {
		for (Object[] m : MUNICIPIOS)
			if (m[0].equals(cod))
				return m;
		return null;
	}

	static String aliquota(Object[] mun, String servico) {
		if (mun == null || servico == null)
			return null;
		String s = servico.replaceAll("\\D", "");
		for (String[] a : (String[][]) mun[3])
			if (a[0].equals(s) || a[0].startsWith(s) && s.length() >= 4)
				return a[1];
		return null;
	}

	/** Validates the XMLDSig over the element named tag with the key of the signature's own certificate. */
	static String checkSignature(Document doc, String tag) throws Exception {
		NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (sigs.getLength() == 0)
			return "documento sem assinatura";
		Element inf = (Element) doc.getElementsByTagNameNS(NS, tag).item(0);
		if (inf == null)
			return "elemento " + tag + " ausente";
		inf.setIdAttribute("Id", true);
		Element sig = (Element) sigs.item(0);
		// Only the first Signature and its first Reference are checked, against the certificate
		// the signature carries. Neither the issuer nor the validity of that certificate is
		// examined.
		String ref = ((Element) sig.getElementsByTagNameNS(XMLSignature.XMLNS, "Reference").item(0)).getAttribute("URI");
		if (!ref.equals("#" + inf.getAttribute("Id")))
			return "a assinatura não se refere a " + tag + " (" + ref + ")";
		NodeList x509 = sig.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
		if (x509.getLength() == 0)
			return "certificado ausente na assinatura";
		X509Certificate cert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(x509.item(0).getTextContent())));
		DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), sig);
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // the layout signs with RSA-SHA1
		XMLSignature s = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
		return s.validate(ctx) ? null : "o documento foi alterado após a assinatura";
	}

	static void pdf(HttpExchange ex, Nota n) throws Exception {
		Document d = parse(n.xml);
		Element inf = (Element) d.getElementsByTagNameNS(NS, "infNFSe").item(0);
		// A note with no toma prints "Tomador: null". The page is plain text lines, not the
		// formatted DANFSe that the ADN returns.
		String[] linhas = { "DANFSe - Documento Auxiliar da NFS-e (ambiente de producao restrita)", "Chave de acesso: " + n.chave,
				"Numero: " + text(inf, "nNFSe") + "   Processamento: " + text(inf, "dhProc"),
				"Emitente: " + text(child(inf, "emit"), "xNome") + " - " + n.cnpjEmit, "Tomador: " + text(child(inf, "toma"), "xNome"),
				"Servico: " + text(inf, "cTribNac") + " - " + text(inf, "xDescServ"), "Valor do servico: " + text(inf, "vServ")
						+ "   ISSQN: " + text(inf, "vISSQN") + "   Valor liquido: " + text(inf, "vLiq"),
				n.cancelada ? "NFS-e CANCELADA" : "" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument pdf = new PDDocument()) {
			PDPage page = new PDPage();
			pdf.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
				cs.beginText();
				cs.setFont(PDType1Font.HELVETICA, 10);
				cs.newLineAtOffset(40, 740);
				for (String l : linhas) {
					// Accents are split off and any non-ASCII character is dropped, so "São Paulo"
					// prints as "Sao Paulo".
					cs.showText(java.text.Normalizer.normalize(l, java.text.Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7e]", ""));
					cs.newLineAtOffset(0, -16);
				}
				cs.endText();
			}
			pdf.save(out);
		}
		byte[] b = out.toByteArray();
		ex.getResponseHeaders().set("Content-Type", "application/pdf");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
		ex.close();
	}

	// ---- helpers
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> erro(String codigo, String descricao) {
		return map("erro", map("codigo", codigo, "descricao", descricao));
	}

	static Map<String, Object> erros(String codigo, String descricao) {
		return map("tipoAmbiente", 2, "dataHoraProcessamento", iso(new Date()), "erros", List.of(map("Codigo", codigo, "Descricao", descricao)));
	}

	static void json(HttpExchange ex, int status, Object body) throws IOException {
		LoopbackHttps.reply(ex, status, "application/json; charset=utf-8", gson.toJson(body));
	}

	static String iso(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(d);
	}

	static String fmt(double v) {
		return String.format(java.util.Locale.ROOT, "%.2f", v);
	}

	static String pad(String s, int n) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < n)
			sb.insert(0, '0');
		return sb.toString();
	}

	/** Module 11 check digit, weights 2..9 from the right. */
	static int dv11(String s) {
		int soma = 0, peso = 2;
		for (int i = s.length() - 1; i >= 0; i--) {
			soma += (s.charAt(i) - '0') * peso;
			peso = peso == 9 ? 2 : peso + 1;
		}
		int r = soma % 11;
		return r < 2 ? 0 : 11 - r;
	}

	static Element add(Element pai, String nome, String valor) {
		Element e = pai.getOwnerDocument().createElementNS(NS, nome);
		if (valor != null)
			e.setTextContent(valor);
		pai.appendChild(e);
		return e;
	}

	static Element child(Element el, String nome) {
		if (el == null)
			return null;
		NodeList l = el.getElementsByTagNameNS(NS, nome);
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	static String text(Element el, String nome) {
		Element e = child(el, nome);
		return e == null ? null : e.getTextContent().trim();
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	static String toXml(Document d) throws Exception {
		StringWriter w = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(w));
		return w.toString();
	}

	static String gzip(String s) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (GZIPOutputStream g = new GZIPOutputStream(b)) {
			g.write(s.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(b.toByteArray());
	}

	static String gunzip(String b64) throws IOException {
		try (GZIPInputStream g = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)))) {
			return new String(g.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
