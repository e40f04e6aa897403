/*
 * Talks to a print service over HTTP through NetUtils. open stores the address, sends a GET to its
 * root, counts any non-null answer as opened and tells the callback which way it went. print posts
 * the two form fields to the print path. open and setCallback hold the base class lock, so the
 * callback cannot change during an open; print and close take no lock.
 */
package com.nordabex.printer;

import android.content.Context;

import com.nordabex.shangbao.net.NetUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Printer on a PC: a print service at address (host:port) answers HTTP. open asks
 * http://address/ and print posts the form fields params and data to http://address/print.
 */
public class PCPrinter extends PrinterIO {

    private NetUtils netUtils;
    private String address;
    private AtomicBoolean isOpened = new AtomicBoolean(false);
    private PrinterIOCallback callback = null;

    public PCPrinter(Context context) {
        netUtils = new NetUtils(context);
    }

    public boolean open(String address) {
        lock();
        try {
            this.address = address;
            // doGet gives null when the request fails (NetUtilsTest shows this for a 404 and for
            // no network), so null means the service did not answer.
            isOpened.set(netUtils.doGet("http://" + address + "/", "") != null);

            if (callback != null) {
                if (isOpened.get()) {
                    callback.onOpen();
                } else {
                    callback.onOpenFailed();
                }
            }
        } finally {
            unlock();
        }
        return isOpened.get();
    }

    /**
     * @return the service's answer, or 打印失败 when there is none
     */
    public String print(String params, String data) {
        Map<String, String> form = new HashMap<String, String>();
        form.put("params", params);
        form.put("data", data);
        // Uses the address stored by the last open, whether or not that open succeeded.
        String answer = netUtils.doPost("http://" + address + "/print", form);
        return answer == null ? "打印失败" : answer;
    }

    @Override
    public void close(Boolean doCallback) {
        // The flag is atomic, so isOpened on any thread sees the change at once, even though close
        // takes no lock.
        isOpened.set(false);
        if (doCallback && callback != null) {
            callback.onClose();
        }
    }

    @Override
    public boolean isOpened() {
        return isOpened.get();
    }

    public void setCallback(PrinterIOCallback callback) {
        lock();
        try {
            this.callback = callback;
        } finally {
            unlock();
        }
    }
}
