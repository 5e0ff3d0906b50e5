package br.com.dorrenex.api.sefaz.impressao;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
 * Renders QR codes with ZXing as black-on-white images. Set pixels are black and unset pixels are
 * white.
 */
public class QrCodeGenerator {

	private static InputStream toBitmap(BitMatrix matrix) throws IOException{
        int height = matrix.getHeight();
        int width = matrix.getWidth();
        BufferedImage bufimg = new BufferedImage(width, height,
                BufferedImage.TYPE_BYTE_BINARY);
        
        // Color of the bit
        int black =Color.black.getRGB();
                // Set the color
        for (int x=0;x<width;x++){
            for (int y=0;y<height;y++){
                // TYPE_BYTE_BINARY keeps one bit per pixel, so only the two colors set here
                // survive.
                bufimg.setRGB(x, y, matrix.get(x, y) ? 
                		black : Color.WHITE.getRGB());
            }
        }
        
        // Write the image to memory as PNG, not to a file
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Everything stays in memory, so the stream can be read any number of times until closed
        // and leaves no file behind.
        ImageIO.write(bufimg, "png", out);
        
        // Get the bytes to pass to the input stream
        return new ByteArrayInputStream(out.toByteArray());
    }
	
	/**
	 * Returns the QR code as an in-memory PNG stream; an IOException if ZXing cannot encode the value.
	 * Level H can recover about 30% damaged modules but gives a denser symbol than L.
	 */
	public static InputStream generateQrCodeImage(String value, int width, int height) throws IOException{
        QRCodeWriter writer = new QRCodeWriter();
        Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap =
                new Hashtable<>();
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        try {
            // ZXing may return a matrix larger than width x height when the symbol does not fit,
            // so the image size is taken from the matrix, not from the arguments.
            BitMatrix matrix =writer.encode(value,BarcodeFormat.QR_CODE, width, 
            		height, hintMap);
            return toBitmap(matrix);
        } catch (WriterException e) {
        	throw new IOException(e);
        }
    }
	
	
	
	private static BufferedImage toBufferedImage(BitMatrix matrix) throws IOException{
        int height = matrix.getHeight();
        int width = matrix.getWidth();
        BufferedImage bufimg = new BufferedImage(width, height,
                BufferedImage.TYPE_BYTE_BINARY);
        
        // Color of the bit
        int black =Color.black.getRGB();
                // Set the color
        for (int x=0;x<width;x++){
            for (int y=0;y<height;y++){
                bufimg.setRGB(x, y, matrix.get(x, y) ? 
                		black : Color.WHITE.getRGB());
            }
        }
        
        return bufimg;
    }
	
	/**
	 * Same as generateQrCodeImage, but it returns the image itself and uses level L, which fits
	 * more data in a smaller symbol with less error recovery.
	 */
	public static BufferedImage generateQrCodeImage2(String value, int width, int height) throws IOException{
        QRCodeWriter writer = new QRCodeWriter();
        Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap =
                new Hashtable<>();
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        try {
            BitMatrix matrix =writer.encode(value,BarcodeFormat.QR_CODE, width, 
            		height, hintMap);
            return toBufferedImage(matrix);
        } catch (WriterException e) {
        	e.printStackTrace();
        }
        return null;
    }


}
