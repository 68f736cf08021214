/*
 * Wraps one Android print job whose PDF has already been written to a local file, checks its
 * attributes and sends the file to a printer connection. The constructor reads copies, media size,
 * resolution, printer id and page ranges, tags the job with a generated id and derives the paper
 * width. The owner then sets the mode values and later calls run with a connection on a worker
 * thread. cancel and fail may come from other threads at any time; the isCancel and isRunning
 * flags decide whether the task changes the job status itself or leaves it to run's result
 * callback, and each status change is posted to the main looper.
 */
package com.fendario.printservice;

import android.content.Context;
import android.os.Handler;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.printservice.PrintJob;

import com.fendario.print.Logger;
import com.fendario.print.connection.IConnection;
import com.fendario.print.wrapper.BasePrintFun;
import com.fendario.print.wrapper.ESCPOSPrintFun;
import com.fendario.print.wrapper.Result;
import com.fendario.print.wrapper.ZPLPrintFun;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

class PrintTask {

    private static final String TAG = "PrintTask_tag";

    private Context context;

    private PrintJob printJob;
    private String filename;
    private int pageCount;
    private int paperWidthInInch;
    private String id;

    /**
     * Set by cancel from any thread and read by run before and after the print wrapper is built.
     */
    private AtomicBoolean isCancel = new AtomicBoolean(false);

    /**
     * Volatile because run creates it on the worker thread while cancel reads it from another
     * thread.
     */
    private volatile BasePrintFun printFun;

    private int copies;

    /**
     * True from the start of run until the result callback fires; while it is set, cancel leaves
     * the job status to that callback.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    private int print_mode;
    private int print_mode_value;
    private int simulationMode;
    private Handler mainHandler;

    /**
     * Throws an Exception whose message is a string resource when resolution, media size, printer
     * id or page ranges are missing, or when the job tag cannot be set.
     */
    PrintTask(Context context, PrintJob printJob, String filename, int pageCount) throws Exception {

        PrintJobInfo jobInfo = printJob.getInfo();
        copies = jobInfo.getCopies();

        PrinterId printerId = jobInfo.getPrinterId();
        PageRange[] pages = jobInfo.getPages();
        PrintAttributes attributes = jobInfo.getAttributes();
        PrintAttributes.MediaSize mediaSize = attributes.getMediaSize();
        PrintAttributes.Resolution resolution = attributes.getResolution();
        if (resolution == null) {
            Logger.i(TAG, context.getString(R.string.error_resolution));
            throw new Exception(context.getString(R.string.error_resolution));
        }
        if (mediaSize == null) {
            Logger.i(TAG, context.getString(R.string.error_mediaSize));
            throw new Exception(context.getString(R.string.error_mediaSize));
        }
        if (printerId == null) {
            Logger.i(TAG, context.getString(R.string.error_printerId));
            throw new Exception(context.getString(R.string.error_printerId));
        }
        if (pages == null) {
            Logger.i(TAG, context.getString(R.string.error_pages));
            throw new Exception(context.getString(R.string.error_pages));
        }

        // The id is the printer's local id with the current time in milliseconds appended, and
        // Printer uses it as the taskMap key.
        id = printerId.getLocalId() + System.currentTimeMillis();
        boolean isSet = printJob.setTag(id);
        if (!isSet) {
            throw new Exception(context.getString(R.string.error_set_print_job));
        }
        // Mils are thousandths of an inch and the cast truncates, so a side of 3150 mils gives 3
        // and 4000 gives 4.
        if (mediaSize.isPortrait()) {
            paperWidthInInch = (int) (mediaSize.getWidthMils() / 1000.0f);
        } else {
            paperWidthInInch = (int) (mediaSize.getHeightMils() / 1000.0f);
        }
        this.context = context;
        this.printJob = printJob;
        this.pageCount = pageCount;
        this.filename = filename;

        // PrintJob methods must be called on the main thread, so every status change below is
        // posted through this handler.
        mainHandler = new Handler(context.getMainLooper());

    }

    void setSimulationMode(int simulationMode) {
        this.simulationMode = simulationMode;
    }

    /**
     * mode is passed as the third argument of printPDF and value goes to setGrayscale.
     */
    void setModeAndValue(int mode, int value) {
        print_mode = mode;
        print_mode_value = value;
    }

    /**
     * If run has not started yet or has already finished, the job is cancelled here; otherwise the
     * wrapper's cancel flag stops the print and the callback's cancel branch updates the job.
     */
    void cancel() {
        isCancel.set(true);
        if (printFun != null) {
            printFun.setCancel(true);
        }
        if (!isRunning.get()) {
            updateCancelStatus();
        }
        Logger.i(TAG, "cancel task");
    }

    private void updateCancelStatus() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs on the main thread, so a job that has already
                // completed or failed is left as it is.
                if (printJob.isQueued() || printJob.isStarted() || printJob.isBlocked()) {
                    printJob.cancel();
                }
            }
        });
    }

    String getId() {
        return id;
    }

    /**
     * Posts a failure with msg, which is ignored once the job is no longer queued, started or
     * blocked.
     */
    void fail(final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (printJob.isQueued() || printJob.isStarted() || printJob.isBlocked()) {
                    printJob.fail(msg);
                }
            }
        });
    }

    void run(IConnection connection) {
        // Set before the cancel check so a cancel arriving from now on leaves the job status to
        // this method.
        isRunning.set(true);
        if (isCancel.get()) {
            updateCancelStatus();
            return;
        }
        // Any simulation mode other than the ESC/POS constant selects the ZPL wrapper.
        if (simulationMode == Constant.SIMULATION_ESCPOS) {
            printFun = new ESCPOSPrintFun(connection);
        } else {
            printFun = new ZPLPrintFun(connection);
        }
        // A cancel() between the check above and this point found no printFun to stop.
        if (isCancel.get()) {
            printFun.setCancel(true);
        }
        printFun.setCopies(copies).pdf(filename, pageCount).setPaperWidthInch(paperWidthInInch)
                .setBlackMark(false).setGrayscale(print_mode_value)
                .printPDF(0, 0, print_mode)
                .result(new Result.Callback() {
                    @Override
                    public void result(Result result) {
                        // The PDF file is deleted whatever the outcome; a failed delete is only
                        // logged.
                        File file = new File(filename);
                        boolean isSuccess = file.delete();
                        Logger.i(TAG, "delete file:" + isSuccess);
                        // Cleared before the status is posted, so a later cancel() goes through
                        // updateCancelStatus, whose state check skips a job that is already
                        // finished.
                        isRunning.set(false);
                        if (result.ok()) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    printJob.complete();
                                }
                            });
                        } else if (result.cancel()) {
                            updateCancelStatus();
                        } else {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    printJob.fail(context.getString(R.string.pdf_print_err));
                                }
                            });
                        }
                    }
                });

    }


}
