/*
 * Events a printer reports: opened, failed to open, and closed.
 */
package com.nordabex.printer;

public interface PrinterIOCallback {
    void onOpen();

    void onOpenFailed();

    void onClose();
}
