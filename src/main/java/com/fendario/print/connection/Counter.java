/*
 * Reference-counts one shared Closeable. setObject swaps in a new object, closes the previous one
 * and counts one more holder. addCount and minusCount adjust the holder count, and the object is
 * closed when the count reaches zero. There is no synchronization here; WifiConnection calls it
 * while holding a lock on its manager.
 */
package com.fendario.print.connection;

import com.fendario.print.Logger;

import java.io.Closeable;
import java.io.IOException;

/**
 * @ClassName: Counter
 * @Package: com.fendario.print.connection
 */
class Counter<V extends Closeable> {
    private V object;
    private int count;

    public Counter() {
        count = 0;
    }

    public void setObject(V object) {
        if (this.object != null) {
            try {
                this.object.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.object = object;
        count++;
    }

    public V getObject() {
        return this.object;
    }

    public int addCount() {
        return ++count;
    }

    /**
     * The count never goes below zero. close runs on every call that leaves the count at zero, so
     * an object must have been set before this is called.
     */
    public int minusCount() {
        if (count > 0) {
            count--;
        }
        if (count == 0) {
            try {
                object.close();
                Logger.d("Counter", "close");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return count;
    }
}
