/*
 * Encodes a string as a QR code with ZXing using the highest error-correction level H, then
 * renders the module matrix into a black-and-white PNG held in memory and returns it as an
 * InputStream; generateQrCodeImage returns null when encoding fails.
 */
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

public class QrCodeGenerator {
    /**
     * Gerar a imagem do QrCode
     * @throws IOException 
     */
    private static InputStream toBitmap(BitMatrix matrix) throws IOException{
        // The matrix size is the size ZXing produced for the requested width and height, so the
        // bitmap matches it pixel for pixel.
        int height = matrix.getHeight();
        int width = matrix.getWidth();
        BufferedImage bufimg = new BufferedImage(width,height,BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < width; x++){
            for (int y = 0; y < height; y++){
                // A set module becomes a black pixel and a clear one white; the binary image type
                // stores exactly these two colours.
                bufimg.setRGB(x,y,matrix.get(x,y)==true ? Color.black.getRGB() : Color.WHITE.getRGB());
            }
        }

        // The PNG is written to an in-memory buffer and wrapped in a new stream, so no file is
        // created and the caller reads from the start.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(bufimg, "png", out);
        return new ByteArrayInputStream( out.toByteArray() );
    }
    /**
     * Generate QrCode Image
     * @return Image InputStream
     * @throws IOException 
     */
    public static InputStream generateQrCodeImage(String value, int width, int height ) throws IOException {
        QRCodeWriter writer = new QRCodeWriter();
        Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<EncodeHintType, ErrorCorrectionLevel>();
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        BitMatrix matrix;
        try {
            matrix = writer.encode(value, BarcodeFormat.QR_CODE, width, height, hintMap);
            return QrCodeGenerator.toBitmap(matrix);
        } catch (WriterException e){  
            // On WriterException, for example when the value is too long for a QR code at level H,
            // the trace is printed and the method returns null, so callers must check for null.
            e.printStackTrace();
        }
        return null;
    }

}
