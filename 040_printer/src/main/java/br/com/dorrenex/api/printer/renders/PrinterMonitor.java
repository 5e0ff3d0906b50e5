/*
 * Listens to a javax.print job and lets one caller block until the job reaches an end state or a
 * timeout passes. The constructor takes the semaphore's only permit. The four end events
 * (canceled, completed, failed, no more events) release it and record a status, which
 * waitJobFinish returns. Transfer-completed and needs-attention events only record progress.
 */
package br.com.dorrenex.api.printer.renders;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

public class PrinterMonitor implements PrintJobListener {
    /**
     * Negative codes mean the job did not succeed. NativeRender treats COMPLETED and UNKNOWN as
     * success.
     */
    public static final int FAILED              = -99;
    public static final int CANCELED            = -9;
    public static final int NOT_STARTED         = -1;
    public static final int STARTED             = 0;
    public static final int TRANSFER_COMPLETED  = 1;
    public static final int WAITING_USER        = 50;
    public static final int TIMEOUT             = 70;
    public static final int UNKNOWN             = 90;
    public static final int COMPLETED           = 100;


    private Semaphore sem = new Semaphore(1);
    private int status;
    private long timeout;

    /**
     * Throws only if taking the permit is interrupted. The timeout is in milliseconds, as
     * waitJobFinish uses it.
     */
    public PrinterMonitor(int iTimeout) throws InterruptedException {
      sem.acquire();

      timeout = iTimeout;
      status = STARTED;
    }

    public void printDataTransferCompleted(PrintJobEvent pje) {
        status = TRANSFER_COMPLETED;
    }

    public void printJobCanceled(PrintJobEvent pje) {
        sem.release();
        status = CANCELED;
    }

    public void printJobCompleted(PrintJobEvent pje) {
        sem.release();
        status = COMPLETED;
    }

    public void printJobFailed(PrintJobEvent pje) {
        sem.release();
        status = FAILED;
    }

    public void printJobNoMoreEvents(PrintJobEvent pje) {
        sem.release();
        status = UNKNOWN;
    }

    public void printJobRequiresAttention(PrintJobEvent pje) {
        status  = WAITING_USER;
    }


    /**
     * Waits up to timeout milliseconds and returns the last recorded status. If time runs out with no
     * terminal event, that can be STARTED or TRANSFER_COMPLETED. TIMEOUT is returned only when the
     * wait is interrupted.
     */
    public int waitJobFinish(){
        try {
            sem.tryAcquire(timeout, TimeUnit.MILLISECONDS);
        } catch ( InterruptedException iex ) {
            return TIMEOUT;
        }

        return status;
    }
}
