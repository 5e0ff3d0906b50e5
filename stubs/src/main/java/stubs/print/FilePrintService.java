/*
 * Registers as a javax.print service that takes autosensed byte arrays and streams and appends
 * each job's bytes to one file. It then fires completion events, or failure events, to the job's
 * listeners.
 */
package stubs.print;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * STAND-IN raw printer of FilePrintServiceLookup: takes byte/stream/text documents and appends
 * their bytes to a file, then reports the job as transferred, complete and without more events.
 */
public class FilePrintService implements PrintService {

	private static final DocFlavor[] FLAVORS = { DocFlavor.INPUT_STREAM.AUTOSENSE, DocFlavor.BYTE_ARRAY.AUTOSENSE };

	private final String name;
	private final String file;

	FilePrintService(String name, String file) {
		this.name = name;
		this.file = file;
	}

	String getFile() {
		return file;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DocPrintJob createPrintJob() {
		return new Job();
	}

	private class Job implements DocPrintJob {
		private final List<PrintJobListener> listeners = new ArrayList<>();

		@Override
		public PrintService getPrintService() {
			return FilePrintService.this;
		}

		@Override
		public PrintJobAttributeSet getAttributes() {
			// Each call returns a new empty set, and the attribute listener methods below neither
			// keep nor notify anyone, so this job never reports job attributes.
			return new HashPrintJobAttributeSet();
		}

		@Override
		public void addPrintJobListener(PrintJobListener l) {
			if (l != null) listeners.add(l);
		}

		@Override
		public void removePrintJobListener(PrintJobListener l) {
			listeners.remove(l);
		}

		@Override
		public void addPrintJobAttributeListener(PrintJobAttributeListener l, PrintJobAttributeSet a) {
		}

		@Override
		public void removePrintJobAttributeListener(PrintJobAttributeListener l) {
		}

		@Override
		public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
			if (!isDocFlavorSupported(doc.getDocFlavor())) {
				throw new PrintException("Formato não suportado: " + doc.getDocFlavor());
			}
			try (FileOutputStream out = new FileOutputStream(file, true)) {
				Object data = doc.getPrintData();
				if (data instanceof byte[]) {
					out.write((byte[]) data);
				} else {
					InputStream in = doc.getStreamForBytes();
					if (in == null) {
						Reader r = doc.getReaderForText();
						StringBuilder sb = new StringBuilder();
						for (int c; (c = r.read()) != -1;) sb.append((char) c);
						out.write(sb.toString().getBytes());
					} else {
						in.transferTo(out);
					}
				}
			} catch (IOException e) {
				fire(PrintJobEvent.JOB_FAILED);
				fire(PrintJobEvent.NO_MORE_EVENTS);
				throw new PrintException(e);
			}
			fire(PrintJobEvent.DATA_TRANSFER_COMPLETE);
			fire(PrintJobEvent.JOB_COMPLETE);
			fire(PrintJobEvent.NO_MORE_EVENTS);
		}

		private void fire(int reason) {
			PrintJobEvent e = new PrintJobEvent(this, reason);
			for (PrintJobListener l : new ArrayList<>(listeners)) {
				switch (reason) {
				case PrintJobEvent.DATA_TRANSFER_COMPLETE: l.printDataTransferCompleted(e); break;
				case PrintJobEvent.JOB_COMPLETE: l.printJobCompleted(e); break;
				case PrintJobEvent.JOB_FAILED: l.printJobFailed(e); break;
				default: l.printJobNoMoreEvents(e);
				}
			}
		}
	}

	@Override
	public void addPrintServiceAttributeListener(PrintServiceAttributeListener l) {
	}

	@Override
	public void removePrintServiceAttributeListener(PrintServiceAttributeListener l) {
	}

	@Override
	public PrintServiceAttributeSet getAttributes() {
		HashPrintServiceAttributeSet set = new HashPrintServiceAttributeSet();
		set.add(new PrinterName(name, null));
		return set;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
		return category == PrinterName.class ? (T) new PrinterName(name, null) : null;
	}

	@Override
	public DocFlavor[] getSupportedDocFlavors() {
		return FLAVORS.clone();
	}

	@Override
	public boolean isDocFlavorSupported(DocFlavor flavor) {
		for (DocFlavor f : FLAVORS) if (f.equals(flavor)) return true;
		return false;
	}

	@Override
	public Class<?>[] getSupportedAttributeCategories() {
		return new Class<?>[0];
	}

	@Override
	public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
		return false;
	}

	@Override
	public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
		return null;
	}

	@Override
	public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
		return null;
	}

	@Override
	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
		return false;
	}

	@Override
	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
		return attributes == null ? null : new HashAttributeSet(attributes);
	}

	@Override
	public ServiceUIFactory getServiceUIFactory() {
		return null;
	}
}
