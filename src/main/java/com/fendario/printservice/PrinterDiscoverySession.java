/*
 * Shows the Android print framework the printers saved in shared preferences, and fills in the
 * capabilities of a printer once the framework starts tracking it. Discovery turns each valid
 * saved entry into a PrinterInfo with an idle status and no capabilities. State tracking then
 * finds that printer among those already added and adds it again with roll paper sizes, one
 * resolution and monochrome only. The paper width stored under the printer's local id in the
 * constructor's preferences object decides which paper size is the default.
 */
package com.fendario.printservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PrinterDiscoverySession extends android.printservice.PrinterDiscoverySession {


    private String TAG = getClass().getSimpleName();
    private android.printservice.PrintService printService;

    /**
     * Maps a printer's local id to its paper width; it is read in updatePrinter.
     */
    SharedPreferences sp;

    PrinterDiscoverySession(android.printservice.PrintService printService, SharedPreferences sp) {
        this.printService = printService;
        this.sp = sp;
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        // Starts from the printers already known to this session, so each one re-added below
        // replaces the entry with the same id.
        List<PrinterInfo> printers = getPrinters();
        SharedPreferences printersSp = printService.getApplicationContext().getSharedPreferences(Constant.PRINTERS, Context.MODE_PRIVATE);
        Set<String> address_set = printersSp.getStringSet(Constant.PRINTER_SET, null);
        if (address_set != null && address_set.size() > 0) {
            for (String address : address_set) {
                // A saved entry has five parts split by '#': the second is the name, the third the
                // description, the fourth the transport and the fifth must be FENDARIO; other
                // entries are skipped.
                String[] split = address.split(Constant.SPILT);
                if (split.length == 5 && Constant.FENDARIO.equals(split[4])) {
                    // The whole saved entry becomes the local id, and Printer later splits it by
                    // its first character.
                    PrinterId printerId = printService.generatePrinterId(address);
                    PrinterInfo.Builder printInfoBuilder = new PrinterInfo.Builder(printerId, split[1], PrinterInfo.STATUS_IDLE);

                    if (Constant.WIFI_TAG.equals(split[3])) {
                        printInfoBuilder.setDescription(split[2]);
                    } else if (Constant.BT_TAG.equals(split[3])) {
                        printInfoBuilder.setDescription(split[2]);
                    } else {
                        // Transports other than Wi-Fi and Bluetooth get a generic description from
                        // the service's string resources.
                        printInfoBuilder.setDescription(printService.getString(R.string.print_service_description));
                    }
                    printers.add(printInfoBuilder.build());
                }
            }
        }
        addPrinters(printers);
    }

    @Override
    public void onStopPrinterDiscovery() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
    }

    /**
     * A printer not already added by discovery is ignored and gets no capabilities.
     */
    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {

        List<PrinterInfo> printers = getPrinters();
        PrinterInfo targetInfo = null;
        for (PrinterInfo printer : printers) {
            if (printer.getId().equals(printerId)) {
                targetInfo = printer;
                break;
            }
        }
        if (targetInfo != null) {
            updatePrinter(targetInfo, printerId, true);
        }


    }

    /**
     * isAdd true marks the printer idle and false marks it unavailable; the only caller here
     * passes true.
     */
    private void updatePrinter(PrinterInfo printerInfo, PrinterId printerId, boolean isAdd) {
        PrinterInfo.Builder printerInfoBuilder = new PrinterInfo.Builder(printerInfo);

        if (isAdd) {
            printerInfoBuilder.setStatus(PrinterInfo.STATUS_IDLE);
        } else {
            printerInfoBuilder.setStatus(PrinterInfo.STATUS_UNAVAILABLE);
        }
        // A missing entry returns -1 and falls back to WIDTH_4000; a stored width that equals none
        // of the four constants marks no size as default.
        int width = sp.getInt(printerId.getLocalId(), -1);
        if (width < 0) width = Constant.WIDTH_4000;

        // Sizes are given in mils, for example WIDTH_3000 by 4241 for the 3 inch roll; one 203 by
        // 203 dpi resolution is the default, and monochrome is both the only color mode and the
        // default one.
        printerInfo = printerInfoBuilder
                .setCapabilities(new PrinterCapabilitiesInfo.Builder(printerId)
                        .setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0))
                        .addMediaSize(new PrintAttributes.MediaSize("3 Inch Roll Paper", printService.getString(R.string.roll_paper_3), Constant.WIDTH_3000, 4241), width == Constant.WIDTH_3000)
                        .addMediaSize(new PrintAttributes.MediaSize("4 Inch Roll Paper", printService.getString(R.string.roll_paper_4), Constant.WIDTH_4000, 5655), width == Constant.WIDTH_4000)
                        .addMediaSize(new PrintAttributes.MediaSize("5 Inch Roll Paper", printService.getString(R.string.roll_paper_5), Constant.WIDTH_5000, 7068), width == Constant.WIDTH_5000)
                        .addMediaSize(new PrintAttributes.MediaSize("8 Inch Roll Paper", printService.getString(R.string.roll_paper_8), Constant.WIDTH_8000, 12015), width == Constant.WIDTH_8000)
                        .addResolution(new PrintAttributes.Resolution("R1", "203x203", 203, 203), true)
                        .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME)
                        .build())
                .build();

        List<PrinterInfo> printerInfos = new ArrayList<>();
        printerInfos.add(printerInfo);
        addPrinters(printerInfos);
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {

    }
}
