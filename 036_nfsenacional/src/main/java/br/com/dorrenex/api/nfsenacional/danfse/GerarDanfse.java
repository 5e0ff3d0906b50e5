/*
 * Parses the NFS-e XML, picks the infNFSe, infDPS, emit and toma elements, and maps their fields,
 * formatted, to report parameters together with a QR Code image of the query address built from
 * the access key. The compiled template is kept in a static field after the first call. The report
 * is filled with a single empty record, so all data reaches it as parameters. The PDF is written
 * to a file or returned as Base64.
 */
package br.com.dorrenex.api.nfsenacional.danfse;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gera o DANFSe (PDF) de uma NFS-e nacional a partir do XML da NFS-e, com o QR Code da consulta
 * pública da chave de acesso, pelo modelo danfse.jrxml ao lado desta classe.
 */
public class GerarDanfse {

	public static final String TEMPLATE = "danfse.jrxml";
	public static final String URL_CONSULTA = "https://www.nfse.gov.br/ConsultaPublica/?tpc=1&chave=";

	/**
	 * Compiled once by getReport and shared by every later call.
	 */
	private static JasperReport report;

	/**
	 * @param xml   XML da NFS-e (elemento NFSe)
	 * @param saida Caminho do PDF (uma pasta recebe DANFSe-chave.pdf); NULL ou vazio = memória
	 * @return o caminho do PDF gerado, ou, sem saída, os bytes do PDF em Base64
	 */
	public static String buildPdf(String xml, String saida) throws Exception {
		if (StrUtils.isNullOrEmpty(xml))
			throw new L2Exception("O XML da NFS-e deve ser informado.");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// DOCTYPE declarations make the parse fail.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// first searches only below the root, so infNFSe cannot itself be the root element.
		Element inf = first(doc.getDocumentElement(), "infNFSe");
		if (inf == null)
			throw new L2Exception("O XML informado não é de uma NFS-e (infNFSe ausente).");
		Element dps = first(inf, "infDPS");
		Element emit = first(inf, "emit");
		// With no infDPS, toma stays null and every lookup on it yields null, since first returns
		// null for a null element.
		Element toma = dps == null ? null : first(dps, "toma");

		String chave = inf.getAttribute("Id");
		// An Id such as NFS123 gives the key 123, used for the QR Code and the file name.
		if (chave.startsWith("NFS"))
			chave = chave.substring(3);

		Map<String, Object> parametros = new HashMap<String, Object>();
		parametros.put("CHAVE", chave);
		parametros.put("NUMERO", text(inf, "nNFSe"));
		parametros.put("DH_PROCESSAMENTO", dataHora(text(inf, "dhProc")));
		parametros.put("LOCAL_EMISSAO", text(inf, "xLocEmi"));
		parametros.put("LOCAL_PRESTACAO", text(inf, "xLocPrestacao"));
		parametros.put("NUMERO_DPS", text(dps, "nDPS"));
		parametros.put("SERIE_DPS", text(dps, "serie"));
		parametros.put("DH_EMISSAO_DPS", dataHora(text(dps, "dhEmi")));
		parametros.put("COMPETENCIA", text(dps, "dCompet"));
		parametros.put("EMITENTE_DOC", documento(emit));
		parametros.put("EMITENTE_IM", text(emit, "IM"));
		parametros.put("EMITENTE_NOME", text(emit, "xNome"));
		parametros.put("EMITENTE_ENDERECO", endereco(emit));
		parametros.put("EMITENTE_CONTATO", join(" - ", text(emit, "fone"), text(emit, "email")));
		parametros.put("TOMADOR_DOC", documento(toma));
		parametros.put("TOMADOR_NOME", text(toma, "xNome"));
		parametros.put("TOMADOR_ENDERECO", endereco(toma));
		parametros.put("TOMADOR_CONTATO", join(" - ", text(toma, "fone"), text(toma, "email")));
		parametros.put("SERVICO_CODIGO", join(" / ", text(dps, "cTribNac"), text(dps, "cTribMun")));
		parametros.put("SERVICO_DESCRICAO", text(dps, "xDescServ"));
		parametros.put("VALOR_SERVICO", text(dps, "vServ"));
		parametros.put("VALOR_BC", text(inf, "vBC"));
		parametros.put("ALIQUOTA", text(inf, "pAliqAplic"));
		parametros.put("VALOR_ISSQN", text(inf, "vISSQN"));
		parametros.put("VALOR_LIQUIDO", text(inf, "vLiq"));
		parametros.put("QRCODE", QrCodeGenerator.generateQrCodeImage2(URL_CONSULTA + chave, 150, 150));

		// JREmptyDataSource(1) supplies one record so the detail band prints once.
		JasperPrint print = JasperFillManager.fillReport(getReport(), parametros, new JREmptyDataSource(1));
		if (StrUtils.isNullOrEmpty(saida))
			return Base64.encode(JasperExportManager.exportReportToPdf(print));
		File pdf = new File(saida);
		// A folder gets a file named DANFSe- plus the key; any other path is the file itself.
		if (pdf.isDirectory())
			pdf = new File(pdf, "DANFSe-" + chave + ".pdf");
		JasperExportManager.exportReportToPdfFile(print, pdf.getAbsolutePath());
		return pdf.getAbsolutePath();
	}

