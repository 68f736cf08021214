/*
 * Maps a name to its Counter so that holders using the same name share one object. getAndCreate
 * supplies a counter starting at zero. add increments only an existing entry. minus decrements the
 * entry and removes it once it reaches zero, which closes the object. The HashMap is
 * unsynchronized, so callers must lock around it.
 */
package com.fendario.print.connection;

import java.io.Closeable;
import java.util.HashMap;

/**
 * @ClassName: CounterManager
 * @Package: com.fendario.print.connection
 */
class CounterManager<V extends Closeable> {
    private HashMap<String, Counter<V>> map;

    public CounterManager() {
        map = new HashMap<>(20);
    }

    /**
     * A name with no entry is ignored rather than created.
     */
    public void add(String name) {
        Counter<V> counter = map.get(name);
        if (counter != null) {
            counter.addCount();
        }
    }

    public void minus(String name) {
        Counter<V> counter = map.get(name);
        if (counter != null) {
            int count = counter.minusCount();
            if (count == 0) {
                map.remove(name);
            }
        }
    }

    public Counter<V> getAndCreate(String name) {
        Counter<V> counter = map.get(name);
        if (counter == null) {
            counter = new Counter<>();
            map.put(name, counter);
        }
        return counter;
    }
}
