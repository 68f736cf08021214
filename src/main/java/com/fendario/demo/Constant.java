/*
 * Holds shared integer codes and string keys for the demo: connection types, paper sizes, image
 * modes, and package-private key strings for settings such as paper, text style, barcode and QR
 * options.
 */
package com.fendario.demo;

public class Constant {
    /**
     * Connection type codes, numbered 0 to 2 with no gaps.
     */
    public static final int BLUETOOTH = 0;
    public static final int WIFI = 1;
    public static final int USB = 2;
    /**
     * Paper size codes whose values equal the inch count in their names, so 3, 4, 5 and 8, with no
     * 6 or 7.
     */
    public static final int INCH_3 = 3;
    public static final int INCH_4 = 4;
    public static final int INCH_5 = 5;
    public static final int INCH_8 = 8;
    /**
     * Image mode codes; MODE_BAYER shares the value 0 with BLUETOOTH, so the two cannot be told
     * apart by value alone.
     */
    public static final int MODE_BAYER = 0;
    public static final int MODE_THRESHOLD = 1;
    /**
     * From here on the constants are package-private, so only classes in com.fendario.demo can use
     * them.
     */
    static final String SP_NAME = "demo_data";
    static final String PRINTER_TYPE = "printer_type";
    static final String MODE = "mode";
    static final String USE_BLACK_MARK_PAPER = "use_black_mark_paper";
    static final String BLACK_MARK_PAPER_HEIGHT = "black_mark_paper_height";
    static final String BLACK_MARK_PAPER_WIDTH = "black_mark_paper_width";
    static final String PAPER_SIZE_INDEX = "paper_size_index";
    static final String PRINT_COPIES = "print_copies";
    static final String HL = "hl";
    static final String DOUBLE_HEIGHT = "double_height";
    static final String BOLD = "bold";
    static final String UNDERLINE = "underline";
    static final String DOUBLE_WIDTH = "double_width";
    static final String THRESHOLD = "threshold";
    static final String SIMULATION_INDEX = "simulation_index";
    static final String BAR_HEIGHT = "bar_height";
    static final String BAR_WIDTH = "bar_width";
    static final String BAR_HRI_POSITION = "bar_hri_position";
    static final String QR_LEVEL = "qr_level";
    static final String QR_SIZE = "qr_size";
    static final String MARGIN = "margin";
    static final String JUSTIFICATION = "justification";
    static final String PIC_PATH = "pic_path";
    static final String TEXT = "text";
    static final String Y = "y";
    static final String X = "x";
    static final String LAST_ADDR = "last_addr";
    static final String LAST_NAME = "last_name";
    static final String LAST_PAPER_SIZE_INDEX = "last_paper_size_index";
    static final String HB = "hb";
    static final String DIALOG_WIFI_ADDR = "dialog_wifi_addr";
    static final String DIALOG_WIFI_NAME = "dialog_wifi_name";
    static final String LAST_PRINTER_TYPE = "last_printer_type";
    static final String FILE_PATH = "file_path";
}
