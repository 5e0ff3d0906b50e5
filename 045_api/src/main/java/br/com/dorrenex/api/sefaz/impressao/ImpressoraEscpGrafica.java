/*
 * Draws receipt content onto an in-memory white bitmap instead of sending text to the printer,
 * then turns that bitmap into ESC/POS raster bytes when flushed. Text, images, QR codes and rules
 * are placed at a millimetre cursor (Xmm, Ymm), converted to pixels through dpMM. Images record
 * their right and bottom edges so that following text flows beside them until finalizarBloco moves
 * the cursor below. cortarPapel flushes the bitmap to the wrapped proxy before cutting; the proxy
 * also supplies column count, locking and raw byte output.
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
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImpressoraEscpGrafica implements DirectPrinterInterface {


	/**
	 * Printer resolution in dots per millimetre, default 8; every mm/pixel conversion uses it.
	 */
	private final int dpMM;
	private final float larguraMM;
	private final int sizeX;
	/**
	 * Canvas height is fixed at 630 mm worth of dots, e.g. 8 * 630 = 5040 pixels; flush never
	 * crops beyond it.
	 */
	private int sizeY;

	/**
	 * Vertical cursor in millimetres, advanced by printText, printLine and finalizarBloco.
	 */
	private float Ymm = 0;
	private float Xmm = 0;

	private BufferedImage bufferedImage;
	private Graphics graphics;

	/**
	 * Bottom and right pixel edges of the last drawn image or QR code; printText starts text at
	 * imgXEnd while imgYEnd is still below the cursor.
	 */
	private int imgYEnd = 0;
	private int imgXEnd = 0;
	private DirectPrinterInterface printerProxy;
	private int fontSize;
	private String fontName;
	private float margemEsquerdaMM;

	public ImpressoraEscpGrafica(DirectPrinterInterface printerProxy, Map<String, Object> properties) {
        this.fontName = getString(properties, "IMPRESSORA_FONTE_NOME", "Lucida Console");
		larguraMM = getFloat(properties, "LARGURA_MM", 76.f);
		margemEsquerdaMM = getFloat(properties, "MARGEM_ESQUERDA_MM", 0.f);
		dpMM = this.getInt(properties, "IMPRESSORA_PPM", 8);

		this.Xmm = margemEsquerdaMM;
		// The cast applies to larguraMM before multiplying, so a fractional width is truncated:
		// 76.5 mm at 8 dpMM gives 76 * 8 = 608 pixels.
		sizeX = (int) larguraMM * dpMM;
		sizeY = dpMM * 210 * 3;

		bufferedImage = new BufferedImage(sizeX, sizeY, BufferedImage.TYPE_INT_RGB);
		graphics = bufferedImage.getGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, sizeX, sizeY);
		this.printerProxy=printerProxy;
		graphics.setColor(Color.BLACK);

		// Detectar o melhor tamanho de fonte baseado na impressora.
		fontSize = 12;
		// Usable width right of the left margin; Xmm is also truncated to whole millimetres here.
		int frx=sizeX - (int) Xmm * dpMM;
		String frt = StrUtils.concatRight("W","W", printerProxy.getNumColunas());		
		// Tries bold sizes 6 to 23 and keeps the one before the first that overflows the reference
		// string; if all fit, fontSize stays 12, and if even 6 overflows it becomes 5.
		for(int i=6;i<24;i++) {
			graphics.setFont(new Font(fontName, Font.BOLD, i));
			if (frx < graphics.getFontMetrics().stringWidth(frt)) {
				fontSize=i-1;
				break;	
			}
		}	
	}	

	/**
	 * Numbers are converted directly, anything else is parsed from its string form, so a
	 * non-numeric string throws NumberFormatException.
	 */
	private int getInt(Map<String, Object> properties, String key, int defaultValue) {
        Object obj=properties.get(key);
        if (obj!=null) {
        	if (obj instanceof Number) {
        		return ((Number)obj).intValue();
        	}else {
        	    return Integer.parseInt(String.valueOf(obj));	
        	}

        } else {
        	return defaultValue;
        }
	}
	private String getString(Map<String, Object> properties, String key, String defaultValue) {
        Object obj=properties.get(key);
        if (obj!=null) {
    	    return String.valueOf(obj);	
        } else {
        	return defaultValue;
        }
	}
	private double getDouble(Map<String, Object> properties, String key, double defaultValue) {
        Object obj=properties.get(key);
        if (obj!=null) {
        	if (obj instanceof Number) {
        		return ((Number)obj).doubleValue();
        	}else {
        	    return Double.parseDouble(String.valueOf(obj));	
        	}

        } else {
        	return defaultValue;
        }
	}
	private float getFloat(Map<String, Object> properties, String key, float defaultValue) {
        Object obj=properties.get(key);
        if (obj!=null) {
        	if (obj instanceof Number) {
        		return ((Number)obj).floatValue();
        	}else {
        	    return Float.parseFloat(String.valueOf(obj));	
        	}

        } else {
        	return defaultValue;
        }
	}
	private static void saveImage(BufferedImage j,String nome) {
	}
	/**
	 * Truncates toward zero, e.g. 1.25 mm at 8 dpMM gives 10 pixels.
	 */
	private int mmToPixels(float x) {
		return (int) (x*dpMM);
	}

	private float pixelToMM(int x) {
		return (float) x /dpMM;
	}
	public int printImage(final String caminhoArquivo, final boolean centrado) {
		try {
			return printImage(ImageIO.read(new File(caminhoArquivo)),centrado);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}		
	}

	/**
	 * Returns -1 for a null image, otherwise 0. Centring adds half the free canvas width to the
	 * margin offset: a 400-pixel image on 608 pixels shifts by 104.
	 */
	public int printImage(final BufferedImage img, final boolean centrado) {
		if (img==null) {
			return -1;
		}
		int ix=mmToPixels(Xmm);
		if (centrado) {	    
			ix=ix+(Math.max(0,sizeX-img.getWidth())/2);
		}

		graphics.drawImage(img, ix,mmToPixels(Ymm), img.getWidth(),img.getHeight(), null);
		imgYEnd = mmToPixels(Ymm)+img.getHeight();
		imgXEnd = ix+img.getWidth();	    
		return 0;
	}
	@Override
	public int printText(String text, String file, int fontSize, boolean flag1, boolean flag2, boolean b) {
		return printText(text,file, fontSize, flag1, flag2, b, 1);
	}
	@Override
	public int printText(String text, String file, int fontSize, boolean flag1, boolean flag2, boolean b, int align) {
		int fs;
		// Size 16 draws at 1.5 times the detected size; every other size uses the detected size
		// unchanged.
		if (fontSize==16) {
			fs=(int)(this.fontSize*1.5f);
		} else if(fontSize==14){
			fs=this.fontSize;
		} else {
			fs=this.fontSize;
		} 
		graphics.setColor(Color.BLACK);
		graphics.setFont(	new Font(fontName,b?Font.BOLD:Font.PLAIN,fs)	);
		// Blank text sets the font but draws nothing and leaves the cursor where it is.
		if (text==null || text.trim().equals("")) {
			return 0;
		}
		int originY = mmToPixels(Ymm);
		int originX = mmToPixels(Xmm);
		// While the last image still extends below the cursor, text is drawn to its right.
		if (imgYEnd> originY) {
			originX=imgXEnd;
		}
		int spacingTX = sizeX-originX;
		int spacingTY = originX;
		FontMetrics fontm=graphics.getFontMetrics();
		int fontHeight=fontm.getHeight();
		List<String> items = new ArrayList<String>();
		String splitedNewLines[] = text.split("\n");
		for(String s:splitedNewLines) {
			items.add(s);
		}
		// The list grows while it is scanned, so each remainder is checked and split again. A line
		// is split first at the last space, tab, hyphen or period in its second half whose prefix
		// fits. Failing that, it is cut at the longest prefix that fits. If neither exists, the
		// line stays too wide.
		for(int i=0;i<items.size();i++) {
			String s = items.get(i);
			int stringWidth = fontm.stringWidth(s);			
			if (stringWidth>spacingTX) {
				boolean done=false; // Achou
				int min=Math.max(s.length()/2,1);
				for(int j=s.length()-1;j>min;j--) {
					char c = s.charAt(j);
					if (c ==' ' || c == '\t' || c == '-' || c == '.') {						
						String s2 = s.substring(0,j);
						if (fontm.stringWidth(s2.trim())<=spacingTX) {							
							items.set(i, s2);
							items.add(i+1,s.substring(j));
							done=true;
							break;
						}						
					}
				}
				if (!done) {
					for(int j=s.length()-1;j>min;j--) {
						String s2 = s.substring(0,j);
						if (fontm.stringWidth(s2.trim())<=spacingTX) {							
							items.set(i, s2);
							items.add(i+1,s.substring(j));
							break;
						}			
					}					
				}
			}
		}
		for(String s:items) {
			int posX=originX;
			int stringWidth = fontm.stringWidth(s);
			switch(align) {
			case 1: posX = originX; break ;// esquerda
			// Centre uses only the space right of originX, while right alignment ignores the
			// origin.
			case 2: posX = originX+((sizeX-originX) - stringWidth)/2; break;// centro
			case 3: posX = sizeX - stringWidth; break;// direita
			}
			// The baseline moves down before drawing, by the line height plus an eighth: a height
			// of 16 gives 18 pixels.
			originY+=fontHeight+(fontHeight/8);
			graphics.drawString(s, posX, originY);
		}

		// Leaves the cursor on the last baseline drawn.
		Ymm=pixelToMM(originY); 
		return 0;
	}
	public int printQrCode(String text, int file, int align) {
		if (text==null) {
			return -1;
		}
		BufferedImage img2 = null;
		// The QR side is 40% of canvas width, e.g. 608 gives 243 pixels.
		int qrsize=(int) (sizeX*.4f);
		int qrsizeHeight=qrsize;
		// Null text returns -1; empty text returns 0 with nothing drawn. A generation IOException
		// is only printed, and the method still returns 0.
		if (!StrUtils.isNullOrEmpty(text)) {
			try {
				img2 = QrCodeGenerator.generateQrCodeImage2(text, qrsize,qrsizeHeight);
				graphics.drawImage(img2, mmToPixels(Xmm),mmToPixels(Ymm), img2.getWidth(), img2.getHeight(), null);
				imgYEnd = mmToPixels(Ymm)+img2.getHeight();
				imgXEnd = mmToPixels(Xmm)+img2.getWidth();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	@Override
	public int printCode128(String text, int file) {
		return -1;
	}
	@Override
	public int cortarPapel(boolean parcial) {
		flush();
		return printerProxy.cortarPapel(parcial);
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
	@Override
	public void flush() {
		int originY = mmToPixels(Ymm);
		// Crops to the lower of the image bottom and the cursor, capped at the canvas height.
		int oy = Math.min(Math.max(imgYEnd+0,originY), sizeY);
		bufferedImage = bufferedImage.getSubimage(0, 0, sizeX,oy); 
		saveImage(bufferedImage,"global");
		try {
			final int maxAltura=65025;
			// Each pass encodes at most maxAltura rows into a fresh ESCPOSApi buffer and sends
			// those bytes to the proxy.
			for(int y=0;y<bufferedImage.getHeight();y+=maxAltura) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ESCPOSApi api=new ESCPOSApi(baos);
				BufferedImage subImg = bufferedImage.getSubimage(0, y, sizeX,Math.min(y+maxAltura-1, bufferedImage.getHeight())-y);
				saveImage(subImg,"bloco"+y);
				api.printImage(subImg);
				printerProxy.writeBytes(baos.toByteArray());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void writeBytes(byte[] bytes) {
		printerProxy.writeBytes(bytes);
	}

	@Override
	public boolean canAlign() {
		return true;
	}
	@Override
	public void finalizarBloco() {
		// Moves the cursor below a taller image so that later text starts again at the left
		// margin.
		int originY = mmToPixels(Ymm);
		if (imgYEnd> originY) {
			Ymm = pixelToMM(imgYEnd);
		}
	}
	@Override
	public boolean isGraphical() {
		return true;
	}	
	/**
	 * Draws from the left margin to the right canvas edge inside a 3 mm band: two rules at 1.25
	 * and 1.75 mm when dotted, otherwise one rule at 1.5 mm.
	 */
	public void printLine(boolean dotted) {
		// put a line, advancing 3 mm
		int x = mmToPixels(Xmm);
		if (dotted) {
			// Putting 2 lines
			int y2 =mmToPixels(Ymm+(1.25f));
			graphics.drawLine(x,y2,sizeX,y2);
			y2 =mmToPixels(Ymm+(1.75f));
			graphics.drawLine(x,y2,sizeX,y2);			
		} else {
			// Putting 1 line
			int y2 =mmToPixels(Ymm+(1.5f));
			graphics.drawLine(x,y2,sizeX,y2);
		}
		Ymm += 3;
	}


}
