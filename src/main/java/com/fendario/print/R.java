package com.fendario.print;

public final class R {

    private R() {}

}
