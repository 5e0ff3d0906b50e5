package br.com.dorrenex.api.pdf;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public class TextExtractor {
	public static String execute(final PDDocument document,  
			final int startPage, final int endPage) throws IOException{

		final StringBuilder lines = new StringBuilder();
		//se o arquivo nao tem permissão de extração lanca exception:
		if (!document.getCurrentAccessPermission().canExtractContent()) {
			throw new IOException( "You do not have permission to extract text" );
		}
		final PDFTextStripper stripper = new PDFTextStripper();
		// Orders text by its position on the page rather than by content-stream order.
		stripper.setSortByPosition(true);

		// The page range is inclusive. Each page is extracted separately and followed by CRLF, so
		// page breaks stay visible.
		for(int index=startPage;index<=endPage; index++){

			stripper.setStartPage( index );// setar a mesma pagina para inicio e fim
			stripper.setEndPage( index );
			lines.append(stripper.getText(document)).append("\r\n");
		}
		return lines.toString();
	}

}
