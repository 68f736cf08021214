/*
 * Runs the print service end to end under Robolectric. Each test seeds shared preferences, binds
 * the service through its IPrintService binder with a FakePrintSpooler as its client, and then
 * queues jobs or starts discovery through that interface. The service reports printers and job
 * states back into the spooler's lists, and it sends output to the TestPrinter, so tests check
 * spooler state and the bytes the printer received. Preferences are committed before the call that
 * reads them, and idle() or waitForState lets pending work finish before any assertion.
 */
package com.fendario.printservice;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;

import com.fendario.TestPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static com.fendario.TestPrinter.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintServiceTest {
    private static final String LOCAL = "Desk127.0.0.1".hashCode() + "#Desk#127.0.0.1#W#FENDARIO";
    /**
     * 3000 mils wide at the 203 dpi set in job() gives 609 dots, which is the ^PW609 expected in
     * the ZPL test.
     */
    private static final MediaSize INCH3 = new MediaSize("3 Inch Roll Paper", "3", 3000, 4241);
    private TestPrinter printer;
    private Application app;
    private ServiceController<PrintService> controller;
    private IPrintService service;
    private FakePrintSpooler spooler;

    @Before
    public void setUp() throws Exception {
        // A fresh TestPrinter for each test; tearDown closes it, so tests never share received
        // bytes.
        printer = new TestPrinter(8023);
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the saved printer exists before the service is created
        // and reads it.
        app.getSharedPreferences("printers", 0).edit()
                .putStringSet("printer_set", Collections.singleton(LOCAL)).commit();
        controller = Robolectric.buildService(PrintService.class).create();
        // onBind only returns the binder for the SERVICE_INTERFACE intent; asInterface wraps it so
        // tests call the service as the system would.
        service = IPrintService.Stub.asInterface(controller.get().onBind(
                new Intent(android.printservice.PrintService.SERVICE_INTERFACE)));
        spooler = new FakePrintSpooler();
        // The client must be set before any discovery or job call, since results come back only
        // through it.
        service.setClient(spooler);
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed before the printer closes, so its work ends while the printer
        // is still open.
        controller.destroy();
        printer.close();
    }

    /**
     * Builds a queued one-copy, all-pages monochrome job at 203 dpi on the given printer id and
     * media, registers it with the spooler, and hands it to the service.
     */
    private PrintJobInfo job(String localId, MediaSize media) throws Exception {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setPrinterId(new PrinterId(new ComponentName(app, PrintService.class), localId));
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(1);
        info.setPages(new PageRange[]{PageRange.ALL_PAGES});
        info.setAttributes(new PrintAttributes.Builder().setMediaSize(media)
                .setResolution(new PrintAttributes.Resolution("R1", "203x203", 203, 203))
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
        info.setDocumentInfo(new PrintDocumentInfo.Builder("job.pdf").setPageCount(2).build());
        // The info and its document bytes go into the spooler before onPrintJobQueued, because
        // writePrintJobData writes data.get(id) and has nothing to write for an unknown id.
        spooler.jobs.put(info.getId(), info);
        spooler.data.put(info.getId(), TestPrinter.pdf(203, 32, 203, 32, 32));
        service.onPrintJobQueued(info);
        return info;
    }

    /**
     * Blocks until the last logged state contains the text, so "COMPLETED" matches
     * "STATE_COMPLETED" and "FAILED" also matches entries with an error suffix.
     */
    private void waitForState(final String state) {
        TestPrinter.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> log = spooler.stateLog;
                return !log.isEmpty() && log.get(log.size() - 1).contains(state);
            }
        });
    }

    /**
     * Returns the capabilities from the last printer the service added, which assumes tracking
     * reports the printer again; with an empty list get() throws.
     */
    private PrinterCapabilitiesInfo track(PrinterId id) throws Exception {
        service.startPrinterStateTracking(id);
        idle();
        return spooler.printers.get(spooler.printers.size() - 1).getCapabilities();
    }

    /** Discovery lists the saved printer; tracking gives 3/4/5/8-inch rolls at 203 dpi, default the saved width. */
    @Test
    public void discoversSavedPrinters() throws Exception {
        service.createPrinterDiscoverySession();
        // An empty priority list: the saved printer is still the one reported.
        service.startPrinterDiscovery(new ArrayList<PrinterId>());
        idle();
        assertEquals(1, spooler.printers.size());
        PrinterInfo info = spooler.printers.get(0);
        assertEquals("Desk", info.getName());
        assertEquals("127.0.0.1", info.getDescription());
        assertEquals(LOCAL, info.getId().getLocalId());
        PrinterCapabilitiesInfo caps = track(info.getId());
        List<Integer> widths = new ArrayList<>();
        for (MediaSize size : caps.getMediaSizes()) {
            widths.add(size.getWidthMils());
        }
        assertEquals(Arrays.asList(3000, 4000, 5000, 8000), widths);
        // No printer_attr entry exists yet, so 4000 is the service's fallback default width.
        assertEquals(4000, caps.getDefaults().getMediaSize().getWidthMils());
        assertEquals(203, caps.getDefaults().getResolution().getHorizontalDpi());
        app.getSharedPreferences("printer_attr", 0).edit().putInt(LOCAL, 8000).commit();
        // Tracking is stopped and restarted so the new saved width is read again; the second
        // track() then reports 8000 as the default.
        service.stopPrinterStateTracking(info.getId());
        assertEquals(8000, track(info.getId()).getDefaults().getMediaSize().getWidthMils());
    }

    /** A queued job is printed as ESC/POS threshold raster, the threshold kept as typed (" 195"), then completed. */
    @Test
    public void printsQueuedJobInEscPos() throws Exception {
        // The leading space is part of the stored value; the job must still print, which shows the
        // parameter is accepted as typed.
        app.getSharedPreferences("print_setting", 0).edit().putString("print_mode_parameter", " 195").commit();
        job(LOCAL, INCH3);
        waitForState("COMPLETED");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[]{0x1B, 0x40});
        byte[] rows = new byte[96 * 72];
        Arrays.fill(rows, (byte) 0xFF);
        for (int page = 0; page < 2; page++) {
            // Per-page block; its 72 and 96 match the rows array of 96 rows of 72 bytes, each
            // 0xFF.
            expected.write(new byte[]{0x1B, 0x4A, 0, 0x1B, 0x33, 0, 0x1D, 0x76, 0x30, 0, 72, 0, 96, 0});
            expected.write(rows);
            expected.write(new byte[]{0x1B, 0x33, 0x1E});
        }
        expected.write(new byte[]{0x1B, 0x40, 0x1B, 0x64, 3});
        // awaitBytes waits for exactly the expected length, so extra trailing output would not be
        // read here; the state log then pins the sequence to exactly started then completed.
        assertArrayEquals(expected.toByteArray(), printer.awaitBytes(expected.size()));
        assertEquals(Arrays.asList("STATE_STARTED", "STATE_COMPLETED"), spooler.stateLog);
    }

    /** With emulation ZPL in "print_setting" each page goes out as a ~DG graphic and label. */
    @Test
    public void printsQueuedJobInZpl() throws Exception {
        // simulation_mode 1 switches output to ZPL.
        app.getSharedPreferences("print_setting", 0).edit().putInt("simulation_mode", 1).commit();
        job(LOCAL, INCH3);
        waitForState("COMPLETED");
        // 7392 = 96 rows × 77 bytes; 609 dots need 77 bytes per row (76 × 8 = 608, plus one dot),
        // so each row is 76 "FF" and a final "80" with only its top bit set.
        StringBuilder page = new StringBuilder("~DGR:LOGO.GRF,7392,77,");
        for (int row = 0; row < 96; row++) {
            page.append(new String(new char[76]).replace("\0", "FF")).append("80");
        }
        page.append("^XA^PW609^LL96^FO0,0^XGR:LOGO.GRF,1,1^FS^PQ1,0,1,Y^XZ");
        // The same graphic and label appear twice, once for each page.
        String expected = page.toString() + page;
        // ISO-8859-1 maps each byte to one char, so the byte count equals the string length.
        assertEquals(expected, new String(printer.awaitBytes(expected.length()), StandardCharsets.ISO_8859_1));
    }

    /** A job cancelled by the spooler before it prints ends cancelled. */
    @Test
    public void cancelsJob() throws Exception {
        PrintJobInfo info = job(LOCAL, INCH3);
        // Cancel is requested right after queuing, before the job can print.
        service.requestCancelPrintJob(info);
        waitForState("CANCELED");
    }

    /** A printer that is off, or a threshold that is no number, fails the job with the reason. */
    @Test
    public void failsJobWithReason() throws Exception {
        // Closing the printer first makes the connection fail.
        printer.close();
        job(LOCAL, INCH3);
        waitForState("FAILED");
        // A non-numeric threshold fails the second job before it starts: no second STATE_STARTED
        // is logged.
        app.getSharedPreferences("print_setting", 0).edit().putString("print_mode_parameter", "abc").commit();
        job(LOCAL, INCH3);
        // idle() rather than waitForState: the log already ends in FAILED from the first job, so
        // waiting would return at once.
        idle();
        assertEquals(Arrays.asList("STATE_STARTED", "STATE_FAILED(Cannot connect to the printer)",
                "STATE_FAILED(Gray threshold range:0-255)"), spooler.stateLog);
    }

    /** Rule: the job's paper width (portrait width, landscape height) is kept per printer only for 3/4/5/8 inch. */
    @Test
    public void storesSupportedPaperWidth() throws Exception {
        SharedPreferences attr = app.getSharedPreferences("printer_attr", 0);
        // "p" is not a saved printer, but its paper width is still stored under that id.
        job("p", INCH3);
        idle();
        assertEquals(3000, attr.getInt("p", -1));
        // asLandscape swaps the sides, so the width is 12015 and the height 8000; the stored 8000
        // is the height.
        job("p", new MediaSize("8 Inch Roll Paper", "8", 8000, 12015).asLandscape());
        idle();
        assertEquals(8000, attr.getInt("p", -1));
        // A4 is not one of the 3/4/5/8-inch widths, so the stored 8000 is kept.
        job("p", MediaSize.ISO_A4);
        idle();
        assertEquals(8000, attr.getInt("p", -1));
        // None of these jobs sent any bytes to the test printer.
        assertEquals(0, printer.bytes().length);
    }
}
