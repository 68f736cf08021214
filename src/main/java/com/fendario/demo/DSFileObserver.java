/*
 * Watches one directory through Android's FileObserver and passes each event, with the full path
 * of the affected entry, to at most one listener. The listener can be set or replaced at any time,
 * and events that arrive while none is set are dropped. The directory string given to the
 * constructor is kept so that full paths can be rebuilt from the bare names the system reports.
 */
package com.fendario.demo;

import android.os.FileObserver;

/**
 * 文件监控器
 */
public class DSFileObserver extends FileObserver {

    /**
     * FileObserver监听事件
     */
    protected FileObserverListener listener;
    //监控目录路径
    protected String dir;

    public DSFileObserver(String path) {
        // ALL_EVENTS watches every event type.
        this(path, ALL_EVENTS);
    }

    public DSFileObserver(String dir, int mask) {
        super(dir, mask);
        this.dir = dir;
    }

    public void setListener(FileObserverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(int event, String name) {
        if (listener != null) {
            // For dir "/data/in" and name "a.pdf" this gives "/data/in/a.pdf"; the raw event mask
            // goes to the listener unchanged.
            String path = dir + "/" + name;
            listener.onChange(event, path);
        }
    }

    // 事件码转为可读名称
    private String getEventString(int event) {
        switch (event) {
            case FileObserver.MODIFY:
                return "MODIFY";
            case FileObserver.CLOSE_WRITE:
                return "CLOSE_WRITE";
            case FileObserver.MOVED_FROM:
                return "MOVED_FROM";
            case FileObserver.MOVED_TO:
                return "MOVED_TO";
            case FileObserver.CREATE:
                return "CREATE";
            case FileObserver.DELETE:
                return "DELETE";
            case FileObserver.DELETE_SELF:
                return "DELETE_SELF";
            case FileObserver.MOVE_SELF:
                return "MOVE_SELF";
            default:
                return String.valueOf(event);
        }
    }

    //FileObserver监听事件
    public interface FileObserverListener {
        void onChange(int event, String path);
    }
}
