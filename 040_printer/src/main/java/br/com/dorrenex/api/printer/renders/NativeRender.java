/*
 * Sends print data straight to a javax.print PrintService, as raw text bytes or as a PDF stream,
 * without rendering it in Java. The text entry points try a fixed list of DocFlavors in order of
 * preference and pass the job to directPrintDataJob. That method prints with the first flavor the
 * service supports and uses toPrintData to convert the bytes to that flavor's type. execute prints
 * PDF through directPrintStreamJob, which falls back from stream to byte-array PDF. With a
 * positive timeout, a PrinterMonitor is attached before print() so the caller can block until the
 * job's final status is known.
 */
package br.com.dorrenex.api.printer.renders;

import br.com.dorrenex.api.sefaz.impressao.outras.PrintJobWatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;

public class NativeRender extends BaseRender{

    /**
     * Matched case-insensitively by isCompatible; a null argument there throws
     * NullPointerException.
     */
    private static final String NATIVE_RENDER = "native";

    public static final String RAW_MODE = "RAW";
    public static final String ESCP_MODE = "ESCP";
    public static final String FILE_MODE = "FILE";
    public static final String ESCP24_MODE = "ESCP24";


    /**
     * Returns a PrinterMonitor status, or -1 (the value of NOT_STARTED) when getPrinter yields
     * null. The first flavor the service supports is the only one printed, since the method
     * returns from inside the loop. If no flavor is supported, the result is UNKNOWN. A timeout of
     * 0 or less means no monitor, so a submitted job reports UNKNOWN rather than COMPLETED.
     */
    private static int directPrintDataJob(String printer, byte[] data, DocFlavor flavor[], int timeout){
        boolean monitorAtivo = timeout > 0;
        PrinterMonitor pm = null;


        PrintService printService = getPrinter(printer, flavor);
        if (printService == null) {
            return -1;

        } else {

            for (DocFlavor docFlavor : flavor) {

                DocPrintJob pj = printService.createPrintJob();

                if (printService.isDocFlavorSupported(docFlavor)) {
                    Doc doc = new SimpleDoc(toPrintData(data, docFlavor), docFlavor, null);

                    if (monitorAtivo) {
                        try {
                            // If taking the monitor's semaphore is interrupted, printing still
                            // goes ahead without a monitor and the result is UNKNOWN.
                            pm = new PrinterMonitor(timeout);
                            pj.addPrintJobListener(pm);
                        } catch (InterruptedException iex) {
                            monitorAtivo = false;
                            iex.printStackTrace();
                        }
                    }

                    try {
                        pj.print(doc, null);
                    } catch (PrintException pex) {
                        pex.printStackTrace();
                        // A submit failure ends the loop with FAILED; later flavors are not tried.
                        showError("Erro durante a impress\u00e3o. Impressora selecionada: " + printer + ". Erro: " + pex.getMessage());
                        return PrinterMonitor.FAILED;
                    }

                    if (monitorAtivo && pm != null) {

                        return pm.waitJobFinish();

                    } else {
                        return PrinterMonitor.UNKNOWN;
                    }


                }

            }
        }
        return PrinterMonitor.UNKNOWN;
    }



    /**
     * SimpleDoc rejects print data that doesn't match the flavor's representation class, so the
     * bytes are wrapped to match. "[C" is the JVM name of char[], and both the char and String
     * forms decode with the platform default charset. Any other class, such as "[B" for the
     * BYTE_ARRAY flavors, gets the byte array unchanged.
     */
    private static Object toPrintData(byte[] data, DocFlavor docFlavor) {
        String rep = docFlavor.getRepresentationClassName();
        if ("java.io.InputStream".equals(rep)) {
            return new ByteArrayInputStream(data);
        }
        if ("[C".equals(rep)) {
            return new String(data).toCharArray();
        }
        if ("java.lang.String".equals(rep)) {
            return new String(data);
        }
        return data;
    }

    /**
     * Returns false when neither the flavor nor the PDF byte-array fallback is supported, or when
     * print() throws. The fallback applies only to the exact INPUT_STREAM.PDF constant, because
     * isPdf compares references.
     */
    private static boolean directPrintStreamJob(PrintService service, InputStream data, DocFlavor flavor, int copies, int timeout) {
        boolean monitorAtivo = timeout > 0;
        PrinterMonitor pm = null;


        DocPrintJob pj = service.createPrintJob();
        Doc doc;

        boolean isPdf = flavor == DocFlavor.INPUT_STREAM.PDF;

        if (service.isDocFlavorSupported(flavor)) {

            doc = new SimpleDoc(data, flavor, null);

        } else if (isPdf && service.isDocFlavorSupported(DocFlavor.BYTE_ARRAY.PDF)) {

            // caso seja um pdf e a impressora não suporte a impressão por stream
            // é feito o fallback para impressao por array of byte no qual normalmente as maiorias das impressoras suportam
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            copyStreamToByteArray(data, baos);
            doc = new SimpleDoc(baos.toByteArray(), DocFlavor.BYTE_ARRAY.PDF, null);

        } else {
            showError("A impressora selecionada (\"" + service.getName() + "\") não suporta a impressão direta do formato " + (isPdf ? "PDF" : "TEXTO") + ".");

            return false;
        }


        // Registered before print() so that events fired during submission reach the monitor.
        if (monitorAtivo) {
            try {
                pm = new PrinterMonitor(timeout);
                pj.addPrintJobListener(pm);
            } catch (InterruptedException iex) {
                monitorAtivo = false;
                doLog(iex);
            }
        }

        try {
            PrintRequestAttributeSet pr = null;
            // A count of 1 or less sends no attribute set, so the service's default copy count
            // applies.
            if (copies > 1) {
                pr = new HashPrintRequestAttributeSet();
                pr.add(new Copies(copies));
            }
            pj.print(doc, pr);

        } catch (PrintException pex) {
            pex.printStackTrace();
            return false;
        }

        if (monitorAtivo && pm != null) {

            int ret = pm.waitJobFinish();

            // Success means COMPLETED or UNKNOWN. FAILED, CANCELED, WAITING_USER, or a status
            // still at STARTED or TRANSFER_COMPLETED when the timeout runs out all give false.
            return ret == PrinterMonitor.COMPLETED || ret == PrinterMonitor.UNKNOWN;
        }
        return true;
    }


