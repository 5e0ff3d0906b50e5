/*
 * Sends images to a Zebra printer as ZPL text and otherwise uses RawPrinter unchanged. Both
 * printImage overloads turn the image or file into ZPL, write its bytes with writeBytes and return
 * 0. They return -1 on any exception. The align argument is ignored.
 */
package br.com.dorrenex.api.printer.advanced.fabricante.zebra;

import br.com.dorrenex.api.printer.advanced.fabricante.outras.RawPrinter;
import br.com.dorrenex.api.utils.L2Exception;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.util.Map;

public class ZebraPrinter extends RawPrinter
{
    private static final long serialVersionUID = 1L;

    /**
     * Construtor padrão de impressora da Zebra
     * @param map Hash de parâmetros de configuração referentes a esta impressora
     * @throws FileNotFoundException
     * @throws L2Exception
     */
    public ZebraPrinter(Map<String, Object> map) throws L2Exception, FileNotFoundException
    {
        super(map);
    }

    @Override
    public int printImage(BufferedImage image, boolean align)
    {
        try
        {
            // getBytes() encodes the ZPL text with the platform default charset.
            this.writeBytes(ZPLConveter.imageToZpl(image, false).getBytes());
            return 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Errors are printed and reported only as -1, so callers must check the return value.
            return -1;
        }
    }

    @Override
    public int printImage(String filePath, boolean align)
    {
        try
        {
            this.writeBytes(ZPLConveter.imageToZpl(filePath, false).getBytes());
            return 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    }
}
