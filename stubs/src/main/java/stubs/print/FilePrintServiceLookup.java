package stubs.print;


import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.standard.PrinterName;

/**
 * STAND-IN for an OS printer queue (a device): a javax.print lookup, registered through
 * META-INF/services, offering one raw printer when -Dstandin.printer.file=PATH is set. Its name is
 * -Dstandin.printer.name (default "L2S STANDIN": a name the
 * JDK's CUPS lookup does not claim); it is also the default printer when the platform
 * has none. Each job's bytes are appended to PATH, as a printer port would receive them.
 */
public class FilePrintServiceLookup extends PrintServiceLookup {

	private static FilePrintService service;

	private static synchronized PrintService getService() {
		String file = System.getProperty("standin.printer.file");
		if (file == null) {
			return null;
		}
		String name = System.getProperty("standin.printer.name", "L2S STANDIN");
		if (service == null || !service.getName().equals(name) || !service.getFile().equals(file)) {
			service = new FilePrintService(name, file);
		}
		return service;
	}

	@Override
	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		PrintService ps = getService();
		if (ps == null || (flavor != null && !ps.isDocFlavorSupported(flavor))) {
			return new PrintService[0];
		}
		if (attributes != null) {
			for (Attribute a : attributes.toArray()) {
				if (a instanceof PrinterName && !((PrinterName) a).getValue().equals(ps.getName())) {
					return new PrintService[0];
				}
			}
		}
		return new PrintService[] { ps };
	}

	@Override
	public PrintService[] getPrintServices() {
		return getPrintServices(null, null);
	}

	@Override
	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	@Override
	public PrintService getDefaultPrintService() {
		return getService();
	}

}
