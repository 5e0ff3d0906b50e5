/*
 * Declares the operations that MakerProxy forwards and MakerProxyV2 carries out. Document
 * parameters are typed Object so callers can pass a loaded document or a location. Page numbers
 * across these methods are 1-based.
 */
package br.com.dorrenex.api.pdf;

import java.io.IOException;

public interface MakerProxyIntf {

	public Object l2sPDFopenFile(String fileName) throws Exception;
	
	public int l2sPDFgetNumberOfPages(Object arquivo) throws Exception;
	
	public void l2sPDFcloseFile(Object file) throws Exception;
	
	/**
	 * In MakerProxyV2, 0 for nPageIni or nPageFim means the first or last page of arquivo.
	 */
	public boolean l2sPDFaddPages(Object pdfDestino, Object arquivo, int nPageIni, int nPageFim) throws Exception;
	
	public void l2sPDFjuntarArquivos(Object arquivoS, String pdfDestino) throws Exception;

	public void l2sPDFdrawRect(Object pdf, int nPagina, Double x, Double y, Double width 
			, Double height, Object cor, Double linewidth) throws Exception;
	
	public boolean l2sPDFgetPagePreview(Object pdf, int nPagina, String fileName) throws Exception;
	
	/**
	 * The overload without a colour draws in black.
	 */
	public void l2sPDFaddText(Object pdf, int nPagina, String NomeFonte, int tamanhoFonte, float posX, float posY, String text, String align) throws Exception;

	public void l2sPDFaddText(Object pdf, int nPagina, String NomeFonte, String Color, int tamanhoFonte, float posX, float posY, String text, String align) throws Exception;

	public void l2sPDFdrawImage(Object arquivoPdf, int nPage, Double x, Double y, String imgPath) throws Exception;
	
	public void l2sPDFsetDocInformation(Object pdf, String author, String title, String subject, String keywords) throws Exception;
	
	public void l2sPDFsaveFile(Object doc, String filename) throws Exception;
	
	/**
	 * Declares only IOException, unlike the other methods, so implementations cannot throw checked
	 * exceptions of other types here.
	 */
	public void l2sPDFcombine2Pages(Object arquivoPdf, String fileName) throws IOException;
	
	public boolean removerTexto(Object object) throws Exception;

	void l2sPDFsetDocCustomMetadataValue(Object pdf, String key, String value) throws Exception;

	String l2sPDFextractAllText(Object arquivoPdf, int nFirst, int nLast) throws Exception;

}
