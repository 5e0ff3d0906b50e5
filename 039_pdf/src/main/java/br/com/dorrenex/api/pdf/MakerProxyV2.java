/*
 * Carries out the PDF operations with PDFBox. Every public method first turns its Object argument
 * into a PDDocument through getDocument. A document opened there from a File or path is owned by
 * the call and closed by fecharAvulso before it returns, while a PDDocument passed in stays open
 * for the caller. Pages copied by addPages keep their source open, so those sources are recorded
 * in origens and closed by saveFile or closeFile after the destination. When Authorization.hasAuth
 * fails, opening and saving stamp demonstration text on every page.
 */
package br.com.dorrenex.api.pdf;

import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

class MakerProxyV2 implements MakerProxyIntf {
	private static final String COMPILATION_DATE="2022-05-26";
	private static final String API_PDF_RESOURCE_NAME="PDF";
	/** Sources addPages opened from a path or File, by destination: the copied pages share their
	 * streams, so they stay open until the destination is saved or closed. */
	private final Map<PDDocument, List<PDDocument>> origens = Collections.synchronizedMap(new IdentityHashMap<PDDocument, List<PDDocument>>());
	
	/**
	 * An encrypted document is closed and loaded again from the same path with a password
	 * argument.
	 */
	public final Object l2sPDFopenFile(String fileName) throws Exception {
		PDDocument arquivoPdf;
		
		if (StrUtils.isNullOrEmpty(fileName)) {
			arquivoPdf=new PDDocument();
		}else {
			arquivoPdf=PDDocument.load(new File(fileName));
		}
		if(arquivoPdf.isEncrypted()) {
			arquivoPdf.close();
			arquivoPdf=PDDocument.load(new File(fileName), "");
		}
		
		//Marca dagua
		if (!Authorization.hasAuth(API_PDF_RESOURCE_NAME, COMPILATION_DATE)) {
			// Pages are counted from 0 here but passed as nPagina + 1 because addText is 1-based;
			// a new blank document has no pages, so it gets no stamp.
			for(int nPagina=0;nPagina<arquivoPdf.getNumberOfPages();nPagina++) {
				l2sPDFaddText(arquivoPdf, nPagina + 1,"Arial", 16, 30, 60,  "HTTP://www.pdfdemo.example/", "CENTER");
				l2sPDFaddText(arquivoPdf, nPagina + 1,"Arial", 14, 80, 100,  "VERSÃO DE AVALIAÇÃO HTTP://www.pdfdemo.example/", "CENTER");
				l2sPDFaddText(arquivoPdf, nPagina + 1,"Arial", 14, 50, 200,  "DEMONSTRACAO: HTTP://WWW.PDFDEMO.EXAMPLE/", "CENTER");
			}
		}
		return arquivoPdf;
	}
	
	/**
	 * A path or File argument is opened only to be counted and is then closed again.
	 */
	public final int l2sPDFgetNumberOfPages(Object arquivo) throws Exception {
		PDDocument doc = getDocument(arquivo);
		try {
			return doc.getNumberOfPages();
		} finally {
			fecharAvulso(arquivo, doc);
		}
	}

	/**
	 * Closes doc only when getDocument loaded it itself, that is when arquivo was not already a
	 * PDDocument.
	 */
	private void fecharAvulso(Object arquivo, PDDocument doc) throws IOException {
		if (!(arquivo instanceof PDDocument))
			doc.close();
	}
	
	/**
	 * The destination is closed before its recorded sources, which it may still reference.
	 */
	public final void l2sPDFcloseFile(Object file) throws Exception {
			PDDocument doc = getDocument(file);
			doc.close();
			fecharOrigens(doc);
	}

	/**
	 * remove takes the list out of the map, so a second call for the same destination closes
	 * nothing. The map compares keys by identity, not by equals.
	 */
	private void fecharOrigens(PDDocument destino) throws IOException {
		List<PDDocument> lista = origens.remove(destino);
		if (lista != null)
			for (PDDocument origem : lista)
				origem.close();
	}
	
	public final String l2sPDFextractAllText(Object arquivoPdf, int nFirst, int nLast) throws Exception {
		
		PDDocument dPdf=getDocument(arquivoPdf);
		try {
			// Out-of-range bounds are clamped; on a 10-page document, (0, 50) extracts pages 1 to
			// 10.
			if (nFirst<=0)
				nFirst=1;
			if(nLast<=0 || nLast>dPdf.getNumberOfPages())
				nLast=dPdf.getNumberOfPages();
			return TextExtractor.execute(dPdf, nFirst, nLast);
		} finally {
			fecharAvulso(arquivoPdf, dPdf);
		}
	}
	
