package br.com.dorrenex.api.printer.renders;

import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.standard.JobState;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintServiceAttributeEvent;
import javax.print.event.PrintServiceAttributeListener;
import javax.swing.JOptionPane;

public abstract class BaseRender {
	private static final String buildDate = "2022-03-29";
	
	protected final static String KILL = "taskkill /FI ";					// "taskkill /FI \"WINDOWTITLE eq *.pdf*\" /IM AcroRd32.exe"

	protected final static String TASKLIST = "tasklist";
	
	protected final static String WORKDIR = System.getenv().get("LOCALAPPDATA") + "\\l2s\\print_pdfrender";
	
	

	
	protected static InputStream getFileContentStream(String fileName) { 
		InputStream streamURL = null;
		// Check if the file name is an URL or a resource on the file system. If there is no
		// scheme information, check if the file is on the file system (a Windows drive path or
		// an existing file, e.g. a downloaded PDF in the temporary folder).
		if ((fileName.startsWith("file://")) || (fileName.indexOf(":\\") < 3 && fileName.indexOf(":\\") > 0) || new File(fileName).isFile()) {
			// strip of the protocol information if necessary
			fileName = fileName.replace("file://", "");
			// Get the file and create an url
			File file = new File(fileName);
			try {
				 streamURL = new FileInputStream(file);
			} catch (FileNotFoundException e) {
					doLog(BaseRender.LOG_ERROR, "Arquivo não encontrado: \"" + fileName + "\".");
			}
		}

		// With no file names schema information, we can assume we are dealing
		// with a URL.
		if (streamURL == null) {
			try {
				URL url = new URL(fileName);
				URLConnection urlConn = url.openConnection();
				streamURL = urlConn.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return streamURL;
	}


	/**
	 * Obtenha a PrintService para a impressora com o nome dado, compativel com o tipo de arquivo (Document Flavor) em questão.
	 *
	 * @param printerName	nome da impressora (null ou vazio para a impressora padrão)
	 * @param flavors		formatos de arquivo aceitos
	 *
	 * @return PrintService pservice
	 */
	protected static PrintService getPrinter(String printerName, DocFlavor[] flavors) {
		PrintService pservice = null;
		// Check to see if the printer name has been set.
		if ((printerName == null) || printerName.equals("")) {
			// Get the default printer for the system.
			pservice = PrintServiceLookup.lookupDefaultPrintService();

			if (pservice == null) {
				showError("A impressora padrão NÃO foi ENCONTRADA nesse computador.");
				return null;
			}
		} else {
			AttributeSet printerAttributes = new HashAttributeSet();
			printerAttributes.add(new PrinterName(printerName, null));

			// Lookup the printer service based on the printer name.
			PrintService[] printServiceList = PrintServiceLookup.lookupPrintServices(null, printerAttributes);
			if (printServiceList.length <= 0) {
				showError("A impressora selecionada (" + printerName + ") não foi encontrada nesse computador.");
				return null;
			}

			pservice = printServiceList[0];
		}
		
		for(int i=0; i<flavors.length; i++) {
			if (pservice.isDocFlavorSupported(flavors[i]))
				return pservice;
		}
		
		
		DocFlavor[] infoList = pservice.getSupportedDocFlavors();
		String info = "";
		for (int i = 0; i < infoList.length; i++) {
			DocFlavor fi = infoList[i];
			info += "\n[" + fi.getMediaType() + ", " + fi.getMimeType() + "/" + fi.getMediaSubtype() + "]\n";
		}

		showError("A impressora selecionada (" + printerName + ") não suporta a impressão deste tipo de arquivo. Formatos suportados: " + info);
		return null;
	}


	/**
	 * Obtenha o primeiro tipo de arquivo (Document Flavor) da lista que seja suportado pela impressora dada.
	 *
	 * @param pservice		impressora
	 * @param flavors		formatos de arquivo candidatos
	 *
	 * @return DocFlavor suportado, ou null se nenhum for suportado
	 */
	protected static DocFlavor getPrinterFlavor(PrintService pservice, DocFlavor[] flavors) {
		for(int i=0; i<flavors.length; i++) {
			if (pservice.isDocFlavorSupported(flavors[i]))
				return flavors[i];
		}
		return null;
	}


	protected static void showWarning(String message) {
		JOptionPane.showMessageDialog(null, message);
		doLog(BaseRender.LOG_WARNING, message);
	}


	protected static void showError(String message) {
		JOptionPane.showMessageDialog(null, message);
		doLog(BaseRender.LOG_ERROR, message);
	}


	protected final static boolean isTrial() {
		return !Authorization.hasAuth("PRINT", buildDate);
	}
	
	
	protected static boolean copyStreamToByteArray(final InputStream in, final ByteArrayOutputStream out) {
		byte[] buf = new byte[255];

		int c = 0;
		try {
            c = in.read(buf);
            
			while (c != -1) {
				out.write(buf, 0, c);

				c = in.read(buf);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Obtenha a PrintService para a impressora com o nome dado ou impressora padrão se o nome dado for "null"
	 *
	 * @param printer_name	String
	 *
	 * @return PrintService pservic for che right printer
	 */
	protected static PrintService getPrinter(String printer_name) {
		PrintService pservice = null;
		// Check to see if the printer name has been set.
		if (("null".equalsIgnoreCase(printer_name)) || StrUtils.isNullOrEmpty(printer_name)) {
			// Get the default printer for the system.
			pservice = PrintServiceLookup.lookupDefaultPrintService();

			if (pservice == null) {
				BaseRender.showError("Nenhuma impressora definida como padrão encontrada.");
				return null;
			}
		} else {
			AttributeSet printerAttributes = new HashAttributeSet();
			printerAttributes.add(new PrinterName(printer_name, null));

			// Lookup the printer service based on the printer name.
			PrintService[] printServiceList = PrintServiceLookup.lookupPrintServices(null, printerAttributes);
			if (printServiceList.length == 0) {
				showError("Impressora selecionada (" + printer_name + ") não encontrada.");
				return null;
			}

			pservice = printServiceList[0];
		}

		return pservice;
	}

	public static void decompress(InputStream inputStream, String outputDirectory) throws IOException {
		byte[] buffer = new byte[1024];
		String basePath = new File(outputDirectory + File.separator).getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		ZipInputStream zis = new ZipInputStream(inputStream);
		ZipEntry zipEntry = zis.getNextEntry();
		while (zipEntry != null) {
			// for each entry to be extracted
			String entryName = zipEntry.getName();

			// buscar caminho do arquivo
			File arq = new File(outputDirectory + File.separator + entryName);
			String arqPath = arq.getCanonicalPath();
			if (!arqPath.startsWith(basePath) && !(arqPath + File.separator).equals(basePath)) {
				zis.close();
				throw new IOException("Entrada do arquivo compactado fora da pasta de destino: " + entryName);
			}

			// criar as pastas se não existir
			File file = new File(arq.getParent());
			file.mkdirs();

			if (zipEntry.isDirectory()) {
				arq.mkdir();
			} else {
				OutputStream out = new FileOutputStream(arq);

				try {
					int leido;
					while ((leido = zis.read(buffer)) > 0) {
						out.write(buffer, 0, leido);
					}
				} finally {
					out.close();
				}
			}

			zipEntry = zis.getNextEntry();
		}
		zis.closeEntry();
		zis.close();
	}
	
	
	protected static boolean isProcessRunning(final String nomeExe) throws Exception {
		Process p;
		String line;
		p = Runtime.getRuntime().exec(BaseRender.TASKLIST);
		BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
		try {
			while ((line = input.readLine()) != null) {
				if (line.contains(nomeExe))
					return true;
			}
		} finally {
			input.close();
		}
		return false;
	}
	
	
	public static final int LOG_DEBUG = 0;
	public static final int LOG_INFO = 10;
	private static final int LOG_WARNING = 30;
	public static final int LOG_ERROR = 50;

	/* Nível mínimo de LOG. Como doLog soma 100 ao nível da mensagem antes da 
	 * comparação, atualmente todas as mensagens de LOG são impressas. 
	 */
	private static final int MIN_LOG_LEVEL = LOG_INFO; // NÍVEL INICIAL
	
	public static void doLog(int level, String message) {
		if ((level+100) >= MIN_LOG_LEVEL) {
			System.out.println(message);
		}
	}

	protected static void doLog(Exception e) {
		System.out.println("ERRO: " + e.getMessage());
	}
	
	
	protected static void waitForPrintJob(final String printerName, final int timeoutMillisec) throws InterruptedException {
		final AtomicBoolean completed = new AtomicBoolean(false);
		final PrintServiceAttributeListener attchk = new PrintServiceAttributeListener() {
			@Override
			public void attributeUpdate(PrintServiceAttributeEvent psae) {
				if (psae.getAttributes().containsValue(JobState.COMPLETED))
					completed.set(true);
			}
		};

		final PrintService pservice = getPrinter(printerName);
		if (pservice == null)
			return;
		pservice.addPrintServiceAttributeListener(attchk);

		int tick = 0;
		while (!completed.get() && tick++ < timeoutMillisec / 1000) {
			Thread.sleep(1000); 
		}
		
		pservice.removePrintServiceAttributeListener(attchk);
	}
}
