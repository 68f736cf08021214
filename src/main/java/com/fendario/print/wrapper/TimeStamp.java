/*
 * Takes the start time at construction; build() sets the end time and returns itself, and getEnd
 * is null until then.
 */
package com.fendario.print.wrapper;

import java.util.Date;

public class TimeStamp {
    Date start;
    Date end;

    public TimeStamp() {
        this.start = new Date();
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public TimeStamp build() {
        this.end = new Date();
        return this;
    }
}
