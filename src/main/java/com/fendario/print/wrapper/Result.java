/*
 * Outcome of a print call: a code (OK, ERR or CANCEL), a message that is empty on success, and the
 * call's TimeStamp. The factories are package-private, so only wrapper code creates results. For
 * ERR, both ok() and cancel() return false. result() passes the object to a Callback.
 */
package com.fendario.print.wrapper;

public class Result {
    public static final int OK = 0;
    public static final int ERR = 1;
    public static final int CANCEL = 2;
    int error;
    String msg;
    TimeStamp timeStamp;

    public interface Callback {
        void result(Result result);
    }

    Result(int error, String msg, TimeStamp timeStamp) {
        this.error = error;
        this.msg = msg;
        this.timeStamp = timeStamp;
    }

    static Result OK(TimeStamp timeStamp) {
        return new Result(OK, "", timeStamp);
    }

    static Result ERR(String msg, TimeStamp timeStamp) {
        return new Result(ERR, msg, timeStamp);
    }

    static Result CANCEL(String msg, TimeStamp timeStamp) {
        return new Result(CANCEL, msg, timeStamp);
    }

    public String getMessage() {
        return msg;
    }

    public TimeStamp getTimeStamp() {
        return timeStamp;
    }

    public void result(Callback callback) {
        callback.result(this);
    }

    public boolean ok() {
        return error == OK;
    }

    public boolean cancel() {
        return error == CANCEL;
    }
}
