/*
 * Serves the eSocial and EFD-Reinf endpoints over loopback HTTPS from lots kept only in memory, so
 * every protocol and receipt it issued is gone once the process stops, unlike the real services.
 * serve takes the subject of the client certificate as transmitter and hands the parsed body to
 * one handler per path. The sending handlers store a Lote under a protocol numbered from the
 * shared SEQ counter, and the query handlers look that lot up or scan all stored lots.
 */
package stubs.esocial;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import stubs.https.LoopbackHttps;

/**
 * STAND-IN for the eSocial and EFD-Reinf government web services (restricted-production host
 * names that ESocialConector holds as constants; mapped to 127.0.0.23 in stubs/https/hosts).
 * HTTPS with a client certificate: a call without one is refused (403). It keeps the lots it
 * receives in memory and answers from them:
 * - eSocial SOAP send lot (protocol), query lot (per event: XML signature checked, receipt);
 * - Reinf SOAP ReceberLoteEventos (evtTotal per event) and ConsultasReinf operations;
 * - Reinf REST POST /recepcao/lotes (async protocol), GET /consulta/lotes/{protocol},
 *   GET /consulta/reciboevento/{event}[/semCpf|semCnpjBeneficiario]/{tpInsc}/{nrInsc}/... (receipts
 *   of that contributor).
 * Run: java @java.args @stubs/https/https.args -cp ... stubs.esocial.ESocialStandin
 */
public class ESocialStandin {

	public static final String ESOCIAL = "webservices.producaorestrita.esocial.gov.br";
	public static final String REINF_SOAP = "preprodefdreinf.receita.fazenda.gov.br";
	public static final String REINF_REST = "pre-reinf.receita.economia.gov.br";

	private static final String SOAP_OPEN = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>";
	private static final String SOAP_CLOSE = "</s:Body></s:Envelope>";

	/** Reinf event element → event code. */
	private static final Map<String, String> REINF_CODES = new LinkedHashMap<String, String>();
	static {
		String[] codes = { "evtInfoContri", "R1000", "evtTabProcesso", "R1070", "evtServTom", "R2010", "evtServPrest", "R2020",
				"evtAssocDespRec", "R2030", "evtAssocDespRep", "R2040", "evtComProd", "R2050", "evtCPRB", "R2060",
				"evtReabreEvPer", "R2098", "evtFechaEvPer", "R2099", "evtRetPF", "R4010", "evtRetPJ", "R4020",
				"evtBenefNId", "R4040", "evtRetRec", "R4080", "evtFech", "R4099" };
		for (int i = 0; i < codes.length; i += 2) REINF_CODES.put(codes[i], codes[i + 1]);
	}

	static class Evento {
		String id, tipo, erro, recibo;
	}

	static class Lote {
		String protocolo, tpInsc, nrInsc, transmissor;
		Date recebido = new Date();
		List<Evento> eventos = new ArrayList<Evento>();
	}

	static final Map<String, Lote> LOTES = new ConcurrentHashMap<String, Lote>();
	private static final AtomicLong SEQ = new AtomicLong();

	public static void start() throws IOException {
		LoopbackHttps.wantClientAuth(ESOCIAL, 443);
		LoopbackHttps.handle(ESOCIAL, "/servicos/empregador/enviarloteeventos/", ex -> serve(ex, ESocialStandin::esocialEnviar));
		LoopbackHttps.handle(ESOCIAL, "/servicos/empregador/consultarloteeventos/", ex -> serve(ex, ESocialStandin::esocialConsultar));
		LoopbackHttps.handle(REINF_SOAP, "/WsREINF/RecepcaoLoteReinf.svc", ex -> serve(ex, ESocialStandin::reinfReceber));
		LoopbackHttps.handle(REINF_SOAP, "/WsReinfConsultas/ConsultasReinf.svc", ex -> serve(ex, ESocialStandin::reinfConsultas));
		LoopbackHttps.handle(REINF_REST, "/recepcao/lotes", ex -> serve(ex, ESocialStandin::reinfRestEnviar));
		LoopbackHttps.handle(REINF_REST, "/consulta/lotes/", ex -> serve(ex, ESocialStandin::reinfRestConsultarLote));
		LoopbackHttps.handle(REINF_REST, "/consulta/reciboevento/", ex -> serve(ex, ESocialStandin::reinfRestRecibo));
	}

