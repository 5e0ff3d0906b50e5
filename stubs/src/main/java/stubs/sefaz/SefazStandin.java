/*
 * Serves SOAP requests over loopback HTTPS for the listed fiscal hosts. serve takes the message
 * out of the envelope, either inline or gzip plus Base64, and answer picks the reply from the root
 * element. autorizar, evento and the query cases read and update the in-memory DOCS and RECIBOS
 * maps under one lock. SEQ numbers receipts, protocols and GNRE lots alike.
 */
package stubs.sefaz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import stubs.https.LoopbackHttps;

/**
 * STAND-IN for the government fiscal web services (SEFAZ/SVRS authorizers, Ambiente Nacional,
 * Portal GNRE) that the sefaz package calls. HTTPS on the host names of the shipped
 * l2s-sefaz-*-config files, mapped to 127.0.0.4 by stubs/https/hosts, with a client certificate
 * required. Each SOAP call is answered from what the request holds: service status; documents
 * (NF-e/NFC-e lote, CT-e, MDF-e, NFCom) get their XML signature checked, their access key checked
 * (Id, check digit, duplicate) and a protocol with the key and digest; notes are remembered for
 * receipt, protocol query, events (cancel needs the authorization protocol), the NF-e 2.00 cancel
 * service, cadastro query and distribution DF-e (docZip of the NF-e or, in the cte namespace, the
 * CT-e held); number voiding; GNRE lote, result and UF configuration. Run:
 * java @java.args @stubs/https/https.args -cp CP stubs.sefaz.SefazStandin
 */
public class SefazStandin {

	public static final String[] HOSTS = { "homologacao.nfe.fazenda.sp.gov.br", "nfe.fazenda.sp.gov.br",
			"hom1.nfe.fazenda.gov.br", "www1.nfe.fazenda.gov.br", "homologacao.nfce.fazenda.sp.gov.br",
			"nfce.fazenda.sp.gov.br", "hom1.cte.fazenda.gov.br", "www1.cte.fazenda.gov.br",
			"mdfe-homologacao.svrs.rs.gov.br", "mdfe.svrs.rs.gov.br", "www.testegnre.pe.gov.br", "www.gnre.pe.gov.br",
			"nfcom-homologacao.svrs.rs.gov.br", "nfcom.svrs.rs.gov.br" };

	/** A document held by the stand-in. */
	static class Doc {
		String chave, xml, nProt, digVal, cnpjEmit, cnpjDest, xNomeEmit, ieEmit, ufEmit;
		int cStat = 100;
		long nsu;
		List<String> eventos = new ArrayList<String>();
	}

