package br.com.dorrenex.api.sefaz.impressao.outras;

import javax.print.DocPrintJob;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;

/**
 * Waits for a javax.print job to end: completed, cancelled, failed, or no more events to come.
 * Used by the sefaz RawPrinter, printer.advanced RawPrinter and printer.renders NativeRender.
 */
public class PrintJobWatcher {

	private boolean done = false;

	public PrintJobWatcher(DocPrintJob job) {
		job.addPrintJobListener(new PrintJobAdapter() {
			@Override
			public void printJobCanceled(PrintJobEvent pje) { allDone(); }
			@Override
			public void printJobCompleted(PrintJobEvent pje) { allDone(); }
			@Override
			public void printJobFailed(PrintJobEvent pje) { allDone(); }
			@Override
			public void printJobNoMoreEvents(PrintJobEvent pje) { allDone(); }
		});
	}

	private synchronized void allDone() {
		done = true;
		notifyAll();
	}

	public synchronized void waitForDone() {
		try {
			while (!done) {
				wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
