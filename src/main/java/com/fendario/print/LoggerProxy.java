/*
 * Logging back end with one method per level, installed through Logger.setProxy.
 */
package com.fendario.print;

public interface LoggerProxy {

    void loge(String TAG, String msg);

    void loge(String TAG, String msg, Throwable throwable);

    void logi(String TAG, String msg);

    void logd(String TAG, String msg);

}
