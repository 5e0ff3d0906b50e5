/*
 * Renders a list of DadosBoleto into one PDF or HTML file with JasperReports. buildPDF wraps the
 * list in a data source that yields one row per boleto and fills the template that getJasperReport
 * compiles, caches and reads through getFile. It then chooses the exporter by the output file
 * name. For HTML, images the exporter writes to a temporary folder are inlined as base64 data
 * URIs, and the folder is removed. The static reportsCache is shared by all calls.
 */
package br.com.dorrenex.api.boleto.builder;

import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.xml.sax.SAXException;

public class JasperPort {

	private static final String DATA_COMPILACAO = "2026-05-25";
	/**
	 * Compiled templates keyed by the model string; entries are never evicted, so a file template
	 * edited on disk is not recompiled while this class stays loaded.
	 */
	private static Map<String, JasperReport> reportsCache = new TreeMap<String, JasperReport>();

	public static void buildPDF(String AUTOR, final List<DadosBoleto> listaBoletos, String modelo_impressao, String nomeArquivo) throws JRException, SAXException, IOException, ParserConfigurationException, L2Exception {
		
	    File arquivo = new File(nomeArquivo);
        JRDataSource jrds = new JRDataSource() {

            // Starts at -1 because the filler calls next() before it reads the fields of the first
            // row; an empty list yields no rows.
            private int i = -1;
            private DadosBoleto atual;
            
            public Object getFieldValue(JRField jrf) throws JRException
            {
            	// Each report field is fetched from the current boleto by its name and expected
            	// class.
            	Object retorno = atual.get(jrf.getName(), jrf.getValueClass());
            	if (retorno instanceof ByteArrayInputStream) {
            		ByteArrayInputStream in = (ByteArrayInputStream) retorno;
            		// Rewinds the stream to its mark, the start by default, so an image already
            		// read on an earlier fetch can be read again.
            		in.reset();
            		return in;
            	} else
            		return retorno;
            }

            public boolean next() throws JRException
            {
                i++;
                if (i < listaBoletos.size()) {
                	atual = listaBoletos.get(i);
                    return true;
                }
                return false;
            }
        };

        Map parametros = new HashMap();
        // When Authorization.hasAuth answers true for "BOLETO", both notice parameters are blank;
        // otherwise the template receives a sample-warning text.
        if (Authorization.hasAuth("BOLETO", DATA_COMPILACAO)) {
        	parametros.put("l2sAVISO", "");
        	parametros.put("l2sSISTEMA", "");
        } else {
        	parametros.put("l2sAVISO", "NÃO RECEBER\nBOLETO DE EXEMPLO\nWWW.EXEMPLOSOFT.EXAMPLE");
        	parametros.put("l2sSISTEMA", "WWW.EXEMPLOSOFT.EXAMPLE");
        }
        
        // The template also gets the boleto count and a pt_BR locale for number and date
        // formatting.
        parametros.put("QTD_BOLETOS", listaBoletos.size());
        parametros.put("REPORT_LOCALE", new Locale("pt", "BR"));
        JasperPrint jasperPrint = JasperFillManager.fillReport(getJasperReport(modelo_impressao), parametros, jrds);
        
	    // The check is case-sensitive: a name ending in ".HTML" goes to the PDF branch.
	    if(nomeArquivo.endsWith(".html")){
	    	
	    		/* Exportar para HTML */

	    		final String out_dir = System.getProperty("java.io.tmpdir");
	    		// A random UUID gives each call its own image folder under the temp directory, and
	    		// the same string is the relative image URI written into the HTML that the replace
	    		// below searches for.
	    		final String img_uri = UUID.randomUUID().toString();
	    		final File img_dir = new File(out_dir + File.separatorChar + img_uri);
	    		JRHtmlExporter rel = new JRHtmlExporter();
	    		rel.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
	    		FileOutputStream out_stream = new FileOutputStream(arquivo);
	    		rel.setParameter(JRHtmlExporterParameter.OUTPUT_STREAM, out_stream);
	    		rel.setParameter(JRHtmlExporterParameter.IMAGES_URI, img_uri+"/");
				rel.setParameter(JRHtmlExporterParameter.IMAGES_DIR, img_dir);
				rel.setParameter(JRHtmlExporterParameter.IS_OUTPUT_IMAGES_TO_DIR, Boolean.TRUE);
	    		// The stream is closed in finally so that the HTML is complete on disk before
	    		// loadFromFile reads it back.
	    		try {
	    			rel.exportReport();
	    		} finally {
	    			out_stream.close();
	    		}
	    		// --- Embeber as imagens no HTML Gerado
	    		final boolean embeded_images = true;
	    		if (embeded_images) {
		    		String data = loadFromFile(arquivo);
		    		// Each image is read whole into memory, deleted, encoded and swapped in where
		    		// the HTML quotes "uuid/name"; for example "uuid/x" becomes
		    		// "data:image/jpg;base64,...".
		    		for (String img : img_dir.list()) {
		    			
		    			File file = new File(img_dir, img);
		    			
		    			RandomAccessFile f = new RandomAccessFile(file, "r");
		    			byte[] b = new byte[(int)f.length()];
		    			f.readFully(b);
		    			f.close();
		    			file.delete();
		    			
		    			String imagemBase64 = Base64.encode(b);
		    			
		    			data = StrUtils.replaceAll(data, "\"" + img_uri + "/" + img+"\"", "\"data:image/jpg;base64,"+imagemBase64+"\"");
		    		}
		    		// Deleting the folder works here because the loop has already deleted every
		    		// file in it.
		    		img_dir.delete();
		    		// Rewrites the same file with the inlined HTML; println adds one more line
		    		// separator at the end.
		    		PrintWriter out = new PrintWriter(arquivo);
		    		out.println(data);
		    		out.close();
	    		}
	    		
	    } else {
	    	
	    	JRPdfExporter exporter = new JRPdfExporter();
	    	 
	    	// Author metadata is added only when AUTOR has text; the title, creator, subject and
	    	// keywords below are set in every case.
	    	if (!StrUtils.isNullOrEmpty(AUTOR)) 
	    		exporter.setParameter(JRPdfExporterParameter.METADATA_AUTHOR, AUTOR);
	    		exporter.setParameter(JRPdfExporterParameter.METADATA_TITLE, "Boleto Bancario");
	    		exporter.setParameter(JRPdfExporterParameter.METADATA_CREATOR, "EXEMPLOSOFT API de Boleto v3.7.30 https://exemplosoft.example/");
	    		exporter.setParameter(JRPdfExporterParameter.METADATA_SUBJECT, "Boleto Bancario");
	    		exporter.setParameter(JRPdfExporterParameter.METADATA_KEYWORDS, "Financeiro");
	    	 	
	    	exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
	    	FileOutputStream saida = new FileOutputStream(arquivo);
	    	exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, saida);
	    	try {
	    		exporter.exportReport();
	    	} finally {
	    		saida.close();
	    	}
	    }
	}

	/**
	 * Reads the file with the platform default charset and joins its lines with the system line
	 * separator, one separator after every line, including the last.
	 */
	private static String loadFromFile(File file) throws IOException {
		BufferedReader inStream = new BufferedReader(new FileReader(file));
		String line = null;
		StringBuilder outString = new StringBuilder();
		String lineSeparator = System.getProperty("line.separator");
		while ((line = inStream.readLine()) != null) {
			outString.append(line);
			outString.append(lineSeparator);
		}
		inStream.close();
		return outString.toString();
	}

	
	/**
	 * Synchronized so that concurrent callers cannot corrupt the TreeMap or compile the same model
	 * twice; the first call per model pays the compile cost.
	 */
	private static synchronized JasperReport getJasperReport(String modelo) throws JRException, L2Exception, FileNotFoundException {
		if (reportsCache.containsKey(modelo))
			return reportsCache.get(modelo);
		
		JasperReport report = JasperCompileManager.compileReport(JRXmlLoader.load(getFile(modelo)));
		reportsCache.put(modelo, report);
		return report;
	}

	
	/**
	 * A model containing any dot is a file path, such as "meu.jrxml"; otherwise "bb" resolves to
	 * the resource "Boleto_bb.jrxml" in this class's package.
	 */
	private static InputStream getFile(String modelo) throws L2Exception, FileNotFoundException {
		if (modelo.contains(".")){
			File file = new File(modelo);
			if (file.exists())
				return new FileInputStream(file);
			throw new L2Exception("Arquivo com modelo personalizado não encontrado: '"+modelo+"'.");
		}
		
		// modelo padrão
		InputStream localinput = JasperPort.class.getResourceAsStream("Boleto_"+modelo+".jrxml");
		if (localinput == null)
			throw new L2Exception("Modelo de impressão inexistente: '"+modelo+"'.");
		
		return localinput;
	}

}