	interface Service {
		String answer(HttpExchange ex, Document body, String transmissor) throws Exception;
	}

	/** Checks the client certificate, parses the body and writes the answer (SOAP: text/xml). */
	private static void serve(HttpExchange ex, Service service) throws IOException {
		byte[] in = ex.getRequestBody().readAllBytes();
		String transmissor;
		try {
			Certificate[] chain = ((HttpsExchange) ex).getSSLSession().getPeerCertificates();
			transmissor = ((X509Certificate) chain[0]).getSubjectX500Principal().getName();
		} catch (Exception e) {
			LoopbackHttps.reply(ex, 403, "text/plain; charset=UTF-8", "Certificado digital do cliente ausente.");
			return;
		}
		try {
			Document doc = in.length == 0 ? null : parse(in);
			String out = service.answer(ex, doc, transmissor);
			int status = out.startsWith("404:") ? 404 : out.startsWith("201:") ? 201 : 200;
			if (status != 200) out = out.substring(4);
			LoopbackHttps.reply(ex, status, (out.startsWith(SOAP_OPEN) ? "text/xml" : "application/xml") + "; charset=UTF-8", out);
		} catch (Exception e) {
			LoopbackHttps.reply(ex, 500, "text/xml; charset=UTF-8", SOAP_OPEN + "<s:Fault><faultcode>s:Client</faultcode><faultstring>"
					+ esc(String.valueOf(e.getMessage())) + "</faultstring></s:Fault>" + SOAP_CLOSE);
		}
	}

	// ---------------------------------------------------------------- eSocial

	private static String esocialEnviar(HttpExchange ex, Document doc, String transmissor) {
		Lote lote = new Lote();
		lote.transmissor = transmissor;
		Element emp = first(doc.getDocumentElement(), "ideEmpregador");
		lote.tpInsc = text(emp, "tpInsc");
		lote.nrInsc = text(emp, "nrInsc");
		for (Element ev : all(doc.getDocumentElement(), "evento")) {
			Element wrapper = firstChildElement(ev);
			Element evt = wrapper == null ? null : firstChildElement(wrapper);
			Evento e = new Evento();
			e.id = ev.getAttribute("Id");
			e.tipo = evt == null ? "" : evt.getLocalName();
			// Only an empty event, an Id that differs from the lot's or a bad XML signature gives
			// an event an error. The event content is never checked against the eSocial layouts,
			// as the real service does.
			e.erro = evt == null ? "Evento vazio." : !e.id.equals(evt.getAttribute("Id")) ? "Id do evento difere do Id informado no lote." : checkSignature(wrapper);
			lote.eventos.add(e);
		}
		String cd, desc, prot = "";
		if (lote.nrInsc == null || lote.eventos.isEmpty()) {
			cd = "402"; desc = "Lote incorreto: sem empregador ou sem eventos.";
		} else {
			cd = "201"; desc = "Lote Recebido com Sucesso.";
			prot = lote.protocolo = "1." + lote.tpInsc + "." + new SimpleDateFormat("yyyyMM").format(lote.recebido) + "." + String.format("%019d", SEQ.incrementAndGet());
			LOTES.put(prot, lote);
		}
		return SOAP_OPEN + "<EnviarLoteEventosResponse xmlns=\"http://www.esocial.gov.br/servicos/empregador/lote/eventos/envio/v1_1_0\"><EnviarLoteEventosResult>"
				+ "<eSocial xmlns=\"http://www.esocial.gov.br/schema/lote/eventos/envio/retornoEnvio/v1_1_0\"><retornoEnvioLoteEventos>"
				+ "<ideEmpregador><tpInsc>" + esc(lote.tpInsc) + "</tpInsc><nrInsc>" + esc(lote.nrInsc) + "</nrInsc></ideEmpregador>"
				+ "<status><cdResposta>" + cd + "</cdResposta><descResposta>" + desc + "</descResposta></status>"
				+ (prot.isEmpty() ? "" : "<dadosRecepcaoLote><dhRecepcao>" + iso(lote.recebido) + "</dhRecepcao><versaoAplicativoRecepcao>STANDIN</versaoAplicativoRecepcao><protocoloEnvio>" + prot + "</protocoloEnvio></dadosRecepcaoLote>")
				+ "</retornoEnvioLoteEventos></eSocial></EnviarLoteEventosResult></EnviarLoteEventosResponse>" + SOAP_CLOSE;
	}

