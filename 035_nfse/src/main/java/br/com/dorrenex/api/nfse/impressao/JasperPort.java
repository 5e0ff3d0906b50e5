package br.com.dorrenex.api.nfse.impressao;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

/**
 * Fills a JasperReports template with one row per note (the NOTA_*, PRESTADOR_*, TOMADOR_* maps
 * of Municipio.processarDadosNFSe) and the title parameters, and writes the PDF. The template is
 * a file path or a resource beside this class (.jrxml is compiled, .jasper loaded), such as the
 * bundled nfse.jrxml.
 */
public class JasperPort {

	public static void buildPDF(List<Map<String, Object>> notas, String template, File pdf, Map<String, Object> parametros) throws Exception {
		if (notas == null || notas.isEmpty()) throw new L2Exception("NFS-e: nenhuma nota para imprimir.");
		JasperReport report = loadReport(template);
		Collection<Map<String, ?>> rows = new ArrayList<Map<String, ?>>(notas);
		Map<String, Object> params = new HashMap<String, Object>();
		if (parametros != null) params.putAll(parametros);
		JasperPrint print = JasperFillManager.fillReport(report, params, new JRMapCollectionDataSource(rows));
		JasperExportManager.exportReportToPdfFile(print, pdf.getAbsolutePath());
	}

	private static JasperReport loadReport(String template) throws Exception {
		if (StrUtils.isNullOrEmpty(template)) throw new L2Exception("NFS-e: modelo de impressão não informado.");
		File f = new File(template);
		InputStream in = f.isFile() ? new FileInputStream(f) : JasperPort.class.getResourceAsStream(template);
		if (in == null) throw new L2Exception("NFS-e: modelo de impressão não encontrado: " + template);
		try {
			if (template.toLowerCase().endsWith(".jasper")) return (JasperReport) JRLoader.loadObject(in);
			return JasperCompileManager.compileReport(in);
		} finally {
			in.close();
		}
	}
}
