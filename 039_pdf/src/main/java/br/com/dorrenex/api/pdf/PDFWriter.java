package br.com.dorrenex.api.pdf;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Static drawing helpers that take millimetres measured from the top-left corner; each call
 * appends its own content stream to the page.
 */
public class PDFWriter {
	public static final int ALIGN_RIGHT = 1;
	public static final int ALIGN_LEFT = 2;
	public static final int ALIGN_CENTER = 3;
	
	/**
	 * Points per millimetre (72 / 25.4), so 210 mm becomes about 595 pt.
	 */
	private static final float MM_TO_UNITS = 2.8346457F;


	public static void printTextAligned(final PDDocument document, final PDPage page,
			final PDFont  font,
			final Color color, final int size, 
			double x, double y, final String text, final int align) throws IOException {

		// Null or blank text draws nothing and opens no stream.
		if(text==null){
			return;
		}

		if(text.trim().equals("")){
			return;
		}

		// Append mode keeps existing page content, and the reset flag keeps earlier graphics state
		// from affecting this text.
		final PDPageContentStream contentStream = new PDPageContentStream(document, page, AppendMode.APPEND,  true, true);


		// A negative coordinate counts back from the right or bottom edge, so -20 on a 210 mm page
		// gives 190 mm.
		if(x<0){
			x = getPageWidthMM(page) + x;
		}

		if(y<0){
			y = getPageHeightMM(page) + y;
		}


		// Glyph widths are in thousandths of the font size, so 500 units at size 10 gives 5 pt.
		// The result is in points and is subtracted only after x is converted.
		float width = (font.getStringWidth(text) / 1000) * size;

		float xPt, yPt;
		switch(align){
		case ALIGN_RIGHT:
			//Text Matrix para referência
			//    Canvas start X   X
			//     |               |
			//     |Text text text |
			// Y --+               |
			//     |               |
			//     +---------------+
			xPt = mm2pt(x) - width;
			// PDF's origin is bottom-left, so y is flipped: 30 mm on a 297 mm page gives
			// mm2pt(267) = 757 pt.
			yPt = mm2pt(getPageHeightMM(page)-y);
			break;

		case ALIGN_CENTER:
			//Text Matrix para referência
			//    Canvas start   
			//          X   X
			//          | Text| 
			// Y --+     text  |
			//          | text|
			//     +---------------+
			xPt = mm2pt(x) - width / 2;
			yPt = mm2pt(getPageHeightMM(page)-y);
			break;

		case ALIGN_LEFT:
		default:
			//Text Matrix para referência
			//  Canvas start 
			//     X 
			//     | text text text ...............  |
			// Y --+                                  |
			//     |                                  |
			//     +----------------------------------+
			xPt = mm2pt(x);
			yPt = mm2pt(getPageHeightMM(page)-y);
			break;
		}

		contentStream.moveTo(0, 0);
		
		contentStream.beginText();
		contentStream.moveTextPositionByAmount(xPt, yPt);
		contentStream.setFont(font, size);

		contentStream.setNonStrokingColor(color);
		contentStream.drawString(text);
		contentStream.endText();
		contentStream.close();	
	}

	private static double getPageHeightMM(PDPage page) {
		return pt2mm(page.getMediaBox().getHeight());
	}

	private static double getPageWidthMM(PDPage page) {
		return pt2mm(page.getMediaBox().getWidth());
	}

	/**
	 * mm to pt conversion:
	 * 1 pt = 1/72 inch
	 * 1 inch = 25.4 mm
	 */
	private static float mm2pt(double mm) {
		// Rounds to whole points, so positions snap to steps of about 0.35 mm.
		return Math.round(mm*MM_TO_UNITS);
	}

	/**
	 * pt to mm conversion:
	 * 1 pt = 1/72 inch
	 * 1 inch = 25.4 mm
	 */
	private static float pt2mm(float pt) {
		return pt*25.4f/72f;
	}
	
	public static int getTextAlign(String alignStr){
		// Null or unrecognised input falls back to left alignment.
		int align = ALIGN_LEFT;
		if("LEFT".equalsIgnoreCase(alignStr) || "ESQUERDA".equalsIgnoreCase(alignStr)){
			align = ALIGN_LEFT;
		}else if("RIGHT".equalsIgnoreCase(alignStr) || "DIREITA".equalsIgnoreCase(alignStr)){
			align = ALIGN_RIGHT;
		}else if("CENTER".equalsIgnoreCase(alignStr) || "CENTRO".equalsIgnoreCase(alignStr)){
			align = ALIGN_CENTER;
		}
		return align;
	}


	/**
	 * Desenha um retangulo vazio ou pintado
	 * @param document
	 * @param page
	 * @param x
	 * @param y
	 * @param largura
	 * @param altura
	 * @param cor
	 * @param espessura Zero é pintar o retangulo
	 * @throws IOException
	 */

	public static void drawRect(final PDDocument document, final PDPage page,
			Double x, Double y, Double largura, Double altura,
			Color cor, Double espessura) throws IOException {

		// Zero or negative thickness fills the rectangle. A positive value strokes only the
		// outline, with that width in mm.
		boolean fill = espessura <= 0;

		final PDPageContentStream contentStream = new PDPageContentStream(document, page, AppendMode.APPEND,  true, true);

		if(fill){
			contentStream.setNonStrokingColor(cor);
		}else{
			contentStream.setStrokingColor(cor);
			contentStream.setLineWidth(mm2pt(espessura));
		}


		//Text Matrix para referência
		//  Canvas start 
		//     X 
		//      +----------------------------------+
		//     |                                  |
		//     |                                  |
		// Y --+   Retangulo                      |
		//     |                                  |
		//     +----------------------------------+


		float pageHeight = mm2pt(getPageHeightMM(page));

		if(x<0){
			x = getPageWidthMM(page) + x;
		}

		if(y<0){
			y = getPageHeightMM(page) + y;
		}

		float xPt = mm2pt(x);
		float yPt = pageHeight - mm2pt(y);

		float pwidth = mm2pt(largura);
		float height = mm2pt(altura);

		// addRect takes the lower-left corner, so the height is subtracted from the top edge.
		contentStream.addRect(xPt, yPt-height, pwidth, height);

		if(fill){
			contentStream.fill();
		}else{
			contentStream.stroke();
		}
		contentStream.close();
	}

	public static void drawImage(PDDocument document, PDPage page,
			Double x, Double y, PDImageXObject img) throws IOException{
		final PDPageContentStream contentStream = new PDPageContentStream(document, page, AppendMode.APPEND,  true, true);
		
		if(x<0){
			x = getPageWidthMM(page) + x;
		}

		if(y<0){
			y = getPageHeightMM(page) + y;
		}
		
		// y is the top edge measured from the top, as for text and rectangles; drawImage takes the
		// lower-left corner.
		contentStream.drawImage(img, mm2pt(x), mm2pt(getPageHeightMM(page)) - mm2pt(y) - img.getHeight());
		contentStream.close();
	}

}
