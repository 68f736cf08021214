// Test double of the system print spooler: the IPrintServiceClient a PrintService talks to.
package com.fendario.printservice;

import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.ParcelFileDescriptor;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintServiceClient;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FakePrintSpooler extends IPrintServiceClient.Stub {
    public final Map<PrintJobId, PrintJobInfo> jobs = new LinkedHashMap<>();
    public final Map<PrintJobId, byte[]> data = new LinkedHashMap<>();
    public final List<String> stateLog = new ArrayList<>();
    public final List<PrinterInfo> printers = new ArrayList<>();

    /** Like the real spooler: only jobs that are not finished. */
    @Override public List<PrintJobInfo> getPrintJobInfos() {
        List<PrintJobInfo> l = new ArrayList<>();
        for (PrintJobInfo i : jobs.values()) {
            int st = i.getState();
            if (st != PrintJobInfo.STATE_COMPLETED && st != PrintJobInfo.STATE_CANCELED && st != PrintJobInfo.STATE_FAILED) l.add(i);
        }
        return l;
    }
    @Override public PrintJobInfo getPrintJobInfo(PrintJobId id) { return jobs.get(id); }

    @Override public boolean setPrintJobState(PrintJobId id, int state, String error) {
        PrintJobInfo i = jobs.get(id);
        if (i == null) return false;
        i.setState(state);
        stateLog.add(PrintJobInfo.stateToString(state) + (error == null ? "" : "(" + error + ")"));
        return true;
    }
    @Override public boolean setPrintJobTag(PrintJobId id, String tag) { jobs.get(id).setTag(tag); return true; }

    /**
     * PrintDocument.getData() creates a "pipe", calls this, then closes the sink as soon as we return.
     * Under Robolectric createPipe() is a temp file opened twice, so write synchronously (no size limit)
     * and leave closing the sink to getData().
     */
    @Override public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
        try {
            FileOutputStream out = new FileOutputStream(fd.getFileDescriptor());
            out.write(data.get(id));
            out.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override public void setProgress(PrintJobId id, float p) { jobs.get(id).setProgress(p); }
    @Override public void setStatus(PrintJobId id, CharSequence s) { jobs.get(id).setStatus(s); }
    @Override public void setStatusRes(PrintJobId id, int res, CharSequence pkg) { }
    @Override @SuppressWarnings("unchecked")
    public void onPrintersAdded(ParceledListSlice list) { printers.addAll((List<PrinterInfo>) list.getList()); }
    @Override public void onPrintersRemoved(ParceledListSlice list) { }
    @Override public void onCustomPrinterIconLoaded(PrinterId id, Icon icon) { }
}
