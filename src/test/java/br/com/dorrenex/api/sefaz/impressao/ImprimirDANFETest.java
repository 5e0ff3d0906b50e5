/*
 * Checks DANFE, DACTE and DAMDFE PDF generation: each test resolves a test XML next to this class,
 * or edits its text, and hands it to pdf(), which renders it through
 * MakerProxy.l2sSEFAZNfeGerarDANFE into a temporary file and returns the text PDFBox extracts. The
 * assertions then look for expected strings in that text. The template test puts a versioned jrxml
 * in an l2s-sefaz directory beside the compiled ImprimirDANFE classes and removes it in a finally
 * block. The licence test expects L2LicenseException once tpAmb is switched to 1.
 */
package br.com.dorrenex.api.sefaz.impressao;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

import br.com.dorrenex.api.sefaz.MakerProxy;
import br.com.dorrenex.api.utils.L2LicenseException;

/** Job 1: DANFE / DACTE / DAMDFE PDF through sefaz.MakerProxy.l2sSEFAZNfeGerarDANFE and the shipped templates. */
public class ImprimirDANFETest {

	/**
	 * Turns the classpath URL into a File, so the resource must be a plain file on disk, not an
	 * entry inside a jar.
	 */
	private static String xml(String nome) throws Exception {
		return new File(ImprimirDANFETest.class.getResource(nome).toURI()).getPath();
	}

	private static String pdf(String xml, String idCSC, String csc) throws Exception {
		File out = File.createTempFile("danfe", ".pdf");
		// The output file already exists when the call writes to it; the logo is an empty string
		// and the extras map is empty.
		MakerProxy.l2sSEFAZNfeGerarDANFE(xml, "", idCSC, csc, new HashMap<String, Object>(), out.getPath());
		// try-with-resources closes the loaded PDDocument even when text extraction throws.
		try (PDDocument doc = PDDocument.load(out)) {
			return new PDFTextStripper().getText(doc);
		}
	}

	@Test
	public void pdfOfEachDocument() throws Exception {
		String nfe = pdf(xml("nfe.xml"), null, null);
		assertTrue(nfe.contains("DANFE") && nfe.contains("PARAFUSO SEXTAVADO 10MM") && nfe.contains("2025-03-15"));
		String nfce = pdf(xml("nfce.xml"), "000001", "0123456789ABCDEF0123456789ABCDEF");
		assertTrue(nfce.contains("VALOR A PAGAR R$ 36.30") && nfce.contains("TROCO R$ 13.70"));
		String mdfe = pdf(xml("mdfe.xml"), null, null);
		assertTrue(mdfe.contains("DAMDFE") && mdfe.contains("ABC1D23") && mdfe.contains("JOAO DA SILVA") && mdfe.contains("998877"));
	}

	/** After a document of one layout version, one of another version is printed with that version's template (l2s-sefaz/name-versao.jrxml). */
	@Test
	public void templateOfEachVersion() throws Exception {
		// The override directory sits under the code source location of ImprimirDANFE, so it only
		// resolves this way when that location is a directory.
		File dir = new File(new File(ImprimirDANFE.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "l2s-sefaz");
		File jrxml = new File(dir, "damdfe1-1.00.jrxml");
		dir.mkdirs();
		String template = new String(java.nio.file.Files.readAllBytes(new File(ImprimirDANFE.class.getResource("damdfe1.jrxml").toURI()).toPath()), "UTF-8");
		// The title literal is changed to "DAMDFE V1", so the extracted text shows which template
		// produced the PDF.
		java.nio.file.Files.write(jrxml.toPath(), template.replace("[\"DAMDFE\"]", "[\"DAMDFE V1\"]").getBytes("UTF-8"));
		try {
			// Prints the versao 3.00 MDF-e first, so the next call proves that a different versao
			// switches templates.
			assertTrue(pdf(xml("mdfe.xml"), null, null).contains("DAMDFE"));
			// v1 holds XML text, not a path; versao 1.00 should select damdfe1-1.00.jrxml.
			String v1 = new String(java.nio.file.Files.readAllBytes(new File(xml("mdfe.xml")).toPath()), "UTF-8").replace("versao=\"3.00\"", "versao=\"1.00\"");
			assertTrue(pdf(v1, null, null).contains("DAMDFE V1"));
		} finally {
			// File.delete on the directory only succeeds when it is empty, which is why the jrxml
			// is deleted first.
			jrxml.delete();
			dir.delete();
		}
	}

	/** A CT-e without protocol takes its key (barcode) and layout version from infCte. */
	@Test
	public void cteWithoutProtocol() throws Exception {
		String cte = pdf(xml("cte.xml"), null, null);
		assertTrue(cte.contains("DACTE") && cte.contains("PEDAGIO") && cte.contains("35250144555666000199550010000001241000001243"));
	}

	/** A CT-e whose root is the CTe element itself (no cteProc wrapper) still lists its documents. */
	@Test
	public void cteWithoutWrapper() throws Exception {
		String xml = new String(java.nio.file.Files.readAllBytes(new File(xml("cte.xml")).toPath()), "UTF-8")
				.replace("<cteProc xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"4.00\"><CTe>", "<CTe xmlns=\"http://www.portalfiscal.inf.br/cte\">")
				.replace("</cteProc>", "");
		String cte = pdf(xml, null, null);
		assertTrue(cte, cte.contains("35250144555666000199550010000001241000001243"));
	}

	/** A production (tpAmb 1) document needs the DANFE licence. */
	@Test
	public void productionNeedsLicence() throws Exception {
		// tpAmb 2 becomes 1, so the same document counts as a production document.
		String prod = new String(java.nio.file.Files.readAllBytes(new File(xml("nfe.xml")).toPath()), "UTF-8").replace("<tpAmb>2<", "<tpAmb>1<");
		try {
			pdf(prod, null, null);
			fail("printed without licence");
		} catch (L2LicenseException e) {
			// licence check in force
		}
	}
}