	/**
	 * Synchronized so concurrent first calls compile the template only once.
	 */
	private static synchronized JasperReport getReport() throws Exception {
		if (report == null) {
			InputStream in = GerarDanfse.class.getResourceAsStream(TEMPLATE);
			if (in == null)
				throw new L2Exception("Modelo do DANFSe não encontrado: " + TEMPLATE);
			try {
				report = JasperCompileManager.compileReport(in);
			} finally {
				in.close();
			}
		}
		return report;
	}

	// Primeiro elemento descendente com o nome local informado (com ou sem prefixo)
	private static Element first(Element el, String name) {
		if (el == null)
			return null;
		// All descendants in document order; the first whose name equals name or ends in a colon
		// plus name wins.
		NodeList list = el.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			String nome = n.getNodeName();
			if (nome.equals(name) || nome.endsWith(":" + name))
				return (Element) n;
		}
		return null;
	}

	private static String text(Element el, String name) {
		Element e = first(el, name);
		// Text is trimmed; a missing element gives null.
		return e == null ? null : e.getTextContent().trim();
	}

	private static String documento(Element el) {
		String cnpj = text(el, "CNPJ");
		// Only a 14-character CNPJ or 11-character CPF is masked, e.g. 12345678000190 becomes
		// 12.345.678/0001-90; otherwise the raw CNPJ, else the raw CPF, is returned.
		if (!StrUtils.isNullOrEmpty(cnpj) && cnpj.length() == 14)
			return cnpj.replaceFirst("(\\d{2})(\\d{3})(\\d{3})(\\d{4})(\\d{2})", "$1.$2.$3/$4-$5");
		String cpf = text(el, "CPF");
		if (!StrUtils.isNullOrEmpty(cpf) && cpf.length() == 11)
			return cpf.replaceFirst("(\\d{3})(\\d{3})(\\d{3})(\\d{2})", "$1.$2.$3-$4");
		return cnpj != null ? cnpj : cpf;
	}

	private static String endereco(Element el) {
		// City code and UF are joined first as one part, e.g. Rua A, 10, Centro, 123 / SP before
		// the CEP, with missing parts skipped.
		return join(", ", text(el, "xLgr"), text(el, "nro"), text(el, "xCpl"), text(el, "xBairro"),
				join(" / ", text(el, "cMun"), text(el, "UF")), text(el, "CEP"));
	}

	private static String join(String sep, String... partes) {
		StringBuilder sb = new StringBuilder();
		for (String s : partes) {
			if (StrUtils.isNullOrEmpty(s))
				continue;
			if (sb.length() > 0)
				sb.append(sep);
			sb.append(s);
		}
		// Null, not an empty string, when every part is empty.
		return sb.length() == 0 ? null : sb.toString();
	}

	private static String dataHora(String valor) {
		if (StrUtils.isNullOrEmpty(valor))
			return null;
		try {
			return DateUtils.format(DateUtils.getDate(valor), "dd/MM/yyyy HH:mm:ss");
		} catch (Exception e) {
			// A value DateUtils cannot parse is shown as received.
			return valor;
		}
	}
}
