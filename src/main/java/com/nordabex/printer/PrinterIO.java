package com.nordabex.printer;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the printers. lock() and unlock() guard one lock of the printer's own, so open, read,
 * write, skipAvailable and setCallback never overlap.
 */
public abstract class PrinterIO {

    private final ReentrantLock locker = new ReentrantLock();

    protected void lock() {
        locker.lock();
    }

    protected void unlock() {
        locker.unlock();
    }

    public abstract void close(Boolean doCallback);

    public abstract boolean isOpened();

    /**
     * A printer that takes no raw bytes (the PC printer) keeps these: write and read fail with -1.
     */
    public int write(byte[] buffer, int offset, int count) {
        return -1;
    }

    public int read(byte[] buffer, int offset, int bytesToRead, int timeout) {
        return -1;
    }

    public void skipAvailable() {
    }
}