	/**
	 * Held only in memory, so every document, event and receipt is lost when the process stops,
	 * unlike the authorizer's permanent base.
	 */
	static final Map<String, Doc> DOCS = new LinkedHashMap<String, Doc>();
	static final Map<String, String> RECIBOS = new LinkedHashMap<String, String>();
	static final AtomicLong SEQ = new AtomicLong(1);

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("SEFAZ stand-in ready (" + HOSTS.length + " hosts on 443)");
	}

	public static void start() throws Exception {
		for (String host : HOSTS) {
			LoopbackHttps.wantClientAuth(host, 443);
		}
		for (String host : HOSTS) {
			LoopbackHttps.handle(host, "/", SefazStandin::serve);
		}
	}

	static void serve(HttpExchange ex) throws java.io.IOException {
		String resp;
		int status = 200;
		try {
			X509Certificate client = null;
			try {
				client = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
			} catch (Exception e) {
				// no client certificate
			}
			Document req = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String soapNs = req.getDocumentElement().getNamespaceURI();
			if (client == null) {
				status = 403;
				resp = "<html><body>403 - certificado digital do cliente n\u00e3o informado</body></html>";
			} else {
				Element body = child(req.getDocumentElement(), "Body");
				Element wrapper = firstElement(body);
				Element msg = wrapper;
				while (msg != null && !msg.getLocalName().endsWith("DadosMsg")) {
					msg = firstElement(msg);
				}
				if (msg == null) {
					throw new IllegalArgumentException("mensagem sem DadosMsg");
				}
				Element dados = firstElement(msg);
				if (dados == null) { // gzip + base64 (envio síncrono)
					byte[] gz = Base64.getMimeDecoder().decode(msg.getTextContent().trim());
					dados = parse(new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(),
							StandardCharsets.UTF_8)).getDocumentElement();
				}
				// on its own, as the authorizer reads it (no namespaces of the SOAP envelope)
				String ret = answer(parse(serialize(dados)).getDocumentElement());
				String resultName = wrapper.getLocalName().replace("DadosMsg", "ResultMsg").replace("Interesse", "InteresseResult");
				resp = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + soapNs + "\"><soap:Body><"
						+ resultName + " xmlns=\"" + wrapper.getNamespaceURI() + "\">" + ret + "</" + resultName
						+ "></soap:Body></soap:Envelope>";
			}
		} catch (Exception e) {
			status = 500;
			resp = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
					+ "<soap:Body><soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason><soap:Text>"
					+ esc(String.valueOf(e.getMessage())) + "</soap:Text></soap:Reason></soap:Fault></soap:Body></soap:Envelope>";
		}
		LoopbackHttps.reply(ex, status, "application/soap+xml; charset=utf-8", resp);
	}

	/** The answer element for a request element of any of the families. */
	static synchronized String answer(Element d) throws Exception {
		String root = d.getLocalName();
		String ns = d.getNamespaceURI();
		String tpAmb = text(d, "tpAmb", "2");
		String ver = d.getAttribute("versao");
		// The application version is fixed, and most answers below report cUF 35 whatever
		// authorizer the request targets, unlike a real authorizer, which reports its own values.
		String head = "<tpAmb>" + tpAmb + "</tpAmb><verAplic>STANDIN-1.0</verAplic>";
		if (root.startsWith("consStatServ")) {
			return "<ret" + cap(root) + " xmlns=\"" + ns + "\" versao=\"" + ver + "\">" + head
					+ "<cStat>107</cStat><xMotivo>Servico em Operacao</xMotivo><cUF>" + text(d, "cUF", "35") + "</cUF><dhRecbto>"
					+ now() + "</dhRecbto><tMed>1</tMed></ret" + cap(root) + ">";
		}
		switch (root) {
		case "enviNFe": {
			StringBuilder prots = new StringBuilder();
			for (Element nfe : children(d, "NFe")) {
				prots.append(autorizar(nfe, "infNFe", "NFe", "chNFe", "protNFe", ver));
			}
			if ("1".equals(text(d, "indSinc", "0"))) {
				return "<retEnviNFe xmlns=\"" + ns + "\" versao=\"" + ver + "\">" + head + "<cStat>104</cStat><xMotivo>Lote processado</xMotivo><cUF>35</cUF><dhRecbto>"
						+ now() + "</dhRecbto>" + prots + "</retEnviNFe>";
			}
			return "<retEnviNFe xmlns=\"" + ns + "\" versao=\"" + ver + "\">" + head + recibo(prots.toString()) + "</retEnviNFe>";
		}
		case "enviCTe": case "enviMDFe": {
			String fam = root.substring(4);
			StringBuilder prots = new StringBuilder();
			for (Element doc : children(d, fam)) {
				prots.append(autorizar(doc, "inf" + (fam.equals("CTe") ? "Cte" : fam), fam, "ch" + fam, "prot" + fam, ver));
			}
			String r = "retEnvi" + (fam.equals("CTe") ? "Cte" : fam);
			return "<" + r + " xmlns=\"" + ns + "\" versao=\"" + ver + "\">" + head + recibo(prots.toString()) + "</" + r + ">";
		}
		case "CTe": case "CTeOS": case "MDFe": case "NFCom": {
			String fam = root.equals("CTeOS") ? "CTe" : root;
			String inf = root.startsWith("CTe") ? "infCte" : "inf" + root;
			ver = child(d, inf).getAttribute("versao");
			String prot = autorizar(d, inf, fam, "ch" + fam, "prot" + fam, ver);
			return "<ret" + root + " xmlns=\"" + ns + "\" versao=\"" + ver + "\">" + head + "<cUF>35</cUF><cStat>104</cStat><xMotivo>Arquivo processado</xMotivo>"
					+ prot + "</ret" + root + ">";
		}
		// Receipts are answered at once with the stored result, so the in-processing status a real
		// authorizer can return (105) never appears here.
		case "consReciNFe": case "consReciCTe": case "consReciMDFe": {
			String nRec = text(d, "nRec", "");
			String prots = RECIBOS.get(nRec);
			String r = "retConsReci" + root.substring(8);
			return "<" + r + " xmlns=\"" + ns + "\" versao=\"" + ver + "\">" + head + "<nRec>" + nRec + "</nRec>"
					+ (prots == null ? "<cStat>106</cStat><xMotivo>Lote nao localizado</xMotivo>"
							: "<cStat>104</cStat><xMotivo>Lote processado</xMotivo><cUF>35</cUF><dhRecbto>" + now() + "</dhRecbto>" + prots)
					+ "</" + r + ">";
		}
		case "consSitNFe": case "consSitCTe": case "consSitMDFe": case "consSitNFCom": {
			String fam = root.substring(7);
			Doc doc = DOCS.get(text(d, "ch" + fam, ""));
			String r = "retConsSit" + fam;
			StringBuilder sb = new StringBuilder("<" + r + " xmlns=\"" + ns + "\" versao=\"" + ver + "\">" + head);
			if (doc == null) {
				sb.append("<cStat>217</cStat><xMotivo>Rejeicao: Documento nao consta na base de dados da SEFAZ</xMotivo><cUF>35</cUF>");
			} else {
				sb.append("<cStat>").append(doc.cStat).append("</cStat><xMotivo>").append(doc.cStat == 101 ? "Cancelamento homologado" : "Autorizado o uso")
						.append("</xMotivo><cUF>35</cUF><dhRecbto>").append(now()).append("</dhRecbto><ch").append(fam).append(">").append(doc.chave)
						.append("</ch").append(fam).append(">").append(prot(fam, doc, ver, 100, "Autorizado o uso"));
				for (String ev : doc.eventos) {
					sb.append(ev);
				}
			}
			return sb.append("</").append(r).append(">").toString();
		}
		case "envEvento": {
			StringBuilder sb = new StringBuilder("<retEnvEvento xmlns=\"" + ns + "\" versao=\"" + ver + "\"><idLote>" + text(d, "idLote", "")
					+ "</idLote>" + head + "<cOrgao>" + text(d, "cOrgao", "35") + "</cOrgao><cStat>128</cStat><xMotivo>Lote de Evento Processado</xMotivo>");
			for (Element ev : children(d, "evento")) {
				sb.append(evento(ev, "NFe", "retEvento", ev.getAttribute("versao")));
			}
			return sb.append("</retEnvEvento>").toString();
		}
		case "eventoCTe": case "eventoMDFe": case "eventoNFCom":
			return evento(d, root.substring(6), "retEvento" + root.substring(6), ver);
		case "inutNFe": case "inutCTe": {
			Element inf = child(d, "infInut");
			String fam = root.substring(4);
			boolean ok = verificarAssinatura(d);
			int ini = Integer.parseInt(text(inf, "n" + (fam.equals("NFe") ? "NF" : "CT") + "Ini", "0"));
			int fim = Integer.parseInt(text(inf, "n" + (fam.equals("NFe") ? "NF" : "CT") + "Fin", "0"));
			String cStat = !ok ? "297" : (fim < ini ? "241" : "102");
			String motivo = !ok ? "Rejeicao: Assinatura difere do calculado" : (fim < ini ? "Rejeicao: Numero final menor que o inicial" : "Inutilizacao de numero homologado");
			StringBuilder sb = new StringBuilder("<retInut" + fam + " xmlns=\"" + ns + "\" versao=\"" + ver + "\"><infInut>" + head + "<cStat>" + cStat
					+ "</cStat><xMotivo>" + motivo + "</xMotivo><cUF>" + text(inf, "cUF", "35") + "</cUF>");
			for (String t : new String[] { "ano", "CNPJ", "mod", "serie" }) {
				sb.append("<").append(t).append(">").append(text(inf, t, "")).append("</").append(t).append(">");
			}
			sb.append("<dhRecbto>").append(now()).append("</dhRecbto>");
			if ("102".equals(cStat)) {
				sb.append("<nProt>").append(protocolo()).append("</nProt>");
			}
			return sb.append("</infInut></retInut").append(fam).append(">").toString();
		}
		// Only CNPJs that issued a document authorized here are known, with fixed situation and
		// credential indicators, unlike the real register of taxpayers.
		case "ConsCad": {
			Element inf = child(d, "infCons");
			String cnpj = text(inf, "CNPJ", "");
			StringBuilder cad = new StringBuilder();
			for (Doc doc : DOCS.values()) {
				if (cnpj.equals(doc.cnpjEmit) && cad.length() == 0) {
					cad.append("<infCad><IE>").append(doc.ieEmit).append("</IE><CNPJ>").append(cnpj).append("</CNPJ><UF>").append(doc.ufEmit)
							.append("</UF><cSit>1</cSit><indCredNFe>1</indCredNFe><indCredCTe>4</indCredCTe><xNome>").append(esc(doc.xNomeEmit))
							.append("</xNome></infCad>");
				}
			}
			return "<retConsCad xmlns=\"" + ns + "\" versao=\"" + ver + "\"><infCons><verAplic>STANDIN-1.0</verAplic><cStat>" + (cad.length() > 0 ? "111" : "259")
					+ "</cStat><xMotivo>" + (cad.length() > 0 ? "Consulta cadastro com uma ocorrencia" : "Rejeicao: CNPJ da consulta nao cadastrado como contribuinte na UF")
					+ "</xMotivo><UF>" + text(inf, "UF", "SP") + "</UF><CNPJ>" + cnpj + "</CNPJ><dhCons>" + now() + "</dhCons><cUF>35</cUF>" + cad + "</infCons></retConsCad>";
		}
		// All matching documents come back in one answer, with ultNSU and maxNSU both set to the
		// highest NSU found. There is no page limit and no summary (res) documents, as the real
		// distribution service gives.
		case "distDFeInt": { // NF-e (nfe namespace) or CT-e (cte namespace) documents
			String fam = ns.endsWith("/cte") ? "CTe" : "NFe";
			String cnpj = text(d, "CNPJ", text(d, "CPF", ""));
			String ch = text(d, "chNFe", null);
			long ult = Long.parseLong(text(d, "ultNSU", text(d, "NSU", "0")));
			boolean one = child(d, "consNSU") != null;
			StringBuilder zips = new StringBuilder();
			long max = 0;
			for (Doc doc : DOCS.values()) {
				if (doc.xml.contains("<inf" + (fam.equals("CTe") ? "Cte" : "NFe")) && (cnpj.equals(doc.cnpjEmit) || cnpj.equals(doc.cnpjDest))) {
					max = Math.max(max, doc.nsu);
					if (ch != null ? ch.equals(doc.chave) : (one ? doc.nsu == ult : doc.nsu > ult)) {
						String v = fam.equals("CTe") ? doc.xml.replaceAll("(?s).*?<infCte[^>]*versao=\"([^\"]+)\".*", "$1") : "4.00";
						String tipo = doc.xml.startsWith("<CTeOS") ? "CTeOS" : fam;
						String proc = fam.toLowerCase() + tipo.substring(fam.length()) + "Proc";
						String xml = "<" + proc + " xmlns=\"" + ns + "\" versao=\"" + v + "\">" + doc.xml.replaceFirst("^<\\?xml[^>]*>", "")
								+ prot(fam, doc, v, 100, "Autorizado o uso d" + (fam.equals("CTe") ? "o CT-e" : "a NF-e")) + "</" + proc + ">";
						zips.append("<docZip NSU=\"").append(String.format("%015d", doc.nsu)).append("\" schema=\"proc").append(tipo).append("_v").append(v).append(".xsd\">").append(gzip(xml)).append("</docZip>");
					}
				}
			}
			return "<retDistDFeInt xmlns=\"" + ns + "\" versao=\"" + ver + "\">" + head + "<cStat>" + (zips.length() > 0 ? "138" : "137") + "</cStat><xMotivo>"
					+ (zips.length() > 0 ? "Documento localizado" : "Nenhum documento localizado") + "</xMotivo><dhResp>" + now() + "</dhResp><ultNSU>"
					+ String.format("%015d", max) + "</ultNSU><maxNSU>" + String.format("%015d", max) + "</maxNSU>"
					+ (zips.length() > 0 ? "<loteDistDFeInt>" + zips + "</loteDistDFeInt>" : "") + "</retDistDFeInt>";
		}
		case "cancNFe": { // the NF-e 2.00 cancel service: checked as the cancel event is
			Element inf = child(d, "infCanc");
			Doc doc = DOCS.get(text(inf, "chNFe", ""));
			int cStat = !verificarAssinatura(d) ? 297 : doc == null ? 217 : doc.cStat == 101 ? 218 : !text(inf, "nProt", "").equals(doc.nProt) ? 222 : 101;
			String motivo = cStat == 297 ? "Rejeicao: Assinatura difere do calculado" : cStat == 217 ? "Rejeicao: NF-e nao consta na base de dados da SEFAZ"
					: cStat == 218 ? "Rejeicao: NF-e ja esta cancelada na base de dados da SEFAZ" : cStat == 222 ? "Rejeicao: Protocolo de Autorizacao de Uso difere do cadastrado"
					: "Cancelamento de NF-e homologado";
			if (cStat == 101) {
				doc.cStat = 101;
			}
			return "<retCancNFe xmlns=\"" + ns + "\" versao=\"" + ver + "\"><infCanc>" + head + "<cStat>" + cStat + "</cStat><xMotivo>" + motivo + "</xMotivo><cUF>35</cUF><chNFe>"
					+ text(inf, "chNFe", "") + "</chNFe><dhRecbto>" + now() + "</dhRecbto>" + (cStat == 101 ? "<nProt>" + protocolo() + "</nProt>" : "") + "</infCanc></retCancNFe>";
		}
		case "downloadNFe": {
			StringBuilder sb = new StringBuilder("<retDownloadNFe xmlns=\"" + ns + "\" versao=\"" + ver + "\">" + head
					+ "<cStat>139</cStat><xMotivo>Pedido de Download processado</xMotivo><dhResp>" + now() + "</dhResp>");
			for (Element ch : children(d, "chNFe")) {
				Doc doc = DOCS.get(ch.getTextContent().trim());
				sb.append("<retNFe><chNFe>").append(ch.getTextContent().trim()).append("</chNFe>").append(doc == null
						? "<cStat>632</cStat><xMotivo>Rejeicao: NF-e nao disponivel para download</xMotivo>"
						: "<cStat>140</cStat><xMotivo>Download disponibilizado</xMotivo><procNFe><nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">"
								+ doc.xml + prot("NFe", doc, "4.00", 100, "Autorizado o uso da NF-e") + "</nfeProc></procNFe>").append("</retNFe>");
			}
			return sb.append("</retDownloadNFe>").toString();
		}
		case "consMDFeNaoEnc": {
			String cnpj = text(d, "CNPJ", text(d, "CPF", ""));
			StringBuilder sb = new StringBuilder();
			for (Doc doc : DOCS.values()) {
				if (doc.xml.contains("<infMDFe") && cnpj.equals(doc.cnpjEmit) && doc.cStat == 100) {
					sb.append("<infMDFe><chMDFe>").append(doc.chave).append("</chMDFe><nProt>").append(doc.nProt).append("</nProt></infMDFe>");
				}
			}
			return "<retConsMDFeNaoEnc xmlns=\"" + ns + "\" versao=\"" + ver + "\">" + head + "<cStat>" + (sb.length() > 0 ? "111" : "112")
					+ "</cStat><xMotivo>" + (sb.length() > 0 ? "Consulta de nao encerrados localizou MDF-e" : "Consulta de nao encerrados nao localizou MDF-e")
					+ "</xMotivo><cUF>35</cUF>" + sb + "</retConsMDFeNaoEnc>";
		}
		case "TLote_GNRE": {
			int guias = children(child(d, "guias"), "TDadosGNRE").size();
			String nRec = String.valueOf(9000000000L + SEQ.getAndIncrement());
			StringBuilder res = new StringBuilder();
			int i = 1;
			// Every guide is returned as processed (situacaoGuia 0) with a linhaDigitavel built
			// from the receipt, not a bank barcode. For receipt 9000000001 the first guide gets
			// 90000000012 padded to 48 digits, since i is already 2 when it is formatted.
			for (Element g : children(child(d, "guias"), "TDadosGNRE")) {
				res.append("<guia><situacaoGuia>0</situacaoGuia><sequencialGuia>").append(i++).append("</sequencialGuia><ufFavorecida>")
						.append(text(g, "ufFavorecida", "")).append("</ufFavorecida><valorGNRE>").append(text(g, "valorGNRE", text(g, "valor", "0")))
						.append("</valorGNRE><linhaDigitavel>").append(String.format("%048d", Long.parseLong(nRec) * 10 + i)).append("</linhaDigitavel></guia>");
			}
			RECIBOS.put(nRec, res.toString());
			return "<TRetLote_GNRE xmlns=\"" + ns + "\"><ambiente>" + text(d, "ambiente", "2") + "</ambiente><situacaoRecepcao><codigo>100</codigo><descricao>Lote recebido com sucesso ("
					+ guias + " guias)</descricao></situacaoRecepcao><recibo><numero>" + nRec + "</numero><dataHoraRecibo>" + now() + "</dataHoraRecibo><tempoEstimadoProc>1</tempoEstimadoProc></recibo></TRetLote_GNRE>";
		}
		case "TConsLote_GNRE": {
			String nRec = text(d, "numeroRecibo", "");
			String res = RECIBOS.get(nRec);
			return "<TResultLote_GNRE xmlns=\"" + ns + "\"><ambiente>" + text(d, "ambiente", "2") + "</ambiente><numeroRecibo>" + nRec + "</numeroRecibo><situacaoProcess><codigo>"
					+ (res == null ? "602" : "402") + "</codigo><descricao>" + (res == null ? "Recibo nao encontrado" : "Lote processado com sucesso")
					+ "</descricao></situacaoProcess>" + (res == null ? "" : "<resultado>" + res + "</resultado>") + "</TResultLote_GNRE>";
		}
		// Gives the same requirements for every UF and revenue code, unlike the portal, whose
		// configuration differs from state to state.
		case "TConsultaConfigUf":
			return "<TConfigUf xmlns=\"" + ns + "\"><ambiente>" + text(d, "ambiente", "2") + "</ambiente><uf>" + text(d, "uf", "") + "</uf><situacaoConsulta><codigo>450</codigo>"
					+ "<descricao>Consulta da configuracao da UF realizada com sucesso</descricao></situacaoConsulta><exigeUfFavorecida>S</exigeUfFavorecida><exigeReceita>S</exigeReceita>"
					+ (text(d, "receita", null) == null ? "" : "<receitas><receita courier=\"" + text(d, "receita", "") + "\"><exigeDataVencimento>S</exigeDataVencimento></receita></receitas>")
					+ "</TConfigUf>";
		default:
			throw new IllegalArgumentException("Mensagem nao suportada pelo stand-in: " + root);
		}
	}

	/** Checks and keeps one document; returns its protocol element. */
	static String autorizar(Element docEl, String infName, String fam, String chTag, String protName, String ver) throws Exception {
		Element inf = child(docEl, infName);
		String id = inf == null ? "" : inf.getAttribute("Id");
		String chave = id.replaceAll("^[A-Za-z]+", "");
		Doc doc = new Doc();
		doc.chave = chave;
		int cStat = 100;
		String motivo = "Autorizado o uso";
		Element sig = child(docEl, "Signature");
		// Only the signature, the key's length, digits and check digit, and duplicates are
		// checked. The real authorizer also validates the schema and many business rules before it
		// authorizes.
		if (!verificarAssinatura(docEl)) {
			cStat = 297;
			motivo = "Rejeicao: Assinatura difere do calculado";
		} else if (chave.length() != 44 || !chave.matches("\\d+") || chave.charAt(43) != dv(chave.substring(0, 43))) {
			cStat = 236;
			motivo = "Rejeicao: Chave de Acesso com digito verificador invalido";
		} else if (DOCS.containsKey(chave)) {
			cStat = 204;
			motivo = "Rejeicao: Duplicidade de " + fam;
		}
		doc.digVal = sig == null ? "" : text(sig, "DigestValue", "");
		if (cStat == 100) {
			doc.nProt = protocolo();
			doc.nsu = DOCS.size() + 1;
			doc.xml = serialize(docEl);
			Element emit = child(inf, "emit");
			Element dest = child(inf, "dest");
			doc.cnpjEmit = text(emit, "CNPJ", text(emit, "CPF", ""));
			doc.xNomeEmit = text(emit, "xNome", "");
			doc.ieEmit = text(emit, "IE", "");
			doc.ufEmit = text(emit, "UF", "SP");
			doc.cnpjDest = dest == null ? "" : text(dest, "CNPJ", text(dest, "CPF", ""));
			DOCS.put(chave, doc);
		}
		return prot(fam, doc, ver, cStat, motivo);
	}

	static String prot(String fam, Doc doc, String ver, int cStat, String motivo) {
		return "<prot" + fam + " versao=\"" + ver + "\"><infProt><tpAmb>2</tpAmb><verAplic>STANDIN-1.0</verAplic><ch" + fam + ">" + doc.chave + "</ch" + fam
				+ "><dhRecbto>" + now() + "</dhRecbto>" + (doc.nProt == null || cStat != 100 ? "" : "<nProt>" + doc.nProt + "</nProt>") + "<digVal>" + doc.digVal
				+ "</digVal><cStat>" + cStat + "</cStat><xMotivo>" + motivo + "</xMotivo></infProt></prot" + fam + ">";
	}

	static String recibo(String prots) {
		String nRec = "35" + String.format("%013d", SEQ.getAndIncrement());
		RECIBOS.put(nRec, prots);
		return "<cStat>103</cStat><xMotivo>Lote recebido com sucesso</xMotivo><cUF>35</cUF><dhRecbto>" + now() + "</dhRecbto><infRec><nRec>" + nRec
				+ "</nRec><tMed>1</tMed></infRec>";
	}

	/** One event (NF-e, CT-e, MDF-e, NFCom): cancel, CC-e, manifestation, closing... */
	static String evento(Element ev, String fam, String retName, String ver) throws Exception {
		Element inf = child(ev, "infEvento");
		String chave = text(inf, "ch" + fam, "");
		String tpEvento = text(inf, "tpEvento", "");
		Doc doc = DOCS.get(chave);
		int cStat = 135;
		String motivo = "Evento registrado e vinculado a " + fam;
		if (!verificarAssinatura(ev)) {
			cStat = 297;
			motivo = "Rejeicao: Assinatura difere do calculado";
		} else if (doc == null) {
			cStat = tpEvento.startsWith("2102") ? 136 : 494;
			motivo = cStat == 136 ? "Evento registrado, mas nao vinculado a NF-e" : "Rejeicao: Chave de Acesso inexistente";
		} else if (tpEvento.equals("110111")) {
			if (doc.cStat == 101) {
				cStat = 218;
				motivo = "Rejeicao: Documento ja esta cancelado na base de dados da SEFAZ";
			} else if (!text(inf, "nProt", "").equals(doc.nProt)) {
				cStat = 222;
				motivo = "Rejeicao: Protocolo de Autorizacao de Uso difere do cadastrado";
			}
		}
		String nProt = cStat == 135 || cStat == 136 ? protocolo() : null;
		String ret = "<" + retName + " versao=\"" + ver + "\"><infEvento><tpAmb>" + text(inf, "tpAmb", "2") + "</tpAmb><verAplic>STANDIN-1.0</verAplic><cOrgao>"
				+ text(inf, "cOrgao", "35") + "</cOrgao><cStat>" + cStat + "</cStat><xMotivo>" + motivo + "</xMotivo><ch" + fam + ">" + chave + "</ch" + fam
				+ "><tpEvento>" + tpEvento + "</tpEvento><xEvento>" + esc(text(inf, "descEvento", "")) + "</xEvento><nSeqEvento>" + text(inf, "nSeqEvento", "1")
				+ "</nSeqEvento><dhRegEvento>" + now() + "</dhRegEvento>" + (nProt == null ? "" : "<nProt>" + nProt + "</nProt>") + "</infEvento></" + retName + ">";
		if (doc != null && cStat == 135) {
			if (tpEvento.equals("110111")) {
				doc.cStat = 101;
			}
			doc.eventos.add("<procEvento" + fam + " versao=\"" + ver + "\">" + serialize(ev) + ret.replace(" xmlns=\"\"", "") + "</procEvento" + fam + ">");
		}
		return ret;
	}

	/** Validates every ds:Signature under el with the certificate of its KeyInfo. */
	static boolean verificarAssinatura(Element el) throws Exception {
		NodeList sigs = el.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (sigs.getLength() == 0) {
			return false;
		}
		NodeList all = el.getOwnerDocument().getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (e.hasAttribute("Id")) {
				e.setIdAttribute("Id", true);
			}
		}
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		for (int i = 0; i < sigs.getLength(); i++) {
			DOMValidateContext ctx = new DOMValidateContext(new KeySelector() {
				@Override
				public KeySelectorResult select(KeyInfo ki, Purpose p, AlgorithmMethod m, XMLCryptoContext c) {
					for (Object o : ki.getContent()) {
						if (o instanceof X509Data) {
							for (Object x : ((X509Data) o).getContent()) {
								if (x instanceof X509Certificate) {
									final Key k = ((X509Certificate) x).getPublicKey();
									return () -> k;
								}
							}
						}
					}
					return () -> null;
				}
			}, sigs.item(i));
			ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // NF-e signs with RSA-SHA1
			if (!fac.unmarshalXMLSignature(ctx).validate(ctx)) {
				return false;
			}
		}
		return true;
	}

	static char dv(String ch) {
		int soma = 0, peso = 2;
		for (int i = ch.length() - 1; i >= 0; i--) {
			soma += (ch.charAt(i) - '0') * peso;
			peso = peso == 9 ? 2 : peso + 1;
		}
		int d = 11 - soma % 11;
		return (char) ('0' + (d >= 10 ? 0 : d));
	}

	static String protocolo() {
		return "135" + new SimpleDateFormat("yy").format(new Date()) + String.format("%010d", SEQ.getAndIncrement());
	}

	static String gzip(String s) throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (GZIPOutputStream z = new GZIPOutputStream(b)) {
			z.write(s.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(b.toByteArray());
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	static String serialize(Element el) throws Exception {
		StringWriter w = new StringWriter();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(el), new StreamResult(w));
		return w.toString();
	}

	static Element firstElement(Node n) {
		for (Node c = n == null ? null : n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				return (Element) c;
			}
		}
		return null;
	}

	static Element child(Element el, String localName) {
		if (el == null) {
			return null;
		}
		NodeList nl = el.getElementsByTagNameNS("*", localName);
		return nl.getLength() == 0 ? null : (Element) nl.item(0);
	}

	static List<Element> children(Element el, String localName) {
		List<Element> l = new ArrayList<Element>();
		for (Node c = el == null ? null : el.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element && localName.equals(c.getLocalName())) {
				l.add((Element) c);
			}
		}
		return l;
	}

	static String text(Element el, String localName, String def) {
		Element c = child(el, localName);
		return c == null ? def : c.getTextContent().trim();
	}

	static String cap(String s) {
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
