/*
 * Acts as a graphical printer in front of another DirectPrinterInterface. Text, images, QR codes
 * and rules are drawn onto an in-memory RGB canvas, and only cortarPapel sends output, by cropping
 * the canvas to the used height and writing it to the proxy as ESC/POS image blocks. Ymm is the
 * shared vertical cursor in millimetres, and printText and printLine advance it. The image methods
 * instead record imgYEnd and imgXEnd, so following text is placed beside the image until
 * finalizarBloco moves the cursor below it. Column count, locking and raw bytes are delegated to
 * the proxy.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Esta é uma impressora virtual.
 * Funciona como um proxy para outra impressora: desenha o conteudo numa imagem em memoria
 * e, ao cortar o papel, envia essa imagem para a impressora real em formato grafico ESC/POS.
 */
public class ImpressoraEscpGrafica implements DirectPrinterInterface {
	
	private final int dpMM;
	private final float larguraMM;
	private final int sizeX;
	private int sizeY;
	private float Ymm = (float)0.0;
	private float Xmm = (float)0.0;
	private BufferedImage bufferedImage;
	private Graphics graphics;
	private int imgYEnd = 0;
	private int imgXEnd = 0;
	private DirectPrinterInterface printerProxy;
	private int fontSize;
	private String fontName;
	private float margemEsquerdaMM;
	
	public ImpressoraEscpGrafica(DirectPrinterInterface printerProxy, Map<String, Object> extras) {
		
		this.fontName = this.getString(extras, "IMPRESSORA_FONTE_NOME", "Lucida Console");
		this.larguraMM = this.getFloat(extras, "LARGURA_MM", 76);// Largura total em mm
		this.margemEsquerdaMM = this.getFloat(extras, "MARGEM_ESQUERDA_MM", 0); 
		
		dpMM = this.getInt(extras, "IMPRESSORA_PPM", 8);//Padrao de 8 pontos por mm.
		Xmm = this.margemEsquerdaMM;
		
		// The cast applies to larguraMM before the multiply, so 76.5 mm becomes 76. The default is
		// 76 × 8 = 608 pixels.
		this.sizeX = ((int)larguraMM * dpMM);
		// Defaults to 8 × 210 × 3 = 5040 pixel rows, which is the fixed canvas height.
		this.sizeY = dpMM * 210 * 3; // Altura do buffer: 3 x 210mm
		
		bufferedImage = new BufferedImage(sizeX, sizeY, BufferedImage.TYPE_INT_RGB);
		graphics = bufferedImage.getGraphics();
		
		//Pintando o branco previamente.
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, sizeX, sizeY);
		
		this.printerProxy = printerProxy;
		
