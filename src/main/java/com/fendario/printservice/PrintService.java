/*
 * Android print service that turns queued jobs into tasks on cached printer objects. A job's local
 * printer id is split on '#', and only ids with five parts ending in FENDARIO are handled, each
 * full id mapping to one Printer created on first use. The job's document is copied to a temporary
 * PDF and wrapped in a PrintTask with the stored print mode, threshold and simulation mode. That
 * task is queued on the printer and the job marked started. Paper width and print settings come
 * from two preference files opened in onCreate, which later callbacks rely on.
 */
package com.fendario.printservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrinterId;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;

import com.fendario.print.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * 打印服务
 *
 */
public class PrintService extends android.printservice.PrintService {

    private static final String TAG = "FendarioSerivce_tag";

    /**
     * Keyed by the full printer local id and filled only in onPrintJobQueued.
     */
    private HashMap<String, Printer> printerMap = new HashMap<>();

    private SharedPreferences sp_print_attr;
    private SharedPreferences sp_print_setting;

    @Override
    public void onCreate() {
        super.onCreate();

        sp_print_attr = getSharedPreferences(Constant.PRINTER_ATTR, Context.MODE_PRIVATE);
        sp_print_setting = getSharedPreferences(Constant.PRINT_SETTING, Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        // Each cached printer is destroyed before the map is cleared.
        for (Printer printer : printerMap.values()) {
            printer.destroy();
        }
        printerMap.clear();
        super.onDestroy();
    }

    @Override
    protected android.printservice.PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new PrinterDiscoverySession(this, sp_print_attr);
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        // 获取打印机实例
        PrinterId printerId = printJob.getInfo().getPrinterId();
        // A job whose printer was never created here has nothing to cancel, so the request is
        // ignored.
        if (printerId != null) {
            Printer printer = printerMap.get(printerId.getLocalId());
            if (printer != null) {
                // 取消打印任务
                printer.cancelTask(printJob.getTag());
            }
        }
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        PrintAttributes.MediaSize mediaSize;

        PrinterId printerId = printJob.getInfo().getPrinterId();
        if (printerId == null) {
            // 提示打印机异常
            printJob.fail(getString(R.string.error_printerId));
        } else {

            // Both stay -1 when the job has no media size, and parameter also stays -1 when the
            // mode is not threshold.
            int printMode = -1, parameter = -1;
            mediaSize = printJob.getInfo().getAttributes().getMediaSize();
            if (mediaSize != null) {

                int paperWidth;
                // isPortrait means height is at least width, so this picks the shorter side: a
                // 3000x5000 mils page in either orientation yields 3000.
                if (mediaSize.isPortrait())
                    paperWidth = mediaSize.getWidthMils();
                else
                    paperWidth = mediaSize.getHeightMils();

                SharedPreferences.Editor edit = sp_print_attr.edit();
                // Only the four known widths are saved for the printer; any other width keeps
                // whatever value was stored before.
                if (paperWidth == Constant.WIDTH_3000) {
                    edit.putInt(printerId.getLocalId(), Constant.WIDTH_3000);
                } else if (paperWidth == Constant.WIDTH_4000) {
                    edit.putInt(printerId.getLocalId(), Constant.WIDTH_4000);
                } else if (paperWidth == Constant.WIDTH_5000) {
                    edit.putInt(printerId.getLocalId(), Constant.WIDTH_5000);
                } else if (paperWidth == Constant.WIDTH_8000) {
                    edit.putInt(printerId.getLocalId(), Constant.WIDTH_8000);
                }
                edit.apply();

                // Threshold mode is the default. Its parameter is stored as typed, spaces and all,
                // with a default of "195"; a non-numeric value fails the job.
                printMode = sp_print_setting.getInt(Constant.PRINT_MODE, Constant.MODE_THRESHOLD);
                if (printMode == Constant.MODE_THRESHOLD) {
                    String str_parameter = sp_print_setting.getString(Constant.PRINT_MODE_PARAMETER, "195");
                    try {
                        parameter = Integer.parseInt(str_parameter.trim());
                    } catch (NumberFormatException e) {
                        printJob.fail(getString(R.string.gray_threshold_rang) + ":0-255");
                        return;
                    }
                }
            }

            // Ids that don't split into five '#'-separated parts ending in FENDARIO are neither
            // started nor failed here.
            String name = printerId.getLocalId();
            String[] array = name.split(Constant.SPILT);
            // 检测打印机
            if (array.length == 5 && Constant.FENDARIO.equals(array[4])) {
                // 根据打印机名称获取打印实体
                Printer printer = printerMap.get(name);
                // 创建打印机
                if (printer == null) {
                    // The new Printer gets parts 3 and 2 joined in that order and is cached under
                    // the full id, so later jobs reuse it.
                    printer = new Printer(this, array[3] + array[2]);
                    printerMap.put(name, printer);
                }

                PrintDocument printDocument = printJob.getDocument();
                String pdfPath = generatePdf(printJob, printDocument);
                // A null path means generatePdf has already failed the job.
                if (pdfPath != null) {
                    // Any exception while building or queuing the task fails the job with its
                    // message; start() is reached only after addTask returns.
                    try {
                        PrintTask task = new PrintTask(this, printJob, pdfPath,
                                printDocument.getInfo().getPageCount());

                        // 设置打印模式
                        task.setModeAndValue(printMode, parameter);

                        // 设置仿真模式类型
                        task.setSimulationMode(sp_print_setting.getInt(Constant.SIMULATION_MODE, Constant.SIMULATION_ESCPOS));

                        // 添加到任务队列
                        printer.addTask(task);

                        // 设置任务已启动
                        printJob.start();
                    } catch (Exception e) {
                        printJob.fail(e.getMessage());
                        Logger.e(TAG, "an error occurred:" + e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * 生成pdf
     */
    String generatePdf(final PrintJob printJob, PrintDocument printDocument) {
        // Returns the temp file path, or null after failing the job and deleting the file.
        String pdfPath = null;

        // Falls back to the internal cache when no external cache directory is available.
        File cacheDir = getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = getCacheDir();
        }

        // Naming by the current time in milliseconds keeps successive jobs apart unless two start
        // in the same millisecond.
        File pdfFile = new File(cacheDir.getAbsolutePath() + "/temp" + System.currentTimeMillis() + ".pdf");
        FileInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(printDocument.getData());
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(pdfFile);

            byte[] bytes = new byte[4096];
            int len;
            // Copies in 4096-byte chunks; read returns -1 at the end of the stream, which ends the
            // loop.
            while ((len = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, len);
            }

            pdfPath = pdfFile.getAbsolutePath();
        } catch (IOException e) {
            printJob.fail(getString(R.string.error_generate_pdf_temp));
            Logger.e(TAG, "an error occurred:" + e.getMessage(), e);
        } finally {

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logger.e(TAG, e.getMessage(), e);
                    // A close failure also discards the result and fails the job, so a file that
                    // may be incomplete is never used.
                    printJob.fail(getString(R.string.error_generate_pdf_temp));
                    pdfPath = null;
                }
            }

            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage(), e);
                printJob.fail(getString(R.string.error_generate_pdf_temp));
                pdfPath = null;
            }
        }

        // On any failure the partial file is deleted, so no stale temp PDF remains.
        if (pdfPath == null) {
            pdfFile.delete();
        }
        return pdfPath;
    }
}