	/**
	 * Every stored lot is answered at once as processed (201), with the event results fixed when
	 * it was sent. The real eSocial service processes lots asynchronously and can answer that a
	 * lot is still waiting.
	 */
	private static String esocialConsultar(HttpExchange ex, Document doc, String transmissor) {
		String prot = text(doc.getDocumentElement(), "protocoloEnvio");
		Lote lote = prot == null ? null : LOTES.get(prot.trim());
		StringBuilder sb = new StringBuilder(SOAP_OPEN);
		sb.append("<ConsultarLoteEventosResponse xmlns=\"http://www.esocial.gov.br/servicos/empregador/lote/eventos/envio/consulta/retornoProcessamento/v1_1_0\"><ConsultarLoteEventosResult>");
		sb.append("<eSocial xmlns=\"http://www.esocial.gov.br/schema/lote/eventos/envio/retornoProcessamento/v1_3_0\"><retornoProcessamentoLoteEventos>");
		if (lote == null) {
			sb.append("<status><cdResposta>501</cdResposta><descResposta>Protocolo não encontrado: ").append(esc(prot)).append("</descResposta></status>");
		} else {
			sb.append("<ideEmpregador><tpInsc>").append(lote.tpInsc).append("</tpInsc><nrInsc>").append(lote.nrInsc).append("</nrInsc></ideEmpregador>");
			sb.append("<status><cdResposta>201</cdResposta><descResposta>Lote processado com sucesso.</descResposta></status>");
			sb.append("<dadosRecepcaoLote><dhRecepcao>").append(iso(lote.recebido)).append("</dhRecepcao><protocoloEnvio>").append(lote.protocolo).append("</protocoloEnvio></dadosRecepcaoLote>");
			sb.append("<retornoEventos>");
			for (Evento e : lote.eventos) {
				sb.append("<evento Id=\"").append(esc(e.id)).append("\"><retornoEvento><eSocial><retornoEvento Id=\"").append(esc(e.id)).append("\"><processamento>");
				if (e.erro == null) {
					sb.append("<cdResposta>201</cdResposta><descResposta>Sucesso.</descResposta><dhProcessamento>").append(iso(new Date())).append("</dhProcessamento></processamento>");
					sb.append("<recibo><nrRecibo>").append(recibo(e)).append("</nrRecibo></recibo>");
				} else {
					sb.append("<cdResposta>401</cdResposta><descResposta>").append(esc(e.erro)).append("</descResposta></processamento>");
				}
				sb.append("</retornoEvento></eSocial></retornoEvento><tot tipo=\"").append(esc(e.tipo)).append("\"/></evento>");
			}
			sb.append("</retornoEventos>");
		}
		sb.append("</retornoProcessamentoLoteEventos></eSocial></ConsultarLoteEventosResult></ConsultarLoteEventosResponse>").append(SOAP_CLOSE);
		return sb.toString();
	}

	// ---------------------------------------------------------------- Reinf

	/** Reads the events of a Reinf lot (sync: loteEventos; async: envioLoteEventos with ideContribuinte). */
	private static Lote reinfLote(Document doc, String transmissor, String prefixo) {
		Lote lote = new Lote();
		lote.transmissor = transmissor;
		Element contrib = first(doc.getDocumentElement(), "ideContribuinte");
		if (contrib == null) contrib = first(doc.getDocumentElement(), "ideContri");
		lote.tpInsc = text(contrib, "tpInsc");
		lote.nrInsc = text(contrib, "nrInsc");
		for (Element ev : all(doc.getDocumentElement(), "evento")) {
			Element reinf = firstChildElement(ev);
			Element evt = reinf == null ? null : firstChildElement(reinf);
			Evento e = new Evento();
			e.id = ev.getAttribute("id");
			e.tipo = evt == null ? "" : REINF_CODES.getOrDefault(evt.getLocalName(), evt.getLocalName());
			e.erro = evt == null ? "Evento vazio." : !e.id.equals(evt.getAttribute("id")) ? "Id do evento difere do id informado no lote." : checkSignature(reinf);
			lote.eventos.add(e);
		}
		lote.protocolo = prefixo + new SimpleDateFormat("yyyyMM").format(lote.recebido) + "." + String.format("%07d", SEQ.incrementAndGet());
		LOTES.put(lote.protocolo, lote);
		return lote;
	}

