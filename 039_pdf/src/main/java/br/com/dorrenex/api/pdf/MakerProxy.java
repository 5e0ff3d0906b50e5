/*
 * Static entry point for the PDF operations. Every method forwards its arguments unchanged to one
 * shared MakerProxyV2 instance and returns its result. Documents travel as Object handles: a
 * loaded PDDocument, a File or a path string, each of which the implementation resolves per call.
 */
package br.com.dorrenex.api.pdf;

import java.io.IOException;

public class MakerProxy {
	private static final String COMPILATION_DATE="2022-05-26";
	private static final String API_PDF_RESOURCE_NAME="PDF";
	/**
	 * One instance serves all callers, so its record of open source documents is shared across
	 * threads.
	 */
	static final MakerProxyIntf proxy = new MakerProxyV2();
	
	/**
	 * A null or empty name gives a new blank document; otherwise the file is loaded.
	 */
	public static final Object l2sPDFopenFile(String fileName) throws Exception {
		return proxy.l2sPDFopenFile(fileName);
	}
	
	public static final int l2sPDFgetNumberOfPages(Object arquivo) throws Exception {
		return proxy.l2sPDFgetNumberOfPages(arquivo);	
	}
	
	public static final void l2sPDFcloseFile(Object file) throws Exception {
		proxy.l2sPDFcloseFile(file);
	}
	
	/**
	 * Pages are 1-based and inclusive, and 0 means the first page or the last page respectively.
	 */
	public static final boolean l2sPDFaddPages(Object pdfDestino, Object arquivo, int nPageIni, int nPageFim) throws Exception {
		return proxy.l2sPDFaddPages(pdfDestino, arquivo, nPageIni, nPageFim);
	}
	
	public static final void l2sPDFdrawImage(Object arquivoPdf, int nPage, Double x, Double y, String imgPath) throws Exception {
		proxy.l2sPDFdrawImage(arquivoPdf, nPage, x, y, imgPath);
	}
	
	/**
	 * arquivoS must be a List; each element's String.valueOf is read as a source path.
	 */
	public static final void l2sPDFjuntarArquivos(Object arquivoS, String pdfDestino) throws Exception {
		proxy.l2sPDFjuntarArquivos(arquivoS, pdfDestino);
	}
				
	/**
	 * cor is decoded as a colour string, so "#FF0000" draws red.
	 */
	public static void l2sPDFdrawRect(Object pdf, int nPagina, Double x, Double y, Double width 
			, Double height, Object cor, Double linewidth) throws Exception{
		proxy.l2sPDFdrawRect(pdf,  nPagina,  x,  y,  width,  height,  cor,  linewidth);
	}

	public static final boolean l2sPDFgetPagePreview(Object pdf, int nPagina, String fileName) throws Exception {
		return proxy.l2sPDFgetPagePreview(pdf, nPagina, fileName);
	}
		
	public static final void l2sPDFaddText(Object pdf, int nPagina, String NomeFonte, int tamanhoFonte, float posX, float posY, String text, String align) throws Exception {
		proxy.l2sPDFaddText(pdf, nPagina, NomeFonte, tamanhoFonte, posX, posY, text, align);
	}
	
	public static final void l2sPDFaddText(Object pdf, int nPagina, String NomeFonte, String Color, int tamanhoFonte, float posX, float posY, String text, String align) throws Exception {
		proxy.l2sPDFaddText(pdf, nPagina, NomeFonte, Color, tamanhoFonte, posX, posY, text, align);
	}
	
	public static final void l2sPDFsetDocInformation(Object pdf, String author, String title, String subject, String keywords) throws Exception {
		proxy.l2sPDFsetDocInformation(pdf,  author, title, subject,  keywords);
	}
	
	public static final void l2sPDFsetDocCustomMetadataValue(Object pdf, String key, String value) throws Exception {
		proxy.l2sPDFsetDocCustomMetadataValue(pdf,  key, value);
	}
	
	/**
	 * A successful save also closes the document, so the handle must not be edited afterwards.
	 */
	public static void l2sPDFsaveFile(Object doc, String filename) throws Exception {
	proxy.l2sPDFsaveFile(doc,  filename);	
	}
	
	/**
	 * The first argument is read as a source path, not as an open handle.
	 */
	public static void l2sPDFcombine2Pages(Object arquivoPdf, String fileName) throws IOException {
		proxy.l2sPDFcombine2Pages(arquivoPdf, fileName);
	}	
	
	public static String l2sPDFextractAllText(Object arquivoPdf, int nFirst, int nLast) throws Exception {
		return proxy.l2sPDFextractAllText(arquivoPdf, nFirst, nLast);
	}
	
}
