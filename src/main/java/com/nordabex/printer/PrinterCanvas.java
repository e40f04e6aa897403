package com.nordabex.printer;

import android.graphics.Bitmap;

/**
 * The receipt bitmap last prepared and the printer it goes to.
 */
public class PrinterCanvas {

    private volatile PrinterIO printer;
    private volatile Bitmap bitmap;

    public void set(PrinterIO printer) {
        this.printer = printer;
    }

    public PrinterIO getPrinter() {
        return printer;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