	private static String evtTotal(Lote lote, Evento e) {
		boolean ok = e.erro == null;
		return "<Reinf xmlns=\"http://www.reinf.esocial.gov.br/schemas/evtTotal/v2_01_02\"><evtTotal id=\"" + esc(e.id) + "\">"
				+ "<ideRecRetorno><ideStatus><cdRetorno>" + (ok ? "0" : "1") + "</cdRetorno><descRetorno>" + (ok ? "SUCESSO" : "ERRO")
				+ "</descRetorno>" + (ok ? "" : "<regOcorrs><tpOcorr>1</tpOcorr><dscResp>" + esc(e.erro) + "</dscResp></regOcorrs>")
				+ "</ideStatus></ideRecRetorno><infoRecEv><nrProtEntr>" + lote.protocolo + "</nrProtEntr><dhProcess>" + iso(new Date())
				+ "</dhProcess><tpEv>" + esc(e.tipo) + "</tpEv><idEv>" + esc(e.id) + "</idEv></infoRecEv>"
				+ (ok ? "<infoTotal><nrRecArqBase>" + recibo(e) + "</nrRecArqBase></infoTotal>" : "") + "</evtTotal></Reinf>";
	}

	private static String reinfReceber(HttpExchange ex, Document doc, String transmissor) {
		Lote lote = reinfLote(doc, transmissor, "1.");
		StringBuilder sb = new StringBuilder(SOAP_OPEN);
		sb.append("<ReceberLoteEventosResponse xmlns=\"http://sped.fazenda.gov.br/\"><ReceberLoteEventosResult>");
		sb.append("<Reinf xmlns=\"http://www.reinf.esocial.gov.br/schemas/retornoLoteEventos/v1_05_01\"><retornoLoteEventos id=\"").append(lote.protocolo).append("\">");
		sb.append("<ideTransmissor><IdTransmissor>").append(esc(transmissor)).append("</IdTransmissor></ideTransmissor>");
		sb.append("<status><cdStatus>").append(lote.eventos.isEmpty() ? "1" : "0").append("</cdStatus><descRetorno>")
				.append(lote.eventos.isEmpty() ? "Lote sem eventos." : "Lote processado: " + lote.eventos.size() + " evento(s).").append("</descRetorno></status>");
		sb.append("<retornoEventos>");
		for (Evento e : lote.eventos) sb.append("<evento id=\"").append(esc(e.id)).append("\">").append(evtTotal(lote, e)).append("</evento>");
		sb.append("</retornoEventos></retornoLoteEventos></Reinf></ReceberLoteEventosResult></ReceberLoteEventosResponse>").append(SOAP_CLOSE);
		return sb.toString();
	}

	/** ConsultasReinf: the operation comes from SOAPAction; parameters are the operation's child elements. */
	private static String reinfConsultas(HttpExchange ex, Document doc, String transmissor) {
		String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
		String op = action.substring(action.lastIndexOf('/') + 1);
		Element opEl = first(doc.getDocumentElement(), op);
		Map<String, String> par = new LinkedHashMap<String, String>();
		if (opEl != null) for (Element p : childElements(opEl)) par.put(p.getLocalName(), p.getTextContent().trim());
		String nrInsc = par.getOrDefault("numeroInscricaoContribuinte", par.get("nrInsc"));
		String prot = par.getOrDefault("numeroProtocoloFechamento", par.get("numeroProtocolo"));
		String tipo = par.get("tipoEvento");
		StringBuilder ev = new StringBuilder();
		int n = 0;
		for (Lote l : LOTES.values()) {
			if (nrInsc != null && !sameInsc(nrInsc, l.nrInsc) || prot != null && !prot.equals(l.protocolo)) continue;
			for (Evento e : l.eventos) {
				if (tipo != null && !tipo.replace("R", "").equals(e.tipo.replace("R", ""))) continue;
				n++;
				ev.append("<evento><id>").append(esc(e.id)).append("</id><tpEv>").append(esc(e.tipo)).append("</tpEv><nrProtEntr>").append(l.protocolo)
						.append("</nrProtEntr>").append(e.erro == null ? "<nrRecibo>" + recibo(e) + "</nrRecibo>" : "<erro>" + esc(e.erro) + "</erro>").append("</evento>");
			}
		}
		return SOAP_OPEN + "<" + op + "Response xmlns=\"http://sped.fazenda.gov.br/\"><" + op + "Result><Reinf xmlns=\"http://www.reinf.esocial.gov.br/schemas/retornoConsulta/v1_05_01\"><retornoConsulta>"
				+ "<ideStatus><cdRetorno>" + (n > 0 ? "0" : "1") + "</cdRetorno><descRetorno>" + (n > 0 ? n + " evento(s) encontrado(s)." : "Nenhum evento encontrado.")
				+ "</descRetorno></ideStatus><eventos>" + ev + "</eventos></retornoConsulta></Reinf></" + op + "Result></" + op + "Response>" + SOAP_CLOSE;
	}