	public final boolean l2sPDFaddPages(Object pdfDestino, Object arquivo, int nPageIni, int nPageFim) throws Exception {
		PDDocument pDestino=getDocument(pdfDestino);
		PDDocument pdOrigem=getDocument(arquivo);
		// A source is recorded only when this call opened it and the caller owns the destination.
		// A PDDocument source stays the caller's to keep open until the destination is saved.
		if (pdfDestino instanceof PDDocument && !(arquivo instanceof PDDocument))
			origens.computeIfAbsent(pDestino, d -> new ArrayList<PDDocument>()).add(pdOrigem);
		PDPageTree pages = pdOrigem.getDocumentCatalog().getPages();
		

		// Example: start 3 and end 0 on a 5-page source copies pages 3, 4 and 5.
		if (nPageIni==0)
			nPageIni=1;
		
		if (nPageFim==0)
			nPageFim=pages.getCount();
		
		for (int p=nPageIni; p<=nPageFim; p++)
		{
			// PDPageTree indexes from 0, hence p-1.
			pDestino.addPage(pages.get(p-1));
		}
		
		return true;
	}
	
	public final void l2sPDFjuntarArquivos(Object arquivoS, String pdfDestino) throws Exception {
		List arquivos = (List) arquivoS;
		
		PDFMergerUtility PDFmerger = new PDFMergerUtility();
		//Adding files which are to be merged
		for (Object obj : arquivos) {
			// Sources are added in list order, which is the page order of the merged file.
			PDFmerger.addSource(String.valueOf(obj));
		}
		//Setting the destination file
		PDFmerger.setDestinationFileName(pdfDestino);
		//Merging the documents
		PDFmerger.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());

	}
				
	public void l2sPDFdrawRect(Object pdf, int nPagina, Double x, Double y, Double width 
			, Double height, Object cor, Double linewidth) throws Exception{
		Color dcor=Color.decode(String.valueOf(cor));
		PDDocument doc = getDocument(pdf);
		// nPagina is 1-based.
		PDPage pageAtual = doc.getDocumentCatalog().getPages().get(nPagina - 1);
		PDFWriter.drawRect(doc, pageAtual,  x,  y,  width  , height, dcor, linewidth);
		fecharAvulso(pdf, doc);
	}

	public void l2sPDFdrawImage(Object arquivoPdf, int nPage, Double x, Double y, String imgPath) throws Exception {
		PDDocument doc = getDocument(arquivoPdf);
		PDImageXObject imagem;
		
		File file = new File(imgPath);
	    InputStream in = new FileInputStream(file);
	    byte[] bytes = new byte[(int) file.length()];
	    in.read(bytes);
	    in.close();
	    // The resource name encodes page and position; page 2 at (10.0, 5.5) gives
	    // img_2_0010_0006.
	    imagem = PDImageXObject.createFromByteArray(doc, bytes, String.format("img_%d_%04.0f_%04.0f", nPage, x, y));
	    
	    
	    PDPage pageAtual;
	    // A page number past the end appends just one new page the size of the image, so nPage 7
	    // on a 3-page document adds page 4.
	    if (nPage<=doc.getDocumentCatalog().getPages().getCount()) { // pagína existe, coloca imagem...
	    	pageAtual = doc.getDocumentCatalog().getPages().get(nPage - 1);
	    } else {
	    	pageAtual=new PDPage(new PDRectangle(imagem.getWidth(),imagem.getHeight()));
	    	doc.getDocumentCatalog().getPages().add(pageAtual);
	    }
		PDFWriter.drawImage(doc, pageAtual, x, y, imagem);
		fecharAvulso(arquivoPdf, doc);
	}
	
	public final boolean l2sPDFgetPagePreview(Object pdf, int nPagina, String fileName) throws Exception {
		PDDocument doc = getDocument(pdf);
		try {
			PDFRenderer pdfRenderer = new PDFRenderer(doc);
			// 300 DPI scales each point by 300/72, so an A4 page of 595 by 842 points renders at
			// about 2479 by 3508 pixels.
			BufferedImage bim = pdfRenderer.renderImageWithDPI(nPagina-1, 300, ImageType.RGB);
			
			if (bim!=null) {
				ImageIO.write(bim, "jpg", new File(fileName));
				return true;
			}

			return false;
		} finally {
			fecharAvulso(pdf, doc);
		}
	}
	
	public final void l2sPDFaddText(Object pdf, int nPagina, String NomeFonte, int tamanhoFonte, float posX, float posY, String text, String align) throws Exception {
		l2sPDFaddText(pdf, nPagina, NomeFonte, "#000000",  tamanhoFonte, posX, posY, text,  align) ;
		
	}	
	
	public final void l2sPDFaddText(Object pdf, int nPagina, String NomeFonte, String corFonte, int tamanhoFonte, float posX, float posY, String text, String align) throws Exception {		
		// A null or empty colour means black; anything else must be a string Color.decode accepts.
		Color cor = (StrUtils.isNullOrEmpty(corFonte)) ? Color.BLACK : Color.decode(corFonte);

		PDDocument doc = getDocument(pdf);
		PDPage pageAtual = doc.getDocumentCatalog().getPages().get(nPagina - 1);
		PDType1Font myFontReg=PDType1Font.TIMES_ROMAN;
		PDType1Font oFonts[] = {
				PDType1Font.TIMES_ROMAN, PDType1Font.TIMES_BOLD,PDType1Font.TIMES_ITALIC,PDType1Font.TIMES_BOLD_ITALIC, 
				PDType1Font.HELVETICA,PDType1Font.HELVETICA_BOLD, PDType1Font.HELVETICA_OBLIQUE, PDType1Font.HELVETICA_BOLD_OBLIQUE,
				PDType1Font.COURIER,PDType1Font.COURIER_BOLD, PDType1Font.COURIER_OBLIQUE, PDType1Font.COURIER_BOLD_OBLIQUE,
				PDType1Font.SYMBOL, PDType1Font.ZAPF_DINGBATS};
		
		// "Times" and a missing name map to Times-Roman. Other names are compared
		// case-insensitively with the standard-14 font names, such as "Helvetica-Bold", and an
		// unmatched name like "Arial" keeps Times-Roman.
		if (StrUtils.isNullOrEmpty(NomeFonte)) {
			myFontReg=PDType1Font.TIMES_ROMAN;
		} else if(NomeFonte.equalsIgnoreCase("Times")) {
			myFontReg=PDType1Font.TIMES_ROMAN;
		} else {
			for(int i=0;i<oFonts.length;i++) {
				if(NomeFonte.equalsIgnoreCase(oFonts[i].getName())) {
					myFontReg=oFonts[i];
					break;
				}
			}
		}
		
		PDFWriter.printTextAligned(doc, pageAtual, myFontReg, cor, tamanhoFonte, posX, posY, text, PDFWriter.getTextAlign(align));
		fecharAvulso(pdf, doc);
	}
	
	public void l2sPDFsetDocCustomMetadataValue(Object pdf, String key, String value) throws Exception {
		PDDocument doc = getDocument(pdf);
		PDDocumentInformation pdd = doc.getDocumentInformation();
		pdd.setCustomMetadataValue(key, value);
		fecharAvulso(pdf, doc);
	}
	
	public void l2sPDFsetDocInformation(Object pdf, String author, String title, String subject, String keywords) throws Exception {
		PDDocument doc = getDocument(pdf);
		PDDocumentInformation pdd = doc.getDocumentInformation();
		// Null arguments leave the field unchanged, and the author also becomes the Creator.
		if (author!=null) {
			pdd.setAuthor(author);
			pdd.setCreator(author);
		}
		if (title!=null)
			pdd.setTitle(title);
		if (subject!=null)
			pdd.setSubject(subject);
		if (keywords!=null)			
			pdd.setKeywords(keywords);		
		// The Producer is overwritten on every call.
		pdd.setProducer("PDFDEMO.EXAMPLE-PDF-API");
		fecharAvulso(pdf, doc);
	}
	
	public void l2sPDFsaveFile(Object doc, String filename) throws Exception {
		PDDocument	arquivoPdf=getDocument(doc);
		
		if (!Authorization.hasAuth(API_PDF_RESOURCE_NAME, COMPILATION_DATE)) {
			PDPageTree pages = arquivoPdf.getDocumentCatalog().getPages();
			for(int nPagina=1;nPagina<=pages.getCount();nPagina++) {
				l2sPDFaddText(arquivoPdf, nPagina,"Arial", 14, 75, 100,  "DEMONSTRAÇÃO: HTTP://WWW.PDFDEMO.EXAMPLE/", "CENTER");
				l2sPDFaddText(arquivoPdf, nPagina,"Arial", 16, 50, 150,  "VERSÃO DE AVALIAÇÃO HTTP://www.pdfdemo.example/", "CENTER");
				l2sPDFaddText(arquivoPdf, nPagina,"Arial", 18, 100, 250,  "HTTP://www.pdfdemo.example/", "CENTER");
			}
		}		
		
		try {
			// Security is cleared so the file is written unencrypted. Save and close failures are
			// printed and passed on to the caller.
			arquivoPdf.setAllSecurityToBeRemoved(true);
			arquivoPdf.save(filename);
			arquivoPdf.close();
			// Sources are closed only after the save, because the copied pages are read from them
			// while writing.
			fecharOrigens(arquivoPdf);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private PDDocument getDocument(Object arquivo) throws Exception {
		PDDocument doc;
		// A File or any other value yields a newly opened document that the calling method must
		// close; other values are read as a path through String.valueOf.
		if (arquivo instanceof PDDocument){
			doc= (PDDocument) arquivo;
		}else if (arquivo instanceof File) {
			doc= (PDDocument) l2sPDFopenFile(((File) arquivo).getAbsolutePath());
		}else {
			doc= (PDDocument) l2sPDFopenFile(String.valueOf(arquivo));
		}

		return doc;
	}
	
	public void l2sPDFcombine2Pages(Object arquivoPdf, String fileName) throws IOException {
		// String.valueOf means a path string or a File both give the source path.
		PDFMerge.createTwoUp(String.valueOf(arquivoPdf), fileName);
	}

	@Override
	public boolean removerTexto(Object object) throws Exception {
		return false;
	}
	
}
