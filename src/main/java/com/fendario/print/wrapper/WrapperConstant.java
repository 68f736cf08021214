/*
 * Integer codes for four print modes: ESC/POS, ZPL, PDF and image.
 */
package com.fendario.print.wrapper;

public class WrapperConstant {
    public static final int SIMULATION_ESCPOS = 0;
    public static final int SIMULATION_ZPL    = 1;
    public static final int SIMULATION_PDF    = 2;
    public static final int SIMULATION_IMG    = 3;
}