	private static String reinfRestEnviar(HttpExchange ex, Document doc, String transmissor) {
		Lote lote = reinfLote(doc, transmissor, "2.");
		boolean ok = !lote.eventos.isEmpty() && lote.nrInsc != null;
		if (!ok) LOTES.remove(lote.protocolo);
		return "201:<Reinf xmlns=\"http://www.reinf.esocial.gov.br/schemas/retornoLoteEventosAssincrono/v1_00_00\"><retornoLoteEventosAssincrono>"
				+ "<ideContribuinte><tpInsc>" + esc(lote.tpInsc) + "</tpInsc><nrInsc>" + esc(lote.nrInsc) + "</nrInsc></ideContribuinte>"
				+ "<status><cdResposta>" + (ok ? "1" : "7") + "</cdResposta><descResposta>" + (ok ? "Lote recebido com sucesso." : "Lote sem contribuinte ou sem eventos.")
				+ "</descResposta></status>" + (ok ? "<dadosRecepcaoLote><dhRecepcao>" + iso(lote.recebido) + "</dhRecepcao><protocoloEnvio>" + lote.protocolo + "</protocoloEnvio></dadosRecepcaoLote>" : "")
				+ "</retornoLoteEventosAssincrono></Reinf>";
	}

	private static String reinfRestConsultarLote(HttpExchange ex, Document doc, String transmissor) {
		String prot = ex.getRequestURI().getPath().substring("/consulta/lotes/".length());
		Lote lote = LOTES.get(prot);
		if (lote == null) return "404:<Reinf><retornoLoteEventosAssincrono><status><cdResposta>99</cdResposta><descResposta>Protocolo não encontrado: " + esc(prot) + "</descResposta></status></retornoLoteEventosAssincrono></Reinf>";
		boolean semErro = lote.eventos.stream().allMatch(e -> e.erro == null);
		StringBuilder sb = new StringBuilder("<Reinf xmlns=\"http://www.reinf.esocial.gov.br/schemas/retornoLoteEventosAssincrono/v1_00_00\"><retornoLoteEventosAssincrono>");
		sb.append("<ideContribuinte><tpInsc>").append(lote.tpInsc).append("</tpInsc><nrInsc>").append(lote.nrInsc).append("</nrInsc></ideContribuinte>");
		sb.append("<status><cdResposta>").append(semErro ? "2" : "3").append("</cdResposta><descResposta>")
				.append(semErro ? "Lote processado com sucesso." : "Lote processado com ocorrências.").append("</descResposta></status>");
		sb.append("<dadosRecepcaoLote><dhRecepcao>").append(iso(lote.recebido)).append("</dhRecepcao><protocoloEnvio>").append(prot).append("</protocoloEnvio></dadosRecepcaoLote><retornoEventos>");
		for (Evento e : lote.eventos) sb.append("<evento id=\"").append(esc(e.id)).append("\"><retornoEvento>").append(evtTotal(lote, e)).append("</retornoEvento></evento>");
		return sb.append("</retornoEventos></retornoLoteEventosAssincrono></Reinf>").toString();
	}

