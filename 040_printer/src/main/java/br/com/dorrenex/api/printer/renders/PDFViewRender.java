/*
 * Prints a PDF file by drawing each page in Java through the PDFRenderer library, instead of
 * sending PDF bytes to the printer. execute creates a new instance for each call. doPrint loads
 * the file into pdfFile, sizes the paper from page 1 and starts a PrinterJob with this object as
 * its Printable. The job then calls print for each page, and print reads that same field. In trial
 * mode each page also carries demonstration text.
 */
package br.com.dorrenex.api.printer.renders;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.PageRanges;

public class PDFViewRender extends BaseRender implements  Printable{

    /**
     * Set by doPrint before the job starts; print needs it to be non-null.
     */
    private PDFFile pdfFile;
    public static final String PDFVIEW_RENDER = "pdfviewer";

    /**
     * Any exception from loading or printing is logged and returned as false.
     */
    public static boolean execute(String stringPdfUrl, String printerName, int copies) {

        PrintService printService = getPrinter(printerName);

        PDFViewRender lPdfRenderer = new PDFViewRender();
        try {

            return lPdfRenderer.doPrint(stringPdfUrl, printService, copies);

        } catch (Exception e) {
            doLog(e);
            return false;
        }
    }

    private boolean doPrint(String file, PrintService printService, int copies) throws Exception {

        // The whole file is memory-mapped read-only and closed in finally, after PrinterJob.print
        // returns.
        RandomAccessFile lRandomAccessFile = new RandomAccessFile(file, "r");
        try {
        // cria o canal do arquivo
        FileChannel lFileChannel = lRandomAccessFile.getChannel();
        // cria o buffer do arquivo
        MappedByteBuffer lByteBuffer = lFileChannel.map(FileChannel.MapMode.READ_ONLY, 0, lFileChannel.size());
        // cria o objeto o arquivo do PDF
        pdfFile = new PDFFile(lByteBuffer);

        // obt\u00e9m a instancia da classe PrinterJob
        PrinterJob lPrinterJob = PrinterJob.getPrinterJob();
        // instancia PageFormat
        PageFormat lPageFormat = new PageFormat();
        PDFPage lPDPage = pdfFile.getPage(1);

        // ajusta o tamanho da pagina para o tamanho da pagina do pdf
        float lPageHeight = lPDPage.getHeight();
        float lPageWidht = lPDPage.getWidth();

        // Paper and imageable area both equal page 1's size, so there are no margins and every
        // page uses page 1's format.
        Paper lPaper = new Paper();
        lPaper.setImageableArea(0, 0, lPageWidht, lPageHeight);
        lPaper.setSize(lPageWidht, lPageHeight);
        lPageFormat.setPaper(lPaper);

        lPrinterJob.setPrintable(this, lPageFormat);
        PageRanges lPageRanges = new PageRanges(1, pdfFile.getNumPages());
        PrintRequestAttributeSet lPrintRequestAttributeSet = new HashPrintRequestAttributeSet();
        lPrintRequestAttributeSet.add(lPageRanges);

        if ( copies > 1 ) {
            lPrintRequestAttributeSet.add(new Copies(copies));
        }
        lPrinterJob.setPrintService(printService);
        lPrinterJob.print(lPrintRequestAttributeSet);
        } finally {
            lRandomAccessFile.close();
        }

        return true;
    }

    public int print(Graphics graphic, PageFormat pageFormat, int pageIndex)
        throws PrinterException {
        // PrinterJob indexes start at 0 and PDFFile pages start at 1, so index 0 becomes page 1.
        // An index past the last page returns NO_SUCH_PAGE, which ends the job.
        pageIndex += 1;
        if (pageIndex < 1 || pageIndex > pdfFile.getNumPages()) {
            return Printable.NO_SUCH_PAGE;
        }
        Graphics2D lGraphics2D = ((Graphics2D) graphic);
        PDFPage lPDFPage = pdfFile.getPage(pageIndex);
        double l_x = pageFormat.getImageableWidth();
        double l_y = pageFormat.getImageableHeight();
        double l_ar = lPDFPage.getAspectRatio();
        int l_w, l_h;

        // faz o ajuste do tamanho da imagem
        if (l_ar > l_x / l_y) {
            l_w = (int) l_x;
            l_h = (int) (l_x / l_ar);
        } else {
            l_h = (int) l_y;
            l_w = (int) (l_y * l_ar);
        }
        Rectangle r = new Rectangle((int) pageFormat.getImageableX(),
                                    (int) pageFormat.getImageableY(), l_w, l_h);

        // Trial text is drawn first, so the page rendered after it paints over it.
        if ( isTrial() ) {
            lGraphics2D.drawString("*** DEMOVENDOR.EXAMPLE *** VERS\u00c3O DE DEMONSTRA\u00c7\u00c3O", (float)l_x * 0.2f, (float)l_y * 0.1f);
            lGraphics2D.drawString("API DE DEMONSTRA\u00c7\u00c3O - WWW.DEMOVENDOR.EXAMPLE", (float)l_x * 0.1f, (float)l_y * 0.3f);
            lGraphics2D.drawString(">> SOMENTE DEMONSTRA\u00c7\u00c3O - WWW.DEMOVENDOR.EXAMPLE - DEMONSTRA\u00c7\u00c3O <<", (float)l_x * 0.2f, (float)l_y * 0.5f);
            lGraphics2D.drawString("VERS\u00c3O DE AVALIA\u00c7\u00c3O - WWW.PRINTSOFT.EXAMPLE", (float)l_x * 0.1f, (float)l_y * 0.7f);
            lGraphics2D.drawString("*** VERSAO DEMONSTRACAO *** WWW.DEMOVENDOR.EXAMPLE *** DEMONSTRA\u00c7\u00c3O ***", (float)l_x * 0.2f, (float)l_y * 0.9f);
        }

        // faz a cria\u00e7\u00e3o da imagem via PDFRenderer (lib jPDFRenderer)
        PDFRenderer lPDFRenderer = new PDFRenderer(lPDFPage, lGraphics2D, r,
                                                   null, null);
        // Waits for the page to load, then renders on the printing thread. An interrupt is ignored
        // and PAGE_EXISTS is still returned.
        try {
            lPDFPage.waitForFinish();
            lPDFRenderer.run();
        } catch (InterruptedException erro) {

        }
        return Printable.PAGE_EXISTS;
    }


    public static boolean isCompatible(String render) {
        return render.equalsIgnoreCase(PDFVIEW_RENDER);
    }
}