    private static int directPrintJob(String printer, byte [] data, int timeout){
        DocFlavor flavor[] = {  DocFlavor.BYTE_ARRAY.AUTOSENSE, DocFlavor.INPUT_STREAM.AUTOSENSE,
            DocFlavor.BYTE_ARRAY.TEXT_PLAIN_HOST,
            DocFlavor.CHAR_ARRAY.TEXT_PLAIN,
            DocFlavor.STRING.TEXT_PLAIN};

        return directPrintDataJob(printer, data, flavor, timeout);
    }

    /**
     * In trial mode, banner bytes (platform default charset) go in front of the data. An n-byte
     * banner and m data bytes give an array of n+m bytes, with the data starting at index n.
     */
    public static int directPrintTextJob(String printer, byte [] data, int timeout){

        if ( isTrial() ) {
            System.out.println("Versão de avaliação");
            String res = "ACESSE: HTTP://www.demovendor.example/\n\rVERSAO TRIAL\n\r";
            byte[] extraData = res.getBytes();
            byte[] newData = new byte[extraData.length + data.length];
            System.arraycopy(extraData, 0, newData, 0, extraData.length);
            System.arraycopy(data, 0, newData, extraData.length, data.length);
            data = newData;
        }

        DocFlavor flavor[] = {  DocFlavor.BYTE_ARRAY.AUTOSENSE, DocFlavor.INPUT_STREAM.AUTOSENSE,
            DocFlavor.BYTE_ARRAY.TEXT_PLAIN_HOST,
            DocFlavor.CHAR_ARRAY.TEXT_PLAIN,
            DocFlavor.STRING.TEXT_PLAIN};

        return directPrintDataJob(printer, data, flavor, timeout);
    }

    /**
     * Synchronized on the class, so calls run one at a time. It returns false with no message when
     * the printer is missing or supports neither PDF flavor. A timeout of 0 disables monitoring,
     * so true only means print() accepted the job.
     */
    public synchronized static boolean execute(String selectedPrinter, String pdfPath, int copies) {

        InputStream fis = getFileContentStream(pdfPath);

        // Obtem o servi\u00e7o de impressora
        PrintService printService = getPrinter(selectedPrinter);
        if (printService == null) {
            return false;
        }

        // checa se impressora suporta impressao direta de arquivos PDF
        if (!printService.isDocFlavorSupported(DocFlavor.INPUT_STREAM.PDF) &&
            !printService.isDocFlavorSupported(DocFlavor.BYTE_ARRAY.PDF)) {
            return false;
        }


        return directPrintStreamJob(printService, fis, DocFlavor.INPUT_STREAM.PDF, copies, 0);
    }

    public static boolean isCompatible(String render) {
        return render.equalsIgnoreCase(NATIVE_RENDER);
    }


    /**
     * Blocks until the watcher's waitForDone() returns. Text is encoded with the platform default
     * charset. Returns 100 on success and -99 when there is no printer or on a print or stream error.
     */
    public static int printTextRaw(String printerName, String text) {
        PrintService printService = getPrinter(printerName);
        if (printService == null) {
            return PrinterMonitor.FAILED;
        }

        try {
            InputStream input = new ByteArrayInputStream(text.getBytes());
            DocFlavor docFlavor = DocFlavor.INPUT_STREAM.AUTOSENSE;

            DocPrintJob printJob = printService.createPrintJob();

            Doc document = new SimpleDoc(input, docFlavor, null);
            PrintJobWatcher pjw = new PrintJobWatcher(printJob);

            printJob.print(document, null);
            // COMPLETED is returned once waitForDone returns; no job status is read here.
            pjw.waitForDone();
            input.close();

            return PrinterMonitor.COMPLETED;
        } catch (PrintException pex) {
            pex.printStackTrace();
            return PrinterMonitor.FAILED;
        } catch (IOException iex) {
            iex.printStackTrace();
            return PrinterMonitor.FAILED;
        }

    }

}