	/** /consulta/reciboevento/{event}/{tpInsc}/{nrInsc}/...: receipts of that event for that contributor. */
	private static String reinfRestRecibo(HttpExchange ex, Document doc, String transmissor) {
		List<String> p = new ArrayList<String>(java.util.Arrays.asList(ex.getRequestURI().getPath().substring("/consulta/reciboevento/".length()).split("/")));
		if (p.size() > 1 && p.get(1).startsWith("sem")) p.remove(1); // R4010/semCpfBeneficiario/..., R4020/semCnpjBeneficiario/...
		String evento = p.get(0), tpInsc = p.size() > 1 ? p.get(1) : "", nrInsc = p.size() > 2 ? p.get(2) : "";
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (Lote l : LOTES.values()) {
			if (!sameInsc(nrInsc, l.nrInsc) || !tpInsc.equals(l.tpInsc)) continue;
			for (Evento e : l.eventos) {
				if (!evento.equals(e.tipo) || e.erro != null) continue;
				n++;
				sb.append("<evento><id>").append(esc(e.id)).append("</id><iniValid/><dtHoraRecebimento>").append(iso(l.recebido)).append("</dtHoraRecebimento><nrRecibo>")
						.append(recibo(e)).append("</nrRecibo><situacaoEvento>Ativo</situacaoEvento></evento>");
			}
		}
		return "<Reinf xmlns=\"http://www.reinf.esocial.gov.br/schemas/retornoConsultaReciboEvento/v1_00_00\"><retornoConsultaReciboEvento>"
				+ "<ideStatus><cdRetorno>" + (n > 0 ? "0" : "1") + "</cdRetorno><descRetorno>" + (n > 0 ? n + " recibo(s)." : "Nenhum evento " + esc(evento) + " para " + esc(tpInsc) + "/" + esc(nrInsc) + ".")
				+ "</descRetorno></ideStatus><eventos>" + sb + "</eventos></retornoConsultaReciboEvento></Reinf>";
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * null when the event carries a valid XML signature (key from its X509 certificate), else the
	 * reason. The event is checked as a document of its own (URI "" is the event, not the lot).
	 */
	static String checkSignature(Element event) {
		NodeList sigs = event.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (sigs.getLength() == 0) return "Evento sem assinatura digital.";
		try {
			Document own = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element wrapper = (Element) own.appendChild(own.importNode(event, true));
			markIds(wrapper);
			sigs = wrapper.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			DOMValidateContext ctx = new DOMValidateContext(new KeySelector() {
				@Override
				public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
					if (keyInfo != null) for (Object o : keyInfo.getContent()) {
						if (o instanceof X509Data) for (Object c : ((X509Data) o).getContent()) {
							if (c instanceof X509Certificate) { final Key k = ((X509Certificate) c).getPublicKey(); return () -> k; }
						}
					}
					throw new KeySelectorException("Assinatura sem certificado X509.");
				}
			}, sigs.item(0));
			XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
			return sig.validate(ctx) ? null : "Assinatura digital inválida.";
		} catch (Exception e) {
			return "Assinatura digital inválida: " + e.getMessage();
		}
	}

	private static void markIds(Element el) {
		NamedNodeMap atts = el.getAttributes();
		for (int i = 0; i < atts.getLength(); i++) {
			String n = atts.item(i).getNodeName();
			if (n.equals("Id") || n.equals("id")) el.setIdAttribute(n, true);
		}
		for (Element c : childElements(el)) markIds(c);
	}

	/** Same contributor: equal numbers, or a CNPJ root (8 digits) and a full CNPJ that starts with it. */
	private static boolean sameInsc(String a, String b) {
		return a != null && b != null && (a.equals(b) || a.length() == 8 && b.startsWith(a) || b.length() == 8 && a.startsWith(b));
	}

	private static String recibo(Evento e) {
		if (e.recibo == null) e.recibo = "1." + String.format("%d.%019d", 1, SEQ.incrementAndGet());
		return e.recibo;
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static List<Element> all(Element root, String localName) {
		List<Element> out = new ArrayList<Element>();
		NodeList nl = root.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nl.getLength(); i++) out.add((Element) nl.item(i));
		return out;
	}

	private static Element first(Element root, String localName) {
		if (root == null) return null;
		if (localName.equals(root.getLocalName())) return root;
		List<Element> l = all(root, localName);
		return l.isEmpty() ? null : l.get(0);
	}

	private static String text(Element root, String localName) {
		Element e = first(root, localName);
		return e == null ? null : e.getTextContent().trim();
	}

	private static List<Element> childElements(Element el) {
		List<Element> out = new ArrayList<Element>();
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) out.add((Element) n);
		return out;
	}

	private static Element firstChildElement(Element el) {
		List<Element> l = childElements(el);
		return l.isEmpty() ? null : l.get(0);
	}

	private static String iso(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d);
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("eSocial/Reinf stand-in: https://" + ESOCIAL + ", https://" + REINF_SOAP + ", https://" + REINF_REST + " (client certificate required)");
		Thread.currentThread().join();
	}
}