		//Calculando a fonte ideal.
		graphics.setColor(Color.BLACK);
		fontSize = 12;
		// Xmm is truncated to whole millimetres here.
		int areaX = sizeX - (((int)Xmm) * dpMM);
		String wText = StrUtils.concatRight("W", "W", printerProxy.getNumColunas());
		// Picks the largest font size from 6 to 23 whose bold line of W's, one per proxy column,
		// still fits the drawable width. If every size fits, the size stays 12. If even size 6 is
		// too wide, the result is 5.
		for (int fS=6; fS<24; fS++) {
			graphics.setFont (new Font ( fontName, Font.BOLD, fS));
			FontMetrics fm = graphics.getFontMetrics();
			int w = fm.stringWidth(wText); // Largura de uma linha cheia de W
			
			if (areaX < w) {
				fontSize = fS-1;
				break;
			}
		}
	}
	
	private int getInt(Map<String, Object> extras, String key, int defValue) {
		Object v = extras.get(key);
		if (v != null) {
			if (v instanceof Number) {
				return ((Number)v).intValue();
			}
			// A non-numeric value that is not a Number is parsed from its text. Text that does not
			// parse throws NumberFormatException.
			return Integer.parseInt(String.valueOf(v));
		}
		return defValue;
	}
	
	private String getString(Map<String, Object> extras, String key, String defValue) {
		Object v = extras.get(key);
		if (v != null) {
			return String.valueOf(v);
		}
		return defValue;
	}
	
	private double getDouble(Map<String, Object> extras, String key, double defValue) {
		Object v = extras.get(key);
		if (v != null) {
			if (v instanceof Number) {
				return ((Number)v).doubleValue();
			}
			return Double.parseDouble(String.valueOf(v));
		}
		return defValue;
	}
	private float getFloat(Map<String, Object> extras, String key, float defValue) {
		Object v = extras.get(key);
		if (v != null) {
			if (v instanceof Number) {
				return ((Number)v).floatValue();
			}
			return Float.parseFloat(String.valueOf(v));
		}
		return defValue;
	}
	
	private static void saveImage(BufferedImage bufferedImage, String tipo) {
	}
	
	private int mmToPixels(float mm) { 
		// Truncates the result, so at 8 dots per mm, 1.3 mm gives 10 pixels, not 10.4.
		return (int)(mm * dpMM);
	}
	private float pixelToMM(int pixels) {
		return (float)pixels / (float)dpMM;
	}

	@Override
	public int printImage(String filePath, boolean center) {
		//Nao suportado; as imagens chegam como BufferedImage.
		return 0;
	}

	@Override
	public int printImage(BufferedImage img, boolean center) {
		// The image is drawn at the cursor and does not move Ymm. Its bottom and right edges are
		// stored for printText and finalizarBloco.
		if (img == null) return -1;
		int x = mmToPixels(this.Xmm);
		if (center) {
			// Centres over the full canvas width, but the offset is added to the left margin. A
			// 400-pixel image on 608 pixels shifts by 104.
			int dX= Math.max(0, this.sizeX - img.getWidth()) ;
			x += (dX / 2);
		}
		
		graphics.drawImage(img, x, mmToPixels(Ymm), img.getWidth(), img.getHeight(), null);
		
		imgYEnd = mmToPixels(Ymm) + img.getHeight();
		imgXEnd = x + img.getWidth();		
		
		return 0;
	}

	@Override
	public int printText(String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold,
			int textAlign) {

		// The requested size only picks the style: FONTE_TITULO gives 1.5 times the computed size
		// (12 becomes 18), and any other value uses the computed size. The fontName, italic and
		// underline arguments are not applied.
		if (fontSize == FONTE_TITULO) {
			fontSize = (int)(this.fontSize * 1.5f);
		} else if (fontSize == FONTE_CABECALHO) {
			fontSize = this.fontSize;
		} else {
			fontSize = this.fontSize;
		}
		
		graphics.setColor(Color.BLACK);
		graphics.setFont (new Font (this.fontName, bold ? Font.BOLD : Font.PLAIN, fontSize));
		// Blank text still changes the graphics font but leaves the cursor where it is.
		if (text == null || text.trim().equals("")) return 0;
		
		int y = mmToPixels(Ymm);
		int xL = mmToPixels(this.Xmm);
		// While the last image reaches below the cursor, the text starts at that image's right
		// edge.
		if (this.imgYEnd > y) {
			xL = this.imgXEnd; //Se é logo após uma imagem, jogar esses dados para o lado...
		}
		
		int wLimit = sizeX - xL;
		int x = xL;
		FontMetrics fm = graphics.getFontMetrics();
		int fontSizeH = fm.getHeight();
		List<String> lines = new ArrayList<>();
		for (String s : text.split("\n")) {
			lines.add(s);
		}
		
		// Wraps each line that is wider than wLimit. The remainder is inserted as the next entry,
		// so this loop checks it again. The separator stays at the start of the remainder.
		for (int l=0; l<lines.size(); l++) {
			String txt= lines.get(l);
			float w = fm.stringWidth(txt);
			if (w > wLimit) {
				
				boolean ok = false;
				//Cortar no ultimo separador em que a linha caiba...
				int txtMin = Math.max(txt.length() / 2, 1);
				// A split is only tried past half of the line's length. If no cut point there
				// fits, the line is drawn unwrapped.
				for (int j=txt.length()-1; j > txtMin; j--) {
					char c = txt.charAt(j);
					if (c == ' ' || c == '\t' || c == '-' || c == '.') {
						String chunk = txt.substring(0, j);
						
						w = fm.stringWidth(chunk.trim());

						if (w <= wLimit) {

							lines.set(l, chunk);
							lines.add(l+1, txt.substring(j));
							ok = true;
							break;
						}
					}
				}
				
				if (!ok) {
					//Sem separador: cortar no ultimo caractere que caiba.
					for (int j=txt.length()-1; j > txtMin; j--) {
						String chunk = txt.substring(0, j);
						w = fm.stringWidth(chunk.trim());
						if (w <= wLimit) {
							
							lines.set(l, chunk);
							lines.add(l+1, txt.substring(j));
							break;
						}
					}
				}
			}
		}
		
		for (String line : lines) {
			int textX = x;
			int w = fm.stringWidth(line);
			switch (textAlign) {
			case ALIGN_CENTER:
				textX = x + (sizeX - x - w) / 2;
				break;
			case ALIGN_RIGTH:
				textX = sizeX - w;
				break;
			case ALIGN_LEFT:
			default:
				textX = x;
				break;
			}
			// Moves y by one line height plus one eighth before drawing, so y ends on the
			// baseline. A 16-pixel height gives 18 pixels per line.
			y += fontSizeH + (fontSizeH / 8);
			graphics.drawString(line, textX, y);
		}

		this.Ymm = pixelToMM(y);
		return 0;
	}

	@Override
	public int printText(String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold) {
		return printText(text, fontName, fontSize, italic, underline, bold, ALIGN_LEFT);
	}

	@Override
	public int printQrCode(String text, int width, int height) {
		if (text == null) return -1;
		BufferedImage imgQrCode = null;
		
		//O tamanho informado e ignorado: o QrCode ocupa 40% da largura.
		width = (int)(sizeX*0.4f);
		height = width;
		
		if (!StrUtils.isNullOrEmpty(text)) {
			
			try {
				imgQrCode = QrCodeGenerator.generateQrCodeImage2(text, width, height);
				
				graphics.drawImage(imgQrCode, mmToPixels(Xmm), mmToPixels(Ymm), imgQrCode.getWidth(), imgQrCode.getHeight(), null);
				imgYEnd = mmToPixels(Ymm)+imgQrCode.getHeight();
				imgXEnd = mmToPixels(Xmm) + imgQrCode.getWidth();	
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return 0;
	}

	@Override
	public int printCode128(String text, int height) {
		return -1;
	}

	@Override
	public int cortarPapel(boolean total) {
		// The canvas must be sent before the proxy cuts, or the receipt content would follow the
		// cut.
		flush();
		return printerProxy.cortarPapel(total);
	}

	@Override
	public int getNumColunas() {
		return printerProxy.getNumColunas();
	}

	@Override
	public void lock() throws L2Exception {
		printerProxy.lock();
	}

	@Override
	public void unlock() {
		printerProxy.unlock();
	}

	//Recorta a imagem ate a altura usada e a envia para a impressora em blocos
	public void flush() {

		int y = mmToPixels(Ymm);
		// The height in use is the lower of the text position and the bottom of the last image,
		// clipped to the canvas height.
		y = Math.min(Math.max(imgYEnd, y), sizeY);
				
		// From here on, the field holds only the used rows.
		bufferedImage = bufferedImage.getSubimage(0, 0, sizeX, y);
		saveImage(bufferedImage, "global");
		
		
		//FORMATO GRAFICO.
		//Define o tamanho do chunk para a impressora.
		int IMG_CHUNK_SIZE = 65025;
		try {
			
			//imprimindo a imagem em chunks.
			for (int i=0; i<bufferedImage.getHeight(); i+=IMG_CHUNK_SIZE) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				ESCPOSApi escPos = new ESCPOSApi(baos);
				BufferedImage block = bufferedImage.getSubimage(0, i, sizeX, Math.min(i+IMG_CHUNK_SIZE-1, bufferedImage.getHeight())-i);
				saveImage(block, "bloco" + i);
				escPos.printImage(block);
				
				printerProxy.writeBytes(baos.toByteArray());
			}
			
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		
	}

	@Override
	//Repassa os bytes diretamente para a impressora real
	public void writeBytes(byte[] byteArray) {
		printerProxy.writeBytes(byteArray);
	}

	@Override
	public void printLine(boolean dupla) {
		// The rule runs from the left margin to the right edge. A single rule sits 1.5 mm below
		// the cursor, and a double rule uses 1.25 and 1.75 mm.
		int x = mmToPixels(Xmm);
		if (dupla) {
			int y = mmToPixels(Ymm + 1.25f);
			graphics.drawLine(x, y, sizeX, y);
			y = mmToPixels(Ymm + 1.75f);
			graphics.drawLine(x, y, sizeX, y);
		} else {
			int y = mmToPixels(Ymm + 1.5f);
			graphics.drawLine(x, y, sizeX, y);
		}
		
		// 3 mm is 24 pixels at the default 8 dots per mm.
		Ymm += 3.0;
	}

	@Override
	public boolean canAlign() {
		return true;
	}

	@Override
	public void finalizarBloco() {
		int y = mmToPixels(Ymm) ; 
		// Moves the cursor below an image that reaches past it, so later text starts under the
		// image instead of beside it.
		if (imgYEnd > y) {
			Ymm =  pixelToMM(imgYEnd);
		}
	}

	@Override
	public boolean isGraphical() {
		return true;
	}
}
