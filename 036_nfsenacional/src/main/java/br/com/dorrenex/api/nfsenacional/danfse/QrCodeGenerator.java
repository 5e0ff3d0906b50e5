/*
 * Encodes text as a QR code with ZXing's QRCodeWriter, then paints the bit matrix pixel by pixel
 * into a one-bit image, with set modules black and the rest white. generateQrCodeImage returns
 * that image PNG-encoded as an in-memory stream, and generateQrCodeImage2 returns the image
 * itself. Both print the trace and return null when encoding throws WriterException.
 */
package br.com.dorrenex.api.nfsenacional.danfse;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class QrCodeGenerator {

    private static InputStream toBitmap(BitMatrix matrix) throws IOException {
        // The names are swapped: matrixHeight holds the matrix width and matrixWidth its height.
        // The image is therefore width by height, and x runs across columns.
        int matrixWidth = matrix.getHeight();
        int matrixHeight = matrix.getWidth();
        BufferedImage image = new BufferedImage(matrixHeight, matrixWidth, BufferedImage.TYPE_BYTE_BINARY);
        
        for (int x = 0; x < matrixHeight; x++) {
            for (int y = 0; y < matrixWidth; y++) {
                boolean black = matrix.get(x, y);
                image.setRGB(x, y, black ? Color.black.getRGB() : Color.WHITE.getRGB());
            }
        }
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The PNG bytes are held in memory, so the returned stream reads from an array and holds
        // no file or socket.
        ImageIO.write(image, "png", bos);
        return new ByteArrayInputStream(bos.toByteArray());
    }
    
    public static InputStream generateQrCodeImage(String texto, int width, int height) throws IOException {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        try {
            // ZXing scales the code to the requested size and adds a quiet zone, and the matrix
            // can come out larger when the code needs more modules.
            BitMatrix matrix = qrCodeWriter.encode(texto, BarcodeFormat.QR_CODE, width, height);
            return toBitmap(matrix);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;       
    }
    
    /**
     * Paints the matrix the same way as toBitmap but skips the PNG step.
     */
    private static BufferedImage toBufferedImage(BitMatrix matrix) throws IOException {
        int matrixWidth = matrix.getHeight();
        int matrixHeight = matrix.getWidth();
        BufferedImage image = new BufferedImage(matrixHeight, matrixWidth, BufferedImage.TYPE_BYTE_BINARY);
        
        for (int x = 0; x < matrixHeight; x++) {
            for (int y = 0; y < matrixWidth; y++) {
                boolean black = matrix.get(x, y);
                image.setRGB(x, y, black ? Color.black.getRGB() : Color.WHITE.getRGB());
            }
        }
        
        return image;
    }
    
    public static BufferedImage generateQrCodeImage2(String texto, int width, int height) throws IOException {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        try {
            BitMatrix matrix = qrCodeWriter.encode(texto, BarcodeFormat.QR_CODE, width, height);
            return toBufferedImage(matrix);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;       
    }    
}
